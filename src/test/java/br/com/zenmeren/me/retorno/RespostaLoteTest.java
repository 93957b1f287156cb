/*
 * Sends a real NF-e batch envelope through the local central service, takes the central's reply,
 * and feeds that reply to each return program, which must turn it into a response file in its
 * output folder. iniciar must run before any test. It points MTPConfig at a temporary root, starts
 * the local broker and the central, and writes the central's URL and credentials into the default
 * configuration that the queue code reads. respostaDoCentral produces the reply, and
 * esperarArquivo polls until the file appears. The last two tests check two smaller rules:
 * variable substitution in the output folder of PastaEntregadorResposta, and the null path that
 * SalvamentoProc returns without a base folder.
 */
package br.com.zenmeren.me.retorno;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProc;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.FilaFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.TextMessage;

import org.dom4j.DocumentHelper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * O lote respondido pelo servico central local (envelope envLote com o lote serializado) vira
 * arquivo de resposta na pasta de saida, pelos dois programas de retorno: RetornoMainBureau (fila
 * oobj_nfe_respostas_MTP, PASTA_SAIDA) e RetornoMain (configuracao XML, PastaEntregadorResposta).
 */
public class RespostaLoteTest
{
	/**
	 * Used as the unit in the message properties, the envelope meta and the issuer of the NF-e, so
	 * the reply selector built from it matches the central's answer.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * Access key set on the NF-e; both delivery tests require the delivered file to contain it
	 * inside chNFe.
	 */
	private static final String CHAVE = "35261211222333000181550010000001241100000133";

	/**
	 * A PASTA_SAIDA de todo RetornoMainBureau iniciado nesta JVM: eles nao param e fixam a pasta ao iniciar.
	 */
	public static final File PASTA_SAIDA = new File(System.getProperty("java.io.tmpdir"), "saida-" + System.nanoTime());

	/**
	 * Started with port 0, so its real port is known only after iniciar and is read back through
	 * getPorta.
	 */
	private static ServidorCentral central;

	/**
	 * Temporary root shared by MTPConfig and by the output folders of the RetornoMain and variable
	 * tests.
	 */
	private static File raiz;

	@BeforeClass
	public static void iniciar() throws Exception
	{
		// A fresh root per run, so configuration written by setProperty here starts from empty
		// files.
		raiz = Files.createTempDirectory("retorno").toFile();
		MTPConfig.setPastaRaiz(raiz);
		// The local broker starts before the central and the consumers that depend on it; it is
		// not stopped in parar.
		InicializacaoFila.inicializarFila();
		// Port 0 lets the server pick a free port; the user and password given here must equal
		// HTTP_USUARIO and HTTP_SENHA set below.
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		MTPConfig config = MTPConfig.getInstancePadrao();
		// Built after central.iniciar because the port is only known once the server is listening.
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_USUARIO, "periferico");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_SENHA, "segredo");
		// como no MotorPerifericoMain; o proc tem seu proprio trabalho, aqui so a resposta
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		config.setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
	}

	@AfterClass
	public static void parar()
	{
		// Stops only the central; the broker stays up for the rest of the JVM.
		central.parar();
	}

	/**
	 * O envelope como o periferico o envia ao central, e a resposta que o central devolve.
	 */
	private static String respostaDoCentral(String nomeArquivo, long numero) throws Exception
	{
		// montar is called before getPrimeiraME, which returns the NF-e that is filled in below.
		ELoteNFe lote = new ELoteNFe(MODELO_ME.NFE);
		lote.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		lote.setUfReceptora(UF.SAO_PAULO);
		lote.setIdLoteERP(numero);
		lote.montar();
		ENFe nfe = (ENFe) lote.getPrimeiraME();
		nfe.setChaveAcesso(new ChaveAcesso(CHAVE));
		nfe.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		nfe.setUfReceptora(UF.SAO_PAULO);
		nfe.setCnpjEmit(new UCpfCnpj(CNPJ));

		EMetaMensagem meta = new EMetaMensagem();
		// The meta name drives the output file name: "lotenfe-101.xml" is expected back as
		// "respLotenfe-101.xml".
		meta.setNome(nomeArquivo);
		meta.setDataCriacao(new Date());
		meta.setUnidade(new UCpfCnpj(CNPJ));
		EEnvelopeLote env = new EEnvelopeLote();
		env.setMetaMensagem(meta);
		env.setLote(lote);
		// The raw content is a minimal enviNFe holding only idLote, which equals numero.
		env.setConteudo("<enviNFe versao=\"4.00\"><idLote>" + numero + "</idLote></enviNFe>");

		Map<String, Object> props = new HashMap<String, Object>();
		props.put("unidade", CNPJ);
		// origem carries this peripheral's unique id, the same id that the reply selector below
		// requires as idPeriferico.
		props.put("origem", MTPConfig.getInstancePadrao().getIdentificacaoUnica());
		// bind(env, true) serializes the envelope together with the lot entity before it goes to
		// the central's reception queue.
		new EnfileiradorInsistente("motorcentral", "oobj_nfe_recepcao").enfileirar(EnvelopeLoteXmlBind.bind(env, true), props);

		// For this CNPJ the selector reads "(unidade IN ('11222333000181') OR cnpjEmit IN
		// ('11222333000181')) AND idPeriferico = '<own id>'", so only this peripheral's reply is
		// taken.
		String seletor = MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(new UCpfCnpj[] { new UCpfCnpj(CNPJ) }, true);
		Consumidor respostas = FilaFactory.getInstance("motorcentral").getConsumidor("oobj_nfe_respostas", true, seletor);
		try
		{
			// Waits up to 20000 ms; a null result fails the assertion, and the finally block still
			// closes the consumer.
			TextMessage resposta = (TextMessage) respostas.consumir(20000);
			assertNotNull("o central responde o lote", resposta);
			return resposta.getText();
		}
		finally
		{
			respostas.fechar();
		}
	}

	public static String esperarArquivo(File arquivo) throws Exception
	{
		// At most 200 checks 100 ms apart, so the wait is capped at 20 seconds.
		for (int i = 0; i < 200 && !arquivo.exists(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue("resposta entregue em " + arquivo, arquivo.exists());
		// The extra 200 ms gives the writer time to finish, because the file can exist before its
		// content is complete.
		Thread.sleep(200);
		return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void retornoMainBureauEntregaRespostaDoLoteNaPastaSaida() throws Exception
	{
		File saida = PASTA_SAIDA;
		MTPConfig config = MTPConfig.getInstancePadrao();
		// Set before RetornoMainBureau.iniciar, because the folder is fixed when it starts.
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_SAIDA, saida.getAbsolutePath());
		config.setProperty("MODULO_ATIVO_EMISSAO_NFE", "true");
		new RetornoMainBureau().iniciar();

		// The central's reply for lot 101 goes straight into the local queue that
		// RetornoMainBureau consumes, with no message properties.
		new EnfileiradorInsistente("oobj_nfe_respostas_MTP").enfileirar(respostaDoCentral("lotenfe-101.xml", 101), new HashMap<String, Object>());

		String xml = esperarArquivo(new File(saida, "respLotenfe-101.xml"));
		// The XML is passed as the assertion message, so a failure shows what was delivered.
		assertTrue(xml, xml.contains("<chNFe>" + CHAVE + "</chNFe>") && xml.contains("<cStat>100</cStat>"));
	}

	@Test
	public void retornoMainEntregaRespostaDoLoteNaPastaDoEntregador() throws Exception
	{
		File pasta = new File(raiz, "saida-retorno");
		// One input queue, two generators tried in the order listed, one folder deliverer writing
		// to pasta, and one thread.
		String config = "<retorno><filas><fila nome=\"teste_retorno_respostas\"/></filas><servico><geradores>"
				+ "<gerador classe=\"br.com.zenmeren.me.retorno.sefaz.GeradorRespostaLoteNfeSefaz\"/>"
				+ "<gerador classe=\"br.com.zenmeren.me.retorno.DescartaGeradorRespostas\"/></geradores><entregadores>"
				+ "<entregador classe=\"br.com.zenmeren.me.retorno.PastaEntregadorResposta\"><pastaSaida>" + pasta.getAbsolutePath()
				+ "</pastaSaida></entregador></entregadores></servico><threads>1</threads></retorno>";
		new RetornoMain().iniciar(DocumentHelper.parseText(config).getRootElement());

		// Uses the queue named in the configuration above, with the reply for lot 102.
		new EnfileiradorInsistente("teste_retorno_respostas").enfileirar(respostaDoCentral("lotenfe-102.xml", 102), new HashMap<String, Object>());

		String xml = esperarArquivo(new File(pasta, "respLotenfe-102.xml"));
		assertTrue(xml, xml.contains("<chNFe>" + CHAVE + "</chNFe>") && xml.contains("<cStat>100</cStat>"));
	}

	/**
	 * Pasta de saida com duas variaveis: cada uma vira o valor da propriedade da mensagem, no seu lugar.
	 */
	@Test
	public void respostaEntregueNaPastaComAsVariaveisDaMensagem() throws Exception
	{
		File pasta = new File(raiz, "saida-variaveis");
		EMensagemCrua resposta = new EMensagemCrua();
		resposta.setMetaMensagem(new EMetaMensagem());
		resposta.getMetaMensagem().setNome("respLotenfe-103.xml");
		resposta.setConteudo("<retConsReciNFe/>");
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("unidade", CNPJ);
		props.put("serie", "7");
		// With unidade=11222333000181 and serie=7, the template "$unidade/$serie" resolves to
		// pasta/11222333000181/7, and the file keeps the meta name respLotenfe-103.xml.
		new PastaEntregadorResposta(new File(pasta, "$unidade/$serie"), "UTF-8", new HashMap<String, String>())
				.entregar(Collections.singletonList(resposta), props);

		assertTrue(new File(pasta, CNPJ + "/7/respLotenfe-103.xml").isFile());
	}

	/**
	 * Sem PASTA_BASE_GRAVAR_PROC o proc nao tem pasta e nao e gravado (antes ia para a pasta de trabalho do processo).
	 */
	@Test
	public void procSemPastaConfiguradaNaoEhGravado()
	{
		// A null base folder must give a null path rather than any default location.
		assertNull(new SalvamentoProc(null).getCaminhoArquivo("procNFe" + CHAVE + ".xml", CNPJ));
	}
}
