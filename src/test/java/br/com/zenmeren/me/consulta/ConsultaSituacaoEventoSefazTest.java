/*
 * Starts a local ServidorSefaz on an ephemeral port, points the NF-e 4.00 base URL at it, and
 * generates a PKCS12 certificate with keytool. The helpers build a minimal NF-e, sign it with
 * AssinaturaME, and authorize it through the facade's batch send followed by the receipt query.
 * They also read the key and DigestValue back out of the signed text. The tests then assemble a
 * proc, register a cancellation, and check what the consultation services write to XML or to the
 * database. The last test checks the failure when nothing listens.
 */
package br.com.zenmeren.me.consulta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo.STATUS_ME;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsSitUtil;
import br.com.zenmeren.me.entidade.RetConsSitUtil.SITUACAO_SEFAZ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.negocio.ConsultaStatusDFeServiceImpl;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.negocio.NLoteMEUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsSitNFe_4_00;
import br.com.zenmeren.sefaz.ServidorSefaz;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.xml.DOMUtil;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;

import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.util.XmlNFE;

import org.apache.xmlbeans.XmlObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.w3c.dom.Document;

/**
 * Consulta da situacao do DF-e e registro de eventos pela facade da SEFAZ, contra o stand-in local,
 * com a NF-e e o evento assinados por um certificado A1 de teste.
 */
public class ConsultaSituacaoEventoSefazTest {

	private static final String CNPJ = "12345678000195";

	private static ServidorSefaz sefaz;
	private static DadosCertCliente certificado;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Built with 0; the actual port is read back with getPorta for the URL below.
		sefaz = new ServidorSefaz(0);
		sefaz.iniciar();
		ConfigFactoryDelegate.setDelegate(null);
		ConfigPool.getConfig("meconfig").setProperty(NFE4_00AmbienteConfig.CHAVE_URL_BASE, "http://localhost:" + sefaz.getPorta() + "/ws");

		File p12 = new File(Files.createTempDirectory("cert").toFile(), "a1.p12");
		// keytool from the running JDK creates a 30-day RSA key pair whose CN carries the same
		// CNPJ as the emitter of the test NF-e.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "a1",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=EMITENTE TESTE:" + CNPJ, "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", "senha123", "-keypass", "senha123").inheritIO().start();
		// A nonzero exit code fails setup, so no test runs without a keystore.
		assertEquals(0, keytool.waitFor());
		certificado = new DadosCertCliente();
		certificado.setKeystoreType("PKCS12");
		certificado.setKeystorePath(p12.getPath());
		certificado.setKeystorePass("senha123");
	}

	@AfterClass
	public static void parar() {
		sefaz.parar();
	}

	private static String nfe(String nNF) {
		// nNF is parsed and padded to 9 digits, so "101" gives 000000101; the same dv goes into
		// both the Id and cDV, so the two agree.
		String chaveSemDv = "35" + "2612" + CNPJ + "55" + "001" + String.format("%09d", Integer.parseInt(nNF)) + "1" + "00001234";
		String dv = ChaveAcesso.calculaDigitoVerificador(chaveSemDv);
		return "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe" + chaveSemDv + dv + "\"><ide><cUF>35</cUF>"
				+ "<cNF>00001234</cNF><natOp>VENDA</natOp><mod>55</mod><serie>1</serie><nNF>" + nNF + "</nNF>"
				+ "<dhEmi>2026-12-01T10:30:00-03:00</dhEmi><tpNF>1</tpNF><tpEmis>1</tpEmis><cDV>" + dv + "</cDV><tpAmb>2</tpAmb></ide><emit><CNPJ>" + CNPJ
				+ "</CNPJ><xNome>EMITENTE TESTE</xNome></emit></infNFe></NFe>";
	}

	/** Assina a NF-e e a autoriza pelo lote; devolve o XML assinado. */
	private static String autorizar(String nNF) throws Exception {
		Document doc = DOMUtil.parse(nfe(nNF));
		AssinaturaME assinatura = AssinaturaME.getInstance(MODELO_ME.NFE, certificado);
		assinatura.setDocument(doc);
		assinatura.assinar();
		// The serialized signed text is both what is sent and what is returned, since its
		// DigestValue is compared later.
		String assinado = XmlNFE.w3cToString(doc);
		MEFacade<?> facade = MEFacadeFactory.getFacade(VERSAO_ME.NFE_4_00, UF.SAO_PAULO, TIPO_AMBIENTE.HOMOLOGACAO, 1);
		RetEnvi reci = facade.enviarLote(assinado);
		// The receipt number from the batch send is what retrieves the processing result.
		RetConsReci resp = facade.buscarRespostaLote(reci.getNumrRecibo());
		assertTrue(resp.getCStat().isLoteProcessado());
		assertTrue(resp.getProtList().get(0).getCStat().isAutorizacaoHomologada());
		return assinado;
	}

	/** A chave de acesso do Id da NF-e assinada. */
	private static ChaveAcesso chave(String assinado) {
		// Id="NFe is 7 characters long, so the 44 characters after its first occurrence (offsets
		// +7 to +51) are the key.
		return new ChaveAcesso(assinado.substring(assinado.indexOf("Id=\"NFe") + 7, assinado.indexOf("Id=\"NFe") + 51));
	}

	private static String digest(String xml) {
		// Takes the text of the first DigestValue element; the signed NF-e carries one signature.
		return xml.substring(xml.indexOf("<DigestValue>") + "<DigestValue>".length(), xml.indexOf("</DigestValue>"));
	}

	@Test
	public void procDoDFeAutorizadoMontadoPelaConsultaNaSefaz() throws Exception {
		String assinado = autorizar("101");

		XmlObject proc = NLoteMEUtil.montarProcFromDfeConsultando(assinado);

		String xml = proc.xmlText();
		assertTrue(xml, xml.contains("cStat>100</"));
		assertTrue(xml, xml.contains("digVal>" + digest(assinado) + "</"));
		// a hora do recebimento e a que a SEFAZ deu, com o fuso dela, em qualquer fuso desta maquina
		ChaveAcesso chave = chave(assinado);
		String retorno = XmlConsultarImpl.getInstance().consultar(chave, VERSAO_ME.NFE_4_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO).getXmlRetorno();
		// (?s) lets .* cross line breaks; the lazy .*? takes the first dhRecbto after infProt>,
		// and the group keeps its text up to the next <.
		String dhRecbto = retorno.replaceFirst("(?s).*infProt>.*?dhRecbto>([^<]*)<.*", "$1");
		assertTrue(dhRecbto + " em " + xml, xml.contains("dhRecbto>" + dhRecbto + "</"));
		assertTrue(AssinaturaXML.isAssinaturaValida(assinado));
	}

	@Test(expected = RespostaInvalidaException.class)
	public void procDeDFeNaoAutorizadoNaSefazERecusado() throws Exception {
		// Signed but never sent, so the server holds no authorization for this key.
		Document doc = DOMUtil.parse(nfe("103"));
		AssinaturaME assinatura = AssinaturaME.getInstance(MODELO_ME.NFE, certificado);
		assinatura.setDocument(doc);
		assinatura.assinar();

		NLoteMEUtil.montarProcFromDfeConsultando(XmlNFE.w3cToString(doc));
	}

	/** O evento de cancelamento da NF-e autorizada da chave. */
	private static EEventoNFe cancelamento(ChaveAcesso chave) throws Exception {
		// The consultation supplies the authorization protocol that the cancellation must cite.
		RetConsSit autorizada = XmlConsultarImpl.getInstance().consultar(chave, VERSAO_ME.NFE_4_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);
		EEventoNFe evento = new EEventoNFe();
		evento.setChaveAcesso(chave);
		evento.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		evento.setCodOrgao(UF.SAO_PAULO);
		evento.setCnpjAutor(new UCpfCnpj(CNPJ));
		evento.setTipoEvento(TIPO_EVENTO_DFE.CANCELAMENTO);
		// The repeated registration below reuses this object, so it carries the same sequence
		// number 1.
		evento.setNumSeqEvento(1);
		evento.setVersaoEvento(VERSAO_ME.NFE_4_00);
		evento.setDhEvento(new Date());
		evento.setNProtStatusDFe(autorizada.getNProt());
		evento.setJustificativa("Cancelamento por erro de digitacao");
		return evento;
	}

	@Test
	public void cancelamentoRegistradoCancelaODFeNaConsultaEDuplicidadeERejeitada() throws Exception {
		String assinado = autorizar("102");
		ChaveAcesso chave = chave(assinado);
		EEventoNFe evento = cancelamento(chave);
		MEFacade<?> facade = MEFacadeFactory.getFacade(VERSAO_ME.NFE_4_00, chave, TIPO_AMBIENTE.HOMOLOGACAO);

		ProcEventoDFe proc = facade.registrarEvento(evento, AssinaturaME.getInstance(MODELO_ME.NFE, certificado));

		assertTrue(proc.getCStat().isEventoRegistrado());
		assertTrue(AssinaturaXML.isAssinaturaValida(proc.getXmlProc()));
		RetConsSit cancelada = XmlConsultarImpl.getInstance().consultar(chave, VERSAO_ME.NFE_4_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);
		assertEquals(SITUACAO_SEFAZ.CANCELADA, RetConsSitUtil.getSituacao(cancelada));
		assertEquals(1, cancelada.getListProcEventos().size());

		// The same event with the same sequence, sent a second time, must not be registered.
		ProcEventoDFe repetido = facade.registrarEvento(evento, AssinaturaME.getInstance(MODELO_ME.NFE, certificado));
		assertFalse(repetido.getCStat().isEventoRegistrado());
	}

	/**
	 * A consulta do servico de DF-e (a da recepcao, para o documento rejeitado por consumo indevido) grava no banco
	 * os eventos que a SEFAZ devolve, com o fuso das datas como no XML (-03:00, seis caracteres).
	 */
	@Test
	public void eventoDevolvidoPelaConsultaGravadoNoBanco() throws Exception {
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		String assinado = autorizar("104");
		ChaveAcesso chave = chave(assinado);
		MEFacadeFactory.getFacade(VERSAO_ME.NFE_4_00, chave, TIPO_AMBIENTE.HOMOLOGACAO).registrarEvento(cancelamento(chave),
				AssinaturaME.getInstance(MODELO_ME.NFE, certificado));

		new ConsultaStatusDFeServiceImpl().consultar(chave, VERSAO_ME.NFE_4_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);

		// The lookup uses key, environment, author CNPJ, sequence 1, event type and UF.
		EEventoDFe gravado = FactoryUtil.getFactory().get(NEventoDFe.class).consultarEventoDFe(chave, TIPO_AMBIENTE.HOMOLOGACAO,
				new UCpfCnpj(CNPJ), 1, TIPO_EVENTO_DFE.CANCELAMENTO, UF.SAO_PAULO);
		// Closed before the assertions, so a failed assertion does not leave the entity manager
		// open.
		JpaDaoImplJse.closeCurrentEntityManager();
		assertNotNull("evento nao gravado", gravado);
		// Six characters, as in "-03:00".
		assertEquals(6, gravado.getTimezoneDataEvento().length());
	}

	/**
	 * A SEFAZ aponta outra chave (613) para o documento rejeitado: a data da SEFAZ vai para o dhEmi da NF-e 4.00 como data,
	 * hora e fuso (TDateTimeUTC), e nao so a data.
	 */
	@Test
	public void chaveDivergenteGravaODhEmiComHoraEFuso() throws Exception {
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		String assinado = autorizar("105");
		EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(MODELO_ME.NFE);
		eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
		eme.setXmlVigente(assinado);
		eme.setVersao("4.00");
		eme.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		eme.setUfReceptora(UF.SAO_PAULO);
		eme.setCnpjEmit(new UCpfCnpj(CNPJ));
		eme.setDataEmissao(new Date(0));
		eme.setDigestValue(digest(assinado));
		// The message and its lot point at each other before the lot is forced to REJEITADA.
		eme.setLoteMeVigente(new ENFeLoteNFePojo(new ELoteNFe(MODELO_ME.NFE)));
		eme.getLoteMeVigente().setMensagemEletronica(eme);
		eme.getLoteMeVigente().forcarStatusNaTora(STATUS_ME.REJEITADA);
		// The response is built by hand: cStat 613, with the key in brackets inside xMotivo.
		RetConsSit divergente = new ERetConsSitNFe_4_00(RetConsSitNFeDocument.Factory.parse("<retConsSitNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" "
				+ "versao=\"4.00\"><tpAmb>2</tpAmb><verAplic>SP</verAplic><cStat>613</cStat><xMotivo>Rejeicao: Chave de Acesso difere da "
				+ "existente em BD [" + chave(assinado) + "]</xMotivo><cUF>35</cUF></retConsSitNFe>").getRetConsSitNFe());

		new ConsultaStatusDFeServiceImpl().atualizaDFeEmitido(divergente, eme);
		JpaDaoImplJse.closeCurrentEntityManager();

		// The regex demands date, time with seconds, and a +hh:mm or -hh:mm offset; a date alone
		// such as 2026-12-01 would not match.
		assertTrue(eme.getXmlVigente(), eme.getXmlVigente().matches("(?s).*<dhEmi>\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[+-]\\d{2}:\\d{2}</dhEmi>.*"));
	}

	@Test
	public void consultaSemSefazNoArFalhaComConsultarException() throws Exception {
		ChaveAcesso chave = new ChaveAcesso("35261212345678000195550010000009991000012349");
		int porta;
		// The socket is closed on leaving the block, so nothing listens on this port during the
		// consultation.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		ConfigPool.getConfig("meconfig").setProperty("URL_SEFAZ_CONSULTA_PROTOCOLO", "http://localhost:" + porta + "/ws");
		try {
			XmlConsultarImpl.getInstance().consultar(chave, VERSAO_ME.NFE_4_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);
			fail("consulta sem SEFAZ");
		} catch (ConsultarException e) {
			// The ConsultarException must carry a message for the caller.
			assertNotNull(e.getMensagem());
		} finally {
			ConfigPool.getConfig("meconfig").setProperty("URL_SEFAZ_CONSULTA_PROTOCOLO", "");
		}
	}
}
