/*
 * Adapts the shared e-mail sending engine to NFC-e messages using the NF-e e-mail adapter and the
 * NF-e XML type; it differs from the NF-e wrapper only in building EnvioEmailNFCe as the sender.
 * The receipt-query return comes from the version's procedure builder.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlFactory;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.util.procbuilder.ProcBuilderFactory;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.nfe1_10.entidade.xbean.ENFeEmailXbeanAdapter;

import org.apache.xmlbeans.XmlObject;

public class MotorEnvioEmailWrapperNfce extends MotorEnvioEmailWrapperBase {
    public MotorEnvioEmailWrapperNfce() {
        super(new EnvioEmailNFCe());
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmail(EMensagemEletronicaPojo eme) {
        // The message XML must be a MensagemEletronicaXmlNfe or the cast throws
        // ClassCastException.
        return (IMeEmail) new ENFeEmailXbeanAdapter((MensagemEletronicaXmlNfe) eme.getMeXml(), eme.getXmlConteudoCustomizado());
    }

    @Override
    protected RetConsReci montarRetConsReci(EMensagemEletronicaPojo eme) {
        return MensagemEletronicaXmlFactory.newRetConsReci(ProcBuilderFactory.getProcBuilder(eme.getVersaoMe()).montarRetConsReci(eme));
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmailCanc(EMensagemEletronicaPojo eme) {
         // Also passes the current lote's cancellation XML, so the lote must be present.
         return (IMeEmail) new ENFeEmailXbeanAdapter((MensagemEletronicaXmlNfe) eme.getMeXml(), eme.getXmlConteudoCustomizado(), eme.getLoteMeVigente().getXmlCancelamentoString());
    }
}
