/*
 * Wraps a version 4.00 NF-e status-query reply (retConsSitNFe), which may hold an authorization
 * protocol (infProt), a cancellation return (infCanc) and event records. The constructor pulls out
 * these optional blocks once. Each getter then reads the block it concerns and returns null when
 * that block is absent; some fall back to the reply's top-level fields. The access key is taken
 * only from the authorization protocol. It sets the model used for every message code built here.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe4_00.TProcEvento;
import br.inf.portalfiscal.nfe4_00.TProtNFe;
import br.inf.portalfiscal.nfe4_00.TRetCancNFe;
import br.inf.portalfiscal.nfe4_00.TRetConsSitNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ERetConsSitNFe_4_00 implements RetConsSit {

    private final TRetConsSitNFe ret;
    private final TProtNFe.InfProt infAut;
    private final TRetCancNFe.InfCanc infCanc;
    private final List<TProcEvento> listRetEvento;
    private final IChaveAcesso chaveAcesso;

    public ERetConsSitNFe_4_00(TRetConsSitNFe ret) {
        this.ret = ret;
        this.infAut = ret.getProtNFe() != null ? ret.getProtNFe().getInfProt() : null;
        this.infCanc = ret.getRetCancNFe() != null ? ret.getRetCancNFe().getInfCanc() : null;
        // Arrays.asList gives a fixed-size view over the array; with no events it is an empty
        // list, not null.
        this.listRetEvento = Arrays.asList(ret.getProcEventoNFeArray());
        // Only the authorization protocol supplies the key, so a reply with just a cancellation
        // leaves it null.
        this.chaveAcesso = infAut != null ? new ChaveAcesso(infAut.getChNFe()) : null;
    }

    @Override
    public String getVersao() {
        // Always reports 4.00, whatever the reply's own versao attribute says.
        return VERSAO_ME.NFE_4_00.getVersao();
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        return chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        // Falls back to NFe when no key is available, so getCStat and the other message builders
        // still get a model.
        return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.NFE;
    }

    @Override
    public Mensagem getCStat() {
        return MensagemBuilder.mensagem(ret.getCStat(), getModelo());
    }

    @Override
    public UF getCUF() {
        return UF.fromCodigo(ret.getCUF().toString());
    }

    @Override
    public Date getDhRecbto() {
        // Comes from the protocol's raw dhRecbto text, whereas getTimezoneDhRecbto reads the
        // reply's top-level dhRecbto.
        return infAut != null ? Data.parseDataXmlWithNoTimezone(infAut.xgetDhRecbto().getStringValue()) : null;
    }

    @Override
    public String getTimezoneDhRecbto() {
        return Timezone.getTimezone(ret.getDhRecbto());
    }

    @Override
    public String getDigVal() {
        return infAut != null && infAut.isSetDigVal() ? XmlBeanUtil.getDigestValue(infAut.getDigVal()) : null;
    }

    @Override
    public Long getNProt() {
        // isSetNProt guards against an absent element; a present but non-numeric value throws
        // NumberFormatException.
        return infAut != null && infAut.isSetNProt() ? Long.valueOf(Long.parseLong(infAut.getNProt())) : null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // Prefers the authorization protocol, then falls back to the reply's own environment.
        return TIPO_AMBIENTE.fromValue((infAut != null ? infAut.getTpAmb() : ret.getTpAmb()).toString());
    }

    @Override
    public String getVerAplic() {
        // Takes the protocol's value first, then the cancellation's, and otherwise returns null.
        if (infAut != null) {
            return infAut.getVerAplic();
        } else {
            return infCanc != null ? infCanc.getVerAplic() : null;
        }
    }

    @Override
    public String getXMotivo() {
        // Falls back to the reply's own xMotivo when there is no protocol.
        return infAut != null ? infAut.getXMotivo() : ret.getXMotivo();
    }

    @Override
    public Mensagem getCStatProt() {
        return infAut != null ? MensagemBuilder.mensagem(infAut.getCStat(), getModelo()) : null;
    }

    @Override
    public Mensagem getCStatCanc() {
        return infCanc != null ? MensagemBuilder.mensagem(infCanc.getCStat(), getModelo()) : null;
    }

    @Override
    public Date getDhCanc() {
        // Converts the cancellation's dhRecbto to a Date with getTime, giving null when either the
        // block or the field is missing.
        return (infCanc != null) && (infCanc.getDhRecbto() != null) ? infCanc.getDhRecbto().getTime() : null;
    }

    @Override
    public Long getNProtCanc() {
        return (infCanc != null) && (infCanc.getNProt() != null) ? Long.valueOf(Long.parseLong(infCanc.getNProt()))
                : null;
    }

    @Override
    public ChaveAcesso getChaveAcessoProt() {
        // Builds a fresh key on each call, unlike getChaveAcesso, which returns the key cached in
        // the constructor.
        return (infAut != null) && (infAut.getChNFe() != null) ? new ChaveAcesso(infAut.getChNFe()) : null;
    }

    @Override
    public ChaveAcesso getChaveAcessoCanc() {
        return (infCanc != null) && (infCanc.getChNFe() != null) ? new ChaveAcesso(infCanc.getChNFe()) : null;
    }

    @Override
    public String toString() {
        return XmlBeanUtil.xmlText(ret);
    }

    @Override
    public List<TProcEvento> getListProcEventos() {
        return listRetEvento;
    }

    @Override
    public String getXmlRetorno() {
        // Wraps the reply in a new document so the output has the retConsSitNFe root element;
        // toString serializes the bare type instead.
        RetConsSitNFeDocument doc = RetConsSitNFeDocument.Factory.newInstance();
        doc.setRetConsSitNFe(ret);
        return XmlBeanUtil.xmlText(doc);
    }

    @Override
    public String getMensagemFisco() {
        return infAut != null ? infAut.getXMsg() : null;
    }

    @Override
    public String getCodigoMensagemFisco() {
        return infAut != null ? infAut.getCMsg() : null;
    }

}
