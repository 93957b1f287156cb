package br.com.zenmeren.dfeholder.enums;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import br.com.zenmeren.util.UF;

/**
 * Tipo de emissao (tpEmis) dos layouts. O mesmo codigo pode ter sentidos diferentes conforme o modelo
 * (ex.: 4 e EPEC na NF-e e EPEC pela SVC no CT-e; 2 e contingencia no MDF-e), por isso cada constante
 * diz a quais modelos se aplica.
 */
public enum TIPO_EMISSAO {

	SEFAZ_NORMAL(1, "Normal", MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.CTE, MODELO_ME.CTE_OS, MODELO_ME.MDFE),
	FS(2, "Contingência FS", MODELO_ME.NFE, MODELO_ME.MDFE),
	/**
	 * OFF_NF3E has no models, so no fromValue overload ever returns it; it can only be reached by
	 * direct reference.
	 */
	OFF_NF3E(2, "Contingência Off-line NF3e"),
	SEFAZ_ESPECIAL_NFF(3, "Regime Especial NFF", MODELO_ME.NFE),
	EPC(4, "Contingência EPEC", MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.CTE, MODELO_ME.CTE_OS),
	FSDA(5, "Contingência FS-DA", MODELO_ME.NFE, MODELO_ME.CTE, MODELO_ME.CTE_OS),
	SVC_AN(6, "Contingência SVC-AN", MODELO_ME.NFE),
	SVC_RS(7, "Contingência SVC-RS", MODELO_ME.NFE, MODELO_ME.CTE, MODELO_ME.CTE_OS),
	SVC_SP(8, "Contingência SVC-SP", MODELO_ME.CTE, MODELO_ME.CTE_OS),
	OFF_NFCE(9, "Contingência Off-line NFC-e", MODELO_ME.NFCE),
	/**
	 * SAT_CFE shares code 1 with SEFAZ_NORMAL. fromValue(1) without a model returns SEFAZ_NORMAL,
	 * because the NF-e pass runs first.
	 */
	SAT_CFE(1, "SAT CF-e", MODELO_ME.SAT_CFE);

	/** UFs atendidas pela SVC-RS na NF-e (as demais, pela SVC-AN). */
	private static final List<String> UFS_SVC_RS_NFE = Arrays.asList("AM", "BA", "GO", "MA", "MS", "MT", "PE", "PR");
	/** UFs atendidas pela SVC-SP no CT-e (as demais, pela SVC-RS). */
	private static final List<String> UFS_SVC_SP_CTE = Arrays.asList("AP", "MT", "MS", "PE", "RR", "SP");

	private final int value;
	private final String descricao;
	private final EnumSet<MODELO_ME> modelos;

	private TIPO_EMISSAO(int value, String descricao, MODELO_ME... modelos) {
		this.value = value;
		this.descricao = descricao;
		// EnumSet.copyOf throws on an empty collection, so a constant declared without models
		// needs noneOf.
		this.modelos = modelos.length == 0 ? EnumSet.noneOf(MODELO_ME.class) : EnumSet.copyOf(Arrays.asList(modelos));
	}

	public int getValue() {
		return value;
	}

	public String getValueString() {
		return String.valueOf(value);
	}

	public String getDescricao() {
		return descricao;
	}

	public boolean isEmissaoNormal() {
		return this == SEFAZ_NORMAL;
	}

	/** O tipo de emissao existe no modelo. */
	public boolean isTipoEmissaoModelo(MODELO_ME modelo) {
		return modelos.contains(modelo);
	}

	/**
	 * Contingencia que precisa ser acionada (com data, hora e justificativa) no modelo; no MDF-e a emissao em
	 * contingencia nao tem acionamento.
	 */
	public boolean isContingenciaNecessitaAcionamento(MODELO_ME modelo) {
		// FS is a contingency of MDFE, yet this returns false for that model.
		return isContingencia() && isTipoEmissaoModelo(modelo) && modelo != MODELO_ME.MDFE;
	}

	public boolean isContingencia() {
		// This is true for every constant except these two, including SEFAZ_ESPECIAL_NFF and
		// OFF_NF3E.
		return this != SEFAZ_NORMAL && this != SAT_CFE;
	}

	public boolean isContingenciaEPC() {
		return this == EPC;
	}

	public boolean isContingenciaSvc() {
		return this == SVC_AN || this == SVC_RS || this == SVC_SP;
	}

	/** Contingencias em que o documento auxiliar e impresso antes da autorizacao. */
	public boolean isContingenciaImpressaoPrevia() {
		return this == FS || this == FSDA || this == EPC || this == OFF_NFCE;
	}

	/** Contingencias que exigem formulario de seguranca. */
	public boolean isTipoEmissaoPapelEspecial() {
		return this == FS || this == FSDA;
	}

	/** Tipo de emissao do codigo sem o modelo: o sentido na NF-e ou, se nao houver, o do modelo que tem o codigo. */
	public static TIPO_EMISSAO fromValue(int value) {
		// The first pass prefers the NF-e meaning. For example, 2 gives FS rather than OFF_NF3E,
		// and 1 gives SEFAZ_NORMAL rather than SAT_CFE.
		for (TIPO_EMISSAO t : values()) {
			if (t.value == value && t.modelos.contains(MODELO_ME.NFE)) {
				return t;
			}
		}
		// The second pass accepts any model. For example, 8 gives SVC_SP (CT-e only) and 9 gives
		// OFF_NFCE. Constants without models never match.
		for (TIPO_EMISSAO t : values()) {
			if (t.value == value && !t.modelos.isEmpty()) {
				return t;
			}
		}
		throw new IllegalArgumentException("Tipo de emissao invalido: " + value);
	}

	public static TIPO_EMISSAO fromValue(String value) {
		// A null string gives null. A blank or non-numeric string throws NumberFormatException.
		return value == null ? null : fromValue(Integer.parseInt(value.trim()));
	}

	public static TIPO_EMISSAO fromValue(String value, MODELO_ME modelo) {
		return value == null ? null : fromValue(Integer.parseInt(value.trim()), modelo);
	}

	public static TIPO_EMISSAO fromValue(int value, MODELO_ME modelo) {
		// A null model is looked up as NF-e, so 8 with a null model throws.
		MODELO_ME mod = modelo == null ? MODELO_ME.NFE : modelo;
		for (TIPO_EMISSAO t : values()) {
			if (t.value == value && t.modelos.contains(mod)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Tipo de emissao " + value + " invalido para o modelo " + mod);
	}

	/** Contingencia SVC que atende a UF no modelo (NF-e: SVC-AN ou SVC-RS; CT-e: SVC-RS ou SVC-SP). */
	public static TIPO_EMISSAO getTipoEmissaoSVCModelo(UF uf, MODELO_ME modelo) {
		// A null UF matches neither list, so it falls to SVC_AN for NF-e and SVC_RS for CT-e.
		String sigla = uf == null ? null : uf.getSigla();
		// Every model other than CT-e and CT-e OS, including NFC-e and MDF-e, uses the NF-e table.
		if (modelo != null && (modelo.isCte() || modelo.isCteOs())) {
			return UFS_SVC_SP_CTE.contains(sigla) ? SVC_SP : SVC_RS;
		}
		return UFS_SVC_RS_NFE.contains(sigla) ? SVC_RS : SVC_AN;
	}

	/** A contingencia off-line vale so para a NFC-e, e nao para SP. */
	public static boolean permiteEmissaoOffNfce(MODELO_ME modelo, UF uf) {
		// A null UF counts as not being SP and is allowed.
		return modelo == MODELO_ME.NFCE && uf != UF.SAO_PAULO;
	}
}
