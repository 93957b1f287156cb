/*
 * Starts the reply module from its XML config. It reads the queues to consume, or a single default
 * queue when "filas" is absent, builds generators through a no-arg constructor and deliverers
 * through a constructor taking their Element, and joins them in a RespostaService. It then creates
 * as many ConsumidorRespostasLote as the "threads" element asks for. Every generator that is not a
 * discarder goes into a static recognizer set that queue and folder deliverers consult. Generators
 * are registered before deliverers are built, so deliverers created here already find them in the
 * set.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

public class RetornoMain {
	
	private static final Logger log = Logger.getLogger(RetornoMain.class);
	
	/**
	 * Static and shared: each iniciar call adds to it and nothing clears it.
	 */
	private static Set<ReconhecedorMensagemCrua> reconhecedores = new HashSet<ReconhecedorMensagemCrua>();
	
	@SuppressWarnings("unchecked")
	public void iniciar(Element xret) throws EnfileiramentoException {
		
		log.info("Iniciando Modulo Retorno");
		
		/*
		 * Elemento "filas" pode ser omitido.
		 */
		Element xfilas = xret.element("filas");
		
		String mecanismoGeral = null;
		
		MotorUtil.FilaInfo[] filas;
		if(xfilas != null) {
			filas = MotorUtil.getFilasSelectorMecanismo(xfilas);
			
			// recebe o nome do mecanismo informado no elemento "filas"
			mecanismoGeral = xfilas.attributeValue("mecanismo");
			
		} else {
			// Default: one queue with no selector and no mechanism, and mecanismoGeral stays null.
			filas = new MotorUtil.FilaInfo[] { new MotorUtil.FilaInfo("oobj_nfe_respostas", null, null) };
		}
		
		Element xserv = xret.element("servico");
		
		// "servico" and its "geradores" and "entregadores" children are required; dom4j returns
		// null for a missing element, so the chained call fails.
		List<Element> xgeradores = xserv.element("geradores").elements("gerador");
		List<GeradorRespostas> geradores = new ArrayList<GeradorRespostas>(xgeradores.size());
		for (Element xger : xgeradores) {
			try {
				// The class needs a public no-arg constructor. Config order is the order of
				// consultation, except that RespostaService moves a discarder to the end.
				GeradorRespostas gerador = (GeradorRespostas) Class.forName(xger.attributeValue("classe")).newInstance();
				geradores.add(gerador);
				
				// Add gerador na lista reconhecedores se ele não for do tipo DescartaGeradorRespostas
				if(!(gerador instanceof DescartaGeradorRespostas)) {
					reconhecedores.add(gerador);
				}
				
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		
		@SuppressWarnings("rawtypes")
		List<Element> xentregadores = xserv.element("entregadores").elements("entregador");
		List<EntregadorResposta> entregadores = new ArrayList<EntregadorResposta>(xentregadores.size());
		for (Element xent : xentregadores) {
			try {
				// Each deliverer class needs a public constructor taking Element and receives its
				// own element, from which FilaEntregadorResposta, for example, reads fila/@nome.
				Constructor<?> c = Class.forName(xent.attributeValue("classe")).getConstructor(new Class[] { Element.class });
				entregadores.add((EntregadorResposta) c.newInstance(new Object[] { xent }));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
		
		// inicia o servico
		RespostaService service = new RespostaService(geradores, entregadores);
		
		iniciarThreadsConsumidorRespostas(xret, filas, mecanismoGeral, service);
		
		log.info("Modulo Retorno inicializado");
	}

	private void iniciarThreadsConsumidorRespostas(Element xret, MotorUtil.FilaInfo[] filas,
			String mecanismoGeral, RespostaService service)
			throws EnfileiramentoException {
		
		Element xthreads = xret.element("threads");

		Integer threads;
		try {
			// The text is parsed untrimmed, and a missing element means 1. Math.abs turns "-3"
			// into 3, while "0" creates no consumers.
			threads = xthreads != null ? Integer.parseInt(xthreads.getText()) : 1;
			threads = Math.abs(threads);
			
		} catch(NumberFormatException e) {
			
			// Only reachable when xthreads exists, since the default path does no parsing.
			log.error(String.format("O caracter '%s' presente no atributo 'threads' do m\u00f3dulo 'retorno' n\u00e3o \u00e9 um n\u00famero v\u00e1lido. "
					+ "Assumindo valor default '1'.", xthreads.getText()));
			threads = 1;
		}
		
		if(threads == 1) {
			log.info("Instanciando unica thread de consumo de resposta de lotes.");
		} else {
			log.info("Instanciando "+ threads + " threads de consumo de resposta de lotes.");
		}

		// Inicia as threads
		for (int i = 0; i < threads; i++) {
			// The consumers are not stored; each receives the same queues, mechanism and shared
			// service.
			new ConsumidorRespostasLote(filas, mecanismoGeral, service);
		}
	}

	/**
	 * @param args [0]=path do arquivo de configuracao xml raiz
	 * @throws DocumentException
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException, EnfileiramentoException, DocumentException {
		
		// inicia a fabrica de EntityManager da unidade de persistencia
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		
		if (args != null && args.length > 0) {
			
			// args[0] is the config path; "retorno" is looked up at the root or one level below
			// it.
			Element xret = MotorUtil.getConfigRoot(args[0], "retorno");
			
			if (xret == null) {
				log.warn("Configuracao nao possui tag <retorno> na raiz ou em segundo n\u00edvel: " + args[0]);
				// Exit status 1 when the config has no retorno section.
				System.exit(1);
			}
			RetornoMain r = new RetornoMain();
			r.iniciar(xret);
		} else {
			// Without arguments startup fails with a message-less RuntimeException.
			throw new RuntimeException();
		}
	}

	/**
	 * Returns the live set rather than a copy, so deliverers that hold it see every later
	 * registration.
	 */
	public static Set<ReconhecedorMensagemCrua> getReconhecedores() {
		return reconhecedores;
	}
	
	
}
