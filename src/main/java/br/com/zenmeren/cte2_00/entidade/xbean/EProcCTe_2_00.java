/*
 * Parses a processed CT-e 2.00 XML, meaning the CT-e together with its protocol, once in the
 * constructor. It then keeps three views of that input: the parsed document, the CT-e wrapped as a
 * MensagemEletronicaXmlCte, and the protocol's infProt wrapped as an EProtCTe. The getters only
 * return these cached objects. A parse failure is rethrown as XbeanParseException, with the
 * XmlException as its cause.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.entidade.ProcCTe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.cte2_00.CTeDocument;
import br.inf.portalfiscal.cte2_00.CteProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcCTe_2_00 implements ProcCTe {
	
	private CteProcDocument procDocument;
	private MensagemEletronicaXmlCte mensagemEletronicaXml;
	private Prot prot;
	
	public EProcCTe_2_00(String xmlProc) throws XbeanParseException{
		try{
			// Setting the document type makes the parse expect a cteProc document.
			this.procDocument = CteProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(CteProcDocument.type));
			// A new CTeDocument is built around the nested CTe because ECTeXbean_2_00.newInstance
			// takes a whole document.
			CTeDocument cteDocument = CTeDocument.Factory.newInstance();
			cteDocument.setCTe(procDocument.getCteProc().getCTe());
			this.mensagemEletronicaXml = ECTeXbean_2_00.newInstance(cteDocument, null);
			this.prot = new EProtCTe(procDocument.getCteProc().getProtCTe().getInfProt());
		}catch(XmlException e){
			throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcCTe_2_00.class.getName()), e);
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
		return this.prot;
	}

}
