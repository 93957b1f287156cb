/*
 * Wraps the infProt block of a version 4.00 NF-e authorization protocol as a Prot, reading and
 * writing directly on the XmlBeans element passed in. Setters change that element, so their
 * changes appear in the document that holds it. The optional nProt and digVal elements are removed
 * rather than emptied when given null or blank values.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe4_00.TProtNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtNFe_4_00 implements Prot {

    private final TProtNFe.InfProt prot;

    public EProtNFe_4_00(TProtNFe.InfProt prot) {
        this.prot = prot;
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        return TIPO_AMBIENTE.fromValue(prot.getTpAmb().toString());
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return prot.getVerAplic();
    }

    @Override
    public ChaveAcesso getChaveAcesso() {
        if (StringUtils.isNotBlank(prot.getChNFe())) {
            // A blank or missing chNFe gives null instead of a key built from empty text.
            return new ChaveAcesso(prot.getChNFe());
        }
        return null;
    }

    @Override
    public Date getDhRecebimento() {
        // Reads the raw dhRecbto text through xget and parses it with no timezone, so the date
        // comes from the value as written.
        return Data.parseDataXmlWithNoTimezone(prot.xgetDhRecbto().getStringValue());
    }

    @Override
    public void setDhRecebimento(Date dhRec) {
        DataRecebimentoSetterUtil.setDhRecebimento(prot, prot.getClass(), dhRec);
    }

    @Override
    public Long getNProt() {
        String nprot = prot.getNProt();
        // A missing nProt gives null; a non-numeric value throws NumberFormatException.
        if (nprot == null) {
            return null;
        } else {
            return Long.parseLong(nprot);
        }
    }

    @Override
    public void setNProt(Long nprot) {
        // Null removes the nProt element instead of writing an empty value.
        if (nprot == null) {
            prot.unsetNProt();
        } else {
            prot.setNProt(nprot.toString());
        }
    }

    @Override
    public String getDigestValue() {
        // Converts the stored digest bytes to text through XmlBeanUtil; setDigestValue does the
        // reverse.
        return XmlBeanUtil.getDigestValue(prot.getDigVal());
    }

    @Override
    public void setDigestValue(String digVal) {
        // Blank text removes digVal rather than storing empty bytes.
        if (StringUtils.isBlank(digVal)) {
            prot.unsetDigVal();
        } else {
            prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
        }
    }

    @Override
    public Mensagem getCStat() {
        return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.NFE);
    }

    @Override
    public void setCStat(Mensagem cstat) {
        // Stores only the code string; xMotivo is set separately through setXMotivo.
        prot.setCStat(cstat.getCodigoString());
    }

    @Override
    public String getXMotivo() {
        return prot.getXMotivo();
    }

    @Override
    public void setXMotivo(String xMotivo) {
        prot.setXMotivo(xMotivo);
    }

    @Override
    public String getCStatString() {
        return prot.getCStat();
    }

    @Override
    public String getXmsg() {
        return prot.getXMsg();
    }

    @Override
    public String getCmsg() {
        return prot.getCMsg();
    }

}
