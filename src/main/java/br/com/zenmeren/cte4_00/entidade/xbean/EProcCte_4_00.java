/*
 * Parses a CT-e 4.00 processed document, holding the CT-e and its authorization protocol, once in
 * the constructor. It exposes the whole document, the CT-e as a message object and the protocol.
 * The CT-e is placed in its own CTeDocument so that ECteXbean_4_00 receives a standalone document,
 * and the protocol is wrapped from its infProt.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.entidade.ProcCTe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.inf.portalfiscal.cte4_00.CTeDocument;
import br.inf.portalfiscal.cte4_00.CteProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcCte_4_00 implements ProcCTe{

	private CteProcDocument procDocument;
	private MensagemEletronicaXmlCte mensagemEletronicaXml;
	private Prot prot;

	public EProcCte_4_00(String xmlProc) throws XbeanParseException {
		try {
			// Setting the document type makes the parse validate against the cteProc document type
			// rather than infer it.
			procDocument = CteProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(CteProcDocument.type));
			CTeDocument cteDocument = CTeDocument.Factory.newInstance();
			cteDocument.setCTe(procDocument.getCteProc().getCTe());
			mensagemEletronicaXml = ECteXbean_4_00.newInstance(cteDocument, null);
			// A missing protCTe makes this line throw NullPointerException, which is not caught
			// here.
			prot = new EProtCTe_4_00(procDocument.getCteProc().getProtCTe().getInfProt());
		} catch (XmlException e) {
			// Only XmlException is translated, into an XbeanParseException naming this class and
			// keeping the cause.
			throw new XbeanParseException(
					String.format("Falha ao Instanciar %s", EProcCte_4_00.class.getName()), e);
		}
	}

	@Override
	public CteProcDocument getXmlObject() {
		return procDocument;
	}
	@Override
	public MensagemEletronicaXmlCte getDFe() {
		return mensagemEletronicaXml;
	}

	@Override
	public Prot getProt() {
		return prot;
	}

}
