package br.com.zenmeren.dfeholder.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Chave de acesso da NF-e, NFC-e, CT-e e MDF-e: cUF(2) AAMM(4) CNPJ(14) mod(2) serie(3) nNF(9) tpEmis(1) cNF(8)
 * cDV(1). Nos leiautes antigos (NF-e 1.10, CT-e ate 1.03) nao ha tpEmis e o cNF tem 9 digitos. A chave pode ser
 * parcial (sem codigo numerico e/ou sem digito verificador) enquanto o documento e montado.
 */
public class ChaveAcesso implements IChaveAcesso, Serializable, Comparable<ChaveAcesso> {

	private static final long serialVersionUID = 1L;

	public static final int TAMANHO = 44;
	/** cUF + AAMM + CNPJ + mod + serie + nNF. */
	public static final int TAMANHO_PARCIAL = 34;

	/** Chave de acesso valida, sem documento, usada quando a chave de um retorno nao pode ser determinada. */
	public static final ChaveAcesso CHAVE_ACESSO_DUMMY = new ChaveAcesso(
			"3501010000000000000055001000000001100000001" + calculaDigitoVerificador("3501010000000000000055001000000001100000001"));

	/**
	 * Shared by every caller; java.util.Random is thread-safe, so gerarCodigoNumerico needs no
	 * lock.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Not final: setTipoEmissao, setCodigoNumerico and recalculaDigitoVerificador rewrite it and
	 * so change hashCode. Do not change a key while it sits in a hash set or map.
	 */
	private String chave;
	private VERSAO_ME versao;

	public ChaveAcesso(String chave) {
		this(chave, null);
	}

	/**
	 * @param chave os digitos da chave (completa ou parcial)
	 * @param versao versao do leiaute, que diz se a chave tem tpEmis; null para o leiaute atual
	 */
	public ChaveAcesso(String chave, VERSAO_ME versao) {
		String c = StringUtils.trimToEmpty(chave);
		// Accepts 34 to 44 digits so that partial keys can exist. Null or blank input becomes
		// empty and is rejected.
		if (c.length() < TAMANHO_PARCIAL || c.length() > TAMANHO || !StringUtils.isNumeric(c)) {
			throw new IllegalArgumentException("Chave de acesso invalida: " + chave);
		}
		this.chave = c;
		this.versao = versao;
	}

	/** Chave com os 44 digitos e o digito verificador correto, ou null. */
	public static ChaveAcesso tryParse(String chave) {
		return isValidChaveAcesso(chave) ? new ChaveAcesso(chave.trim()) : null;
	}

	/** 44 digitos com o digito verificador correto. */
	public static boolean isValidChaveAcesso(String chave) {
		String c = StringUtils.trimToEmpty(chave);
		return c.length() == TAMANHO && StringUtils.isNumeric(c)
				&& calculaDigitoVerificador(c).equals(c.substring(TAMANHO - 1));
	}

	/**
	 * Digito verificador (modulo 11) dos 43 primeiros digitos da chave: pesos 2 a 9 da direita para a
	 * esquerda; resto 0 ou 1 da digito 0, senao 11 menos o resto.
	 */
	public static String calculaDigitoVerificador(String chave) {
		String c = StringUtils.trimToEmpty(chave);
		// Only the first 43 digits count, so a full 44-digit key can be passed with its own check
		// digit.
		if (c.length() > TAMANHO - 1) {
			c = c.substring(0, TAMANHO - 1);
		}
		int soma = 0;
		int peso = 2;
		for (int i = c.length() - 1; i >= 0; i--) {
			soma += Character.digit(c.charAt(i), 10) * peso;
			// Weights run 2..9 from the rightmost digit and then restart. Example: "12" gives 2*2
			// + 1*3 = 7, remainder 7, digit 11 - 7 = 4.
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		// Remainders 0 and 1 both give 0, so the result is always one digit.
		return String.valueOf(resto < 2 ? 0 : 11 - resto);
	}

	/** cUF + AAMM + CNPJ (ou CPF com zeros a esquerda) + mod + serie + nNF. */
	public static String montarChaveAcessoParcial(String cnpj, UF uf, Date dataEmissao, MODELO_ME modelo, int serie,
			long numero) {
		// Each field is padded to a fixed width: serie 1 becomes 001 and number 123 becomes
		// 000000123. AAMM uses the JVM default time zone.
		return new StringBuilder(uf.getCodIbgeString()).append(new SimpleDateFormat("yyMM").format(dataEmissao))
				.append(StringUtils.leftPad(UCpfCnpj.retiraMascara(cnpj), 14, '0')).append(modelo.getCodigoModelo())
				.append(StringUtils.leftPad(String.valueOf(serie), 3, '0'))
				.append(StringUtils.leftPad(String.valueOf(numero), 9, '0')).toString();
	}

	/** Chave completa do leiaute atual (com tpEmis e cNF de 8 digitos). */
	public static ChaveAcesso montarChaveAcesso(UF uf, Date dataEmissao, UCpfCnpj cnpj, MODELO_ME modelo, int serie,
			long numero, TIPO_EMISSAO tipoEmissao, long codigoNumerico, int dv) {
		// dv is appended as given, not computed; pass the digit calculated from the first 43
		// digits.
		return new ChaveAcesso(new StringBuilder(montarChaveAcessoParcial(cnpj.getNoMask(), uf, dataEmissao, modelo, serie,
				numero)).append(tipoEmissao.getValue()).append(StringUtils.leftPad(String.valueOf(codigoNumerico), 8, '0'))
				.append(dv).toString());
	}

	/** Codigo numerico (cNF) aleatorio com o tamanho da versao: 8 digitos, ou 9 sem tpEmis na chave. */
	public static String gerarCodigoNumerico(VERSAO_ME versao) {
		int tamanho = tamanhoCodigoNumerico(versao);
		// The upper bound is exclusive, so the value runs from 0 to 99,999,999 (or 999,999,999).
		// Example: 42 is padded to 00000042.
		long limite = tamanho == 8 ? 100000000L : 1000000000L;
		long valor = (long) (RANDOM.nextDouble() * limite);
		return StringUtils.leftPad(String.valueOf(valor), tamanho, '0');
	}

	private static int tamanhoCodigoNumerico(VERSAO_ME versao) {
		// A null versao means the current layout, which has tpEmis.
		return versao == null || versao.isChaveAcessoComTipoEmissao() ? 8 : 9;
	}

	private boolean isComTipoEmissao() {
		return tamanhoCodigoNumerico(versao) == 8;
	}

	/**
	 * Codigo numerico (cNF) derivado da chave parcial (ate o nNF): a mesma chave parcial da sempre o mesmo
	 * codigo, e o codigo nunca e igual ao numero do documento.
	 */
	public String gerarCodigoNumericoHash() {
		int tamanho = tamanhoCodigoNumerico(versao);
		long limite = tamanho == 8 ? 100000000L : 1000000000L;
		// The constructor guarantees at least 34 digits. The hash of the whole partial key is
		// mixed with the hash of nNF (digits 25-33).
		String parcial = chave.substring(0, TAMANHO_PARCIAL);
		// String.hashCode is specified, so the same partial key gives the same cNF on every run.
		long valor = Math.abs((long) parcial.hashCode() * 31L + parcial.substring(25).hashCode()) % limite;
		// nNF is compared modulo the same limit as the cNF. A clash is bumped by one, and
		// 99,999,999 wraps to 0.
		if (valor == getNumrDocFiscal() % limite) {
			valor = (valor + 1) % limite;
		}
		return StringUtils.leftPad(String.valueOf(valor), tamanho, '0');
	}

	@Override
	public String getNoMask() {
		return chave;
	}

	/** Chave sem o codigo numerico e o digito verificador: ate o nNF e, nas versoes com tpEmis, o tpEmis. */
	public ChaveAcesso getParcial() {
		// 35 digits when the key carries tpEmis, so the partial key keeps the emission type;
		// otherwise 34.
		int tamanho = isComTipoEmissao() && chave.length() > TAMANHO_PARCIAL ? TAMANHO_PARCIAL + 1 : TAMANHO_PARCIAL;
		return new ChaveAcesso(chave.substring(0, tamanho), versao);
	}

	/** cUF + AAMM + CNPJ + mod + serie + nNF: identifica o documento qualquer que seja o tipo de emissao. */
	public String getChaveParcial() {
		return chave.substring(0, TAMANHO_PARCIAL);
	}

	@Override
	public boolean isParcial() {
		return chave.length() < TAMANHO;
	}

	@Override
	public UF getUfEmitente() {
		return UF.fromCodigo(chave.substring(0, 2));
	}

	@Override
	public String getAnoMes() {
		return chave.substring(2, 6);
	}

	/** CNPJ do emitente; quando o campo traz um CPF (com zeros a esquerda), o CPF. */
	@Override
	public String getAno2digitos() {
		return chave.substring(2, 4);
	}

	@Override
	public String getAno4Digitos() {
		// Assumes years 2000-2099.
		return "20" + getAno2digitos();
	}

	@Override
	public String getMes() {
		return chave.substring(4, 6);
	}

	@Override
	public UCpfCnpj getCnpjEmitente() {
		String doc = chave.substring(6, 20);
		// A CPF fills the 14-digit field with three leading zeros. The field is read as a CPF only
		// when it is not also a valid CNPJ.
		if (doc.startsWith("000") && !UCpfCnpj.isValidCNPJ(doc) && UCpfCnpj.isValidCpf(doc.substring(3))) {
			return new UCpfCnpj(doc.substring(3));
		}
		return new UCpfCnpj(doc);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.fromString(chave.substring(20, 22));
	}

	@Override
	public int getSerie() {
		return Integer.parseInt(chave.substring(22, 25));
	}

	@Override
	public long getNumrDocFiscal() {
		return Long.parseLong(chave.substring(25, 34));
	}

	/** tpEmis da chave; null nas versoes sem tpEmis ou se a chave ainda nao o tem. */
	public TIPO_EMISSAO getTipoEmissao() {
		// The tpEmis digit is at index 34, right after nNF.
		if (!isComTipoEmissao() || chave.length() <= TAMANHO_PARCIAL) {
			return null;
		}
		return TIPO_EMISSAO.fromValue(Character.digit(chave.charAt(TAMANHO_PARCIAL), 10), getModelo());
	}

	/** Troca o tpEmis da chave e recalcula o digito verificador; devolve a propria chave. */
	public ChaveAcesso setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		if (chave.length() > TAMANHO_PARCIAL) {
			// Only index 34 is replaced; the cNF and check digit that follow are kept.
			chave = chave.substring(0, TAMANHO_PARCIAL) + tipoEmissao.getValue() + chave.substring(TAMANHO_PARCIAL + 1);
		} else {
			chave = chave + tipoEmissao.getValue();
		}
		// A partial key gets no check digit here; setCodigoNumerico adds it.
		if (chave.length() == TAMANHO) {
			recalculaDigitoVerificador();
		}
		return this;
	}

	/** cNF da chave; null se a chave ainda nao o tem. */
	public String getCodigoNumerico() {
		int inicio = isComTipoEmissao() ? TAMANHO_PARCIAL + 1 : TAMANHO_PARCIAL;
		// Index 43 holds the check digit, so a 43-digit key already has its cNF.
		return chave.length() >= TAMANHO - 1 ? chave.substring(inicio, TAMANHO - 1) : null;
	}

	/** Poe o cNF na chave (sobre o que houver depois do tpEmis) e recalcula o digito verificador. */
	public void setCodigoNumerico(String codigoNumerico) {
		int inicio = isComTipoEmissao() ? TAMANHO_PARCIAL + 1 : TAMANHO_PARCIAL;
		// In a layout with tpEmis, writing the cNF into a key without tpEmis would put it in the
		// tpEmis position.
		if (chave.length() < inicio) {
			throw new IllegalStateException("Chave de acesso sem tipo de emissao: " + chave);
		}
		// The width is 8 after tpEmis and 9 without it. Example: "123" becomes 00000123.
		String cNF = StringUtils.leftPad(codigoNumerico, TAMANHO - 1 - inicio, '0');
		// Everything after the tpEmis, including an old cNF and check digit, is discarded.
		chave = chave.substring(0, inicio) + cNF;
		chave = chave + calculaDigitoVerificador(chave);
	}

	@Override
	public String getDv() {
		return chave.length() == TAMANHO ? chave.substring(TAMANHO - 1) : null;
	}

	public String calculaDigitoVerificador() {
		return calculaDigitoVerificador(chave);
	}

	/** Substitui (ou acrescenta) o digito verificador pelo calculado dos 43 primeiros digitos. */
	public String recalculaDigitoVerificador() {
		return recalculaDigitoVerificador(true);
	}

	/**
	 * @param forcar recalcula mesmo que o digito atual esteja correto; sem forcar, so a chave sem digito ou com
	 *            digito errado e corrigida
	 * @return o digito verificador da chave
	 */
	public String recalculaDigitoVerificador(boolean forcar) {
		if (chave.length() < TAMANHO - 1) {
			throw new IllegalStateException("Chave de acesso sem codigo numerico: " + chave);
		}
		String semDv = chave.substring(0, TAMANHO - 1);
		String dv = calculaDigitoVerificador(semDv);
		// Without forcar, a correct digit is left as it is. The key is rewritten only when the
		// digit is missing or differs.
		if (forcar || !dv.equals(getDv())) {
			chave = semDv + dv;
		}
		return getDv();
	}

	public boolean isValida() {
		return isValidChaveAcesso(chave);
	}

	public VERSAO_ME getVersao() {
		return versao;
	}

	public void setVersao(VERSAO_ME versao) {
		this.versao = versao;
	}

	@Override
	public int compareTo(ChaveAcesso o) {
		// Plain string order, so keys of equal length sort by cUF, then AAMM, CNPJ and so on.
		return chave.compareTo(o.chave);
	}

	@Override
	public boolean equals(Object obj) {
		// Equal to any IChaveAcesso with the same digits, including a ChaveConsulta. versao is
		// ignored, matching hashCode.
		return obj instanceof IChaveAcesso && chave.equals(((IChaveAcesso) obj).getNoMask());
	}

	@Override
	public int hashCode() {
		return chave.hashCode();
	}

	@Override
	public String toString() {
		return chave;
	}
}
