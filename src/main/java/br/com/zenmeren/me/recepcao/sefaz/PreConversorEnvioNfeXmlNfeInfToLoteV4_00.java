/*
 * Wraps an NFe or NFCe note of the 4.00 layout into an enviNFe lot. It inherits the signature
 * removal and root-tag handling of the 2.00 pre-converter and replaces only the envelope step and
 * the reported version. Serialization goes through the XmlBeanUtil of the
 * model.xml.wrapper.support package.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.NFeDocument;
import br.inf.portalfiscal.nfe4_00.TEnviNFe;
import br.inf.portalfiscal.nfe4_00.TNFe;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlNfeInfToLoteV4_00 extends PreConversorEnvioNfeXmlNfeInfToLoteV2_00 {
    private VERSAO_ME versao;

    /**
     * An unsupported model throws IllegalArgumentException before any version is chosen; NFCe maps
     * to NFCE_4_00, and every other accepted model maps to NFE_4_00.
     */
    public PreConversorEnvioNfeXmlNfeInfToLoteV4_00(MODELO_ME modelo) {
        if (! modelo.isNfeNfce()) {
            throw new IllegalArgumentException("Pre Conversor somente suporta versoes dos modelos NFE e NFCE");
        }
        if (modelo.isNfce()) {
            this.versao = VERSAO_ME.NFCE_4_00;
        } else {
            this.versao = VERSAO_ME.NFE_4_00;
        }
    }

    @Override
    protected String encloseInEnviNFe(EMensagemCrua emsg, String xml) throws XmlException, IDLoteInvalidoException {
        NFeDocument nfe = NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type));
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        envi.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
        envi.setVersao(nfe.getNFe().getInfNFe().getVersao());
        // The lot holds exactly one element, the parsed NFe.
        envi.setNFeArray(new TNFe[]{nfe.getNFe()});
        
        return XmlBeanUtil.xmlText(enviDoc);
    }

    @Override
    public VERSAO_ME getVersaoME() {
        // The inherited code reads this to pick the model for signature removal, so it reflects
        // the constructor's choice.
        return this.versao;
    }
}
