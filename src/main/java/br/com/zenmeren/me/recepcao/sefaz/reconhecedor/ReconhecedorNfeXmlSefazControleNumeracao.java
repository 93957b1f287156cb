package br.com.zenmeren.me.recepcao.sefaz.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

/**
 * Reconhecedor de um {@link EMensagemCrua} com conteudo NFe XML Controle de Numeracao Sefaz.
 * 
 *
 */
public class ReconhecedorNfeXmlSefazControleNumeracao extends ReconhecedorDeDocumento {

	/** Padrao nome de entrada. */
	public static final String PATTERN_ENTRADA = "lotenfe-ctrl-[0-9]{1,15}\\.xml";

	/** Referencia inicial. */
	private static final ReconhecedorNfeXmlSefazControleNumeracao INSTANCE = new ReconhecedorNfeXmlSefazControleNumeracao();

	/**
	 * Construtor privado para implementar singleton.
	 */
	private ReconhecedorNfeXmlSefazControleNumeracao() {
		// The prefix is "lotenfe-ctrl-", not "nfe-ctrl-", so "lotenfe-ctrl-7.xml" matches and
		// "nfe-ctrl-7.xml" does not.
		super(PATTERN_ENTRADA);
	}

	/**
	 * Obtem referencia.
	 * 
	 * @return referencia.
	 */
	public static ReconhecedorNfeXmlSefazControleNumeracao getInstance() {
		// This always returns the one instance built when the class is loaded.
		return INSTANCE;
	}
}
