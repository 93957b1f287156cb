/*
 * Supplies the NFe subject lines and template names for the EnvioEmailAbstractBase hooks. Both
 * subjects end with the emitter's or the recipient's company name, chosen by the
 * EMAIL_ASSUNTO_RAZAO_EMITENTE setting. That setting is read from MEConfig on every call. The
 * personalised template is looked up by the NFe template code and the unmasked base CNPJ.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.dfeholder.enums.TemplateEmail;
import br.com.zenmeren.mail.util.TemplateEmailUtil;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Map;

import org.apache.xmlbeans.XmlObject;

public class EnvioEmailNFe extends EnvioEmailAbstractBase {

    @Override
    protected String getAssuntoCancelamento(final IMeEmail<? extends XmlObject> imeemail) {

        // When true, the subject uses the emitter name; otherwise it uses the recipient name.
        final boolean emit = MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.EMAIL_ASSUNTO_RAZAO_EMITENTE);

        return "Cancelamento Registrado - NFe " + imeemail.getNumeroNota() + " - Série " + imeemail.getSerie() + " - "
                + (emit ? imeemail.getRazaoSocialEmit() : imeemail.getRazaoSocialDest());
    }

    @Override
    protected String getTemplateCancelamento() {
        return "cancNFe.html";
    }

    @Override
    protected String getAssuntoEnvio(final EmailsCopiaME ecopia) {
        final boolean emit = MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.EMAIL_ASSUNTO_RAZAO_EMITENTE);
        final IMeEmail<? extends XmlObject> ime = ecopia.getME();
        // With number 500, series 1 and the setting true, this gives "NFe 500 - Série 1 - "
        // followed by the emitter's name.
        return "NFe " + ime.getNumeroNota() + " - Série " + ime.getSerie() + " - "
                + (emit ? ime.getRazaoSocialEmit() : ime.getRazaoSocialDest());
    }

    @Override
    protected String getTemplateEnvio() {
        return TemplateEmail.ENVIO_NFE.getTemplateHtml();
    }

    @Override
    protected Map<String, String> getTemplatePersonalizado(UCpfCnpj uCpfCnpj, EmailsCopiaME ecopia) {
        // Only the base of the CNPJ is used, without mask, together with the ENVIO_NFE code.
        return TemplateEmailUtil.obterTemplateEmail(TemplateEmail.ENVIO_NFE.getCodigo(),
                uCpfCnpj.getCnpjBase().getNoMask(), ecopia);
    }

    @Override
    protected String getTemplateRejeitado() {
        return "rejeicaoNFe.html";
    }

}
