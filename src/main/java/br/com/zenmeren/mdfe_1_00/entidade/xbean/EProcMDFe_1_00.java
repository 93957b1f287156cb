/*
 * Parses a processed MDF-e, meaning the MDF-e together with its authorization protocol, and builds
 * two views of it once in the constructor. The MDF-e is set into a new standalone MDFeDocument and
 * wrapped by EMDFeXbean_1_00. The protocol's infProt is wrapped by EProtMDFe_1_00. A parse failure
 * is rethrown as XbeanParseException.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlMdfe;
import br.com.zenmeren.me.entidade.ProcMDFe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.mdfe.MDFeDocument;
import br.inf.portalfiscal.mdfe.MdfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcMDFe_1_00 implements ProcMDFe {

    private MdfeProcDocument procDocument;
    private MensagemEletronicaXmlMdfe mensagemEletronicaXml;
    private Prot prot;

    public EProcMDFe_1_00(String xmlProc) throws XbeanParseException {
        super();
        try {
            // The document type option makes the parse validate against the mdfeProc schema type.
            procDocument = MdfeProcDocument.Factory.parse(xmlProc, new XmlOptions().setDocumentType(MdfeProcDocument.type));

            // The MDF-e element sits inside mdfeProc, so it is placed under its own document root
            // before being handed to the wrapper.
            MDFeDocument mdfedocument = MDFeDocument.Factory.newInstance();
            mdfedocument.setMDFe(procDocument.getMdfeProc().getMDFe());

            mensagemEletronicaXml = EMDFeXbean_1_00.newInstance(mdfedocument, null);

            prot = new EProtMDFe_1_00(procDocument.getMdfeProc().getProtMDFe().getInfProt());
        } catch (XmlException e) {
            throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcMDFe_1_00.class.getName()), e);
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
