/*
 * Builds the list of email addresses for an electronic message and sends cancellation emails
 * through the injected IMotorEnvioEmail. The main flow starts in
 * extrairListaEmailsCopiasMescladosCadastro. extrairListaEmailsCopias reads the copy addresses and
 * DAME/boleto flags from the customized XML and adds the issuer's configured default address.
 * mergeDestinatariosMescladosCadastro then adds the registry addresses from getEmailsCadastro,
 * which finds the ECliente records of the recipient, carrier and taker through
 * getDestinatariosEmail. All registry lookups share the static DAO_SERVICE; only the cancellation
 * methods use instance state.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.IDestinatario;
import br.com.zenmeren.me.ITransportador;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXml;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.ECliente;
import br.com.zenmeren.nfe.entidade.EParametrosCliente;
import br.com.zenmeren.nfe.entidade.EUnidadeCliente;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.listagem.ValueList;
import org.xml.sax.SAXException;

public class MotorEnvioEmailUtil {

    private static final Logger LOG = Logger.getLogger(MotorEnvioEmailUtil.class);
    /**
     * Resolved once when the class loads; DAO_SERVICE wraps this JPA DAO, passed as the single
     * constructor argument, and every lookup in the class goes through DAO_SERVICE.
     */
    private static final JpaDaoImplJse JPA_DAO_JSE = FactoryUtil.getFactory().get(JpaDaoImplJse.class);
    private static final DaoService DAO_SERVICE = FactoryUtil.getFactory().create(DaoServiceImpl.class,
            new Object[] {JPA_DAO_JSE});
    /**
     * Used only by the cancellation methods; the static address-building methods never touch it.
     */
    private final IMotorEnvioEmail mailer;

    /**
     * Package-private, and the mailer is stored without a null check, so passing null fails only
     * when a cancellation email is sent.
     */
    MotorEnvioEmailUtil(IMotorEnvioEmail mailer) {
        this.mailer = mailer;
    }

    /**
     * Faz um MERGE da lista de email lida do XML ({@code <emailCopia>}) com o
     * email cadastrado no emissor ({@code emailDestinatarioNotasEmitidas}) e com
     * os emails do cadastro de destinatarios.
     * 
     * @see #extrairListaEmailsCopias
     * 
     * @return retorna {@code null} se a entrada for nula
     */
    public static EmailsCopiaME extrairListaEmailsCopiasMescladosCadastro(EMensagemEletronicaPojo eme,
            Boolean paramEmailAnexoEnviarDamePorPadrao, Boolean enviarBoleto) {

        // Stays null for a null message, so callers must handle a null result rather than an empty
        // list.
        EmailsCopiaME emailsCopiaMesclado = null;
        if (eme != null) {
            // XML extraction must run first: the merge below reads the addresses found here to
            // decide whether to keep the flags or replace them from the registry.
            emailsCopiaMesclado = MotorEnvioEmailUtil.extrairListaEmailsCopias(eme, paramEmailAnexoEnviarDamePorPadrao,
                    enviarBoleto);

            // Mutates the object in place, replacing its recipient array and possibly both flags.
            mergeDestinatariosMescladosCadastro(emailsCopiaMesclado, eme.getMeXml());
        }
        return emailsCopiaMesclado;
    }

    /**
     * Extrai e monta a lista de destinatarios de copia a partir do XML
     * (tag {@code <emailCopia>} abaixo da raiz).
     * 
     * @return uma instancia de EmailsCopiaME com os dados extraidos ou
     *         {@code null} quando a entrada for nula.
     */
    static EmailsCopiaME extrairListaEmailsCopias(final EMensagemEletronicaPojo eme, Boolean enviarDame,
            Boolean enviarBoleto) {
        if (eme != null) {
            LOG.debug("Extraindo lista de email do XML");
            // Only the customized content is parsed; a blank value skips straight to the issuer
            // default address.
            final String xml = eme.getXmlConteudoCustomizado();

            // A set, so exact duplicates collapse and the final array order is not the input
            // order.
            final Set<String> emails = new HashSet<>();

            if (StringUtils.isNotBlank(xml)) {
                try {
                    Document doc = lerXml(xml);
                    Element xemails = doc.getRootElement().element("emailCopia");

                    if (xemails != null) {
                        final String auxEmails = xemails.elementTextTrim("listaEmails");

                        LOG.debug("Emails copia informados pelo ERP no arquivo de entrada: " + auxEmails);
                        if (auxEmails != null) {
                            // Splits on commas or semicolons without trimming each piece; "a@x;
                            // b@y,,c@z" yields "a@x", " b@y" and "c@z" once the blank piece is
                            // skipped. The merge step trims these later.
                            for (String email : auxEmails.split("(,|;)")) {
                                if (StringUtils.isNotBlank(email)) {
                                    emails.add(email);
                                }
                            }
                        }

                        // The result decides whether the caller's DAME preference is trusted or
                        // overridden by the XML, and the log suffix reports which.
                        boolean existsEnviarDanfeOrEnviarDacte = ConversorUtil.existsEnviarDanfeOrEnviarDacte(xemails);
                        String enviarDameLogSufixo = existsEnviarDanfeOrEnviarDacte
                                ? " mas será desconsiderado pois há 'enviarDanfe' ou 'enviarDacte' "
                                        + "no conteúdo customizado depois da conversão/merge."
                                : " e será considerado ele.";

                        LOG.debug("O parâmetro EMAIL_ANEXO_ENVIAR_DAME_POR_PADRAO está como: '" + enviarDame
                                + "'" + enviarDameLogSufixo);

                        // The caller's value survives only when it is non-null and no
                        // enviarDanfe/enviarDacte marker exists; otherwise the XML decides.
                        if (enviarDame == null || existsEnviarDanfeOrEnviarDacte) {
                            enviarDame = ConversorUtil.isEnviarDame(xemails);
                        }

                        LOG.debug("Enviar DAME ficou como: " + enviarDame);

                        // A caller's true is kept; a false or null is replaced by the mere
                        // presence of an enviarBoleto element. The XML can therefore turn the
                        // boleto on but never off.
                        if (BooleanUtils.isFalse(enviarBoleto) || enviarBoleto == null) {
                            enviarBoleto = xemails.element("enviarBoleto") != null;
                        }
                    }
                } catch (DocumentException e) {
                    // NAO EH PROBLEMA
                    LOG.debug("Conteudo customizado nao eh xml (nao tem email copia).");
                }
            }

            // Runs even when the XML was blank or failed to parse; a failed parse is only logged,
            // so the default issuer address is always considered.
            final String emailDefaultEmissao = EmpresaConfig
                    .getInstance(eme.getCnpjEmit().getCnpjBase(), true)
                    .getString(EmpresaConfig.EMPRESA_KEYS.EMAIL_DESTINATARIO_NOTAS_EMITIDAS);

            if (StringUtils.isNotBlank(emailDefaultEmissao)) {
                emails.add(emailDefaultEmissao);
            }

            final EmailsCopiaME emailsCopiaME = new EmailsCopiaME();
            // Builds the array from the set, so its size equals the number of distinct non-blank
            // entries.
            emailsCopiaME.setDestinatarios(emails.toArray(new String[emails.size()]));
            // Null flags become false here. For example, with no emailCopia element and a null
            // enviarDame argument, DAME ends up false.
            emailsCopiaME.setEnviarBoleto(enviarBoleto == null ? false : enviarBoleto);
            emailsCopiaME.setEnviarDame(enviarDame == null ? false : enviarDame);
            return emailsCopiaME;
        }

        return null;
    }

    /**
     * Turns off external general and parameter entities and external DTD loading before parsing. A
     * failure to set a feature is rethrown as DocumentException, which extrairListaEmailsCopias
     * catches and treats as non-XML content.
     */
    private static Document lerXml(String xml) throws DocumentException {
        final SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }

    /**
     * Envia e-mail informando o cliente sobre o cancelamento da ME.
     * 
     * @param ecopia - contém email da copia e comprovante.
     * @param eme - entidade com informacao sobre a ME
     * 
     */
    void enviarEmailCancelamento(EmailsCopiaME ecopia, EMensagemEletronicaPojo eme) {
        // Convenience overload that marks the send origin as NAO_DEFINIDO.
        enviarEmailCancelamento(ecopia, eme, OrigemEnvioEmail.NAO_DEFINIDO);
    }

    void enviarEmailCancelamento(final EmailsCopiaME ecopia, final EMensagemEletronicaPojo eme,
            OrigemEnvioEmail origemEnvioEmail) {

        // A null ecopia sends nothing; when ecopia is present, eme must be non-null because it is
        // dereferenced immediately.
        if (ecopia != null) {
            // The custom type must be set before getME() is read, so the built message reflects
            // it.
            ecopia.setTipoCustom(eme.getTipoConteudoCustomizado());
            mailer.enviarEmailCancelada(ecopia.getME(), ecopia.getDestinatarios(), true, origemEnvioEmail);
        }
    }

    public void enviarEmailCancelamentoPainelImpressao(final EmailsCopiaME ecopia, final EMensagemEletronicaPojo eme) {
        if (ecopia != null) {
            ecopia.setTipoCustom(eme.getTipoConteudoCustomizado());
            // Attaches the current lot's cancellation XML, keyed by the access key;
            // getLoteMeVigente() must not return null here.
            ecopia.addAnexo(eme.getChaveAcessoString(), eme.getLoteMeVigente().getXmlCancelamentoString());

            mailer.enviarEmailCancelada(ecopia.getME(), ecopia.getDestinatarios(), true,
                    OrigemEnvioEmail.NAO_DEFINIDO);
        }
    }

    /**
     * Retorna o MERGE dos emails do {@link ECliente} com a lista de emails
     * unificados vindos do ERP.
     * 
     * @param meXml Usada para pegar o destinatario informado no XML.
     * 
     * @return retorna uma nova lista com os valores do entradas.
     */
    static String[] getDestinatariosMescladosCadastro(String[] destinatariosErp, MensagemEletronicaXml meXml) {

        // Messages that do not implement IDestinatario skip the whole block and yield an empty
        // array; the ERP addresses are then ignored too.
        final Set<String> emails = new HashSet<>();

        if (meXml instanceof IDestinatario) {

            ECliente destinatario = null;

            // The CNPJ takes precedence over the CPF; the lookup uses an example entity holding
            // only the unmasked base, and may return null.
            if (((IDestinatario) meXml).getCnpjDest() != null) {
                destinatario = new ECliente();
                destinatario.setCpfCnpjBase(((IDestinatario) meXml).getCnpjDest().getCnpjBase().getNoMask());
                destinatario = DAO_SERVICE.consultarObjeto(destinatario);
            } else if (((IDestinatario) meXml).getCpfDest() != null) {
                destinatario = new ECliente();
                destinatario.setCpfCnpjBase(((IDestinatario) meXml).getCpfDest().getNoMask());
                destinatario = DAO_SERVICE.consultarObjeto(destinatario);
            }

            boolean existeUnidade = false;

            if (destinatario != null) {
                if (destinatario.getUnidades() != null) {
                    for (EUnidadeCliente unidade : destinatario.getUnidades()) {

                        UCpfCnpj auxCnpjDest = ((IDestinatario) meXml).getCnpjDest();
                        // A unit matches when its CNPJ is a substring of the recipient's unmasked
                        // CNPJ; CPF recipients never match units because only getCnpjDest is
                        // checked.
                        if (auxCnpjDest != null && auxCnpjDest.getNoMask().contains(unidade.getCnpjUnidade())) {
                            existeUnidade = true;

                            if (StringUtils.isNotBlank(unidade.getEmailPrincipal())) {
                                emails.add(unidade.getEmailPrincipal());
                            }

                            if (StringUtils.isNotBlank(unidade.getEmailsCopias())) {
                                // Unit copy lists are comma-separated only, and each entry is
                                // trimmed.
                                for (String email : unidade.getEmailsCopias().split(",")) {
                                    emails.add(email.trim());
                                }
                            }
                        }
                    }
                }
            }

            boolean isEmitente = false;
            boolean semEmitente = false;

            if (destinatario != null) {
                // A client with no parameters at all is treated as not tied to any issuer.
                if (destinatario.getParametros() == null || destinatario.getParametros().isEmpty()) {
                    semEmitente = true;
                }
                // A null parameter list is iterated as empty, consistent with the check above that
                // marks it as having no issuer.
                for (EParametrosCliente paramEmit : destinatario.getParametros() == null
                        ? Collections.<EParametrosCliente>emptyList() : destinatario.getParametros()) {
                    // A parameter links the client to this issuer when its branch CNPJ is
                    // contained in the issuer's unmasked CNPJ; the first match stops the loop.
                    if (meXml.getCnpjEmit().getNoMask().contains(paramEmit.getFilial().getCnpj().getNoMask())) {
                        isEmitente = true;
                        semEmitente = false;
                        break;
                    }
                }
            }

            // Client-level addresses are used only when no unit matched and the client is either
            // unlinked or linked to this issuer. For example, a client whose parameters name only
            // other issuers contributes unit and ERP addresses but not its administrative email.
            if ((semEmitente || isEmitente) && !existeUnidade && destinatario != null) {
                if (StringUtils.isNotBlank(destinatario.getEmailAdministrativo())) {
                    emails.add(destinatario.getEmailAdministrativo());
                }

                if (StringUtils.isNotBlank(destinatario.getEmailsCopias())) {

                    for (String email : destinatario.getEmailsCopias().split(",")) {
                        emails.addAll(Arrays.asList(email));
                    }
                }

            }

            // ERP addresses are always added last and trimmed; a null array simply adds nothing.
            if (destinatariosErp != null) {
                for (String destinatarioErp : destinatariosErp) {
                    emails.add(destinatarioErp.trim());
                }
            }
        }

        // Copied in HashSet iteration order, so callers must not rely on any ordering.
        final String[] emailsFim = new String[emails.size()];
        int i = 0;
        for (final String email : emails) {
            emailsFim[i] = email;
            i++;
        }
        return emailsFim;
    }

    /**
     * Issuer-level configuration is used only when cnpjEmit is a valid CNPJ; otherwise the global
     * defaults decide the flag.
     */
    public static ECliente getDestinatarioEmail(String cnpjEmit, String cpfCnpjBaseDestEmail) {

        KeyedConfig config;

        if (UCpfCnpj.isValidCNPJ(cnpjEmit)) {
            config = EmpresaConfig.getInstance(new UCpfCnpj(cnpjEmit), true);
        } else {
            config = ConfigFactoryDelegate.getInstance();
        }

        // When true, the client must be linked to the issuer through its parameters; otherwise any
        // client with the matching CNPJ base is accepted.
        final boolean checarDestinatarioVinculadoAoEmitente = config
                .getBoolean(MEConfig.ME_KEYS.CADASTRO_DESTINATARIO_REQUER_VINCULO_CNPJ_EMITENTE);

        return checarDestinatarioVinculadoAoEmitente
                ? getDestinatarioEmailVinculadoAoEmitente(cnpjEmit, cpfCnpjBaseDestEmail)
                : getDestinatarioEmail(cpfCnpjBaseDestEmail);
    }

    private static ECliente getDestinatarioEmailVinculadoAoEmitente(String cnpjEmit, String cpfCnpjBaseDestEmail) {

        final HashMap<String, Object> params = new HashMap<>();

        final StringBuilder jpaql = new StringBuilder();

        // The JOIN FETCH on units is an inner join, so a client without units is never returned.
        // Because the WHERE clause filters on param, clients without parameters drop out despite
        // the left join.
        jpaql.append("select bean from ").append(ECliente.class.getName()).append(" bean");
        jpaql.append(" left join bean.parametros param");
        jpaql.append(" JOIN FETCH bean.unidades unidades");
        jpaql.append(" where bean.cpfCnpjBase = :cpfCnpjDest");
        jpaql.append(" and param.filial.cnpjString in (:cnpjEmitente)");

        // Values are bound as named parameters, not concatenated, so the query text stays fixed.
        params.put("cpfCnpjDest", cpfCnpjBaseDestEmail);
        params.put("cnpjEmitente", cnpjEmit);

        final ValueList<ECliente> cadastroDest = DAO_SERVICE.executarJpaql(jpaql.toString(), params, true);

        // Fetching units can return the same client once per unit; only the first row is used, and
        // null means nothing matched.
        if (cadastroDest != null && cadastroDest.getList() != null && cadastroDest.getList().size() > 0) {
            return cadastroDest.getList().get(0);
        }

        return null;
    }

    /**
     * Recupera o cadastro de destinatario para envio de email.
     */
    public static ECliente getDestinatarioEmail(String cpfCnpjBaseDestEmail) {

        final HashMap<String, Object> params = new HashMap<>();

        final StringBuilder jpaql = new StringBuilder();

        // Same unit-fetching query as the issuer-bound variant, minus the parameter join, so any
        // issuer's client with this base matches.
        jpaql.append("select cliente from ").append(ECliente.class.getName()).append(" cliente");
        jpaql.append(" JOIN FETCH cliente.unidades unidades");
        jpaql.append(" where cliente.cpfCnpjBase = :cpfCnpjDest");

        params.put("cpfCnpjDest", cpfCnpjBaseDestEmail);

        final ValueList<ECliente> cadastroDest = DAO_SERVICE.executarJpaql(jpaql.toString(), params, true);

        // A null or empty result gives null, which every caller checks before use.
        if (cadastroDest != null && cadastroDest.getList() != null && cadastroDest.getList().size() > 0) {
            return cadastroDest.getList().get(0);
        }

        return null;
    }

    /**
     * Recupera todos os emails relacionados ao destinatario de uma NF.
     */
    private static List<String> getEmailsDestinatarioEmail(ECliente cliente, MensagemEletronicaXml meXml) {

        // Deduplicates within one client only; getEmailsCadastro concatenates these lists, so the
        // same address can appear once per client.
        Set<String> emails = new HashSet<>();

        UCpfCnpj cnpjEmit = meXml.getCnpjEmit();

        // Issuer configuration when the issuer is known, global defaults otherwise; it controls
        // whether client-level addresses are added.
        KeyedConfig config = getKeyedConfig(cnpjEmit);

        if (meXml instanceof IDestinatario) {

            IDestinatario xmlDest = (IDestinatario) meXml;
            UCpfCnpj cpfCnpjDestinatario = xmlDest.getCnpjDest();

            // The recipient CNPJ is preferred; the CPF is the fallback for individuals.
            if (cpfCnpjDestinatario == null) {
                cpfCnpjDestinatario = xmlDest.getCpfDest();
            }

            UCpfCnpj cpfCnpjTomador = getDocumentoTomador(meXml);

            // Unit addresses come first, chosen by matching the unit to the recipient or taker
            // document; client-level ones are added only under the configuration flag.
            preencherEmailsClientes(cliente, emails, cpfCnpjDestinatario, cpfCnpjTomador);

            preencherEmailsPrincipalClientes(cliente, emails, config);

        }

        return new ArrayList<>(emails);
    }

    private static void preencherEmailsPrincipalClientes(ECliente cliente, Set<String> emails, KeyedConfig config) {

        // When enabled, adds the administrative email, the client's copy list and every unit's
        // copy list, whether or not that unit matched the document. Units' principal emails are
        // not added here.
        if (config.getBoolean(EmpresaConfig.EMPRESA_KEYS.CONSIDERAR_EMAIL_PRINCIPAL_CADASTRO_DESTINATARIO)) {

            String emailAdministrativo = cliente.getEmailAdministrativo();

            if (StringUtils.isNotBlank(emailAdministrativo)) {
                LOG.debug("Email do cadastro de destinatario. proviniente do CNPJ base ou CPF: " + emailAdministrativo);
                emails.add(emailAdministrativo);
            }

            if (StringUtils.isNotBlank(cliente.getEmailsCopias())) {
                preencherEmailsCopia(cliente.getEmailsCopias(), emails);
            }

            if (CollectionUtils.isNotEmpty(cliente.getUnidades())) {
                cliente.getUnidades().stream()
                        .map(EUnidadeCliente::getEmailsCopias)
                        .filter(StringUtils::isNotBlank)
                        .forEach((emailsCopias) -> preencherEmailsCopia(emailsCopias, emails));
            }
        }

    }

    private static void preencherEmailsCopia(String emailsCopias, Set<String> emails) {
        // Comma-separated and trimmed; each piece is logged before it is added.
        for (String email : emailsCopias.split(",")) {
            LOG.debug("Email copia vinculado ao CNPJ base: " + email.trim());
            emails.add(email.trim());
        }
    }

    private static void preencherEmailsClientes(ECliente cliente, Set<String> emails, UCpfCnpj cpfCnpjDestinatario, UCpfCnpj cpfCnpjTomador) {
        if (cliente.getUnidades() != null) {
            for (EUnidadeCliente unidade : cliente.getUnidades()) {

                // Both the principal and the copy addresses of a matching unit are added.
                if (deveConsiderarEmailsUnidade(cpfCnpjDestinatario, cpfCnpjTomador, unidade)) {

                    tratarUnidadeEmailPrincipal(emails, unidade);

                    tratarUnidadeEmailsCopia(emails, unidade);
                }
            }
        }
    }

    private static void tratarUnidadeEmailPrincipal(Set<String> emails, EUnidadeCliente unidade) {
        String emailPrincipal = unidade.getEmailPrincipal();
        if (StringUtils.isNotBlank(emailPrincipal)) {
            LOG.debug("Email principal vinculado a unidade: " + emailPrincipal);
            emails.add(emailPrincipal);
        }
    }

    private static void tratarUnidadeEmailsCopia(Set<String> emails, EUnidadeCliente unidade) {
        String emailsCopias = unidade.getEmailsCopias();
        if (StringUtils.isNotBlank(emailsCopias)) {
            for (String email : emailsCopias.split(",")) {
                LOG.debug("Email copia vinculado a unidade: " + email.trim());
                emails.add(email.trim());
            }
        }
    }

    /**
     * Procura pelo destinatario na base de dados para recuperar o email
     * vinculado ao cadastro do cliente e montar o postfire da mensagem.
     * 
     * 
     * @return retorna lista vazia em caso de nulo como entrada
     */
    public static List<String> getEmailsCadastro(MensagemEletronicaXml eme) {
        // Always a mutable ArrayList, even for null input, because
        // mergeDestinatariosMescladosCadastro appends the ERP addresses to it.
        List<String> emails = new ArrayList<>();

        if (eme != null) {

            // Each returned client contributes its own deduplicated address list.
            List<ECliente> destinatarios = getDestinatariosEmail(eme);

            for (ECliente dest : destinatarios) {
                List<String> tmp = getEmailsDestinatarioEmail(dest, eme);

                if (CollectionUtils.isNotEmpty(tmp)) {
                    emails.addAll(tmp);
                }
            }
            return emails;
        }

        return emails;
    }

    /**
     * Recuperar os possiveis destinatários baseando-se no CNPJ do destinatário
     * da NF, em caso de transportador ou tomador do serviço.
     */
    public static List<ECliente> getDestinatariosEmail(MensagemEletronicaXml meXml) {

        // Deduplication relies on ECliente equality, so the same client reached as recipient and
        // as taker is kept once when equal.
        Set<ECliente> clientes = new HashSet<>();

        if (meXml != null) {
            Set<UCpfCnpj> destinatarios = getDestinatarios(meXml);
            UCpfCnpj cnpjEmit = meXml.getCnpjEmit();

            // Valor default de acordo com as properties da aplicacao (leves em
            // consideracao o valor default, caso não exista o configurado no
            // dam, em nivel de empresa).
            KeyedConfig config = getKeyedConfig(cnpjEmit);

            // The carrier counts only if the message carries one, the issuer configuration enables
            // it and it differs from the issuer.
            UCpfCnpj docTransp = getDocumentoTransportador(meXml, cnpjEmit, config);

            UCpfCnpj cpfCnpjTomador = getDocumentoTomador(meXml);

            // Returns without any database lookup when there is no recipient, carrier or taker
            // document.
            if (isDocumentosVazios(destinatarios, docTransp, cpfCnpjTomador)) {
                return Collections.emptyList();
            }

            // Recipients, carrier and taker are resolved in that order; each client is kept only
            // if its own enviarDestinatario/Transportador/Tomador flag allows it.
            preencherClientesDestinatarios(clientes, destinatarios, cnpjEmit);

            preencherClienteTransportador(clientes, docTransp);

            preencherClienteTomador(clientes, cnpjEmit, cpfCnpjTomador);
        }

        return new ArrayList<>(clientes);

    }

    private static void preencherClienteTransportador(Set<ECliente> clientes, UCpfCnpj documentoTransportador) {
        if (documentoTransportador != null) {
            // The carrier lookup uses the CNPJ base without any issuer link check.
            ECliente cliente = getDestinatarioEmail(documentoTransportador.getCnpjBase().getNoMask());
            if (cliente != null && cliente.isEnviarTransportador()) {
                clientes.add(cliente);
            }
        }
    }

    private static void preencherClienteTomador(Set<ECliente> clientes, UCpfCnpj cnpjEmit, UCpfCnpj cpfCnpjTomador) {
        // cnpjEmit must be non-null here; a taker equal to the issuer is skipped so the issuer
        // never emails itself.
        if (cpfCnpjTomador != null && !cnpjEmit.getNoMask().equals(cpfCnpjTomador.getNoMask())) {
            ECliente cliente = getDestinatarioEmail(cpfCnpjTomador.getCnpjBase().getNoMask());
            if (cliente != null && cliente.isEnviarTomador()) {
                clientes.add(cliente);
            }
        }
    }

    private static void preencherClientesDestinatarios(Set<ECliente> clientes, Set<UCpfCnpj> destinatarios, UCpfCnpj cnpjEmit) {
        for (UCpfCnpj cnpj : destinatarios) {
            String cnpjNoMask = cnpj.getNoMask();

            // A null issuer skips every recipient, and a recipient equal to the issuer is ignored.
            // Otherwise the lookup may require an issuer link, depending on configuration.
            if (cnpjEmit != null && !cnpjEmit.getNoMask().equals(cnpjNoMask)) {

                ECliente cliente = getDestinatarioEmail(cnpjEmit.getNoMask(), cnpj.getCnpjBase().getNoMask());
                if (cliente != null && cliente.isEnviarDestinatario()) {
                    clientes.add(cliente);
                }
            }
        }
    }

    private static KeyedConfig getKeyedConfig(UCpfCnpj cnpjEmit) {

        KeyedConfig config;

        // Same choice as getDestinatarioEmail, but keyed on presence rather than CNPJ validity.
        if (cnpjEmit != null) {
            config = EmpresaConfig.getInstance(cnpjEmit, true);
        } else {
            config = ConfigFactoryDelegate.getInstance();
        }
        return config;
    }

    private static Set<UCpfCnpj> getDestinatarios(MensagemEletronicaXml meXml) {
        Set<UCpfCnpj> destinatarios = new HashSet<>();
        // Both CNPJ and CPF are collected when both are present, so one message can produce two
        // lookups.
        if (meXml instanceof IDestinatario) {

            UCpfCnpj cnpjDest = ((IDestinatario) meXml).getCnpjDest();
            if (cnpjDest != null) {
                destinatarios.add(cnpjDest);
            }

            UCpfCnpj cpfDest = ((IDestinatario) meXml).getCpfDest();
            if (cpfDest != null) {
                destinatarios.add(cpfDest);
            }
        }
        return destinatarios;
    }

    private static UCpfCnpj getDocumentoTomador(MensagemEletronicaXml meXml) {

        UCpfCnpj cpfCnpjTomador = null;

        // Only CT-e messages have a taker; its CNPJ is preferred, with the CPF as fallback.
        if (meXml instanceof MensagemEletronicaXmlCte) {
            cpfCnpjTomador = ((MensagemEletronicaXmlCte) meXml).getCnpjTomador();
            if (cpfCnpjTomador == null) {
                cpfCnpjTomador = ((MensagemEletronicaXmlCte) meXml).getCpfTomador();
            }
        }
        return cpfCnpjTomador;
    }

    private static UCpfCnpj getDocumentoTransportador(MensagemEletronicaXml meXml, UCpfCnpj cnpjEmit, KeyedConfig config) {

        UCpfCnpj docTransp = null;

        if (meXml instanceof ITransportador
                && config.getBoolean(EmpresaConfig.EMPRESA_KEYS.CONSIDERAR_TRANSPORTADOR_AO_ENVIAR_EMAIL)) {

            docTransp = ((ITransportador) meXml).getCpfCnpjTransp();

            // cnpjEmit must be non-null whenever a carrier document exists; a carrier equal to the
            // issuer is dropped.
            if (docTransp != null && cnpjEmit.getNoMask().equals(docTransp.getNoMask()))
                docTransp = null;
        }
        return docTransp;
    }

    private static boolean isDocumentosVazios(Set<UCpfCnpj> destinatarios, UCpfCnpj docTransp, UCpfCnpj cpfCnpjTomador) {
        // True only when all three documents are absent; any one of them triggers lookups.
        if (CollectionUtils.isEmpty(destinatarios) && cpfCnpjTomador == null && docTransp == null)
            return true;
        return false;
    }

    /**
     * Defaults to true when no unit is found, so an unregistered recipient still receives the PDF.
     */
    public static Boolean isCadastroEspecificouEnviarDanfe(MensagemEletronicaXml meXml) {
        EUnidadeCliente unidade = getPrimeiroDestinatarioEmail(meXml);

        if (unidade != null) {
            return unidade.isEnviarPDF();
        }

        return true;
    }


    /**
     * Same default of true when no registered unit exists.
     */
    public static Boolean isCadastroEspecificouEnviarBoleto(MensagemEletronicaXml meXml) {
        EUnidadeCliente unidade = getPrimeiroDestinatarioEmail(meXml);

        if (unidade != null) {
            return unidade.isEnviarBoleto();
        }

        return true;
    }

    private static EUnidadeCliente getPrimeiroDestinatarioEmail(MensagemEletronicaXml meXml) {

        if (meXml != null) {
    
            if (meXml instanceof IDestinatario) {

                // Only the first document in this list is consulted; any others are ignored.
                List<UCpfCnpj> cnpjs = ((IDestinatario) meXml).getCnpjDestinatariosEmail();
    
                // Pegando os dados do primeiro destinatario, de acordo com o
                // escopo de esse sub-servico.
                if (cnpjs != null && !cnpjs.isEmpty()) {

                    String cnpjEmit = meXml.getCnpjEmit().getNoMask();
                    String cpfCnpjBaseDestEmail = cnpjs.get(0).getCnpjBase().getNoMask();
                    // Goes through the configuration-aware lookup, so the issuer-link requirement
                    // applies here as well.
                    ECliente dest = getDestinatarioEmail(cnpjEmit, cpfCnpjBaseDestEmail);
                    return geteUnidadeCliente(meXml, dest);
                }
            }
        }
        return null;
    }
    
    private static EUnidadeCliente geteUnidadeCliente(MensagemEletronicaXml meXml, ECliente dest) {
        if (dest != null) {
            List<EUnidadeCliente> unidades = dest.getUnidades();
            if (CollectionUtils.isNotEmpty(unidades)) {
                for (EUnidadeCliente unidade : unidades) {
                    // Returns the first unit whose document is not equal to the issuer's UCpfCnpj,
                    // or null when every unit equals it or none exist.
                    if (!unidade.getCnpj().equals(meXml.getCnpjEmit())) {
                        return unidade;
                    }
                }

            }
        }
        return null;
    }  

    private static void mergeDestinatariosMescladosCadastro(EmailsCopiaME listaEmailsCopia, MensagemEletronicaXml eme) {

        // Registry addresses come first, then the ERP entries are appended after trimming. Because
        // this is a list, an address present in both appears twice.
        final List<String> emailsMesclados = getEmailsCadastro(eme);
        final String[] destinatariosErp = listaEmailsCopia.getDestinatarios();

        // The ERP array already includes the issuer default address, so the flags are replaced
        // from the registry only when both the XML list and the default are empty.
        if (ArrayUtils.isNotEmpty(destinatariosErp)) {
            for (final String emailErp : destinatariosErp) {
                LOG.debug("Email especificado pelo ERP no arquivo de entrada: " + emailErp);
                emailsMesclados.add(emailErp.trim());
            }
        } else {
            // The registry values override whatever the XML or the caller set, defaulting to true
            // when no unit is found.
            listaEmailsCopia.setEnviarDame(isCadastroEspecificouEnviarDanfe(eme));
            listaEmailsCopia.setEnviarBoleto(isCadastroEspecificouEnviarBoleto(eme));
        }

        String[] arrayEmailsMesclados = null;

        // An empty merged list leaves the array null, so callers receive null rather than an empty
        // array.
        if (CollectionUtils.isNotEmpty(emailsMesclados)) {
            arrayEmailsMesclados = new String[emailsMesclados.size()];
            emailsMesclados.toArray(arrayEmailsMesclados);
        }

        listaEmailsCopia.setDestinatarios(arrayEmailsMesclados);
    }

    private static boolean deveConsiderarEmailsUnidade(UCpfCnpj cpfCnpjDestinatario, UCpfCnpj cpfCnpjTomador,
            EUnidadeCliente unidade) {
        // The unit is kept if it matches either the recipient or the taker document; it is
        // rejected only when neither matches.
        if (!isCpfCnpjIguais(cpfCnpjDestinatario, unidade) && !isCpfCnpjIguais(cpfCnpjTomador, unidade))
            return false;
        return true;
    }

    private static boolean isCpfCnpjIguais(UCpfCnpj cpfCnpj, EUnidadeCliente unidade) {
        // A null document never matches; otherwise a match means the unit CNPJ is a substring of
        // the unmasked document.
        if (cpfCnpj != null && cpfCnpj.getNoMask().contains(unidade.getCnpjUnidade()))
            return true;
        return false;
    }
}
