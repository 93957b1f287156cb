/*
 * Queries Sefaz for the situation of a DF-e by access key and brings the local records into line
 * with the answer. It updates the issued document (EMensagemEletronicaPojo with its current lot
 * entry) and the received document (EMeRecebida) found for that key and environment. consultar
 * fetches the RetConsSit and updates each record that exists. It then syncs the events carried by
 * the answer and saves the lot entry, batch and records inside one transaction. When an issued
 * document's local status disagrees with Sefaz, the code rebuilds the XML by swapping key,
 * emission type, emission date or contingency tags and re-signing it, and accepts a rebuilt XML
 * only when its digest matches the digest Sefaz returned.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.util.AssinaturaME;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mail.MotorEnvioEmailAdapter;
import br.com.zenmeren.me.consulta.ConsultarException;
import br.com.zenmeren.me.consulta.XmlConsultarImpl;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo.STATUS_ME;
import br.com.zenmeren.me.entidade.ELotePojo.STATUS_LOTE;
import br.com.zenmeren.me.entidade.EMDFe;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ProcDFe;
import br.com.zenmeren.me.entidade.ProcDFeFactory;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.RetConsSitUtil;
import br.com.zenmeren.me.entidade.RetConsSitUtil.SITUACAO_SEFAZ;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.processamento.evento.RegistroEventoDFeService;
import br.com.zenmeren.me.processamento.exception.LoteHandlingException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.recebe.popula2.EventoNFeParse;
import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.email.OrigemEnvioEmail;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import oobj.nfe.util.BancoLocalizadorCertCliente;
import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.XmlNFE;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.DocumentException;
import org.utils.core.dao.transaction.aop.Transacional;
import org.utils.core.exceptions.BaseException;
import org.utils.core.mensagem.Mensagem;
import org.utils.core.mensagem.TypeMessage;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Collaborators come from FactoryUtil when the instance is created, and each instance keeps its
 * own references to them.
 */
public class ConsultaStatusDFeServiceImpl implements ConsultaStatusDFeService {

    private static final Logger LOG = Logger.getLogger(ConsultaStatusDFeServiceImpl.class);
    /**
     * Used only by reassinaDocumentoStatusDivergente, to find the emitter's certificate by CNPJ;
     * the constructor obtains it as BancoLocalizadorCertCliente and casts it to the interface.
     */
    private final LocalizadorCertCliente locCertService;
    private final NLoteME loteDFeService = FactoryUtil.getFactory().get(NLoteME.class);
    private final NEventoDFe eventoDFeService = FactoryUtil.getFactory().get(NEventoDFe.class);
    private final NMeRecebidaMotor mensagemRecebidaService = FactoryUtil.getFactory().get(NMeRecebidaMotor.class);
    private final MotorEnvioEmailAdapter motorEnvioEmailAdapter = FactoryUtil.getFactory().get(MotorEnvioEmailAdapter.class);

    public ConsultaStatusDFeServiceImpl() {
        locCertService = (LocalizadorCertCliente) FactoryUtil.getFactory().get(BancoLocalizadorCertCliente.class);
    }

    /**
     * The answer is returned even when it is null; in that case no status or event is changed, but
     * any records found are still saved. ConsultarException is the only checked failure a caller
     * sees.
     */
    @Override
    @Transacional
    public RetConsSit consultar(final ChaveAcesso chaveAcesso, final VERSAO_ME versao, final TIPO_AMBIENTE ambiente, UF ufEmitente) throws ConsultarException {
        RetConsSit retConsSit;
        try {
            retConsSit = XmlConsultarImpl.getInstance().consultar(chaveAcesso, versao, ambiente, ufEmitente);

            // Both lookups use the same key and environment, and any of the two results may be
            // null, so each branch below checks its own record.
            EMensagemEletronicaPojo dfeEmitido = loteDFeService.consultarPorChaveAcesso(chaveAcesso, ambiente);
            EMeRecebida dfeRecebido = mensagemRecebidaService.consultarPorChaveAcesso(chaveAcesso, ambiente);

            if (retConsSit != null) {
                if (dfeEmitido != null) {
                    atualizaDFeEmitido(retConsSit, dfeEmitido);
                }
                if (dfeRecebido != null) {
                    atualizaDFeRecebido(retConsSit, dfeRecebido);
                }
                // Events run after the status updates, so the changes they make (cancellation,
                // closure, manifestation) are applied on top of the status taken from the query.
                sincronizaEventos(retConsSit, dfeEmitido, dfeRecebido);
            }

            // The current lot entry and its batch are saved with incluir before the document is
            // saved with alterar; the document must have a current lot entry here, or getLote()
            // fails and the failure is wrapped below.
            if (dfeEmitido != null) {
                loteDFeService.incluir(dfeEmitido.getLoteMeVigente());
                loteDFeService.incluir(dfeEmitido.getLoteMeVigente().getLote());
                loteDFeService.alterar(dfeEmitido);
            }

            if (dfeRecebido != null) {
                mensagemRecebidaService.alterar(dfeRecebido);
            }
        } catch (ConsultarException e) {
            LOG.warn(STATUS_DOCUMENTO.FALHA_CONSULTA.getDescricao(), e);
            throw e;
        } catch (Exception e) {
            LOG.warn("Falha ao salvar me-recebida/me-eletronica", e);
            throw new ConsultarException(new Mensagem("Falha ao consultar e salvar o DF-e", TypeMessage.ERRO), e);
        }
        return retConsSit;
    }

    /**
     * Each event XML in the answer is parsed and matched against a stored event; it is then saved,
     * new events trigger an email, and its effect is applied to the linked documents. Each event
     * has its own try block, so one bad event is logged and the rest still get processed.
     */
    private void sincronizaEventos(RetConsSit retConsSit, EMensagemEletronicaPojo dfeEmitido, EMeRecebida dfeRecebido) {
        if ((retConsSit.getListProcEventos() == null) || retConsSit.getListProcEventos().isEmpty()) {
            return;
        }

        // The list is read as XmlObject instances through a raw cast.
        List<XmlObject> listProcEventos = (List) retConsSit.getListProcEventos();
        for (XmlObject xmlObject : listProcEventos) {
            try {
                // The options serialize the event as a fragment with no XML declaration and with
                // namespaces declared on the outer element.
                XmlOptions xmlOptions = new XmlOptions().setUseDefaultNamespace().setSaveNoXmlDecl().setSaveAggressiveNamespaces();
                XmlCursor cursor = xmlObject.newCursor();
                // push/pop saves and restores the cursor position, so the toFirstChild probe does
                // not move the cursor before the text is extracted.
                cursor.push();
                // A document with no child element holds the event XML as plain text, so its text
                // value is used; otherwise the element markup is serialized.
                boolean wanRawText = cursor.isStartdoc() && !cursor.toFirstChild();
                cursor.pop();
                String xml = wanRawText ? cursor.getTextValue() : cursor.xmlText(xmlOptions);
                EEventoDFe eventoParse = EventoNFeParse.getInstance().parse(xml);
                // A stored event matches on key, environment, author CNPJ, sequence number, event
                // type and organ code together.
                EEventoDFe eventoDFe = consultaEventoDFe(eventoParse);
                // No stored match means the parsed object itself becomes the new record, marked as
                // downloaded from Sefaz.
                if (eventoDFe == null) {
                    eventoDFe = eventoParse;
                    eventoDFe.setOrigemArquivo(ORIGEM_ARQUIVO.DOWNLOAD_SEFAZ);
                }
                // Values from the Sefaz copy overwrite the stored ones field by field, so a reused
                // record always ends up with the downloaded data.
                eventoDFe.setTpAmb(eventoParse.getTpAmb());
                eventoDFe.setCnpjAutor(eventoParse.getCnpjAutor());
                eventoDFe.setChaveAcesso(eventoParse.getChaveAcesso());
                eventoDFe.setNumSeqEvento(eventoParse.getNumSeqEvento());
                eventoDFe.setTipoEvento(eventoParse.getTipoEvento());
                eventoDFe.setCodOrgao(eventoParse.getCodOrgao());
                eventoDFe.setDhEvento(eventoParse.getDhEvento());
                eventoDFe.setTimezoneDataEvento(eventoParse.getTimezoneDataEvento());
                eventoDFe.setDhRegEvento(eventoParse.getDhRegEvento());
                eventoDFe.setTimezoneDataRegistroEvento(eventoParse.getTimezoneDataRegistroEvento());
                eventoDFe.setNProt(eventoParse.getNProt());
                // Both links are set, and either may be null when only one side of the document
                // exists locally.
                eventoDFe.setMensagemEletronica(dfeEmitido);
                eventoDFe.setMensagemRecebida(dfeRecebido);
                // Each event that comes back in the query answer is stored as a valid file with
                // status HOMOLOGADO, whatever its earlier stored status.
                eventoDFe.setStatusArquivo(STATUS_ARQUIVO.VALIDO);
                // The stored XML has its declaration set to UTF-8.
                eventoDFe.setXmlEvento(XmlBeanUtil.ajustarXmlDeclParaUtf8(xml));

                eventoDFe.setDescricaoEvento(eventoParse.getDescricaoEvento());
                eventoDFe.setDhTentativaEnvio(eventoParse.getDhTentativaEnvio());
                eventoDFe.setIdLote(eventoParse.getIdLote());
                eventoDFe.setStatus(STATUS_EVENTO.HOMOLOGADO);

                eventoDFe.setVersaoEvento(eventoParse.getVersaoEvento());
                eventoDFe.setCStat(eventoParse.getCStat());
                eventoDFe.setJustificativa(eventoParse.getJustificativa());
                eventoDFe.setVersaoAplicativoSefaz(eventoParse.getVersaoAplicativoSefaz());

                // A null id means the event has not been saved yet; only these newly included
                // events trigger the received-event email.
                if (eventoDFe.getId() != null) {
                    eventoDFeService.alterar(eventoDFe);
                } else {
                    eventoDFeService.incluir(eventoDFe);
                    eventoDFeService.enviarEmailEventoRecebido(eventoDFe);
                }

                // The effect on the documents is applied after the event is saved.
                if (dfeRecebido != null) {
                    atualizaDFeRecebido(dfeRecebido, eventoDFe);
                }
                if (dfeEmitido != null) {
                    atualizaDFeEmitido(dfeEmitido, eventoDFe);
                }

            } catch (Exception e) {
                LOG.warn("Falha ao salvar Evento-dfe obtido em consulta-dfe", e);
            }
        }
    }

    /**
     * Cancellation is handled before closure, and each step checks its own event type, so at most
     * one of them acts on a given event.
     */
    private void atualizaDFeEmitido(EMensagemEletronicaPojo dfeEmitido, EEventoDFe eventoDFe) {
        tratarEventoCancelamentoParaLote(dfeEmitido, eventoDFe);
        tratarEventoEncerramentoParaLote(dfeEmitido, eventoDFe);
    }

    /**
     * A cancellation event changes the issued document only while its current lot status is
     * authorized; in any other status it is left as it is.
     */
    private void tratarEventoCancelamentoParaLote(EMensagemEletronicaPojo dfeEmitido, EEventoDFe eventoDFe) {
        if (eventoDFe.getTipoEvento().isCancelamento()) {
            LOG.debug("Evento e de cancelamento, verificando se e necessario atualizar os dados.");
            if (dfeEmitido.getLoteMeVigente().getStatus().isStatusAutorizada()) {
                LOG.debug("Documento autorizado no banco, atualizando os dados para cancelamento.");
                RegistroEventoDFeService.configurarCancelamento(dfeEmitido, eventoDFe);
            }
        }
    }

    /**
     * The double cast through Object lets the compiler accept the conversion to EMDFe. If the
     * runtime object is not an EMDFe, a ClassCastException is raised, and the per-event catch in
     * sincronizaEventos logs it.
     */
    private void tratarEventoEncerramentoParaLote(EMensagemEletronicaPojo dfeEmitido, EEventoDFe eventoDFe) {
        if (eventoDFe.getTipoEvento().isEncerramento()) {
            if (!dfeEmitido.getLoteMeVigente().getStatus().isStatusCancelada() || !dfeEmitido.getLoteMeVigente().getStatus().isStatusEncerrado()) {
                RegistroEventoDFeService.configurarEncerramento((EMDFe) (Object) dfeEmitido, eventoDFe);
            }
        }
    }

    /**
     * Cancellation events mark the received document as CANCELADO, and NF-e manifestation events
     * are passed to the received-document service. Other event types leave the received document
     * unchanged.
     */
    private void atualizaDFeRecebido(EMeRecebida dfeRecebido, EEventoDFe eventoDFe) {
        if (eventoDFe.getTipoEvento().isCancelamento()) {
            dfeRecebido.setStatusDocumento(STATUS_DOCUMENTO.CANCELADO);
        } else if ((eventoDFe instanceof EEventoNFe) && eventoDFe.getTipoEvento().isEventoManifestacao()) {
            mensagemRecebidaService.atualizarManifestacao(eventoDFe.getChaveAcesso(), eventoDFe.getTpAmb(), dfeRecebido, (EEventoNFe) eventoDFe);
        }
    }

    /**
     * Looks the event up with the same six fields that identify it, so the same event downloaded
     * twice updates the one record.
     */
    private EEventoDFe consultaEventoDFe(EEventoDFe eventoParse) {
        return eventoDFeService.consultarEventoDFe(eventoParse.getChaveAcesso(), eventoParse.getTpAmb(), eventoParse.getCnpjAutor(), eventoParse.getNumSeqEvento(), eventoParse.getTipoEvento(), eventoParse.getCodOrgao());
    }

    /**
     * Maps the answer's cStat onto the received document's status. An answer without cStat sets
     * FALHA_CONSULTA and leaves all other fields unchanged.
     */
    private void atualizaDFeRecebido(RetConsSit retConsSit, EMeRecebida dfeRecebido) throws BaseException {
        if (retConsSit.getCStat() != null) {

            br.com.zenmeren.mensagem.Mensagem cStat = retConsSit.getCStat();
            dfeRecebido.setCodStatRetConsSitDfe(cStat);
            LOG.info(String.format("Documento \"%s\"; Status Sefaz \"%s\"", dfeRecebido.getChaveAcesso(), cStat.getDescricao()));

            // The time of the last query is always refreshed. Processing date, protocol, digest
            // and fisco message below are filled only when they are missing, so the first values
            // recorded are kept.
            dfeRecebido.setDataHoraUltimaConsultaSefaz(new Date());
            if (dfeRecebido.getDataHoraProcessamento() == null) {
                dfeRecebido.setDataHoraProcessamento(retConsSit.getDhRecbto());
                dfeRecebido.setTimezoneDataProcessamento(retConsSit.getTimezoneDhRecbto());
            }

            if (dfeRecebido.getNProt() == null) {
                dfeRecebido.setNProt(retConsSit.getNProt());
            }

            if (dfeRecebido.getDigestValue() == null) {
                dfeRecebido.setDigestValue(retConsSit.getDigVal());
            }

            if (StringUtils.isBlank(dfeRecebido.getMensagemFisco())) {
                dfeRecebido.setMensagemFisco(retConsSit.getMensagemFisco());
                dfeRecebido.setCodigoMensagemFisco(retConsSit.getCodigoMensagemFisco());
            }

            // The checks run in order and the first match wins. For example, a homologated
            // authorization sets AUTORIZADO and also refreshes the stored authorization XML.
            if (cStat.isAutorizacaoHomologada()) {
                dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.AUTORIZADO);

                dfeRecebido.setXmlAutorizacao(getXmlProcAutorizacao(dfeRecebido, retConsSit));
            } else if (cStat.isCancelamentoHomologado()) {
                dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.CANCELADO);
                dfeRecebido.setStatusArquivoCancelamento(STATUS_ARQUIVO.VALIDO);
            } else if (cStat.isUsoDenegado()) {
                dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.DENEGADO);
            } else if (cStat.isRejeicaoNaoConstaSefaz()) {
                dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.NAO_ENCONTRADO);
            } else if (cStat.isLoteEmProcessamento()) {
                dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.EM_PROCESSAMENTO_SEFAZ);
            } else if (cStat.isRejeicaoDeCertificadoTransmissor()) {
                dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.FALHA_CONSULTA);
            } else {
                if (cStat.isConsultaRejeitada()) {
                    LOG.warn("Rejeição ignorada: " + cStat);
                } else if (cStat.isRejeicao() && cStat.isRespostaRetornoPermanente()) {
                    dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.REJEITADA);
                } else {
                    dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.FALHA_CONSULTA);
                }
            }

            // When no emission date is known, the Sefaz receipt date and its timezone stand in for
            // it.
            if (dfeRecebido.getDataHoraEmissao() == null && retConsSit.getDhRecbto() != null) {
                dfeRecebido.setDataHoraEmissao(retConsSit.getDhRecbto());
                dfeRecebido.setTimezoneDataHoraEmissao(retConsSit.getTimezoneDhRecbto());
            }
            // Runs last because the flags depend on the status just set.
            aplicarFlagsConsultaSefaz(dfeRecebido);
        } else {
            LOG.debug("Validacao da autorizacao e hash nao realizada!");
            dfeRecebido.setStatusDocumentoPreservando(STATUS_DOCUMENTO.FALHA_CONSULTA);
        }
    }

    /**
     * Sets the intermediate and final Sefaz-verified flags. Nothing happens when there is no
     * status, when the status is not one where a query was done, or when both flags are already
     * true. A status that allows no further query sets both flags at once. Otherwise the flags
     * follow the age of the processing date: with 2 intermediate and 7 final days configured, a
     * document processed 3 days ago gets only the intermediate flag, and at 7 days it gets both.
     */
    private void aplicarFlagsConsultaSefaz(EMeRecebida me) {
        MEConfig meconfig = MEConfig._getInstance();

        if ((me.getStatusDocumento() == null) || !me.getStatusDocumento().isStatusConsultaRealizada()) {
            return;
        } else if (BooleanUtils.isTrue(me.getVerificadoSefaz()) && BooleanUtils.isTrue(me.getVerificadoSefazIntermediario())) {
            return;
        } else if (!me.getStatusDocumento().permiteConsultaSefaz()) {
            me.setVerificadoSefaz(true);
            me.setVerificadoSefazIntermediario(true);
            return;
        }

        int diasIntermediaria = meconfig.getInt(MEConfig.ME_KEYS.RECEBE_CONSULTA_INTERMEDIARIA_DIAS);
        int diasFinal = meconfig.getInt(MEConfig.ME_KEYS.QTDE_DIAS_CANCELAMENTO_NFE);
        Date now = new Date();

        // Without a processing date there is no age to measure, so neither flag is set.
        if (me.getDataHoraProcessamento() == null) {
            return;
        }

        // Day counts run from the processing date to now. The two thresholds are checked on their
        // own, so a document older than both gets both flags in one call.
        if (Data.calculaDiasDiferencaEntreDatas(me.getDataHoraProcessamento(), now) >= diasIntermediaria) {
            if (BooleanUtils.isNotTrue(me.getVerificadoSefazIntermediario())) {
                me.setVerificadoSefazIntermediario(true);
            }
        }

        if (Data.calculaDiasDiferencaEntreDatas(me.getDataHoraProcessamento(), now) >= diasFinal) {
            if (BooleanUtils.isNotTrue(me.getVerificadoSefaz())) {
                me.setVerificadoSefaz(true);
            }
        }

        return;
    }

    /**
     * Returns the stored authorization XML unchanged unless every condition holds: the answer is a
     * homologated authorization, the stored XML is not blank, its file status is received, it is a
     * proc, and its own protocol is not an authorization. When all hold, the protocol tag is
     * replaced with the one from the Sefaz answer.
     */
    private String getXmlProcAutorizacao(EMeRecebida meRecebida, RetConsSit retConsSit) {
        LOG.info("Checando necessidade de atualizacao da tag protDFe do XML...");

        String xmlAutorizacao = meRecebida.getXmlAutorizacao();

        try {
            if (retConsSit != null
                    && retConsSit.getCStat().isAutorizacaoHomologada()
                    && StringUtils.isNotBlank(xmlAutorizacao)
                    && meRecebida.getStatusArquivoAutorizacao().isRecebido()) {
                // A stored XML that is not a proc has no protocol to replace, so it is returned as
                // it is.
                TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(xmlAutorizacao);
                if (!tipoDocumento.isProcDFe()) {
                    return xmlAutorizacao;
                }

                ProcDFe procDFe = ProcDFeFactory.getInstance().getProcDFe(xmlAutorizacao);

                br.com.zenmeren.mensagem.Mensagem cStat = procDFe.getProt().getCStat();
                if (!cStat.isAutorizacaoHomologada()) {
                    xmlAutorizacao = replaceProtOfProc(retConsSit.getXmlRetorno(), xmlAutorizacao, tipoDocumento);
                }
            }
        } catch (Exception e) {
            // on any failure the stored XML is kept as it is
        }

        return xmlAutorizacao;
    }

    /**
     * Copies the protocol element out of the raw Sefaz answer into the stored proc under the same
     * tag name. If the answer cannot be parsed, the proc is returned unchanged.
     */
    private String replaceProtOfProc(String retConsSit, String procDFeAutorizacao, TIPO_DOCUMENTO tipoDocumento) {
        String tagProtDFe = determinarNomeTagProtDFe(tipoDocumento);

        String protDFeRetornoSefaz;
        try {
            protDFeRetornoSefaz = Dom4JUtil.findTag(retConsSit, tagProtDFe).asXML();
        } catch (DocumentException e1) {
            LOG.error(String.format("Houve um problema ao obter a tag %s do retorno da Sefaz no xml de retorno:\n %s ", tagProtDFe, retConsSit), e1);
            LOG.warn("O XML recebido nao pôde/poderá ser alterado!");
            return procDFeAutorizacao;
        }

        return Dom4JUtil.replaceTags(tagProtDFe, protDFeRetornoSefaz, procDFeAutorizacao);
    }

    /**
     * CT-e procs use protCTe and MDF-e procs use protMDFe; any other type, NF-e included, falls to
     * protNFe.
     */
    private String determinarNomeTagProtDFe(TIPO_DOCUMENTO tipoDocumento) {
        switch (tipoDocumento) {
            case PROC_CTE:
                return "protCTe";
            case PROC_MDFE:
                return "protMDFe";
            default:
                return "protNFe";
        }
    }

    /**
     * The status update runs only when isStatusModificavel allows it. The batch check after it
     * runs in every case, so a conclusive answer marks the batch processed even when the document
     * status is kept.
     */
    public void atualizaDFeEmitido(RetConsSit retConsSit, EMensagemEletronicaPojo dfeEmitido) throws Exception {
        STATUS_ME status = dfeEmitido.getLoteMeVigente().getStatus();
        SITUACAO_SEFAZ situacao = RetConsSitUtil.getSituacao(retConsSit);

        if (isStatusModificavel(dfeEmitido, status, retConsSit, situacao)) {
            tratarReconsultaDFePrincipal(dfeEmitido, situacao, retConsSit);
        }

        garantirStatusLoteProcessadoSeHouveRetornoConclusivoDaSefaz(dfeEmitido, situacao);
    }

    /**
     * A null or inconclusive situation changes nothing; a processed or substituted batch is also
     * left alone.
     */
    private void garantirStatusLoteProcessadoSeHouveRetornoConclusivoDaSefaz(EMensagemEletronicaPojo dfeEmitido, final SITUACAO_SEFAZ situacao) {
        if ((situacao != null) && !situacao.isStatusSefazInconclusivo() && !dfeEmitido.getLoteMeVigente().getLote().getStatusLote().isStatusLoteProcessado() && !dfeEmitido.getLoteMeVigente().getLote().getStatusLote().isStatusLoteSubstituido()) {
            dfeEmitido.getLoteMeVigente().getLote().setStatusLote(STATUS_LOTE.LOTE_PROCESSADO);
        }
    }

    /**
     * Acts only when the stored cStat, digest or status differs from the answer. persiste records
     * whether anything changed, which decides whether the proc is written and the email is sent at
     * the end.
     */
    private void tratarReconsultaDFePrincipal(EMensagemEletronicaPojo eme,
            SITUACAO_SEFAZ situacao, RetConsSit ret) throws ConsultarException {

        // Each comparison is false when the local value is null, so missing local data does not
        // count as a difference.
        boolean isCstatDiferente = (eme.getLoteMeVigente() != null)
                && (eme.getLoteMeVigente().getRetornoProcessamentoSefaz() != null)
                && !eme.getLoteMeVigente().getRetornoProcessamentoSefaz().equals(ret.getCStat());

        boolean isDigestDiferente = (eme.getDigestValue() != null) && !eme.getDigestValue().equals(ret.getDigVal());
        boolean isNotAutorizada = (eme.getLoteMeVigente() != null) && (eme.getLoteMeVigente().getStatus() != null) && !eme.getLoteMeVigente().getStatus().isStatusAutorizada();

        if (isCstatDiferente || isDigestDiferente || isNotAutorizada) {

            // An authorized answer is applied first, and the divergent-key handling below can
            // replace it.
            boolean persiste = tratarSituacaoConsultaAutorizada(eme, situacao, ret);

            if (situacao == SITUACAO_SEFAZ.DIVERGENTE) {
                LOG.info("Sefaz retonou status divergente, tentando obter chave para atualizar conforme sefaz.");
                // substringBetween returns null when the brackets are missing, and the empty check
                // covers "[]"; both lead to trying other emission types.
                String retorno = StringUtils.substringBetween(ret.getXMotivo(), "[", "]");
                // newEme is the same object as eme, so every change below lands directly on the
                // stored document. This is why the original key, emission type and batch status
                // are saved and restored when no candidate is authorized.
                EMensagemEletronicaPojo newEme = eme;

                if ((retorno == null) || retorno.isEmpty()) {
                    ChaveAcesso chave = eme.getChaveAcesso();
                    TIPO_EMISSAO tpEmisOriginal = eme.getTipoEmissao();
                    STATUS_LOTE statusLoteOriginal = eme.getLoteMeVigente().getLote().getStatusLote();

                    // A key with a normal emission type is retried with the contingency types EPC,
                    // FS and FSDA, and a contingency key is retried with normal emission.
                    if (!chave.getTipoEmissao().isContingencia()) {

                        List<TIPO_EMISSAO> list = new LinkedList<>();
                        list.add(TIPO_EMISSAO.EPC);
                        list.add(TIPO_EMISSAO.FS);
                        list.add(TIPO_EMISSAO.FSDA);

                        // Each candidate emission type is written onto newEme before the next
                        // query; when no type is authorized, the original key, emission type
                        // and lot status are restored afterwards.
                        for (TIPO_EMISSAO tpEmis : list) {
                            // The candidate key places the emission type's digit between
                            // getParcial() and the key text from index 35 onward, and the check
                            // digit is then recomputed for the new digits.
                            ChaveAcesso chaveNew = new ChaveAcesso(chave.getParcial() + tpEmis.getValueString() + chave.toString().substring(35));
                            chaveNew.recalculaDigitoVerificador();
                            newEme.setChaveAcesso(chaveNew);
                            newEme.setChaveUnica(chaveNew.getChaveParcial());
                            newEme.setTipoEmissao(tpEmis);

                            // The batch is marked processed before each query; if no candidate is
                            // authorized, the original batch status is restored after the loop.
                            newEme.getLoteMeVigente().getLote().setStatusLote(STATUS_LOTE.LOTE_PROCESSADO);
                            // eme.getChaveAcesso() already returns the candidate key, because eme
                            // and newEme are the same object.
                            ret = XmlConsultarImpl.getInstance().consultar(eme.getChaveAcesso(), eme.getVersaoMe(), eme.getAmbiente(), eme.getUfReceptora());
                            situacao = RetConsSitUtil.getSituacao(ret);

                            if (situacao == SITUACAO_SEFAZ.AUTORIZADA) {
                                break;
                            }
                        }

                        // An authorized candidate is accepted only if stripping the contingency
                        // data and re-signing gives the digest Sefaz returned.
                        if (situacao == SITUACAO_SEFAZ.AUTORIZADA) {
                            if (tentaRecuperarXmlNormalDeContigencia(newEme, ret)) {
                                eme = newEme;
                                persiste = true;
                            }
                        }

                    } else {

                        TIPO_EMISSAO tpEmis = TIPO_EMISSAO.SEFAZ_NORMAL;
                        ChaveAcesso chaveNew = new ChaveAcesso(chave.getParcial() + tpEmis.getValueString() + chave.toString().substring(35));
                        chaveNew.recalculaDigitoVerificador();

                        newEme.setChaveAcesso(chaveNew);
                        newEme.setChaveUnica(chaveNew.getChaveParcial());
                        newEme.setTipoEmissao(tpEmis);
                        newEme.getLoteMeVigente().getLote().setStatusLote(STATUS_LOTE.LOTE_PROCESSADO);
                        ret = XmlConsultarImpl.getInstance().consultar(eme.getChaveAcesso(), eme.getVersaoMe(), eme.getAmbiente(), eme.getUfReceptora());
                        situacao = RetConsSitUtil.getSituacao(ret);

                        if (situacao == SITUACAO_SEFAZ.AUTORIZADA) {
                            if (tentaRecuperarXmlNormalDeContigencia(newEme, ret)) {
                                eme = newEme;
                                persiste = true;
                            }
                        }

                    }

                    // Restoration happens only when the last answer is not authorized. An
                    // authorized answer whose XML rebuild failed keeps the candidate key and
                    // emission type.
                    if (situacao != SITUACAO_SEFAZ.AUTORIZADA) {
                        newEme.setChaveAcesso(chave);
                        newEme.setChaveUnica(chave.getChaveParcial());
                        newEme.setTipoEmissao(tpEmisOriginal);
                        newEme.getLoteMeVigente().getLote().setStatusLote(statusLoteOriginal);
                    }

                } else {
                    // The key taken from the brackets replaces the stored key and is queried
                    // again; atualizarStatusDivergente then decides, by digest, whether the stored
                    // data follows it.
                    ChaveAcesso chaveSefaz = new ChaveAcesso(retorno);
                    LOG.info(new StringBuilder("Sefaz retonou nova chave, efetuando nova consulta com a nova chave: ").append(chaveSefaz).toString());
                    newEme.setChaveAcesso(chaveSefaz);
                    newEme.setChaveUnica(chaveSefaz.getChaveParcial());
                    ret = XmlConsultarImpl.getInstance().consultar(newEme.getChaveAcesso(), newEme.getVersaoMe(), newEme.getAmbiente(), newEme.getUfReceptora());
                    situacao = RetConsSitUtil.getSituacao(ret);
                    if (atualizarStatusDivergente(newEme, ret)) {
                        eme = newEme;
                        persiste = true;
                    }

                    // Covers an NF-e that was rejected locally in contingency but that Sefaz
                    // reports as authorized: the document is switched to normal emission and its
                    // XML is reconciled.
                    if ((situacao == SITUACAO_SEFAZ.AUTORIZADA) && eme.getModelo().isNfe() && eme.getTipoEmissao().isContingencia()
                            && eme.getLoteMeVigente().getStatus().isStatusRejeitada()) {
                        LOG.info(new StringBuilder("NFe rejeitada DPEC tentando atualizar e autorizada normal na Sefaz, tentando atualizar os dados para tpEmis normal. Chave: ").append(chaveSefaz).toString());
                        // The contingency XML is read before the switch to normal emission, which
                        // hides it.
                        String xmlContingencia = (eme.getXmlNormalString() == null) ? eme.getXmlContingenciaString() : null;
                        eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);

                        // With a stored normal XML, the protocol data are applied only when the
                        // stored digest already equals the Sefaz digest; otherwise only the
                        // emission type and current XML change.
                        if (eme.getXmlNormalString() != null) {
                            LOG.info(new StringBuilder("Possui o xml normal no banco, tentando utiliza-lo. Chave: ").append(chaveSefaz).toString());
                            eme.setXmlVigente(eme.getXmlNormalString());

                            if (eme.getDigestValue().equals(ret.getDigVal())) {
                                LOG.info(new StringBuilder("Possui o mesmo digest value. Otimo, vamos atualizar tudo. Chave: ").append(chaveSefaz).toString());
                                eme.setVersaoAplicativoProcessador(ret.getVerAplic());
                                eme.getLoteMeVigente().setRetornoProcessamentoSefaz(ret.getCStat());
                                eme.getLoteMeVigente().setNProtAutorizacao(ret.getNProt());
                                eme.getLoteMeVigente().getLote().setStatusLote(STATUS_LOTE.LOTE_PROCESSADO);
                                eme.getLoteMeVigente().atualizarStatusOnAutorizacao();
                                eme.getLoteMeVigente().setXMotivoRetornoSefaz(ret.getXMotivo());
                                eme.getLoteMeVigente().setMensagemFisco(ret.getMensagemFisco());
                                eme.getLoteMeVigente().setCodigoMensagemFisco(ret.getCodigoMensagemFisco());
                                persiste = true;
                            }
                        } else if (xmlContingencia != null) {
                            eme.setXmlNormalString(xmlContingencia);
                            if (tentaRecuperarXmlNormalDeContigencia(newEme, ret)) {
                                eme = newEme;
                                persiste = true;
                            }
                        }
                    }
                }
            }

            // Only CT-e reads the cancellation fields of the answer; for other models a cancelled
            // situation changes nothing here.
            if (eme.getModelo().isCte()) {
                if (situacao == SITUACAO_SEFAZ.CANCELADA) {
                    eme.getLoteMeVigente().setRetornoCancelamento(ret.getCStatCanc());
                    eme.getLoteMeVigente().setNProtCancelamento(ret.getNProtCanc());
                    eme.getLoteMeVigente().atualizarStatusOnCancelamento(true);
                    eme.getLoteMeVigente().setXMotivoRetornoSefaz(ret.getXMotivo());
                    eme.setDigestValue(ret.getDigVal());
                    persiste = true;
                }
            }

            // A denial is applied for any model and always leads to saving.
            if (situacao == SITUACAO_SEFAZ.DENEGADA) {
                eme.getLoteMeVigente().atualizarStatusOnDenegacao(true);
                eme.setVersaoAplicativoProcessador(ret.getVerAplic());
                eme.getLoteMeVigente().setNProtDenegacao(ret.getNProt());
                eme.setDigestValue(ret.getDigVal());
                persiste = true;
            }

            // Writing the proc and sending the email each have their own catch, so a failure in
            // one is logged and neither the other step nor the document changes are undone.
            if (persiste) {
                try {
                    NLoteMEUtil.getInstance().gravarProcPasta(eme.getLoteMeVigente().getLote());
                } catch (Exception e) {
                    LOG.warn(new StringBuilder("Falha na gravacao do proc: ").append(e.getMessage()).toString(), e);
                }

                try {
                    motorEnvioEmailAdapter.enviarEmails(eme, MotorEnvioEmailAdapter.getEmailsCopia(eme), true, false, TipoEnvioEmail.DFE, false, false, OrigemEnvioEmail.PAINEL);
                } catch (Exception e) {
                    LOG.warn(new StringBuilder("Falha no envio de e-mail: ").append(e.getMessage()).toString(), e);
                }
            }
        }
    }

    /**
     * Applies only to an AUTORIZADA answer. It copies protocol, digest, app version and receipt
     * time onto the lot entry and batch, marks the batch processed, and returns true so the caller
     * saves.
     */
    private boolean tratarSituacaoConsultaAutorizada(EMensagemEletronicaPojo eme,
            SITUACAO_SEFAZ situacao, RetConsSit ret) {
        if (situacao == SITUACAO_SEFAZ.AUTORIZADA) {
            LOG.info(new StringBuilder("Documento rejeitado no banco mas autorizada na Sefaz, atualizando com os dados da Sefaz. ").append(eme.getChaveAcessoString()).toString());
            eme.getLoteMeVigente().setRetornoProcessamentoSefaz(ret.getCStat());
            eme.getLoteMeVigente().setNProtAutorizacao(ret.getNProt());
            eme.getLoteMeVigente().setMensagemFisco(ret.getMensagemFisco());
            eme.getLoteMeVigente().setCodigoMensagemFisco(ret.getCodigoMensagemFisco());
            eme.getLoteMeVigente().atualizarStatusOnAutorizacao();
            eme.getLoteMeVigente().getLote().setStatusLote(STATUS_LOTE.LOTE_PROCESSADO);
            eme.getLoteMeVigente().getLote().setRetornoProcLote(MensagemBuilder.mensagemLoteProcessado());
            eme.getLoteMeVigente().setXMotivoRetornoSefaz(ret.getXMotivo());
            eme.setDigestValue(ret.getDigVal());
            eme.setVersaoAplicativoProcessador(ret.getVerAplic());
            eme.getLoteMeVigente().getLote().setDataHoraProcessamento(ret.getDhRecbto());
            return true;
        }
        return false;
    }

    /**
     * Tries to reproduce the XML Sefaz authorized. If the stored emission date differs from the
     * Sefaz receipt date, the emission and exit/entry dates are rewritten with the Sefaz value.
     * The document is then re-signed and the digests compared; on a mismatch, the
     * contingency-stripping path is tried as a second attempt.
     */
    private boolean atualizarStatusDivergente(final EMensagemEletronicaPojo eme, final RetConsSit ret) {
        String chAcesso = eme.getChaveAcessoString();
        if (!eme.getDataEmissao().equals(ret.getDhRecbto())) {
            LOG.info(new StringBuilder("Data de emissao diferente da data recebida pela Sefaz, atualizando a data no xml e tentando gerar novo digest. Chave: ").append(chAcesso).toString());

            // The dEmi/dSaiEnt tags of the older versions take only the date, as yyyy-MM-dd; the
            // dhEmi/dhSaiEnt tags take date, time and the Sefaz timezone, set below.
            String dataSefaz = Data.formatar(ret.getDhRecbto(), "yyyy-MM-dd");

            LOG.info(String.format("Data Sefaz: %s Data Banco: %s . Chave: %s", dataSefaz, eme.getDataEmissao(), chAcesso));

            String xmlVigente = eme.getXmlVigente();

            String tagDataEmissaoIni;
            String tagDataEmissaoFim;
            String tagDataSaiEntIni;
            String tagDataSaiEntFim;

            // These versions use the dhEmi/dhSaiEnt tags, which take date, time and the Sefaz
            // timezone; all other versions use dEmi/dSaiEnt with the date only.
            if ((eme.getVersaoMe() == VERSAO_ME.NFE_3_10) || (eme.getVersaoMe() == VERSAO_ME.NFE_3_00) || (eme.getVersaoMe() == VERSAO_ME.NFE_4_00) || (eme.getVersaoMe() == VERSAO_ME.NFCE_4_00)) {
                tagDataEmissaoIni = "<dhEmi>";
                tagDataEmissaoFim = "</dhEmi>";
                tagDataSaiEntIni = "<dhSaiEnt>";
                tagDataSaiEntFim = "</dhSaiEnt>";
                dataSefaz = Data.formatarDataComTimeZoneEspecifico(ret.getDhRecbto(), ret.getTimezoneDhRecbto());
            } else {
                tagDataEmissaoIni = "<dEmi>";
                tagDataEmissaoFim = "</dEmi>";
                tagDataSaiEntIni = "<dSaiEnt>";
                tagDataSaiEntFim = "</dSaiEnt>";
            }

            // The text between the last opening tag and the first closing tag is taken as the
            // current date, which relies on a single emission-date element. The emission tag must
            // be present, because unlike the exit/entry tag below it is not checked for -1.
            int dtInicio = xmlVigente.lastIndexOf(tagDataEmissaoIni);
            int dtFim = xmlVigente.indexOf(tagDataEmissaoFim);
            String dataXml = xmlVigente.substring(dtInicio + tagDataEmissaoIni.length(), dtFim);
            xmlVigente = xmlVigente.replace(tagDataEmissaoIni + dataXml + tagDataEmissaoFim, tagDataEmissaoIni + dataSefaz + tagDataEmissaoFim);

            // The exit/entry date is optional, so it is rewritten only when both of its tags are
            // found.
            dtInicio = xmlVigente.lastIndexOf(tagDataSaiEntIni);
            dtFim = xmlVigente.indexOf(tagDataSaiEntFim);
            if ((dtInicio >= 0) && (dtFim >= 0)) {
                dataXml = xmlVigente.substring(dtInicio + tagDataSaiEntIni.length(), dtFim);
                xmlVigente = xmlVigente.replace(tagDataSaiEntIni + dataXml + tagDataSaiEntFim, tagDataSaiEntIni + dataSefaz + tagDataSaiEntFim);
            }

            eme.setXmlVigente(xmlVigente);
        }

        try {
            // Re-signing replaces the current XML only when a certificate is found and the new
            // signature validates.
            reassinaDocumentoStatusDivergente(eme);
            if (eme.getDigestValue().equals(ret.getDigVal())) {
                LOG.info(new StringBuilder("Obteve o mesmo hash na montagem do novo xml, atualizando dados no banco. ").append(chAcesso).toString());
                eme.setDataEmissao(ret.getDhRecbto());
                eme.getLoteMeVigente().atualizarStatusOnAutorizacao();
                eme.getLoteMeVigente().setRetornoProcessamentoSefaz(ret.getCStat());
                eme.getLoteMeVigente().getLote().setDataHoraProcessamento(ret.getDhRecbto());
                eme.getLoteMeVigente().getLote().setStatusLote(STATUS_LOTE.LOTE_PROCESSADO);
                eme.getLoteMeVigente().getLote().setRetornoProcLote(MensagemBuilder.mensagemLoteProcessado());
                eme.getLoteMeVigente().setNProtAutorizacao(ret.getNProt());
                eme.getLoteMeVigente().setMensagemFisco(ret.getMensagemFisco());
                eme.getLoteMeVigente().setCodigoMensagemFisco(ret.getCodigoMensagemFisco());
                eme.setVersaoAplicativoProcessador(ret.getVerAplic());
                eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
                eme.getLoteMeVigente().setXMotivoRetornoSefaz(ret.getXMotivo());
                return true;
            }

            // Falls back to stripping the contingency data and rebuilding the XML as normal
            // emission.
            LOG.info(new StringBuilder("Fazendo nova tentativa retirando todos os dados de contingencia. ").append(chAcesso).toString());
            if (tentaRecuperarXmlNormalDeContigencia(eme, ret)) {
                return true;
            }
        } catch (LoteHandlingException e) {
            LOG.debug(e);
        }
        LOG.info(new StringBuilder("Nao foi possivel obter o mesmo hash na montagem do xml, nao atualizara dados no banco, necessario importar o proc autorizado para documento: ").append(chAcesso).toString());
        return false;
    }

    /**
     * Re-signs the current XML with the emitter's certificate. With no certificate registered it
     * does nothing and raises no error. Existing signatures are removed before signing, and the
     * result is kept only if the new signature validates.
     */
    private void reassinaDocumentoStatusDivergente(EMensagemEletronicaPojo eme) throws LoteHandlingException {
        String chAcesso = eme.getChaveAcessoString();
        LOG.debug(new StringBuilder("Reassinando documento para tentar obter o mesmo digest da sefaz: ").append(chAcesso).toString());
        DadosCertCliente dc = null;
        try {
            UCpfCnpj cnpj = eme.getCnpjEmit();
            LOG.debug("Carregando certificado");
            dc = locCertService.localizarDadosCert(cnpj);
        } catch (CertificadoNaoLocalizadoException e) {
            LOG.debug(String.format("Ignorando reassinatura da ME %s cujo cadastro de empresa nao informa o certificado digital.", chAcesso));
        }

        if (dc != null) {
            LOG.debug(new StringBuilder("Reassinando com certificado: ").append(dc.getKeystorePath()).toString());
            try {
                AssinaturaME assinatura = AssinaturaME.getInstance(eme.getModelo(), dc);
                Document doc = DOMUtil.parse(eme.getXmlVigente());
                assinatura.setDocument(doc);
                AssinaturaME.removerAssinaturas(doc.getDocumentElement());
                assinatura.assinar();
                String xmlReassinado = XmlNFE.w3cToString(doc);
                if (AssinaturaXML.isAssinaturaValida(xmlReassinado)) {
                    eme.setXmlVigente(xmlReassinado);
                }
            } catch (GeneralSecurityException | IOException | XMLSecurityException e) {
                throw new LoteHandlingException("Falha na assinatura da mensagem eletronica.", e);
            } catch (SAXException e) {
                LOG.trace("Erro inesperado (parse falhou depois do schema ja validado).", e);
                throw new RuntimeException("Erro inesperado (parse falhou depois do schema ja validado).");
            }
        }
    }

    /**
     * Turns the normal XML into a normal-emission document. It removes the contingency time and
     * justification, sets cDV from the key, sets tpEmis to 1 and sets the Id from the key. It then
     * stores the result, re-signs it and compares the new DigestValue with the one Sefaz returned;
     * only a match applies the authorization.
     */
    private boolean tentaRecuperarXmlNormalDeContigencia(final EMensagemEletronicaPojo eme, RetConsSit ret) {
        IChaveAcesso chaveAcesso = eme.getChaveAcesso();
        LOG.info(new StringBuilder("Possui xml de contingencia, retirando dados de contingencia. Chave: ").append(chaveAcesso.getNoMask()).toString());
        String xmlNormal = eme.getXmlNormalString();

        // Only the first element is located, but String.replace removes every identical copy of
        // that exact text.
        int inicio = xmlNormal.indexOf("<dhCont>");
        if (inicio > -1) {
            int fim = xmlNormal.indexOf("</dhCont>");
            fim += "</dhCont>".length();
            xmlNormal = xmlNormal.replace(xmlNormal.substring(inicio, fim), "");
        }

        inicio = xmlNormal.indexOf("<xJust>");
        if (inicio > -1) {
            int fim = xmlNormal.indexOf("</xJust>");
            fim += "</xJust>".length();
            xmlNormal = xmlNormal.replace(xmlNormal.substring(inicio, fim), "");
        }

        // Each pattern matches a single digit, so cDV and tpEmis are replaced only when they hold
        // exactly one digit.
        xmlNormal = xmlNormal.replaceAll("<cDV>[0-9]{1}</cDV>", "<cDV>" + chaveAcesso.getDv() + "</cDV>");
        xmlNormal = xmlNormal.replaceAll("<tpEmis>[0-9]{1}</tpEmis>", "<tpEmis>1</tpEmis>");
        // The pattern accepts NFe or NFCe followed by 44 digits, and the replacement always writes
        // the NFe prefix with the unmasked key.
        xmlNormal = xmlNormal.replaceAll("Id=\"NFC?e[0-9]{44}\"", "Id=\"NFe" + chaveAcesso.getNoMask() + "\"");

        // These are set before re-signing, so the document stays switched to normal emission with
        // the rebuilt XML even when the digests do not match.
        eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
        eme.setXmlNormalString(xmlNormal);
        eme.setXmlVigente(xmlNormal);

        try {
            reassinaDocumentoStatusDivergente(eme);

            xmlNormal = eme.getXmlVigente();

            // The digest is read from the first DigestValue element of the re-signed XML and
            // stored before the comparison.
            inicio = xmlNormal.indexOf("<DigestValue>") + "<DigestValue>".length();
            int fim = xmlNormal.indexOf("</DigestValue>");
            String digest = eme.getXmlVigente().substring(inicio, fim);
            eme.setDigestValue(digest);

            if (eme.getDigestValue().equals(ret.getDigVal())) {
                LOG.info(new StringBuilder("Obteve o mesmo hash na montagem do novo xml, atualizando dados no banco. ").append(chaveAcesso.getNoMask()).toString());
                eme.setDataEmissao(ret.getDhRecbto());
                eme.setDigestValue(ret.getDigVal());
                // The status is forced straight to AUTORIZADA.
                eme.getLoteMeVigente().forcarStatusNaTora(STATUS_ME.AUTORIZADA);
                eme.getLoteMeVigente().setNProtAutorizacao(ret.getNProt());
                eme.getLoteMeVigente().setMensagemFisco(ret.getMensagemFisco());
                eme.getLoteMeVigente().setCodigoMensagemFisco(ret.getCodigoMensagemFisco());
                eme.getLoteMeVigente().setCodigoRetornoProcessamentoSefaz(ret.getCStatProt().getCodigo());
                eme.setVersaoAplicativoProcessador(ret.getVerAplic());
                eme.getLoteMeVigente().setXMotivoRetornoSefaz(ret.getXMotivo());
                return true;
            }
        } catch (LoteHandlingException e) {
            LOG.debug(e);
        }
        LOG.info(new StringBuilder("Nao foi possivel obter o mesmo hash na montagem do xml, nao atualizara dados no banco, necessario importar o proc autorizado para documento: ").append(chaveAcesso.getNoMask()).toString());
        return false;
    }

    /**
     * True when the authorization status flips in either direction and the stored digest equals
     * the Sefaz digest, or when Sefaz reports a cancellation for a document not cancelled locally,
     * or when the situation is DIVERGENTE or INEXISTENTE. For example, a locally rejected document
     * that Sefaz reports as authorized qualifies only if its digests match.
     */
    private boolean isStatusModificavel(EMensagemEletronicaPojo eme,
            STATUS_ME status, RetConsSit ret, SITUACAO_SEFAZ situacao) {
        return ((((!status.isStatusAutorizada() && (situacao == SITUACAO_SEFAZ.AUTORIZADA))
                || (status.isStatusAutorizada() && (situacao != SITUACAO_SEFAZ.AUTORIZADA)))
                && eme.getDigestValue().equals(ret.getDigVal()))
                || ((!status.isStatusCancelada() && (situacao == SITUACAO_SEFAZ.CANCELADA)))
                || (situacao == SITUACAO_SEFAZ.DIVERGENTE)
                || (situacao == SITUACAO_SEFAZ.INEXISTENTE));
    }
}
