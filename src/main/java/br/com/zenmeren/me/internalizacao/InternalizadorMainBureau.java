/*
 * Starts a folder-based internalization service from an XML configuration. The internalizador
 * element names a receptor type, and for pdes a processor class is built reflectively from the
 * processador element. Parameters are read into a PARAMETROS map, and missing working and input
 * folders are filled with defaults. The map and the processor then drive a
 * ProcessadorDiretorioEntradaSaidaDaemon handed to an InfinityThreadPoolExecutor. A
 * ConsumidorMensagemCruaPasta is also created on the pastaRejeitos folder inside the working
 * folder.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.recepcao.ConsumidorMensagemCruaPasta;
import br.com.zenmeren.me.util.MotorUtilBureau;
import br.com.zenmeren.util.thread.InfinityThreadPoolExecutor;

import gov.sefaz.util.pdes.PARAMETROS;
import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.ProcessadorDiretorioEntradaSaidaDaemon;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class InternalizadorMainBureau {
	
	private static Logger log = Logger.getLogger(InternalizadorMainBureau.class);
	
	public enum RECEPTORES {
		PDES("pdes"); 
		
		private final String tipo;
		
		private RECEPTORES(String tipo) {
			this.tipo = tipo;
		}
		
		/**
		 * Matches the exact, case-sensitive tipo string and returns null for unknown values, which
		 * iniciar turns into an exception.
		 */
		public static RECEPTORES fromTipo(String tipo) {
			for (RECEPTORES rec : RECEPTORES.values()) {
				if (rec.tipo.equals(tipo)) return rec;
			}
			return null;
		}
	}
	
	public void iniciar(Element xinter) throws IOException  {
		Element xreceptor = xinter.element("receptor");
		String trec = xreceptor.attributeValue("tipo");
		RECEPTORES rec = RECEPTORES.fromTipo(trec);
		if (rec == null) throw new RuntimeException("Receptor nao reconhecido: " + trec);
		switch (rec) {
		case PDES:
			startPdes(xreceptor);
			break;
		// Reached only if a constant is added to RECEPTORES without a case here.
		default:
			throw new RuntimeException("Erro inesperado: receptor nao mapeado: " + rec.name());
		}
	}
	
	public void startPdes(Element xpdes) throws IOException {
		Element xproc = xpdes.element("processador");
		Attribute atclasse = xproc.attribute("classe");
		String classProc;
		// The class name comes from the classe attribute when present, otherwise from the
		// element's trimmed text.
		if (atclasse == null) classProc = xproc.getTextTrim();
		else classProc = atclasse.getValue();
		ProcessadorCallback processador;
		
		try {
			// The class needs a public constructor taking one Element, which receives the
			// processador element itself; every reflective failure is rethrown unchecked.
			Constructor<?> c = Class.forName(classProc).getConstructor(Element.class);
			processador = (ProcessadorCallback) c.newInstance(xproc);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
		
		Map<PARAMETROS, Object> paramDefault = new HashMap<>();
		List<Element> params = xpdes.element("params").elements("param");
		for (Element param : params) {
			// nome must equal a PARAMETROS constant name exactly or valueOf throws; the values are
			// stored as Strings.
			PARAMETROS p = PARAMETROS.valueOf(param.attributeValue("nome"));
			paramDefault.put(p, param.attributeValue("valor"));
		}
		
		iniciar(processador, paramDefault);
	}
	
	/**
	 * Fills missing folder parameters in the given map itself before starting. With neither folder
	 * set, both get defaults under c:/temp/pdes as File values. With only the input folder, given
	 * as a String, its parent becomes the working folder if it is a writable directory, so
	 * /dados/pdes/entrada gives /dados/pdes. With only the working folder, given as a String, the
	 * input folder becomes its entrada subfolder.
	 */
	public void iniciar(ProcessadorCallback processador, Map<PARAMETROS, Object> paramDefault) throws IOException {
		
		if (paramDefault.get(PARAMETROS.DIRETORIO_TRABALHO) == null) {
			if (paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA) == null) {
				File homeDir = new File("c:/temp/pdes"); 
				paramDefault.put(PARAMETROS.DIRETORIO_TRABALHO, homeDir);
				paramDefault.put(PARAMETROS.DIRETORIO_ENTRADA, new File(homeDir, "entrada"));
			} else {
				// se nao tem o param DIRETORIO_TRABALHO, cria a partir do dir de entrada
				File entrada = new File((String) paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA));
				File p = entrada.getParentFile();
				paramDefault.put(PARAMETROS.DIRETORIO_TRABALHO, 
						p != null && p.isDirectory() && p.canWrite() ? p : new File("c:/temp/pdes"));
				
			}
		} else if (paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA) == null) {
			// usa o caminho padrao de entrada dentro do dir de trabalho
			File entrada = new File((String) paramDefault.get(PARAMETROS.DIRETORIO_TRABALHO), "entrada");
			paramDefault.put(PARAMETROS.DIRETORIO_ENTRADA, entrada);
		}
		
		ProcessadorDiretorioEntradaSaidaDaemon procLote = new ProcessadorDiretorioEntradaSaidaDaemon(processador, paramDefault);
		new InfinityThreadPoolExecutor(procLote, "InternalizadorDeArquivos");
		
		// inicia consumidor de rejeicoes na pasta de rejeitos do dir de trabalho
		Object trabalho = paramDefault.get(PARAMETROS.DIRETORIO_TRABALHO);
		File pastaRejeitos;
		// The working folder is a File when it was defaulted above and a String when it came from
		// the configuration, so both forms are handled.
		if (trabalho instanceof File) {
			pastaRejeitos = new File((File)trabalho, "pastaRejeitos");
		} else {
			pastaRejeitos = new File((String)trabalho, "pastaRejeitos");
		}
		
		new ConsumidorMensagemCruaPasta("oobj_nfe_rejeitos_entrada", pastaRejeitos);
	}
	
	public static void main(String[] args) throws IOException, DocumentException {
		String nome = "config-internalizacao.xml";
		if (args != null && args.length > 0) nome = args[0];
		// Uses config-internalizacao.xml when no argument is given; without an internalizador
		// element the process exits with status 1.
		Element xinter = MotorUtilBureau.getConfigRoot(nome, "internalizador");
		if (xinter == null) {
			log.warn("Configuracao nao possui tag <internalizador> na raiz ou em segundo n\u00edvel: " + nome);
			System.exit(1);
		}
		
		new InternalizadorMainBureau().iniciar(xinter);
	}

}
