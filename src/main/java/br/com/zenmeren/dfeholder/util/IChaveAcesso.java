package br.com.zenmeren.dfeholder.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Chave de acesso de 44 digitos de um documento fiscal eletronico: cUF, AAMM, CNPJ do emitente, modelo, serie e
 * numero do documento, codigo numerico e digito verificador.
 */
public interface IChaveAcesso {

	/** Os 44 digitos da chave. */
	String getNoMask();

	/**
	 * Read from the first two digits (cUF).
	 */
	UF getUfEmitente();

	/** Ano e mes da emissao, AAMM. */
	String getAnoMes();

	/** Ano da emissao com dois digitos (AA). */
	String getAno2digitos();

	/** Ano da emissao com quatro digitos. */
	String getAno4Digitos();

	/** Mes da emissao (MM). */
	String getMes();

	/**
	 * May hold a CPF padded with zeros to 14 digits.
	 */
	UCpfCnpj getCnpjEmitente();

	MODELO_ME getModelo();

	/**
	 * For the CF-e, the SAT equipment serial number.
	 */
	int getSerie();

	long getNumrDocFiscal();

	/**
	 * Null while a ChaveAcesso has no check digit yet.
	 */
	String getDv();

	/** Chave ainda sem os 44 digitos. */
	boolean isParcial();
}
