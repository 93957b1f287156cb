/*
 * Runs MonitorProcessamentoSefaz against a ServidorSefaz started once on a free local port, with
 * the JPA factory created once for all tests. With no bait ME stored for the UF, the monitor is
 * expected to answer OK_SIMPLES. With a signed NF-e stored as bait for Roraima, it is expected to
 * answer OK_AVANCADO. With the base URL pointing at a closed port, it reports SEM_COMUNICACAO. The
 * base URL in the "meconfig" config is shared state: the third test changes it and must put it
 * back. A bait stored by a test is deleted after it.
 */
package br.com.zenmeren.me.util.monitoramento;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.util.monitoramento.MonitorProcessamentoSefaz.STATUS_SEFAZ;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.sefaz.ServidorSefaz;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Date;

import javax.persistence.EntityManager;

import oobj.nfe.util.XmlNFE;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.w3c.dom.Document;

/**
 * O monitor da SEFAZ contra o stand-in local: o teste simples (status do servico) quando nao ha ME
 * isca no banco da UF, o avancado (lote da isca e o seu recibo) quando ha, e a falta de comunicacao.
 */
public class MonitorProcessamentoSefazTest {

	/**
	 * Used in the certificate CN, the access key and the emitente, so key, XML and certificate
	 * agree.
	 */
	private static final String CNPJ = "12345678000195";

	private static ServidorSefaz sefaz;

	private static String urlSefaz;

	private EMensagemEletronicaPojo isca;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Port 0 lets the server take any free port, read back through getPorta once it is
		// started.
		sefaz = new ServidorSefaz(0);
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		sefaz.iniciar();
		ConfigFactoryDelegate.setDelegate(null);
		urlSefaz = "http://localhost:" + sefaz.getPorta() + "/ws";
		// Every monitoring call reaches the local server through this base URL.
		ConfigPool.getConfig("meconfig").setProperty(NFE4_00AmbienteConfig.CHAVE_URL_BASE, urlSefaz);
	}

	@AfterClass
	public static void parar() {
		sefaz.parar();
	}

	@After
	public void removerIsca() {
		if (isca != null) {
			EntityManager em = JpaDaoImplJse.openCurrentEntityManager();
			em.getTransaction().begin();
			em.remove(em.find(isca.getClass(), isca.getId()));
			em.getTransaction().commit();
		}
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	private static STATUS_SEFAZ monitorar(UF uf, VERSAO_ME versao) {
		return new MonitorProcessamentoSefaz().monitorar(TIPO_AMBIENTE.HOMOLOGACAO, uf, versao, 5000, 10000);
	}

	@Test
	public void semIscaNoBancoConsultaOStatusDoServicoDeCadaModelo() {
		// Amapá has no bait stored, and each of the three models must still get the simple answer.
		assertEquals(STATUS_SEFAZ.OK_SIMPLES, monitorar(UF.AMAPA, VERSAO_ME.NFE_4_00));
		assertEquals(STATUS_SEFAZ.OK_SIMPLES, monitorar(UF.AMAPA, VERSAO_ME.CTE_4_00));
		assertEquals(STATUS_SEFAZ.OK_SIMPLES, monitorar(UF.AMAPA, VERSAO_ME.MDFE_3_00));
	}

	/** A isca e reenviada a cada monitoramento: a duplicidade do segundo envio tambem vale como resposta. */
	@Test
	public void comIscaNoBancoEnviaOLoteEBuscaORecibo() throws Exception {
		isca = gravarIsca();

		// Roraima is the UF the bait was stored for.
		assertEquals(STATUS_SEFAZ.OK_AVANCADO, monitorar(UF.RORAIMA, VERSAO_ME.NFE_4_00));
		assertEquals(STATUS_SEFAZ.OK_AVANCADO, monitorar(UF.RORAIMA, VERSAO_ME.NFE_4_00));
	}

	@Test
	public void semSefazNoArFicaSemComunicacao() throws Exception {
		// The socket only reserves a free port number; once it is closed nothing listens there, so
		// the monitor's connection fails.
		try (ServerSocket livre = new ServerSocket(0)) {
			ConfigPool.getConfig("meconfig").setProperty(NFE4_00AmbienteConfig.CHAVE_URL_BASE, "http://localhost:" + livre.getLocalPort() + "/ws");
		}
		try {
			assertEquals(STATUS_SEFAZ.SEM_COMUNICACAO, monitorar(UF.AMAPA, VERSAO_ME.NFE_4_00));
		} finally {
			// Restored in finally so a failed assertion does not leave later tests pointing at the
			// dead port.
			ConfigPool.getConfig("meconfig").setProperty(NFE4_00AmbienteConfig.CHAVE_URL_BASE, urlSefaz);
		}
	}

	/** Uma NF-e assinada de Roraima, gravada como ME isca. */
	private static EMensagemEletronicaPojo gravarIsca() throws Exception {
		File p12 = new File(Files.createTempDirectory("cert").toFile(), "a1.p12");
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "a1",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=EMITENTE TESTE:" + CNPJ, "-storetype", "PKCS12",
				"-keystore", p12.getPath(), "-storepass", "senha123", "-keypass", "senha123").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		DadosCertCliente certificado = new DadosCertCliente();
		certificado.setKeystoreType("PKCS12");
		certificado.setKeystorePath(p12.getPath());
		certificado.setKeystorePass("senha123");

		// The number varies with System.nanoTime so repeated runs do not reuse an access key
		// already stored.
		int nNF = (int) (System.nanoTime() % 900000000L) + 1;
		// 43 digits: cUF 14 (as in the XML), four digits, CNPJ, model 55, series 001, nNF padded
		// to nine digits, tpEmis 1 and cNF 00001234; the check digit makes 44, and substring(43)
		// gives it back for cDV.
		String chaveSemDv = "14" + "2612" + CNPJ + "55" + "001" + String.format("%09d", nNF) + "1" + "00001234";
		String chave = chaveSemDv + ChaveAcesso.calculaDigitoVerificador(chaveSemDv);
		Document doc = DOMUtil.parse("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe" + chave
				+ "\"><ide><cUF>14</cUF><cNF>00001234</cNF><natOp>VENDA</natOp><mod>55</mod><serie>1</serie><nNF>" + nNF
				+ "</nNF><dhEmi>2026-12-01T10:30:00-04:00</dhEmi><tpNF>1</tpNF><tpEmis>1</tpEmis><cDV>" + chave.substring(43)
				+ "</cDV><tpAmb>2</tpAmb></ide><emit><CNPJ>" + CNPJ + "</CNPJ><xNome>EMITENTE TESTE</xNome></emit></infNFe></NFe>");
		// Signed before serialization so the stored XML carries the signature.
		AssinaturaME assinatura = AssinaturaME.getInstance(MODELO_ME.NFE, certificado);
		assinatura.setDocument(doc);
		assinatura.assinar();

		EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(MODELO_ME.NFE);
		eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
		eme.setXmlVigente(XmlNFE.w3cToString(doc));
		eme.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		eme.setUfReceptora(UF.RORAIMA);
		eme.setVersao("4.00");
		eme.setChaveAcesso(new ChaveAcesso(chave));
		eme.setCnpjEmit(new UCpfCnpj(CNPJ));
		eme.setDataEmissao(new Date());
		eme.setMunicipio("BOA VISTA");
		eme.setNumrDocumentoFiscal(nNF);
		eme.setRazaoSocialEmit("EMITENTE TESTE");
		eme.setSerie(1);
		// Stored through the monitor's own DAO, then the current entity manager is closed, and
		// removerIsca opens a new one to delete the bait.
		MonitorProcessamentoSefaz.nlote.getDaoService().incluir(eme);
		JpaDaoImplJse.closeCurrentEntityManager();
		return eme;
	}
}
