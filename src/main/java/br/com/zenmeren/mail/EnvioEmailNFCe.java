/*
 * Supplies the NFCe subject lines and template names for the EnvioEmailAbstractBase hooks. Both
 * subjects end with the emitter's or the recipient's company name, chosen by the
 * EMAIL_ASSUNTO_RAZAO_EMITENTE setting. That setting is read from MEConfig on every call. The
 * personalised template is looked up by the NFCe template code and the unmasked base CNPJ.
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

public class EnvioEmailNFCe extends EnvioEmailAbstractBase {

    @Override
    protected String getAssuntoCancelamento(final IMeEmail<? extends XmlObject> imeemail) {
        // When true, the subject uses the emitter name; otherwise it uses the recipient name.
        final boolean emit = MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.EMAIL_ASSUNTO_RAZAO_EMITENTE);
        // With number 10, series 3 and the setting false, this gives "Cancelamento Registrado -
        // NFCe 10 - Série 3 - " followed by the recipient's name.
        return "Cancelamento Registrado - NFCe " + imeemail.getNumeroNota() + " - Série " + imeemail.getSerie() + " - "
                + (emit ? imeemail.getRazaoSocialEmit() : imeemail.getRazaoSocialDest());
    }

    @Override
    protected String getTemplateCancelamento() {
        return "cancNFCe.html";
    }

    @Override
    protected String getAssuntoEnvio(final EmailsCopiaME ecopia) {
        final boolean emit = MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.EMAIL_ASSUNTO_RAZAO_EMITENTE);
        // Subject fields come from the electronic document held by the copy entry.
        final IMeEmail<? extends XmlObject> ime = ecopia.getME();
        return "NFCe " + ime.getNumeroNota() + " - Série " + ime.getSerie() + " - "
                + (emit ? ime.getRazaoSocialEmit() : ime.getRazaoSocialDest());
    }

    @Override
    protected String getTemplateEnvio() {
        return TemplateEmail.ENVIO_NFCE.getTemplateHtml();
    }

    @Override
    protected Map<String, String> getTemplatePersonalizado(UCpfCnpj uCpfCnpj, EmailsCopiaME ecopia) {
        // Only the base of the CNPJ is used, without mask, together with the ENVIO_NFCE code.
        return TemplateEmailUtil.obterTemplateEmail(TemplateEmail.ENVIO_NFCE.getCodigo(),
                uCpfCnpj.getCnpjBase().getNoMask(), ecopia);
    }

    @Override
    protected String getTemplateRejeitado() {
        return "rejeicaoNFCe.html";
    }

}
