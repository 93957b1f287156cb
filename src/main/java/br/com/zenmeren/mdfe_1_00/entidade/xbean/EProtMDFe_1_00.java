/*
 * Adapts an MDF-e authorization protocol's infProt to the Prot interface. Every getter and setter
 * reads or writes the wrapped XmlBeans object directly, so a change made through a setter shows up
 * in that object's XML. Numeric and digest fields are converted between the XML's string and byte
 * forms and the interface's Long and String forms.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.mdfe.TProtMDFe;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtMDFe_1_00 implements Prot {

    private final TProtMDFe.InfProt prot;

    public EProtMDFe_1_00(TProtMDFe.InfProt prot) {
        this.prot = prot;
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        return TIPO_AMBIENTE.fromValue(prot.getTpAmb().intValue());
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return prot.getVerAplic();
    }

    @Override
    public ChaveAcesso getChaveAcesso() {
        // A new ChaveAcesso is built from chMDFe on every call.
        return new ChaveAcesso(prot.getChMDFe());
    }

    @Override
    public Date getDhRecebimento() {
        return prot.getDhRecbto().getTime();
    }

    @Override
    public void setDhRecebimento(Date dhRec) {
        // The Calendar carries dhRec's instant in the JVM's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(dhRec);
        prot.setDhRecbto(cal);
    }

    @Override
    public Long getNProt() {
        String nprot = this.prot.getNProt();
        if (nprot == null) {
            return null;
        }
        // A non-numeric protocol string makes Long.parseLong throw NumberFormatException.
        return Long.parseLong(nprot);
    }

    @Override
    public void setNProt(Long nprot) {
        // Passing null removes the nProt element instead of writing an empty value.
        if (nprot == null) {
            prot.unsetNProt();
        } else {
            prot.setNProt(nprot.toString());
        }
    }

    @Override
    public String getDigestValue() {
        return XmlBeanUtil.getDigestValue(prot.getDigVal());
    }

    @Override
    public void setDigestValue(String digVal) {
        // Blank input such as "" or "  " removes digVal; any other string is converted back to
        // bytes through XmlBeanUtil.
        if (StringUtils.isBlank(digVal)) {
            prot.unsetDigVal();
        } else {
            prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
        }
    }

    @Override
    public Mensagem getCStat() {
        if (prot != null) {
            return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.MDFE);
        }
        return null;
    }

    @Override
    public void setCStat(Mensagem cstat) {
        // Stores only the code string; the message text has to be set separately through
        // setXMotivo.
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
        // This protocol carries no fisco message, so both this accessor and getCmsg return null.
        return null;
    }

    @Override
    public String getCmsg() {
        return null;
    }

}
