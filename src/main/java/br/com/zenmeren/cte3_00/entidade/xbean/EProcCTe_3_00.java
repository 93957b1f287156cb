/*
 * Parses a processed CT-e XML and exposes three views of it: the parsed cteProc document, a
 * standalone CT-e message built from its CTe element, and the protocol's infProt wrapped as a
 * Prot. All parsing and wrapping happens in the constructor, so the getters only return stored
 * fields.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.entidade.ProcCTe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.cte3_00.CTeDocument;
import br.inf.portalfiscal.cte3_00.CteProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcCTe_3_00 implements ProcCTe{
    
    private CteProcDocument procDocument;
    
    private MensagemEletronicaXmlCte mensagemEletronicaXml;
    
    private Prot prot;
    
    public EProcCTe_3_00(String xmlProc) throws XbeanParseException{
        try {
            // The document-type option makes the parser read the text as cteProc. A parse failure
            // comes out as XbeanParseException naming this class, with the XmlException as its
            // cause.
            this.procDocument = CteProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(CteProcDocument.type));

            // The CTe element is put into a new CTeDocument so that ECTeXbean_3_00 can wrap it as
            // a document of its own.
            CTeDocument cteDocument = CTeDocument.Factory.newInstance();
            cteDocument.setCTe(procDocument.getCteProc().getCTe());
            this.mensagemEletronicaXml = ECTeXbean_3_00.newInstance(cteDocument, null);

            // The protocol's infProt is wrapped here, once, and getProt returns the same instance
            // each time.
            this.prot = new EProtCTe_3_00(procDocument.getCteProc().getProtCTe().getInfProt());
        } catch (XmlException e) {
            throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcCTe_3_00.class.getName()), e);
        }
    }

    @Override
    public CteProcDocument getXmlObject() {
        return this.procDocument;
    }

    @Override
    public MensagemEletronicaXmlCte getDFe() {
        return this.mensagemEletronicaXml;
    }
    
    @Override
    public Prot getProt() {
        return this.prot;
    }

}
