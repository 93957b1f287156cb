/*
 * Keeps four shared recognizers that pair each Sovos pattern, send or event, with a flag for CF-e
 * or NFC-e. reconhece first needs the base pattern match, then checks the SAT setting. CF-e
 * recognizers accept only when SAT is enabled, and NFC-e recognizers only when it is disabled. For
 * the same message, at most one recognizer of each pair can accept.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

/**
 * Reconhecedor dos arquivos TXT Sovos, separado entre CF-e (SAT habilitado) e NFC-e.
 */
public final class ReconhecedorTxtSovos extends ReconhecedorDeDocumento {

	/**
	 * Two groups of 1 to 15 digits each, so a name such as "nfce-sovos-12-345.txt" fits this
	 * pattern.
	 */
	public static final String PATTERN_ENVIO_SOVOS_ENTRADA = "nfce-sovos-[0-9]{1,15}-[0-9]{1,15}\\.txt";

	public static final String PATTERN_EVENTO_SOVOS_ENTRADA = "evento-nfce-sovos-[0-9]{1,15}-[0-9]{1,15}\\.txt";

	/**
	 * CF-e and NFC-e instances share the same patterns; only the flag passed here tells them
	 * apart.
	 */
	private static final ReconhecedorTxtSovos RECONHECEDOR_ENVIO_CFE_TXT_SOVOS = new ReconhecedorTxtSovos(PATTERN_ENVIO_SOVOS_ENTRADA, true);

	private static final ReconhecedorTxtSovos RECONHECEDOR_EVENTO_CFE_TXT_SOVOS = new ReconhecedorTxtSovos(PATTERN_EVENTO_SOVOS_ENTRADA, true);

	private static final ReconhecedorTxtSovos RECONHECEDOR_ENVIO_NFCE_TXT_SOVOS = new ReconhecedorTxtSovos(PATTERN_ENVIO_SOVOS_ENTRADA, false);

	private static final ReconhecedorTxtSovos RECONHECEDOR_EVENTO_NFCE_TXT_SOVOS = new ReconhecedorTxtSovos(PATTERN_EVENTO_SOVOS_ENTRADA, false);

	private final boolean reconhecedorParaCfe;

	private ReconhecedorTxtSovos(String pattern, boolean reconhecedorCfe) {
		super(pattern);
		this.reconhecedorParaCfe = reconhecedorCfe;

	}

	public static ReconhecedorTxtSovos reconhecedorEnvioCfeTxtSovos() {
		return RECONHECEDOR_ENVIO_CFE_TXT_SOVOS;
	}

	public static ReconhecedorTxtSovos reconhecedorEnvioNfceTxtSovos() {
		return RECONHECEDOR_ENVIO_NFCE_TXT_SOVOS;
	}

	public static ReconhecedorTxtSovos reconhecedorEventoCfeTxtSovos() {
		return RECONHECEDOR_EVENTO_CFE_TXT_SOVOS;
	}

	public static ReconhecedorTxtSovos reconhecedorEventoNfceTxtSovos() {
		return RECONHECEDOR_EVENTO_NFCE_TXT_SOVOS;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// The SAT check is what separates the two kinds, so changing it moves files between the
		// CF-e and NFC-e flows.
		if (reconhecedorParaCfe) {
			return super.reconhece(msg) && isSatHabilitado();
		} else {
			return super.reconhece(msg) && !isSatHabilitado();
		}

	}

	public boolean isReconhecedorParaCfe() {
		return reconhecedorParaCfe;
	}

}
