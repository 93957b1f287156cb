package br.com.zenmeren.me.recepcao;

/**
 * Holds the property names read by the reception setup, plus the separator used to split the
 * filiaisAcesso list.
 */
public class ConstantesRecepcao {


	/**
	 * property cnpjEmit (obrigatoria)
	 * Estabelece o cnpj do emitente.
	 * Ex: 00.000.000/0001-00
	 */
	public static final String PROP_CNPJ_EMIT = "cnpjEmit";

	/**
	 * property cnpjDest (obrigatoria)
	 * Estabelece o cnpj do destinatario
	 * Ex: 00.000.000/0001-00
	 */
	public static final String PROP_CNPJ_DEST = "cnpjDest";
	
	/**
	 * property serie (obrigatoria)
	 * Estabelece a série da NFe.
	 */
	public static final String PROP_SERIE = "serie";

	/**
	 * property cnpjOriginadorEntrega (obrigatoria) 
	 * Estabelece o cnpj que sera colocando na pasta 'cnpjOriginadorEntrega' da pasta de saida.
	 */
	public static final String PROP_CNPJ_ORIGINADOR_ENTREGA = "cnpjOriginadorEntrega";

	/**
	 * property unidade (obrigatoria)
	 * Unidade baseado em filiais, identificada como prefixo do filial,
	 * a mesma é usada para criar pastas para identificar as unidades.
	 */
	public static final String PROP_UNIDADE = "unidade";

	/**
	 * property filiaisAcesso
	 * Separado por vírgula, dos prefixo dos filiais.
	 */
	public static final String PROP_FILIAIS_ACESSO_SEP = ",";

	/**
	 * property filiaisAcesso
	 * cnpj que e encaminhado via cabeçalho soap para emitir nfe baseado em filiais.
	 */
	public static final String PROP_FILIAIS_ACESSO = "filiaisAcesso";

	/**
	 * property origem (obrigatoria)
	 * pasta de consumo
	 */
	public static final String PROP_ORIGEM = "origem";
}
