/*
 * Exposes a CT-e message through the IMeEmail view over XmlObject. E-mail code can then read the
 * key, parties, totals and XML text without knowing the CT-e type. Almost every getter forwards
 * straight to the wrapped MensagemEletronicaXmlCte. The custom XML and the cancellation process
 * XML are returned exactly as passed to the constructor. Only the three-argument constructor sets
 * the cancellation XML. QR code and order-information requests are not supported for CT-e and
 * throw NotImplementedException.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;

public class ECTeEmailXbeanAdapter implements IMeEmail<XmlObject> {

    private static final String CTE_NAO_POSSUI_INFORMACOES_PEDIDO = "CT-E não possui tag de informações do pedido";
    private final MensagemEletronicaXmlCte cte;
    private final String xmlCustom;
    private String xmlProcCanc;

    /**
     * With this constructor xmlProcCanc stays null, so getProcCanc returns null.
     */
    public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom) {
        this.cte = cte;
        this.xmlCustom = xmlCustom;
    }

    public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom, String xmlProcCanc) {
        this.cte = cte;
        this.xmlCustom = xmlCustom;
        this.xmlProcCanc = xmlProcCanc;

    }

    @Override
    public String getChaveAcesso() {
        return cte.getChaveAcesso().getNoMask();
    }

    @Override
    public UCpfCnpj getCnpjDest() {
        return cte.getCnpjDest();

    }

    @Override
    public UCpfCnpj getCnpjEmit() {
        return cte.getCnpjEmit();
    }

    @Override
    public UCpfCnpj getCpfDest() {
        return cte.getCpfDest();
    }

    @Override
    public String getMunicipio() {
        return cte.getMunicipio();
    }

    @Override
    public Long getNumeroNota() {
        // The document number goes through intValue and is then widened, so the Long always holds
        // the int value of that number.
        return ((long) cte.getNumrDocumentoFiscal().intValue());
    }

    @Override
    public String getRazaoSocialDest() {
        return cte.getRazaoSocialDest();
    }

    @Override
    public String getRazaoSocialEmit() {
        return cte.getRazaoSocialEmit();
    }

    @Override
    public Integer getSerie() {
        return cte.getSerie();
    }

    @Override
    public XmlObject getTME() {
        // Returns the first child element of the message's XmlObject, which is the root element
        // and not the document node. If there are no children, indexing the empty array throws
        // ArrayIndexOutOfBoundsException.
        return cte.getXmlObject().selectPath("child::*")[0];
    }
    
    @Override
    public UF getUf() {
        return cte.getUfReceptora();
    }

    @Override
    public String getXmlCustom() {
        return xmlCustom;
    }

    @Override
    public String getProc() {
        return cte.montarProcString();
    }

    @Override
    public String getVersao() {
        return cte.getVersao();
    }

    @Override
    public String getProcCanc() {
        return this.xmlProcCanc;
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        return cte.getAmbiente();
    }

    @Override
    public String getValorTotal() {
        // Uses the JVM default locale's currency format, so the symbol and separators depend on
        // where the code runs. For example, under a pt-BR locale 1234.5 becomes something like R$
        // 1.234,50.
        return NumberFormat.getCurrencyInstance().format(cte.getValorTotal());
    }

    @Override
    public String getRazaoSocialTomador() {
        return cte.getRazaoSocialTomador();
    }

    @Override
    public UCpfCnpj getCnpjTomador() {
        return cte.getCnpjTomador();
    }

    @Override
    public UCpfCnpj getCpfTomador() {
        return cte.getCpfTomador();
    }

    @Override
    public MODELO_ME getModelo() {
        return cte.getModelo();
    }

    @Override
    public String getQRCode() {
        // Callers must not ask a CT-e for a QR code; this always throws.
        throw new NotImplementedException("CT-e nao possui QRCode");
    }

    @Override
    public String getInformacoesPedido() {
        throw new NotImplementedException(CTE_NAO_POSSUI_INFORMACOES_PEDIDO);
    }

}
