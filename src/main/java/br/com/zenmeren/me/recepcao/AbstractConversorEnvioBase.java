/*
 * Turns a raw incoming message into a lot envelope for the sending operation, ready for later
 * processing. montarMensagemProcessavel first cleans the XML according to configuration and lets
 * the subclass extract the document. It then builds the electronic message, merges e-mail custom
 * content and settles the environment and the emission type, including contingency. Finally it
 * optionally validates the lot against its schema, copies ObsCont and order data for search, and
 * fills a new lot with the result. Subclasses supply the lot id, document extraction, namespace
 * cleanup, schema path, validation switch and custom content type. Schema URLs are cached in a
 * static map that all converters share.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.IInfoContingencia;
import br.com.zenmeren.me.contingencia.ServicoMonitoramentoSaude;
import br.com.zenmeren.me.contingencia.nfce.GerenciamentoEmissaoNFCe;
import br.com.zenmeren.me.contingencia.nfce.IntervaloAcionamentoContingenciaOffline;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.Version;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.inf.portalfiscal.nfe2_00.NFeDocument;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.InfAdic.ObsCont;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public abstract class AbstractConversorEnvioBase extends AbstractConversorBase {
    private static final Logger LOG = Logger.getLogger(AbstractConversorEnvioBase.class);
    /**
     * Raw configuration key read by isAtivaContingenciaAutomatica; when the key is absent the flag
     * counts as false.
     */
    private static final String ATIVAR_CONTINGENCIA_AUTOMATICAMENTE = "ATIVAR_CONTINGENCIA_AUTOMATICAMENTE";
    /**
     * Group 2 captures the digits between the tags and groups 1 and 3 the tags with their
     * whitespace; for "<indSinc> 1 </indSinc>" group 2 is "1".
     */
    private static final Pattern PATTERN_INDSINC = Pattern.compile("(<indSinc\\s*>\\s*)(\\d+)(\\s*</indSinc>)");
    /**
     * These ObsCont xCampo names are matched case-insensitively in getConteudoCustomizadoEmail;
     * enviarDanfe and enviarDacte feed the same flag.
     */
    private static final String XCAMPO_ENVIARBOLETO = "enviarBoleto";
    private static final String XCAMPO_ENVIARDANFE = "enviarDanfe";
    private static final String XCAMPO_ENVIARDACTE = "enviarDacte";
    private static final String XCAMPO_LISTAEMAILS = "listaEmails";
    private static final String XCAMPO_MAILDEST = "mailDest";
    /**
     * Static, so one cache serves every instance and subclass; keyed by version, then by the
     * synchronous flag, and filled lazily by getUrlSchema.
     */
    private static Map<VERSAO_ME, Map<Boolean, URL>> mapUrlSchema = new EnumMap<VERSAO_ME, Map<Boolean, URL>>(VERSAO_ME.class);
    
    protected AbstractConversorEnvioBase(Element xconv) {
        super(xconv);
    }
    
    @Override
    protected EMensagemProcessavel montarMensagemProcessavel(EMensagemCrua msg, EConteudoCustomizado ecustom, VERSAO_ME versao) throws ConversaoException {
        // The version is re-read from the XML itself, so the argument only contributes its model
        // and the operation is always ENVIO.
        versao = VERSAO_ME.from(XmlBeanUtil.lerVersaoXmlQualquer(msg.getConteudo()), versao.getModelo(), OPERACAO.ENVIO);
        
        String xml = msg.getConteudo();
        // Post-treatment defaults to trimming the XML via posTratarXmlOriginal, which subclasses
        // may override.
        if (isPosTratarXml()) {
            LOG.debug("realizando pos-tratamento");
            xml = posTratarXmlOriginal(xml);
        }
        // Special characters are replaced before ASCII accents are stripped, both on the whole
        // message.
        if (isRemoverAcentuacao()) {
            LOG.debug("Removendo acentuacao");
            xml = Texto.substituirCaracteresEspeciais(xml);
            xml = Texto.removeAcentuacaoAscii(xml);
        }
        
        // Runs on every message, whatever the configuration flags say, before the optional
        // character removal and the subclass extraction.
        xml = removerNamespacesNaoPermitidos(xml, versao);
        
        // Each configured entry goes to replaceAll, so it acts as a regular expression; an entry
        // of "." would remove every character.
        if (isRemoverCaracteresEspecificos()) {
            String[] listaDeCaracteresParaRemocao = getCaracteresParaRemoverNaConversao();
            for (String caracter : listaDeCaracteresParaRemocao) {
                xml = xml.replaceAll(caracter, StringUtils.EMPTY);
            }
        }
        
        // From here on the steps work on the extracted document; the RuntimeException log at the
        // end still prints the whole treated XML.
        String xmlMe = getXmlMeFromXmlLote(xml);
        LOG.debug(new StringBuilder("Resultado do XML tratado a partir do XML da mensagem crua:\n")
                .append(xmlMe).toString());
        
        // The message type comes from the converter's model, not from the version detected above.
        EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(getModelo());
        eme.setXmlVigente(xmlMe);
        eme.setVersao(versao.getVersao());
        eme.ligarAoXml(true);
        
        // Reads the raw message content, so an indSinc tag removed by the cleanup above still
        // decides the mode.
        boolean sincrono = isSincrono(msg, versao);
        
        // A non-null result means the ObsCont entries carried e-mail addresses, and the generated
        // block is merged into the existing custom content.
        String ccEmail = getConteudoCustomizadoEmail(eme);
        if (ccEmail != null) {
            ecustom.setXmlConteudoCustomizado(ConversorUtil.getInstance().mergeConteudoCustomizadoEnviarDameCustom1Prioritario(ecustom.getXmlConteudoCustomizado(), ccEmail));
        }
        
        LOG.debug("definindo ambiente");
        // Precedence: a HOMOLOGACAO configuration for this emitter always wins, otherwise the
        // document's own environment, otherwise the configured one. For example, configuration
        // PRODUCAO and document HOMOLOGACAO gives HOMOLOGACAO, and configuration HOMOLOGACAO with
        // document PRODUCAO also gives HOMOLOGACAO.
        TIPO_AMBIENTE ambienteConfig = getAmbiente(eme.getCnpjEmit());
        
        if (ambienteConfig == TIPO_AMBIENTE.HOMOLOGACAO) {
            LOG.debug("Forcando ambiente de homologacao, conforme configuracao do sistema");
        } else if (eme.getAmbiente() != null) {
            ambienteConfig = eme.getAmbiente();
            LOG.debug(new StringBuilder("ERP especificou ambiente do lote: ").append(ambienteConfig.getTexto()).toString());
        } else {
            LOG.debug(new StringBuilder("Ambiente do lote obtido da configuracao do MP: ").append(ambienteConfig.getTexto()).toString());
        }
        
        eme.setAmbiente(ambienteConfig);
        
        // Checked after the environment is resolved, so a HOMOLOGACAO environment forced by
        // configuration is also rejected when the system forbids it.
        if (!ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO) && eme.getAmbiente() == TIPO_AMBIENTE.HOMOLOGACAO) {
            LOG.debug("Documento emitido em HOMOLOGACAO, porem ambiente nao permite esse tipo de emissao");
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Documento emitido em HOMOLOGACAO, porem Sistema nao permite esse ambiente de emissao");
        }
        
        // Must run before the lot is built, because adicionarMarcacaoContingencia later reads the
        // emission type of each lot message.
        definirTipoEmissao(eme, msg.getMetaMensagem());
        
        eme.setVersaoAplicativoProcessador(preencherVerProc(msg.getVerProc()));
        
        try {
            // A missing token becomes a ConversaoException with the token-not-found rejection
            // message.
            NLoteME.setNewQRCode(eme, Boolean.TRUE, Boolean.FALSE, sincrono);
        } catch (TokenNaoEncontradoException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoTokenNaoEncontradoOobj(), e.getMessage(), e);
        }
        
        // Stays empty when validation is skipped; it is only used to build and log the lot under
        // validation.
        String xmlLote = "";
        if (isFazerValidacaoXmlConvertido(versao)) {
            try {
                // A temporary lot with id 1 is built only for validation; its schema is chosen by
                // version and synchronous mode.
                xmlLote = eme.montarXmlLote(1L, sincrono);
                LOG.debug("validacao de schema xsd - inicio");
                JAXPValidate.getInstance().validateSchema(getUrlSchema(versao, sincrono), xmlLote, true);
                LOG.debug("validacao de schema xsd - fim");
            } catch (IOException e) {
                throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(getModelo()), "Erro inesperado na validacao de schema", e);
            } catch (SAXException e) {
                // This one SAX message is mapped to a clearer text about more than 10 ObsCont
                // occurrences; any other schema error falls through.
                if (e.getMessage().contains("Esperava {\"http://www.portalfiscal.inf.br/cte\":ObsFisco} mas foi encontrado 'ObsCont'")) {
                    throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "O arquivo possui mais de 10 ocorrências do campo ObsCont.");
                }
                LOG.debug(new StringBuilder("Falha na validação do XML! Conteúdo: \n").append(xmlLote).toString());
                
                // Other schema failures carry the document number, when present, plus series and
                // model code, so the rejection can identify the document.
                Integer nnf = eme.getNumrDocumentoFiscal();
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e, nnf != null ? nnf.toString() : null, eme.getSerie(), eme.getModelo().getCodigoModeloAsInteger());
            }
        }
        
        // Each ObsCont step parses the extracted XML again and catches any exception, including
        // the ENFe cast, so a failure only loses search data and never stops the conversion.
        if (getPersistirCargaRota()) {
            preencherObsContCargaERota(eme, xmlMe);
        }
        
        if (getPersistirCrossDocking()) {
            preencherObsContCrossDocking(eme, xmlMe);
        }
        
        // Unlike carga/rota and cross-docking, order number, shipment and xPed extraction run
        // without a configuration flag.
        preencherObsContNumeroPedido(eme, xmlMe);
        
        preencherObsContEmbarque(eme, xmlMe);
        
        preencherXpedInformacaoPedido(eme, xmlMe);
        
        try {
            LOG.debug("montando lote");
            
            // The lot's message list is read after montar(), and every entry in it receives the
            // converted content below.
            ELotePojo elote = ELotePojo.newInstance(getModelo());
            elote.montar();
            
            List<? extends ELoteMensagemEletronicaPojo> lmes = elote.getListLoteMensagemEletronica();
            
            // An invalid lot id raises IDLoteInvalidoException, which is turned into the lot-id
            // rejection further down.
            elote.setIdLoteERP(getIdLote(msg));
            
            elote.setSincrono(sincrono);
            
            for (ELoteMensagemEletronicaPojo lme : lmes) {
                EMensagemEletronicaPojo emeaux = lme.getMensagemEletronica();
                // Each lot message gets the treated XML and version, and the ENFe-only fields
                // filled on eme are copied across only when non-blank or non-null.
                emeaux.setXmlVigente(eme.getXmlVigente());
                emeaux.setVersao(versao.getVersao());
                
                if (eme instanceof ENFe) {
                    ENFe nfe = (ENFe) eme;
                    ENFe nfeaux = (ENFe) emeaux;
                    
                    if (StringUtils.isNotBlank(nfe.getObsContCarga()) || StringUtils.isNotBlank(nfe.getObsContRota())) {
                        nfeaux.setObsContCarga(nfe.getObsContCarga());
                        nfeaux.setObsContRota(nfe.getObsContRota());
                    }
                    
                    if (StringUtils.isNotBlank(nfe.getObsContCrossDocking())) {
                        nfeaux.setObsContCrossDocking(nfe.getObsContCrossDocking());
                    }
                    
                    if (StringUtils.isNotBlank(nfe.getObsContEmbarque())) {
                        nfeaux.setObsContEmbarque(nfe.getObsContEmbarque());
                    }
                    
                    if (StringUtils.isNotBlank(nfe.getQRCode())) {
                        nfeaux.setQRCode(nfe.getQRCode());
                    }
                    
                    if (nfe.getNumeroPedido() != null) {
                        nfeaux.setNumeroPedido(nfe.getNumeroPedido());
                    }
                    
                    if (StringUtils.isNotBlank(nfe.getInformacaoPedido())) {
                        nfeaux.setInformacaoPedido(nfe.getInformacaoPedido());
                    }
                }
                
                emeaux.ligarAoXml(true);
                
                // Uses the emission type of the lot message itself, after it has been bound to the
                // XML.
                adicionarMarcacaoContingencia(emeaux);
                
                // The custom content already merged with the e-mail block is attached to every lot
                // message.
                emeaux.setXmlConteudoCustomizado(ecustom.getXmlConteudoCustomizado());
                emeaux.setTipoConteudoCustomizado(getTipoConteudoCustomizado());
            }
            
            EEnvelopeLote emp = new EEnvelopeLote();
            emp.setMetaMensagem(msg.getMetaMensagem());
            emp.setProcessavel(elote);
            
            LOG.debug("conversao concluida");
            
            return emp;
        } catch (IDLoteInvalidoException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()), e);
        } catch (RuntimeException e) {
            LOG.debug(String.format("Falha no tratamento posterior da mensagem crua %s que produziu o xml:%n%s", msg.getIdentificacao(), xml), e);
            throw e;
        }
    }
    
    private String preencherVerProc(String verProc) {
        // A blank processor version is replaced by the running application's simplified version.
        if (StringUtils.isBlank(verProc)) {
            verProc = Version.getSimplifiedVersion();
        }
        return verProc;
    }
    
    /**
     * Decides the emission type in a fixed order. NFC-e sent to SP is always SEFAZ_NORMAL and
     * returns early, skipping the contingency check. Only NFC-e gets a health service; for other
     * models it stays null, so the health-based branches never apply to them. A missing type
     * defaults to SEFAZ_NORMAL before the contingency branches run.
     */
    private void definirTipoEmissao(EMensagemEletronicaPojo eme, EMetaMensagem metaMensagem) throws ConversaoException {
        Date dataCriacaoLote = metaMensagem.getDataCriacao();
        ServicoMonitoramentoSaude saudeServico = null;
        if (eme.getModelo().isNfce()) {
            if (UF.SAO_PAULO.equals(eme.getUfReceptora())) {
                LOG.debug("UF igual a SP e modelo igual a NFCe. Definindo o tipo de emissão como SEFAZ_NORMAL.");
                eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
                return;
            }
            saudeServico = ServicoMonitoramentoSaude.getInstance(eme.getUfReceptora(), eme.getModelo());
        }
        
        LOG.debug("Definindo tipo emissao");
        
        if (eme.getTipoEmissao() == null) {
            LOG.debug(String.format("Tipo de Emissão não especificado. Definindo tpEmis: %s - %s", TIPO_EMISSAO.SEFAZ_NORMAL.getValue(), TIPO_EMISSAO.SEFAZ_NORMAL.getDescricao()));
            eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
        }
        
        TIPO_EMISSAO tpEmis = eme.getTipoEmissao();
        
        // The chain is exclusive: with incremental contingency enabled, the automatic and global
        // branches are skipped even when the incremental handling leaves the type unchanged.
        if (tpEmis.isContingencia()) {
            LOG.debug(new StringBuilder("ERP especificou forma de emissão do lote: ").append(tpEmis.name()).toString());
        } else if (contingenciaIncrementalAtiva()) {
            tpEmis = tratarContingenciaIncrementalAtivada(eme, metaMensagem, dataCriacaoLote, saudeServico, tpEmis);
        } else if (contingenciaAutomaticaAtiva(saudeServico)) {
            tpEmis = tratarDegradacaoDaSaudeDoServico(eme, dataCriacaoLote, saudeServico);
        } else if (contingenciaGlobalAtiva()) {
            tpEmis = tratarContingenciaGlobalAtivada(eme);
        }
        
        LOG.debug(new StringBuilder("Tipo de emissão definido para: ").append(tpEmis.getDescricao()).toString());
        
        // Checks the local type, which may differ from the one stored on eme when the health
        // recovered and SEFAZ_NORMAL was returned.
        checarDadosContingencia(eme, tpEmis);
    }
    
    private TIPO_EMISSAO tratarContingenciaIncrementalAtivada(EMensagemEletronicaPojo eme, EMetaMensagem metaMensagem, Date dataCriacaoLote,  ServicoMonitoramentoSaude saudeServico, TIPO_EMISSAO tpEmis) {
        // A communication failure on the previous send forces OFF_NFCE at once for NFC-e, with the
        // current time as the entry time and no health check.
        if (eme.getModelo().isNfce() && metaMensagem.isFalhaComunicacaoDetectada()) {
            LOG.info("Identificado falha de comunicação no ultimo envio do lote, vou aplicar contingencia.");
            eme.setTipoEmissao(TIPO_EMISSAO.OFF_NFCE, getContingenciaGlobalJustificativa(), new Date());
            tpEmis = TIPO_EMISSAO.OFF_NFCE;
        } else if (isServicoDegradado(saudeServico)) {
            tpEmis = tratarDegradacaoDaSaudeDoServico(eme, dataCriacaoLote, saudeServico);
        }
        return tpEmis;
    }

    private boolean contingenciaAutomaticaAtiva(ServicoMonitoramentoSaude saudeServico) {
        // Both the configuration flag and a degraded service are needed; a null service, meaning
        // not NFC-e, always gives false.
        if (isAtivaContingenciaAutomatica() && isServicoDegradado(saudeServico)) {
            return true;
        }
        return false;
    }

    private boolean isServicoDegradado(ServicoMonitoramentoSaude saudeServico) {
        // Null means no health monitoring for this model, which counts as not degraded.
        if (saudeServico != null && saudeServico.isServicoDegradado()) {
            return true;
        }
        return false;
    }
    
    private boolean contingenciaIncrementalAtiva() {
        // Defaults to false when the key is absent.
        return ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL, false);
    }
    
    private boolean contingenciaGlobalAtiva() {
        TIPO_EMISSAO tpEmis = getContingenciaGlobalAtivada();
        
        // A null global type or a non-contingency one both count as inactive.
        if (tpEmis != null && tpEmis.isContingencia()) {
            return true;
        }
        return false;
    }
    
    /**
     * Only reached with a non-null, degraded health service, so only for NFC-e. When automatic
     * contingency is enabled it first waits the minimum interval measured from the lot creation
     * date, then checks the health again. A healthy service returns SEFAZ_NORMAL without touching
     * eme. In every other case eme is set to OFF_NFCE with the global justification and the
     * current time as its entry time. When called from the incremental branch with automatic
     * contingency disabled, there is no wait and OFF_NFCE is applied at once.
     */
    private TIPO_EMISSAO tratarDegradacaoDaSaudeDoServico(EMensagemEletronicaPojo eme, Date dataCriacaoLote, ServicoMonitoramentoSaude saudeServico) {
        LOG.debug("Tratamento degradacao do servico - inicio");
        
        if (isAtivaContingenciaAutomatica()) {
            new IntervaloAcionamentoContingenciaOffline(dataCriacaoLote).aguardarIntervaloMinimoDeEspera();
            if (saudeServico.isServicoSaudavel()) {
                LOG.info("Qualidade do servico voltou ao normal, nao irei aplicar contingencia");
                LOG.debug("Tratamento degradacao do servico - fim");
                return TIPO_EMISSAO.SEFAZ_NORMAL;
            } else {
                LOG.info("Qualidade do servico continua degradada, irei aplicar contingencia");
            }
        }
        
        LOG.info("Qualidade do servico degradada, emitindo em contingencia automatica.");
        eme.setTipoEmissao(TIPO_EMISSAO.OFF_NFCE, getContingenciaGlobalJustificativa(), new Date());
        
        LOG.debug("Tratamento degradacao do servico - fim");
        return TIPO_EMISSAO.OFF_NFCE;
    }
    
    private TIPO_EMISSAO tratarContingenciaGlobalAtivada(EMensagemEletronicaPojo eme) {
        LOG.debug("Tratamento contingencia global ativada - inicio");
        // The global type is read again rather than reused from contingenciaGlobalAtiva, so a
        // change in between is reflected; the lot gets the global justification and start date.
        TIPO_EMISSAO novoTpEmis = getContingenciaGlobalAtivada();
        if (novoTpEmis == null || novoTpEmis.isContingencia()) {
            LOG.info(new StringBuilder("Contingencia global continua ativa: ").append(novoTpEmis).toString());
            eme.setTipoEmissao(novoTpEmis, getContingenciaGlobalJustificativa(), getContingenciaGlobalDataInicio());
            LOG.debug(new StringBuilder("TpEmis do lote obtido da configuracao global: ").append(novoTpEmis).toString());
            LOG.debug("Tratamento contingencia global ativada - fim");
            return novoTpEmis;
        }
        LOG.info(String.format("Contingencia global nao esta mais ativa %s. Nao irei alterar tipo de emissao", novoTpEmis));
        LOG.debug("Tratamento contingencia global ativada - fim");
        return novoTpEmis;
    }
    
    private boolean isAtivaContingenciaAutomatica() {
        return ConfigFactoryDelegate.getInstance().getBoolean(ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, false);
    }
    
    private boolean isSincrono(EMensagemCrua msg, VERSAO_ME versao) {
        // Order: an indSinc tag in the raw content decides first, using only its first match; then
        // CT-e 4.00 is forced synchronous; otherwise the MODELOS_ENVIO_SINCRONO setting for the
        // message's unit and model code decides.
        Matcher matcher = PATTERN_INDSINC.matcher(msg.getConteudo());
        if (matcher.find()) {
            return CtesNFE.INDSINC_ME.SINCRONO.equals(CtesNFE.INDSINC_ME.from(matcher.group(2)));
        }
        
        if (VERSAO_ME.CTE_4_00.equals(versao)) {
            LOG.info(new StringBuilder("CT-e 4.00 sempre será sincrono! Não irei considerar o parametro: ").append(MOTOR_KEYS.MODELOS_ENVIO_SINCRONO).toString());
            return true;
        }
        
        KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance(msg.getMetaMensagem().getUnidade(), true);
        String modelo = msg.getMetaMensagem().getModelo().getCodigoModelo();
        
        boolean sincronoByCodigoModelo = MOTOR_KEYS.isSincronoByCodigoModelo(config, modelo);
        
        LOG.info(new StringBuilder("Usei o parametro de configuracao: ").append(MOTOR_KEYS.MODELOS_ENVIO_SINCRONO)
                .append(" para decidir se será sincrono ou não. ")
                .append("Modelo: ").append(modelo)
                .append(" - Sincrono: ").append(sincronoByCodigoModelo).toString());
        
        return sincronoByCodigoModelo;
    }
    
    /**
     * Builds an e-mail copy block from the ObsCont entries. All listaEmails and mailDest values
     * are joined with commas in document order. The first enviarDanfe or enviarDacte value and the
     * first enviarBoleto value win. Output is produced only when at least one address was found,
     * otherwise null. For example, listaEmails "A", mailDest "B" and enviarDanfe "nao" give
     * <conteudoCustomizado><emailCopia><listaEmails>A,B</listaEmails><enviarDanfe>false</enviarDanfe></emailCopia></conteudoCustomizado>.
     */
    protected String getConteudoCustomizadoEmail(EMensagemEletronicaPojo eme) throws ConversaoException {
        String listaEmails = "";
        String enviarBoleto = null;
        String enviarDanfe = null;
        String sepLista = "";
        
        List<Map<String, String>> obs = eme.getObsContList();
        
        for (Map<String, String> obsCont : obs) {
            // Each map is read through its first key only, so it must hold at least one entry; an
            // empty map makes iterator().next() throw.
            String key = obsCont.keySet().iterator().next();
            
            if (key.equalsIgnoreCase(XCAMPO_LISTAEMAILS) || key.equalsIgnoreCase(XCAMPO_MAILDEST)) {
                listaEmails += sepLista;
                listaEmails += obsCont.get(key);
                sepLista = ",";
            } else if (key.equalsIgnoreCase(XCAMPO_ENVIARDANFE) && enviarDanfe == null) {
                enviarDanfe = obsCont.get(key);
            } else if (key.equalsIgnoreCase(XCAMPO_ENVIARDACTE) && enviarDanfe == null) {
                enviarDanfe = obsCont.get(key);
            } else if (key.equalsIgnoreCase(XCAMPO_ENVIARBOLETO) && enviarBoleto == null) {
                enviarBoleto = obsCont.get(key);
            }
        }
        
        String conteudoCustomizado = null;
        if (StringUtils.isNotBlank(listaEmails)) {
            StringBuilder sb = new StringBuilder(256);
            
            String separadorEmail = ",";
            // An invalid address, or a list not separated by commas, rejects the message as a
            // schema failure.
            if (!Texto.validarListaEmails(listaEmails, separadorEmail)) {
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), new StringBuilder("Um dos emails informados na lista é inválido ou nao foi utilizado o separador '").append(separadorEmail).append("': ").append(listaEmails).toString());
            }
            
            sb.append("<conteudoCustomizado><emailCopia><listaEmails>");
            sb.append(listaEmails);
            sb.append("</listaEmails>");
            
            if (StringUtils.isNotBlank(enviarDanfe)) {
                // Only true/yes/sim and false/no/nao, in any case, are recognised; any other value
                // adds no enviarDanfe tag.
                if ("true".equalsIgnoreCase(enviarDanfe) || "yes".equalsIgnoreCase(enviarDanfe) || "sim".equalsIgnoreCase(enviarDanfe)) {
                    sb.append("<enviarDanfe/>");
                } else if ("false".equalsIgnoreCase(enviarDanfe) || "no".equalsIgnoreCase(enviarDanfe) || "nao".equalsIgnoreCase(enviarDanfe)) {
                    sb.append("<enviarDanfe>false</enviarDanfe>");
                }
            }
            
            // Only a positive value adds the boleto tag; there is no explicit false form.
            if (StringUtils.isNotBlank(enviarBoleto) && ("true".equalsIgnoreCase(enviarBoleto) || "yes".equalsIgnoreCase(enviarBoleto) || "sim".equalsIgnoreCase(enviarBoleto))) {
                sb.append("<enviarBoleto/>");
            }
            
            sb.append("</emailCopia></conteudoCustomizado>");
            
            conteudoCustomizado = sb.toString();
        }
        return conteudoCustomizado;
    }
    
    /**
     * Rejects when the version requires a justification for this contingency type, the type needs
     * activation for the model, and the justification or entry time is missing.
     */
    private void checarDadosContingencia(EMensagemEletronicaPojo eme, TIPO_EMISSAO tpEmis) throws ConversaoException {
        VERSAO_ME versaome = eme.getVersaoMe();
        
        if (naoAtendeCondicoesDeContingencia(eme, tpEmis)) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                    MessageFormat.format("A versão {0} do(a) {1} exige que seja informada justificativa e data/hora de entrada em contingência {2}",
                            versaome.getVersao(), versaome.getModelo().getDescricao(), tpEmis.getDescricao()));
        }
    }
    
    private boolean naoAtendeCondicoesDeContingencia(EMensagemEletronicaPojo eme, TIPO_EMISSAO tpEmis) {
        if (tpEmis.isContingencia() && eme.getVersaoMe().isExigeJustificativaContingencia(tpEmis) && tpEmis.isContingenciaNecessitaAcionamento(eme.getModelo()) && !isJustificativaEDataHoraContingenciaPreenchidos(eme)) {
            return true;
        }
        return false;
    }
    
    private boolean isJustificativaEDataHoraContingenciaPreenchidos(EMensagemEletronicaPojo eme) {
        // A message that does not implement IInfoContingencia counts as not filled, so it is
        // rejected whenever the other conditions hold.
        if (((eme instanceof IInfoContingencia)) && StringUtils.isNotBlank(((IInfoContingencia) eme).getJustificativa()) && ((IInfoContingencia) eme).getDataHoraEntradaContingencia() != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the ERP lot id for the message; an invalid id must raise IDLoteInvalidoException,
     * which becomes the lot-id rejection.
     */
    protected abstract Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException;
    
    /**
     * Receives the cleaned lot XML and must return the single document XML that the rest of the
     * conversion works on.
     */
    protected abstract String getXmlMeFromXmlLote(String xml);
    
    protected boolean isPosTratarXml() {
        // Gates the call to posTratarXmlOriginal at the start of the conversion.
        return ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_PRE_TRATAR);
    }
    
    protected boolean isRemoverAcentuacao() {
        return ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO);
    }
    
    protected boolean isRemoverCaracteresEspecificos() {
        // A blank setting disables character removal altogether.
        return StringUtils.isNotBlank(ConfigFactoryDelegate.getInstance().getString(MOTOR_KEYS.CARACTERES_REMOVIDOS_NA_CONVERSAO));
    }
    
    protected String[] getCaracteresParaRemoverNaConversao() {
        // Entries are separated by ';'; a value of "\r;\n" yields two patterns, each applied with
        // replaceAll.
        return ConfigFactoryDelegate.getInstance().getString(MOTOR_KEYS.CARACTERES_REMOVIDOS_NA_CONVERSAO).split(";");
    }
    
    protected String posTratarXmlOriginal(String xml) {
        return XmlBeanUtil.trimXml(xml);
    }
    
    protected void adicionarMarcacaoContingencia(EMensagemEletronicaPojo eme) {
        TIPO_EMISSAO tpemis = eme.getTipoEmissao();
        // A type without a matching marking yields null, and then nothing is added.
        EMensagemEletronicaPojo.MARCACAO marcacao = EMensagemEletronicaPojo.MARCACAO.fromTipoContingencia(tpemis);
        
        if (marcacao != null) {
            eme.addMarcacao(marcacao);
        }
    }
    
    // Cache das URLs de schema por versao e modo (sincrono/assincrono)
    protected URL getUrlSchema(VERSAO_ME versao, boolean sincrono) {
        // The inner map for a version is created on first use; the URL is re-checked under the
        // lock before the classpath lookup. A missing resource throws before anything is stored,
        // so a later call tries again.
        mapUrlSchema.putIfAbsent(versao, new HashMap<Boolean, URL>());
        URL url = mapUrlSchema.get(versao).get(sincrono);
        if (url == null) {
            synchronized (this) {
                url = mapUrlSchema.get(versao).get(sincrono);
                if (url == null) {
                    String caminho = getPathSchema(versao, sincrono);
                    url = Arquivo.getURLRelativaClasspath(caminho);
                    if (url == null) {
                        throw new RuntimeException(new StringBuilder("Schema Lote ").append(getModelo().getDescricao()).append(" SEFAZ nao encontrado: ").append(caminho).toString());
                    }
                    mapUrlSchema.get(versao).putIfAbsent(sincrono, url);
                }
            }
        }
        return url;
    }
    
    protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
        // The environment is looked up in the configuration keyed by the emitter's CNPJ.
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbienteConfigured();
    }
    
    /**
     * Classpath-relative path of the lot schema for this version and mode, resolved by
     * getUrlSchema.
     */
    protected abstract String getPathSchema(VERSAO_ME versao, boolean sincrono);
    
    /**
     * When false, no lot XML is built for validation and the schema is never loaded.
     */
    protected abstract boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao);
    
    /**
     * Custom content type stored on every lot message alongside the merged custom content.
     */
    protected abstract String getTipoConteudoCustomizado();
    
    /**
     * Called on every message before the configurable character removal and the document
     * extraction.
     */
    protected abstract String removerNamespacesNaoPermitidos(String xml, VERSAO_ME versao);
    
    protected TIPO_EMISSAO getContingenciaGlobalAtivada() {
        // NFC-e takes its type from GerenciamentoEmissaoNFCe; CT-e, MDF-e and all other models
        // convert an integer setting with their model.
        KeyedConfigAmbiente configAmbiente = ConfigFactoryDelegate.getInstance();
        
        if (getModelo().isNfce()) {
            return GerenciamentoEmissaoNFCe.getInstance().getTipoEmissaoNFCe();
        } else if (getModelo().isCte()) {
            return TIPO_EMISSAO.fromValue(configAmbiente.getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE), getModelo());
        } else if (getModelo().isMdfe()) {
            return TIPO_EMISSAO.fromValue(configAmbiente.getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_MDFE), getModelo());
        } else {
            return TIPO_EMISSAO.fromValue(configAmbiente.getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO), getModelo());
        }
    }
    
    protected String getContingenciaGlobalJustificativa() {
        // Uses the same accent-removal flag as the conversion, so the justification matches the
        // treated XML. MDF-e gets an empty justification, and unlisted models fall back to the
        // NF-e text with a warning.
        boolean removeAcentuacao = ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO);
        String justificativaNFe = ConfigFactoryDelegate.getInstance().getString(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA);
        
        MODELO_ME modelo = getModelo();
        switch (modelo) {
        case NFE:
            return tratar(justificativaNFe, removeAcentuacao);
        case CTE:
            return tratar(ConfigFactoryDelegate.getInstance().getString(MEConfig.ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_CTE), removeAcentuacao);
        case NFCE:
            return tratar(GerenciamentoEmissaoNFCe.getInstance().getJustificativa(), removeAcentuacao);
        case MDFE:
            return StringUtils.EMPTY;
        default:
            LOG.warn(new StringBuilder("Modelo nao possui configuracao especifica (irei retornar a padrao): ").append(modelo).toString());
            return tratar(justificativaNFe, removeAcentuacao);
        }
    }
    
    private String tratar(String original, boolean removerAcentuacao) {
        return removerAcentuacao ? Texto.removeAcentuacaoAscii(original) : original;
    }
    
    protected Date getContingenciaGlobalDataInicio() {
        // For models other than NFC-e the setting is read as milliseconds since the epoch, as
        // Date(long) expects.
        if (getModelo().isNfce()) {
            return GerenciamentoEmissaoNFCe.getInstance().getDateAcionamento();
        } else {
            return new Date(ConfigFactoryDelegate.getInstance().getLong(MEConfig.ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO));
        }
    }
    
    protected Boolean getPersistirCargaRota() {
        // When true, carga and rota are extracted from ObsCont for search.
        return ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.CONSULTA_FILTRO_CARGA_E_ROTA);
    }
    
    protected Boolean getPersistirCrossDocking() {
        // When true, cross-docking is extracted from ObsCont for search.
        return ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.CONSULTA_FILTRO_CROSSDOCKING);
    }
    
    private void preencherObsContCargaERota(EMensagemEletronicaPojo eme, String xmlConteudo) {
        try {
            // Parses the extracted document as an NF-e; carga and rota are stored only when a
            // non-blank match exists.
            NFeDocument nfe = getNFeDocument(xmlConteudo);
            
            ObsCont[] obsConts = getObsConts(nfe);
            ENFe enfe = (ENFe) eme;
            
            String carga = getObsContCarga(obsConts);
            if (StringUtils.isNotBlank(carga)) {
                enfe.setObsContCarga(carga);
            }
            String rota = getObsContRota(obsConts);
            if (StringUtils.isNotBlank(rota)) {
                enfe.setObsContRota(rota);
            }
        } catch (Exception e) {
            LOG.warn(String.format("não consegui parsear o XML de envio da nota de número %s, não haverá valor para CARGA e ROTA para pesquisa: %s", eme.getNumrDocumentoFiscal(), e.getMessage()));
            LOG.trace(e.getMessage(), e);
        }
    }
    
    private String getObsContCarga(ObsCont[] obsConts) {
        return getObsCont(obsConts, "CARGA");
    }
    
    private String getObsCont(ObsCont[] obsConts, String nomeCampoObsCont) {
        // Returns the text of the first ObsCont whose xCampo contains the name as a substring,
        // ignoring case; for example "CARGA" also matches "DescCarga". A null or empty array, or
        // no match, gives null.
        if (obsConts != null && obsConts.length > 0) {
            for (ObsCont obsCont : obsConts) {
                String xCampo = obsCont.getXCampo();
                if (StringUtils.containsIgnoreCase(xCampo, nomeCampoObsCont)) {
                    return obsCont.getXTexto();
                }
            }
            return null;
        } else {
            return null;
        }
    }
    
    private String getObsContRota(ObsCont[] obsConts) {
        return getObsCont(obsConts, "ROTA");
    }
    
    private void preencherObsContCrossDocking(EMensagemEletronicaPojo eme, String xmlConteudo) {
        try {
            NFeDocument nfe = getNFeDocument(xmlConteudo);
            
            ObsCont[] obsConts = getObsConts(nfe);
            ENFe enfe = (ENFe) eme;
            
            String crossDocking = getObsContCrossDocking(obsConts);
            if (StringUtils.isNotBlank(crossDocking)) {
                enfe.setObsContCrossDocking(crossDocking);
            }
        } catch (Exception e) {
            LOG.warn(String.format("Não consegui parsear o XML de envio da nota de número %s, não haverá valor do CROSSDOCKING para pesquisa: %s", eme.getNumrDocumentoFiscal(), e.getMessage()));
        }
    }
    
    private String getObsContCrossDocking(ObsCont[] obsConts) {
        return getObsCont(obsConts, "CROSSDOCKING");
    }
    
    @Override
    public OPERACAO getOperacao() {
        // Same operation that is forced when the version is re-derived from the XML.
        return OPERACAO.ENVIO;
    }
    
    private void preencherObsContNumeroPedido(EMensagemEletronicaPojo eme, String xmlConteudo) {
        try {
            NFeDocument nfe = getNFeDocument(xmlConteudo);
            ENFe enfe = (ENFe) eme;
            
            String numeroPedido = getObsContNumeroPedido(getObsConts(nfe));
            if (StringUtils.isNotBlank(numeroPedido)) {
                // The value must be numeric: "123" becomes 123L, while a non-numeric value throws,
                // is caught below, and no order number is set.
                enfe.setNumeroPedido(Long.parseLong(numeroPedido));
            }
        } catch (Exception e) {
            LOG.warn(String.format("não consegui parsear o XML de envio da nota de número %s, não haverá valor para CARGA e ROTA para pesquisa: %s", eme.getNumrDocumentoFiscal(), e.getMessage()));
            LOG.trace(e.getMessage(), e);
        }
    }
    
    private void preencherXpedInformacaoPedido(EMensagemEletronicaPojo eme, String xmlConteudo) {
        try {
            NFeDocument nfe = getNFeDocument(xmlConteudo);
            ENFe enfe = (ENFe) eme;
            
            // A missing compra group leaves xPed null, so nothing is stored.
            String xPed = nfe.getNFe().getInfNFe().getCompra() != null ? nfe.getNFe().getInfNFe().getCompra().getXPed() : null;
            if (StringUtils.isNotBlank(xPed)) {
                enfe.setInformacaoPedido(xPed);
            }
        } catch (Exception e) {
            LOG.warn(String.format("não consegui parsear o XML de envio da nota de número %s, não haverá valor para"
                        + "XPED e INFORMACAO_PEDIDO para pesquisa: %s", eme.getNumrDocumentoFiscal(), e.getMessage()));
            LOG.trace(e.getMessage(), e);
        }
    }
    
    private void preencherObsContEmbarque(EMensagemEletronicaPojo eme, String xmlMe) {
        try {
            NFeDocument nfe = getNFeDocument(xmlMe);
            ObsCont[] obsConts = getObsConts(nfe);
            ENFe enfe = (ENFe) eme;
            String embarque = getObsContEmbarque(obsConts);
            // Stored only when a non-blank EMBARQUE field exists; parse or cast failures are
            // logged and ignored.
            if (StringUtils.isNotBlank(embarque)) {
                enfe.setObsContEmbarque(embarque);
            }
        } catch (Exception e) {
            LOG.warn(String.format("Não consegui parsear o XML de envio da nota de número %s, não haverá valor do EMBARQUE para pesquisa: %s", eme.getNumrDocumentoFiscal(), e.getMessage()));
        }
    }
    
    private NFeDocument getNFeDocument(String xmlConteudo) throws XmlException {
        // Forces the NF-e document type, so a document of another model fails to parse and each
        // caller only logs it.
        return NFeDocument.Factory.parse(xmlConteudo, new XmlOptions().setDocumentType(NFeDocument.type));
    }
    
    private ObsCont[] getObsConts(NFeDocument nfe) {
        // When infAdic is missing the chain throws, and the calling extraction step catches and
        // logs that.
        return nfe.getNFe().getInfNFe().getInfAdic().getObsContArray();
    }
    
    private String getObsContNumeroPedido(ObsCont[] obsConts) {
        return getObsCont(obsConts, "NUMEROPEDIDO");
    }
    
    private String getObsContEmbarque(ObsCont[] obsConts) {
        return getObsCont(obsConts, "EMBARQUE");
    }
}
