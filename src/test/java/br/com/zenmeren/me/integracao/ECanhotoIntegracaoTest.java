/*
 * Each test runs against a local ECanhotoSubstituto that accepts only "token-teste", with its base
 * address written into the shared MEConfig singleton. Setup also saves the current
 * ConfigFactoryDelegate and sets it to null, and teardown reverses every change, so no
 * configuration leaks between tests. The two tests differ only in the ITOKEN they set before
 * calling enviarDocumentoECanhoto: the matching token must give SUCESSO and one recorded request,
 * and any other token must give FALHA and none.
 */
package br.com.zenmeren.me.integracao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.StatusEcanhoto;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.parceiros.ECanhotoSubstituto;
import br.com.zenmeren.nfe.ConfigFactory;
import br.com.zenmeren.util.UCpfCnpj;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Encaminhamento ao ECanhoto: o proc do DF-e vai ao endereco da configuracao INTEGRACAO_ECANHOTO_URL_PERSONALIZADA
 * (o substituto local) com o token configurado; o 202 do servico da SUCESSO, a recusa por token da FALHA.
 */
public class ECanhotoIntegracaoTest {

	private static final String PROC = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe/>"
			+ "<protNFe versao=\"4.00\"><infProt><chNFe>35200112345678000199550010000001231000001230</chNFe></infProt></protNFe></nfeProc>";

	/**
	 * Delegate in place before the test, kept so that parar can restore it.
	 */
	private ConfigFactory<UCpfCnpj> configAnterior;
	private ECanhotoSubstituto ecanhoto;

	@Before
	public void iniciar() throws Exception {
		configAnterior = ConfigFactoryDelegate.getDelegate();
		ConfigFactoryDelegate.setDelegate(null);
		ecanhoto = new ECanhotoSubstituto(0, "token-teste");
		MEConfig._getInstance().setProperty(MOTOR_KEYS.INTEGRACAO_ECANHOTO_URL_PERSONALIZADA, ecanhoto.getBase());
	}

	@After
	public void parar() {
		ecanhoto.parar();
		MEConfig._getInstance().setProperty(MOTOR_KEYS.INTEGRACAO_ECANHOTO_URL_PERSONALIZADA, "");
		// The token goes back to its default value rather than to empty, because each test writes
		// its own token first.
		MEConfig._getInstance().setProperty(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ITOKEN, MOTOR_KEYS.INTEGRACAO_ECANHOTO_ITOKEN.getValorDefault());
		ConfigFactoryDelegate.setDelegate(configAnterior);
	}

	@Test
	public void entregaOProcAoECanhoto() {
		MEConfig._getInstance().setProperty(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ITOKEN, "token-teste");

		assertEquals(StatusEcanhoto.SUCESSO, new ECanhotoIntegracao().enviarDocumentoECanhoto(PROC, TIPO_DOCUMENTO.PROC_NFE));
		assertEquals(1, ecanhoto.getRecebidos().size());
		// A recorded entry is the path followed by the body, so it starts with "/dfe " and then
		// the proc as sent.
		assertTrue(ecanhoto.getRecebidos().get(0).startsWith("/dfe <nfeProc"));
	}

	@Test
	public void tokenRecusadoDaFalha() {
		MEConfig._getInstance().setProperty(MOTOR_KEYS.INTEGRACAO_ECANHOTO_ITOKEN, "outro-token");

		assertEquals(StatusEcanhoto.FALHA, new ECanhotoIntegracao().enviarDocumentoECanhoto(PROC, TIPO_DOCUMENTO.PROC_NFE));
		// A refused token leaves the substitute with no recorded request.
		assertTrue(ecanhoto.getRecebidos().isEmpty());
	}
}
