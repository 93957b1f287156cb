/*
 * Parses an mdfeProc XML and splits it into the MDF-e and its authorization protocol, doing all of
 * this work in the constructor. The MDFe element is placed in a new standalone MDFeDocument and
 * wrapped by EMDFeXbean_3_00, and protMDFe's infProt is wrapped by EProtMDFe_3_00. The getters
 * only return what the constructor built.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlMdfe;
import br.com.zenmeren.me.entidade.ProcMDFe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.mdfe3_00.MDFeDocument;
import br.inf.portalfiscal.mdfe3_00.MdfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcMDFe_3_00 implements ProcMDFe {

	private MdfeProcDocument procDocument;
	private MensagemEletronicaXmlMdfe mensagemEletronicaXml;
	private Prot prot;


	public EProcMDFe_3_00(String xmlProc) throws XbeanParseException {
		try {
			this.procDocument = MdfeProcDocument.Factory.parse(xmlProc, (new XmlOptions()).setDocumentType(MdfeProcDocument.type));

			MDFeDocument mdfedocument = MDFeDocument.Factory.newInstance();
			// The MDFe element is set as the root of a fresh document, so the wrapper receives a
			// document of its own type rather than the proc.
			mdfedocument.setMDFe(procDocument.getMdfeProc().getMDFe());

			this.mensagemEletronicaXml = EMDFeXbean_3_00.newInstance(mdfedocument, null);

			this.prot = new EProtMDFe_3_00(procDocument.getMdfeProc().getProtMDFe().getInfProt());
		} catch (XmlException e) {
			// XmlException is rethrown as XbeanParseException, with a message naming this class.
			throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcMDFe_3_00.class.getName()), e);
		}
	}

	@Override
	public MdfeProcDocument getXmlObject() {
		return procDocument;
	}

	@Override
	public MensagemEletronicaXmlMdfe getDFe() {
		return mensagemEletronicaXml;
	}

	@Override
	public Prot getProt() {
		return prot;
	}
}
