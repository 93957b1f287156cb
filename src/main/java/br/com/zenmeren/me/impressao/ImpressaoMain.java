/*
 * Starts the print module from a dom4j configuration element. iniciar stores the JPA and engine
 * flags and three module-wide switches in static fields. It then builds a ConfigImpressao for each
 * "impressora" child, and montarConfig copies those switches into it. Consumer objects are then
 * constructed per queue and per thread. montarConfig also records, in a shared static map, the
 * printers whose status listener should start. Once all printers are set up, a
 * PrintServiceAttributeListener is attached to each recorded printer that can be found by name.
 * Because the state is static, a later iniciar call overwrites the switches while the listener map
 * keeps growing.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.impressao.NomeAPIImpressao;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoLoteCCe;

import gov.sefaz.util.Impressora;
import gov.sefaz.util.LoggerPrintServiceAttributeListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class ImpressaoMain {
	private static final String TRUE = Boolean.TRUE.toString(); 
	private static final String FALSE = Boolean.FALSE.toString(); 
	private static final Logger LOG = Logger.getLogger(ImpressaoMain.class);
	private static boolean fazerLockPorImpressora = false;
	private static boolean imprimirNaImpressoraPadraoSeImpressoraIndisponivel = true;
	private static boolean descartarMensagemSeImpressoraIndisponivel = false;
	

	private static boolean isJPAIniciado;
	
	private static boolean isMotorImpressao;
	
	/**
	 * Keyed by printer name and holding only true values, so a printer named by several configs is
	 * recorded once.
	 */
	private static final Map<String, Boolean> listenersImpressora = new HashMap<>();
	

	
	/**
	 * With no fila elements only lot and pre-print consumers start, each behind its own flag;
	 * normal, CCe and lot-CCe consumers start only per fila. The selector is written into the one
	 * shared config before each fila's consumers are built, so they are constructed while that
	 * fila's selector is set.
	 */
	private static void iniciarConsumidoresDeImpressao(List<Element> filas,ConfigImpressao config) {
		ServicoImpressaoFacade servicoImpressao;
		ServicoImpressaoFacade servicoImpressaoCCe;
		if(filas.isEmpty()){
			iniciarImpressaoEmLote(config);
			iniciarImpressaoComPreImpressao(config);
		}else{
		 for(Element xfila : filas){
				config.setMessageSelector(xfila.attributeValue("selector"));
				String fila = ImpressaoUtil.determinarFila(xfila.attributeValue("sufixo"));
				String filaCCe = ImpressaoUtil.determinarFilaCCe(xfila.attributeValue("sufixo"));
				
				Integer threads = config.getThreads();
				// Each of the threads iterations builds its own pair of facades, normal and CCe.
				// The consumers constructed here are not kept in any variable.
				for(int i = 0; i < threads; i++){
					servicoImpressao = new ServicoImpressaoFacade(config,isJPAIniciado, isMotorImpressao);
					servicoImpressaoCCe = new ServicoImpressaoFacade(config, isJPAIniciado, isMotorImpressao, true);
					
					// The cache choice covers only the normal queue; the CCe consumer is built the
					// same way either way.
					if(config.isUsarCache()){
						LOG.info("Cache de impressoes ativado");
						LOG.debug("Instanciando consumidor de impressao com cache para a fila " + fila);
						new ImpressaoXmlLocalCache(fila, servicoImpressao, config);
					}else{
						LOG.debug("Instanciando consumidor de impressao para a fila " + fila);
						new ConsumidorImpressao(fila, servicoImpressao, config);
					}
					new ConsumidorImpressaoCCe(filaCCe, servicoImpressaoCCe, config);
					LOG.info("Selector: " + config.getMessageSelector());
				}
				// These run once per fila element, so two fila elements with lot printing on
				// construct twice threads lot consumers on the same queue name.
				iniciarImpressaoEmLote(config);
				iniciarImpressaoEmLoteComCCe(config);
				iniciarImpressaoComPreImpressao(config);
			}
		}		
	}
	
	/**
	 * All lot consumers share one ServicoImpressaoLote; threads here may be the dame "threads"
	 * value set in configurarPropriedadesImpressaoEmLote.
	 */
	private static void iniciarImpressaoEmLote(ConfigImpressao config){	
				
		if(config.isImpressoraEmLote()){
			ServicoImpressaoLote servicoLoteImp = new ServicoImpressaoLote(config);
			for(int i = 0; i < config.getThreads(); i++){
				new ConsumidorLoteImpressao("oobj_nfe_impressao_lote", servicoLoteImp, config);
			}
			return;
		}
	}
	
	
	private static void iniciarImpressaoComPreImpressao(ConfigImpressao config) {
		if(config.isImpressaoComPreImpressao()){
			// The cache path needs both the flag and a non-blank directory. Each cached consumer
			// builds its own service, while the uncached path shares one service across all
			// consumers.
			if(config.isUsarCachePreImpressao() && StringUtils.isNotBlank(config.getLocalCacheDiretorioPreImpressao())) {
				for(int i = 0; i < config.getThreads(); i++){
					new ImpressaoComPreImpressaoLocalCache("oobj_nfe_pre_impressao", isJPAIniciado, isMotorImpressao, config);
				}
				return;
			}else {
				ServicoImpressaoComPreImpressao servicoLoteImp = new ServicoImpressaoComPreImpressao(config, isJPAIniciado, isMotorImpressao);
				for(int i = 0; i < config.getThreads(); i++){
					new ConsumidorImpressaoComPreImpressao("oobj_nfe_pre_impressao", servicoLoteImp, config);
				}
				return;
			}
		}
	}
	
	/**
	 * Same as iniciarImpressaoEmLote, but for the CCe lot queue with a ServicoImpressaoLoteCCe.
	 */
	private static void iniciarImpressaoEmLoteComCCe(ConfigImpressao config){	
				
		if(config.isImpressoraEmLote()){
			ServicoImpressaoLoteCCe servicoLoteImp = new ServicoImpressaoLoteCCe(config);
			for(int i = 0; i < config.getThreads(); i++){
				new ConsumidorLoteImpressaoCCe("oobj_nfe_impressao_lote_cce", servicoLoteImp, config);
			}
			return;
		}
	}

	/**
	 * Order matters: the switches must be read before iniciarImpressora so montarConfig copies
	 * their current values, and listeners are attached only after every printer has been recorded.
	 */
	public static void iniciar(Element xImpressao, boolean isJPAIniciado, boolean isMotorImpressao){
		LOG.info("Iniciando Modulo Impressao");
		ImpressaoMain.isJPAIniciado = isJPAIniciado;
		ImpressaoMain.isMotorImpressao = isMotorImpressao;
		initFazerLockPorImpressora(xImpressao);
		initImprimirNaImpressoraPadraoSeImpressoraIndisponivel(xImpressao);
		initDescartarMensagemSeImpressoraIndisponivel(xImpressao);
		
		List<Element> impressoras = xImpressao.elements("impressora");
		for(Element ximpressora : impressoras){
			iniciarImpressora(ximpressora);
		}	
		checarNecessidadeAdicaoPrintServiceAttributeListener();
		LOG.info("Modulo Impressao inicializado");
	}
	
	public static void iniciar(Element ximpressao){
		// Shorthand for a start with JPA already started and not running as the print engine.
		iniciar(ximpressao, true, false);
	}

	private static void initFazerLockPorImpressora(Element ximpressao){
		// The default applies only when the attribute is absent; any present value other than
		// "true", in any case, gives false.
		fazerLockPorImpressora = Boolean.parseBoolean(ximpressao.attributeValue("fazerLockPorImpressora", FALSE));
		LOG.info("Modulo impressao configurado para fazer lock por impressora? R: " + (fazerLockPorImpressora ? "Sim" : "Nao"));
	}
	
	private static void initImprimirNaImpressoraPadraoSeImpressoraIndisponivel(Element ximpressao){
		// Defaults to true when absent, but a present value that is empty or not "true" turns it
		// off.
		imprimirNaImpressoraPadraoSeImpressoraIndisponivel = Boolean.parseBoolean(ximpressao.attributeValue("imprimirNaImpressoraPadraoSeImpressoraIndisponivel", TRUE));
		LOG.info("Modulo impressao configurado para imprimir na impressora padrao se impressora estiver indisponivel? R: " +
				(imprimirNaImpressoraPadraoSeImpressoraIndisponivel ? "Sim" : "Nao"));
	}
	
	private static void initDescartarMensagemSeImpressoraIndisponivel(Element ximpressao){
		descartarMensagemSeImpressoraIndisponivel = Boolean.parseBoolean(ximpressao.attributeValue("descartarMensagemSeImpressoraIndisponivel", FALSE));
		LOG.info("Modulo impressao configurado para descartar mensagem se impressora estiver indisponivel? R: " +
				(descartarMensagemSeImpressoraIndisponivel ? "Sim" : "Nao"));
	}

	/**
	 * Requires a "dame" child carrying a "dame" attribute, since both are used without a check.
	 * Numeric attributes that do not parse throw NumberFormatException out of this method.
	 */
	public static ConfigImpressao montarConfig(Element ximpressora){
		ConfigImpressao config = new ConfigImpressao();
		/* Caso o valor de atualizarStatusImpressao não seja informado nas  
		 * configurações, será atribuido o valor true. */
		String atualizarStatusImpressaoString = ximpressora.attributeValue("atualizarStatusImpressao", TRUE);
		// A present but blank attribute keeps the true default instead of parsing as false.
		boolean atualizarStatusImpressao = true;
		if(StringUtils.isNotBlank(atualizarStatusImpressaoString)){
			atualizarStatusImpressao = Boolean.parseBoolean(atualizarStatusImpressaoString);
		}
		config.setAtualizarStatusImpressao(atualizarStatusImpressao);

		String filaIdleManagerEnabled = ximpressora.attributeValue("filaIdleManagerEnabled");
		if(StringUtils.isNotBlank(filaIdleManagerEnabled)){
			config.setFilaIdleManagerEnabled(Boolean.parseBoolean(filaIdleManagerEnabled.toLowerCase()));
		}
		
		// timeToSleep and sleepingTime are read only when the idle manager is enabled; otherwise
		// the config keeps its own values.
		if(config.getFilaIdleManagerEnabled()) {
			String timeToSleep = ximpressora.attributeValue("timeToSleep");
			if(StringUtils.isNotBlank(timeToSleep)){
				config.setTimeToSleep(Integer.parseInt(timeToSleep));
			}
			
			String sleepingTime = ximpressora.attributeValue("sleepingTime");
			if(StringUtils.isNotBlank(sleepingTime)){
				config.setSleepingTime(Long.parseLong(sleepingTime));
			}
		}
		
		boolean localCache = Boolean.parseBoolean(ximpressora.attributeValue("localCache"));
		// Only turns the cache on; an absent or false attribute leaves the config as it was.
		if(localCache){
			config.setUsarCache(true);
		}
		
		String tentativas = ximpressora.attributeValue("localCacheTentativas");
		// isNotEmpty lets a spaces-only value reach parseInt, which throws. A value of "0" makes
		// pre-print cache names carry a counter that deletes the file on the first retry.
		if(StringUtils.isNotEmpty(tentativas)) {
			config.setLocalCacheTentativas(Integer.parseInt(tentativas));
		}
		
		String localCacheDiretorio = ximpressora.attributeValue("localCacheDiretorio");
		if(StringUtils.isNotBlank(localCacheDiretorio)){
			config.setLocalCacheDiretorio(localCacheDiretorio);
		}
		
		// Defaults to one thread; replaced later by the dame "threads" value when lot printing is
		// on.
		int qtdeThreads = Integer.parseInt(ximpressora.attributeValue("threads", "1"));
		config.setThreads(qtdeThreads);
		
		// The "0" default covers only an absent attribute; a present blank one skips the setter.
		String timeBetweenConsumption = ximpressora.attributeValue("minTimeBetweenConsumption", "0");
		if(StringUtils.isNotBlank(timeBetweenConsumption)){
			config.setMinTimeBetweenConsumption(Long.parseLong(timeBetweenConsumption));
		}
		
		boolean utilizarImplementacaoJasperParaImpressao = Boolean.parseBoolean(ximpressora.attributeValue("utilizarImplementacaoJasperParaImpressao", TRUE));
		config.setUtilizarImplementacaoJasperParaImpressao(utilizarImplementacaoJasperParaImpressao);
		// Copies the module-wide switches read in iniciar, so they must already be set.
		config.setFazerLockPorImpressora(fazerLockPorImpressora);
		config.setImprimirNaImpressoraPadraoSeImpressoraIndisponivel(imprimirNaImpressoraPadraoSeImpressoraIndisponivel);
		config.setDescartarMensagemSeImpressoraIndisponivel(descartarMensagemSeImpressoraIndisponivel);
		// Printers are set before the listener mapping below, which reads the normal and
		// contingency printers from the config.
		montarConfigImpressora(ximpressora, config);
		Element xdame = ximpressora.element("dame"); 
		config.setDame(null, new File(xdame.attributeValue("dame")));

		if(StringUtils.isNotBlank(xdame.attributeValue("subdame"))) {
			config.setSubdame(null, new File(xdame.attributeValue("subdame")));
		}

		Attribute xlogoPadrao = xdame.attribute("logoPadrao");
		if(xlogoPadrao != null && StringUtils.isNotBlank(xlogoPadrao.getValue())){
			config.setLogoPadrao(new File(xlogoPadrao.getValue()));
		}
		
		Attribute xdirLogos = xdame.attribute("dirLogos");
		if(xdirLogos != null && StringUtils.isNotBlank(xdirLogos.getValue())){
			config.setDirLogos(new File(xdirLogos.getValue()));
		}
		
		Attribute xpastaPdf = xdame.attribute("pastaPdf");
		if(xpastaPdf != null && StringUtils.isNotBlank(xpastaPdf.getValue())){
			config.setSalvarDame(true);
			config.setPastaDame(new File(xpastaPdf.getValue()));
		}
		
		Attribute xdocsAdicionais = xdame.attribute("imprimirDocsAdicionais");
		if(xdocsAdicionais != null && StringUtils.isNotBlank(xdocsAdicionais.getValue())) {
			// Only the literal "false", in any case, disables additional documents; any other
			// value keeps the config as it was.
			if(xdocsAdicionais.getValue().equalsIgnoreCase(FALSE)) {
				config.setImprimirDocumentosAdicionais(false);	
			}			
		}
		
		Attribute ximprimirDocUnico = xdame.attribute("imprimirEmDocumentoUnico");
		if (ximprimirDocUnico != null && StringUtils.isNotBlank(ximprimirDocUnico.getValue())){
			// Only the literal "true", in any case, enables single-document printing.
			if(ximprimirDocUnico.getValue().equalsIgnoreCase(TRUE)) {
				config.setImprimirEmDocumentoUnico(true);
			}
		}
		
		Attribute xboletoClass = xdame.attribute("boletoClass");
		if(xboletoClass != null && StringUtils.isNotBlank(xboletoClass.getValue())){
			config.setClassBoleto(xboletoClass.getValue());
		}
		
		Attribute xboletoPathLogo = xdame.attribute("boletoPathLogo");
		if(xboletoPathLogo != null && StringUtils.isNotBlank(xboletoPathLogo.getValue())){
			config.setPathLogoBoleto(xboletoPathLogo.getValue());
		}
		
		Attribute xboletoPathJasper = xdame.attribute("boletoPathJasper");
		if(xboletoPathJasper != null && StringUtils.isNotBlank(xboletoPathJasper.getValue())){
			config.setPathJasperBoleto(xboletoPathJasper.getValue());
		}
		
		Attribute xpathJasperBoletoBrasal = xdame.attribute("pathJasperBoletoBrasal");
		if(xpathJasperBoletoBrasal != null && StringUtils.isNotBlank(xpathJasperBoletoBrasal.getValue())) {
			config.setPathJasperBoletoBrasal(xpathJasperBoletoBrasal.getValue());
		}
		
		Attribute xboletoPathImgAdicional = xdame.attribute("boletoPathImgAdicional");
		if(xboletoPathImgAdicional != null && StringUtils.isNotBlank(xboletoPathImgAdicional.getValue())) {
			config.setPathImgAdicionalBoleto(xboletoPathImgAdicional.getValue());
		}
		
		Attribute xInformativoBoleto = xdame.attribute("informativoBoleto");
		if(xInformativoBoleto != null && StringUtils.isNotBlank(xInformativoBoleto.getValue())) {
			config.setInformativoBoleto(xInformativoBoleto.getValue());
		}
		
		// Lot settings come from the dame element, except impressaoEmLote, which is read from its
		// parent, the impressora element.
		configurarPropriedadesImpressaoEmLote(config, xdame);
		mapearInicializacaoListenerDaImpressora(config.getImpressoraNormal());
		mapearInicializacaoListenerDaImpressora(config.getImpressoraContingencia());
		configurarPropriedadeImpressaoComPreImpressao(config, ximpressora);
		
		return config;
	}
	
	private static void configurarPropriedadesImpressaoEmLote(ConfigImpressao config, Element xdame){
		boolean impressoraEmLote = Boolean.parseBoolean(xdame.getParent().attributeValue("impressaoEmLote", FALSE));
		if(impressoraEmLote){
			config.setImpressoraEmLote(true);
			boolean usarApiCustomizada = Boolean.parseBoolean(xdame.attributeValue("utilizarAPICustomizada", FALSE));
			config.setUtilizarAPICustomizada(usarApiCustomizada);
			boolean salvarPdf = Boolean.parseBoolean(xdame.attributeValue("salvarPdf", FALSE));
			config.setSalvarPdfImpressaoLote(salvarPdf);
			
			// Without the custom API the choice is always JAVA_DEFAULT. With it, a blank value
			// gives PDFBOX and any other value goes to valueOf, which throws for an unknown name;
			// e.g. utilizarAPICustomizada="true" api="" gives PDFBOX.
			String api = xdame.attributeValue("api", NomeAPIImpressao.JAVA_DEFAULT.name());
			if(!usarApiCustomizada){
				config.setApi(NomeAPIImpressao.JAVA_DEFAULT);
			}else if(StringUtils.isBlank(api)){
				config.setApi(NomeAPIImpressao.PDFBOX);
			}else{
				config.setApi(NomeAPIImpressao.valueOf(api));
			}
			
			String numThreads = xdame.attributeValue("threads", "1");
			// Non-numeric values fall back to one thread; the result overwrites the
			// impressora-level threads set earlier.
			int threads = NumberUtils.isNumber(numThreads) ? Integer.parseInt(numThreads) : 1; 
			config.setThreads(threads);
			
			String pdfLimite = xdame.attributeValue("pdfLimite", "100");
			// Non-numeric values fall back to a limit of 100.
			int limite = NumberUtils.isNumber(pdfLimite) ? Integer.parseInt(pdfLimite) : 100; 
			config.setPDFLimite(limite);
		}
	}

	private static void iniciarImpressora(Element ximpressora){
		ConfigImpressao config = montarConfig(ximpressora);
		
        // A missing filas element leaves the list empty, which takes the no-fila branch of
        // iniciarConsumidoresDeImpressao.
        List<Element> filaList = new ArrayList<Element>();
        Element filas = ximpressora.element("filas");
        if (filas != null){
			filaList = filas.elements("fila");        	
        }
		iniciarConsumidoresDeImpressao(filaList, config);
	}
	
	private static void montarConfigImpressora(Element ximpressora, ConfigImpressao config) {
		if (null == config) {
			LOG.warn("Objeto de configuracao da impressao esta nulo. As configuracoes da impressora nao serao montadas.");
			return;
		}
		
		List<Element> lista = ximpressora.elements("imp");
		// Each "imp" child is handed to setImpressora in document order.
		for (Element ximp : lista) {
			config.setImpressora(ximp);
		}
	}
	private static void mapearInicializacaoListenerDaImpressora(ConfigImpressora configImpressao) {
		final String nomeImpressora = configImpressao.getNomeImpressora();
		// A null or false flag records nothing, so the map only gains entries, never loses them.
		boolean isInicializar = BooleanUtils.toBoolean(configImpressao.isIniciarListener());
		
		if (isInicializar) {
			listenersImpressora.put(nomeImpressora, true); 
		}
	}
	
	private static void checarNecessidadeAdicaoPrintServiceAttributeListener() {
		for(Map.Entry<String, Boolean> entry : listenersImpressora.entrySet()) {
			boolean deveIniciarListener =
					BooleanUtils.toBoolean(entry.getValue());
			// Every stored value is true, so this attaches a listener for each recorded printer
			// name.
			if (deveIniciarListener) {
				adicionarPrintServiceAttributeListenerAImpressora(entry.getKey());
			}
		}
	}
	
	private static void adicionarPrintServiceAttributeListenerAImpressora(String nomeImpressora) {
		LOG.info("Inicializando instanciacao de listener para impressora " + nomeImpressora);
		// The printer is looked up by name; when none is found, only a log line is written.
		final Impressora imp = Impressora.getImpressora(nomeImpressora);
		if (null != imp) {
			LOG.info("Adicionando listener de mudanca de status para a impressora " + nomeImpressora);
			imp.addPrintServiceAttributeListener(new LoggerPrintServiceAttributeListener());
		} else {
			LOG.info("Adicao de listener para impressora " + nomeImpressora + " nao foi realizada pois a impressora nao foi localizada"); 
		}
	}
	
	private static void configurarPropriedadeImpressaoComPreImpressao(ConfigImpressao config, Element xImpressora){	
		
		Element preImpressao = xImpressora.element("preImpressao");
		
		// Without a preImpressao child no pre-print setting is touched. With one, portaImpressora
		// must be numeric, and dadpre, subdadpre, daColeta, daResumoColeta and daVenda must be
		// present, since new File rejects null.
		if(preImpressao != null) {
			config.setImpressaoComPreImpressao(Boolean.parseBoolean(preImpressao.attributeValue("ativo", FALSE)));
			config.setDadpre(new File(preImpressao.attributeValue("dadpre")));
			config.setSubdadpre(new File(preImpressao.attributeValue("subdadpre")));	
			config.setEnderecoImpressora(preImpressao.attributeValue("enderecoImpressora"));
			config.setPortaImpressora(Integer.parseInt(preImpressao.attributeValue("portaImpressora")));
			config.setTesteImpressaoPreImpressao(Boolean.parseBoolean(preImpressao.attributeValue("testePreImpressao", FALSE)));
			config.setUsarCachePreImpressao(Boolean.parseBoolean(preImpressao.attributeValue("localCache", FALSE)));
			// May be null; iniciarImpressaoComPreImpressao then uses the uncached consumers even
			// when localCache is true.
			config.setLocalCacheDiretorioPreImpressao(preImpressao.attributeValue("localCacheDiretorio"));
			config.setDaColeta(new File(preImpressao.attributeValue("daColeta")));
			config.setDaResumoColeta(new File(preImpressao.attributeValue("daResumoColeta")));
			config.setDaVenda(new File(preImpressao.attributeValue("daVenda")));
		}
	}
}
