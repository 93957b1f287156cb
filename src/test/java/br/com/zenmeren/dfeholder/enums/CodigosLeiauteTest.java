/*
 * Checks that the layout enums turn codes into constants and back. The model comes from a string,
 * an int or an access key, and the environment from an int or a string. Emission type and event
 * type need the model as well, because one code gives different constants in different models.
 */
package br.com.zenmeren.dfeholder.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import br.com.zenmeren.recebe.entidade.ORIGEM_ENTREGA;

public class CodigosLeiauteTest {

	@Test
	public void modeloEAmbiente() {
		assertEquals(MODELO_ME.NFE, MODELO_ME.fromString("55"));
		assertEquals(MODELO_ME.NFCE, MODELO_ME.fromCodigo(65));
		// Here the model is read from the digits at the model position of a full 44-digit access
		// key, not from a separate code.
		assertEquals(MODELO_ME.CTE, MODELO_ME.fromChaveAcesso("35231208723218000186570010000001231123456780"));
		assertEquals("58", MODELO_ME.MDFE.getCodigoModelo());
		assertEquals(TIPO_AMBIENTE.PRODUCAO, TIPO_AMBIENTE.fromValue(1));
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, TIPO_AMBIENTE.fromValue("2"));
	}

	@Test
	public void tipoEmissaoConformeModelo() {
		assertEquals(TIPO_EMISSAO.EPC, TIPO_EMISSAO.fromValue(4, MODELO_ME.NFE));
		assertEquals(TIPO_EMISSAO.SVC_AN, TIPO_EMISSAO.fromValue(6, MODELO_ME.NFE));
		assertEquals(TIPO_EMISSAO.SVC_SP, TIPO_EMISSAO.fromValue("8", MODELO_ME.CTE));
		assertEquals(TIPO_EMISSAO.FS, TIPO_EMISSAO.fromValue(2, MODELO_ME.MDFE));
		assertEquals(TIPO_EMISSAO.OFF_NFCE, TIPO_EMISSAO.fromValue(9, MODELO_ME.NFCE));
		// Code 9 is valid for NFCE, as the line above shows, but fromValue must reject it for NFE;
		// reaching the AssertionError means it was accepted.
		try {
			TIPO_EMISSAO.fromValue(9, MODELO_ME.NFE);
			throw new AssertionError("tpEmis 9 nao existe na NF-e");
		} catch (IllegalArgumentException esperado) {
			// ok
		}
	}

	@Test
	public void eventoConformeModelo() {
		// The same event id 110112 resolves to ENCERRAMENTO for MDFE and to
		// CANCELAMENTO_SUBSTITUICAO for NFCE, so a lookup without the model could not tell them
		// apart.
		assertEquals(TIPO_EVENTO_DFE.ENCERRAMENTO, TIPO_EVENTO_DFE.fromId(MODELO_ME.MDFE, "110112"));
		assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO, TIPO_EVENTO_DFE.fromId(MODELO_ME.NFCE, "110112"));
		assertEquals(TIPO_EVENTO_DFE.CIENCIA_OPERACAO, TIPO_EVENTO_DFE.fromId(MODELO_ME.NFE, "210210"));
		assertEquals(VERSAO_ME.NFE_EVENTO_1_00, VERSAO_ME.from("1.00", MODELO_ME.NFE, OPERACAO.EVENTO));
	}

	@Test
	public void origemDaEntregaPeloCodigo() {
		// Round trip: the code of a constant must map back to that same constant.
		assertEquals(ORIGEM_ENTREGA.ENTREGA_PERIFERICO, ORIGEM_ENTREGA.fromValue(ORIGEM_ENTREGA.ENTREGA_PERIFERICO.getCodigo()));
	}
}
