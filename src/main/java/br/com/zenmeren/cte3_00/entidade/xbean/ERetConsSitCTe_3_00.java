/*
 * Adapts a CT-e 3.00 situation-query response to RetConsSit. The constructor re-wraps the schema
 * bean through the 3.00 wrapper factory and keeps its protocol. It parses each returned event into
 * a TProcEvento list and remembers the cancellation event. Getters usually prefer the protocol,
 * then fall back to the cancellation event or the top-level response. The access key is resolved
 * lazily and cached, and the model derived from it is passed to every status message built here.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlDetCTeCanc;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlProcEventoCTe;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlProtCTe;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlRetConsSitCTe;
import br.com.zenmeren.model.xml.wrapper.cte.v300.XmlCTeWrapperFactoryV300;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte3_00.TProcEvento;
import br.inf.portalfiscal.cte3_00.TRetConsSitCTe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class ERetConsSitCTe_3_00 implements RetConsSit {

    private static final Logger LOG = Logger.getLogger(ERetConsSitCTe_3_00.class);

    private final IXmlRetConsSitCTe retConsSitCTe;
    private IXmlProtCTe protCTe;
    /**
     * Holds only events whose XML parsed; a parse failure is logged at info level and that event
     * is left out here, though the same event can still become procEventoCanc below.
     */
    private final List<TProcEvento> procEventos = new ArrayList<>();
    /**
     * When several events are cancellations, the last one in response order is kept, since each
     * match overwrites this field.
     */
    private IXmlProcEventoCTe procEventoCanc;
    /**
     * Cache for getChaveAcesso; it stays null when neither the protocol nor the cancellation event
     * has a key, so the lookup is repeated on each call.
     */
    private IChaveAcesso chaveAcesso;

    public ERetConsSitCTe_3_00(TRetConsSitCTe ret) {
        // The bean is serialized to text and reparsed, so the factory produces the version 3.00
        // wrapper interfaces used by every getter.
        this.retConsSitCTe = XmlCTeWrapperFactoryV300.getInstance().getXmlRetConsSitDFe(ret.xmlText());
        this.protCTe = retConsSitCTe.getProtDFe();
        if(retConsSitCTe.getProcsEventoDFe() != null) {
            for(IXmlProcEventoCTe procEvento : retConsSitCTe.getProcsEventoDFe()) {
                try {
                    procEventos.add(TProcEvento.Factory.parse(procEvento.getXmlText()));
                } catch (XmlException e) {
                    LOG.info("Erro ao fazer parse do procEvento:\n"+e.getMessage());
                }
                if(procEvento.getXmlEvento() != null) {
                    String tpEvt = procEvento.getXmlEvento().getTipoEventoType().getCodigo().toString();
                    // protCTe must already be set here, because getModelo() resolves the key from
                    // the protocol. Without a protocol key it uses a cancellation event found
                    // earlier in this loop, or else falls back to MODELO_ME.CTE.
                    TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(getModelo(), tpEvt);
                    if(tipoEvento != null && tipoEvento.isCancelamento())
                        procEventoCanc = procEvento;
                }
            }
        }
    }

    @Override
    public String getVersao() {
        return retConsSitCTe.getVersao();
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        // Lookup order is the protocol key first, then the key in the cancellation event's
        // response.
        if(this.chaveAcesso == null) {
            this.chaveAcesso = this.getChaveAcessoProt();
            if(this.chaveAcesso == null)
                this.chaveAcesso = this.getChaveAcessoCanc();
        }
        return this.chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        // With no key available the model defaults to CTE, so status messages are still built for
        // CT-e.
        return getChaveAcesso() != null? getChaveAcesso().getModelo(): MODELO_ME.CTE;
    }

    @Override
    public Mensagem getCStat() {
        // Precedence is the top-level cStat, then the cancellation event's cStat, then the
        // protocol's; when all are absent the protocol branch returns null.
        if(retConsSitCTe.getCstat() != null) {
            return MensagemBuilder.mensagem(retConsSitCTe.getCstat(), getModelo());
        }

        if(getCStatCanc() != null){
            return getCStatCanc();
        }

        return getCStatProt();
    }

    @Override
    public Mensagem getCStatProt() {
        return this.protCTe != null? MensagemBuilder.mensagem(protCTe.getCstat(), getModelo()) : null;
    }

    @Override
    public UF getCUF() {
        return retConsSitCTe.getUfRecepcaoType();
    }

    @Override
    public Date getDhRecbto() {
        return protCTe != null ? protCTe.getDataProcessamento() : null;
    }

    @Override
    public String getTimezoneDhRecbto() {
        return protCTe != null ? protCTe.getTimezoneDataProcessamento() : null;
    }

    @Override
    public String getDigVal() {
        return protCTe != null && protCTe.getDigestValue() != null ? protCTe.getDigestValue() : null;
    }

    /**
     * Uses the protocol number when a protocol exists, otherwise the protocol carried in the
     * cancellation event detail, and null when neither exists. Long.parseLong throws
     * NumberFormatException on a null or non-numeric value.
     */
    @Override
    public Long getNProt() {
        if(this.protCTe != null) {
            return Long.parseLong(protCTe.getNumeroProtocolo());
        }

        if(procEventoCanc == null) {
            return null;
        }

        TIPO_EVENTO_DFE cancelamento = TIPO_EVENTO_DFE.CANCELAMENTO;
        // The event detail text is re-wrapped by the factory as a cancellation detail, and the
        // cast relies on it returning IXmlDetCTeCanc for CANCELAMENTO.
        String xmlText = procEventoCanc.getXmlEvento().getDetEvento().getXmlText();
        IXmlDetCTeCanc detCTeCanc = (IXmlDetCTeCanc) XmlCTeWrapperFactoryV300
                .getInstance().getXmlDetEventoDFe(cancelamento, xmlText);

        return Long.parseLong(detCTeCanc.getProtocolo());
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        return retConsSitCTe != null? TIPO_AMBIENTE.fromValue(retConsSitCTe.getTipoAmbienteType().getValue()) :
                TIPO_AMBIENTE.fromValue(protCTe.getAmbienteType().getValue());
    }

    @Override
    public String getVerAplic() {
        // Protocol values take precedence over the top-level response for both verAplic and
        // xMotivo.
        return protCTe != null ? protCTe.getVersaoAplicativoSefaz() : retConsSitCTe.getVersaoAplicativoSefaz();
    }

    @Override
    public String getXMotivo() {
        return protCTe != null ? protCTe.getXMotivo() : retConsSitCTe.getXMotivo();
    }

    @Override
    public Mensagem getCStatCanc() {
        return procEventoCanc != null
                ? MensagemBuilder.mensagem(procEventoCanc.getXmlRetEvento().getCstat(), getModelo()) : null;
    }

    @Override
    public Date getDhCanc() {
        return procEventoCanc != null
                ? Data.asDate(procEventoCanc.getXmlRetEvento().getDataRegistroEvento()) : null;
    }

    @Override
    public Long getNProtCanc() {
        // Long.valueOf throws NumberFormatException when the event response's protocol is null or
        // non-numeric.
        return procEventoCanc != null
                ? Long.valueOf(procEventoCanc.getXmlRetEvento().getProtocolo()) : null;
    }

    @Override
    public IChaveAcesso getChaveAcessoProt() {
        return protCTe != null? protCTe.getChaveAcessoType() : null;
    }

    @Override
    public IChaveAcesso getChaveAcessoCanc() {
        return procEventoCanc != null ? procEventoCanc.getXmlRetEvento().getChaveAcessoType() : null;
    }

    @Override
    public List<TProcEvento> getListProcEventos() {
        // Returns the live list, so changes made by a caller are seen by this object.
        return procEventos;
    }

    @Override
    public String getXmlRetorno() {
        return retConsSitCTe.getXmlText();
    }

    @Override
    public String getMensagemFisco() {
        return null;
    }

    @Override
    public String getCodigoMensagemFisco() {
        return null;
    }
}
