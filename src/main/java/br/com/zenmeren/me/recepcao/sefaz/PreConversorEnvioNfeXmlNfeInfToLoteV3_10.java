/*
 * Follows the same path as the 2.00 pre-converter but is bound to the 3.10 schema. The inherited
 * flow strips signatures and handles infNFe or NFe roots, calling encloseInEnviNFe here only for
 * those two roots; an enviNFe input comes back unchanged. getVersaoME returns the version picked
 * in the constructor: NFCE_3_10 for NFCe and NFE_3_10 otherwise.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.NFeDocument;
import br.inf.portalfiscal.nfe3_10.TEnviNFe;
import br.inf.portalfiscal.nfe3_10.TNFe;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlNfeInfToLoteV3_10 extends PreConversorEnvioNfeXmlNfeInfToLoteV2_00 {

    private VERSAO_ME versao;

    public PreConversorEnvioNfeXmlNfeInfToLoteV3_10(MODELO_ME modelo) {
        if (!modelo.isNfeNfce()) {
            throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
        }
        if (modelo.isNfce()) {
            this.versao = VERSAO_ME.NFCE_3_10;
        } else {
            this.versao = VERSAO_ME.NFE_3_10;
        }
    }

    @Override
    protected String encloseInEnviNFe(EMensagemCrua emsg, String xml) throws XmlException, IDLoteInvalidoException {
        // Parsing as NFeDocument expects an NFe root, which the parent ensures by wrapping infNFe
        // first; a schema mismatch raises XmlException, which the parent maps to a schema-failure
        // rejection.
        NFeDocument nfe = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        // If getIdLote throws IDLoteInvalidoException, it propagates and the parent turns it into
        // the lot-ID rejection.
        envi.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
        envi.setVersao(nfe.getNFe().getInfNFe().getVersao());
        envi.setNFeArray(new TNFe[]{nfe.getNFe()});

        return XmlBeanUtil.xmlText(enviDoc);
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return this.versao;
    }
}
