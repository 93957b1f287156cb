/*
 * Parses a full NF-e process XML and splits it into two views built once in the constructor: the
 * note itself and its authorization protocol. The note is copied into a fresh standalone NF-e
 * document before being wrapped, and the protocol wraps the infProt block of protNFe.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.me.entidade.ProcNFe;
import br.com.zenmeren.me.entidade.Prot;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.NfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcNFe_1_10 implements ProcNFe {
	private NfeProcDocument procDocument;
	private MensagemEletronicaXmlNfe mensagemEletronicaXml;
	private Prot prot;

	public EProcNFe_1_10(final String xmlProc) throws XbeanParseException {
		super();

		try {
			
			// setDocumentType tells XmlBeans to parse the text as an NfeProcDocument.
			this.procDocument = NfeProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(NfeProcDocument.type));
			
			NFeDocument nfedocument = NFeDocument.Factory.newInstance();
			
			nfedocument.setNFe(this.procDocument.getNfeProc().getNFe());
			
			this.mensagemEletronicaXml = ENFeXbean_1_10.newInstance( nfedocument , null);
			
			this.prot = new EProtNFe_1_10(this.procDocument.getNfeProc().getProtNFe().getInfProt());
			
		} catch (XmlException e) {
			// Parse failures are rethrown as XbeanParseException naming this class, with the
			// XmlException kept as the cause.
			throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcNFe_1_10.class.getName()), e);
		}
	}

	public NfeProcDocument getXmlObject() {

		return this.procDocument;
	}

	public MensagemEletronicaXmlNfe getDFe() {

		return this.mensagemEletronicaXml;
	}

	public Prot getProt() {

		return this.prot;
	}

}
