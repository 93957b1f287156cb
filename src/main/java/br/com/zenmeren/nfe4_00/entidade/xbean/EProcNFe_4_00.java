/*
 * Parses a complete version 4.00 NF-e process XML (nfeProc) into three parts: the raw document,
 * the invoice wrapped as a MensagemEletronicaXmlNfe, and its authorization protocol as a Prot. All
 * work happens in the constructor; the getters only return the stored results.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.me.entidade.ProcNFe;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.inf.portalfiscal.nfe4_00.NFeDocument;
import br.inf.portalfiscal.nfe4_00.NfeProcDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcNFe_4_00 implements ProcNFe {

    private NfeProcDocument procDocument;

    private MensagemEletronicaXmlNfe mensagemEletronicaXml;

    private Prot prot;

    public EProcNFe_4_00(String xmlProc) throws XbeanParseException {

        try {
            procDocument = NfeProcDocument.Factory.parse(xmlProc,
                    new XmlOptions().setDocumentType(NfeProcDocument.type));

            // The NFe element is placed into a fresh NFeDocument so it can be wrapped on its own.
            NFeDocument nfedocument = NFeDocument.Factory.newInstance();
            nfedocument.setNFe(procDocument.getNfeProc().getNFe());
            mensagemEletronicaXml = ENFeXbean_4_00.newInstance(MODELO_ME.NFE, nfedocument, null);

            if (procDocument.getNfeProc() != null && procDocument.getNfeProc().getProtNFe() != null) {
                prot = new EProtNFe_4_00(procDocument.getNfeProc().getProtNFe().getInfProt());
            } else {
                // A process without protNFe is rejected. Throwing XmlException routes it through
                // the same catch, so callers receive parse failures and structural failures as
                // XbeanParseException.
                throw new XmlException("Falha na estrutura do documento.");
            }
        } catch (XmlException e) {
            throw new XbeanParseException(String.format("Falha ao Instanciar %s", EProcNFe_4_00.class.getName()), e);
        }
    }

    @Override
    public NfeProcDocument getXmlObject() {
        return this.procDocument;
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
