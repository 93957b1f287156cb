/*
 * Maps a Mensagem status to a RetornoSovos code by testing predicates in a fixed order, where the
 * first match wins. Moving a branch changes the result for statuses that satisfy more than one
 * predicate.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.mensagem.Mensagem;

public class TradutorRetornoSovos {

	/**
	 * Private constructor, because only the static mapping is used.
	 */
	private TradutorRetornoSovos() {}

	public static RetornoSovos traduzirCstat(Mensagem mensagem) {
		// A missing status maps to the fallback code -99.
		if (mensagem == null) {
			return RetornoSovos.FALHA_DESCONHECIDA;
		} else if (mensagem.isAutorizacaoHomologada() || mensagem.isEmissaoEmContingencia() || mensagem.isEventoRegistrado()
				|| mensagem.isCancelamentoHomologado()) {
			return RetornoSovos.OPERACAO_COM_SUCESSO;

		} else if (mensagem.isRejeicaoErroNaoCatalogado()) {
			return RetornoSovos.FALHA_SEFAZ;

		} else if (mensagem.isRejeicaoCnpjEmitenteInvalidoOobj()) {
			return RetornoSovos.CNPJ_EMISSOR_INVALIDO;

		} else if (mensagem.isCstatOobj()) {
			return RetornoSovos.ENTRADA_INVALIDA;

		} else if (mensagem.isRejeicaoFalhaSchema()) {
			return RetornoSovos.FALHA_SCHEMA;

		} else if (mensagem.isRejeicao()) {
			return RetornoSovos.FALHA_VALIDACAO_SEFAZ;
		} else {
			return RetornoSovos.FALHA_DESCONHECIDA;
		}

	}

}
