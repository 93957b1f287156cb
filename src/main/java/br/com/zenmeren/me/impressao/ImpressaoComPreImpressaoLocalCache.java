/*
 * Consumes the pre-print queue through a local file cache. getFileName builds each cached file's
 * name from the message's printer, series and route-prefix properties, and adds a retry counter
 * when a retry limit is configured. processarTentativaImpressao raises that counter in the name,
 * or deletes the file once the limit is reached. Both constructors pass the superclass the same
 * configuration fields; the second builds its own ServicoImpressaoComPreImpressao. Envelopes are
 * unbound with the pre-print XML binder, and a fixed relative directory is offered as the default
 * cache directory.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoComPreImpressaoXmlBind;
import br.com.zenmeren.util.exception.BindingException;

import java.io.File;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class ImpressaoComPreImpressaoLocalCache extends AbstractConsumidorImpressaoLocalCache {

	private static final Logger LOG = Logger.getLogger(ImpressaoComPreImpressaoLocalCache.class);
	/**
	 * Marker placed before the retry count in cache file names; processarTentativaImpressao reads
	 * exactly one character after it as the count.
	 */
	private static final String TENTATIVA = "TENTATIVA-";

	public ImpressaoComPreImpressaoLocalCache(String idFila,
			ServicoImpressaoComPreImpressao servicoImpressaoComPreImpressao, ConfigImpressao config) {
		super(idFila, servicoImpressaoComPreImpressao, config.getMessageSelector(), config.getFilaIdleManagerEnabled(),
				config.getTimeToSleep(), config.getSleepingTime(), config.getImpressoraNormal().getNomeImpressora(),
				config.isUsarCachePreImpressao(), config.getLocalCacheDiretorioPreImpressao(),
				config.getLocalCacheTentativas());
	}

	public ImpressaoComPreImpressaoLocalCache(String idFila, boolean isJPAIniciado, boolean isMotorImpressao,
			ConfigImpressao config) {
		super(idFila, new ServicoImpressaoComPreImpressao(config, isJPAIniciado, isMotorImpressao),
				config.getMessageSelector(), config.getFilaIdleManagerEnabled(), config.getTimeToSleep(),
				config.getSleepingTime(), config.getImpressoraNormal().getNomeImpressora(),
				config.isUsarCachePreImpressao(), config.getLocalCacheDiretorioPreImpressao(),
				config.getLocalCacheTentativas());
	}

	@Override
	protected String getFileName(Message msg) {
		String timestampDataAtual = this.getDataHoraAtual18Caracteres();
		try {
			String impressora = msg.getStringProperty("impressora");
			String tipoPreImpressao = msg.getStringProperty("serie");
			String finishings = msg.getStringProperty("PREFIXO_ROTA");

			// The counter is added only when a limit is configured, zero included, and new files
			// always start at zero, e.g.
			// "<timestamp>-<printer>-<series>-<prefix>-TENTATIVA-0.bin".
			if (localCacheTentativas != null && localCacheTentativas >= 0) {
				return String.format("%s-%s-%s-%s-%s%s.bin", timestampDataAtual, impressora, tipoPreImpressao,
						finishings, TENTATIVA, 0);
			} else {
				return String.format("%s-%s-%s-%s.bin", timestampDataAtual, impressora, tipoPreImpressao, finishings);
			}
		} catch (JMSException e) {
			// If any property read fails, the name is the timestamp alone with no counter, so
			// processarTentativaImpressao later returns it unchanged.
			return timestampDataAtual + ".bin";
		}
	}

	@Override
	public String processarTentativaImpressao(String name, File f) {
		try {
			// Names without the marker, or any name when no limit is set, pass through unchanged
			// and are never deleted here.
			if (localCacheTentativas == null || !name.contains(TENTATIVA)) {
				return name;
			}

			LOG.info(String.format("Numero de tentativas configurado no config-motor.xml: %s para o arquivo de nome:  %s",
					localCacheTentativas, name));
			
			// Takes the marker plus one following character, e.g. "...-TENTATIVA-2.bin" gives
			// "TENTATIVA-2", which the next line turns into 2.
			String nameTentativa = name.substring(name.indexOf(TENTATIVA), name.indexOf(TENTATIVA) + TENTATIVA.length() + 1);

			Integer tentativa = Integer.valueOf(nameTentativa.replaceAll("[^0-9]", ""));

			LOG.info(String.format("Numero de tentativas atuais: %s para o arquivo de nome:  %s",
					tentativa, name));
			
			tentativa = tentativa + 1;
			
			LOG.info(String.format("Numero de tentativas atuais + 1: %s para o arquivo de nome:  %s",
					tentativa, name));
			
			// With a limit of 3, a name holding TENTATIVA-2 reaches 3 and the file is deleted,
			// returning null; TENTATIVA-1 becomes TENTATIVA-2. A limit of 0 or 1 deletes on the
			// first call.
			if (tentativa >= localCacheTentativas) {
				LOG.info(String.format("Numero de tentativas atingidas. Deletando o arquivo o de nome:  %s",
						name));
				Files.deleteIfExists(f.toPath());
				return null;
			}

			// Only the new name is returned; the file on disk is not renamed here.
			return name.replace(nameTentativa, TENTATIVA + tentativa);
		} catch (Exception e) {
			// Catch para nunca atrapalhar o funcionamento principal
			LOG.error("Erro inesperado, não atrapalha as impressões.. Apenas não renomeia/conta as tentativas de impressao", e);
			// A parse or deletion failure returns the original name, so the file is kept and its
			// count stays as it was.
			return name;
		}
	}

	@Override
	protected EEnvelopeImpressao getEnvelopeImpressao(byte[] obj) throws BindingException {
		return EnvelopeImpressaoComPreImpressaoXmlBind.getInstance().unbind(obj);
	}

	@Override
	protected String getDiretorioPadraoLocalCache() {
		return "tmp/motor-pre-impressao-cache";
	}
}
