/*
 * Lists the result codes and descriptions written into Sovos replies: 0 means success, negative
 * values are failures, and -99 is the fallback. TradutorRetornoSovos picks one of these for each
 * Mensagem status.
 */
package br.com.zenmeren.me.retorno.sovos;

public enum RetornoSovos {

	OPERACAO_COM_SUCESSO(0,"Operação com sucesso"),
	ENTRADA_INVALIDA(-1,"Dados de entrada inválido"),
	ERRO_INESPERADO(-3,"Erro inesperado"),
	CNPJ_EMISSOR_INVALIDO(-4,"CNPJ do emissor inválido"),
	FALHA_AO_ASSINAR(-8,"Erro ao assinar o documento (Certificado ou senha inválidos)"),
	FALHA_VALIDACAO_SEFAZ(-9,"Erro de validação SEFAZ"),
	FALHA_SEFAZ(-10,"Erro SEFAZ"),
	FALHA_SCHEMA(-13,"Erro de Schema"),
	FALHA_CANCELAMENTO(-15,"Não foi possível cancelar ou já foi cancelado"),

	/**
	 * Returned when the status is null or matches no known category.
	 */
	FALHA_DESCONHECIDA(-99,"Erro Opção de Retorno Inválida");

	private final int cod;
	private final String descricao;

	RetornoSovos(int cod,String descricao){
		this.cod = cod;
		this.descricao = descricao;
	}

	public int getCod() {
		return cod;
	}

	public String getDescricao() {
		return descricao;
	}
}
