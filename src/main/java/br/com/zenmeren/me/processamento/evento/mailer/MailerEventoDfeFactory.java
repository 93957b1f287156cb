/*
 * Chooses the event mailer for a document model: each of the four handled models maps to its own
 * MailerEventoDfe subclass, obtained from FactoryUtil's factory rather than constructed here. Any
 * other model, or null, yields null, so callers must check the result before sending.
 */
package br.com.zenmeren.me.processamento.evento.mailer;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.processamento.evento.mailer.impl.MailerEventoCte;
import br.com.zenmeren.me.processamento.evento.mailer.impl.MailerEventoMdfe;
import br.com.zenmeren.me.processamento.evento.mailer.impl.MailerEventoNfce;
import br.com.zenmeren.me.processamento.evento.mailer.impl.MailerEventoNfe;

public final class MailerEventoDfeFactory {

    private MailerEventoDfeFactory() {
    }

    /**
     * Retorna a instancia do Mailer, conforme o modelo informado, nulo para modelos não
     * implementados.
     */
    public static MailerEventoDfe getMailer(final MODELO_ME modelo) {
        // Needed before the switch, because switching on a null enum throws NullPointerException.
        if (modelo == null) {
            return null;
        }

        switch (modelo) {
        case NFE:
            return FactoryUtil.getFactory().get(MailerEventoNfe.class);
        case CTE:
            return FactoryUtil.getFactory().get(MailerEventoCte.class);
        case NFCE:
            return FactoryUtil.getFactory().get(MailerEventoNfce.class);
        case MDFE:
            return FactoryUtil.getFactory().get(MailerEventoMdfe.class);
        default:
            return null;
        }
    }
}
