package br.com.zenmeren.me.recepcao.sefaz.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

/**
 * Reconhecedor de um {@link EMensagemCrua} com conteudo NFCe XML Controle de Numeracao Sefaz.
 * 
 *
 */
public class ReconhecedorNfceXmlSefazControleNumeracao extends ReconhecedorDeDocumento {

	/** Padrao nome de entrada. */
	public static final String PATTERN_ENTRADA = "nfce-ctrl-[0-9]{1,15}\\.xml";

	/** Referencia inicial. */
	private static final ReconhecedorNfceXmlSefazControleNumeracao INSTANCE = new ReconhecedorNfceXmlSefazControleNumeracao();

	/**
	 * Construtor privado para implementar singleton.
	 */
	private ReconhecedorNfceXmlSefazControleNumeracao() {
		// Only names like "nfce-ctrl-" followed by 1 to 15 digits and ".xml" match, for example
		// "nfce-ctrl-42.xml"; 16 or more digits do not match.
		super(PATTERN_ENTRADA);
	}

	/**
	 * Obtem referencia.
	 * 
	 * @return referencia.
	 */
	public static ReconhecedorNfceXmlSefazControleNumeracao getInstance() {
		// The instance is created once, when the class is initialized, so every caller shares the
		// same recognizer.
		return INSTANCE;
	}
}
