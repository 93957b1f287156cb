/*
 * Routes each raw message to a queue chosen by the outermost folder of its relative name, reusing
 * the parent's binding and renaming. Queues are created on first use for each folder and kept in a
 * map for the instance's lifetime.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class EnfileiraSubpastaProcessadorCallback extends EnfileiraProcessadorCallback {

    private final String prefixoFila;
    private final Map<String, Enfileirador> enfileiradores = new HashMap<String, Enfileirador>();
    
    public EnfileiraSubpastaProcessadorCallback(UCpfCnpj unidade, String prefixoFila, Map<String, String> padroesRenomeio) throws EnfileiramentoException {
    	super(unidade, padroesRenomeio);
    	this.prefixoFila = prefixoFila;
    }

	public EnfileiraSubpastaProcessadorCallback(Element xproc) throws EnfileiramentoException {
		// The configured queue name becomes the prefix; this path skips the parent's Element
		// constructor, so the include and exclude masks are never read.
		this( getUnidade(xproc), getNomeFila(xproc), getPadroesRenomeio(xproc) );
	}

    /**
     * Retorna a pasta mais externa de um nome do estilo "{pasta1}/{pasta2}...{pastaN}/nome_arquivo",
     * ou seja, {pasta1}. Retorna null se o nome nao tiver pasta.
     */
    public String getFirstSubDirName(String name) {
		// Walks up the parents while keeping the name seen one step earlier: for a/b/x.xml, aux
		// becomes b and then a, and the loop ends returning a; for x.xml the first parent is null,
		// so null is returned.
		File file; 
		file = new File(name);
		String parent = null;
		String aux = null;
		do {
			parent = aux;
			file = file.getParentFile();
			if( file != null ) {
				aux = file.getName();
			}
		} while( file != null );
    	
    	return parent;
    }

    @Override
    protected Enfileirador getEnfileirador(EMensagemCrua msg) {
     	String subpasta = getFirstSubDirName(msg.getMetaMensagem().getNome());
    	Enfileirador enfileirador = enfileiradores.get(subpasta); 
    	if( enfileirador == null ) {
	        synchronized (this) {
	        	enfileirador = enfileiradores.get(subpasta);
	        	if( enfileirador == null ) {
	        		// Names take the form prefix-folder, so prefix fila and folder a give fila-a;
	        		// a name without a folder uses the bare prefix.
	        		enfileirador = new EnfileiradorInsistente( subpasta == null ? prefixoFila : MessageFormat.format("{0}-{1}",prefixoFila, subpasta) );
		            enfileiradores.put(subpasta, enfileirador);
	        	}
	        }
    	}
       	return enfileirador; 
    }
}
