/*
 * Parses a complete authorized NF-e (nfeProc) XML and splits it into the invoice, wrapped by
 * ENFeXbean_2_00, and its authorization protocol, wrapped by EProtNFe_2_00. All the work happens
 * in the constructor. The getters only return what it built, and getXmlObject exposes the parsed
 * document itself.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.me.entidade.ProcNFe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.nfe2_00.NFeDocument;
import br.inf.portalfiscal.nfe2_00.NfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcNFe_2_00 implements ProcNFe {

	private NfeProcDocument procDocument;
	private MensagemEletronicaXmlNfe mensagemEletronicaXml;
	private Prot prot;

	public EProcNFe_2_00(final String xmlProc) throws XbeanParseException {
		try {
			procDocument = NfeProcDocument.Factory.parse(xmlProc,
					new XmlOptions().setDocumentType(NfeProcDocument.type));

			// The invoice element goes into its own NFeDocument because ENFeXbean_2_00.newInstance
			// takes a document; its second argument is passed as null.
			NFeDocument nfedocument = NFeDocument.Factory.newInstance();
			nfedocument.setNFe(procDocument.getNfeProc().getNFe());

			mensagemEletronicaXml = ENFeXbean_2_00.newInstance(nfedocument, null);
			// An nfeProc without protNFe makes this line throw NullPointerException, which is not
			// wrapped like the XmlException below.
			prot = new EProtNFe_2_00(procDocument.getNfeProc().getProtNFe()
					.getInfProt());
		}
		catch (XmlException e) {
			throw new XbeanParseException(String.format(
					"Falha ao Instanciar %s", EProcNFe_2_00.class.getName()), e);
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
