/*
 * Turns a received event XML into a populated EEventoDFe entity. parse wraps the text in a
 * PopuladorImpl2, which parses and classifies the document. The document type's model then picks
 * the concrete entity class through EEventoDFeFactory, and popularEvento copies each value read
 * through the populator's key lookups into it. The converting getters return null when their
 * string is blank, so a missing element leaves that field null instead of failing. Dates are
 * filled last, after their timezone parts, and reuse the strings the populator has already cached.
 */
package br.com.zenmeren.recebe.popula2;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.exceptions.RegraNegocioException;
import org.utils.core.mensagem.TypeMessage;

public class EventoNFeParse implements Parse<EEventoDFe> {
    private static final Logger LOGGER = Logger.getLogger(EventoNFeParse.class);

    private EventoNFeParse() {}

    /**
     * Instances come from the shared FactoryUtil factory rather than the private constructor. The
     * parser holds no instance state, because each parse call builds its own populator.
     */
    public static EventoNFeParse getInstance() {
        return FactoryUtil.getFactory().get(EventoNFeParse.class);
    }

    @Override
    public EEventoDFe parse(String xml) throws RegraNegocioException{
        // Building the populator can itself throw RegraNegocioException when the XML doesn't parse
        // or its type or version isn't supported. That happens before any entity is created.
        Populador2 populador = new PopuladorImpl2(xml);
        return popularEntidadeEvento(populador);
    }

    private EEventoDFe popularEntidadeEvento(Populador2 populador) throws RegraNegocioException {
        // The entity class depends on the document model, so it is created before any field is
        // filled. An unknown model stops here with RegraNegocioException.
        EEventoDFe evento = criarInstanciaEvento(populador.getTipoDocumento().getModelo());
        popularEvento(populador, evento);
        return evento;
    }

    private void popularEvento(Populador2 populador, EEventoDFe evento) {
        // The lot id is fixed at 1 instead of being read from the XML.
        evento.setIdLote(1l);
        evento.setXmlEvento(populador.getXmlConteudo());
        evento.setVersaoEvento(populador.getVersao());
        evento.setCodOrgao(getCodOrgao(populador));
        evento.setTpAmb(getTipoAmbiente(populador));
        evento.setCnpjAutor(getCpfCnpjAutor(populador));
        evento.setChaveAcesso(getChaveAcesso(populador));
        // Timezone strings are stored apart from the dates, which preencherDatas later parses with
        // a pattern that carries no offset.
        evento.setTimezoneDataEvento(getTimezoneDataEvento(populador));
        evento.setTimezoneDataRegistroEvento(getTimezoneDataRegistroEvento(populador));
        evento.setTipoEvento(getTipoEvento(populador));
        evento.setNumSeqEvento(getNumeroSequencialEvento(populador));
        evento.setDescricaoEvento(getDescricaoEvento(populador));
        evento.setJustificativa(getJustificativa(populador));
        evento.setCondicaoUso(getCondicaoDeUso(populador));
        evento.setEmailDest(getEmailDestinatario(populador));
        evento.setDestinatario(getCpfCnpjDestinatario(populador));
        evento.setNProt(getNumeroProtocoloEvento(populador));
        evento.setVersaoAplicativoSefaz(getVersaoAplicativoSefaz(populador));
        evento.setCStat(getCstat(populador));
        // Dates go last. Their keys were already read for the timezones, so when those values were
        // present these lookups are served from the populator's cache.
        preencherDatas(populador, evento);
    }

    private Mensagem getCstat(Populador2 populador) {
        String cStatString = populador.getValueString(XPathEventoKey.CSTAT.getKey());
        // The raw cStat string is passed together with the document model to MensagemBuilder,
        // which yields the entity's status message.
        return MensagemBuilder.mensagem(cStatString,populador.getTipoDocumento().getModelo());
    }

    private String getVersaoAplicativoSefaz(Populador2 populador) {
        return populador.getValueString(XPathEventoKey.VER_APLIC.getKey());
    }

    private Long getNumeroProtocoloEvento(Populador2 populador) {
        String numProtEvento = populador.getValueString(XPathEventoKey.N_PROT.getKey());
        // A non-numeric protocol number throws NumberFormatException, which nothing here catches,
        // so it escapes parse.
        return StringUtils.isNotBlank(numProtEvento) ? Long.valueOf(numProtEvento) : null;
    }

    private UCpfCnpj getCpfCnpjDestinatario(Populador2 populador) {
        String dest = populador.getValueString(XPathEventoKey.DEST_CNPJ.getKey());
        // CNPJ wins when both are present. CPF is only read when CNPJ is blank, and either one
        // goes into the same UCpfCnpj type.
        if (StringUtils.isBlank(dest)) {
            dest = populador.getValueString(XPathEventoKey.DEST_CPF.getKey());
        }
        return StringUtils.isNotBlank(dest) ? new UCpfCnpj(dest) : null;
    }

    private String getEmailDestinatario(Populador2 populador) {
        return populador.getValueString(XPathEventoKey.EMAIL_DEST.getKey());
    }

    private String getCondicaoDeUso(Populador2 populador) {
        return populador.getValueString(XPathEventoKey.X_COND_USO.getKey());
    }

    private String getJustificativa(Populador2 populador) {
        // The correction text takes precedence over the justification. An event with xCorrecao
        // "abc" stores "abc" even if xJust is also set. When both are blank, whatever the second
        // lookup returned is kept.
        String justificativa = populador.getValueString(XPathEventoKey.X_CORRECAO.getKey());
        if (StringUtils.isBlank(justificativa)) {
            justificativa = populador.getValueString(XPathEventoKey.X_JUST.getKey());
        }

        return justificativa;
    }

    private String getDescricaoEvento(Populador2 populador) {
        return populador.getValueString(XPathEventoKey.DESC_EVENTO.getKey());
    }

    private Integer getNumeroSequencialEvento(Populador2 populador) {
        String nSeqEvento = populador.getValueString(XPathEventoKey.N_SEQ_EVENTO.getKey());
        // As with the protocol number, a non-numeric nSeqEvento throws NumberFormatException out
        // of parse.
        return StringUtils.isNotBlank(nSeqEvento) ? Integer.valueOf(nSeqEvento) : null;
    }

    private TIPO_EVENTO_DFE getTipoEvento(Populador2 populador) {
        String tipoEventoXml = populador.getValueString(XPathEventoKey.TP_EVENTO.getKey());
        // Event type ids are resolved per model, so the tpEvento string is looked up within the
        // current document's model.
        return StringUtils.isNotBlank(tipoEventoXml) ? TIPO_EVENTO_DFE.fromId(populador.getTipoDocumento().getModelo(),tipoEventoXml) : null;
    }

    private String getTimezoneDataEvento(Populador2 populador) {
        String dhEvento = populador.getValueString(XPathEventoKey.DH_EVENTO.getKey());
        return Timezone.getTimezone(dhEvento);
    }

    private String getTimezoneDataRegistroEvento(Populador2 populador) {
        String dhRegEvento = populador.getValueString(XPathEventoKey.DH_REG_EVENTO.getKey());
        return Timezone.getTimezone(dhRegEvento);
    }

    private void preencherDatas(Populador2 populador, EEventoDFe evento) {
        String dhEvento = populador.getValueString(XPathEventoKey.DH_EVENTO.getKey());
        String dhRegEvento = populador.getValueString(XPathEventoKey.DH_REG_EVENTO.getKey());

        try {
            // Both strings are parsed before any setter runs. A ParseException on either one
            // therefore leaves all three dates unset and is only logged.
            Date dataParsed = Data.parse(dhEvento, "yyyy-MM-dd'T'HH:mm:ss");
            Date dataRegEventoParsed = Data.parse(dhRegEvento, "yyyy-MM-dd'T'HH:mm:ss");

            evento.setDhEvento(dataParsed);
            // The send-attempt date starts out equal to the event date.
            evento.setDhTentativaEnvio(dataParsed);

            // When parsing yields null for the registration date, the event date is used in its
            // place.
            if (dataRegEventoParsed != null) {
                evento.setDhRegEvento(dataRegEventoParsed);
            } else {
                evento.setDhRegEvento(dataParsed);
            }

        } catch (ParseException e) {
            LOGGER.error(e);
        }
    }

    private ChaveAcesso getChaveAcesso(Populador2 populador) {
        String chaveXml = populador.getValueString(XPathEventoKey.CHAVE_ACESSO.getKey());
        return StringUtils.isNotBlank(chaveXml) ? new ChaveAcesso(chaveXml) : null;
    }

    private UCpfCnpj getCpfCnpjAutor(Populador2 populador) {
        String autor = populador.getValueString(XPathEventoKey.CNPJ.getKey());

        // Same CNPJ-before-CPF rule as for the recipient.
        if (StringUtils.isBlank(autor)) {
            autor = populador.getValueString(XPathEventoKey.CPF.getKey());
        }

        return StringUtils.isNotBlank(autor) ? new UCpfCnpj(autor) : null;
    }

    private TIPO_AMBIENTE getTipoAmbiente(Populador2 populador) {
        String tpAmb = populador.getValueString(XPathEventoKey.TP_AMB.getKey());
        return StringUtils.isNotBlank(tpAmb) ? TIPO_AMBIENTE.fromValue(tpAmb) : null;
    }

    private UF getCodOrgao(Populador2 populador) {
        String codOrgao = populador.getValueString(XPathEventoKey.C_ORGAO.getKey());
        return StringUtils.isNotBlank(codOrgao) ? UF.fromCodigo(codOrgao) : null;
    }

    private EEventoDFe criarInstanciaEvento(MODELO_ME modeloEvento) throws RegraNegocioException {
        try {
            return EEventoDFeFactory.create(modeloEvento);
        } catch (EEventoDFeNaoReconhecidoException e) {
            // The factory's exception is logged and rewrapped, with its message as an error-type
            // Mensagem and itself kept as the cause. Callers of parse therefore only deal with
            // RegraNegocioException.
            LOGGER.error(e);
            org.utils.core.mensagem.Mensagem mensagemErro = new org.utils.core.mensagem.Mensagem(e.getMessage(), TypeMessage.ERRO);
            throw new RegraNegocioException(mensagemErro,e);
        }
    }
}
