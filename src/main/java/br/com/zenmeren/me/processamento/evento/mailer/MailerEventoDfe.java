/*
 * Sends the notification e-mail for a registered fiscal document event. enviarEmailEvento drives
 * the flow: it checks the author company's e-mail settings, takes recipients from the event's
 * linked message, gathers names, values and document numbers into a MailerEventoDfeDto, builds the
 * e-mail adapter with subject, attachments and company SMTP settings, turns the DTO into a
 * template parameter map, and hands everything to a pooled MailManager. Subclasses supply the
 * default template name and an optional per-author template and subject. The company lookup
 * service in nEmpresa is shared by the adapter, base-data and destination lookups.
 */
package br.com.zenmeren.me.processamento.evento.mailer;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.commons.util.DeterminadorSmtp;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.mail.MotorEnvioEmailUtil;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.ProcEventoNFe;
import br.com.zenmeren.me.impressao.GeradorDacce;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.negocio.XbeanParseException;
import br.com.zenmeren.me.processamento.evento.mailer.dto.MailerEventoDfeDto;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.nfe.util.ContextoME;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.IEmail;
import br.com.zenmeren.util.email.IEmailAdapter;
import br.com.zenmeren.util.email.MailManager;
import br.com.zenmeren.util.email.OrigemEnvioEmail;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete mailer per document model implements the two template hooks at the end of the class;
 * enviarEmailEvento is the method that runs the whole send.
 */
public abstract class MailerEventoDfe implements Serializable {

    private static final long serialVersionUID = 9108789168091516540L;

    private static final Logger LOG = LoggerFactory.getLogger(MailerEventoDfe.class);

    /**
     * Transient, so it is left out when the mailer is serialized; it is fetched from FactoryUtil
     * when the instance is created.
     */
    private final transient NEmpresa nEmpresa = FactoryUtil.getFactory().get(NEmpresa.class);

    public void enviarEmailEvento(EEventoDFe evento) {
        // Settings are looked up by the event author's CNPJ, so the author company's flags decide
        // whether anything is sent.
        EmpresaConfig empresaConfig = EmpresaConfig.getInstance(evento.getCnpjAutor(), true);

        if (!permiteEnvioEmail(empresaConfig, evento.getTpAmb())) {
            return;
        }

        String[] destinatarios = this.getEmailDestinatarios(evento);

        // Only the first address is tested for blankness: a recipient array of ["", "x@y"] also
        // stops here and nothing is sent.
        if (destinatarios.length == 0 || StringUtils.isBlank(destinatarios[0])) {
            return;
        }

        // Base data is built before the adapter because the subject and the adapter parameters
        // both read the access key and names from it; the same DTO then feeds the template map.
        MailerEventoDfeDto emailDadosBase = getEmailDadosBase(evento);
        IEmailAdapter iemail = getEmailAdapter(evento, destinatarios, emailDadosBase);
        this.enviarEmail(evento, iemail, getEmailParametros(emailDadosBase), emailDadosBase);
    }

    private IEmailAdapter getEmailAdapter(final EEventoDFe evento, final String[] destinatarios,
            final MailerEventoDfeDto emailDadosBase) {
        final UCpfCnpj cnpjAutor = evento.getCnpjAutor();
        final ChaveAcesso chaveAcesso = emailDadosBase.getChaveAcesso();
        // Parameters added to the adapter here are separate from the template map built by
        // getEmailParametros; both reach the send call.
        final IEmailAdapter iemail = new IEmailAdapter();
        iemail.setAssunto(getEmailAssunto(emailDadosBase));
        iemail.setTo(destinatarios);
        iemail.setTipo(IEmail.TipoEmail.HTML);
        iemail.setOrigemEnvio(OrigemEnvioEmail.MOTOR);
        iemail.setCharset("UTF-8");
        iemail.setAttachments(getEmailAnexos(evento));
        iemail.addParam("numDocFiscal", chaveAcesso.getNumrDocFiscal());
        iemail.addParam("serie", chaveAcesso.getSerie());
        iemail.addParam("cnpjEmitente", chaveAcesso.getCnpjEmitente().getNoMask());
        iemail.addParam("chaveAcesso", chaveAcesso);
        // A null destination document is written as "EXTERIOR" instead of a number.
        iemail.addParam("cnpjDestinatario", emailDadosBase.getCnpjDest() != null ? emailDadosBase
                .getCnpjDest().getNoMask() : "EXTERIOR");
        iemail.addParam("nomeDestinatario", emailDadosBase.getRazaoSocialDest());
        iemail.addParam("tipoEnvioEmail", TipoEnvioEmail.fromTipoEvento(evento.getTipoEvento()));
        /**
         * Atualizar o SimpleMail com as configurações personalizadas da empresa
         * ou conta que será utilizado para envio de e-mails, caso essas
         * configurações estejam cadastradas na base de dados.
         */
        try {
            // The company is looked up by the CNPJ root of the event author, and the adapter is
            // passed to DeterminadorSmtp only when that company has stored parameters.
            EEmpresa eemp = this.nEmpresa.consultar(cnpjAutor.getCnpjBase());
            if (eemp.getParametros() != null) {
                DeterminadorSmtp.atribuirSimpleMailDaEmpresaOuConta(iemail, eemp);
            }
        } catch (NaoEncontradoException e) {
            // An unknown author is only logged; the adapter is still returned and the e-mail goes
            // out without company settings.
            LOG.warn("Empresa Autora do Evento não cadastrada no sistema: {}", cnpjAutor.getNoMask());
        }
        return iemail;
    }

    /**
     * Efetua as consultas necessárias a persistencia para montar o objeto
     * base que será utilizado nas outras regras.
     *
     *
     * @param evento evento do DF-e
     * @return {@link MailerEventoDfeDto}
     */
    MailerEventoDfeDto getEmailDadosBase(EEventoDFe evento) {
        String xmlEvento = evento.getXmlEvento();
        ProcEventoDFe procEventoDFe = null;

        try {
            // A parse failure is logged and leaves procEventoDFe null, so the later destination
            // lookup can rely only on the event type.
            procEventoDFe = ProcEventoDFeFactory.getInstance().getProcEventoDFe(xmlEvento);
        } catch (XbeanParseException e) {
            LOG.warn("Falha ao parsear o XML do evento homologado! Se atente a isso. XML -> {} ", xmlEvento);
        }

        String razaoSocialEmit = null;
        String razaoSocialDest = null;
        UCpfCnpj documentoDest = null;
        Double valorTotal = null;
        String xMunicipio = null;

        // [1] consulta a ME vinculada ao evento

        EMensagemEletronicaPojo eme = evento.getMensagemEletronica();

        // With no message linked to the event, the message is queried by access key and
        // environment; when that query also finds nothing, names and municipality come from
        // registered branches and the total value stays null.
        if (eme == null) {
            try {
                eme = NLoteME.getInstance().consultarME(evento.getChaveAcesso(), evento.getTpAmb());
                valorTotal = eme.getValorTotal();
                xMunicipio = eme.getMunicipio();
                razaoSocialEmit = eme.getRazaoSocialEmit();
                razaoSocialDest = eme.getRazaoSocialDest();
                // A CNPJ takes precedence; the CPF is used only when the message has no
                // destination CNPJ.
                documentoDest = eme.getCnpjDest() != null ? eme.getCnpjDest() : eme.getCpfDest();

            } catch (NaoEncontradoException e) {

                LOG.trace(e.getMessage(), e);
                final ChaveAcesso chaveAcesso = evento.getChaveAcesso();
                final UCpfCnpj cnpjEmitente = chaveAcesso.getCnpjEmitente();
                final TIPO_EVENTO_DFE tipoEvento = evento.getTipoEvento();
                UCpfCnpj cnpjAutor = evento.getCnpjAutor();
                // The emitter branch is found by the CNPJ embedded in the access key.
                EFilial emitenteNfe = nEmpresa.consultarFilial(cnpjEmitente);
                EFilial destinatarioNfe = getDestinatarioNfe(procEventoDFe, tipoEvento, cnpjAutor);

                // Either branch may be missing; its fields then stay null and the DTO carries
                // those nulls into the subject and the template map.
                if (emitenteNfe != null) {
                    razaoSocialEmit = emitenteNfe.getEEmpresa().getRazaoSocial();
                    xMunicipio = emitenteNfe.getEMunicipio().getNomeMunicipio();
                }

                if (destinatarioNfe != null) {
                    razaoSocialDest = destinatarioNfe.getEEmpresa().getRazaoSocial();
                    documentoDest = destinatarioNfe.getCnpj();
                }
            }

        } else {
            valorTotal = eme.getValorTotal();
            xMunicipio = eme.getMunicipio();
            razaoSocialEmit = eme.getRazaoSocialEmit();
            razaoSocialDest = eme.getRazaoSocialDest();
            documentoDest = (eme.getCnpjDest() != null) ? eme.getCnpjDest() : eme.getCpfDest();
        }

        return new MailerEventoDfeDto(evento, valorTotal, xMunicipio, razaoSocialEmit,
                razaoSocialDest, documentoDest);
    }

    /**
     * For a parsed ProcEventoNFe the destination document from the XML selects the branch; a null
     * procEventoDFe fails the instanceof test and falls through. For manifestation events the
     * author itself is taken as the destination, and any other case yields null.
     */
    private EFilial getDestinatarioNfe(final ProcEventoDFe procEventoDFe, final TIPO_EVENTO_DFE tipoEvento,
            final UCpfCnpj cnpjAutor) {
        if (procEventoDFe instanceof ProcEventoNFe) {
            return this.nEmpresa.consultarFilial(((ProcEventoNFe) procEventoDFe).getDocDest());
        }
        if (tipoEvento.isEventoManifestacao()) {
            return this.nEmpresa.consultarFilial(cnpjAutor);
        }
        return null;
    }


    /**
     * Gera o mapa de parâmetros para o e-mail, utilizado para substituir os
     * parâmetros contidos no template facilitando a personalização.
     *
     *
     * @param mailerEventoDFeDTO     objeto contendo os dados para preencher montar o mapa de parametros
     * @return params mapa com os parâmetros.
     */
    private Map<String, Object> getEmailParametros(MailerEventoDfeDto mailerEventoDFeDTO) {
        // Keys are the placeholders substituted in the template; values may be null when base data
        // was not found.
        Map<String, Object> params = new HashMap<>();
        params.put("valorTotal", mailerEventoDFeDTO.getValorTotal());
        params.put("municipio", mailerEventoDFeDTO.getMunicipio());
        params.put("razaoSocialEmit", mailerEventoDFeDTO.getRazaoSocialEmit());
        params.put("razaoSocialDest", mailerEventoDFeDTO.getRazaoSocialDest());
        UCpfCnpj documentoDestinatario = mailerEventoDFeDTO.getCnpjDest();

        // The formatted document is added only for a CPF or a complete CNPJ; otherwise the key
        // "cnpjCpfDest" is absent from the map rather than mapped to null.
        if (documentoDestinatario != null
                && (documentoDestinatario.isCpf() || documentoDestinatario.isCnpjCompleto())) {
            params.put("cnpjCpfDest", documentoDestinatario.getWithMask());
        }

        params.put("chaveAcesso", mailerEventoDFeDTO.getChaveAcesso());
        params.put("ufSigla", mailerEventoDFeDTO.getUfSigla());
        // getCnpjEmit is dereferenced here, so the DTO must supply the emitter CNPJ.
        params.put("cnpjEmit", mailerEventoDFeDTO.getCnpjEmit().getWithMask());
        params.put("serie", mailerEventoDFeDTO.getSerie());
        params.put("numeroNota", mailerEventoDFeDTO.getNumeroNota());
        params.put("descCorrecao", mailerEventoDFeDTO.getDescCorrecao());
        params.put("tipoEvento", mailerEventoDFeDTO.getTipoEvento().getDescricao());
        params.put("sequencial", mailerEventoDFeDTO.getSequencial());
        return params;
    }

    /**
     * Obtem o arquivo xml do evento e gera o anexo que será incluído no e-mail.
     *
     */
    private List<Map<String, byte[]>> getEmailAnexos(EEventoDFe evento) {

        // Every attachment goes into the single map at index 0, keyed by file name; the list
        // always holds that one map, even when it ends up empty.
        List<Map<String, byte[]>> anexos = new ArrayList<>();
        anexos.add(new HashMap<>());

        try {
            // The XML file name is built from the event type code, the event date-time and the
            // access key.
            String nomeProcEvento = XmlBeanUtil.getNomeProcEvento(evento.getTipoEventoLong(),
                    evento.getDhEvento(), evento.getChaveAcessoString());
            anexos.get(0).put(nomeProcEvento, evento.getXmlEvento().getBytes(StandardCharsets.UTF_8));

            // Only correction-letter events also get a PDF; the XML stays attached even if PDF
            // generation then fails, because the exception is caught after the XML was already
            // put.
            if (evento.getTipoEvento().isCartaCorrecao()) {
                // A configured alternative report folder wins; otherwise the "jasper" folder
                // relative to the classpath is used.
                File jasperDir = MEConfig._getInstance().getPastaJasperAlternativa();
                if (jasperDir == null) {
                    jasperDir = Arquivo.getArquivoRelativoClasspath("jasper");
                }

                GeradorDacce geradorDacce = new GeradorDacce(jasperDir, Collections.singletonList(evento));
                byte[] dacce = geradorDacce.gerarConteudoPDF();
                // The name is "dacce-" followed by "110110", the current time as yyyyMMddHHmmss,
                // the access key and ".pdf", so it changes with the second of generation.
                String filename = new StringBuilder("dacce-")
                        .append("110110")
                        .append(Data.formatar(new Date(), "yyyyMMddHHmmss"))
                        .append(evento.getChaveAcesso())
                        .append(".pdf")
                        .toString();

                anexos.get(0).put(filename, dacce);
            }
        } catch (Exception e) {
            // Any failure is only logged and the e-mail is still sent with whatever attachments
            // were added before it.
            LOG.warn("falha o obter o XML do evento", e);
        }

        return anexos;
    }

    /**
     *
     * @param mailerEventoDFeDTO
     *            objeto contendo os dados.
     * @return String
     *
     */
    private String getEmailAssunto(MailerEventoDfeDto mailerEventoDFeDTO) {
        final TIPO_EVENTO_DFE tipoEvento = mailerEventoDFeDTO.getTipoEvento();
        final ChaveAcesso chaveAcesso = mailerEventoDFeDTO.getChaveAcesso();
        final String razaoSocialEmit = mailerEventoDFeDTO.getRazaoSocialEmit();
        final String razaoSocialDest = mailerEventoDFeDTO.getRazaoSocialDest();

        final StringBuilder sb = new StringBuilder();

        // Correction letter is tested before cancellation; every other event type gets the generic
        // prefix.
        if (tipoEvento.isCartaCorrecao()) {
            sb.append("Carta de Correção Registrada - ");

        } else if (tipoEvento.isCancelamento()) {
            sb.append("Cancelamento Registrado - ");

        } else {
            sb.append("Evento Registrado - ");
        }

        // Model description, document number and series follow the prefix; number 123 and series 1
        // give "... - Nro 123 - Série 1 - " before the company name.
        sb.append(chaveAcesso.getModelo().getDescricao())
            .append(" - Nro ")
            .append(chaveAcesso.getNumrDocFiscal())
            .append(" - Série ")
            .append(chaveAcesso.getSerie())
            .append(" - ");

        // The global MEConfig flag, not the company settings, chooses whether the emitter or the
        // destination name ends the subject; a null name is appended by StringBuilder as the text
        // "null".
        final boolean emit = MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.EMAIL_ASSUNTO_RAZAO_EMITENTE);
        sb.append(emit ? razaoSocialEmit : razaoSocialDest);

        return sb.toString();
    }

    /**
     * Enviar o e-mail com o template já contendo os parâmetros.
     *
     */
    private void enviarEmail(EEventoDFe evento, IEmailAdapter iemail, Map<String, Object> params,
            MailerEventoDfeDto dto) {

        // The default template name comes from the subclass and is passed even when a custom
        // template is also supplied.
        final String templateEmail = getEmailTemplateEvento();
        // The manager is set to ASSINCRONO_FILA before use and is always handed back in the
        // finally block, whatever the outcome of the send.
        MailManager mailManager = ContextoME.borrowMailManager();
        mailManager.setModoEnvioEmail(ModoEnvioEmail.ASSINCRONO_FILA);

        try {
            // A null map means no customization: the generated subject stays and an empty string
            // is passed as custom template. A non-null map with a null "assunto" also keeps the
            // generated subject.
            Map<String, String> templatePersonalizado = getTemplateEventoPersonalizado(evento.getCnpjAutor(), dto);
            boolean isTemplatePersonalizado = templatePersonalizado != null;

            if (isTemplatePersonalizado) {
                String assunto = templatePersonalizado.get("assunto");

                if (assunto != null) {
                    iemail.setAssunto(assunto);
                }
            }

            mailManager.enviarEmail(iemail, templateEmail, null, params,
                    isTemplatePersonalizado ? templatePersonalizado.get("template") : "");
        } catch (FalhaEmailException e) {
            // A failed send is only logged at debug level, so callers of enviarEmailEvento see no
            // error; other exceptions propagate after the manager is returned.
            LOG.debug("o template {} não foi encontrado.", templateEmail, e);
        } finally {
            ContextoME.returnMailManager(mailManager);
        }
    }

    /**
     * Constroi o array de emails do destinatários do email enviado.
     *
     *
     * @param evento evento do DF-e.
     * @return array contendo os emails
     */
    private String[] getEmailDestinatarios(EEventoDFe evento) {
        // Recipients come only from the message linked to the event; unlike getEmailDadosBase, no
        // query is made when none is linked, and the empty array stops the send.
        EMensagemEletronicaPojo eme = evento.getMensagemEletronica();

        if (eme != null) {
            String[] destinatarios = MotorEnvioEmailUtil.extrairListaEmailsCopiasMescladosCadastro(eme, false, false)
                    .getDestinatarios();

            if ((destinatarios != null) && (destinatarios.length > 0)) {
                return destinatarios;
            }
        }

        return new String[0];
    }

    /**
     * Valida se é permitido o envio de e-mail, baseado no ambiente do
     * documento.
     *
     *
     * @param ambienteDocumento
     *            ambiente do documento.
     * @return true se {@link MEConfig.ME_KEYS#EMAIL_ENVIAR_DFE_AUTORIZADO}
     *         permitido e {@link MEConfig.ME_KEYS#EMAIL_ENVIAR_EM_HOMOLOGACAO}
     *         estiver configurado para não restringir o tipo de ambiente.
     */
    public boolean permiteEnvioEmail(final EmpresaConfig empresaConfig, final TIPO_AMBIENTE ambienteDocumento) {
        // Two flags from the author's settings decide: with sending authorized, a document in any
        // environment other than HOMOLOGACAO passes, while a HOMOLOGACAO document passes only when
        // homologation sending is also enabled. The first failing check returns false after
        // logging its reason at debug level.
        if (!empresaConfig.getBoolean(MEConfig.ME_KEYS.EMAIL_ENVIAR_DFE_AUTORIZADO)) {
            LOG.debug("Sistema esta configurado para nao enviar emails, conforme parametro "
                    + "'EMAIL_ENVIAR_SISTEMA'. Email nao sera enviado");
            return false;
        }

        if (!empresaConfig.getBoolean(MEConfig.ME_KEYS.EMAIL_ENVIAR_EM_HOMOLOGACAO)
                && ambienteDocumento == TIPO_AMBIENTE.HOMOLOGACAO) {
            LOG.debug("E-mail nao sera enviado por estar em ambiente de homologacao, "
                    + "conforme parametro 'EMAIL_ENVIAR_EM_HOMOLOGACAO'");
            return false;
        }

        return true;
    }

    /**
     * Name of the default template given to MailManager; the body comes from it unless
     * getTemplateEventoPersonalizado returns a map with a custom template.
     */
    public abstract String getEmailTemplateEvento();

    /**
     *
     * @param cnpjAutor
     * @param dadosBase
     * @return map contendo dados para o envio db e-mail. As informações do map
     *         são:
     *         <ul>
     *         <li>template: conteudo do template a ser substituido por
     *         parâmetros e enviado como corpo de e-mail se definido,
     *         desconsidera o retorno da função
     *         getEmailTemplateEvento.</li>
     *         <li>assunto: assunto definido pelo usuário, se retornar nulo,
     *         utiliza o template default.</li>
     *         </ul>
     *         Podendo ser retornado null.
     *
     */
    protected abstract Map<String, String> getTemplateEventoPersonalizado(UCpfCnpj cnpjAutor, MailerEventoDfeDto dadosBase);
}
