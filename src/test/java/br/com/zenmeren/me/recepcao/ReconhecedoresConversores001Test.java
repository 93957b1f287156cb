/*
 * Verifies, for each integration layout, that the file made for it is claimed by the expected
 * recognizer and converted into the expected envelope. A @BeforeClass step prepares a temporary
 * root folder, the default and per-CNPJ configuration, a SQLite database and local numbering rows.
 * conversores then switches on only the layouts a test names and instantiates their converters in
 * model order, escolhido picks the first one that recognizes a message, and converter asserts both
 * the choice and the envelope class. Configuration, the SQLite numbering and the factory
 * registrations are static and shared, so tests that take numbers from the same sequence can
 * receive 41 or 42, and several key assertions therefore stop before the last digit of the number.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.controle.ControleMotorPerifericoUtil;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeMotorCalculo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeNFSe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFeCanc;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.motorcalculo.MotorCalculoService;
import br.com.zenmeren.me.orderprocessor.ORDERPROCESSOR_KEYS;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.recepcao.bematech.ConversorEnvioNFCeBematech;
import br.com.zenmeren.me.recepcao.ds.ConversorLoteDsBureauAdapter;
import br.com.zenmeren.me.recepcao.http.ConversorEnvioHttpCFeTxtSimpl;
import br.com.zenmeren.me.recepcao.http.ConversorEnvioHttpNFCeTxtSimpl;
import br.com.zenmeren.me.recepcao.ini.ConversorCancNfeIniXmlBureauAdapter;
import br.com.zenmeren.me.recepcao.ini.ConversorEnvioEmailIniXmlBureau;
import br.com.zenmeren.me.recepcao.ini.ConversorInutNfeIniBureauAdapter;
import br.com.zenmeren.me.recepcao.ini.ConversorLoteNfeIniXmlBureauAdapter;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFCeMicros;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFCeMicrosJson;
import br.com.zenmeren.me.recepcao.micros.ConversorEnvioNFeMicrosJson;
import br.com.zenmeren.me.recepcao.motorcalculo.ConversorMotorCalculo;
import br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjBureau;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioEmailXmlOobjBureau;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobjTest;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjBureauAdapter;
import br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjBureauAdapter;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_08;
import br.com.zenmeren.me.recepcao.os.ConversorLoteNfeTxtOpenSolutionBureauAdapter;
import br.com.zenmeren.me.recepcao.sat.ConversorEnvioCFeMicrosJson;
import br.com.zenmeren.me.recepcao.sat.ConversorEnvioCFeTxtSimpl;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfceXmlSefazControleNumeracao;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefazControleNumeracao;
import br.com.zenmeren.me.recepcao.sefaz.ConversorLoteNfeSefazBureau;
import br.com.zenmeren.me.recepcao.sovos.ConversorEnvioCfeTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.ConversorEnvioNfceTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.ConversorEventoCfeTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.ConversorEventoNfceTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.json.ConversorEnvioCfeJsonSovos;
import br.com.zenmeren.me.recepcao.sovos.json.ConversorEnvioNfceJsonSovos;
import br.com.zenmeren.me.recepcao.sovos.json.ConversorEventoCfeJsonSovos;
import br.com.zenmeren.me.recepcao.sovos.json.ConversorEventoNfceJsonSovos;
import br.com.zenmeren.me.recepcao.sovos.json.ConversorInutNfceJsonSovos;
import br.com.zenmeren.me.recepcao.txt.ConversorCancNfeTxtSpBureau;
import br.com.zenmeren.me.recepcao.txt.ConversorInutNFCeTxtSPOobj;
import br.com.zenmeren.me.recepcao.txt.ConversorInutNfeTxtOobjBureau;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlBureauAdapter;
import br.com.zenmeren.me.recepcao.txtsimplificado.ConversorEnvioNFCeTxtSimpl;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.recepcao.conversor.internal.nfse.ConversorNFSeFake;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Os conversores de recepcao de 001, carregados como o MotorPerifericoMain.configurarIntegracao os carrega (os leiautes
 * LAYOUT_INTEGRACAO ligados nas preferencias): o arquivo feito para cada leiaute e escolhido pelo reconhecedor do seu
 * conversor (o primeiro da lista que o reconhece, como em ControleMotorPeriferico.getConversor) e convertido no envelope.
 */
public class ReconhecedoresConversores001Test {

	/**
	 * Emitter CNPJ used for the per-CNPJ configuration, the numbering rows and every message built
	 * by mensagem.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * A fixed 44-character access key used in cancellation and e-mail messages.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	/** A chave do lote 1.10 (TXT-SP e lote proprio) da pasta recepcao ate o numero (o cNF e refeito). */
	private static final String CHAVE_1_10 = "3526111122233300018155001000000009";

	/**
	 * Default configuration shared by all tests; conversores rewrites its layout and SAT flags on
	 * every call.
	 */
	private static MTPConfig config;

	@BeforeClass
	public static void iniciar() throws Exception {
		// The root folder must be set before the default configuration is read, and the empty
		// preferences file gives the CNPJ its own configuration.
		File raiz = Files.createTempDirectory("recepcao").toFile();
		MTPConfig.setPastaRaiz(raiz);
		new File(raiz, "preferencias-" + CNPJ + ".properties").createNewFile();
		config = MTPConfig.getInstancePadrao();
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		FactoryUtil.setup(new PerifericoFactory());
		// The SQLite database lives in the temporary root and must exist before the numbering
		// provider inserts rows below.
		SQLiteServer.inicializarDB(raiz.getPath());
		config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		// Series 7 for this CNPJ is the series expected in keys numbered locally.
		MTPConfig.getInstance(CNPJ).setProperty(MTPConfig.MTP_KEYS.SERIE, "7");
		// The QR-code token entry includes today's date in dd/MM/yyyy form.
		MTPConfig.getInstance(CNPJ).setProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE, "[SP;1;CSC1;" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ";2]");
		// dados cadastrais fixos do emitente, que os leiautes de varejo (TXT simplificado e os que passam por ele) completam
		String[] fixos = { "EMIT_XNOME", "EMITENTE TESTE", "EMIT_ENDER_XLGR", "RUA A", "EMIT_ENDER_NRO", "10", "EMIT_ENDER_XBAIRRO",
				"CENTRO", "EMIT_ENDER_CMUN", "3550308", "EMIT_ENDER_XMUN", "SAO PAULO", "EMIT_ENDER_SIGLA_UF", "SP", "EMIT_ENDER_CEP",
				"01001000", "EMIT_IE", "111111111111", "EMIT_CRT", "1", "NAT_OP", "VENDA" };
		// The array holds key and value pairs, so the loop steps by two; valueOf throws
		// IllegalArgumentException if a name is not an ORDERPROCESSOR_KEYS constant.
		for (int i = 0; i < fixos.length; i += 2) {
			MTPConfig.getInstance(CNPJ).setProperty(ORDERPROCESSOR_KEYS.valueOf(fixos[i]), fixos[i + 1]);
		}
		// numeracao local: proximo numero 41 da serie 7 para NF-e e NFC-e em homologacao
		DatabaseDFeSequenceCacheProvider provider = DatabaseDFeSequenceCacheProvider.getInstance(false);
		provider.inserirNovoRegistro(new DFeSequenceModel(41, 7, 55, CNPJ, 2));
		provider.inserirNovoRegistro(new DFeSequenceModel(41, 7, 65, CNPJ, 2));
	}

	/** Liga so os leiautes dados e monta a lista como o configurarIntegracao (modulos e SAT ligados). */
	private static List<Conversor> conversores(boolean sat, LAYOUT_INTEGRACAO... ligados) throws Exception {
		// Every layout is switched off first, so flags set by an earlier test do not add
		// converters to this list.
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.values()) {
			config.setProperty(layout, "false");
		}
		for (LAYOUT_INTEGRACAO layout : ligados) {
			config.setProperty(layout, "true");
		}
		// The SAT flag is written as a string so the configuration sees it just as it would in the
		// preference files.
		config.setProperty(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT, String.valueOf(sat));
		List<String> nomes = new ArrayList<String>();
		// Order matters because the first recognizer wins: NF-e, NFC-e, CT-e and MDF-e converters,
		// then SAT converters, then NFS-e ones.
		for (MODELO_ME modelo : new MODELO_ME[] { MODELO_ME.NFE, MODELO_ME.NFCE, MODELO_ME.CTE, MODELO_ME.MDFE }) {
			nomes.addAll(ligadosDoModelo(modelo));
		}
		if (sat) {
			// When SAT is on, every converter of the SAT CF-e model is added without checking
			// layout flags.
			nomes.addAll(LAYOUT_INTEGRACAO.getConversoresPorModelo(MODELO_ME.SAT_CFE));
		}
		nomes.addAll(ligadosDoModelo(MODELO_ME.NFSE));
		List<Conversor> lista = new ArrayList<Conversor>();
		for (String nome : nomes) {
			Class<?> classe = Class.forName(nome);
			// Prefers a static getInstance(Element) called with a null element and falls back to
			// the no-argument constructor. The null is wrapped in an array because passing a bare
			// null as the argument array would mean no arguments.
			try {
				lista.add((Conversor) classe.getDeclaredMethod("getInstance", Element.class).invoke(null, new Object[] { null }));
			} catch (NoSuchMethodException e) {
				lista.add((Conversor) classe.newInstance());
			}
		}
		return lista;
	}

	private static List<String> ligadosDoModelo(MODELO_ME modelo) {
		List<String> nomes = new ArrayList<String>();
		for (LAYOUT_INTEGRACAO layout : LAYOUT_INTEGRACAO.getLayoutsPorModelo(modelo)) {
			// Only layouts of this model whose flag was just switched on contribute their
			// converters.
			if (config.getBoolean(layout)) {
				nomes.addAll(layout.getListConversores());
			}
		}
		return nomes;
	}

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		// Builds the raw message with the test CNPJ attached as its emitter.
		return ControleMotorPerifericoUtil.makeMensagemCrua(nome, conteudo, new UCpfCnpj(CNPJ));
	}

	/**
	 * Returns the first converter in list order that recognizes the message, or null when none
	 * does.
	 */
	private static Conversor escolhido(List<Conversor> lista, EMensagemCrua msg) {
		for (Conversor conv : lista) {
			if (conv.reconhece(msg)) {
				return conv;
			}
		}
		return null;
	}

	static String recurso(String nome) throws Exception {
		try (InputStream in = ReconhecedoresConversores001Test.class.getResourceAsStream(nome)) {
			// The XML declaration is removed and whitespace trimmed, so the text can be edited
			// with replace and embedded in other documents.
			return IOUtils.toString(in, StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "").trim();
		}
	}

	/** O arquivo e reconhecido pelo conversor esperado, que o converte no envelope da classe dada. */
	private static EMensagemProcessavel converter(List<Conversor> lista, String nome, String conteudo, Class<?> conversor,
			Class<?> envelope) throws Exception {
		EMensagemCrua msg = mensagem(nome, conteudo);
		Conversor conv = escolhido(lista, msg);
		// The file name is the assertion message. A null choice is compared as null, so a missing
		// recognizer reports the expected class instead of throwing.
		assertEquals(nome, conversor, conv == null ? null : conv.getClass());
		// A null envelope class means the test only checks which converter recognizes the file.
		if (envelope == null) {
			return null;
		}
		EMensagemProcessavel emp = conv.converter(msg);
		assertTrue(nome + ": " + emp.getClass(), envelope.isInstance(emp));
		return emp;
	}

	private static String chave(EMensagemProcessavel emp) {
		// The access key of the first note in the converted lot.
		return ((ELotePojo) ((EEnvelopeLote) emp).getProcessavel()).getListLoteMensagemEletronica().get(0)
				.getMensagemEletronica().getChaveAcessoString();
	}

	/** O inicio da chave das notas emitidas agora (UF, ano e mes, emitente) seguido de modelo, serie e numero. */
	private static String chaveDeHoje(String modeloSerieNumero) {
		// For example, chaveDeHoje("65001000000101") is 35, the current yyMM, the 14-digit CNPJ
		// and those 14 characters: 34 characters in all, matching substring(0, 34).
		return "35" + new SimpleDateFormat("yyMM").format(new Date()) + CNPJ + modeloSerieNumero;
	}

	@Test
	public void nfse() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFSE);
		EMensagemProcessavel emp = converter(lista, "lote-nfse-abrasf-10.xml",
				"<lote><prestador><cpfcnpj>" + CNPJ + "</cpfcnpj></prestador></lote>", ConversorNFSeFake.class, EEnvelopeNFSe.class);
		assertEquals(TIPO_AMBIENTE.HOMOLOGACAO, ((EEnvelopeNFSe) emp).getAmbiente());
		assertTrue(emp.getConteudo().contains(CNPJ));
		// The same kind of file without the lote- prefix is claimed by no converter.
		assertNull(escolhido(lista, mensagem("nfse-abrasf-10.xml", "<lote/>")));
	}

	/** A NF-e e a NFC-e da SEFAZ sem serie e numero recebem os da numeracao local (serie 7, proximo 41 ou 42). */
	@Test
	public void sefazControleNumeracao() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_SEFAZ_CONTROLE_NUMERACAO,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_XML_SEFAZ_CONTROLE_NUMERACAO);
		// Series, number, cNF and cDV are removed from the document, so the converter has to fill
		// them from local numbering.
		String nfe = recurso("/dame/nfe-4.00.xml").replace("<serie>1</serie><nNF>123</nNF>", "").replace("<cNF>00000123</cNF>", "")
				.replace("<cDV>6</cDV>", "");
		EMensagemProcessavel emp = converter(lista, "lotenfe-ctrl-31.xml", nfe, ConversorEnvioNfeXmlSefazControleNumeracao.class,
				EEnvelopeLote.class);
		// Thirty-three characters cover UF, yyMM, CNPJ, model 55, series 007 and the first eight
		// digits of the number, so 41 or 42 both pass.
		assertEquals("352612112223330001815500700000004", chave(emp).substring(0, 33));
		emp = converter(lista, "nfce-ctrl-32.xml", nfe.replace("<mod>55</mod>", "<mod>65</mod>"),
				ConversorEnvioNfceXmlSefazControleNumeracao.class, EEnvelopeLote.class);
		assertEquals("352612112223330001816500700000004", chave(emp).substring(0, 33));
		// Without the lote prefix in the name, neither numbering converter claims the file.
		assertNull(escolhido(lista, mensagem("nfe-ctrl-31.xml", nfe)));
	}

	/** O lote proprio sem serie e numero, idem; "-noimp" vai ao conversor nao imprimivel. */
	@Test
	public void oobjControleNumeracao() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_OOBJ_CONTROLE_NUMERACAO,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_XML_OOBJ_CONTROLE_NUMERACAO);
		String lote = recurso("/recepcao/lote-oobj-4.00.xml");
		// The resource has the placeholder MOD where the model goes, set here to 55 and below to
		// 65.
		EMensagemProcessavel emp = converter(lista, "lote-ctrl-41.xml", lote.replace("MOD", "55"),
				ConversorEnvioNfeXmlOobjControleNumeracao.class, EEnvelopeLote.class);
		assertEquals("352612112223330001815500700000004", chave(emp).substring(0, 33));
		emp = converter(lista, "lotenfce-ctrl-42.xml", lote.replace("MOD", "65"), ConversorEnvioNfceXmlOobjControleNumeracao.class,
				EEnvelopeLote.class);
		assertEquals("352612112223330001816500700000004", chave(emp).substring(0, 33));
		// Names ending in -noimp must go to the non-printable variants; only recognition is
		// checked.
		converter(lista, "lotenfce-ctrl-43-noimp.xml", lote, ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel.class, null);
		converter(lista, "lote-ctrl-44-noimp.xml", lote, ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel.class, null);
		// A name without the ctrl marker is not claimed by these converters.
		assertNull(escolhido(lista, mensagem("lote-41.xml", lote)));
	}

	@Test
	public void oobjBureau() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_OOBJ_BUREAU);
		// Each message type is chosen by its name prefix: canc, inut, email and lote.
		EMensagemProcessavel emp = converter(lista, "canc-123.xml", "<cancNFe xmlns=\"http://www.zenmeren.com.br/nfe\" versao=\"2.00\">"
				+ "<infCanc><tpAmb>2</tpAmb><xServ>CANCELAR</xServ><chNFe>" + CHAVE + "</chNFe><xJust>PEDIDO CANCELADO PELO CLIENTE</xJust>"
				+ "</infCanc></cancNFe>", ConversorCancOobjBureau.class, EEnvelopeCancelamento.class);
		assertEquals(CHAVE, ((EEnvelopeCancelamento) emp).getECanc().getChaveAcesso().getNoMask());
		emp = converter(lista, "inut-124.xml", "<inutNFe xmlns=\"http://www.zenmeren.com.br/nfe\"><infInut><tpAmb>2</tpAmb><cUF>35</cUF>"
				+ "<ano>26</ano><CNPJ>" + CNPJ + "</CNPJ><serie>1</serie><nNFIni>10</nNFIni><nNFFin>12</nNFFin>"
				+ "<xJust>NUMERACAO PULADA POR ERRO</xJust></infInut></inutNFe>", ConversorInutNfeXmlOobjBureauAdapter.class,
				EEnvelopeInutilizacao.class);
		assertEquals(Integer.valueOf(12), ((EEnvelopeInutilizacao) emp).getEInut().getNFim());
		emp = converter(lista, "email-125.xml", "<envioEmail xmlns=\"http://www.zenmeren.com.br/nfe\"><tpAmb>2</tpAmb><chaveAcesso>"
				+ CHAVE + "</chaveAcesso><emailCopia><listaEmails>a@b.com.br</listaEmails><enviarDanfe/></emailCopia></envioEmail>",
				ConversorEnvioEmailXmlOobjBureau.class, EEnvelopeEmailCopia.class);
		assertEquals("a@b.com.br", ((EEnvelopeEmailCopia) emp).getEmailCopia().getDestinatarios()[0]);
		emp = converter(lista, "lote-126.xml", recurso("/recepcao/lote-oobj-1.10.xml"), ConversorLoteXmlOobjBureauAdapter.class,
				EEnvelopeLote.class);
		// The 1.10 lot keeps its own number, so the key is compared up to the end of the number,
		// 34 characters.
		assertEquals(CHAVE_1_10, chave(emp).substring(0, 34));
	}

	@Test
	public void txtBureau() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT_BUREAU);
		EMensagemProcessavel emp = converter(lista, "lote-42.txt", recurso("/recepcao/lote-txtsp-1.10.txt"),
				ConversorLoteTxtSPXmlBureauAdapter.class, EEnvelopeLote.class);
		assertEquals(CHAVE_1_10, chave(emp).substring(0, 34));
		// Pipe-delimited cancellation line: type, environment, key and justification.
		emp = converter(lista, "canc-43.txt", "CANC|2|" + CHAVE + "|PEDIDO CANCELADO PELO CLIENTE|", ConversorCancNfeTxtSpBureau.class,
				EEnvelopeCancelamento.class);
		assertEquals("PEDIDO CANCELADO PELO CLIENTE", ((EEnvelopeCancelamento) emp).getECanc().getJustificativa());
		// Pipe-delimited inutilization with range 10-12; only the start number is checked.
		emp = converter(lista, "inut-44.txt", "1|2|35|26|" + CNPJ + "|1|10|12|NUMERACAO PULADA POR ERRO|",
				ConversorInutNfeTxtOobjBureau.class, EEnvelopeInutilizacao.class);
		assertEquals(Integer.valueOf(10), ((EEnvelopeInutilizacao) emp).getEInut().getNIni());
	}

	/** INI: o cancelamento so e reconhecido (o ConversorCancNfeIniXmlAntigo de 002 nao monta o documento). */
	@Test
	public void iniBureau() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_INI_BUREAU);
		// The cancellation is only recognized; its conversion is not run.
		converter(lista, "cancel123#" + CNPJ + ".txt", "ChaveNFe=" + CHAVE + "\nJustificativa=Pedido cancelado pelo cliente\n",
				ConversorCancNfeIniXmlBureauAdapter.class, null);
		// Empty content is still claimed, showing that the lot recognizer decides by name alone.
		converter(lista, "nota1#" + CNPJ + ".txt", "", ConversorLoteNfeIniXmlBureauAdapter.class, null);
		EMensagemProcessavel emp = converter(lista, "inutiliza10-12#" + CNPJ + ".txt", "Ambiente=2\nCodigoUF=35\nAno=26\nCNPJ=" + CNPJ
				+ "\nSerie=1\nNFeIni=10\nNFeFim=12\nJustificativa=Numeracao pulada por erro no ERP\n", ConversorInutNfeIniBureauAdapter.class,
				EEnvelopeInutilizacao.class);
		assertEquals(CNPJ, ((EEnvelopeInutilizacao) emp).getEInut().getCnpjEmitString());
		emp = converter(lista, "email1#" + CNPJ + ".txt", "ChaveNFe=" + CHAVE + "\nDestinatario=a@b.com.br\nAnexoPDF=sim\n",
				ConversorEnvioEmailIniXmlBureau.class, EEnvelopeEmailCopia.class);
		// AnexoPDF=sim sets the flag that sends the printed document with the e-mail.
		assertTrue(((EEnvelopeEmailCopia) emp).getEmailCopia().isEnviarDame());
	}

	/** OpenSolution (TXT-SP 1.10) e Datasul (NF-e 1.10) convertem; o lote SEFAZ 1.10 so e reconhecido (pede NF-e assinada). */
	@Test
	public void openSolutionDatasulESefazBureau() throws Exception {
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT_OPEN_SOLUTION);
		EMensagemProcessavel emp = converter(lista, "n53.txt", recurso("/recepcao/lote-txtsp-1.10.txt"),
				ConversorLoteNfeTxtOpenSolutionBureauAdapter.class, EEnvelopeLote.class);
		assertEquals(CHAVE_1_10, chave(emp).substring(0, 34));
		// o lote da SEFAZ 1.10: o lote proprio 1.10 no namespace da SEFAZ, com o cNF e o cDV da chave
		String lote = recurso("/recepcao/lote-oobj-1.10.xml").replace("http://www.zenmeren.com.br/nfe", "http://www.portalfiscal.inf.br/nfe")
				.replace("<cUF>35</cUF>", "<cUF>35</cUF><cNF>100000009</cNF>").replace("<tpAmb>", "<cDV>0</cDV><tpAmb>");
		// The NFe element is cut out and given the SEFAZ namespace to be embedded in the
		// remittance.
		String nfe = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">" + StringUtils.substringBetween(lote, "<NFe>", "</NFe>") + "</NFe>";
		lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_DATASUL_BUREAU);
		emp = converter(lista, "loteds-52.xml", "<remessaNFe><cabecalho><sistema>EMS</sistema></cabecalho>" + nfe + "</remessaNFe>",
				ConversorLoteDsBureauAdapter.class, EEnvelopeLote.class);
		assertEquals(CHAVE_1_10, chave(emp).substring(0, 34));
		lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_SEFAZ_BUREAU);
		// Only recognition is checked for the SEFAZ lot.
		converter(lista, "lotenfe-51.xml", lote, ConversorLoteNfeSefazBureau.class, null);
	}

	/** NFC-e e CF-e dividem os nomes: a chave HABILITAR_INTEGRACAO_SAT (e, no MICROS JSON, o modelo) decide o conversor. */
	@Test
	public void leiautesDeVarejoPeloNomeEPeloSat() throws Exception {
		String txt = recurso("/recepcao/nfce-simpl.txt");
		String json = "{\"config\":{\"modelo\":\"MOD\"}}";
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SIMPLIFICADO, LAYOUT_INTEGRACAO.LAYOUT_NFCE_HTTP,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_BEMATECH, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SOVOS, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_MICROS, LAYOUT_INTEGRACAO.LAYOUT_NFE_JSON_MICROS);
		// With SAT off, each name pattern maps to its NFC-e converter.
		converter(lista, "simpl-1.txt", txt, ConversorEnvioNFCeTxtSimpl.class, null);
		converter(lista, "simplhttp-2.txt", txt, ConversorEnvioHttpNFCeTxtSimpl.class, null);
		converter(lista, "bema-3.txt", txt, ConversorEnvioNFCeBematech.class, null);
		converter(lista, "nfce-sovos-4-5.txt", txt, ConversorEnvioNfceTxtSovos.class, null);
		converter(lista, "evento-nfce-sovos-4-5.txt", txt, ConversorEventoNfceTxtSovos.class, null);
		converter(lista, "nfce-json-sovos-pos1-6.txt", txt, ConversorEnvioNfceJsonSovos.class, null);
		converter(lista, "nfce-json-sovos-canc-7.txt", txt, ConversorEventoNfceJsonSovos.class, null);
		converter(lista, "nfce-json-sovos-inut-8.txt", txt, ConversorInutNfceJsonSovos.class, null);
		// Both MICROS JSON names share a pattern; the model in the content, 65 or 55, picks NFC-e
		// or NF-e.
		converter(lista, "microsjson-9.txt", json.replace("MOD", "65"), ConversorEnvioNFCeMicrosJson.class, null);
		converter(lista, "microsjson-10.txt", json.replace("MOD", "55"), ConversorEnvioNFeMicrosJson.class, null);
		// The same name with an .xml extension is claimed by none of them.
		assertNull(escolhido(lista, mensagem("simpl-1.xml", txt)));

		// com o SAT, os de CF-e; a lista do SAT comeca pelos de CF-e XML, que leem o conteudo
		lista = conversores(true, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SIMPLIFICADO, LAYOUT_INTEGRACAO.LAYOUT_NFCE_HTTP,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SOVOS, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_MICROS);
		converter(lista, "simpl-1.txt", txt, ConversorEnvioCFeTxtSimpl.class, null);
		converter(lista, "simplhttp-2.txt", txt, ConversorEnvioHttpCFeTxtSimpl.class, null);
		converter(lista, "nfce-sovos-4-5.txt", txt, ConversorEnvioCfeTxtSovos.class, null);
		converter(lista, "evento-nfce-sovos-4-5.txt", txt, ConversorEventoCfeTxtSovos.class, null);
		converter(lista, "nfce-json-sovos-pos1-6.txt", txt, ConversorEnvioCfeJsonSovos.class, null);
		converter(lista, "nfce-json-sovos-canc-7.txt", txt, ConversorEventoCfeJsonSovos.class, null);
		// No CF-e converter handles inutilization, and with SAT on no NFC-e one claims it either.
		assertNull("inutilizacao de NFC-e com o SAT", escolhido(lista, mensagem("nfce-json-sovos-inut-8.txt", txt)));
		converter(lista, "microsjson-9.txt", json.replace("MOD", "59"), ConversorEnvioCFeMicrosJson.class, null);
	}

	/** TXT simplificado: NFC-e 4.00 com os dados fixos do emitente e, com o SAT, CF-e 0.08. */
	@Test
	public void txtSimplificado() throws Exception {
		String txt = recurso("/recepcao/nfce-simpl.txt");
		EMensagemProcessavel emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SIMPLIFICADO), "simpl-61.txt", txt,
				ConversorEnvioNFCeTxtSimpl.class, EEnvelopeLote.class);
		// Model 65, series 001 and number 101 come from the file itself, not from the local series
		// 7.
		assertEquals(chaveDeHoje("65001000000101"), chave(emp).substring(0, 34));
		// PIS e COFINS por quantidade (CST 03, sem base nem aliquota): o valor e a quantidade vezes a aliquota por unidade
		emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SIMPLIFICADO), "simpl-63.txt",
				txt.replace("|07||||||07||||||", "|03|||2.0000|0.5000||03|||2.0000|1.5000||"), ConversorEnvioNFCeTxtSimpl.class, EEnvelopeLote.class);
		String nota = ((ELotePojo) ((EEnvelopeLote) emp).getProcessavel()).getListLoteMensagemEletronica().get(0).getMensagemEletronica()
				.getXmlVigente();
		assertTrue(nota, nota.contains("<vPIS>1.00</vPIS>") && nota.contains("<vCOFINS>3.00</vCOFINS>"));
		// sem base a base e o valor do produto; o PIS do CST 49 leva base, aliquota e valor
		for (String pisCofins : new String[] { "|01||1.65||||01||7.60||||", "|49||0.65||||49||3.00||||" }) {
			emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SIMPLIFICADO), "simpl-64.txt",
					txt.replace("|07||||||07||||||", pisCofins), ConversorEnvioNFCeTxtSimpl.class, EEnvelopeLote.class);
			nota = ((ELotePojo) ((EEnvelopeLote) emp).getProcessavel()).getListLoteMensagemEletronica().get(0).getMensagemEletronica()
					.getXmlVigente();
			// Only the PIS/COFINS base is asserted for both variants, and it must be 10.00.
			assertTrue(nota, nota.contains("<vBC>10.00</vBC>"));
		}
		emp = converter(conversores(true, LAYOUT_INTEGRACAO.LAYOUT_CFE_TXT_SIMPLIFICADO), "simpl-62.txt", txt,
				ConversorEnvioCFeTxtSimpl.class, EEnvelopeCFe.class);
		// The CF-e is built in layout version 0.08 with CSOSN 102.
		assertTrue(emp.getConteudo(), emp.getConteudo().contains("versaoDadosEnt=\"0.08\"") && emp.getConteudo().contains("<CSOSN>102</CSOSN>"));
	}

	/** CF-e da NFC-e sem informacoes adicionais: o grupo total (com vCFeLei12741) e criado mesmo assim. */
	@Test
	public void cfeDeNfceSemInfAdic() throws Exception {
		// Calls the pre-converter directly, outside any converter list, on the shared NF-e lot
		// switched to model 65.
		EMensagemCrua cfe = new PreConversorEnvioNfceXmlOobjToXmlCfeV0_08().preConverter(mensagem("simpl-63.txt",
				ConversorEnvioNFeXmlOobjTest.LOTE.replace("<mod>55</mod>", "<mod>65</mod>")), new EConteudoCustomizado());
		assertTrue(cfe.getConteudo(), cfe.getConteudo().contains("<vCFeLei12741>"));
	}

	/** HTTP: o JSON do integrador com o TXT simplificado codificado, para NFC-e e, com o SAT, para CF-e. */
	@Test
	public void http() throws Exception {
		// The JSON sets series 2 in its config and carries the simplified TXT URL-encoded in the
		// conteudo field.
		String json = "{\"config\":{\"emitCpfCnpj\":\"" + CNPJ + "\",\"serie\":\"2\",\"idPDV\":\"1\"},\"conteudo\":\""
				+ URLEncoder.encode(recurso("/recepcao/nfce-simpl.txt"), "UTF-8") + "\"}";
		EMensagemProcessavel emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_HTTP), "simplhttp-71.txt", json,
				ConversorEnvioHttpNFCeTxtSimpl.class, EEnvelopeLote.class);
		// Series 002 comes from the JSON config and overrides the series in the TXT; the number
		// stays 101.
		assertEquals("serie da configuracao", chaveDeHoje("65002000000101"), chave(emp).substring(0, 34));
		emp = converter(conversores(true, LAYOUT_INTEGRACAO.LAYOUT_CFE_HTTP), "simplhttp-72.txt", json, ConversorEnvioHttpCFeTxtSimpl.class,
				EEnvelopeCFe.class);
		assertTrue(emp.getConteudo(), emp.getConteudo().contains("<xProd>PRODUTO</xProd>"));
	}

	/** MICROS: o TXT delimitado de NFC-e e o JSON (NFC-e, NF-e e, com o SAT, CF-e, escolhidos pelo modelo) convertem. */
	@Test
	public void micros() throws Exception {
		String txt = recurso("/recepcao/micros.txt");
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_MICROS, LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT_MICROS,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_MICROS, LAYOUT_INTEGRACAO.LAYOUT_NFE_JSON_MICROS);
		EMensagemProcessavel emp = converter(lista, "micros-81.txt", txt, ConversorEnvioNFCeMicros.class, EEnvelopeLote.class);
		// The MICROS TXT carries its own number, 111, in series 001.
		assertEquals(chaveDeHoje("65001000000111"), chave(emp).substring(0, 34));
		// item sem desconto (unitario e total 0.00, como no JSON, que passa pelo mesmo TXT): a nota nao leva vDesc zerado, que o schema recusa
		converter(lista, "micros-85.txt", txt.replace("|18.00|1.00|", "|18.00|0.00|").replace("|07|07|1.00|", "|07|07|0.00|")
				.replace("9.00", "10.00"), ConversorEnvioNFCeMicros.class, EEnvelopeLote.class);
		String json = "{\"config\":{\"emitCpfCnpj\":\"" + CNPJ + "\",\"serie\":\"7\",\"idPDV\":\"1\",\"modelo\":\"MOD\"},"
				+ "\"conteudo\":\"" + URLEncoder.encode(txt.substring(txt.indexOf("\nI|") + 1), "UTF-8") + "\"}";
		// o JSON manda so o CNPJ, a serie e o PDV no IDE ("IDE|cnpj||serie||pdv||"): o numero vem da numeracao local
		emp = converter(lista, "microsjson-82.txt", json.replace("MOD", "65"), ConversorEnvioNFCeMicrosJson.class, EEnvelopeLote.class);
		// The number comes from local numbering in series 7, so only its first eight digits are
		// compared.
		assertEquals(chaveDeHoje("6500700000004"), chave(emp).substring(0, 33));
		emp = converter(lista, "microsjson-83.txt", json.replace("MOD", "55"), ConversorEnvioNFeMicrosJson.class, EEnvelopeLote.class);
		assertEquals(chaveDeHoje("5500700000004"), chave(emp).substring(0, 33));
		// With SAT on and model 59, the CF-e converter produces the CF-e envelope, whose payment
		// amount must be 9.00.
		emp = converter(conversores(true, LAYOUT_INTEGRACAO.LAYOUT_CFE_JSON_MICROS), "microsjson-84.txt", json.replace("MOD", "59"),
				ConversorEnvioCFeMicrosJson.class, EEnvelopeCFe.class);
		assertTrue(emp.getConteudo(), emp.getConteudo().contains("<vMP>9.00</vMP>"));
	}

	/**
	 * Sovos JSON: o cancelamento de NFC-e vira o envelope de evento (o pre-conversor de evento de 002 exige o emitente
	 * como filial cadastrada, aqui a NEmpresa que so conhece o CNPJ do teste) e, com o SAT, o de CF-e.
	 */
	@Test
	public void sovosJsonCancelamento() throws Exception {
		String canc = "{\"model\":\"MOD\",\"invoice_access_key\":\"CHAVE\",\"justification\":\"PEDIDO CANCELADO PELO CLIENTE\"}";
		String chaveNfce = "35261211222333000181650010000001231000001230";
		// The stub knows only the test CNPJ as a branch and returns null for any other, which the
		// event pre-converter relies on.
		FactoryUtil.getFactory().set(NEmpresa.class, new NEmpresa() {
			private static final long serialVersionUID = 1L;

			@Override
			public EFilial consultarFilial(UCpfCnpj cnpj) {
				EFilial filial = new EFilial();
				filial.setCnpj(cnpj);
				return CNPJ.equals(cnpj.getNoMask()) ? filial : null;
			}
		});
		try {
			EMensagemProcessavel emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS), "nfce-json-sovos-canc-96.txt",
					canc.replace("MOD", "65").replace("CHAVE", chaveNfce), ConversorEventoNfceJsonSovos.class, EEnvelopeEventoDFe.class);
			EEventoDFe evento = ((EEnvelopeEventoDFe) emp).getEvento();
			assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO, evento.getTipoEvento());
			assertEquals(chaveNfce, evento.getChaveAcessoString());
			assertEquals("PEDIDO CANCELADO PELO CLIENTE", evento.getJustificativa());
		} finally {
			// The registration is cleared even when the conversion fails, so later tests do not
			// see the stub.
			FactoryUtil.getFactory().set(NEmpresa.class, null);
		}
		// The CF-e key is sent with the CFe prefix, and that prefixed value must appear as chCanc
		// in the cancellation.
		String chaveCfe = "35261211222333000181590001234560001230001233";
		EMensagemProcessavel emp = converter(conversores(true, LAYOUT_INTEGRACAO.LAYOUT_CFE_JSON_SOVOS), "nfce-json-sovos-canc-97.txt",
				canc.replace("MOD", "59").replace("CHAVE", "CFe" + chaveCfe), ConversorEventoCfeJsonSovos.class, EEnvelopeCFeCanc.class);
		assertTrue(emp.getConteudo(), emp.getConteudo().contains("chCanc=\"CFe" + chaveCfe + "\""));
	}

	/**
	 * Sovos JSON: o originador do cancelamento de CF-e, que da a unidade a rejeicao quando a conversao falha, e o
	 * emitente da chave que vem com o prefixo CFe.
	 */
	@Test
	public void sovosJsonCancelamentoCfeIdentificaOEmitenteDaChave() throws Exception {
		EMensagemCrua msg = mensagem("nfce-json-sovos-canc-98.txt",
				"{\"model\":\"59\",\"invoice_access_key\":\"CFe35261211222333000181590001234560001230001233\"}");
		Conversor conv = escolhido(conversores(true, LAYOUT_INTEGRACAO.LAYOUT_CFE_JSON_SOVOS), msg);
		// The emitter is read from the CNPJ inside the prefixed key, without converting the
		// message.
		assertEquals(CNPJ, conv.identificarOriginador(msg));
	}

	/** Sovos JSON: o cancelamento de NFC-e sem a chave nao tem originador, e a mensagem segue para a rejeicao. */
	@Test
	public void sovosJsonCancelamentoSemChaveNaoTemOriginador() throws Exception {
		EMensagemCrua msg = mensagem("nfce-json-sovos-canc-99.txt", "{\"model\":\"65\",\"justification\":\"PEDIDO CANCELADO\"}");
		Conversor conv = escolhido(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS), msg);
		// Without an access key there is no CNPJ to read, so the originator is null.
		assertNull(conv.identificarOriginador(msg));
	}

	/** Sovos JSON: a inutilizacao de NFC-e vira o envelope. */
	@Test
	public void sovosJsonInutilizacao() throws Exception {
		// Issuer, model 65, year, series and range 10-12 come in Sovos JSON field names.
		EMensagemProcessavel emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS), "nfce-json-sovos-inut-92.txt",
				"{\"issuer\":{\"doc_no\":\"" + CNPJ + "\",\"state\":\"SP\",\"city_code\":\"3550308\"},\"model\":\"65\",\"year\":\"26\","
				+ "\"document_series\":\"1\",\"initial_number\":\"10\",\"final_number\":\"12\","
				+ "\"justification\":\"NUMERACAO PULADA POR ERRO\"}", ConversorInutNfceJsonSovos.class, EEnvelopeInutilizacao.class);
		assertEquals(Integer.valueOf(12), ((EEnvelopeInutilizacao) emp).getEInut().getNFim());
	}

	/** NFC-e TXT: a inutilizacao (o pedido da janela Inutilizacao, sem a versao no XML proprio) vira o envelope. */
	@Test
	public void txtInutilizacaoNFCe() throws Exception {
		// Pipe-delimited with the version first, then environment, UF, year, CNPJ, series 3 and
		// range 50-52.
		EMensagemProcessavel emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT), "inutnfce-50.txt",
				"4.00|2|35|26|" + CNPJ + "|3|50|52|NUMERACAO PULADA NO CAIXA", ConversorInutNFCeTxtSPOobj.class, EEnvelopeInutilizacao.class);
		assertEquals(Integer.valueOf(50), ((EEnvelopeInutilizacao) emp).getEInut().getNIni());
	}

	/** Sovos JSON: a venda com os impostos do motor de calculo (LAYOUT_MOTOR_CALCULO) e o numero da numeracao local, com e sem desconto. */
	@Test
	public void sovosJsonEnvio() throws Exception {
		// The calculation engine layout is switched on so its payload file can be converted in the
		// same list as the sales.
		List<Conversor> lista = conversores(false, LAYOUT_INTEGRACAO.LAYOUT_MOTOR_CALCULO, LAYOUT_INTEGRACAO.LAYOUT_NFCE_JSON_SOVOS);
		// os impostos do produto X1, como o payload do motor de calculo chega pela pasta de entrada
		EMensagemProcessavel payload = converter(lista, "motor-calculo-ab12.json", "{\"cnpjEmissor\":\"" + CNPJ + "\",\"operacoes\":["
				+ "{\"operacao\":\"VENDA\",\"items\":[{\"codigoItem\":\"X1\",\"ncm\":\"2106.90.90\",\"inicioValidade\":\"2020-01-01\","
				+ "\"cfop\":\"5102\",\"cstIcms\":\"00\",\"modalidadeBaseICMS\":\"3\",\"aliquotaIcms\":18,\"percentualBaseReduzidaIcms\":0,"
				+ "\"aliquotaIcmsFcp\":0,\"percentualBaseIcmsfcp\":0,\"cstPis\":\"01\",\"aliquotaPis\":0.0165,\"cstCofins\":\"01\",\"aliquotaCofins\":0.076}]}]}",
				ConversorMotorCalculo.class, EEnvelopeMotorCalculo.class);
		// The taxes for item X1 must be stored before the sale is converted, since the sale relies
		// on them.
		FactoryUtil.getFactory().get(MotorCalculoService.class).updateDatabase(((EEnvelopeMotorCalculo) payload).getPayloadMotorCalculo());
		EMensagemProcessavel emp = converter(lista, "nfce-json-sovos-pos1-93.txt", recurso("/recepcao/nfce-sovos.json"),
				ConversorEnvioNfceJsonSovos.class, EEnvelopeLote.class);
		// Series 7 and the local number give the key up to the eighth digit of the number.
		assertEquals("serie e numero da numeracao local", chaveDeHoje("6500700000004"), chave(emp).substring(0, 33));
		// sem desconto no item (unitary_discount 0) a nota nao leva vDesc zerado, que o schema recusa
		converter(lista, "nfce-json-sovos-pos1-95.txt", recurso("/recepcao/nfce-sovos.json").replace("\"unitary_discount\":1.0",
				"\"unitary_discount\":0.0").replace("9.00", "10.00"), ConversorEnvioNfceJsonSovos.class, EEnvelopeLote.class);
		emp = converter(conversores(true, LAYOUT_INTEGRACAO.LAYOUT_CFE_JSON_SOVOS), "nfce-json-sovos-pos1-94.txt",
				recurso("/recepcao/nfce-sovos.json"), ConversorEnvioCfeJsonSovos.class, EEnvelopeCFe.class);
		// With SAT on, the same sale becomes a CF-e carrying product X1.
		assertTrue(emp.getConteudo(), emp.getConteudo().contains("<cProd>X1</cProd>"));
	}

	/** Sovos TXT: a venda de NFC-e 4.00 (grupos delimitados dentro do registro de venda), numerada pela numeracao local. */
	@Test
	public void sovosTxtEnvio() throws Exception {
		// The DHEMI placeholder becomes the current time with a fixed -03:00 offset, so the key's
		// yyMM matches chaveDeHoje.
		String txt = recurso("/recepcao/nfce-sovos.txt").replace("DHEMI", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-03:00'").format(new Date()));
		EMensagemProcessavel emp = converter(conversores(false, LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SOVOS), "nfce-sovos-98-1.txt", txt,
				ConversorEnvioNfceTxtSovos.class, EEnvelopeLote.class);
		// nNF 0 in the file makes the converter take the number from local numbering in series 7.
		assertEquals("nNF 0 pede a numeracao local", chaveDeHoje("6500700000004"), chave(emp).substring(0, 33));
	}
}
