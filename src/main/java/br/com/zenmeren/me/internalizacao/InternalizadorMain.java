/*
 * Starts the intake module from an XML configuration. main loads the internalizador element,
 * iniciar walks its receptor children, and startPdes builds the configured processor by
 * reflection, reads its folder parameters and thread count, then launches worker threads that all
 * run one shared folder-processing daemon with that processor. Before any of this, loading the
 * class sets up a Hazelcast-backed lock manager. With the first started receptor, a consumer for
 * the rejects folder under the work folder is created once per process, through a static flag
 * shared by all instances.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.lock.LockManagerFacade;
import br.com.zenmeren.lock.LockProvider;
import br.com.zenmeren.me.recepcao.ConsumidorMensagemCruaPasta;
import br.com.zenmeren.me.util.MotorUtil;

import gov.sefaz.util.pdes.PARAMETROS;
import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.ProcessadorDiretorioEntradaSaidaDaemon;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class InternalizadorMain {

    public enum RECEPTORES {
        PDES( "pdes" );
        
        private final String tipo;

        private RECEPTORES(String tipo ) {
            this.tipo = tipo;
        }
        
        /**
         * Exact, case-sensitive match on tipo; an unknown or null tipo gives null, which iniciar
         * turns into an error.
         */
        public static RECEPTORES fromTipo( String tipo ) {
            for( RECEPTORES r : RECEPTORES.values() ) {
                if( r.tipo.equals(tipo) ) {
                    return r;
                }
            }
            return null;
        }
    }

    private static Logger log = Logger.getLogger( InternalizadorMain.class );
    
    /**
     * Holds the Element-taking constructors keyed by class name, so repeated receptors of one
     * class skip the lookup.
     */
    private static Map<String, Constructor<?>> cacheConstructor = new HashMap<String, Constructor<?>>();
    
    private static boolean consumidorRejeitosEntradaIniciado = false;
    
    static {
        LockManagerFacade.createLockManager( LockProvider.HAZELCAST );
    }
    
    public void iniciar( ProcessadorCallback processador, Map<PARAMETROS, Object> paramDefault, int threads ) throws IOException {
        // Fills in missing folders. With neither folder set, both go under a fixed default. With
        // only the input folder, its parent becomes the work folder when it is a writable
        // directory, otherwise the default is used. With only the work folder, the input folder is
        // its entrada subfolder.
        if( paramDefault.get(PARAMETROS.DIRETORIO_TRABALHO) == null ) {
            if( paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA) == null ) {
                File homeDir = new File("c:/temp/pdes");
                paramDefault.put( PARAMETROS.DIRETORIO_TRABALHO, homeDir );
                paramDefault.put( PARAMETROS.DIRETORIO_ENTRADA, new File(homeDir, "entrada") );
            } else {
                // Configured values are Strings from startPdes, hence the casts, while the
                // defaults written here are Files.
                File entrada = new File( (String)paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA) );
                File p = entrada.getParentFile();
                paramDefault.put( PARAMETROS.DIRETORIO_TRABALHO, (p != null && p.isDirectory() && p.canWrite() ? p : new File("c:/temp/pdes")) );
            }
        } else if( paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA) == null ) {
            File entrada = new File( (String)paramDefault.get(PARAMETROS.DIRETORIO_TRABALHO), "entrada" );
            paramDefault.put( PARAMETROS.DIRETORIO_ENTRADA, entrada );
        }
        // One daemon instance serves all threads; each thread runs the same Runnable, so whatever
        // state it keeps is shared among them.
        ProcessadorDiretorioEntradaSaidaDaemon procLote = new ProcessadorDiretorioEntradaSaidaDaemon( processador, paramDefault );
        
        Thread thread;
        // A threads value of zero or less starts no worker, though the rejects consumer below is
        // still created.
        for( int i=0; i<threads; i++ ) {
            thread = new Thread(procLote, "Internalizador-"+i);
            // Non-daemon threads keep the JVM running after main returns.
            thread.setDaemon(false);
            thread.start();
        }
        log.info( "Internalizador iniciado na pasta de entrada: "+paramDefault.get(PARAMETROS.DIRETORIO_ENTRADA) );

        if( !consumidorRejeitosEntradaIniciado ) {
            Object pastaTrabalho = paramDefault.get(PARAMETROS.DIRETORIO_TRABALHO);
            File pastaRejeitos;
            // The work folder is a File when it was filled in above and a String when it was taken
            // from configuration.
            if( pastaTrabalho instanceof File ) {
                pastaRejeitos = new File((File)pastaTrabalho, "pastaRejeitos" );
            } else {
                pastaRejeitos = new File((String)pastaTrabalho, "pastaRejeitos" );
            }
            FactoryUtil.getFactory().create( ConsumidorMensagemCruaPasta.class, new Object[]{ "oobj_nfe_rejeitos_entrada", pastaRejeitos } );
            consumidorRejeitosEntradaIniciado = true;
        }
    }
    
    public void iniciar( Element xinter ) throws IOException {
        log.info("Iniciando Modulo Internalizacao");
        
        @SuppressWarnings("unchecked")
        List<Element> xreceptores = xinter.elements("receptor");
        // Receptors start in document order; an unknown tipo throws and leaves the later receptors
        // unstarted, while the earlier ones keep running.
        for( Element xreceptor : xreceptores ) {
            String trec = xreceptor.attributeValue("tipo");
            RECEPTORES rec = RECEPTORES.fromTipo( trec );
            if( rec != null ) {
                switch (rec) {
                    case PDES:
                        startPdes(xreceptor);
                        break;
                    default:
                        throw new RuntimeException("Erro inesperado: receptor nao mapeado: "+rec.name());
                }
            } else {
                throw new RuntimeException("Receptor nao reconhecido: "+trec);
            }
        }
        log.info("Modulo Internalizacao inicializado");
    }

    public void startPdes(Element xpdes) throws IOException {
        // The class name comes from the classe attribute or, when that is absent, from the trimmed
        // text of processador.
        Element xproc = xpdes.element("processador");
        Attribute atclasse = xproc.attribute("classe");
        String classProc;
        if( atclasse == null ) {
            classProc = xproc.getTextTrim();
        } else {
            classProc = atclasse.getValue();
        }
        ProcessadorCallback processador;
        // Any reflection failure, including an exception thrown inside the processor's
        // constructor, is wrapped in a RuntimeException and aborts startup.
        try {
            Constructor<?> c = cacheConstructor.get(classProc);
            if( c == null ) {
                c = Class.forName(classProc).getConstructor(Element.class);
                cacheConstructor.put(classProc, c);
            }
            
            // Parametros esperados do Construtor do receptor: Element
            processador = (ProcessadorCallback) c.newInstance( xproc );

        } catch (NoSuchMethodException e) {
            throw new RuntimeException( e );
        } catch (ClassNotFoundException e) {
            throw new RuntimeException( e );
        } catch (IllegalAccessException e) {
            throw new RuntimeException( e );
        } catch (InvocationTargetException e) {
            throw new RuntimeException( e );
        } catch (IllegalArgumentException e) {
            throw new RuntimeException( e );
        } catch (InstantiationException e) {
            throw new RuntimeException( e );
        }
        
        Map<PARAMETROS, Object> paramDefault = new HashMap<PARAMETROS, Object>();
        Element params = xpdes.element("params");
        @SuppressWarnings("unchecked")
        List<Element> lparams = params.elements("param");
        for( Element param : lparams ) {
            // Each nome must be the exact name of a PARAMETROS constant, or valueOf throws
            // IllegalArgumentException; values are kept as raw Strings.
            PARAMETROS p = PARAMETROS.valueOf(param.attributeValue("nome"));
            paramDefault.put(p, param.attributeValue("valor") );
        }
        inicializarParametrosDeOrganizacaoDePastas( paramDefault );
        
        String tthreads = xpdes.attributeValue("threads");
        // A blank attribute keeps 1, and an unparsable one logs a warning and keeps 1; threads="4"
        // starts four workers.
        int numThreads = 1;
        if(StringUtils.isNotBlank(tthreads) ){
            try {
                numThreads = Integer.parseInt(tthreads);
            } catch( RuntimeException e ) {
                log.warn( MessageFormat.format("Atributo threads invalido (considerarei 1): \"{0}\": {1}", tthreads, e.getMessage()) );
            }
        }
        iniciar( processador, paramDefault, numThreads );
    }
    
    protected void inicializarParametrosDeOrganizacaoDePastas( Map<PARAMETROS, Object> paramDefault ) {
        // Each organisation flag defaults to Boolean true only when it is absent; a configured
        // value stays as its String.
        if( !paramDefault.containsKey(PARAMETROS.ORGANIZAR_PROCESSADOS)  ) {
            paramDefault.put(PARAMETROS.ORGANIZAR_PROCESSADOS, true);
        }
        if( !paramDefault.containsKey(PARAMETROS.ORGANIZAR_RETORNOCOPIA) ) {
            paramDefault.put(PARAMETROS.ORGANIZAR_RETORNOCOPIA, true);
        }
        if( !paramDefault.containsKey(PARAMETROS.ORGANIZAR_RETORNO)      ) {
            paramDefault.put(PARAMETROS.ORGANIZAR_RETORNO, true);
        }
    }
    
    public static void main(String[] args) throws IOException, DocumentException {
        String nome = "config-internalizacao.xml";
        // The first argument, if any, replaces the default config file name.
        if( args != null && args.length > 0 ) {
            nome = args[0];
        }
        Element xinter = MotorUtil.getConfigRoot(nome, "internalizador");
        if( xinter == null ) {
            log.warn("Configuracao nao possui tag <internalizador> na raiz ou em segundo nivel: "+nome);
            System.exit(1);
        }
        
        new InternalizadorMain().iniciar(xinter);
    }
}
