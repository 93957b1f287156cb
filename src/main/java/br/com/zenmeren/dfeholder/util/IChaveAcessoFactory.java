package br.com.zenmeren.dfeholder.util;

/**
 * Cria a chave de um documento a partir do texto: ChaveConsulta para o CF-e SAT, ChaveAcesso para os demais.
 */
public interface IChaveAcessoFactory {

	/** A chave, se tiver 44 digitos (com ou sem prefixo "CFe") e digito verificador correto; senao null. */
	static IChaveAcesso createChaveAcessoValida(String chave) {
		// ChaveConsulta.tryParse handles the optional prefix and every model.
		return ChaveConsulta.tryParse(chave);
	}
}
