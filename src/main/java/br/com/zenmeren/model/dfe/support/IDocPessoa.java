package br.com.zenmeren.model.dfe.support;

/**
 * Documento que identifica uma pessoa num documento fiscal: CNPJ, CPF ou a identificacao do
 * estrangeiro.
 */
public interface IDocPessoa {

	/** O documento sem mascara. */
	String getNoMask();

}
