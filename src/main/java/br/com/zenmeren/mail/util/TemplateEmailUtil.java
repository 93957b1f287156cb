package br.com.zenmeren.mail.util;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.processamento.evento.mailer.dto.MailerEventoDfeDto;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.template.persistencia.TemplateEmailDAO;
import br.com.zenmeren.util.TemplateEmailPersonalizadoUtil;
import br.com.zenmeren.util.exception.ConsultarException;

import java.util.Map;

import org.apache.log4j.Logger;

public class TemplateEmailUtil {

    private static final Logger LOGGER = Logger.getLogger(TemplateEmailUtil.class);

    /**
     * Filled on first use and never synchronized, so concurrent first calls may each fetch an
     * instance from the factory.
     */
    private static TemplateEmailUtil templateEmailUtilIntegracao;

    private TemplateEmailUtil() {
    }

    public static TemplateEmailUtil getInstance() {
        if (templateEmailUtilIntegracao == null) {
            templateEmailUtilIntegracao = FactoryUtil.getFactory().get(TemplateEmailUtil.class);
        }
        return templateEmailUtilIntegracao;
    }

    /**
     * Obter Template que se refere a dados da pessoa do Destinatario.
     *
     * @param tipoTemplate - Tipo do template.
     * @param uCpfCnpj    - CNPJ ou CPF da Pessoa.
     * @param ecopia      - E-mails em copia da mensagem eletronica.
     * @return Template ou null
     */
    public static Map<String, String> obterTemplateEmail(Integer tipoTemplate, String uCpfCnpj, EmailsCopiaME ecopia) {
        // The upcast to Object sends this to the private overload; without it the call would
        // resolve back to itself.
        return obterTemplateEmail(tipoTemplate, uCpfCnpj, (Object) ecopia);
    }

    /**
     * Obter Template de e-mail de evento.
     *
     * @param tipoTemplate - Tipo do template.
     * @param uCpfCnpj   - CNPJ ou CPF da Pessoa.
     * @param dto        - Dados do evento.
     * @return Template ou null
     */
    public static Map<String, String> obterTemplateEventoEmail(Integer tipoTemplate, String uCpfCnpj, MailerEventoDfeDto dto) {
        return obterTemplateEmail(tipoTemplate, uCpfCnpj, dto);
    }

    /**
     * Returns null when either key is null, when no template is stored, or when the lookup fails.
     */
    private static Map<String, String> obterTemplateEmail(Integer tipoTemplate, String uCpfCnpj, Object object) {
        try {
            if (tipoTemplate == null || uCpfCnpj == null) {
                return null;
            }
            Map<String, String> template = TemplateEmailDAO.consultarTemplate(tipoTemplate, uCpfCnpj);
            if (template != null) {
                // The body is unbound using the original argument, before a copy list is replaced
                // by its message below.
                template.put("template", unbindTemplatePersonalizado(object, template));
                // The subject is unbound from the message itself, so a copy list is swapped for
                // its message; an event object is used as is.
                if (object instanceof EmailsCopiaME) {
                    object = ((EmailsCopiaME) object).getME();
                }
                // Both the body and the subject are overwritten in the map returned by the lookup.
                template.put("assunto",
                        TemplateEmailPersonalizadoUtil.unbindAssuntoPersonalizadoToTemplateEnvio(
                                template.get("assunto"),
                                object));
            }
            return template;
        } catch (ConsultarException e) {
            // A failed lookup is logged and turned into null, so callers see the same result as
            // for a missing template.
            LOGGER.error("Erro ao obter template de e-mail, template não encontrado. " + tipoTemplate);
            return null;
        }
    }

    /**
     * An event object picks the event unbinding; any other object, null included, picks the send
     * unbinding.
     */
    private static String unbindTemplatePersonalizado(Object object, Map<String, String> template){
        return (object instanceof MailerEventoDfeDto) ?
                TemplateEmailPersonalizadoUtil.unbindTemplatePersonalizadoToTemplateEvento(template.get("template")):
                TemplateEmailPersonalizadoUtil.unbindTemplatePersonalizadoToTemplateEnvio(template.get("template"));
    }
}
