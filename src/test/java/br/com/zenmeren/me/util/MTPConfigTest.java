/*
 * Checks how MTPConfig resolves a key for a branch CNPJ: first the branch file
 * preferencias-<cnpj>.properties, then preferencias-padrao.properties, then the key's own default,
 * with empty values treated as absent. It also checks that setProperty persists to the branch
 * file, that the hierarchical and own-only views from getInstance(cnpj, boolean) keep each other's
 * keys, and how the JMS selectors are built. The @Before gives each test a new temporary root. The
 * round-trip tests call setPastaRaiz again on the same root before getInstance and then check the
 * values written earlier.
 */
package br.com.zenmeren.me.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class MTPConfigTest
{
	/**
	 * Names the branch file preferencias-12345678000195.properties and the first unit in the
	 * selector test.
	 */
	private static final String CNPJ = "12345678000195";

	private File raiz;

	@Before
	public void criarPastaRaiz() throws IOException
	{
		// A new root per test keeps branch files written by one test out of the others.
		raiz = Files.createTempDirectory("mtpconfig").toFile();
		MTPConfig.setPastaRaiz(raiz);
	}

	/**
	 * Takes key and value pairs, so the count must be even or i + 1 runs past the array; with no
	 * pairs it writes an empty properties file.
	 */
	private void gravar(String arquivo, String... chaveValor) throws IOException
	{
		Properties props = new Properties();
		for (int i = 0; i < chaveValor.length; i += 2)
		{
			props.setProperty(chaveValor[i], chaveValor[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(new File(raiz, arquivo)))
		{
			props.store(out, null);
		}
	}

	@Test
	public void filialLeSeuArquivoDepoisOGeralDepoisOPadraoDaChave() throws IOException
	{
		// Before any branch file exists there are no branches; once the file is written,
		// getFiliais lists its CNPJ.
		assertNull("sem preferencias de filial", MTPConfig.getFiliais());
		gravar("preferencias-padrao.properties", "HTTP_USUARIO", "geral", "PASTA_SAIDA", "/saida-geral");
		gravar("preferencias-" + CNPJ + ".properties", "PASTA_SAIDA", "/saida-filial", "AMBIENTE", "1");

		assertArrayEquals(new UCpfCnpj[] { new UCpfCnpj(CNPJ) }, MTPConfig.getFiliais());
		MTPConfig filial = MTPConfig.getInstance(CNPJ);
		// PASTA_SAIDA comes from the branch file, HTTP_USUARIO from the general file, and
		// HTTP_TIMEOUT_MS from the key default of 20000.
		assertEquals("/saida-filial", filial.getString(MTP_KEYS.PASTA_SAIDA));
		assertEquals("geral", filial.getString(MTP_KEYS.HTTP_USUARIO));
		assertEquals(20000L, filial.getLong(MTP_KEYS.HTTP_TIMEOUT_MS));
		// lida pelo nome, a chave tambem tem o seu padrao; um padrao dado por quem le vale mais
		assertTrue(filial.getBoolean("MODULO_ATIVO_EMISSAO_NFE"));
		assertTrue(filial.getBoolean(MTP_KEYS.ORGANIZAR_RETORNO, true));
		// The branch file's AMBIENTE of "1" is read as PRODUCAO.
		assertEquals(TIPO_AMBIENTE.PRODUCAO, MTPConfig.getAmbiente(CNPJ));
		// The own-only view reads just the branch file, which lacks HTTP_USUARIO, so it yields ""
		// instead of "geral".
		assertEquals("", MTPConfig.getInstance(CNPJ, false).getString(MTP_KEYS.HTTP_USUARIO));
	}

	@Test
	public void chaveSemValorNaFilialVemDoGeralEDoPadrao() throws IOException
	{
		gravar("preferencias-padrao.properties", "SERIE", "7");
		// Empty values in the branch file fall through: SERIE resolves to "7" from the general
		// file, the timeout to 20000 and the module flag to true from their defaults.
		gravar("preferencias-" + CNPJ + ".properties", "SERIE", "", "HTTP_TIMEOUT_MS", "", "MODULO_ATIVO_EMISSAO_NFE", "");
		MTPConfig filial = MTPConfig.getInstance(CNPJ);
		assertEquals("7", filial.getString(MTP_KEYS.SERIE));
		assertEquals(20000, filial.getInt(MTP_KEYS.HTTP_TIMEOUT_MS));
		assertTrue(filial.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFE));
	}

	@Test
	public void setPropertyGravaNoArquivoEListaVoltaComoTokens() throws Exception
	{
		// An empty branch file, so the values read back come only from setProperty.
		gravar("preferencias-" + CNPJ + ".properties");
		MTPConfig filial = MTPConfig.getInstance(CNPJ);
		filial.setProperty(MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:18080/nfe-motor-bus");
		filial.setProperty(MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, true);
		// A bracketed, comma-separated list whose items are semicolon fields; the second item is
		// read back as RIO_DE_JANEIRO, CSC2 and PRODUCAO.
		filial.setProperty(MTP_KEYS.TOKENS_QRCODE, "[SP;1;CSC1;01/01/2020;2, RJ;2;CSC2;01/01/2021;1]");

		MTPConfig.setPastaRaiz(raiz);
		MTPConfig relida = MTPConfig.getInstance(new UCpfCnpj(CNPJ));
		// getUrlFila returns the stored URL with a trailing slash added.
		assertEquals("http://localhost:18080/nfe-motor-bus/", relida.getUrlFila());
		assertTrue(relida.getBoolean(MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO));
		List<TokenModel> tokens = TokenModel.parse(relida.getList(MTP_KEYS.TOKENS_QRCODE));
		assertEquals(2, tokens.size());
		assertEquals(UF.RIO_DE_JANEIRO, tokens.get(1).getUf());
		assertEquals("CSC2", tokens.get(1).getToken());
		assertEquals(TIPO_AMBIENTE.PRODUCAO, tokens.get(1).getAmbiente());
	}

	@Test
	public void asDuasVistasDaFilialGravamSemPerderAChaveDaOutra() throws Exception
	{
		gravar("preferencias-" + CNPJ + ".properties");
		MTPConfig hierarquica = MTPConfig.getInstance(CNPJ, true);
		MTPConfig propria = MTPConfig.getInstance(CNPJ, false);
		// Both views write to the same branch file, and each write must keep the key written
		// through the other view.
		hierarquica.setProperty(MTP_KEYS.PASTA_SAIDA, "/saida-filial");
		propria.setProperty(MTP_KEYS.HTTP_USUARIO, "filial");

		// The own-only view sees the value written through the hierarchical one without a reload.
		assertEquals("/saida-filial", propria.getString(MTP_KEYS.PASTA_SAIDA));
		MTPConfig.setPastaRaiz(raiz);
		MTPConfig relida = MTPConfig.getInstance(CNPJ, false);
		assertEquals("/saida-filial", relida.getString(MTP_KEYS.PASTA_SAIDA));
		assertEquals("filial", relida.getString(MTP_KEYS.HTTP_USUARIO));
	}

	@Test
	public void seletorRestringeAsFiliaisEAInstancia()
	{
		String id = MTPConfig.getInstancePadrao().getIdentificacaoUnica();
		UCpfCnpj[] filiais = { new UCpfCnpj(CNPJ), new UCpfCnpj("11222333000181") };
		// Without the peripheral flag only unidade is filtered; with it, cnpjEmit is added as an
		// alternative and idPeriferico must equal this instance's id.
		assertEquals("unidade IN ('12345678000195', '11222333000181')", MTPConfig.montarMessageSelector(filiais, false));
		assertEquals("(unidade IN ('12345678000195', '11222333000181') OR cnpjEmit IN ('12345678000195', '11222333000181'))"
				+ " AND idPeriferico = '" + id + "'",
				MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(filiais, true));
	}
}
