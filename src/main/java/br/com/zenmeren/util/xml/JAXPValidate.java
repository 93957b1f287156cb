package br.com.zenmeren.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validacao de XML contra schemas XSD. Cada schema e compilado uma vez e guardado.
 */
public class JAXPValidate {

	private static final JAXPValidate INSTANCE = new JAXPValidate();

	/**
	 * Keyed by the URL's external form. Concurrent first calls may both compile the schema, and
	 * the last put wins.
	 */
	private final Map<String, Schema> schemas = new ConcurrentHashMap<String, Schema>();

	private JAXPValidate() {
	}

	public static JAXPValidate getInstance() {
		return INSTANCE;
	}

	private Schema getSchema(URL urlSchema) throws SAXException, IOException {
		if (urlSchema == null) {
			// A null URL is reported as an IOException, the same type as an unreadable schema.
			throw new IOException("Schema nao encontrado");
		}
		String chave = urlSchema.toExternalForm();
		Schema schema = schemas.get(chave);
		if (schema == null) {
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(urlSchema);
			schemas.put(chave, schema);
		}
		return schema;
	}

	/**
	 * Valida o XML, parando no primeiro erro.
	 *
	 * @param errosIgnorados erros cuja mensagem contenha um destes textos nao reprovam o XML
	 * @throws SAXException com a mensagem do erro de validacao
	 */
	public void validateSchema(URL urlSchema, String xml, String[] errosIgnorados) throws SAXException, IOException {
		// This overload stops at the first error that is not ignored.
		validateSchema(urlSchema, xml, false, errosIgnorados);
	}

	/**
	 * @param todosErros true para juntar na excecao as mensagens de todos os erros em vez de parar no primeiro
	 */
	public void validateSchema(URL urlSchema, String xml, boolean todosErros) throws SAXException, IOException {
		validateSchema(urlSchema, xml, todosErros, new String[0]);
	}

	public void validateSchema(File schema, String xml, boolean todosErros) throws SAXException, IOException {
		// Goes through the URL form, so a File and its URL share one cached schema.
		validateSchema(schema.toURI().toURL(), xml, todosErros);
	}

	public void validateSchema(URL urlSchema, String xml, boolean todosErros, final String[] errosIgnorados)
			throws SAXException, IOException {
		Validator validator = getSchema(urlSchema).newValidator();
		final List<String> erros = new ArrayList<String>();
		final boolean pararNoPrimeiro = !todosErros;
		validator.setErrorHandler(new ErrorHandler() {

			// Warnings never fail validation.
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) throws SAXException {
				registrar(e);
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}

			private void registrar(SAXParseException e) throws SAXException {
				if (errosIgnorados != null) {
					for (String ignorado : errosIgnorados) {
						// Matching is by substring. An error with a null message can never be
						// ignored.
						if (e.getMessage() != null && e.getMessage().contains(ignorado)) {
							return;
						}
					}
				}
				if (pararNoPrimeiro) {
					// Thrown from the handler, so validate aborts and the caller gets this
					// SAXParseException itself.
					throw e;
				}
				// Collected errors are reported after validate returns, joined by newlines.
				erros.add(e.getMessage());
			}
		});
		validator.validate(new StreamSource(new StringReader(xml)));
		if (!erros.isEmpty()) {
			throw new SAXException(String.join("\n", erros));
		}
	}
}
