/*
 * Starts a local NoovSubstituto that expects "chave-teste" and publishes its base address in the
 * noov.endereco system property. It then swaps in a ConfigFactoryDelegate whose getInstance
 * overloads all return the MEConfig singleton, so the Noov flag and API key written there are read
 * whichever emitente is asked for. Teardown turns the integration off, restores the saved
 * delegate, clears the property and stops the substitute.
 */
package br.com.zenmeren.me.integracao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.nfe.ConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.parceiros.NoovSubstituto;
import br.com.zenmeren.util.UCpfCnpj;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Encaminhamento ao Noov: com a integracao ativa, o proc do DF-e sobe ao servico (o substituto local) com a chave
 * de API configurada, com o nome do arquivo sem pontos.
 */
public class NNoovIntegracaoTest {

	private ConfigFactory<UCpfCnpj> configAnterior;
	private NoovSubstituto noov;

	@Before
	public void iniciar() throws Exception {
		noov = new NoovSubstituto(0, "chave-teste");
		System.setProperty("noov.endereco", noov.getBase());
		configAnterior = ConfigFactoryDelegate.getDelegate();
		// All three getInstance overloads ignore their arguments, so per-emitente and hierarchical
		// lookups resolve to the same singleton.
		ConfigFactoryDelegate.setDelegate(new ConfigFactory<UCpfCnpj>() {
			@Override
			public KeyedConfigAmbiente getInstance() {
				return MEConfig._getInstance();
			}

			@Override
			public KeyedConfigAmbiente getInstance(UCpfCnpj emitente) {
				return MEConfig._getInstance();
			}

			@Override
			public KeyedConfigAmbiente getInstance(UCpfCnpj emitente, boolean hierarquica) {
				return MEConfig._getInstance();
			}

			@Override
			public boolean hasDatabaseAccess() {
				return false;
			}
		});
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.INTEGRACAO_NOOV_ATIVA, "true");
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.NOOV_API_KEY, "chave-teste");
	}

	@After
	public void parar() {
		// Only the active flag is reset; NOOV_API_KEY stays set in the singleton after the test.
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.INTEGRACAO_NOOV_ATIVA, "false");
		ConfigFactoryDelegate.setDelegate(configAnterior);
		System.clearProperty("noov.endereco");
		noov.parar();
	}

	@Test
	public void sobeOProcAoNoov() {
		String proc = "<nfeProc versao=\"4.00\"><NFe/></nfeProc>";

		assertEquals(STATUS_NOOV.SUCESSO, new NNoovIntegracao().enviarDocumentoNoov(proc, "nota.procNFe.xml"));
		// The file is stored under its name with dots replaced by underscores, so
		// "nota.procNFe.xml" becomes "nota_procNFe_xml", and the stored bytes must equal the UTF-8
		// bytes of the proc.
		assertArrayEquals(proc.getBytes(StandardCharsets.UTF_8), noov.getArquivos().get("nota_procNFe_xml"));
	}
}
