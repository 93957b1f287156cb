/*
 * Describes a print-send request: access key, send timestamp, emission type, DPEC registration
 * number, QR code and XML. Two factories fill it, one from an EMensagemEletronicaPojo and one from
 * a CFe, and both stamp the current time. As a Processavel it identifies itself by key and
 * timestamp and reports the issuer CNPJ taken from the key.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EEnvioImpressao implements Processavel {

    private static final long serialVersionUID = 8638370948285438911L;
    private ChaveAcesso chaveAcesso;
    private Date dhEnvioImpressao;
    private TIPO_EMISSAO tipoEmissao;
    private Long nRegDpec;
    private String qrCode;
    private String xml;

    public Date getDhEnvioImpressao() {
        return dhEnvioImpressao;
    }

    public void setDhEnvioImpressao(Date dhEnvioImpressao) {
        this.dhEnvioImpressao = dhEnvioImpressao;
    }

    public ChaveAcesso getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(ChaveAcesso chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public TIPO_EMISSAO getTipoEmissao() {
        return tipoEmissao;
    }

    public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
        this.tipoEmissao = tipoEmissao;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    @Override
    public String getIdentificacao() {
        // chaveAcesso must be set, since it is dereferenced without a check. The timestamp text
        // comes from Data.formatarDataXmlRetorno.
        return String.format("(envio impressao: chaveAcesso=%s; dhEnvioImpressao=%s", getChaveAcesso().getNoMask(),
                Data.formatarDataXmlRetorno(getDhEnvioImpressao()));
    }

    @Override
    public UCpfCnpj getUnidade() {
        ChaveAcesso ch = getChaveAcesso();
        return ch == null ? null : ch.getCnpjEmitente();
    }

    /**
     * eme must be non-null, and its getLoteMeVigente() must also be non-null for the DPEC number
     * to be read.
     */
    public static EEnvioImpressao newEEnvioImpressao(EMensagemEletronicaPojo eme) {
        EEnvioImpressao imp = new EEnvioImpressao();
        imp.setChaveAcesso(eme.getChaveAcesso());
        imp.setDhEnvioImpressao(new Date());
        imp.setTipoEmissao(eme.getTipoEmissao());
        imp.setNRegDpec(eme.getLoteMeVigente().getNRegDpec());
        imp.setXml(eme.getXmlVigente());
        // Only an ENFe supplies a QR code. A blank one is skipped, leaving qrCode null.
        if (eme instanceof ENFe) {
            String qrCode = ((ENFe) eme).getQRCode();
            if (StringUtils.isNotBlank(qrCode))
                imp.setQrCode(qrCode);
        }
        return imp;
    }

    /**
     * Rebuilds the key from the CFe's raw key value. nRegDpec, xml and qrCode stay null on this
     * path.
     */
    public static EEnvioImpressao newEEnvioImpressao(CFe cfe) {
        EEnvioImpressao imp = new EEnvioImpressao();
        imp.setChaveAcesso(new ChaveAcesso(cfe.getChaveAcesso()));
        imp.setDhEnvioImpressao(new Date());
        imp.setTipoEmissao(cfe.getTipoEmissaoType());
        return imp;
    }

    public Long getNRegDpec() {
        return nRegDpec;
    }

    public void setNRegDpec(Long regDpec) {
        nRegDpec = regDpec;
    }
}
