package br.com.zenmeren.me.internalizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.controle.ControleMotorPeriferico;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandlerBureau;
import br.com.zenmeren.me.retorno.RespostaLoteTest;
import br.com.zenmeren.me.retorno.RetornoMainBureau;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.me.util.PreferenciasLocalizadorCertCliente;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.TransferidorFila;
import gov.sefaz.util.pdes.PARAMETROS;
import oobj.nfe.util.LocalizadorCertCliente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.TextMessage;

import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * O job principal do periferico, montado como o MotorPerifericoMain.configurarIntegracao o monta: o arquivo deixado na
 * PASTA_ENTRADA passa pelo conversor do seu leiaute (LAYOUT_INTEGRACAO), pela validacao e pelo envelope, vai a fila
 * oobj_nfe_recepcao do central local e a resposta volta como arquivo na PASTA_SAIDA (RetornoMainBureau).
 */
public class InternalizacaoLoteTest
{
	/**
	 * The same CNPJ appears in LOTE, in the preferences file name, in the certificate subject and
	 * in the event lines; change them together.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * O lote de uma NF-e no leiaute proprio (LAYOUT_NFE_XML_OOBJ), com NUM no lugar do idLote e do nNF.
	 */
	public static final String LOTE = "<enviNFe xmlns=\"http://www.zenmeren.com.br/nfe\" versao=\"4.00\">"
			+ "<idLote>NUM</idLote><tpAmb>2</tpAmb><tpEmis>1</tpEmis>"
			+ "<NFe><infNFe versao=\"4.00\"><ide><cUF>35</cUF><natOp>VENDA</natOp><mod>55</mod>"
			+ "<serie>1</serie><nNF>NUM</nNF><dhEmi>2026-12-12T10:00:00-03:00</dhEmi><tpNF>1</tpNF><idDest>1</idDest>"
			+ "<cMunFG>3550308</cMunFG><tpImp>1</tpImp><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres>"
			+ "<procEmi>0</procEmi><verProc>1.0</verProc></ide>"
			+ "<emit><CNPJ>" + CNPJ + "</CNPJ><xNome>EMITENTE TESTE</xNome><enderEmit><xLgr>RUA A</xLgr><nro>10</nro>"
			+ "<xBairro>CENTRO</xBairro><cMun>3550308</cMun><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit>"
			+ "<IE>111111111111</IE><CRT>1</CRT></emit>"
			+ "<det nItem=\"1\"><prod><cProd>1</cProd><cEAN>SEM GTIN</cEAN><xProd>PRODUTO</xProd><NCM>21069090</NCM>"
			+ "<CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom><vUnCom>10.00</vUnCom><vProd>10.00</vProd>"
			+ "<cEANTrib>SEM GTIN</cEANTrib><uTrib>UN</uTrib><qTrib>1.0000</qTrib><vUnTrib>10.00</vUnTrib><indTot>1</indTot></prod>"
			+ "<imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>"
			+ "<PIS><PISNT><CST>07</CST></PISNT></PIS><COFINS><COFINSNT><CST>07</CST></COFINSNT></COFINS></imposto></det>"
			+ "<total><ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vBCST>0.00</vBCST>"
			+ "<vST>0.00</vST><vProd>10.00</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII>"
			+ "<vIPI>0.00</vIPI><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro><vNF>10.00</vNF></ICMSTot></total>"
			+ "<transp><modFrete>9</modFrete></transp>"
			+ "<pag><tPag>01</tPag><vPag>10.00</vPag></pag></infNFe></NFe></enviNFe>";

	private static ServidorCentral central;

	private static TransferidorFila transferidor;

	private static File entrada;

	private static File saida;

	@BeforeClass
	public static void iniciar() throws Exception
	{
		File raiz = Files.createTempDirectory("internalizacao").toFile();
		MTPConfig.setPastaRaiz(raiz);
		// An empty preferences file for the CNPJ, created before the queues and any configuration
		// are initialised.
		new File(raiz, "preferencias-" + CNPJ + ".properties").createNewFile();
		InicializacaoFila.inicializarFila();
		// The path, user and password given here are the same values written to URL_FILA_CENTRAL,
		// HTTP_USUARIO and HTTP_SENHA below; they must change together.
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		entrada = new File(raiz, "entrada");
		// Shared with RespostaLoteTest, where RetornoMainBureau writes the response files.
		saida = RespostaLoteTest.PASTA_SAIDA;
		entrada.mkdirs();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_USUARIO, "periferico");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_SENHA, "segredo");
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_ENTRADA, entrada.getAbsolutePath());
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_SAIDA, saida.getAbsolutePath());
		config.setProperty("MODULO_ATIVO_EMISSAO_NFE", "true");
		// The delegate and the DI factory are set before the controle is built, in the same order
		// as the periferico startup.
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		// como o MotorPerifericoMain.inicializarFactoryDI
		FactoryUtil.setup(new PerifericoFactory());
		FactoryUtil.getFactory().set(LocalizadorCertCliente.class, new PreferenciasLocalizadorCertCliente());
		// Proc saving is off for most tests; loteNFSeAbrasfVoltaComoProcNaPasta turns it on and
		// back off.
		config.setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");

		// All five layouts are loaded, so every file format used below has a converter.
		List<Conversor> conversores = conversores(LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_OOBJ, LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT,
				LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT_ND, LAYOUT_INTEGRACAO.LAYOUT_NFSE, LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_SEFAZ);
		ControleMotorPeriferico controle = ControleMotorPeriferico.getInstance(conversores,
				new EnfileiraRespostaValidacaoExceptionHandlerBureau(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO, null),
				mensagem -> {}, null, null);
		iniciarInternalizador(controle, raiz, entrada, saida);

		// Copies text messages from the central response queues to the local _MTP queues. The
		// selector only lets through messages for this periferico's filiais.
		transferidor = new TransferidorFila("motorcentral", null);
		transferidor.addFila("oobj_nfe_respostas", "oobj_nfe_respostas_MTP",
				MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(MTPConfig.getFiliais(), true), new Class[] { TextMessage.class }, false);
		transferidor.addFila("engine_resp_dfe_client", "engine_resp_dfe_client_MTP",
				MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(MTPConfig.getFiliais(), true), new Class[] { TextMessage.class }, false);
		new RetornoMainBureau().iniciar();
	}

	@AfterClass
	public static void parar()
	{
		// The transferidor stops before the central it reads from.
		transferidor.parar();
		central.parar();
	}

	/**
	 * Os conversores dos leiautes ativos, como o configurarIntegracao os carrega.
	 */
	public static List<Conversor> conversores(LAYOUT_INTEGRACAO... leiautes) throws Exception
	{
		List<Conversor> conversores = new ArrayList<Conversor>();
		for (LAYOUT_INTEGRACAO leiaute : leiautes)
		{
			for (String nome : leiaute.getListConversores())
			{
				// getDeclaredMethod only sees methods declared in that class. A
				// getInstance(Element) inherited from a superclass is not found, so the
				// constructor is used instead.
				Class<?> classe = Class.forName(nome);
				try
				{
					// The array holds one null argument. Passing null alone would mean no
					// arguments and fail against the one-parameter method.
					conversores.add((Conversor) classe.getDeclaredMethod("getInstance", Element.class).invoke(null, new Object[] { null }));
				}
				catch (NoSuchMethodException e)
				{
					conversores.add((Conversor) classe.newInstance());
				}
			}
		}
		return conversores;
	}

	/**
	 * As filas do controle no ar e o internalizador da pasta de entrada ligado a ele, como o configurarIntegracao os inicia.
	 */
	public static void iniciarInternalizador(ControleMotorPeriferico controle, File raiz, File pastaEntrada, File pastaSaida)
			throws Exception
	{
		// The controle's queues are started before the internalizer begins delivering files to it.
		controle.startFilas();
		Map<PARAMETROS, Object> params = new HashMap<PARAMETROS, Object>();
		params.put(PARAMETROS.DIRETORIO_TRABALHO, raiz.getAbsolutePath());
		params.put(PARAMETROS.DIRETORIO_ENTRADA, pastaEntrada.getAbsolutePath());
		params.put(PARAMETROS.DIRETORIO_SAIDA, pastaSaida.getAbsolutePath());
		// The entry folder is polled every 200 ms.
		params.put(PARAMETROS.INTERVALO_MS, 200L);
		// Files are processed for the first filial only.
		new InternalizadorMainBureau().iniciar(new DelegaControleProcessadorCallback(MTPConfig.getFiliais()[0], controle), params);
	}

	/**
	 * Deixa o arquivo na pasta de entrada de uma vez: escrito ao lado dela e movido para dentro.
	 */
	public static void deixarNaEntrada(File pastaEntrada, String nome, String conteudo) throws Exception
	{
		// Written beside the entry folder and then renamed in. The internalizer never sees a
		// partly written file, and both paths share a parent.
		File temp = new File(pastaEntrada.getParentFile(), nome);
		Files.write(temp.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
		assertTrue(temp.renameTo(new File(pastaEntrada, nome)));
	}

	private static String deixarNaEntradaEEsperarResposta(String nome, String conteudo, String resposta) throws Exception
	{
		deixarNaEntrada(entrada, nome, conteudo);
		return RespostaLoteTest.esperarArquivo(new File(saida, resposta));
	}

	@Test
	public void loteNoLeiauteProprioAutorizadoVoltaNaPastaSaida() throws Exception
	{
		// Each test uses its own number, because the folders and the central are shared by the
		// whole class and responses are matched by file name.
		String xml = deixarNaEntradaEEsperarResposta("lote-201.xml", LOTE.replace("NUM", "201"), "respLote-201.xml");
		assertTrue(xml, xml.contains("<chNFe>35261211222333000181550010000002011") && xml.contains("<cStat>100</cStat>"));
		assertFalse("sem certificado, o periferico nao assina", xml.contains("<digVal>"));
	}

	@Test
	public void falhaDeEsquemaVoltaComoRejeicaoNaPastaSaida() throws Exception
	{
		// tpAmb 7 makes the schema check fail. The rejection must name the field.
		String lote = LOTE.replace("NUM", "203").replace("<tpAmb>2</tpAmb>", "<tpAmb>7</tpAmb>");
		String xml = deixarNaEntradaEEsperarResposta("lote-203.xml", lote, "respLote-203.xml");
		assertTrue(xml, xml.contains("<cStat>5019</cStat>") && xml.contains("Falha no schema XML") && xml.contains("tpAmb"));
	}

	@Test
	public void loteAssinadoNoPerifericoComCertificadoA1() throws Exception
	{
		File p12 = new File(entrada.getParentFile(), "a1.p12");
		// Uses keytool from the running JDK. The store and key password must equal
		// CERTIFICADO_SENHA_OU_PIN set below. The subject carries the CNPJ after "EMITENTE:".
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "emitente",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=EMITENTE:" + CNPJ, "-validity", "30", "-storetype", "PKCS12",
				"-keystore", p12.getAbsolutePath(), "-storepass", "segredo", "-keypass", "segredo").redirectErrorStream(true).start();
		// Exit code 0 means the PKCS12 file was created.
		assertEquals(0, keytool.waitFor());
		MTPConfig filial = MTPConfig.getInstance(CNPJ);
		filial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO, "PKCS12");
		filial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT, p12.getAbsolutePath());
		filial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN, "segredo");
		try
		{
			String xml = deixarNaEntradaEEsperarResposta("lote-202.xml", LOTE.replace("NUM", "202"), "respLote-202.xml");
			assertTrue("autorizada com o digest da assinatura: " + xml, xml.contains("<cStat>100</cStat>") && xml.contains("<digVal>"));
		}
		finally
		{
			// Clears the certificate type even on failure. Otherwise later tests would be signed
			// and the unsigned assertion would break.
			filial.setProperty(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO, "");
		}
	}

	private static String cancelamentoDaCancelamentoView(int numero, String chave)
	{
		// A TXT event for the given key with event code 110111 (cancellation), one record per
		// line.
		return "EVENTO|1|\nA|1.00|" + numero + "|\nB|35|2|" + chave + "||110111|||\nB02|" + CNPJ
				+ "|\nC|Cancelamento|\nC03|Pedido cancelado pelo cliente antes da entrega|";
	}

	/**
	 * O pedido da CancelamentoView para uma NF-e autorizada: o periferico (sem banco) nao consulta a filial, e o central
	 * acha a chave no tpAmb da propria NF-e.
	 */
	@Test
	public void cancelamentoDaNFeAutorizadaVoltaComOEventoRegistrado() throws Exception
	{
		// The NF-e is authorized first, so the cancellation has a key the central knows.
		String chave = chaveAutorizada(211);
		String txt = deixarNaEntradaEEsperarResposta("loteEvento-211.txt", cancelamentoDaCancelamentoView(211, chave), "respLoteEvento-211.txt");
		assertTrue(txt, txt.contains("|135|Evento registrado") && txt.contains(chave));
	}

	/** A chave da NF-e do LOTE de numero dado, autorizada pelo central. */
	private static String chaveAutorizada(int numero) throws Exception
	{
		String xml = deixarNaEntradaEEsperarResposta("lote-" + numero + ".xml", LOTE.replace("NUM", String.valueOf(numero)),
				"respLote-" + numero + ".xml");
		// 7 is the length of "<chNFe>". Only the first chNFe of the response is taken.
		return xml.substring(xml.indexOf("<chNFe>") + 7, xml.indexOf("</chNFe>"));
	}

	/** A NF-e que o central ja autorizou, mandada de novo, volta com o retorno dela (o mesmo protocolo), sem outra autorizacao. */
	@Test
	public void loteJaAutorizadoVoltaComOProtocoloDado() throws Exception
	{
		// cNF is fixed so both submissions carry the same NF-e. Only the file names differ.
		String lote = LOTE.replace("NUM", "231").replace("<natOp>", "<cNF>00000231</cNF><natOp>");
		String primeira = deixarNaEntradaEEsperarResposta("lote-231.xml", lote, "respLote-231.xml");
		// The substring keeps the opening "<nProt>" but not the closing tag. Appending "</nProt>"
		// below matches the whole element.
		String nProt = primeira.substring(primeira.indexOf("<nProt>"), primeira.indexOf("</nProt>"));
		String xml = deixarNaEntradaEEsperarResposta("lote-232.xml", lote, "respLote-232.xml");
		// Same protocol and cStat 100 means the earlier authorization was returned, not a new one.
		assertTrue(nProt + "\n" + xml, xml.contains("<cStat>100</cStat>") && xml.contains(nProt + "</nProt>"));
	}

	/**
	 * Com HABILITAR_GRAVAR_PROC_EVENTO, a CC-e processada grava o procEventoNFe (o evento e o retEvento) em
	 * PASTA_BASE_GRAVAR_PROC: a registrada e a repetida, rejeitada (573).
	 */
	@Test
	public void cartaDeCorrecaoGravaOProcDoEvento() throws Exception
	{
		File pasta = Files.createTempDirectory("procevento").toFile();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MEConfig.ME_KEYS.PASTA_BASE_GRAVAR_PROC, pasta.getAbsolutePath());
		config.setProperty(MEConfig.ME_KEYS.SEPARAR_PROC_POR_CNPJ, "false");
		config.setProperty("HABILITAR_GRAVAR_PROC_EVENTO", "true");
		// The key is fetched once, so the second CC-e repeats the first and is rejected.
		String cce = "EVENTO|1|\nA|1.00|233|\nB|35|2|" + chaveAutorizada(233) + "||110110|1||\nB02|" + CNPJ
				+ "|\nC01|Carta de Correcao|Correcao do endereco de entrega do cliente||\n";
		deixarNaEntradaEEsperarResposta("loteevento-233.txt", cce, "respLoteevento-233.txt");
		// o nome do proc leva o segundo do registro
		Thread.sleep(1100);
		deixarNaEntradaEEsperarResposta("loteevento-234.txt", cce, "respLoteevento-234.txt");
		String procs = "";
		// Rereads all files every 200 ms, at most 50 times (10 s), until the rejected proc
		// appears. The sleep runs after each round.
		for (int i = 0; i < 50 && !procs.contains("<cStat>573</cStat>"); i++, Thread.sleep(200))
		{
			procs = "";
			for (File proc : pasta.listFiles())
			{
				procs += new String(Files.readAllBytes(proc.toPath()), StandardCharsets.UTF_8) + "\n";
			}
		}
		// Exactly two procs, each on one line, because "." does not match the newline added after
		// each file. File order does not matter.
		assertTrue(procs, procs.matches("(<procEventoNFe .*<xCorrecao>Correcao do endereco.*</procEventoNFe>\n){2}")
				&& procs.contains("<cStat>135</cStat>") && procs.contains("<cStat>573</cStat>"));
	}

	/** O cancelamento no TXT "SP" (canc-N.txt) volta como o RETCANC do leiaute. */
	@Test
	public void cancelamentoTxtSpVoltaHomologado() throws Exception
	{
		String chave = chaveAutorizada(213);
		// The SP TXT cancellation names the key it cancels.
		String txt = deixarNaEntradaEEsperarResposta("canc-213.txt", "CANC|2|" + chave + "|PEDIDO CANCELADO PELO CLIENTE|\n",
				"respCanc-213.txt");
		assertTrue(txt, txt.startsWith("RETCANC|2|") && txt.contains("|101|Cancelamento de NF-e homologado|35|" + chave + "|"));
	}

	/** O cancelamento no XML proprio (canc-N.xml) volta como respCanc-chave.xml. */
	@Test
	public void cancelamentoXmlProprioVoltaHomologado() throws Exception
	{
		// CHAVE in the response name is replaced by the authorized key.
		cancelamentoXmlVoltaHomologado(214, "http://www.zenmeren.com.br/nfe", "canc-214.xml", "respCanc-CHAVE.xml");
	}

	/**
	 * O cancNFe 2.00 no namespace dado, da NF-e do LOTE de numero dado, volta homologado; CHAVE, nos nomes do arquivo e da
	 * resposta, e a chave autorizada.
	 */
	private static void cancelamentoXmlVoltaHomologado(int numero, String namespace, String nome, String resposta) throws Exception
	{
		String chave = chaveAutorizada(numero);
		String xml = deixarNaEntradaEEsperarResposta(nome.replace("CHAVE", chave), "<cancNFe xmlns=\"" + namespace + "\" versao=\"2.00\">"
				+ "<infCanc><tpAmb>2</tpAmb><xServ>CANCELAR</xServ><chNFe>" + chave + "</chNFe><xJust>PEDIDO CANCELADO PELO CLIENTE</xJust>"
				+ "</infCanc></cancNFe>", resposta.replace("CHAVE", chave));
		assertTrue(xml, xml.contains("<cStat>101</cStat>") && xml.contains("<nProt>"));
	}

	/** A inutilizacao no XML proprio volta no namespace do leiaute proprio. */
	@Test
	public void inutilizacaoXmlPropriaVoltaNoNamespaceProprio() throws Exception
	{
		String xml = deixarNaEntradaEEsperarResposta("inut-215.xml", "<inutNFe xmlns=\"http://www.zenmeren.com.br/nfe\" versao=\"4.00\">"
				+ "<infInut><tpAmb>2</tpAmb><cUF>35</cUF><ano>26</ano><CNPJ>" + CNPJ + "</CNPJ><mod>55</mod><serie>1</serie>"
				+ "<nNFIni>216</nNFIni><nNFFin>218</nNFFin><xJust>NUMERACAO PULADA POR ERRO</xJust></infInut></inutNFe>", "respInut-215.xml");
		assertTrue(xml, xml.contains("<retInutNFe xmlns=\"http://www.zenmeren.com.br/nfe\">") && xml.contains("<cStat>102</cStat>"));
	}

	/** O cancelamento no XML da SEFAZ (chave-canc.xml) volta na pasta de saida com o mesmo nome. */
	@Test
	public void cancelamentoXmlSefazVoltaHomologado() throws Exception
	{
		cancelamentoXmlVoltaHomologado(221, "http://www.portalfiscal.inf.br/nfe", "CHAVE-canc.xml", "CHAVE-canc.xml");
	}

	/** O cancelamento no XML da SEFAZ que nao se le volta como rejeicao, com a chave do nome do arquivo. */
	@Test
	public void cancelamentoXmlSefazIlegivelVoltaComARejeicao() throws Exception
	{
		// A key never authorized, with a valid check digit: 43 digits plus the digit computed
		// here.
		String chave = "3526121122233300018155001000000223100000223";
		chave += ChaveAcesso.calculaDigitoVerificador(chave);
		// The body cannot be parsed, so the rejection can only take the key from the file name.
		// The response keeps the input file's name.
		String xml = deixarNaEntradaEEsperarResposta(chave + "-canc.xml", "<cancNFe", chave + "-canc.xml");
		assertTrue(xml, xml.contains("<cStat>5019</cStat>") && xml.contains("<chNFe>" + chave + "</chNFe>"));
	}

	/** O cancelamento como evento 110111 no XML da SEFAZ (evento-N.xml), ainda sem assinatura. */
	@Test
	public void eventoXmlSefazSemAssinaturaVoltaRegistrado() throws Exception
	{
		String chave = chaveAutorizada(222);
		String xml = deixarNaEntradaEEsperarResposta("evento-222.xml", "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
				+ "<idLote>222</idLote><evento versao=\"1.00\"><infEvento Id=\"ID110111" + chave + "01\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb>"
				+ "<CNPJ>" + CNPJ + "</CNPJ><chNFe>" + chave + "</chNFe><dhEvento>2026-12-12T19:30:00-03:00</dhEvento><tpEvento>110111</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento>"
				+ "<nProt>135260000000001</nProt><xJust>PEDIDO CANCELADO PELO CLIENTE</xJust></detEvento></infEvento></evento></envEvento>",
				"respEvento-222.xml");
		assertTrue(xml, xml.contains("<cStat>135</cStat>") && xml.contains("<tpEvento>110111</tpEvento>"));
	}

	/**
	 * A inutilizacao no XML da SEFAZ (N-inut.xml), ainda sem assinatura, volta homologada; a mesma faixa, pedida de novo,
	 * volta rejeitada (256), sem outro protocolo.
	 */
	@Test
	public void inutilizacaoXmlSefazSemAssinaturaVoltaHomologadaERepetidaRejeitada() throws Exception
	{
		String inut = "<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><infInut><tpAmb>2</tpAmb><xServ>INUTILIZAR</xServ>"
				+ "<cUF>35</cUF><ano>26</ano><CNPJ>" + CNPJ + "</CNPJ><mod>55</mod><serie>1</serie><nNFIni>241</nNFIni><nNFFin>242</nNFFin>"
				+ "<xJust>NUMERACAO PULADA POR ERRO</xJust></infInut></inutNFe>";
		// The second file has a different name only so the responses do not overwrite each other.
		// The range 241 to 242 is the same, hence 256.
		String xml = deixarNaEntradaEEsperarResposta("240-inut.xml", inut, "resp240-inut.xml");
		assertTrue(xml, xml.contains("<cStat>102</cStat>"));
		xml = deixarNaEntradaEEsperarResposta("243-inut.xml", inut, "resp243-inut.xml");
		assertTrue(xml, xml.contains("<cStat>256</cStat>") && !xml.contains("<nProt>"));
	}

	/**
	 * A rejeicao do pedido de uma chave que o central nunca autorizou volta como arquivo (a resposta sem CNPJ toma a
	 * configuracao geral).
	 */
	@Test
	public void cancelamentoDeChaveNaoAutorizadaVoltaComARejeicao() throws Exception
	{
		// Never authorized by the central, so the cancellation is rejected as nonexistent.
		String chave = "3526121122233300018155001000000212100000021";
		chave += ChaveAcesso.calculaDigitoVerificador(chave);
		String txt = deixarNaEntradaEEsperarResposta("loteEvento-212.txt", cancelamentoDaCancelamentoView(212, chave), "respLoteEvento-212.txt");
		assertTrue(txt, txt.contains("inexistente") && txt.contains(chave));
	}

	/**
	 * O cancelamento ND de um envio ND autorizado: a resposta sai dos dados do cancelamento, sem o banco.
	 */
	@Test
	public void cancelamentoNDDoEnvioAutorizadoVoltaHomologado() throws Exception
	{
		String chave = "35261211222333000181550010000001231000001238";
		String envio = new String(Files.readAllBytes(Paths.get(getClass().getResource("/leiaute-nd/nfe-3.10.txt").toURI())), StandardCharsets.UTF_8);
		String canc = new String(Files.readAllBytes(Paths.get(getClass().getResource("/leiaute-nd/canc.txt").toURI())), StandardCharsets.UTF_8);
		// ND responses are looked for in the 001 subfolder of saida.
		File pastaND = new File(saida, "001");
		// The file names follow the ND pattern the response regex expects: the key, a stamp and
		// the _env or -ped-canc suffix.
		assertTrue(esperarResposta(chave + "_20261212_101500_env.txt", envio, pastaND, ".*_env\\.txt").contains(";100;"));
		String resposta = esperarResposta(chave + "_20261212_101600-ped-canc.txt", canc, pastaND, ".*-ped-canc\\.txt");
		assertTrue(resposta, resposta.contains(";101;") && resposta.contains(chave));
	}

	/** O primeiro arquivo da pasta cujo nome casa com o padrao. */
	private static String esperarResposta(String nome, String conteudo, File pasta, String padrao) throws Exception
	{
		deixarNaEntrada(entrada, nome, conteudo);
		// Waits at most 300 x 100 ms = 30 s. listFiles returns null while the folder does not
		// exist yet.
		for (int i = 0; i < 300; i++)
		{
			// listFiles gives no order, so if several names match, any one of them is read.
			File[] respostas = pasta.listFiles((dir, arquivo) -> arquivo.matches(padrao));
			if (respostas != null && respostas.length > 0)
			{
				// Gives the writer time to finish before the file is read.
				Thread.sleep(200);
				return new String(Files.readAllBytes(respostas[0].toPath()), StandardCharsets.UTF_8);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("sem resposta " + padrao + " em " + pasta);
	}

	/**
	 * O lote de RPS ABRASF: a resposta do central (so com o nome do arquivo na mensagem) e gravada como proc na pasta
	 * configurada.
	 */
	@Test
	public void loteNFSeAbrasfVoltaComoProcNaPasta() throws Exception
	{
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "true");
		// The proc goes straight into saida, where esperarResposta looks for procNFSe followed by
		// 44 digits.
		config.setProperty(MEConfig.ME_KEYS.PASTA_BASE_GRAVAR_PROC, saida.getAbsolutePath());
		config.setProperty(MEConfig.ME_KEYS.SEPARAR_PROC_POR_CNPJ, "false");
		try
		{
			String lote = "<EnviarLoteRpsEnvio xmlns=\"http://www.abrasf.org.br/nfse.xsd\"><LoteRps><NumeroLote>901</NumeroLote>"
					+ "<CpfCnpj><Cnpj>" + CNPJ + "</Cnpj></CpfCnpj><QuantidadeRps>1</QuantidadeRps><ListaRps><Rps>"
					+ "<InfDeclaracaoPrestacaoServico><Servico><Valores><ValorServicos>100.00</ValorServicos></Valores>"
					+ "<CodigoMunicipio>3550308</CodigoMunicipio></Servico></InfDeclaracaoPrestacaoServico></Rps></ListaRps></LoteRps>"
					+ "</EnviarLoteRpsEnvio>";
			String proc = esperarResposta("lote-nfse-abrasf-901.xml", lote, saida, "procNFSe\\d{44}\\.xml");
			// "&gt;" shows the lote XML is carried escaped inside the proc.
			assertTrue(proc, proc.contains("<cStat>100</cStat>") && proc.contains("NumeroLote&gt;901"));
		}
		finally
		{
			// Proc saving is turned back off even on failure, so other tests run without it.
			config.setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		}
	}
}
