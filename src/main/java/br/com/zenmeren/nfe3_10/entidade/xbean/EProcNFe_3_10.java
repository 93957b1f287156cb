/*
 * Parses a version 3.10 nfeProc XML string into its authorized note and its protocol. It copies
 * the note into a standalone NFe document and wraps that through ENFeXbean_3_10. It wraps the
 * protocol's infProt in EProtNFe_3_10. The three getters only return what the constructor built.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.me.entidade.ProcNFe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.nfe3_10.NFeDocument;
import br.inf.portalfiscal.nfe3_10.NfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcNFe_3_10 implements ProcNFe {
	
	private NfeProcDocument procDocument;
	private MensagemEletronicaXmlNfe mensagemEletronicaXml;
	private Prot prot;
	
	public EProcNFe_3_10(String xmlProc) throws XbeanParseException {
		try {
			// Setting the document type makes the parser treat the text as an nfeProc document.
			procDocument = NfeProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(NfeProcDocument.type));
			
			NFeDocument nfedocument = NFeDocument.Factory.newInstance();
			// The note is placed in a new standalone NFe document, so the note wrapper works on a
			// copy, not on procDocument.
			nfedocument.setNFe(procDocument.getNfeProc().getNFe());
			
			mensagemEletronicaXml = ENFeXbean_3_10.newInstance(MODELO_ME.NFE, nfedocument, null);
			
			// A document without protNFe is turned into an XmlException so it takes the same
			// failure path as a parse error.
			if(procDocument == null || procDocument.getNfeProc() == null || procDocument.getNfeProc().getProtNFe() == null)
				throw new XmlException("Falha na estrutura do documento.");
			
			prot = new EProtNFe_3_10(procDocument.getNfeProc().getProtNFe().getInfProt());
		} catch (XmlException e) {
			// Every XmlException, parse or structural, leaves as XbeanParseException naming this
			// class, with the original as cause.
			throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcNFe_3_10.class.getName()), e);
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
