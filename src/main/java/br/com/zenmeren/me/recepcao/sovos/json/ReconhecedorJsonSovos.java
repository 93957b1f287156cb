/*
 * Recognizes Sovos JSON input files by name and decides whether they belong to the NFC-e flow or
 * the CF-e (SAT) flow. Each factory pairs a file-name regex with a CF-e flag. reconhece requires
 * both the inherited pattern check and a SAT setting that matches that flag, so an NFC-e
 * recognizer and a CF-e recognizer built on the same pattern never both accept one message.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorJsonSovos extends ReconhecedorDeDocumento {

	/**
	 * There is no hyphen after "pos", so for example "nfce-json-sovos-pos1.txt" matches. The
	 * "pos", "canc-" and "inut-" prefixes are distinct, so one name matches at most one pattern.
	 */
	public static final String PATTERN_ENVIO_JSON_SOVOS_ENTRADA = "nfce-json-sovos-pos.+\\.txt";
	public static final String PATTERN_EVENTO_JSON_SOVOS_ENTRADA = "nfce-json-sovos-canc-.+\\.txt";
	public static final String PATTERN_INUT_JSON_SOVOS_ENTRADA = "nfce-json-sovos-inut-.+\\.txt";

	private boolean isReconhecedorCfe;

	private ReconhecedorJsonSovos(final String pattern, final boolean isReconhecedorCfe) {
		super(pattern);
		this.isReconhecedorCfe = isReconhecedorCfe;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if (isReconhecedorCfe) {
			// Example: "nfce-json-sovos-canc-9.txt" with SAT enabled is accepted only by the CF-e
			// event recognizer; with SAT disabled it is accepted only by the NFC-e one.
			return super.reconhece(msg) && isSatHabilitado();
		} else { // NFC-e
			return super.reconhece(msg) && !isSatHabilitado();
		}
	}

	public static ReconhecedorJsonSovos newReconhecedorNfceEnvio() {
		return new ReconhecedorJsonSovos(PATTERN_ENVIO_JSON_SOVOS_ENTRADA, false);
	}

	public static ReconhecedorJsonSovos newReconhecedorNfceEvento() {
		return new ReconhecedorJsonSovos(PATTERN_EVENTO_JSON_SOVOS_ENTRADA, false);
	}

	public static ReconhecedorJsonSovos newReconhecedorNfceInut() {
		return new ReconhecedorJsonSovos(PATTERN_INUT_JSON_SOVOS_ENTRADA, false);
	}

	public static ReconhecedorJsonSovos newReconhecedorCfeEnvio() {
		return new ReconhecedorJsonSovos(PATTERN_ENVIO_JSON_SOVOS_ENTRADA, true);
	}

	public static ReconhecedorJsonSovos newReconhecedorCfeEvento() {
		return new ReconhecedorJsonSovos(PATTERN_EVENTO_JSON_SOVOS_ENTRADA, true);
	}
}
