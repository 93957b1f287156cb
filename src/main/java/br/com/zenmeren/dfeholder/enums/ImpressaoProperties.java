package br.com.zenmeren.dfeholder.enums;

/**
 * Nomes dos atributos de uma mensagem de impressao (os mesmos que o distribuidor de impressao poe nas
 * propriedades da mensagem: cnpjEmit, modelo, numrMe ...).
 */
public enum ImpressaoProperties {

	CNPJ_EMITENTE("cnpjEmit"),
	CPF_CNPJ_DESTINATARIO("cpfCnpjDest"),
	CFOP("cfop"),
	MODELO("modelo"),
	SERIE("serie"),
	NUMERO_ME("numrMe"),
	TIPO_AMBIENTE("tpAmb"),
	TIPO_EMISSAO("tpEmis"),
	UF_RECEPCAO("ufRecep"),
	IMPRESSORA("impressora"),
	IMPRESSAO_PAINEL("impressaoPainel"),
	ID_PERIFERICO("idPeriferico"),
	XCAMPO_ROTA("rota"),
	PREFIXO_ROTA("prefixoRota");

	private final String nameProperty;

	/**
	 * The string, not the constant name, is the key read from the message. Changing it breaks the
	 * match with what the print distributor sets.
	 */
	private ImpressaoProperties(String nameProperty) {
		this.nameProperty = nameProperty;
	}

	public String getNameProperty() {
		return nameProperty;
	}
}
