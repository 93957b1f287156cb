package br.com.zenmeren.conversor;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TNFe;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Conversao do lote no XML Oobj (leiaute 1.10) para o lote SEFAZ (enviNFe 1.10). O XML Oobj e o
 * leiaute SEFAZ no namespace Oobj, mais elementos proprios: o tipo de ambiente e de emissao no
 * lote, que passam para a identificacao de cada NF-e, e a lista de e-mails e os boletos, que ficam
 * fora do lote SEFAZ.
 */
public class ConversorLoteXmlOobj {

	private static final Logger LOG = Logger.getLogger(ConversorLoteXmlOobj.class);

	public static final String NAMESPACE_OOBJ = "http://www.zenmeren.com.br/nfe";

	public static final String NAMESPACE_NFE = "http://www.portalfiscal.inf.br/nfe";

	private static final String VERSAO_LOTE = "1.10";

	public EnviNFeDocument converter(String loteOobj) throws XmlException {
		XmlObject oobj = XmlObject.Factory.parse(loteOobj);

		String tpAmb = null;
		String tpEmis = null;
		try (XmlCursor cursor = oobj.newCursor()) {
			// tpAmb and tpEmis are taken only as direct children of the root. They are removed
			// before parsing, since enviNFe has no place for them.
			if (cursor.toFirstChild()) {
				tpAmb = removerFilho(cursor, "tpAmb");
				tpEmis = removerFilho(cursor, "tpEmis");
			}
		}
		// These elements are removed at any depth, but only in the Oobj namespace.
		removerElementos(oobj, "emailCopia");
		removerElementos(oobj, "boletos");

		// The namespace is swapped as plain text, so the URI changes wherever it occurs, text
		// content included.
		String loteNFe = oobj.xmlText().replace(NAMESPACE_OOBJ, NAMESPACE_NFE);
		LOG.debug("parseando lote SEFAZ");
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse(loteNFe,
				new XmlOptions().setDocumentType(EnviNFeDocument.type));
		// The version is always set to 1.10, whatever the input says.
		envi.getEnviNFe().setVersao(VERSAO_LOTE);

		for (TNFe nfe : envi.getEnviNFe().getNFeArray()) {
			TNFe.InfNFe.Ide ide = nfe.getInfNFe().getIde();
			// An NF-e without ide is left as parsed.
			if (ide == null) {
				continue;
			}
			// Values from the lote override those in each NF-e.
			if (tpAmb != null) {
				ide.setTpAmb(TAmb.Enum.forString(tpAmb));
			}
			if (tpEmis != null) {
				ide.setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(tpEmis));
			}
			// cNF is generated only when the NF-e does not already have one.
			if (ide.getCNF() == null) {
				ide.setCNF(gerarCodigoNumerico(nfe.getInfNFe()));
			}
		}
		return envi;
	}

	/**
	 * Codigo numerico (cNF) da chave de acesso de uma NF-e que nao o informou: hash da chave parcial
	 * (leiaute 1.10, chave sem tpEmis).
	 */
	protected String gerarCodigoNumerico(TNFe.InfNFe infNFe) {
		ChaveAcesso chaveParcial = new ChaveAcesso(XmlBeanUtil.montarChaveAcessoParcial(infNFe)).getParcial();
		return XmlBeanUtil.gerarCodigoNumericoHash(chaveParcial, true);
	}

	/**
	 * Remove o filho direto de nome dado do elemento do cursor e devolve o seu texto (null se nao
	 * houver).
	 */
	private static String removerFilho(XmlCursor elemento, String nome) {
		try (XmlCursor filho = elemento.newCursor()) {
			// The child is looked up first in the Oobj namespace, then with no namespace.
			if (!filho.toChild(new QName(NAMESPACE_OOBJ, nome)) && !filho.toChild(nome)) {
				return null;
			}
			String valor = filho.getTextValue().trim();
			filho.removeXml();
			return valor;
		}
	}

	private static void removerElementos(XmlObject documento, String nome) {
		XmlObject[] encontrados = documento.selectPath("declare namespace o='" + NAMESPACE_OOBJ + "' .//o:" + nome);
		for (XmlObject encontrado : encontrados) {
			try (XmlCursor cursor = encontrado.newCursor()) {
				cursor.removeXml();
			}
		}
	}

}
