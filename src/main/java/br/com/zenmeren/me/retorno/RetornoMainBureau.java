/*
 * Wires up the response side at startup by building two pipelines, one on the
 * oobj_nfe_respostas_MTP queue and one on the DFe engine queue. Each pipeline pairs a list of
 * response generators with a list of deliverers inside a RespostaService, which is handed to a
 * consumer. Generators are created by reflection from a fixed list of class names, filtered by the
 * module flags in MTPConfig. Deliverers are also created by reflection, each from an entregador
 * element of a small XML tree built in memory. Each generator created here except
 * DescartaGeradorRespostas is also put into a static set shared by all instances and exposed
 * through getReconhecedores.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.retorno.exceptions.NewInstanceEntregadorRuntimeException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.me.util.MotorUtilBureau;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds no instance state: its only fields are static, so instances serve only as entry points.
 */
public class RetornoMainBureau {
	private static Logger log = Logger.getLogger(RetornoMainBureau.class);

	/**
	 * Static, so every instance and every call to iniciar adds to this same unsynchronized
	 * HashSet. Because of the raw-type casts where it is filled, entries are not type-checked at
	 * compile time.
	 */
	private static Set<ReconhecedorMensagemCrua> reconhecedores = new HashSet<ReconhecedorMensagemCrua>();
	
	/**
	 * Starts the motor pipeline before the DFe engine one. If the first throws
	 * EnfileiramentoException, the second never starts, and the recognizer set holds only the
	 * motor generators added up to that point.
	 */
	public void iniciar() throws EnfileiramentoException {
		iniciarGeradoresRespostaMotor();
		iniciarGeradoresRespostaDFeEngines();		
	}

	/**
	 * Builds the DFe engine pipeline from a single generator, GeradorRespostasDFeEngine, and the
	 * three deliverers named by criaListaNomesClassesEntregadoresEngines. Unlike the motor side,
	 * the generator here is not gated by any module flag.
	 */
	private void iniciarGeradoresRespostaDFeEngines() throws EnfileiramentoException {
		// A one-element array, since the consumer takes an array of queues; only the queue name is
		// given and the other two arguments are left null.
		MotorUtil.FilaInfo[] filas1 = new MotorUtil.FilaInfo[1];
		filas1[0] = new MotorUtil.FilaInfo("engine_resp_dfe_client_MTP", null, null);

		List<GeradorRespostas> geradores = new ArrayList<>();
		GeradorRespostasDFeEngine gerador = new GeradorRespostasDFeEngine();
		geradores.add(gerador);
		((Set) reconhecedores).add(gerador);
		log.debug("Adicionado gerador de respostas: " + gerador.getClass().getName());
		// If any deliverer cannot be built, NewInstanceEntregadorRuntimeException propagates from
		// here, so the service and the consumer below are never created.
		List<EntregadorResposta> entregadores = inicializarEntregador(criaListaNomesClassesEntregadoresEngines());

		RespostaService service = new RespostaService(geradores, entregadores);
		// The consumer is constructed here but this class keeps no reference to it.
		new ConsumidorRespostasDFeEngines(filas1, null, service);
	}

	/**
	 * Turns class names into deliverer instances by way of a synthetic entregadores element, so
	 * each deliverer receives its own Element in its constructor. The output keeps the input
	 * order. It requires criaTagEntregadores to return a non-null element.
	 */
	private List<EntregadorResposta> inicializarEntregador(List<String> nomeClassesEntregadores) {
		//Inicializa os Entregadores
		List<Element> listElementEnt = criaTagEntregadores(nomeClassesEntregadores).elements("entregador");
		List<EntregadorResposta> entregadores;
		// Sized to the number of child elements: 9 for the motor list and 3 for the engine list.
		entregadores = new ArrayList<>(listElementEnt.size());
		adicionaEntregador(listElementEnt, entregadores);
		return entregadores;
	}

	/**
	 * Builds the motor pipeline from the module-filtered generators of
	 * criaListaNomesClassesGeradorResposta and the nine deliverers of
	 * criaListaNomesClassesEntregadores.
	 */
	private void iniciarGeradoresRespostaMotor() throws EnfileiramentoException {
		MotorUtil.FilaInfo[] filas1 = new MotorUtil.FilaInfo[1];
		filas1[0] = new MotorUtil.FilaInfo("oobj_nfe_respostas_MTP", null, null);
		
		List<GeradorRespostas> geradores; // cria uma lista de possiveis geradores de resposta
		geradores = new ArrayList<>();
		// Generators are instantiated in list order, so the list given to RespostaService keeps
		// the written order, with DescartaGeradorRespostas last. A class that fails to load is
		// logged and skipped, so this list can be shorter than the name list.
		adicionaGeradorReposta(geradores, criaListaNomesClassesGeradorResposta());
		// Deliverers are stricter than generators: a single failure throws instead of being
		// skipped.
		List<EntregadorResposta> entregadores = inicializarEntregador(criaListaNomesClassesEntregadores());

		RespostaService service = new RespostaService(geradores, entregadores);
		
		// As on the DFe engine side, the consumer is created and not kept.
		new ConsumidorRespostasLote(filas1, null, service);
	}

	/**
	 * Every class named here must implement EntregadorResposta and have a public constructor
	 * taking a dom4j Element; otherwise startup fails in adicionaEntregador. The order of this
	 * list becomes the deliverer order given to RespostaService.
	 */
	private List<String> criaListaNomesClassesEntregadores() {
		List<String> listaNomes = new LinkedList<String>();
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeEmissaoComImpressao");
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeEmissaoComImpressaoCielo");
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeEnvioEmissaoComImpressao");
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeEventoCancelamentoComImpressao");
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeEmissaoSemImpressaoNFCeXmlOobj");
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeEventoComProc");
		listaNomes.add("br.com.zenmeren.me.retorno.PastaMTPConfigEntregadorResposta");
		listaNomes.add("br.com.zenmeren.me.retorno.DescartaEntregadorRespostas");
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeNFSeComProc");
		return listaNomes;
	}
	
	/**
	 * All three names also appear in the motor list. Each pipeline still gets its own instances,
	 * because inicializarEntregador runs separately for each list.
	 */
	public List<String> criaListaNomesClassesEntregadoresEngines() {
		List<String> listaNomes = new LinkedList<String>();
		listaNomes.add("br.com.zenmeren.me.retorno.EntregadorRespostaEnvelopeNFSeComProc");
		listaNomes.add("br.com.zenmeren.me.retorno.PastaMTPConfigEntregadorResposta");
		listaNomes.add("br.com.zenmeren.me.retorno.DescartaEntregadorRespostas");
		
		return listaNomes;
	}

	/**
	 * Pairs each candidate generator name with the document model that gates it; only names that
	 * pass adicionaGeradorRespostaPorModelo reach the returned list. With every flag false, only
	 * the eight entries with a null model remain.
	 */
	private List<String> criaListaNomesClassesGeradorResposta() {
		final List<String> classes = new LinkedList<String>();
		
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.GeradorRespostaReemissaoEmContingencia", null);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.GeradorRespostaReemissaoPorFalhaDeAssinatura", null);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.GeradorRespostaEnvelopeEmissaoComImpressao", null);
		// Gated by NFCE although its neighbours are ungated. Because NFCE shares the NFE-or-NFCE
		// test, it is added whenever either emission module is on.
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.GeradorRespostaEnvelopeEventoCancelamentoComImpressao", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.GeradorRespostaEnvelopeEventoComProc", null);
		
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaLoteTxt", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaCruaTxt", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaInutNFeTxtOobj", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaEventoNFeTxtOobj", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaCancNfeTxtSpBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaImpNfeTxtSp", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaImpNfeTxtSpCieloContingencia", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.txt.GeradorRespostaLoteTxtCielo", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.GeradorRespostaEnvioNfceTxtSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.GeradorRespostaCruaLoteTxtSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.GeradorRespostaEventoNfceTxtSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.GeradorRespostaImpOfflineTxtSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaEnvioNfceJsonSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaCruaLoteJsonSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaEventoNfceJsonSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaInutNfceJsonSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaImpOfflineJsonSovos", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobjBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaCruaOobjBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpOobj", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaCruaNfeOobjControleNumeracaoBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaNfeImpControleNumeracaoOobj", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaInutNFeXmlOobjBureauAdapter", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaCancOobjBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaEnvioEmailXmlOobj", null);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaEventoNFeXmlOobj", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaCruaOobjControleNumeracaoBureau", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobjControleNumeracao", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpOobjControleNumeracao", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaCruaEnvioMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaEnvioMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaEventoMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaImpressaoMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaLoteNfeSefaz", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaCruaLoteNfeSefaz", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaLoteNfeSefazControleNumeracao", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaImpSefazControleNumeracao", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaNfceImpControleNumeracaoSefaz", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaLoteSefazControleNumeracao", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaInutNfeSefazBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaCancNfeSefazBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaImpLoteSefaz", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.GeradorRespostaNFCEImpSefaz", MODELO_ME.NFCE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaCruaEnvioMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaEnvioMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaEventoMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaImpressaoMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasLoteNFeSefazOpenName", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasEventoNFeSefazOpenName", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasInutNFeSefazOpenName", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasCruaLoteNFeSefazOpenName", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sefaz.openname.GeradorRespostasImpNFeSefazOpenName", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ini.GeradorRespostaCruaIni", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ini.GeradorRespostaLoteNfeIni", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ini.GeradorRespostaCancNfeIniBureauAdapter", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ini.GeradorRespostaInutNfeIni", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ini.GeradorRespostaEnvioEmailIni", null);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.nd.GeradorRespostaND", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.nd.GeradorRespostaCruaND", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.nd.GeradorRespostaInutND", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.nd.GeradorRespostaImpND", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.nd.GeradorRespostaCancND", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.nd.GeradorRespostaEventoND", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ds.GeradorRespostaLoteDs", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ds.GeradorRespostaCruaDs", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.os.GeradorRespostaCruaOpenSolutionBureau", MODELO_ME.NFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.os.GeradorRespostaLoteOpenSolutionBureau", MODELO_ME.NFE);	
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.oobj.GeradorRespostaCruaEnvioCTeXmlOobj", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.oobj.GeradorRespostaEnvioCTeXmlOobj", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.oobj.GeradorRespostaCancCTeXmlOobj", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.oobj.GeradorRespostaEventoCTeXmlOobj", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpCteOobj", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ctend.GeradorRespostaCruaCteND", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ctend.GeradorRespostaLoteCteND", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ctend.GeradorRespostaImpCteND", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ctend.GeradorRespostaCancCteND", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.ctend.GeradorRespostaEventoCteND", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.GeradorRespostaEnvioCTeXmlSefaz", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.GeradorRespostaCruaEnvioCTeXmlSefaz", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.GeradorRespostaCancCTeXmlSefaz", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.GeradorRespostaEventoCTeXmlSefaz", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.openname.GeradorRespostaEventoCTeSefazOpenName", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.openname.GeradorRespostaLoteCTeSefazOpenName", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.openname.GeradorRespostasCruaLoteCTeSefazOpenName", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.openname.GeradorRespostasImpCTeSefazOpenName", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.cte.retorno.sefaz.openname.GeradorRespostasInutCTeSefazOpenName", MODELO_ME.CTE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sat.GeradorRespostaSATPOSCielo", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sat.GeradorRespostaSAT", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sat.GeradorRespostaSATTXTSimpl", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sat.GeradorRespostaCancelamentoSATHttp", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sat.GeradorRespostaCancelamentoSATPOSCielo", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.GeradorRespostaEnvioCfeTxtSovos", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.GeradorRespostaEventoCfeTxtSovos", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaEnvioCfeJsonSovos", MODELO_ME.SAT_CFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.sovos.json.GeradorRespostaEventoCfeJsonSovos", MODELO_ME.SAT_CFE);
		// These eight MDFe names also appear earlier in the list. Each occurrence is instantiated
		// separately, so with MDFe enabled the generator list holds two instances of each. Whether
		// the recognizer set keeps both depends on those classes' equals and hashCode.
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaCruaEnvioMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaEnvioMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaEventoMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.oobj.GeradorRespostaImpressaoMDFeXmlOobj", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaCruaEnvioMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaEnvioMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaEventoMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.GeradorRespostaImpressaoMDFeXmlSefaz", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.openname.GeradorRespostasCruaLoteMDFeSefazOpenName", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.openname.GeradorRespostaLoteMDFeSefazOpenname", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.openname.GeradorRespostaImpMDFeXmlSefazOpenName", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.conversor.mdfe.retorno.sefaz.openname.GeradorRespostaEventoMDFeXmlSefazOpenName", MODELO_ME.MDFE);
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.micros.GeradorRespostaImpOfflineMicros", null);
		// Kept last and ungated, so it is present whatever the flags are; adicionaGeradorReposta
		// keeps it out of the recognizer set.
		adicionaGeradorRespostaPorModelo(classes, "br.com.zenmeren.me.retorno.DescartaGeradorRespostas", null);

		return classes;
	}

	// sem modelo, a classe e sempre adicionada; com modelo, apenas se o modulo correspondente estiver ativo
	private void adicionaGeradorRespostaPorModelo(Collection<String> classes, String nome, MODELO_ME modelo) {
		// A null model returns before any configuration lookup, so ungated names never read
		// MTPConfig.
		if(modelo == null){
			classes.add(nome);
			return;
		}
		// Starts as false, so any model without a case below is dropped.
		boolean isModuloAtivo = false;
		switch (modelo) {
		// NFE and NFCE share one test. For example, with MODULO_ATIVO_EMISSAO_NFE false and
		// MODULO_ATIVO_EMISSAO_NFCE true, an NFE-gated generator such as GeradorRespostaLoteTxt is
		// still added.
		case NFE:
		case NFCE:
			isModuloAtivo = MTPConfig.getInstancePadrao().getBoolean("MODULO_ATIVO_EMISSAO_NFE") || 
							MTPConfig.getInstancePadrao().getBoolean("MODULO_ATIVO_EMISSAO_NFCE");
			break;
		case CTE:
			isModuloAtivo = MTPConfig.getInstancePadrao().getBoolean("MODULO_ATIVO_EMISSAO_CTE");
			break;
		case MDFE:
			isModuloAtivo = MTPConfig.getInstancePadrao().getBoolean(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_MDFE);
			break;
		case NFSE:
			isModuloAtivo = MTPConfig.getInstancePadrao().getBoolean(MTPConfig.MTP_KEYS.MODULO_ATIVO_EMISSAO_NFSE);
			break;
		// The SAT key comes from MEConfig.ME_KEYS but is still read through
		// MTPConfig.getInstancePadrao().
		case SAT_CFE:
			isModuloAtivo = MTPConfig.getInstancePadrao().getBoolean(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT);
			break;
			
		// Any other model value never enables its generators.
		default :
			isModuloAtivo = false;
			break;
		}
		if(isModuloAtivo){
			classes.add(nome);
		}
		
	}

	/**
	 * Loads each element's classe attribute with Class.forName and calls its Element constructor
	 * with that same element. Any reflective failure is wrapped in
	 * NewInstanceEntregadorRuntimeException and ends the loop, including a constructor that
	 * throws, which arrives as InvocationTargetException.
	 */
	private void adicionaEntregador(List<Element> elementos, List<EntregadorResposta> entregadores) {
		for (Element xent : elementos) {
			Constructor<?> c = null;
			try {
				// getConstructor finds only a public constructor with exactly one Element
				// parameter; if there is none, the result is NoSuchMethodException.
				c = Class.forName(xent.attributeValue("classe")).getConstructor(Element.class);
				// A class that is not an EntregadorResposta fails at this cast with a
				// ClassCastException; that exception is not in the catch list, so it propagates
				// unwrapped.
				entregadores.add((EntregadorResposta) c.newInstance(xent));
			} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | InstantiationException | NoSuchMethodException e) {
				throw new NewInstanceEntregadorRuntimeException(e);
			}
		}

	}

	/**
	 * Instantiates each generator through its no-argument constructor, in list order. A class that
	 * is missing or cannot be instantiated is logged at warn and skipped, and the loop goes on
	 * with the rest. A ClassCastException from a class that is not a GeradorRespostas is not
	 * caught.
	 */
	private void adicionaGeradorReposta(List<GeradorRespostas> geradorReposta, List<String> listClasses) {
		for (String nomeClasse : listClasses) {
			try {
				GeradorRespostas gerador = (GeradorRespostas) Class.forName(nomeClasse).newInstance();
				log.debug("Adicionado gerador de respostas: " + nomeClasse);
				geradorReposta.add(gerador);
				// DescartaGeradorRespostas goes into the generator list but not into the
				// recognizer set; every other generator goes into both.
				if(!(gerador instanceof DescartaGeradorRespostas)){
					((Set) reconhecedores).add(gerador);
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				log.warn("Falha na inicializacao do gerador de respostas: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * The configuration file must contain a retorno element, as found by
	 * MotorUtilBureau.getConfigRoot; otherwise the process exits. Beyond the null check the
	 * element is not used, because the pipelines come from the fixed lists in this class.
	 */
	public void iniciar(String nomeArquivoConfiguracao) throws FileNotFoundException, EnfileiramentoException {

		try {

			Element xret = MotorUtilBureau.getConfigRoot(nomeArquivoConfiguracao, "retorno");
			if (xret == null) {
				log.warn("Configuracao nao possui tag <recepcao> na raiz ou em segundo nível: " + nomeArquivoConfiguracao);
				// Terminates the JVM with status 1, so control never returns to the caller.
				System.exit(1);
			}

			// Starts on a new instance rather than this one; both share the static recognizer set.
			// Calling this method again creates another pair of pipelines and adds new generator
			// instances to the set.
			new RetornoMainBureau().iniciar();

		} catch (DocumentException e) {
			// Parse errors from reading the configuration are rethrown unchecked;
			// FileNotFoundException passes out as declared.
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds the XML text by string concatenation and parses it with DocumentHelper.parseText. For
	 * example, a.B and c.D give <entregadores><entregador classe="a.B"/><entregador
	 * classe="c.D"/></entregadores>, a root with two children. An empty list gives a root with no
	 * children, and so no deliverers.
	 */
	private Element criaTagEntregadores(List<String> classes) {
		String parametros = "<entregadores>";
		for (String classe : classes) {
			// Names are inserted without escaping; Java class names cannot contain a quote,
			// ampersand or angle bracket, so the attribute stays well formed.
			parametros = parametros.concat("<entregador classe=\"" + classe + "\"/>");
		}
		parametros = parametros.concat("</entregadores>");

		Document conf;
		try {
			conf = DocumentHelper.parseText(parametros);
			return conf.getRootElement();

		} catch (DocumentException e) {
			// A parse failure is logged only at debug level and falls through to return null.
			log.debug(e.getMessage());
		}

		return null;
	}
	
	/**
	 * Returns the static set itself, so callers see every later addition, and any change a caller
	 * makes affects all other users.
	 */
	public static Set<ReconhecedorMensagemCrua> getReconhecedores(){
		return reconhecedores;
	}
}
