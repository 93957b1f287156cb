/*
 * Turns a Sovos TXT event into a CFe-SAT cancellation envelope. The text is split by
 * SovosUtil.splitEventoTxtSovos: field 2 is the originator, field 3 the PDV id and field 4 the
 * access key, which may carry a "CFe" prefix. converterParaEnvelope first builds a cancellation
 * XML from those fields and then passes it to the inherited envelope conversion.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sat.ConversorCFeSatCanc;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConversorEventoCfeTxtSovos extends ConversorCFeSatCanc {

	private static final Logger LOG = Logger.getLogger(ConversorEventoCfeTxtSovos.class);

	/** Instance. */
	private static final ConversorEventoCfeTxtSovos INSTANCE = new ConversorEventoCfeTxtSovos();

	private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

	public ConversorEventoCfeTxtSovos() {
		this(ReconhecedorTxtSovos.reconhecedorEventoCfeTxtSovos());
	}

	public ConversorEventoCfeTxtSovos(final ReconhecedorMensagemCrua reconhecedor) {
		this.reconhecedorMensagemCrua = reconhecedor;
	}

	/**
	 * Ignores xconv and always returns the shared instance, which uses the default Sovos CFe event
	 * recognizer.
	 */
	public static ConversorEventoCfeTxtSovos getInstance(final Element xconv) {
		return INSTANCE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return "evento-nfce-sovos-[0-9]{1,15}-[0-9]{1,15}\\.txt";
	}

	@Override
	public String identificarOriginador(final EMensagemCrua msg) {
		// A split with fewer than three fields throws ArrayIndexOutOfBoundsException here, and
		// nothing in this method wraps it.
		String[] campos = SovosUtil.splitEventoTxtSovos(msg.getConteudo());
		return campos[2];
	}

	@Override
	public boolean reconhece(final EMensagemCrua msg) {
		return reconhecedorMensagemCrua.reconhece(msg);
	}

	@Override
	protected boolean isTiposAceitos(final EMensagemCrua msg, final String xml) {
		// Acceptance depends only on the recognizer, so the xml argument is not consulted.
		return reconhece(msg);
	}

	/**
	 * Converter para envelope.
	 */
	@Override
	protected EEnvelopeSat converterParaEnvelope(final String eventoTxtSovos) throws ConversaoException {
		final String xmlCFeCanc = converterTxtSovosEmXmlCancelamento(eventoTxtSovos);
		return super.converterParaEnvelope(xmlCFeCanc);
	}

	public String converterTxtSovosEmXmlCancelamento(String eventoTxtSovos) throws ConversaoException {
		try {
			LOG.info("In\u00edcio convers\u00e3o Layout Evento TXT Sovos para XML Oobj:\n" + eventoTxtSovos);
			final String[] campos = SovosUtil.splitEventoTxtSovos(eventoTxtSovos);
			String chave = campos[4];
			// The check ignores case, so "CFe3519..." and "cfe3519..." both lose their first three
			// characters.
			if (chave.toLowerCase().startsWith("cfe")) {
				// Remove o CFe como prefixo.
				chave = chave.substring(3, chave.length());
			}
			// A null result means the key failed validation. The ConversaoException thrown for it
			// is caught below and rewrapped like any other failure.
			final IChaveAcesso chaveAcesso = IChaveAcessoFactory.createChaveAcessoValida(chave);
			if (chaveAcesso == null) {
				throw new ConversaoException(null);
			}
			final String pdvId = campos[3];
			// The cancellation file is built from the key without its mask and the PDV id.
			return SovosUtil.construirArquivoCancelamentoCFe(chaveAcesso.getNoMask(), pdvId);
		} catch (final Exception e) {
			// Every failure in the block, including a missing field or an invalid key, reaches the
			// caller as this TXT conversion-failure rejection, with the original exception kept as
			// the cause.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
		}
	}
}
