/*
 * Drives the simulated SAT device end to end. Each test builds its own SatDLLMock, sends a command
 * with a session number and the activation code, and reads the pipe-separated reply through
 * EEnvelopeRetornoSAT. The VENDA input checks three things: the authorized CF-e, its QR code text,
 * and a later lookup by session number on the same instance. A cancellation built from the
 * returned key checks the cancellation reply. Invalid input and a status query check how replies
 * that are not sales report success, and that they yield no QR code.
 */
package br.com.zenmeren.me.processamento.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.envelope.sat.COMANDO_SAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentXmlBind;
import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.sat.CFeDocument;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * O dispositivo SAT pelo simulador do motor (DLL.MOCK): respostas lidas por EEnvelopeRetornoSAT,
 * CF-e lidos pelos binds do leiaute SAT.
 */
public class SatDLLMockTest {

	/**
	 * Minimal sale input: one item of quantity 1.0000 at 10.00, one payment of 10.00 and an empty
	 * total element, so the device fills in the totals; the CPF in dest comes back as the fourth
	 * QR code field.
	 */
	private static final String VENDA = "<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>16716114000172</CNPJ>"
			+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
			+ "<emit><CNPJ>08723218000186</CNPJ><IE>111111111111</IE></emit><dest><CPF>67268687150</CPF></dest>"
			+ "<det nItem=\"1\"><prod><cProd>1</cProd><xProd>CAFE</xProd><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom>"
			+ "<vUnCom>10.00</vUnCom><indRegra>A</indRegra></prod></det><total/>"
			+ "<pgto><MP><cMP>01</cMP><vMP>10.00</vMP></MP></pgto></infCFe></CFe>";

	@Test
	public void vendaAutorizadaComQRCodeEConsultaDaSessao() throws Exception {
		// Lookups by session number later in the test find only sales sent to this same instance.
		SatDLLMock sat = new SatDLLMock();
		EEnvelopeRetornoSAT retorno = new EEnvelopeRetornoSAT(
				sat.enviarDadosVenda(42, SatDLLMock.COD_ATIVACAO, VENDA.getBytes(StandardCharsets.UTF_8)));

		assertTrue(retorno.isSucesso());
		assertEquals(COMANDO_SAT.ENVIAR_VENDA, retorno.getComando());
		CFeDocument cfe = CFeDocumentXmlBind.getInstance().asDocument(retorno.getConteudoSAT());
		// The key in the reply must equal the Id attribute of the CF-e returned with it.
		assertEquals(retorno.getChaveConsulta(), cfe.getCFe().getInfCFe().getId());
		assertEquals("10.00", cfe.getCFe().getInfCFe().getTotal().getVCFe());
		// o extrato mostra o valor sem desconto (vProd) e o total: o mesmo valor, sem ICMS inventado
		assertEquals("10.00", cfe.getCFe().getInfCFe().getTotal().getICMSTot().getVProd());
		assertEquals("0.00", cfe.getCFe().getInfCFe().getTotal().getICMSTot().getVICMS());
		// Drops the first three characters of the key, so the expected QR text starts with the
		// bare key and reads key|timestamp|10.00|67268687150| with an empty last field.
		String chave = retorno.getChaveConsulta().substring(3);
		// o simulador nao grava a assinatura do QR Code no XML (so no campo 11 da resposta)
		assertEquals(chave + "|" + retorno.getTimestamp() + "|10.00|67268687150|", CFeUtil.buildQRCode(cfe));

		// Session 43 asks for session 42: the reply carries the original sale command, not the
		// query command, together with the same key.
		EEnvelopeRetornoSAT consulta = new EEnvelopeRetornoSAT(sat.consultarNumeroSessao(43, SatDLLMock.COD_ATIVACAO, 42));
		assertEquals(COMANDO_SAT.ENVIAR_VENDA, consulta.getComando());
		assertEquals(retorno.getChaveConsulta(), consulta.getChaveConsulta());
		// numeros de sessao como os do ControleNumeroSessoes (ate 999998): a consulta acha a venda pelo numero
		EEnvelopeRetornoSAT venda = new EEnvelopeRetornoSAT(
				sat.enviarDadosVenda(654321, SatDLLMock.COD_ATIVACAO, VENDA.getBytes(StandardCharsets.UTF_8)));
		assertEquals(venda.getChaveConsulta(),
				new EEnvelopeRetornoSAT(sat.consultarNumeroSessao(654322, SatDLLMock.COD_ATIVACAO, 654321)).getChaveConsulta());

		// Session 99 was never used, so the reply is the query command itself with a failure, and
		// buildQRCode gives an empty string instead of throwing.
		EEnvelopeRetornoSAT inexistente = new EEnvelopeRetornoSAT(sat.consultarNumeroSessao(44, SatDLLMock.COD_ATIVACAO, 99));
		assertEquals(COMANDO_SAT.CONSULTAR_NUMERO_SESSAO, inexistente.getComando());
		assertFalse(inexistente.isSucesso());
		assertEquals("", inexistente.buildQRCode());
	}

	@Test
	public void cancelamentoDaUltimaVenda() throws Exception {
		SatDLLMock sat = new SatDLLMock();
		EEnvelopeRetornoSAT venda = new EEnvelopeRetornoSAT(
				sat.enviarDadosVenda(50, SatDLLMock.COD_ATIVACAO, VENDA.getBytes(StandardCharsets.UTF_8)));
		// The cancellation names the sale only by its returned key in chCanc and sends emit empty;
		// the reply is expected to come back with the issuer CNPJ of the sale filled in.
		String cancelamento = "<CFeCanc><infCFe chCanc=\"" + venda.getChaveConsulta() + "\"><ide><CNPJ>16716114000172</CNPJ>"
				+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
				+ "<emit/><dest><CPF>67268687150</CPF></dest><total><vCFe>10.00</vCFe></total></infCFe></CFeCanc>";

		EEnvelopeRetornoSAT retorno = new EEnvelopeRetornoSAT(sat.cancelarUltimaVenda(51, SatDLLMock.COD_ATIVACAO,
				venda.getChaveConsulta(), cancelamento.getBytes(StandardCharsets.UTF_8)));

		assertTrue(retorno.isSucesso());
		assertEquals(COMANDO_SAT.CANCELAR_ULTIMA_VENDA, retorno.getComando());
		assertTrue(retorno.getComando().isRelevante());
		CFeCancDocument canc = CFeCancDocumentXmlBind.getInstance().asDocument(retorno.getConteudoSAT());
		assertEquals(venda.getChaveConsulta(), canc.getCFeCanc().getInfCFe().getChCanc());
		assertEquals("08723218000186", canc.getCFeCanc().getInfCFe().getEmit().getCNPJ());
	}

	@Test
	public void vendaInvalidaEConsultaDoSatNaoGeramQRCode() {
		SatDLLMock sat = new SatDLLMock();
		// Input that is not a CF-e still gets a reply under the sale command, but as a failure
		// with no QR code.
		EEnvelopeRetornoSAT rejeitada = new EEnvelopeRetornoSAT(
				sat.enviarDadosVenda(60, SatDLLMock.COD_ATIVACAO, "<nao-e-cfe".getBytes(StandardCharsets.UTF_8)));
		assertEquals(COMANDO_SAT.ENVIAR_VENDA, rejeitada.getComando());
		assertFalse(rejeitada.isSucesso());
		assertEquals("", rejeitada.buildQRCode());

		// The status query takes only a session number, with no activation code.
		EEnvelopeRetornoSAT status = new EEnvelopeRetornoSAT(sat.consultarSAT(61));
		assertEquals(COMANDO_SAT.CONSULTAR_SAT, status.getComando());
		assertTrue(status.isSucesso());
		assertEquals("", status.buildQRCode());
		// An unknown command code maps to null in COMANDO_SAT rather than throwing.
		assertNull(COMANDO_SAT.get("99000"));
	}
}
