/*
 * Queries the situation of a CT-e 4.00 key and an MDF-e 3.00 key through
 * ConsultaStatusDFeServiceImpl against a local ServidorSefaz, and expects both to come back as
 * unknown with cStat 217. The class setup creates the JPA factory, starts the server and points
 * the meconfig base URL at its port. The entity manager is closed after each test, and the server
 * is stopped after all tests.
 */
package br.com.zenmeren.me.negocio;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsSitUtil;
import br.com.zenmeren.me.entidade.RetConsSitUtil.SITUACAO_SEFAZ;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.sefaz.ServidorSefaz;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.ConfigPool;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * A consulta da situacao do CT-e 4.00 e do MDF-e 3.00 pelo servico de consulta de DF-e, na SEFAZ do
 * stand-in local (que nao autoriza CT-e nem MDF-e: as chaves nao constam).
 */
public class ConsultaStatusCTeMDFeSefazTest {

	private static ServidorSefaz sefaz;

	@BeforeClass
	public static void iniciar() throws Exception {
		sefaz = new ServidorSefaz(0);
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		sefaz.iniciar();
		ConfigFactoryDelegate.setDelegate(null);
		// getPorta is read after iniciar, so the URL carries the port the server actually listens
		// on.
		ConfigPool.getConfig("meconfig").setProperty(NFE4_00AmbienteConfig.CHAVE_URL_BASE, "http://localhost:" + sefaz.getPorta() + "/ws");
	}

	@AfterClass
	public static void parar() {
		sefaz.parar();
	}

	@After
	public void fecharEntityManager() {
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	private static ChaveAcesso chave(String modelo) {
		// Builds the 43 digits that precede the check digit: UF 35, year and month 2612, the CNPJ,
		// the model, series 001, a nine-digit number taken from System.nanoTime modulo 10^9,
		// emission type 1 and code 00004321. The time-based number makes the two keys in the test
		// differ.
		String semDv = "35" + "2612" + "12345678000195" + modelo + "001" + String.format("%09d", System.nanoTime() % 1000000000L) + "1"
				+ "00004321";
		return new ChaveAcesso(semDv + ChaveAcesso.calculaDigitoVerificador(semDv));
	}

	@Test
	public void chaveDeCTeEDeMDFeQueNaoConstaNaSefaz() throws Exception {
		ConsultaStatusDFeServiceImpl servico = new ConsultaStatusDFeServiceImpl();

		RetConsSit cte = servico.consultar(chave("57"), VERSAO_ME.CTE_4_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);
		RetConsSit mdfe = servico.consultar(chave("58"), VERSAO_ME.MDFE_3_00, TIPO_AMBIENTE.HOMOLOGACAO, UF.SAO_PAULO);

		assertEquals(Integer.valueOf(217), cte.getCStat().getCodigo());
		assertEquals(SITUACAO_SEFAZ.INEXISTENTE, RetConsSitUtil.getSituacao(cte));
		assertEquals(Integer.valueOf(217), mdfe.getCStat().getCodigo());
		assertEquals(SITUACAO_SEFAZ.INEXISTENTE, RetConsSitUtil.getSituacao(mdfe));
	}
}
