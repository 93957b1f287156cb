/*
 * Builds an MDF-e event bean from a processed-event XML string (event plus the return from the tax
 * authority). montarEventoMDFe parses the XML, derives the lookup keys and asks the inherited
 * consultarEventoDFe for a stored event. Only when that lookup returns null does it create a new
 * bean and fill it from both the request and the return. It then hands the event-type-specific
 * detail block to preencherDetEventoMDFe.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.inf.portalfiscal.mdfe.EvCancMDFeDocument;
import br.inf.portalfiscal.mdfe.EvEncMDFeDocument;
import br.inf.portalfiscal.mdfe.EvIncCondutorMDFeDocument;
import br.inf.portalfiscal.mdfe.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe.TEvento;
import br.inf.portalfiscal.mdfe.TRetEvento;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class NEventoMDFe extends NEventoDFe
{
    private static final long serialVersionUID = -4872817604428760570L;
    private static final Logger LOGGER = Logger.getLogger(NEventoMDFe.class);

    /**
     * Returns null when the XML cannot be parsed or the access key is not recognised by the
     * factory, so callers must handle a null result.
     */
    public EEventoDFe montarEventoMDFe(String xml) throws NaoEncontradoException
    {
        ProcEventoMDFeDocument procEventoMDFeDocument = null;
        try
        {
            // Setting the document type makes the parser treat the root as a processed MDF-e
            // event; malformed input raises XmlException.
            procEventoMDFeDocument = ProcEventoMDFeDocument.Factory.parse(xml,
                    (new XmlOptions()).setDocumentType(ProcEventoMDFeDocument.type));
        } catch (XmlException e)
        {
            LOGGER.warn(new StringBuilder("Nao foi possivel parsear o evento: \n").append(xml).toString(), e);
            return null;
        }

        TRetEvento retEvento = procEventoMDFeDocument.getProcEventoMDFe().getRetEventoMDFe();
        TEvento.InfEvento infEvento = procEventoMDFeDocument.getProcEventoMDFe().getEventoMDFe().getInfEvento();

        ChaveAcesso chaveAcesso = new ChaveAcesso(infEvento.getChMDFe());

        UCpfCnpj cnpjAutor = new UCpfCnpj(infEvento.getCNPJ());
        // The sequence number arrives as text; a non-numeric value throws NumberFormatException,
        // which this method does not catch.
        Integer numSeqEvento = Integer.parseInt(infEvento.getNSeqEvento());
        UF codOrgao = UF.fromCodigo(infEvento.getCOrgao().toString());

        // Falls back to MDFE when the access key yields no model, so the event-type and version
        // lookups below always get a model.
        MODELO_ME modelo = (chaveAcesso.getModelo() != null) ? chaveAcesso.getModelo() : MODELO_ME.MDFE;

        // The environment is read from the authority's return block, not from the request block.
        TIPO_AMBIENTE ambiente = TIPO_AMBIENTE.fromValue(retEvento.getInfEvento().getTpAmb().toString());
        TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromId(modelo, infEvento.getTpEvento());

        // A non-null result is returned as found; none of the fields below are set or refreshed on
        // it.
        EEventoDFe bean = consultarEventoDFe(chaveAcesso, ambiente, cnpjAutor, numSeqEvento, tpEvento, codOrgao);

        if (bean == null)
        {
            try
            {
                // The factory picks the bean type from the access key; an unrecognised key is
                // logged and ends the method with null.
                bean = EEventoDFeFactory.create(chaveAcesso);
            } catch (EEventoDFeNaoReconhecidoException e)
            {
                LOGGER.error(e.getMessage(), e);
                return null;
            }

            bean.setChaveAcesso(chaveAcesso);
            bean.setTpAmb(ambiente);
            bean.setCnpjAutor(cnpjAutor);
            bean.setNumSeqEvento(numSeqEvento);
            bean.setTipoEvento(tpEvento);
            bean.setCodOrgao(codOrgao);
            bean.setDhTentativaEnvio(new Date());
            // This protocol from the return is replaced later for cancellation and closure events,
            // whose detail blocks carry their own nProt.
            bean.setNProt(Long.parseLong(retEvento.getInfEvento().getNProt()));
            bean.setOrigemArquivo(ORIGEM_ARQUIVO.IMPORTA_ME);
            bean.setStatus(STATUS_EVENTO.fromValue(retEvento.getInfEvento().getCStat()));
            bean.setVersaoAplicativoSefaz(retEvento.getInfEvento().getVerAplic());
            bean.setXmlEvento(xml);
            // The batch id is the current time in milliseconds, so two imports in the same
            // millisecond share it.
            bean.setIdLote(Calendar.getInstance().getTimeInMillis());
            bean.setVersaoEvento(VERSAO_ME.from(infEvento.getDetEvento().getVersaoEvento(), modelo, OPERACAO.EVENTO));
            Mensagem cStat = MensagemBuilder.mensagem(retEvento.getInfEvento().getCStat(), modelo);
            bean.setCStat(cStat);

            // The cast requires the factory to have produced an EEventoNFe; any other subtype
            // throws ClassCastException here.
            preencherDetEventoMDFe((EEventoNFe) bean, infEvento, tpEvento);

            String dhRegEvento = retEvento.getInfEvento().getDhRegEvento();
            // A blank registration timestamp leaves both the date and its timezone unset rather
            // than failing.
            if (StringUtils.isNotBlank(dhRegEvento))
            {
                bean.setDhRegEvento(Data.asDate(dhRegEvento));
                bean.setTimezoneDataRegistroEvento(Timezone.getTimezone(dhRegEvento));                
            }
            
            String dhEvento = infEvento.getDhEvento();
            if (StringUtils.isNotBlank(dhEvento))
            {
                bean.setDhEvento(Data.asDate(dhEvento));
                bean.setTimezoneDataEvento(Timezone.getTimezone(dhEvento));
            }
        }
        return bean;
    }

    /**
     * Copies the fields of one event type's detail element onto the bean; event types outside the
     * three handled cases add nothing.
     */
    private void preencherDetEventoMDFe(EEventoNFe eventoMDFe, TEvento.InfEvento infEvento, TIPO_EVENTO_DFE tpEvento)
    {
        TEvento.InfEvento.DetEvento detEvento = infEvento.getDetEvento();
        XmlOptions xmlOpts = new XmlOptions();
        try
        {
            // A null tpEvento would throw NullPointerException at this switch.
            switch (tpEvento)
            {
            case CANCELAMENTO:
                xmlOpts.setDocumentType(EvCancMDFeDocument.type);
                // The first child of detEvento is the type-specific element, parsed on its own
                // with the matching document type.
                EvCancMDFeDocument evCancMDFeDocument = EvCancMDFeDocument.Factory.parse(
                        detEvento.getDomNode().getFirstChild(), xmlOpts);
                // Each case sets the options once and discards them after parsing, since only one
                // case runs per call.
                xmlOpts = null;
                EvCancMDFeDocument.EvCancMDFe evCancMDFe = evCancMDFeDocument.getEvCancMDFe();
                eventoMDFe.setDescricaoEvento(evCancMDFe.getDescEvento().toString());
                eventoMDFe.setNProt(Long.parseLong(evCancMDFe.getNProt()));
                eventoMDFe.setJustificativa(evCancMDFe.getXJust());
                break;
            case ENCERRAMENTO:
                xmlOpts.setDocumentType(EvEncMDFeDocument.type);
                EvEncMDFeDocument evEncMDFeDocument = EvEncMDFeDocument.Factory.parse(
                        detEvento.getDomNode().getFirstChild(), xmlOpts);
                xmlOpts = null;
                EvEncMDFeDocument.EvEncMDFe evEncMDFe = evEncMDFeDocument.getEvEncMDFe();
                eventoMDFe.setDescricaoEvento(evEncMDFe.getDescEvento().toString());
                eventoMDFe.setNProt(Long.parseLong(evEncMDFe.getNProt()));
                eventoMDFe.setDtEncerramento(Data.asDate(evEncMDFe.getDtEnc()));
                // The state code is an enum-like XML value, converted through its text form to an
                // int.
                eventoMDFe.setUfEncerramentoInt(Integer.parseInt(evEncMDFe.getCUF().toString()));
                eventoMDFe.setCodMunEncerramento(Integer.parseInt(evEncMDFe.getCMun()));
                break;
            case INCLUSAO_CONDUTOR:
                xmlOpts.setDocumentType(EvIncCondutorMDFeDocument.type);
                EvIncCondutorMDFeDocument evIncCondutorMDFeDocument = EvIncCondutorMDFeDocument.Factory.parse(
                        detEvento.getDomNode().getFirstChild(), xmlOpts);
                xmlOpts = null;
                EvIncCondutorMDFeDocument.EvIncCondutorMDFe evIncCondutorMDFe = evIncCondutorMDFeDocument
                        .getEvIncCondutorMDFe();
                eventoMDFe.setDescricaoEvento(evIncCondutorMDFe.getDescEvento().toString());
                eventoMDFe.setNomeCondutor(evIncCondutorMDFe.getCondutor().getXNome());
                eventoMDFe.setCpfCondutorString(evIncCondutorMDFe.getCondutor().getCPF());
                break;
            // Types without a case keep only the general fields set by montarEventoMDFe.
            default:
                break;
            }
        } catch (XmlException e)
        {
            // A parse failure is only logged, so the bean keeps whatever general fields were
            // already set and is still returned by the caller.
            LOGGER.error(e.getMessage(), e);
        }
    }
}
