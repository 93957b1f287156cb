package br.com.zenmeren.dfeholder.enums;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

/**
 * Modelos de documentos fiscais eletronicos tratados pelo motor, com o codigo do campo "mod" dos layouts.
 */
public enum MODELO_ME {

	NFE("55", "NF-e"),
	NFCE("65", "NFC-e"),
	CTE("57", "CT-e"),
	CTE_OS("67", "CT-e OS"),
	MDFE("58", "MDF-e"),
	SAT_CFE("59", "CF-e"),
	NFSE("99", "NFS-e"),
	DOCUMENTO_DIVERSO("00", "Documento Diverso");

	/**
	 * Takes two digits with optional whitespace inside an unprefixed mod element. A prefixed
	 * element such as nfe:mod does not match.
	 */
	private static final Pattern PADRAO_MOD = Pattern.compile("<mod>\\s*(\\d{2})\\s*</mod>");

	private final String codigo;
	private final String descricao;

	private MODELO_ME(String codigo, String descricao) {
		this.codigo = codigo;
		this.descricao = descricao;
	}

	/** Codigo do modelo no layout ("55", "65", ...). */
	public String getValue() {
		return codigo;
	}

	public String getCodigoModelo() {
		return codigo;
	}

	public Integer getCodigoModeloAsInteger() {
		// "00" gives 0, so the leading zero of DOCUMENTO_DIVERSO is lost.
		return Integer.valueOf(codigo);
	}

	public String getDescricao() {
		return descricao;
	}

	/** Descricao sem traco nem espaco: "NFe", "NFCe", "CTe" ... */
	public String getDescricaoSimpl() {
		// "CT-e OS" gives "CTeOS", and "Documento Diverso" gives "DocumentoDiverso".
		return descricao.replace("-", "").replace(" ", "");
	}

	public boolean isNfe() {
		return this == NFE;
	}

	public boolean isNfce() {
		return this == NFCE;
	}

	public boolean isNfeNfce() {
		return this == NFE || this == NFCE;
	}

	public boolean isCte() {
		return this == CTE;
	}

	public boolean isCteOs() {
		return this == CTE_OS;
	}

	public boolean isMdfe() {
		return this == MDFE;
	}

	public boolean isCfe() {
		return this == SAT_CFE;
	}

	public boolean isNfse() {
		return this == NFSE;
	}

	/** Modelo pelo codigo do layout ("55"); null se nao houver. */
	public static MODELO_ME fromString(String codigo) {
		if (codigo == null) {
			return null;
		}
		String cod = codigo.trim();
		for (MODELO_ME m : values()) {
			if (m.codigo.equals(cod)) {
				return m;
			}
		}
		return null;
	}

	public static MODELO_ME fromCodigo(Integer codigo) {
		// Pads to two digits: 0 becomes "00" (DOCUMENTO_DIVERSO), while 5 becomes "05" and finds
		// nothing.
		return codigo == null ? null : fromString(String.format("%02d", codigo));
	}

	public static MODELO_ME fromCodigo(String codigo) {
		return fromString(codigo);
	}

	/** Modelo pelo nome da constante ("NFE", "NFCE" ...). */
	public static MODELO_ME fromName(String nome) {
		// Unlike fromString, an unknown name throws IllegalArgumentException and null throws
		// NullPointerException.
		return valueOf(nome);
	}

	/** Modelo das posicoes 21-22 de uma chave de acesso de 44 digitos. */
	public static MODELO_ME fromChaveAcesso(String chaveAcesso) {
		// Non-digits are dropped first, so a formatted key still works. substring(20, 22) gives
		// the 21st and 22nd digits.
		String chave = StringUtils.trimToEmpty(chaveAcesso).replaceAll("\\D", "");
		if (chave.length() != ChaveAcesso.TAMANHO) {
			return null;
		}
		return fromString(chave.substring(20, 22));
	}

	/** Codigo do primeiro elemento "mod" do xml, ou null. */
	public static String getCodigoModeloViaRegex(String xml) {
		if (xml == null) {
			return null;
		}
		Matcher m = PADRAO_MOD.matcher(xml);
		// Only the first match counts, so with several documents in one xml the first mod wins.
		return m.find() ? m.group(1) : null;
	}

	/** Modelo do documento pelo elemento "mod" do xml. */
	public static MODELO_ME determinarModelo(String xml) {
		return fromString(getCodigoModeloViaRegex(xml));
	}
}
