package br.com.zenmeren.xml;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.xml.sax.SAXException;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.exception.PLNaoEncontradoException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

/**
 * Valida um documento contra o schema (pacote de liberacao) da sua versao, procurado no classpath em
 * &lt;modelo&gt;/schemas/sefaz/motor/&lt;versao&gt;/&lt;raiz&gt;_v&lt;versao&gt;.xsd, como os demais schemas do motor.
 */
public class SchemaValidator {

	/**
	 * {1} appears twice: once as the folder and once in the file name.
	 */
	private static final String CAMINHO_SCHEMA = "{0}/schemas/sefaz/motor/{1}/{2}_v{1}.xsd";

	private SchemaValidator() {
	}

	public static void validate(TIPO_DOCUMENTO tipo, VERSAO_ME versao, String xml) throws PLNaoEncontradoException,
			SchemaValidatorException {
		// Stops at the first error and ignores none.
		validate(tipo, versao, xml, null, false);
	}

	/**
	 * @param errosIgnorados erros cuja mensagem contenha um destes textos nao reprovam o XML; pode ser null
	 * @param todosErros junta na excecao todos os erros em vez de parar no primeiro
	 * @throws PLNaoEncontradoException quando nao ha schema para o documento nessa versao
	 * @throws SchemaValidatorException quando o XML nao passa no schema; a causa traz o erro do validador
	 */
	public static void validate(TIPO_DOCUMENTO tipo, VERSAO_ME versao, String xml, String[] errosIgnorados,
			boolean todosErros) throws PLNaoEncontradoException, SchemaValidatorException {
		String raiz = XMLParseUtil.getNomeTagRaiz(xml);
		if (raiz != null && raiz.indexOf(':') >= 0) {
			// Example: nfe:NFe becomes NFe, the name used in the schema file.
			raiz = raiz.substring(raiz.indexOf(':') + 1);
		}
		// Example: folder nfe, version text 4.00 and root NFe give
		// nfe/schemas/sefaz/motor/4.00/NFe_v4.00.xsd. Text with no element leaves raiz null, which
		// is written as "null".
		String caminho = MessageFormat.format(CAMINHO_SCHEMA, getPastaModelo(tipo.getModelo()), versao.getVersao(), raiz);
		URL schema = Arquivo.getURLRelativaClasspath(caminho);
		if (schema == null) {
			throw new PLNaoEncontradoException("Schema nao encontrado para " + tipo.getDescricao() + " versao "
					+ versao.getVersao() + ": " + caminho);
		}
		try {
			JAXPValidate.getInstance().validateSchema(schema, xml, todosErros,
					errosIgnorados == null ? new String[0] : errosIgnorados);
		} catch (SAXException | IOException e) {
			// The message is copied from the validator error, which is kept as the cause.
			throw new SchemaValidatorException(e.getMessage(), e);
		}
	}

	private static String getPastaModelo(MODELO_ME modelo) {
		// Checked in this order. Any model that is not CF-e, CT-e or MDF-e uses the nfe folder.
		if (modelo.isCfe()) {
			return "cfe";
		} else if (modelo.isCte()) {
			return "cte";
		} else if (modelo.isMdfe()) {
			return "mdfe";
		}
		return "nfe";
	}
}
