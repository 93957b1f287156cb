package br.com.zenmeren.me.compartilhamento.impl.sintra;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.reader.PROC_TYPE;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.inf.portalfiscal.cte2_00.CteProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Extracts the access key from a CT-e authorization XML, either by full schema parse or by plain
 * string lookup when the XML is already validated.
 */
public class EntregadorXmlSintraEnvio {

	/**
	 * Obtem a ChaveAcesso do XML de Autorizacao. Se o Xml veio de uma fonte em que
	 * ele ja foi validado, nao ha a necessidade de se fazer o parse. Apenas
	 * obtemos a string referente a chave de acesso e geramos a ChaveAcesso. Se ele
	 * veio do usuario, se faz o parse, porem ele pode ser heterogeneo. Entao se faz
	 * o process de buscar o elemento chave de acesso de maneira nao segura.
	 * 
	 * @param xmlAutorizacao
	 * @param tipoDoc
	 * @param fazerParse
	 */
	public ChaveAcesso obterChaveAcessoFromXmlAutorizacao(final String xmlAutorizacao, final PROC_TYPE tipoDoc,
			final boolean fazerParse) throws XbeanParseException {
		if (fazerParse) {
			return obterChaveAcessoFromXmlAutorizacaoParse(xmlAutorizacao, tipoDoc);
		}
		// The unparsed path takes the key string as found and pairs it with the version from
		// tipoDoc; no schema check is made on the XML.
		return new ChaveAcesso(ChaveAcessoUtil.getChaveAcessoFromXML(xmlAutorizacao), tipoDoc.getVersaoMe());
	}

	private ChaveAcesso obterChaveAcessoFromXmlAutorizacaoParse(final String xmlAutorizacao, final PROC_TYPE tipoDoc)
			throws XbeanParseException {
		// Only CT-e 1.04 and 2.00 can be parsed; any other PROC_TYPE is rejected with
		// XbeanParseException instead of falling back to the string lookup.
		switch (tipoDoc) {
		case CTE_1_04:
			return getChaveAcessoFromXmlProcCTeV104(xmlAutorizacao);
		case CTE_2_00:
			return getChaveAcessoFromXmlProcCTeV200(xmlAutorizacao);
		default:
			throw new XbeanParseException(
					new StringBuilder("O tipo de documento").append(tipoDoc).append(" nao eh um tipo de documento esperado.").toString());
		}
	}

	/**
	 * Parses against the 2.00 procCTe schema type and reads the key from protCTe/infProt/chCTe; a
	 * parse failure surfaces as IllegalArgumentException, not XbeanParseException.
	 */
	private ChaveAcesso getChaveAcessoFromXmlProcCTeV200(final String xmlAutorizacao) {
		try {
			final br.inf.portalfiscal.cte2_00.CteProcDocument procCTe = CteProcDocument.Factory.parse(xmlAutorizacao,
					new XmlOptions().setDocumentType(CteProcDocument.type));

			return new ChaveAcesso(procCTe.getCteProc().getProtCTe().getInfProt().getChCTe());
		} catch (final XmlException e) {
			throw new IllegalArgumentException("XML procCTe 2.00 nao parseavel!", e);
		}
	}

	/**
	 * Same as the 2.00 reader but bound to the 1.04 schema classes, which share the path to chCTe.
	 */
	private ChaveAcesso getChaveAcessoFromXmlProcCTeV104(final String xmlAutorizacao) {
		try {
			final br.inf.portalfiscal.cte1_04.CteProcDocument procCTe = br.inf.portalfiscal.cte1_04.CteProcDocument.Factory
					.parse(xmlAutorizacao, new XmlOptions().setDocumentType(br.inf.portalfiscal.cte1_04.CteProcDocument.type));

			return new ChaveAcesso(procCTe.getCteProc().getProtCTe().getInfProt().getChCTe());

		} catch (final XmlException e) {
			throw new IllegalArgumentException("XML procCTe 1.04 nao parseavel!", e);
		}
	}

}
