/*
 * Builds a one-note enviNFe lot for the 3.00 layout by reusing the 2.00 pre-converter, whose
 * preConverterParaString removes signatures, reads the root tag, wraps a bare infNFe in NFe and
 * then calls the encloseInEnviNFe override below with the 3.00 XMLBeans types. The constructor
 * fixes the version once, and the parent reads its model through getVersaoME when removing
 * signatures.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe3_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.NFeDocument;
import br.inf.portalfiscal.nfe3_00.TEnviNFe;
import br.inf.portalfiscal.nfe3_00.TNFe;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlNfeInfToLoteV3_00 extends PreConversorEnvioNfeXmlNfeInfToLoteV2_00 {
    private VERSAO_ME versao;

    /**
     * Package-private, so only classes in this package can create it; a model other than NFe or
     * NFCe is rejected before versao is set.
     */
    PreConversorEnvioNfeXmlNfeInfToLoteV3_00(MODELO_ME modelo) {
        if (! modelo.isNfeNfce()) {
            throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
        }
        if (modelo.isNfce()) {
            this.versao = VERSAO_ME.NFCE_3_00;
        } else {
            this.versao = VERSAO_ME.NFE_3_00;
        }
    }

    @Override
    protected String encloseInEnviNFe(EMensagemCrua emsg, String xml) throws XmlException, IDLoteInvalidoException {
        NFeDocument nfe = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        envi.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
        // The lot version copies the note's own infNFe versao attribute, not the versao field.
        envi.setVersao(nfe.getNFe().getInfNFe().getVersao());
        envi.setNFeArray(new TNFe[]{nfe.getNFe()});
        
        return XmlBeanUtil.xmlText(enviDoc);
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return this.versao;
    }
}
