package br.com.zenmeren.dfeholder.enums;

/**
 * Argumento da consulta cadastro de contribuintes (consCad): IE, CNPJ ou CPF.
 */
public enum ARGS_CONS_CAD {
	/**
	 * No codes are attached; only the constant name and ordinal exist.
	 */
	INSCRICAO,
	CNPJ,
	CPF;
}
