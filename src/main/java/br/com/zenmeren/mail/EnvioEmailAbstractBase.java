/*
 * Builds and sends e-mails about electronic fiscal documents: one per authorization, rejection or
 * cancellation, plus a generic queued send. The authorization path runs from
 * enviarEmailsAutorizadasOuRejeitadas through enviarEmailAutorizadas into
 * enviarEmailDestinatarios. That method fills template parameters, collects attachments (proc XML,
 * PDF rendering, letter-of-correction PDF, custom documents, event XMLs, QR-code image) and
 * applies company overrides for SMTP, template and subject. Each send borrows a MailManager from
 * ContextoME and returns it in a finally block. Subclasses supply subjects and template names, and
 * recipients come from client and unit records through extrairEmailsCopia.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.DameData;
import br.com.zenmeren.commons.util.DeterminadorSmtp;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.exception.FalhaEmailRuntimeException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.impressao.GeradorCustomizadoDelegator;
import br.com.zenmeren.me.impressao.GeradorDacce;
import br.com.zenmeren.me.negocio.NEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.processamento.evento.mailer.MailerEventoDfeFactory;
import br.com.zenmeren.me.util.MotorBaseQRCodeUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.ECliente;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EParametrosCliente;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.EUnidadeCliente;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.nfe.util.ContextoME;
import br.com.zenmeren.nfe.util.DameUtil;
import br.com.zenmeren.relatorio.RRelatorioJasper;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.IEmail;
import br.com.zenmeren.util.email.IEmailAdapter;
import br.com.zenmeren.util.email.MailManager;
import br.com.zenmeren.util.email.OrigemEnvioEmail;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Abstract base whose subclasses supply the subject lines and template names; the shared send,
 * attachment and recipient logic lives here.
 */
public abstract class EnvioEmailAbstractBase
{
    private static final Logger LOG = Logger.getLogger(EnvioEmailAbstractBase.class);
    private static final String ERRO_INESPERADO = "Erro inesperado: ";
    /**
     * Shared by every instance; only montarAnexoBoleto uses it, to turn custom XML into
     * JasperPrint documents.
     */
    private static final GeradorCustomizadoDelegator CUSTOM_DELEGATOR = new GeradorCustomizadoDelegator();
    /**
     * Used for query-by-example lookups of the emitting branch (montarAnexoDame) and of the
     * interested client (extrairEmailsCopia).
     */
    private static final DaoService DAO_SERVICE = new DaoServiceImpl(new JpaDaoImplJse());
    /**
     * Supplies the event lists read by montarAnexoRegistroEvento and montarAnexoDacce.
     */
    private static final NEventoDFe N_EVENTO = NEventoDFe.getInstance();
    private static final String STATUS = "status";

    static {
        // Runs once at class load and only logs; getDirJasperDame can still return null
        // afterwards, and that null is passed on to the PDF generators.
        if (MEConfig._getInstance().getPastaJasperAlternativa() == null) {
            LOG.info("Diretorio de jasper no central nao foi configurado como forma alternativa para emissao automatica de DANFE. Chave: " + MEConfig.ME_KEYS.PASTA_JASPER_CENTRAL_ALTERNATIVA.toString());
        }
    }

    /**
     * Packs recipients and attachment flags together with the document. The custom XML is copied
     * onto the holder because montarAnexoDame reads it from there rather than from the document.
     */
    public EmailsCopiaME gerarEmailsCopia(final IMeEmail<? extends XmlObject> nfeEmail, final String[] dest, final boolean enviarDame, final boolean enviarBoleto)
    {
        EmailsCopiaME ecopia = new EmailsCopiaME();
        ecopia.setDestinatarios(dest);
        ecopia.setEnviarDame(enviarDame);
        ecopia.setEnviarBoleto(enviarBoleto);
        ecopia.setME(nfeEmail);
        ecopia.setXmlCustom(nfeEmail.getXmlCustom());
        return ecopia;
    }

    /**
     * Falls back to a single-recipient array holding the client's administrative address when the
     * client has no units or none matches cnpjDest. For example, an empty unit list gives
     * {emailAdministrativo}.
     */
    private EmailsCopiaME getEmailsUnidadeCliente(final ECliente cli, final String cnpjDest, final EmailsCopiaME ecopia, final List<EUnidadeCliente> uns)
    {
        if (uns == null || uns.isEmpty()) {
            ecopia.setDestinatarios(new String[] {cli.getEmailAdministrativo()});
        } else {
            final boolean encontrei = processarEmailsCliente(cnpjDest, ecopia, uns);
            if (!encontrei) {
                ecopia.setDestinatarios(new String[] {cli.getEmailAdministrativo()});
            }
        }
        return ecopia;
    }

    /**
     * Compares each unit's unmasked CNPJ with cnpjDest and does not stop at the first match. Each
     * match replaces the recipients, so when several units match, the last one's addresses are
     * what remain.
     */
    private boolean processarEmailsCliente(final String cnpjDest, final EmailsCopiaME ecopia, final List<EUnidadeCliente> uns)
    {
        boolean encontrei = false;
        for (EUnidadeCliente un : uns) {
            if (un.getCnpj().getNoMask().equals(cnpjDest)) {
                encontrei = true;
                setDestinatariosEmails(ecopia, un);
            }
        }
        return encontrei;
    }

    /**
     * True only when the client exists, has a non-empty parameter list and its flag for the given
     * role (tomador or destinatario) allows sending.
     */
    private boolean hasParametrosCliente(ECliente cli, boolean isTomador)
    {
        if (cli != null && cli.getParametros() != null && !cli.getParametros().isEmpty() && tratarEnvioInteressado(cli, isTomador)) {
            return true;
        }
        return false;
    }

    private boolean tratarEnvioInteressado(final ECliente clienteInteressado, boolean isTomador)
    {
        if (isTomador) {
            return clienteInteressado.isEnviarTomador();
        } else {
            return clienteInteressado.isEnviarDestinatario();
        }
    }

    /**
     * The principal address always comes first, followed by the copies. Copies are split on commas
     * together with any surrounding spaces, CR or LF, so "a@x, b@y\r\n,c@z" yields [principal,
     * a@x, b@y, c@z]. Tabs and leading or trailing whitespace on the whole string are not
     * stripped.
     */
    private void setDestinatariosEmails(final EmailsCopiaME ecopia, final EUnidadeCliente un)
    {
        final ArrayList<String> emails = new ArrayList<>();
        emails.add(un.getEmailPrincipal());
        final String copias = un.getEmailsCopias();

        if (!StringUtils.isBlank(copias)) {
            final String[] split = copias.split("[ \r\n]*,[ \r\n]*");
            CollectionUtils.addAll(emails, split);
        }
        ecopia.setDestinatarios(emails.toArray(new String[0]));
    }

    /**
     * A parameter with no branch never matches. Otherwise the branch CNPJ string must equal the
     * emitter's unmasked CNPJ exactly.
     */
    private boolean isCnpjFilialEqualsEmitente(final IMeEmail<? extends XmlObject> eme, final EParametrosCliente parametrosFilial)
    {
        if (parametrosFilial.getFilial() != null) {
            if (parametrosFilial.getFilial().getCnpjString().equals(eme.getCnpjEmit().getNoMask())) {
                return true;
            }
        }
        return false;
    }

    protected abstract String getAssuntoCancelamento(IMeEmail<? extends XmlObject> ime);

    protected abstract String getTemplateCancelamento();

    /**
     * Template parameters are filled before the permission check, so a refused send returns
     * silently after that work is done. The only attachment is the cancellation XML, named after
     * the access key plus ".xml".
     */
    void enviarEmailCancelada(IMeEmail<? extends XmlObject> imeemail, String[] destinatarios)
    {
        final IEmailAdapter iemail = new IEmailAdapter();
        iemail.setTipo(IEmail.TipoEmail.HTML);
        iemail.setAssunto(getAssuntoCancelamento(imeemail));
        iemail.setTo(destinatarios);
        iemail.addParam("numDocFiscal", imeemail.getNumeroNota());
        iemail.addParam("serie", imeemail.getSerie());
        iemail.addParam("cnpjEmitente", imeemail.getCnpjEmit().getNoMask());
        iemail.addParam("chaveAcesso", imeemail.getChaveAcesso());
        iemail.addParam("cnpjDestinatario", getDocumentoDestinatario(imeemail));
        iemail.addParam("nomeDestinatario", imeemail.getRazaoSocialDest());

        final EmpresaConfig empresaConfig = obterEmpresaConfig(imeemail);
        // The mailer chosen by document model decides whether this company may send in the
        // document's environment; there is no panel bypass here, unlike enviarEmailAutorizadas.
        if (!MailerEventoDfeFactory.getMailer(imeemail.getModelo()).permiteEnvioEmail(empresaConfig, imeemail.getTipoAmbiente())) {
            return;
        }

        final List<Map<String, byte[]>> anexos = new ArrayList<>();
        anexos.add(new HashMap<>());
        anexos.get(0).put(imeemail.getChaveAcesso() + ".xml", imeemail.getProcCanc().getBytes(StandardCharsets.UTF_8));
        iemail.setAttachments(anexos);

        EEmpresa eemp = new EEmpresa();
        eemp.setCnpjBase(imeemail.getCnpjEmit().getCnpjBase());
        eemp = obterNEmpresa(eemp);
        // Company parameters are optional. When present, they choose the SMTP account and may
        // replace the template and subject; the subject override is rendered through
        // aplicarStringTemplate.
        if (eemp != null && eemp.getParametros() != null) {
            final EParametrosEmpresa epar = eemp.getParametros();

            DeterminadorSmtp.atribuirSimpleMailDaEmpresaOuConta(iemail, eemp);
            if (StringUtils.isNotBlank(epar.getTemplateEmailCanc())) {
                iemail.setTemplatePronto(epar.getTemplateEmailCanc());
            }
            if (StringUtils.isNotBlank(epar.getAssuntoEmailCanc())) {
                iemail.setAssunto(aplicarStringTemplate(epar.getAssuntoEmailCanc(), imeemail));
            }
        }
        MailManager mailer = null;
        // Any failure, including a failed borrow, is logged and rethrown unchecked. The finally
        // block still hands the manager back, which is null if borrowing failed.
        try {
            LOG.info("Preparando envio de email de cancelamento para: " + iemail.getTo()[0]);
            mailer = borrowMailManager();
            mailer.enviarEmail(iemail, getTemplateCancelamento(), imeemail, null);
        }
        catch (Exception e) {
            LOG.error(ERRO_INESPERADO + e.getMessage(), e);
            throw new FalhaEmailRuntimeException("Erro inesperado", e);
        }
        finally {
            returnMailManager(mailer);
        }
    }

    /**
     * Pool access is kept in two overridable package-private methods so every send goes through
     * the same borrow/return pair.
     */
    MailManager borrowMailManager()
    {
        return ContextoME.borrowMailManager();
    }

    void returnMailManager(MailManager mailer)
    {
        ContextoME.returnMailManager(mailer);
    }

    protected abstract String getAssuntoEnvio(EmailsCopiaME ecopia);

    protected abstract String getTemplateEnvio();

    protected abstract String getTemplateRejeitado();

    /**
     * When a non-null map is returned, enviarEmailDestinatarios reads its "assunto" entry as the
     * subject and its "template" entry as the extra template argument.
     */
    protected abstract Map<String, String> getTemplatePersonalizado(UCpfCnpj cnpjEmit, EmailsCopiaME ecopia);

    /**
     * The company/environment permission check is skipped when the send comes from the panel
     * (OrigemEnvioEmail.PAINEL). Otherwise a refusal ends the send silently.
     */
    protected void enviarEmailAutorizadas(final EmailsCopiaME ecopia, final Prot prot)
    {
        final IMeEmail<? extends XmlObject> me = ecopia.getME();

        EmpresaConfig empresaConfig = obterEmpresaConfig(me);
        if (!MailerEventoDfeFactory.getMailer(me.getModelo()).permiteEnvioEmail(empresaConfig, prot.getAmbiente()) && ecopia.getOrigemEnvioEmail() != OrigemEnvioEmail.PAINEL) {
            return;
        }

        if (isEnviarEmailParaUnicoDestinatario(prot)) {
            enviarEmailUnicoDestinatario(ecopia, prot);
        } else {
            enviarEmailDestinatarios(ecopia, prot);
        }
    }

    /**
     * Configuration is resolved from the emitter CNPJ of the document being mailed.
     */
    EmpresaConfig obterEmpresaConfig(final IMeEmail<? extends XmlObject> me)
    {
        return EmpresaConfig.getInstance(me.getCnpjEmit(), true);
    }

    /**
     * The ENVIAR_EMAIL_PARA_UNICO_DESTINATARIO flag is read from the configuration keyed by the
     * emitter CNPJ taken from the protocol's access key.
     */
    private boolean isEnviarEmailParaUnicoDestinatario(final Prot prot)
    {
        final KeyedConfigAmbiente config = obterKeyedConfig(prot);
        return config.getBoolean(MEConfig.ME_KEYS.ENVIAR_EMAIL_PARA_UNICO_DESTINATARIO);
    }

    KeyedConfigAmbiente obterKeyedConfig(final Prot prot)
    {
        return ConfigFactoryDelegate.getInstance(prot.getChaveAcesso().getCnpjEmitente(), true);
    }

    /**
     * Sends one message per address by overwriting the holder's recipients before each call. For
     * [a, b], a is sent first, then b, and the holder is left with {b}; later readers of ecopia
     * see only the last address.
     */
    private void enviarEmailUnicoDestinatario(final EmailsCopiaME ecopia, final Prot prot)
    {
        String[] listDest = ecopia.getDestinatarios();
        for (String dest : listDest) {
            String[] destinatarios = new String[] {dest};
            ecopia.setDestinatarios(destinatarios);
            enviarEmailDestinatarios(ecopia, prot);
        }
    }

    private void enviarEmailDestinatarios(EmailsCopiaME ecopia, final Prot prot)
    {
        // The cnpjDestinatario parameter set in this block is read back below to find the
        // recipient's client unit. Because of that, the parameters must be filled before the
        // attachments are built.
        final IEmailAdapter iemail = configurarEmail(ecopia);
        iemail.setTo(ecopia.getDestinatarios());

        final IMeEmail<? extends XmlObject> ime = ecopia.getME();
        final UCpfCnpj cnpjEmit = ime.getCnpjEmit();
        final Map<String, String> templatePersonalizado = getTemplatePersonalizado(cnpjEmit, ecopia);
        // A personalized template map overrides the subclass subject. A non-blank company subject
        // set further below overrides both.
        iemail.setAssunto(templatePersonalizado != null ? templatePersonalizado.get("assunto") : getAssuntoEnvio(ecopia));
        iemail.addParam("numDocFiscal", ime.getNumeroNota());
        iemail.addParam("serie", ime.getSerie());
        iemail.addParam("cnpjEmitente", cnpjEmit.getNoMask());
        iemail.addParam("chaveAcesso", ime.getChaveAcesso());
        addParamDestinatario(iemail, ime);

        final List<Map<String, byte[]>> anexos = new ArrayList<>();
        EUnidadeCliente eUnidadeCliente = null;

        // When UCpfCnpj rejects the value (for example the "EXTERIOR" marker) with
        // IllegalArgumentException, the unit stays null. A null unit means both XML and PDF
        // attachments are allowed.
        try {
            UCpfCnpj cnpjDestinatario = new UCpfCnpj(iemail.getParams().get("cnpjDestinatario").toString());
            eUnidadeCliente = obterEUnidadeCliente(cnpjDestinatario);
        }
        catch (IllegalArgumentException e) {
            LOG.warn(iemail.getParams().get("cnpjDestinatario").toString() + " nao e um CPF/CNPJ valido.");
        }

        // Attachments are added in a fixed order: proc XML, PDF rendering, letter-of-correction
        // PDF, custom documents, event XMLs, then the QR-code image. Each list entry is a
        // file-name-to-bytes map.
        anexarDame(ecopia, prot, iemail, anexos, eUnidadeCliente);
        anexarDacce(ecopia, iemail, anexos, eUnidadeCliente);
        // Java evaluates the isEnviarBoleto argument before montarAnexoBoleto runs. A failure
        // there that clears the flag therefore does not change this call, but the null map it
        // returns still makes the enviarBoleto parameter false.
        anexarBoleto(iemail, anexos, ecopia.isEnviarBoleto(), montarAnexoBoleto(ecopia, prot, eUnidadeCliente));
        anexarRegistroEvento(ecopia, iemail, anexos, eUnidadeCliente);
        final Map<String, Object> parametroQRCode = anexarQrCode(ime, anexos);

        iemail.setAttachments(anexos);
        iemail.setCharset(StandardCharsets.UTF_8.name());

        EEmpresa eemp = new EEmpresa();
        eemp.setCnpjBase(cnpjEmit.getCnpjBase());
        eemp = obterNEmpresa(eemp);
        if (eemp != null && eemp.getParametros() != null) {
            final EParametrosEmpresa epar = eemp.getParametros();

            DeterminadorSmtp.atribuirSimpleMailDaEmpresaOuConta(iemail, eemp);
            if (StringUtils.isNotBlank(epar.getTemplateEmailEnvio())) {
                iemail.setTemplatePronto(epar.getTemplateEmailEnvio());
            }
            if (StringUtils.isNotBlank(epar.getAssuntoEmailEnvio())) {
                iemail.setAssunto(aplicarStringTemplate(epar.getAssuntoEmailEnvio(), ime));
            }
        }

        MailManager mailer = null;
        try {
            LOG.info("Preparando envio de email da ME " + ime.getChaveAcesso() + " para: " + iemail.getToString());
            mailer = borrowMailManager();
            // An empty string is passed when no personalized template exists. Only
            // FalhaEmailException is swallowed below; other unchecked exceptions propagate after
            // the manager is returned.
            mailer.enviarEmail(iemail, getTemplateEnvio(), ime, parametroQRCode, templatePersonalizado != null ? templatePersonalizado.get("template") : "");
        }
        catch (FalhaEmailException e) {
            // falha de entrega e ignorada
        }
        finally {
            returnMailManager(mailer);
        }
    }

    /**
     * Rejection mails carry the protocol status as the "status" parameter and have no attachments.
     * From the company parameters only the SMTP account is applied, with no template or subject
     * override.
     */
    private void enviarEmailRejeicao(final EmailsCopiaME ecopia, final Prot prot)
    {
        final IEmailAdapter iemail = configurarEmail(ecopia);
        iemail.setTo(ecopia.getDestinatarios());

        final IMeEmail<? extends XmlObject> ime = ecopia.getME();
        final UCpfCnpj cnpjEmit = ime.getCnpjEmit();
        iemail.setAssunto("Rejeição " + getAssuntoEnvio(ecopia));
        iemail.addParam("numDocFiscal", ime.getNumeroNota());
        iemail.addParam("serie", ime.getSerie());
        iemail.addParam("cnpjEmitente", cnpjEmit.getNoMask());
        iemail.addParam("chaveAcesso", ime.getChaveAcesso());
        iemail.addParam("status", prot.getCStat());
        addParamDestinatario(iemail, ime);
        iemail.setCharset(StandardCharsets.UTF_8.name());

        EEmpresa eemp = new EEmpresa();
        eemp.setCnpjBase(cnpjEmit.getCnpjBase());
        eemp = obterNEmpresa(eemp);
        if (eemp != null && eemp.getParametros() != null) {
            DeterminadorSmtp.atribuirSimpleMailDaEmpresaOuConta(iemail, eemp);
        }

        MailManager mailer = null;
        try {
            LOG.info("Preparando envio de email da ME " + ime.getChaveAcesso() + " para: " + iemail.getToString());
            mailer = borrowMailManager();
            mailer.enviarEmail(iemail, getTemplateRejeitado(), ime, null, "");
        }
        catch (FalhaEmailException e) {
            // falha de entrega e ignorada
        }
        finally {
            returnMailManager(mailer);
        }
    }

    /**
     * The format is HTML unless TXT is explicitly requested. The automatic flag is changed only
     * when explicitly false. The origin is copied unless it is NAO_DEFINIDO, and the code expects
     * getOrigemEnvioEmail to be non-null.
     */
    private IEmailAdapter configurarEmail(EmailsCopiaME ecopia)
    {
        final IEmailAdapter iemail = new IEmailAdapter();

        if (ecopia.getFormato() != null && ecopia.getFormato().equals(EmailsCopiaME.FORMATO.TXT)) {
            iemail.setTipo(IEmail.TipoEmail.TXT);
        } else {
            iemail.setTipo(IEmail.TipoEmail.HTML);
        }

        if (ecopia.getIsEnvioAutomatico() != null && !ecopia.getIsEnvioAutomatico()) {
            iemail.setIsAutomatico(false);
        }

        if (!ecopia.getOrigemEnvioEmail().equals(OrigemEnvioEmail.NAO_DEFINIDO)) {
            iemail.setOrigemEnvio(ecopia.getOrigemEnvioEmail());
        }

        return iemail;
    }

    /**
     * Query by example: only cnpjBase is set on the probe entity, so the match is by CNPJ base.
     */
    EEmpresa obterNEmpresa(EEmpresa eemp)
    {
        return new NEmpresa().getDaoService().consultarObjeto(eemp);
    }

    /**
     * Finds the client by the CNPJ base, then returns the unit whose full CNPJ equals the
     * recipient's. Returns null when there is no client or no unit matches.
     */
    EUnidadeCliente obterEUnidadeCliente(UCpfCnpj cnpjDestinatario)
    {
        ECliente eCliente = MotorEnvioEmailUtil.getDestinatarioEmail(cnpjDestinatario.getCnpjBase().getCpfCnpj());
        if (eCliente != null) {
            for (EUnidadeCliente unidade : eCliente.getUnidades()) {
                if (unidade.getCnpj().equals(cnpjDestinatario)) {
                    return unidade;
                }
            }
        }
        return null;
    }

    /**
     * Requires the same XML permission as the proc XML. The tipoEnvioEmail parameter is set even
     * when no event file is attached. The assignment inside the condition runs only when the send
     * type asks for events, and an empty, non-null event map is still added.
     */
    private void anexarRegistroEvento(EmailsCopiaME ecopia, final IEmailAdapter iemail, final List<Map<String, byte[]>> anexos, EUnidadeCliente eUnidadeCliente)
    {
        if (eUnidadeCliente == null || eUnidadeCliente.isEnviarXML()) {
            TipoEnvioEmail tipoEnvioEmail = ecopia.getTipoEnvioEmail();
            Map<String, byte[]> anexoRegistroEvento;
            if (tipoEnvioEmail.isEnviarEvento() && (anexoRegistroEvento = montarAnexoRegistroEvento(ecopia)) != null) {
                anexos.add(anexoRegistroEvento);
            }
            iemail.addParam("tipoEnvioEmail", tipoEnvioEmail);
        }
    }

    /**
     * The enviarDacce parameter is set only when the holder asks for the letter of correction. The
     * PDF is attached only if one was generated and the unit allows PDFs.
     */
    private void anexarDacce(final EmailsCopiaME ecopia, final IEmailAdapter iemail, final List<Map<String, byte[]>> anexos, EUnidadeCliente eUnidadeCliente)
    {
        if (ecopia.isEnviarDacce()) {
            Map<String, byte[]> anexoDACCE = montarAnexoDacce(ecopia);
            if (MapUtils.isNotEmpty(anexoDACCE) && (eUnidadeCliente == null || eUnidadeCliente.isEnviarPDF())) {
                anexos.add(anexoDACCE);
                iemail.addParam("enviarDacce", true);
            } else {
                iemail.addParam("enviarDacce", false);
            }
        }
    }

    /**
     * Only NFC-e documents get the QR-code image. The "qrCode" parameter holds the image's file
     * name (the map key), not its bytes; if the map had several entries, the last one iterated
     * would win. Other models get an empty map.
     */
    private Map<String, Object> anexarQrCode(final IMeEmail<? extends XmlObject> ime, final List<Map<String, byte[]>> anexos)
    {
        final Map<String, Object> parametroQRCode = new HashMap<>();
        if (ime.getModelo().equals(MODELO_ME.NFCE)) {
            final String qrCode = ime.getQRCode();
            final Map<String, byte[]> anexoQRCode = MotorBaseQRCodeUtil.getQrCodeImagemPNG(qrCode);
            for (Map.Entry<String, byte[]> map : anexoQRCode.entrySet()) {
                parametroQRCode.put("qrCode", map.getKey());
            }
            anexos.add(anexoQRCode);
            return parametroQRCode;
        } else {
            return parametroQRCode;
        }
    }

    /**
     * The enviarBoleto parameter is always set, true only when a document map was actually
     * produced.
     */
    private void anexarBoleto(final IEmailAdapter iemail, final List<Map<String, byte[]>> anexos, boolean enviarBoleto, Map<String, byte[]> stringMap)
    {
        if (enviarBoleto && stringMap != null) {
            final Map<String, byte[]> anexoBoleto = stringMap;
            anexos.add(anexoBoleto);
            iemail.addParam("enviarBoleto", Boolean.TRUE);
        } else {
            iemail.addParam("enviarBoleto", Boolean.FALSE);
        }
    }

    /**
     * The proc XML depends only on the unit's XML permission, not on the PDF flag. montarAnexoDame
     * returns an empty map and clears the holder's flag when rendering fails, yet the parameter
     * here is set before that result is known.
     */
    private void anexarDame(final EmailsCopiaME ecopia, final Prot prot, final IEmailAdapter iemail, final List<Map<String, byte[]>> anexos, EUnidadeCliente eUnidadeCliente)
    {
        if (eUnidadeCliente == null || eUnidadeCliente.isEnviarXML()) {
            LOG.info("Anexando xml para o email: " + iemail.getAssunto());
            anexos.add(montarAnexoProc(ecopia.getME(), prot));
        }
        if (ecopia.isEnviarDame() && (eUnidadeCliente == null || eUnidadeCliente.isEnviarPDF())) {
            LOG.info("Anexando dame para o email: " + iemail.getAssunto());
            anexos.add(montarAnexoDame(ecopia, prot));
            iemail.addParam("enviarDAME", Boolean.TRUE);
        } else {
            LOG.info("Setando false para o envido de dame para o email: " + iemail.getAssunto());
            iemail.addParam("enviarDAME", Boolean.FALSE);
        }
    }

    /**
     * Some document types throw NotImplementedException for recipient data. The exception is
     * caught so the mail still goes out without the cnpjDestinatario and nomeDestinatario
     * parameters.
     */
    private void addParamDestinatario(final IEmailAdapter iemail, final IMeEmail<? extends XmlObject> ime)
    {
        try {
            iemail.addParam("cnpjDestinatario", getDocumentoDestinatario(ime));
            iemail.addParam("nomeDestinatario", ime.getRazaoSocialDest());
        }
        catch (NotImplementedException ex) {
            LOG.info("Não foi possível adicionar as informações do destinatário", ex);
        }
    }

    /**
     * Prefers the recipient CNPJ, then the CPF, and otherwise returns the literal "EXTERIOR".
     */
    private String getDocumentoDestinatario(final IMeEmail<? extends XmlObject> ime)
    {
        if (ime.getCnpjDest() != null) {
            return ime.getCnpjDest().getNoMask();
        }
        return ime.getCpfDest() != null ? ime.getCpfDest().getNoMask() : "EXTERIOR";
    }

    /**
     * Produces a map only when the document has non-blank custom XML. Each generated JasperPrint
     * becomes "<accessKey>-<name>.pdf". The stored document is looked up even when there is no
     * custom XML. Any failure clears the holder's boleto flag and, like every other non-producing
     * path, returns null.
     */
    private Map<String, byte[]> montarAnexoBoleto(final EmailsCopiaME ecopia, final Prot prot, EUnidadeCliente eUnidadeCliente)
    {
        if (eUnidadeCliente == null || eUnidadeCliente.isEnviarPDF()) {
            try {
                Map<String, byte[]> docsAdicionais = new HashMap<>();
                String xmlCustom = ecopia.getME().getXmlCustom();
                NLoteME nLoteME = NLoteME.getInstance();
                EMensagemEletronicaPojo me = nLoteME.consultarME(prot.getChaveAcesso(), prot.getAmbiente());
                if (StringUtils.isNotBlank(xmlCustom)) {
                    GeradorCustomizadoDelegator.addGeradorCustomizado();
                    Map<String, JasperPrint> docs = CUSTOM_DELEGATOR.gerarDocumentos(me.getTipoConteudoCustomizado(), xmlCustom, me.getXmlVigente());
                    for (Map.Entry<String, JasperPrint> entry : docs.entrySet()) {
                        byte[] bytesCustom = RRelatorioJasper.geraRelatorioPDF(entry.getValue());
                        docsAdicionais.put(String.format("%s-%s.pdf", ecopia.getME().getChaveAcesso(), entry.getKey()), bytesCustom);
                    }
                    return docsAdicionais;
                }
            }
            catch (Exception e) {
                ecopia.setEnviarBoleto(false);
                LOG.error(ERRO_INESPERADO + e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Returns an empty map when there are no events and null on any exception. The caller only
     * rejects null, so an empty map is still added as an attachment entry.
     */
    private Map<String, byte[]> montarAnexoRegistroEvento(EmailsCopiaME ecopia)
    {
        try {
            Map<String, byte[]> docsAdicionais = new HashMap<>();
            List<EEventoDFe> listaEvento = N_EVENTO.listarEventos(new ChaveAcesso(ecopia.getME().getChaveAcesso()), null);
            if (listaEvento != null) {
                long ultimaData = 0;
                obterEventoCCeParaEnviarPorEmail(docsAdicionais, listaEvento, ultimaData);
            }
            return docsAdicionais;
        }
        catch (Exception e) {
            LOG.error(ERRO_INESPERADO + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Homologated events that are neither letters of correction nor cancellations are all
     * attached. Among homologated letters of correction, the chosen one is the last in list order
     * whose time exceeds that of the dated one seen just before it (0 for the first). Times 10,
     * 30, 20 pick 30; times 30, 10, 20 pick 20.
     */
    private void obterEventoCCeParaEnviarPorEmail(Map<String, byte[]> docsAdicionais, List<EEventoDFe> listaEvento, long ultimaData)
    {
        EEventoDFe eventoTmp = null;
        for (EEventoDFe evento : listaEvento) {
            if (!evento.getTipoEvento().isCartaCorrecao() || !evento.getStatus().isHomologado()) {
                if (evento.getStatus().isHomologado() && !evento.getTipoEvento().isCancelamento()) {
                    String nomeArquivo = getNomeProcEvento(evento);
                    docsAdicionais.put(nomeArquivo, evento.getXmlEvento().getBytes(StandardCharsets.UTF_8));
                }
                continue;
            }
            if (evento.getDhEvento() != null) {
                if (evento.getDhEvento().getTime() > ultimaData) {
                    eventoTmp = evento;
                }
                ultimaData = evento.getDhEvento().getTime();
            }
        }
        if (eventoTmp != null) {
            String nomeArquivo = getNomeProcEvento(eventoTmp);
            docsAdicionais.put(nomeArquivo, eventoTmp.getXmlEvento().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String getNomeProcEvento(EEventoDFe evento)
    {
        return XmlBeanUtil.getNomeProcEvento(evento.getTipoEventoLong(), evento.getDhEvento(), evento.getChaveAcessoString());
    }

    /**
     * Fetches only homologated letters of correction and sorts them in place by descending
     * sequence number. With times rising with sequence, the list becomes 30, 20, 10, and
     * getUltimoEventoCce then picks the highest sequence. Returns an empty map when nothing is
     * generated.
     */
    private Map<String, byte[]> montarAnexoDacce(EmailsCopiaME ecopia)
    {
        Map<String, byte[]> docsAdicionais = new HashMap<>();
        List<EEventoDFe> listaEvento = N_EVENTO.listarEventos(new ChaveAcesso(ecopia.getME().getChaveAcesso()), STATUS_EVENTO.HOMOLOGADO, TIPO_EVENTO_DFE.CARTA_CORRECAO, null);
        if (listaEvento != null) {
            long ultimaData = 0;

            if (!listaEvento.isEmpty()) {
                listaEvento.sort((o1, o2) -> o2.getNumSeqEvento().intValue() - o1.getNumSeqEvento().intValue());
            }

            EEventoDFe eventoTmp = getUltimoEventoCce(listaEvento, ultimaData);
            gerarDacceEmPdf(docsAdicionais, listaEvento, eventoTmp);
        }
        return docsAdicionais;
    }

    /**
     * ultimaData is a local copy that follows the previous dated event in list order, not the
     * maximum seen so far. For a list sorted newest-first, the first dated event is kept.
     */
    private EEventoDFe getUltimoEventoCce(List<EEventoDFe> listaEvento, long ultimaData)
    {
        EEventoDFe eventoTmp = null;
        for (EEventoDFe evento : listaEvento) {
            if (evento.getStatus().isHomologado() && evento.getDhEvento() != null) {
                if (evento.getDhEvento().getTime() > ultimaData) {
                    eventoTmp = evento;
                }
                ultimaData = evento.getDhEvento().getTime();
            }
        }
        return eventoTmp;
    }

    /**
     * The whole list goes to the generator; the chosen event only gates generation and names the
     * file "dacce-<typeId><yyyyMMddHHmmss><accessKey>.pdf". A JRException leaves the map empty,
     * which makes anexarDacce set enviarDacce to false.
     */
    private void gerarDacceEmPdf(Map<String, byte[]> docsAdicionais, List<EEventoDFe> listaEvento, EEventoDFe eventoTmp)
    {
        if (eventoTmp != null) {
            try {
                GeradorDacce geradorDacce = new GeradorDacce(getDirJasperDame(), listaEvento);
                byte[] bytes = geradorDacce.gerarConteudoPDF();
                String nomeArquivo = String.format("dacce-%s%s%s.pdf", TIPO_EVENTO_DFE.CARTA_CORRECAO.getTipoId(), Data.formatar(eventoTmp.getDhEvento(), "yyyyMMddHHmmss"),
                    eventoTmp.getChaveAcessoString());
                docsAdicionais.put(nomeArquivo, bytes);
            }
            catch (JRException e) {
                LOG.error("Arquivo jasper nao encontrado." + e.getMessage());
            }
        }
    }

    /**
     * Uses the StringTemplate default lexer, which uses $...$ delimiters. A company subject such
     * as "NF $entidade.numeroNota$" reads bean properties of the document exposed as "entidade".
     */
    private String aplicarStringTemplate(String stringTemplate, IMeEmail<? extends XmlObject> entidade)
    {
        final StringTemplate template = new StringTemplate(stringTemplate, DefaultTemplateLexer.class);
        template.setAttribute("entidade", entidade);
        return template.toString();
    }

    private File getDirJasperDame()
    {
        return MEConfig._getInstance().getPastaJasperAlternativa();
    }

    /**
     * The caller builds the message, but its subject is always replaced with the subclass subject.
     * Queued asynchronous mode is set on this borrowed manager before sending, and failures are
     * rethrown unchecked.
     */
    public void enviarEmails(IEmail emailAdapter, EmailsCopiaME ecopia)
    {
        emailAdapter.setAssunto(getAssuntoEnvio(ecopia));
        MailManager mailManager = null;

        try {
            mailManager = borrowMailManager();
            mailManager.setModoEnvioEmail(ModoEnvioEmail.ASSINCRONO_FILA);
            mailManager.enviarEmail(emailAdapter, getTemplateEnvio(), ecopia.getME(), null, null);
        }
        catch (Exception e) {
            LOG.error(ERRO_INESPERADO + e.getMessage(), e);
            throw new FalhaEmailRuntimeException("Erro inesperado", e);
        }
        finally {
            returnMailManager(mailManager);
        }
    }

    /**
     * The file name comes from the access key; the proc XML text is encoded as UTF-8.
     */
    private Map<String, byte[]> montarAnexoProc(final IMeEmail<? extends XmlObject> memail, final Prot prot)
    {
        final Map<String, byte[]> map = new HashMap<>();
        final String nomeProc = XmlBeanUtil.getNomeProc(prot.getChaveAcesso());
        map.put(nomeProc, memail.getProc().getBytes(StandardCharsets.UTF_8));
        return map;
    }

    /**
     * Logo, main report and subreport are chosen per emitting branch from the alternative jasper
     * folder. A RuntimeException during rendering clears the holder's PDF flag and yields an empty
     * map; success yields "<unmaskedAccessKey>.pdf".
     */
    private Map<String, byte[]> montarAnexoDame(final EmailsCopiaME ecopia, final Prot prot)
    {
        final UCpfCnpj cnpjEmit = ecopia.getME().getCnpjEmit();
        XmlObject tme = ecopia.getME().getTME();
        EFilial efil = new EFilial();
        efil.setCnpjString(cnpjEmit.getNoMask());
        efil = DAO_SERVICE.consultarObjeto(efil);

        final File dirJasper = getDirJasperDame();
        final Long nprot = prot.getNProt();
        final Date dhProt = prot.getDhRecebimento();
        final String xmlCustom = ecopia.getXmlCustom();
        final String mensagemFisco = prot.getXmsg();

        DameData danfe;
        try {
            danfe = DameUtil.gerarDame(DameUtil.getLogo(dirJasper, efil, tme), DameUtil.getDame(dirJasper, efil, tme), DameUtil.getSubDame(dirJasper, efil, tme), tme, nprot, dhProt,
                xmlCustom, mensagemFisco);
        }
        catch (RuntimeException e) {
            ecopia.setEnviarDame(false);
            LOG.error("Nao foi possivel gerar pdf para anexar ao e-mail", e);
            return new HashMap<>();
        }
        Map<String, byte[]> map = new HashMap<>();
        map.put(String.format("%s.pdf", danfe.getChaveAcesso().getNoMask()), danfe.getBytes());
        return map;
    }

    /**
     * The copy map is keyed by unmasked access key. Authorized protocols are mailed in the first
     * pass. Only if some protocol was not authorized does a second pass over the whole list run,
     * and that pass mails only rejections.
     */
    @Metric
    void enviarEmailsAutorizadasOuRejeitadas(final RetConsReci ret, final Map<String, EmailsCopiaME> mapCopia)
    {
        List<Prot> prots = ret.getProtList();
        if (prots == null) {
            LOG.info("Prots eh nulo! Email nao sera enviado");
            return;
        }
        if (mapCopia.isEmpty()) {
            LOG.info("mapCopia esta vazio! Email nao sera enviado");
            return;
        }

        boolean haNaoAutorizada = false;
        for (Prot prot : prots) {
            Mensagem cStat = prot.getCStat();
            if (cStat.isAutorizacaoHomologada()) {
                EmailsCopiaME ecopia = mapCopia.get(prot.getChaveAcesso().getNoMask());
                if (ecopia != null) {
                    enviarEmailAutorizadas(ecopia, prot);
                } else {
                    LOG.info(String.format("Nao foi possivel extrair 'ecopia'! Email nao sera enviado da ME %s", prot.getChaveAcesso()));
                }
            } else {
                haNaoAutorizada = true;
            }
        }
        if (haNaoAutorizada) {
            enviarEmailsRejeicoes(ret, mapCopia);
        }
    }

    /**
     * Expects a non-null protocol list, which the caller has already checked. Authorized and other
     * non-rejected statuses only produce a log line here.
     */
    void enviarEmailsRejeicoes(final RetConsReci ret, final Map<String, EmailsCopiaME> mapCopia)
    {
        List<Prot> prots = ret.getProtList();
        for (Prot prot : prots) {
            Mensagem cStat = prot.getCStat();
            if (cStat.isRejeicao()) {
                EmailsCopiaME ecopia = mapCopia.get(prot.getChaveAcesso().getNoMask());
                if (ecopia != null) {
                    enviarEmailRejeicao(ecopia, prot);
                } else {
                    LOG.info(String.format("Nao foi possivel extrair 'ecopia'! Email nao sera enviado da ME %s", prot.getChaveAcesso()));
                }
            } else {
                LOG.info(String.format("Email nao sera enviado pois a ME %s nao esta com status de rejeitada %s", prot.getChaveAcesso(), prot.getCStat()));
            }
        }
    }

    /**
     * Returns null when the document is blank, no client matches the base, the role flag is off,
     * or no parameter entry matches the emitter branch with enviarNfe true; BooleanUtils treats a
     * null flag as false. Otherwise the first matching entry builds the holder, and its recipients
     * come from the unit matching documentoInteressado or the administrative address.
     */
    protected EmailsCopiaME extrairEmailsCopia(final String documentoInteressado, final IMeEmail<? extends XmlObject> eme, boolean isTomador)
    {
        if (StringUtils.isNotBlank(documentoInteressado)) {
            ECliente cli = new ECliente();
            cli.setCpfCnpjBase(documentoInteressado);
            cli = DAO_SERVICE.consultarObjeto(cli);

            if (hasParametrosCliente(cli, isTomador)) {
                for (final EParametrosCliente parametrosFilial : cli.getParametros()) {
                    if (isCnpjFilialEqualsEmitente(eme, parametrosFilial) && BooleanUtils.toBoolean(parametrosFilial.getEnviarNfe())) {
                        EmailsCopiaME ecopia = new EmailsCopiaME();
                        ecopia.setME(eme);
                        ecopia.setEnviarDame(parametrosFilial.getEnviarDanfe());
                        ecopia.setEnviarBoleto(parametrosFilial.getEnviarBoleto());
                        List<EUnidadeCliente> uns = cli.getUnidades();
                        return getEmailsUnidadeCliente(cli, documentoInteressado, ecopia, uns);
                    }
                }
            }
        }
        return null;
    }
}
