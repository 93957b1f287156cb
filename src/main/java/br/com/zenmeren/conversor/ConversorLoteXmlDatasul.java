package br.com.zenmeren.conversor;

import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TProtNFe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.xml.sax.SAXException;

/**
 * Conversao do lote XML Datasul (leiaute NF-e 1.10) para o lote SEFAZ (enviNFe). O arquivo Datasul
 * traz as NF-e (elementos NFe, com ou sem o namespace da SEFAZ) dentro do seu cabecalho; as NF-e
 * formam o lote SEFAZ com o id dado, e o cabecalho sem as NF-e e o retorno vazio, ao qual a resposta
 * da SEFAZ e acrescentada para gerar o retorno ao Datasul.
 */
public class ConversorLoteXmlDatasul {

	private static final Logger LOG = Logger.getLogger(ConversorLoteXmlDatasul.class);

	public static final String NAMESPACE_NFE = "http://www.portalfiscal.inf.br/nfe";

	private final String xml;

	private final long idLote;

	private List<String> errosSchema;

	public ConversorLoteXmlDatasul() {
		this(null, 0L);
	}

	public ConversorLoteXmlDatasul(String xml, long idLote) {
		this.xml = xml;
		this.idLote = idLote;
	}

	/** A versao do leiaute do lote SEFAZ. */
	protected String getVersao() {
		return "1.10";
	}

	/** O tipo do documento XMLBeans do lote SEFAZ desta versao. */
	protected SchemaType getTipoLote() {
		return br.inf.portalfiscal.nfe.EnviNFeDocument.type;
	}

	/** Se o lote desta versao tem o indicador de processamento sincrono (indSinc). */
	protected boolean isLoteComIndSinc() {
		return false;
	}

	/**
	 * O lote SEFAZ (enviNFe) com as NF-e do arquivo Datasul, como texto.
	 */
	protected String gerarLoteSefaz() throws DocumentException {
		Document doc = DocumentHelper.parseText(xml);
		Namespace ns = Namespace.get(NAMESPACE_NFE);
		// Every version builds the lote in the NF-e namespace. Only the versao attribute, indSinc
		// and the schema type differ.
		Element envi = DocumentHelper.createElement(QName.get("enviNFe", ns));
		envi.addAttribute("versao", getVersao());
		envi.addElement(QName.get("idLote", ns)).setText(String.valueOf(idLote));
		if (isLoteComIndSinc()) {
			// When present, indSinc is always written as 0.
			envi.addElement(QName.get("indSinc", ns)).setText("0");
		}
		for (Element nfe : buscarNFes(doc.getRootElement())) {
			// Each NFe is cloned, so the parsed Datasul document is left unchanged while the copy
			// is moved into the NF-e namespace.
			Element copia = (Element) nfe.clone();
			trocarNamespace(copia, ns);
			envi.add(copia);
		}
		return envi.asXML();
	}

	/**
	 * This is a depth-first search in document order. It stops descending at an NFe, so an NFe
	 * nested inside another is not collected twice. If the root is NFe, the list holds only the
	 * root.
	 */
	private static List<Element> buscarNFes(Element pai) {
		List<Element> nfes = new ArrayList<Element>();
		if ("NFe".equals(pai.getName())) {
			nfes.add(pai);
			return nfes;
		}
		for (Iterator<?> it = pai.elementIterator(); it.hasNext();) {
			nfes.addAll(buscarNFes((Element) it.next()));
		}
		return nfes;
	}

	/** Coloca no namespace da NF-e o elemento e os filhos que estao sem namespace ou no da NF-e. */
	private static void trocarNamespace(Element e, Namespace ns) {
		String uri = e.getNamespaceURI();
		// Elements in any other namespace keep theirs, but their children are still visited.
		if (StringUtils.isEmpty(uri) || NAMESPACE_NFE.equals(uri)) {
			e.setQName(QName.get(e.getName(), ns));
		}
		for (Iterator<?> it = e.elementIterator(); it.hasNext();) {
			trocarNamespace((Element) it.next(), ns);
		}
	}

	/**
	 * Valida o lote SEFAZ gerado contra o schema oficial da versao. A assinatura, que o motor inclui
	 * depois, nao e exigida aqui.
	 */
	public boolean isSchemaValido() {
		errosSchema = new ArrayList<String>();
		try {
			XmlObject lote = getLoteNFe();
			List<XmlError> erros = new ArrayList<XmlError>();
			lote.validate(new XmlOptions().setErrorListener(erros));
			for (XmlError erro : erros) {
				// Any message containing "Signature" is dropped, because the signature is added
				// after this validation.
				if (!StringUtils.contains(erro.getMessage(), "Signature")) {
					errosSchema.add(erro.getMessage());
				}
			}
		} catch (XmlException e) {
			// A parse failure is recorded as one schema error, so the method returns false instead
			// of throwing.
			errosSchema.add(e.getMessage());
		}
		if (!errosSchema.isEmpty()) {
			LOG.info("Lote Datasul " + idLote + " fora do schema: " + getSchemaErrorDetailMessage());
		}
		return errosSchema.isEmpty();
	}

	public String getSchemaErrorDetailMessage() {
		// Validation runs lazily here if isSchemaValido has not run yet.
		if (errosSchema == null) {
			isSchemaValido();
		}
		return StringUtils.join(errosSchema, "\n");
	}

	/**
	 * O lote SEFAZ (o EnviNFeDocument da versao).
	 */
	public XmlObject getLoteNFe() throws XmlException {
		String lote;
		try {
			lote = gerarLoteSefaz();
		} catch (DocumentException e) {
			throw new XmlException("Arquivo Datasul nao e um XML: " + e.getMessage(), e);
		}
		// Parsing with the version's document type gives a typed object that validate checks
		// against that schema.
		return XmlObject.Factory.parse(lote, new XmlOptions().setDocumentType(getTipoLote()));
	}

	/**
	 * O cabecalho do arquivo Datasul sem as NF-e: o retorno, antes da resposta da SEFAZ.
	 */
	public String gerarRetornoVazio() throws SAXException {
		try {
			Document doc = DocumentHelper.parseText(xml);
			for (Element nfe : buscarNFes(doc.getRootElement())) {
				// An NFe without a parent is the root itself. There is then no header, and the
				// empty return is "".
				if (nfe.getParent() == null) {
					return "";
				}
				nfe.detach();
			}
			return doc.getRootElement().asXML();
		} catch (DocumentException e) {
			throw new SAXException("Arquivo Datasul nao e um XML: " + e.getMessage(), e);
		}
	}

	/**
	 * O retorno ao Datasul do lote deste arquivo: o retorno vazio com a resposta da SEFAZ.
	 */
	public String gerarRetorno(RetConsReciNFeDocument retDoc) throws SAXException {
		return gerarRetorno(retDoc, gerarRetornoVazio(), null);
	}

	/**
	 * O retorno ao Datasul: a resposta da SEFAZ (so o protocolo da chave de acesso, quando dada)
	 * acrescentada ao fim do retorno vazio; sem retorno vazio, a propria resposta.
	 */
	public String gerarRetorno(RetConsReciNFeDocument retDoc, String retornoVazio, String chaveAcesso) {
		// The caller's document is copied so that removing protocols does not change it.
		RetConsReciNFeDocument resposta = (RetConsReciNFeDocument) retDoc.copy();
		if (StringUtils.isNotBlank(chaveAcesso)) {
			TProtNFe[] prots = resposta.getRetConsReciNFe().getProtNFeArray();
			// The loop runs backwards so that removing index i does not shift the indexes still to
			// visit. Protocols without infProt are kept.
			for (int i = prots.length - 1; i >= 0; i--) {
				if (prots[i].getInfProt() != null && !chaveAcesso.equals(prots[i].getInfProt().getChNFe())) {
					resposta.getRetConsReciNFe().removeProtNFe(i);
				}
			}
		}
		String textoResposta = resposta.xmlText();
		// A blank empty return, as when the root was NFe, yields the SEFAZ response alone.
		if (StringUtils.isBlank(retornoVazio)) {
			return textoResposta;
		}
		try {
			Document doc = DocumentHelper.parseText(retornoVazio);
			// The response root becomes the last child of the header root.
			doc.getRootElement().add(DocumentHelper.parseText(textoResposta).getRootElement().detach());
			return doc.getRootElement().asXML();
		} catch (DocumentException e) {
			throw new IllegalArgumentException("Retorno vazio Datasul nao e um XML: " + e.getMessage(), e);
		}
	}
}
