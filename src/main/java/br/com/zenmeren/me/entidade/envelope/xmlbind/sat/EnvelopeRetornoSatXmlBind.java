/*
 * Converts SAT return envelopes between XML text and EEnvelopeRetornoSAT. bind only delegates to
 * the envelope's own bind. unbind parses with DOCTYPE declarations refused, requires a comando
 * child under the root, and copies the text of named child elements into a new envelope. Any
 * DocumentException is logged with the full input XML and rethrown as BindingException.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind.sat;

import br.com.zenmeren.me.entidade.envelope.sat.COMANDO_SAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class EnvelopeRetornoSatXmlBind {

	private static Logger LOGGER = Logger.getLogger(EnvelopeRetornoSatXmlBind.class);

	private EnvelopeRetornoSatXmlBind() {
		super();
	}

	public static String bind(EEnvelopeRetornoSAT env) throws BindingException {
		return env.bind();
	}

	public static EEnvelopeRetornoSAT unbind(String xml) throws BindingException {

		try {
			Document doc = parse(xml);
			Element root = doc.getRootElement();

			// Checked before valueOf, which would throw NullPointerException on null; raising
			// DocumentException sends this case through the catch below. An unknown command name
			// still fails inside valueOf with an IllegalArgumentException that is not caught here.
			if (root.elementText("comando") == null) {
				throw new DocumentException("Falha ao efetuar parse da mensagem, layout do xml nao confere");
			}
			COMANDO_SAT comando = COMANDO_SAT.valueOf(root.elementText("comando"));
			EEnvelopeRetornoSAT retorno = new EEnvelopeRetornoSAT(comando);
			retorno.setChaveConsulta(root.elementText("chaveConsulta"));
			retorno.setCodErroDados(root.elementText("codErroDados"));
			retorno.setCodSAT(root.elementText("codSAT"));
			retorno.setCodSefaz(root.elementText("codSefaz"));
			retorno.setMsgSAT(root.elementText("msgSAT"));
			// The conteudoSEFAZ element fills the conteudoSAT field, and any absent element simply
			// leaves its field null.
			retorno.setConteudoSAT(root.elementText("conteudoSEFAZ"));

			retorno.setCpfcnpj(root.elementText("cpfCnpj"));
			retorno.setNumeroSessao(asLong(root.elementText("numeroSessao")));
			retorno.setAssinaturaQrcode(root.elementText("assinaturaQrCode"));
			retorno.setTimestamp(root.elementText("timestamp"));
			retorno.setValorTotal(root.elementText("valorTotal"));
			retorno.setImpressao(root.elementText("impressao"));
			retorno.setValidacaoPagamento(root.elementText("validacaoPagamento"));

			return retorno;
		} catch (DocumentException e) {
			LOGGER.error(new StringBuilder("Falha ao efetuar parse do documento:").append(xml).toString(), e);
			throw new BindingException(e);
		}
	}

	// Parse sem DOCTYPE para impedir entidades externas
	private static Document parse(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// Refusing DOCTYPE makes any document that declares one fail to parse. A reader that
			// does not support the feature is also reported as DocumentException.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

	/**
	 * Only plain digit strings convert, so "00123" gives 123, while null, empty, "-5" or "1.5"
	 * give null. A digit string beyond the long range makes Long.valueOf throw
	 * NumberFormatException, which is not caught here.
	 */
	private static Long asLong(String valor) {
		if (NumberUtils.isDigits(valor)) {
			return Long.valueOf(valor);
		}
		return null;
	}

}
