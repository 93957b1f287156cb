/*
 * Parses processed-document XML into three views: the raw NfeProcDocument, a
 * MensagemEletronicaXmlNfe built from the embedded NFe element, and a Prot over the protocol info.
 * All parsing and building happens in the constructor, and the getters only return what it stored.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.me.entidade.ProcNFe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.nfe3_00.NFeDocument;
import br.inf.portalfiscal.nfe3_00.NfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcNFe_3_00 implements ProcNFe {

	private NfeProcDocument procDocument;

	private MensagemEletronicaXmlNfe mensagemEletronicaXml;

	private Prot prot;

	public EProcNFe_3_00(String xmlProc) throws XbeanParseException {
		try {
			// The document-type option makes the parser treat the text as NfeProcDocument's schema
			// type.
			procDocument = NfeProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(NfeProcDocument.type));
			// A new NFeDocument is created to hold the embedded element because
			// ENFeXbean_3_00.newInstance takes a document rather than the bare element.
			NFeDocument nfedocument = NFeDocument.Factory.newInstance();
			nfedocument.setNFe(procDocument.getNfeProc().getNFe());
			this.mensagemEletronicaXml = ENFeXbean_3_00.newInstance(MODELO_ME.NFE, nfedocument, null);
			this.prot = new EProtNFe_3_00(procDocument.getNfeProc().getProtNFe().getInfProt());
		} catch (XmlException e) {
			// Parse failures are rethrown as XbeanParseException naming this class, with the
			// original exception kept as the cause.
			throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcNFe_3_00.class.getName()), e);
		}
	}

	@Override
	public NfeProcDocument getXmlObject() {
		return procDocument;
	}

	@Override
	public MensagemEletronicaXmlNfe getDFe() {
		return mensagemEletronicaXml;
	}

	@Override
	public Prot getProt() {
		return prot;
	}

}
