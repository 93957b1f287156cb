/*
 * Wraps an MDF-e situation query return. The constructor derives the authorization protocol, the
 * list of processed events, the last cancellation event among them, and an access key from the
 * protocol. getCStat reports the cancellation status first, then the protocol status, then the
 * return's own cStat. Protocol-based fields fall back to the return's values, or to null, when
 * there is no protocol. getXmlRetorno wraps the held element in a new document before serializing
 * it.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.RetConsSitMDFeDocument;
import br.inf.portalfiscal.mdfe.TProcEvento;
import br.inf.portalfiscal.mdfe.TProtMDFe;
import br.inf.portalfiscal.mdfe.TRetConsSitMDFe;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ERetConsSitMDFe_1_00 implements RetConsSit {

    private static final Logger LOG = Logger.getLogger(ERetConsSitMDFe_1_00.class);

    private final TRetConsSitMDFe ret;
    private final TProtMDFe protMDFe;
    private final TProcEvento procEventoCanc;
    private final IChaveAcesso chaveAcesso;
    private final List<TProcEvento> procEventos;

    public ERetConsSitMDFe_1_00(TRetConsSitMDFe ret) {
        this.ret = ret;
        this.protMDFe = ret.getProtMDFe();
        // Arrays.asList gives a fixed-size view, so adding to the list returned by
        // getListProcEventos throws UnsupportedOperationException.
        this.procEventos = Arrays.asList(ret.getProcEventoMDFeArray());
        // Runs before chaveAcesso is assigned, so the getModelo calls inside see a null key and
        // use MDFE.
        this.procEventoCanc = obtemProcEventoCanc();
        this.chaveAcesso = protMDFe != null ? new ChaveAcesso(protMDFe.getInfProt().getChMDFe()) : null;
    }

    /**
     * Scans every event and keeps the last one whose type maps to a cancellation. For example,
     * events typed other, cancel, other, cancel yield the second cancellation. Returns null when
     * none match.
     */
    private TProcEvento obtemProcEventoCanc() {
        TProcEvento tProcEvento = null;
        if (ret.getProcEventoMDFeArray() != null) {
            for (TProcEvento procEvento : ret.getProcEventoMDFeArray()) {
                String tpEvt = procEvento.getEventoMDFe().getInfEvento().getTpEvento();
                TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(getModelo(), tpEvt);
                if (tipoEvento != null && tipoEvento.isCancelamento()) {
                    tProcEvento = procEvento;
                }
            }
        }
        return tProcEvento;
    }

    @Override
    public String getVersao() {
        return ret.getVersao();
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        return this.chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.MDFE;
    }

    @Override
    public Mensagem getCStat() {
        // A cancellation event's status overrides the protocol status, which in turn overrides the
        // return's cStat. For example, an authorized protocol with a registered cancellation
        // reports the cancellation event's cStat.
        Mensagem cstat = getCStatCanc();
        if (cstat == null) {
            cstat = getCStatProt();
        }
        if (cstat == null) {
            cstat = MensagemBuilder.mensagem(ret.getCStat(), getModelo());
        }
        return cstat;
    }

    @Override
    public UF getCUF() {
        return UF.fromCodigo(ret.getCUF().intValue());
    }

    @Override
    public Date getDhRecbto() {
        // Parses the raw lexical value of dhRecbto without its offset; getTimezoneDhRecbto
        // supplies the zone separately.
        return protMDFe != null ?
                                Data.parseDataXmlWithNoTimezone(protMDFe.getInfProt().xgetDhRecbto().getStringValue()) :
                                null;
    }

    @Override
    public String getTimezoneDhRecbto() {
        return protMDFe != null ? Timezone.getTimezone(protMDFe.getInfProt().getDhRecbto()) : null;
    }

    @Override
    public String getDigVal() {
        // Requires both a protocol and a set digVal; otherwise it returns null.
        return protMDFe != null && protMDFe.getInfProt().isSetDigVal() ? XmlBeanUtil.getDigestValue(protMDFe.getInfProt().getDigVal()) : null;
    }

    @Override
    public Long getNProt() {
        // isSetNProt guards an absent number, but a present non-numeric value throws
        // NumberFormatException.
        return protMDFe != null && protMDFe.getInfProt().isSetNProt() ? Long.valueOf(Long.parseLong(protMDFe.getInfProt().getNProt())) : null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        return protMDFe != null ? TIPO_AMBIENTE.fromValue(protMDFe.getInfProt().getTpAmb().intValue()) : null;
    }

    @Override
    public String getVerAplic() {
        // Without a protocol, the return's own verAplic is used, and getXMotivo below falls back
        // the same way.
        return protMDFe != null ? protMDFe.getInfProt().getVerAplic() : ret.getVerAplic();
    }

    @Override
    public String getXMotivo() {
        return protMDFe != null ? protMDFe.getInfProt().getXMotivo() : ret.getXMotivo();
    }

    @Override
    public Mensagem getCStatProt() {
        if (protMDFe != null) {
            return MensagemBuilder.mensagem(protMDFe.getInfProt().getCStat(), getModelo());
        }
        return null;
    }

    @Override
    public ChaveAcesso getChaveAcessoProt() {
        return protMDFe != null ? new ChaveAcesso(protMDFe.getInfProt().getChMDFe()) : null;
    }

    @Override
    public ChaveAcesso getChaveAcessoCanc() {
        // The cancellation key is the protocol's key, so it is null when there is no protocol even
        // if a cancellation event exists.
        return getChaveAcessoProt();
    }

    @Override
    public Mensagem getCStatCanc() {
        if (procEventoCanc != null) {
            return MensagemBuilder.mensagem(this.procEventoCanc.getRetEventoMDFe().getInfEvento().getCStat(), getModelo());
        }
        return null;
    }

    @Override
    public Date getDhCanc() {
        try {
            // A ParseException from the fixed pattern is logged and turned into null instead of
            // propagating.
            return procEventoCanc != null ?
                                        Data.parse(procEventoCanc.getRetEventoMDFe().getInfEvento().getDhRegEvento(), "yyyy-MM-dd'T'HH:mm:ss") :
                                        null;
        } catch (ParseException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public Long getNProtCanc() {
        // A blank nProt yields null, and non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        return procEventoCanc != null && !StringUtils.isBlank(procEventoCanc.getRetEventoMDFe().getInfEvento().getNProt()) ?
                                                                                                                        Long.valueOf(procEventoCanc.getRetEventoMDFe().getInfEvento().getNProt()) :
                                                                                                                        null;
    }

    @Override
    public List<TProcEvento> getListProcEventos() {
        return procEventos;
    }

    @Override
    public String toString() {
        // Serializes only the bare element, while getXmlRetorno below first places it under a
        // document root.
        return XmlBeanUtil.xmlText(this.ret);
    }

    @Override
    public String getXmlRetorno() {
        // The held element is set under a new document root so the serialized XML starts with the
        // retConsSitMDFe root element.
        RetConsSitMDFeDocument doc = RetConsSitMDFeDocument.Factory.newInstance();
        doc.setRetConsSitMDFe(this.ret);

        return XmlBeanUtil.xmlText(doc);
    }

    @Override
    public String getMensagemFisco() {
        // No fisco message is carried, so both this accessor and getCodigoMensagemFisco return
        // null.
        return null;
    }

    @Override
    public String getCodigoMensagemFisco() {
        return null;
    }

}
