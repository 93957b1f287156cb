package br.com.zenmeren.me.util;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Classe responsavel por ler o arquivo XML do sistema (na subida) e fazer o
 * <i>Eager Loading</i> do SCHEMA XSD, validando o XML de exemplo.
 * 
 */
public class XsdSchemaEagerLoader implements Runnable {
	private static final Logger LOG = 
			Logger.getLogger(XsdSchemaEagerLoader.class);
	
	private static final String URL_SCHEMA_NFE = 
			"nfe/schemas/sefaz/motor/4.00/enviNFe_v4.00.xsd";

	private static final String NAME_XML_FILE = "enviNFe_4.00.xml";

	private URL schemaUrl = null;
	private String xmlFileContent = null;

	/**
	 * Le o schema XSD e o XML de exemplo que serao usados no carregamento
	 * antecipado.
	 */
	public XsdSchemaEagerLoader() {
		// Any failure leaves a field null, which later makes run() skip loading instead of
		// throwing from the constructor.
		try {
			this.schemaUrl = Arquivo.getURLRelativaClasspath(URL_SCHEMA_NFE);

			final InputStream is = Arquivo.getInputStreamArquivoEmJar(NAME_XML_FILE);

			if (is != null) {
				this.xmlFileContent = Arquivo.getConteudos(is, "UTF-8");
			} else {
				// sem o arquivo nao ha carregamento antecipado; apenas registra
				LOG.error("Nao consegui ler o arquivo XML de dentro "
						+ "do jar: " + NAME_XML_FILE);
			}

		} catch (Exception e) {
			// nao impacta em nada, engole e segue em frente...
			LOG.info("Falha ao ler o schema ou ler o XML de exemplo do disco: ", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		this.eagerLoadSchema();
	}

	/**
	 * Faz o carregamento rapido por EagerLoad do schema.
	 */
	private void eagerLoadSchema() {
		// so carrega se o schema e o XML de exemplo foram lidos
		if ((this.schemaUrl != null) && (this.xmlFileContent != null)) {
			try {
				LOG.info("solicitando carregamento antecipado de schemas XSD...");
				// Validating a sample lot forces the validator to compile and cache the schema, so
				// the first real document is not slowed by it.
				JAXPValidate.getInstance().validateSchema(this.schemaUrl, this.xmlFileContent, new String[0]);
				LOG.info("carregamento antecipado de schemas XSD finalizado!");
				
			} catch (SAXException | IOException e) {
				LOG.debug("Falha inofensiva (nao impacta em nada)", e);
				
			} finally {
				// References are dropped after one attempt so the sample XML can be collected; a
				// second run() only logs an error.
				this.xmlFileContent = null;
				this.schemaUrl = null;
			}
		} else {
			LOG.error("Nao irei iniciar o carregamento antecipado de schemas XSD "
					+ "pois o schema XSD e/ou o arquivo"
					+ "XML estao nulos");
		}
	}

	public String getXmlFileContent() {
		return this.xmlFileContent;
	}

	public URL getSchemaUrl() {
		return this.schemaUrl;
	}
}
