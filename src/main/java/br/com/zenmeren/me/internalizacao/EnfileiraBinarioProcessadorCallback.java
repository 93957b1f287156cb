/*
 * Enqueues each file from the input folder as its raw bytes, optionally zipped, instead of as a
 * bound message. It reuses the parent's rename patterns, unit and queue fields, and creates the
 * queue in its constructors, since processar uses the field directly rather than through the lazy
 * getEnfileirador.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import gov.sefaz.util.pdes.RetornoProcessamento;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EnfileiraBinarioProcessadorCallback extends EnfileiraProcessadorCallback {

	private static Logger log = Logger.getLogger( EnfileiraBinarioProcessadorCallback.class );

	private final boolean zipar;
	
	public EnfileiraBinarioProcessadorCallback(Element xproc) throws EnfileiramentoException {
		super(xproc);
		String prop = getProp(xproc, "zipar");
		// Only an arg named zipar whose value is "true", in any letter case, turns zipping on; a
		// missing or blank arg gives false.
		zipar = "true".equalsIgnoreCase(prop);
		synchronized (this) {
		    if( fila == null ) {
		        fila = new EnfileiradorInsistente(getNomeFila(xproc));
		    }
        }
	}

	public EnfileiraBinarioProcessadorCallback(UCpfCnpj unidade, String nomeFila, Map<String, String> padroesRenomeio, boolean zipar) throws EnfileiramentoException {
		super(unidade, nomeFila, padroesRenomeio);
		this.zipar = zipar;
		synchronized (this) {
		    if( fila == null ) {
		        fila = new EnfileiradorInsistente(nomeFila);
		    }
        }
	}

	@Override
	public Collection<RetornoProcessamento> processar(String input, File file, int nivel) throws Exception {
		String nome = determinarNomeArquivo(file, nivel);
		// The first pattern that matches the whole name, in the map's iteration order, rewrites
		// it, and the remaining patterns are skipped.
		for (String padraoEntrada : padroesRenomeio.keySet()) {
			if (nome.matches(padraoEntrada)) {
				nome = nome.replaceAll(padraoEntrada, padroesRenomeio.get(padraoEntrada));
				break;
			}
		}
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("nome", nome);
		if (unidade != null) {
			props.put("unidade", unidade.getNoMask());
		}

		byte[] bytes = Arquivo.toByteArray(file);
		if (zipar) {
		    // The zipped payload is built from the whole file content, with the file's own name
		    // passed alongside.
		    bytes = Arquivo.zip(bytes, 9, file.getName());
		}
		fila.enfileirar(bytes, props);
		log.debug("Arquivo enfileirado: " + nome);
		return null;
	}
}
