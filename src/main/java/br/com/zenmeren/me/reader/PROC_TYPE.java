/*
 * Maps a processed XML to one constant that pairs an operation with a layout version.
 * determinarProc asks TIPO_DOCUMENTO for the root-element type and the version string, turns them
 * into a VERSAO_ME, then scans the constants for the same operation and version. DESCONHECIDO
 * answers false to every is-check and returns null for both version and model.
 */
package br.com.zenmeren.me.reader;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

/**
 * Documento processado (autorizacao, cancelamento ou evento) com a versao do leiaute.
 */
public enum PROC_TYPE {

	DESCONHECIDO(null, null),

	NFE_1_10(OPERACAO.ENVIO, VERSAO_ME.NFE_1_10),
	NFE_2_00(OPERACAO.ENVIO, VERSAO_ME.NFE_2_00),
	NFE_3_10(OPERACAO.ENVIO, VERSAO_ME.NFE_3_10),
	NFE_4_00(OPERACAO.ENVIO, VERSAO_ME.NFE_4_00),
	/**
	 * Each operation and VERSAO_ME pair appears in at most one constant, so the scan in
	 * determinarProc finds at most one match; a new constant that repeated a pair would never be
	 * returned, because the earlier one wins.
	 */
	CANC_NFE_1_07(OPERACAO.CANCELAMENTO, VERSAO_ME.NFE_1_10),
	CANC_NFE_2_00(OPERACAO.CANCELAMENTO, VERSAO_ME.NFE_2_00),
	EVENTO_NFE_1_00(OPERACAO.EVENTO, VERSAO_ME.NFE_EVENTO_1_00),

	CTE_1_04(OPERACAO.ENVIO, VERSAO_ME.CTE_1_04),
	CTE_2_00(OPERACAO.ENVIO, VERSAO_ME.CTE_2_00),
	CTE_3_00(OPERACAO.ENVIO, VERSAO_ME.CTE_3_00),
	CTE_4_00(OPERACAO.ENVIO, VERSAO_ME.CTE_4_00),
	CANC_CTE_1_04(OPERACAO.CANCELAMENTO, VERSAO_ME.CTE_1_04),
	EVENTO_CTE_2_00(OPERACAO.EVENTO, VERSAO_ME.CTE_2_00),
	EVENTO_CTE_3_00(OPERACAO.EVENTO, VERSAO_ME.CTE_3_00),
	EVENTO_CTE_4_00(OPERACAO.EVENTO, VERSAO_ME.CTE_4_00),

	MDFE_1_00(OPERACAO.ENVIO, VERSAO_ME.MDFE_1_00),
	MDFE_3_00(OPERACAO.ENVIO, VERSAO_ME.MDFE_3_00),
	EVENTO_MDFE_1_00(OPERACAO.EVENTO, VERSAO_ME.MDFE_1_00),
	EVENTO_MDFE_3_00(OPERACAO.EVENTO, VERSAO_ME.MDFE_3_00);

	private final OPERACAO operacao;
	private final VERSAO_ME versaoMe;

	private PROC_TYPE(OPERACAO operacao, VERSAO_ME versaoMe) {
		this.operacao = operacao;
		this.versaoMe = versaoMe;
	}

	public VERSAO_ME getVersaoMe() {
		return versaoMe;
	}

	public MODELO_ME getModelo() {
		return versaoMe != null ? versaoMe.getModelo() : null;
	}

	public boolean isEnvio() {
		return operacao == OPERACAO.ENVIO;
	}

	public boolean isCanc() {
		return operacao == OPERACAO.CANCELAMENTO;
	}

	public boolean isEvento() {
		return operacao == OPERACAO.EVENTO;
	}

	/**
	 * Tipo do XML processado pelo elemento raiz e pela versao; {@link #DESCONHECIDO} para outros
	 * documentos e versoes.
	 */
	public static PROC_TYPE determinarProc(String xml) {
		TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		// Only processed authorization, cancellation and event documents pass this check; a
		// processed inutilization or an unprocessed document yields DESCONHECIDO.
		if (!tipo.isProcDFe() && !tipo.isProcCancelamento() && !tipo.isProcEventoDFe()) {
			return DESCONHECIDO;
		}
		VERSAO_ME versao = VERSAO_ME.from(TIPO_DOCUMENTO.identificaVersao(xml), tipo.getModelo(), tipo.getOperacao());
		for (PROC_TYPE proc : values()) {
			// The null check stops a null result from VERSAO_ME.from from matching a constant that
			// has no version.
			if (proc.operacao == tipo.getOperacao() && proc.versaoMe != null && proc.versaoMe == versao) {
				return proc;
			}
		}
		return DESCONHECIDO;
	}

}
