/*
 * Parses a CT-e proc XML (cteProc) and exposes it as ProcCTe: the raw document, the CT-e itself
 * and its authorization protocol. The constructor does all the work, so each getter only returns a
 * field set there.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.entidade.ProcCTe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.cte1_04.CTeDocument;
import br.inf.portalfiscal.cte1_04.CteProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcCTe_1_04 implements ProcCTe {

    private CteProcDocument procDocument;
    private MensagemEletronicaXmlCte mensagemEletronicaXml;
    private Prot prot;
    
    public EProcCTe_1_04(String xmlProc) throws XbeanParseException{
        try {
            // Parsing is given the expected document type, so the string is read as a cteProc
            // document.
            procDocument = CteProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(CteProcDocument.type));
            // Copies the CTe element into a standalone CTeDocument so ECTeXbean_1_04 receives a
            // document rooted at CTe rather than at the proc.
            CTeDocument cteDocument = CTeDocument.Factory.newInstance();
            cteDocument.setCTe(procDocument.getCteProc().getCTe());
            mensagemEletronicaXml = ECTeXbean_1_04.newInstance(cteDocument, null);
            // The protocol wrapper gets only the infProt block of protCTe.
            prot = new EProtCTe_1_04(procDocument.getCteProc().getProtCTe().getInfProt());
        } catch (XmlException e) {
            // Only XmlException is wrapped; the message names this class.
            throw new XbeanParseException (String.format("Falha ao Instanciar %s",EProcCTe_1_04.class.getName()),e);
        }
    }
    
    @Override
    public CteProcDocument getXmlObject(){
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
