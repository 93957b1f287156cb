package br.com.zenmeren.dfeholder.util;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Chave de consulta do CF-e SAT (modelo 59): cUF(2) AAMM(4) CNPJ(14) mod(2) nserieSAT(9) nCF(6) cNF(6) cDV(1),
 * escrita com o prefixo "CFe". A serie do documento e o numero de serie do equipamento SAT.
 */
public class ChaveConsulta implements IChaveAcesso, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String PREFIXO = "CFe";

	/**
	 * Always the 44 digits without the prefix; only tryParse creates instances.
	 */
	private final String chave;

	private ChaveConsulta(String chave) {
		this.chave = chave;
	}

	/**
	 * Chave de um CF-e ("CFe" + 44 digitos, ou so os digitos) ou, para os demais modelos, a chave de acesso; null
	 * se nao for uma chave valida.
	 */
	public static IChaveAcesso tryParse(String chave) {
		String c = StringUtils.trimToEmpty(chave);
		// Any 47 characters whose first three are letters have those letters stripped as the
		// prefix, not only "CFe".
		if (c.length() == ChaveAcesso.TAMANHO + PREFIXO.length() && StringUtils.isAlpha(c.substring(0, PREFIXO.length()))) {
			c = c.substring(PREFIXO.length());
		}
		if (c.length() != ChaveAcesso.TAMANHO || !StringUtils.isNumeric(c)) {
			return null;
		}
		// a chave do CF-e vem do equipamento SAT: so o formato e conferido
		if (MODELO_ME.SAT_CFE.getCodigoModelo().equals(c.substring(20, 22))) {
			return new ChaveConsulta(c);
		}
		// Other models must pass the modulo-11 check and become a ChaveAcesso.
		return ChaveAcesso.isValidChaveAcesso(c) ? new ChaveAcesso(c) : null;
	}

	@Override
	public String getNoMask() {
		return chave;
	}

	/** A chave com o prefixo "CFe". */
	public String getWithPrefix() {
		return PREFIXO + chave;
	}

	@Override
	public UF getUfEmitente() {
		return UF.fromCodigo(chave.substring(0, 2));
	}

	@Override
	public String getAnoMes() {
		return chave.substring(2, 6);
	}

	@Override
	public String getAno2digitos() {
		return chave.substring(2, 4);
	}

	@Override
	public String getAno4Digitos() {
		return "20" + getAno2digitos();
	}

	@Override
	public String getMes() {
		return chave.substring(4, 6);
	}

	@Override
	public boolean isParcial() {
		// Instances are built only from 44 digits.
		return false;
	}

	@Override
	public UCpfCnpj getCnpjEmitente() {
		return new UCpfCnpj(chave.substring(6, 20));
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.SAT_CFE;
	}

	/** Numero de serie do equipamento SAT. */
	@Override
	public int getSerie() {
		// Nine digits at 22-30, where ChaveAcesso has a three-digit serie followed by the start of
		// nNF.
		return Integer.parseInt(chave.substring(22, 31));
	}

	/** Numero do cupom fiscal (nCF). */
	@Override
	public long getNumrDocFiscal() {
		// Six digits at 31-36, so the number never exceeds 999,999.
		return Long.parseLong(chave.substring(31, 37));
	}

	public String getCodigoNumerico() {
		return chave.substring(37, 43);
	}

	@Override
	public String getDv() {
		return chave.substring(43);
	}

	@Override
	public boolean equals(Object obj) {
		// Only the digits are compared: this equals a ChaveAcesso with the same digits, and the
		// prefix does not count.
		return obj instanceof IChaveAcesso && chave.equals(((IChaveAcesso) obj).getNoMask());
	}

	@Override
	public int hashCode() {
		return chave.hashCode();
	}

	@Override
	public String toString() {
		// Includes the prefix, unlike getNoMask and ChaveAcesso.toString.
		return getWithPrefix();
	}
}
