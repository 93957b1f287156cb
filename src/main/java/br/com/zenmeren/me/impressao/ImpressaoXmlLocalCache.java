/*
 * Supplies the XML-specific hooks of a local-cache print consumer. It names cached files from the
 * JMS message's document properties and unbinds stored bytes into a print envelope through the XML
 * binder. On print attempts it passes file names through unchanged, and it gives a default cache
 * directory relative to the working directory.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.util.exception.BindingException;

import java.io.File;

import javax.jms.JMSException;
import javax.jms.Message;

public class ImpressaoXmlLocalCache extends AbstractConsumidorImpressaoLocalCache {

	public ImpressaoXmlLocalCache(
			final String idFila,
			final ServicoImpressaoFacade servico,
			final ConfigImpressao config) {
		
		super(idFila, servico, config);
	}

	@Override protected String getFileName(Message msg) {
		// Taken before the try so the fallback name uses the same timestamp.
		final String timestampDataAtual = getDataHoraAtual18Caracteres();
		try {
			// Any missing or unreadable property raises JMSException or NumberFormatException and drops the whole name to
			// the timestamp-only form.
			final String cnpjEmit = msg.getStringProperty("cnpjEmit");
			final Integer modelo = msg.getIntProperty("modelo");
			final Integer serie = msg.getIntProperty("serie");
			final Integer numeroDocFiscal = msg.getIntProperty("numrMe");
			final Integer tpEmis = msg.getIntProperty("tpEmis");
			// For cnpjEmit "123", modelo 55, serie 1, numrMe 42 and tpEmis 1 this yields
			// "<timestamp>-123-55-1-42-1.bin".
			return String.format("%s-%s-%d-%d-%d-%d.bin", timestampDataAtual, cnpjEmit, modelo, serie, numeroDocFiscal, tpEmis);
		} catch (JMSException | NumberFormatException e) {
			return new StringBuilder(String.valueOf(timestampDataAtual)).append(".bin").toString();
		}
	}

	/**
	 * Binding failures propagate as BindingException to the caller.
	 */
	@Override protected EEnvelopeImpressao getEnvelopeImpressao(byte[] obj)	throws BindingException {
		return EnvelopeImpressaoXmlBind.unbind(obj);
	}

	@Override protected String processarTentativaImpressao(String name,	File f) {
		// No caso do XML não precisa fazer nada
		return name;
	}

	@Override protected String getDiretorioPadraoLocalCache() {
		return "temp/motor-impressao-cache";
	}
}
