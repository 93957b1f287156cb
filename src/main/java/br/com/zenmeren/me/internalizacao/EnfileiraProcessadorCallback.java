/*
 * Turns text read from the input folder into raw-message entities and puts them, bound by
 * MensagemCruaXmlBind, on a message queue. Configuration comes either from constructor arguments
 * or from the processor's dom4j element, through its arg and padraoRenomeio children. processar
 * derives a relative name from the file, and processarInput builds the message, applies the first
 * matching rename pattern and hands it to the queue from getEnfileirador, which subclasses
 * override to route elsewhere. The queue is created on first use and then reused by later calls on
 * the instance, while accept tests files against the configured masks.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.util.ConstantesME;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.RetornoProcessamento;

import java.io.File;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EnfileiraProcessadorCallback implements ProcessadorCallback {

    private static Logger log = Logger.getLogger( EnfileiraProcessadorCallback.class );

    /**
     * Created lazily by getEnfileirador, or in a subclass constructor, and then reused for every
     * message.
     */
    protected Enfileirador fila;
    protected final UCpfCnpj unidade;
    protected final Map<String, String> padroesRenomeio;

    private final String nomeFila;
    /**
     * Both masks are set only by the Element constructor; with the other constructors they stay
     * null and accept lets every regular file through.
     */
    private String excludeMask;
    private String includeMask;
    
    /**
     * Fixes the queue name to the default, the same one getNomeFila falls back to.
     */
    protected EnfileiraProcessadorCallback( UCpfCnpj unidade, Map<String,String> padroesRenomeio ) throws EnfileiramentoException {
        this.unidade = unidade;
        this.padroesRenomeio = padroesRenomeio;
        this.nomeFila = "oobj_nfe_recepcao";
    }
    
    public EnfileiraProcessadorCallback(UCpfCnpj unidade, String nomeFila, Map<String,String> padroesRenomeio ) throws EnfileiramentoException {
        this.unidade = unidade;
        this.nomeFila = nomeFila;
        this.padroesRenomeio = padroesRenomeio;
    }
    
    public EnfileiraProcessadorCallback(Element xproc) throws EnfileiramentoException {
        this( getUnidade(xproc), getNomeFila(xproc), getPadroesRenomeio(xproc) );
        this.excludeMask = getExcludeMask(xproc);
        this.includeMask = getIncludeMask(xproc);
    }

    protected static UCpfCnpj getUnidade(Element xproc) {
        String unidade = getProp(xproc, "unidade");
        return (unidade != null ? new UCpfCnpj(unidade) : null);
    }
    
    protected static String getNomeFila(Element xproc) {
        String nomeFila = getProp(xproc, "nomeFila");
        return (nomeFila != null ? nomeFila : "oobj_nfe_recepcao");
    }

    /**
     * Returns the trimmed value of the first arg child whose name attribute equals propName; a
     * blank or absent value, or no such arg, gives null.
     */
    protected static String getProp(Element xproc, String propName) {
        @SuppressWarnings("unchecked")
        List<Element> args = xproc.elements("arg");
        for (Element arg : args) {
            if (arg != null) {
                if (propName.equals(arg.attributeValue("name"))) {
                    String value = arg.attributeValue("value");
                    return StringUtils.isNotBlank(value) ? value.trim() : null;
                }
            }
        }
        return null;
    }

    /**
     * Each mascaraEntrada is a regex that must match the whole name, and each mascaraRenomeio is
     * its replaceAll replacement, so groups carry over: (.*)\.txt with $1.xml turns a/b.txt into
     * a/b.xml. A repeated mascaraEntrada keeps only the last replacement.
     */
    protected static Map<String, String> getPadroesRenomeio(Element xproc) {
        @SuppressWarnings("unchecked")
        List<Element> plist = xproc.elements("padraoRenomeio");
        Map<String, String> padroesRenomeio = new HashMap<String, String>();
        for (Element xpadrao : plist) {
            String me = xpadrao.attributeValue("mascaraEntrada");
            String mr = xpadrao.attributeValue("mascaraRenomeio");
            padroesRenomeio.put(me, mr);
        }
        return padroesRenomeio;
    }

    @Override
    public Collection<RetornoProcessamento> processar(String input, File file, int nivel) throws Exception {
        // Blank or null input is logged and discarded; it is not bound nor enqueued.
        if( StringUtils.isBlank(input) ) {
            log.error("Mensagem crua com conteudo nulo (vazio) sera descartada e nao sera enfileirada: "+(file != null ? file.getAbsolutePath() : null));
            return null;
        }
        
        String nomeArquivo = determinarNomeArquivo( file, nivel );
        processarInput( input, nomeArquivo );
        return null;
    }

    public void processarInput( String input, String nomeArquivo ) throws EnfileiramentoException, BindingException {
        EMensagemCrua msg = gerarMensagemCrua(input, nomeArquivo, unidade);
        EMetaMensagem meta = msg.getMetaMensagem();
        
        String nome = meta.getNome();
        for( String padraoEntrada : padroesRenomeio.keySet() ) {
            if( nome.matches(padraoEntrada) ) {
                nome = nome.replaceAll(padraoEntrada, padroesRenomeio.get(padraoEntrada));
                break;
            }
        }
        meta.setNome(nome);
        
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("nome", meta.getNome());
        if( unidade != null ) {
            props.put("unidade", unidade.getNoMask());
        }
        // Resolved per message; an override receives the message and may pick a different queue
        // for each one.
        Enfileirador enfileirador = getEnfileirador(msg);
        enfileirador.enfileirar(MensagemCruaXmlBind.bind(msg), props );
        log.info(MessageFormat.format("Arquivo enfileirado (Fila {0}): {1}", enfileirador.getNomeFila(), meta.getNome()));
    }
    
    protected Enfileirador getEnfileirador(EMensagemCrua msg) {
        // Double-checked creation: the outer test skips the lock once the queue exists, and the
        // inner test stops two threads that both saw null from each building a queue.
        if( fila == null ) {
            synchronized (this) {
                if( fila == null ) {
                    log.debug("instanciando enfileirador - inicio");
                    fila = new EnfileiradorInsistente(nomeFila);
                    log.debug("instanciando enfileirador - fim");
                }
            }
        }
        return fila;
    }
    
    public static EMensagemCrua gerarMensagemCrua(String input, String nomeArquivo, UCpfCnpj unidade) {
        // descarta o conteudo a partir do primeiro caractere 0x1a
        int i = input.indexOf( (char)0x1a );
        // A 0x1a at index 0 is not cut, since only a positive index truncates.
        if( i > 0 ) {
            input = input.substring(0, i);
        }
        EMensagemCrua msg = new EMensagemCrua();
        msg.setConteudo(Texto.removerCaracteresControle(input));
        msg.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
        EMetaMensagem meta = new EMetaMensagem();
        meta.setNome(nomeArquivo);
        meta.setTipoEntrega(ConstantesME.ENTREGA.PASTA_SAIDA);
        meta.setUnidade(unidade);
        msg.setMetaMensagem(meta);
        return msg;
    }
    
    /**
     * Prefixes the file name with its nivel nearest parent folders, outermost first: for
     * /in/a/b/x.xml with nivel 2, subdir becomes b/ and then a/b/, giving a/b/x.xml, while nivel 0
     * gives x.xml. nivel must not exceed the number of ancestor folders, or getName is called on a
     * null parent.
     */
    public static String determinarNomeArquivo( File arqOrigem, int nivel ) {
        String subdir = "";
        
        File faux = arqOrigem.getParentFile();
        for( int i=0; i<nivel; i++ ) {
            subdir = faux.getName() + File.separatorChar + subdir;
            faux = faux.getParentFile();
        }
        return subdir + arqOrigem.getName();
    }

    protected static String getExcludeMask(Element xproc) {
        return getProp(xproc, "excludeMask");
    }

    protected static String getIncludeMask(Element xproc) {
        return getProp(xproc, "includeMask");
    }

    /**
     * Accepts regular files only; both masks are regexes that must match the whole absolute path,
     * and an exclude match rejects a file even when include also matches.
     */
    public boolean accept(File pathname) {
        return ( pathname.isFile() &&
                 (excludeMask == null || !pathname.getAbsolutePath().matches(excludeMask)) &&
                 (includeMask == null || pathname.getAbsolutePath().matches(includeMask)) );
    }
}
