/*
 * Wraps a CT-e situation-query response (TRetConsSitCTe) behind the RetConsSit interface. The
 * constructor pulls out the authorization block (protCTe/infProt) and the cancellation block
 * (retCancCTe/infCanc) once, and either is null when absent. Every getter reads from those two
 * blocks or falls back to the top-level response. The access key is worked out lazily and cached,
 * and getModelo, getCStat, getCStatProt and getCStatCanc go through it to pick the message model.
 * Output is available either as the bare element or wrapped in its document root.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.cte.TRetCancCTe;
import br.inf.portalfiscal.cte.TRetConsSitCTe;
import br.inf.portalfiscal.cte1_04.TProcEvento;

import java.util.Date;
import java.util.List;

@Deprecated
public class ERetConsSitCTe_1_02 implements RetConsSit {

    private final TRetConsSitCTe ret;
    private final TProtCTe.InfProt infAut;
    private final TRetCancCTe.InfCanc infCanc;
    /**
     * Filled on the first call of getChaveAcesso; stays null while neither block carries a chCTe.
     */
    private IChaveAcesso chaveAcesso;

    public ERetConsSitCTe_1_02(TRetConsSitCTe ret) {
        this.ret = ret;
        // Either block may be absent; a null here makes each dependent getter return null or fall
        // back to the top-level response.
        this.infAut = ret.getProtCTe() != null ? ret.getProtCTe().getInfProt() : null;
        this.infCanc = ret.getRetCancCTe() != null ? ret.getRetCancCTe().getInfCanc() : null;
    }
    
    @Override
    public String getVersao() {
    	return ret.getVersao();
    }
    
    @Override
    public IChaveAcesso getChaveAcesso() {
        // Prefers the key in the authorization block and falls back to the cancellation block; if
        // both are null nothing is cached and the lookup repeats on the next call.
        if (this.chaveAcesso == null) {
            chaveAcesso = this.getChaveAcessoProt();
            if (chaveAcesso == null) {
                chaveAcesso = this.getChaveAcessoCanc();
            }
        }
        return chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        // Defaults to CTE when no key is available, so cStat messages can still be built.
        return this.getChaveAcesso() != null ? this.getChaveAcesso().getModelo() : MODELO_ME.CTE;
    }

    @Override
    public Mensagem getCStat() {
        // Precedence is cancellation, then authorization, then the response's own cStat, so a
        // response carrying both blocks reports the cancellation status. getTpAmb, getVerAplic and
        // getXMotivo use the opposite order, authorization first.
        br.com.zenmeren.mensagem.Mensagem cstat = this.getCStatCanc();
        if (cstat == null) {
            cstat = this.getCStatProt();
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
        // Parses the raw lexical value of dhRecbto without its timezone; the offset is read
        // separately by getTimezoneDhRecbto.
        return infAut != null
                ? Data.parseDataXmlWithNoTimezone(infAut.xgetDhRecbto().getStringValue())
                : null;
    }
    
    @Override
    public String getTimezoneDhRecbto() {
        return infAut != null ? Timezone.getTimezone(infAut.getDhRecbto()) : null;
    }

    @Override
    public String getDigVal() {
        return infAut != null && infAut.isSetDigVal() ? XmlBeanUtil.getDigestValue(infAut.getDigVal()) : null;
    }

    @Override
    public Long getNProt() {
        // Null when there is no authorization block or nProt is unset; a non-numeric nProt throws
        // NumberFormatException from Long.parseLong.
        return infAut != null && infAut.isSetNProt() ? Long.valueOf(Long.parseLong(infAut.getNProt())) : null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // Authorization block first, then cancellation block; null when neither is present, unlike
        // getVerAplic and getXMotivo, which fall back to the top-level response.
        return infAut != null 
                ? TIPO_AMBIENTE.fromValue(infAut.getTpAmb().intValue()) 
                : (infCanc != null ? TIPO_AMBIENTE.fromValue(infCanc.getTpAmb().intValue()) : null);
    }
    
    @Override
    public String getVerAplic() {
        return  infAut  != null ? infAut.getVerAplic()  : (
                infCanc != null ? infCanc.getVerAplic() : ret.getVerAplic() );
    }
    
    @Override
    public String getXMotivo() {
        return  infAut  != null ? infAut.getXMotivo()  : (
                infCanc != null ? infCanc.getXMotivo() : ret.getXMotivo() );
    }

    @Override
    public br.com.zenmeren.mensagem.Mensagem getCStatProt() {
        if (infAut != null) {
            return MensagemBuilder.mensagem(infAut.getCStat(), getModelo());
        } else {
            return null;
        }
    }

    @Override
    public Mensagem getCStatCanc() {
        if (infCanc != null) {
            return MensagemBuilder.mensagem(infCanc.getCStat(), getModelo());
        } else {
            return null;
        }
    }

    @Override
    public Date getDhCanc() {
        // Converts the cancellation block's dhRecbto Calendar straight to a Date; null without
        // that block or field.
        return infCanc != null && infCanc.getDhRecbto() != null ? infCanc.getDhRecbto().getTime() : null;
    }

    @Override
    public Long getNProtCanc() {
        // Same rule as getNProt, applied to the cancellation block: unset gives null, non-numeric
        // text throws NumberFormatException.
        return infCanc != null && infCanc.isSetNProt() ? Long.valueOf(Long.parseLong(infCanc.getNProt())) : null;
    }

    @Override
    public ChaveAcesso getChaveAcessoProt() {
        // Builds a fresh ChaveAcesso on each call; getChaveAcesso caches whichever of this and
        // getChaveAcessoCanc yields a key first.
        return infAut != null && infAut.getChCTe() != null ? new ChaveAcesso(infAut.getChCTe()) : null;
    }

    @Override
    public ChaveAcesso getChaveAcessoCanc() {
        return infCanc != null && infCanc.getChCTe() != null ? new ChaveAcesso(infCanc.getChCTe()) : null;
    }

    @Override
    public String toString() {
        // Serializes the bare response object; getXmlRetorno instead wraps it in a
        // RetConsSitCTeDocument so the output carries the document root.
        return XmlBeanUtil.xmlText(ret);
    }

    @Override
    public List<TProcEvento> getListProcEventos() {
        return null;// por enquanto nao implementado
    }

    @Override
    public String getXmlRetorno() {
        RetConsSitCTeDocument doc = RetConsSitCTeDocument.Factory.newInstance();
        doc.setRetConsSitCTe(ret);
        return XmlBeanUtil.xmlText(doc);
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
