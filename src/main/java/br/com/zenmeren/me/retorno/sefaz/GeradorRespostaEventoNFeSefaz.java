/*
 * Answers NF-e and NFC-e event messages with a retEnvEvento document at version 1.00. A parsed
 * EEnvelopeEventoDFe gets a full reply with one retEvento whose fields mirror the event, while any
 * other message only gets lot-level fields read from its text and its validation exception. Both
 * paths derive idLote from the reply file name and serialize through converterRespostaString,
 * which subclasses can override together with getNomeArquivoRetorno and getAmbienteConfig.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEventoNFCeXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.ConversorEventoNFeXmlSefaz;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe2_00.eventos.RetEnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TAmb;
import br.inf.portalfiscal.nfe2_00.eventos.TCOrgaoIBGE;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEnvEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaEventoNFeSefaz implements GeradorRespostas {

    @Override
    public List<EMensagemCrua> gerarResposta(final EMensagemCrua env) {
        // Only an envelope carries the parsed event; a raw message has to be answered from its
        // file name and text.
        if (env instanceof EEnvelopeEventoDFe) {
            EEnvelopeEventoDFe envelope = (EEnvelopeEventoDFe) env;
            return gerarRespostaEnvelopeEvento(envelope);
        } else { // vai ter que parsear
            return gerarRespostaCrua(env);
        }
    }

    protected List<EMensagemCrua> gerarRespostaCrua(final EMensagemCrua msg) {
        // The raw reply holds lot-level fields only: no cOrgao, verAplic or retEvento is added.
        RetEnvEventoDocument retEnvDoc = RetEnvEventoDocument.Factory.newInstance();
        TRetEnvEvento retEnv = retEnvDoc.addNewRetEnvEvento();
        retEnv.setVersao("1.00");
        retEnv.setIdLote(getIdLote(msg));

        // tpAmb is taken from the first tpAmb element in the content, e.g. <tpAmb>2</tpAmb> gives
        // 2; when the tag is missing or blank the configured environment is used instead.
        String tpAmbArquivo = getTpAmbDoArquivo(msg);
        if (StringUtils.isNotBlank(tpAmbArquivo)) {
            retEnv.setTpAmb(TAmb.Enum.forString(tpAmbArquivo));
        } else {
            retEnv.setTpAmb(TAmb.Enum.forString(getAmbienteConfig(null).getValueString()));
        }

        ValidacaoException exception = msg.getException();

        // cStat and xMotivo are only filled when the exception carries a Mensagem; xMotivo uses
        // getMotivo rather than the Mensagem description.
        if (exception != null && exception.getMensagem() != null) {
            retEnv.setCStat(exception.getMensagem().getCodigoString());
            retEnv.setXMotivo(exception.getMotivo());
        }
        return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), converterRespostaString(retEnvDoc));
    }

    protected String getTpAmbDoArquivo(EMensagemCrua msg) {
        // substringBetween returns null when the content is null or either tag is missing, which
        // the caller treats as absent.
        return StringUtils.substringBetween(msg.getConteudo(), "<tpAmb>", "</tpAmb>");
    }

    protected List<EMensagemCrua> gerarRespostaEnvelopeEvento(final EEnvelopeEventoDFe env) {
        ValidacaoException ve = env.getException();
        EEventoDFe eventoDFe = env.getEvento();

        // A parsed event must already carry a numeric cStat; otherwise this throws a
        // RuntimeException and no reply is produced.
        if (eventoDFe.getCStatInteiro() == null) {
            throw new RuntimeException("Erro inesperado: retorno de evento NFe sem cStat");
        }

        RetEnvEventoDocument retEnvDoc = RetEnvEventoDocument.Factory.newInstance();
        TRetEnvEvento retEnv = retEnvDoc.addNewRetEnvEvento();
        retEnv.setVersao("1.00");

        retEnv.setIdLote(getIdLote(env));

        // The domain environment and organ are mapped to schema enums by their string codes, and
        // the same values are set on both retEnvEvento and infEvento.
        br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum tpAmb = br.inf.portalfiscal.nfe2_00.eventos.TAmb.Enum
                .forString(eventoDFe.getTpAmb().getValueString());
        retEnv.setTpAmb(tpAmb);

        TCOrgaoIBGE.Enum cOrgao = TCOrgaoIBGE.Enum.forString(eventoDFe.getCodOrgao().getCodIbgeString());
        retEnv.setCOrgao(cOrgao);

        TRetEvento retEvento = retEnv.addNewRetEvento();
        retEvento.setVersao("1.00");

        TRetEvento.InfEvento infEvento = retEvento.addNewInfEvento();
        infEvento.setTpAmb(tpAmb);
        infEvento.setCOrgao(cOrgao);
        // Each setter from here to setVerAplic writes its field only when the event has a value,
        // so absent data leaves the element out.
        setChNFe(eventoDFe, infEvento);
        setTpEvento(eventoDFe, infEvento);
        setNSeqEvento(eventoDFe, infEvento);
        setDocumentoDest(eventoDFe, infEvento);
        setEmailDest(eventoDFe, infEvento);
        setDhRegEvento(eventoDFe, infEvento);
        setNProt(eventoDFe, infEvento);
        setVerAplic(eventoDFe, retEnv, infEvento);
        // Runs last and sets the same cStat and xMotivo on the outer reply and on the inner event.
        setCStat(ve, eventoDFe, retEnv, infEvento);
        return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), converterRespostaString(retEnvDoc));
    }

    private void setCStat(ValidacaoException ve, EEventoDFe eventoDFe, TRetEnvEvento retEnv,
            TRetEvento.InfEvento infEvento) {

        String cStat = getCstat(eventoDFe, ve);
        retEnv.setCStat(cStat);
        infEvento.setCStat(cStat);

        String xMotivo = getXmotivo(eventoDFe, ve);
        retEnv.setXMotivo(xMotivo);
        infEvento.setXMotivo(xMotivo);
    }

    private void setVerAplic(EEventoDFe eventoDFe, TRetEnvEvento retEnv, TRetEvento.InfEvento infEvento) {
        String verAplic = eventoDFe.getVersaoAplicativoSefaz();
        if (verAplic != null) {
            retEnv.setVerAplic(verAplic);
            infEvento.setVerAplic(verAplic);
        }
    }

    private void setChNFe(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if (eventoDFe.getChaveAcesso() != null) {
            infEvento.setChNFe(eventoDFe.getChaveAcesso().getNoMask());
        }
    }

    private void setTpEvento(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if (eventoDFe.getTipoEvento() != null) {
            TIPO_EVENTO_DFE tpEvento = eventoDFe.getTipoEvento();
            infEvento.setTpEvento(tpEvento.getTipoId().toString());
            infEvento.setXEvento(tpEvento.getDescricao());
        }
    }

    private void setNSeqEvento(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if (eventoDFe.getNumSeqEvento() != null) {
            infEvento.setNSeqEvento(eventoDFe.getNumSeqEvento().toString());
        }
    }

    private void setDocumentoDest(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if(eventoDFe.getDestinatario() != null){
            UCpfCnpj dest = eventoDFe.getDestinatario();
            // A destination counts as CNPJ only when isCnpjCompleto is true; any other value is
            // written as CPF.
            if (dest.isCnpjCompleto()) {
                infEvento.setCNPJDest(dest.getNoMask());
            } else {
                infEvento.setCPFDest(dest.getNoMask());
            }
        }
    }

    private void setEmailDest(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if (eventoDFe.getEmailDest() != null) {
            infEvento.setEmailDest(eventoDFe.getEmailDest());
        }
    }

    private void setDhRegEvento(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if (eventoDFe.getDhRegEvento() != null) {
            // The pattern writes date, time and a colon-separated zone offset, e.g. ending in
            // T14:05:09-03:00.
            infEvento.setDhRegEvento(
                    Data.formatar(eventoDFe.getDhRegEvento(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
        }
    }

    private void setNProt(EEventoDFe eventoDFe, TRetEvento.InfEvento infEvento) {
        if (eventoDFe.getNProt() != null) {
            infEvento.setNProt(eventoDFe.getNProt().toString());
        }
    }

    private String getXmotivo(EEventoDFe eventoDFe, ValidacaoException ve) {
        String xMotivo;
        // The event's own status wins; only without it is the exception used, so ve must then be
        // non-null with a Mensagem or this throws NullPointerException.
        if (eventoDFe.getCStat() != null) {
            xMotivo = eventoDFe.getCStat().getDescricao();
        } else {
            xMotivo = ve.getMensagem().getDescricao();
        }
        return xMotivo;
    }

    private String getCstat(EEventoDFe eventoDFe, ValidacaoException ve) {
        String cStat;
        // Same precedence as getXmotivo, so code and reason always come from the same source.
        if (eventoDFe.getCStat() != null) {
            cStat = eventoDFe.getCStat().getCodigoString();
        } else {
            cStat = ve.getMensagem().getCodigoString();
        }
        return cStat;
    }

    protected String converterRespostaString(final RetEnvEventoDocument retEnvEventoDoc) {
        // Serialization hook shared by both reply paths.
        return XmlBeanUtil.xmlText(retEnvEventoDoc);
    }

    @Override
    public boolean reconhece(final EMensagemCrua msg) {
        // Accepts a message if either the NF-e or the NFC-e event converter recognizes it.
        if (ConversorEventoNFeXmlSefaz.getInstance(null).reconhece(msg)
                || ConversorEventoNFCeXmlSefaz.getInstance(null).reconhece(msg)) {
            return true;
        }
        return false;
    }

    protected String getNomeArquivoRetorno(final EMensagemCrua env) {
        return RetornoUtil.getNomeArquivoRetorno(env);
    }

    protected TIPO_AMBIENTE getAmbienteConfig(final UCpfCnpj cnpj) {
        // The raw path calls this with a null CNPJ, as it has no parsed issuer.
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
    }

    protected String getIdLote(final EMensagemCrua env) {
        // idLote is parsed by ConversorUtil from the reply file name, so overriding
        // getNomeArquivoRetorno changes it too.
        return ConversorUtil.getInstance().getIdLoteString(getNomeArquivoRetorno(env));
    }
}
