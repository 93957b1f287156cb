/*
 * Holds an EnviNFe XML template read once, either from a classpath resource or from a UTF-8 file,
 * and parsed with XmlBeans at construction. Each getSeedDocument call returns a separate copy, so
 * a caller can fill one document without changing the template used by later calls. A parse
 * failure becomes a RuntimeException that names the source path.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.XmlException;

public class NFeSeedFileProvider {

	private final static String CHARSET_ARQUIVO = "UTF-8";
	
	private String conteudoSemente;
	private String caminhoOrigemArquivo;
	private EnviNFeDocument enviDocument;
	
	public NFeSeedFileProvider(String caminhoRelativoSeed) throws IOException {
		this.conteudoSemente = Arquivo.lerResourceRelativoClasspathString(caminhoRelativoSeed);
		this.caminhoOrigemArquivo = caminhoRelativoSeed;
		parseDocument();
	}

	public NFeSeedFileProvider(File seedFile) {
		this.conteudoSemente = Arquivo.getConteudos(seedFile, CHARSET_ARQUIVO);
		this.caminhoOrigemArquivo = seedFile.getPath();
		parseDocument();
	}

	private void parseDocument() {
		try {
			enviDocument = EnviNFeDocument.Factory.parse(conteudoSemente);
		}
		catch(XmlException e) {
			throw new RuntimeException("Falha ao carregar ou converter o arquivo semente no caminho: " + caminhoOrigemArquivo, e);
		}
	}

	public EnviNFeDocument getSeedDocument() {
		
		if (enviDocument == null) {
			parseDocument();
		}
		
		// XmlBeans copy() makes a deep copy, which keeps the cached template unchanged.
		return (EnviNFeDocument)enviDocument.copy();
	}
}
