/*
 * Adapts the shared e-mail sending engine to NF-e messages: EnvioEmailNFe sends, the NF-e e-mail
 * adapter wraps the message XML, and the version's procedure builder produces the receipt-query
 * return. Sending keeps the base class flow.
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

public class MotorEnvioEmailWrapperNfe extends MotorEnvioEmailWrapperBase {
    public MotorEnvioEmailWrapperNfe() {
        super(new EnvioEmailNFe());
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmail(EMensagemEletronicaPojo eme) {
        // Throws ClassCastException unless the message XML is a MensagemEletronicaXmlNfe.
        return (IMeEmail) new ENFeEmailXbeanAdapter((MensagemEletronicaXmlNfe) eme.getMeXml(), eme.getXmlConteudoCustomizado());
    }

    @Override
    protected RetConsReci montarRetConsReci(EMensagemEletronicaPojo eme) {
        return MensagemEletronicaXmlFactory.newRetConsReci(ProcBuilderFactory.getProcBuilder(eme.getVersaoMe()).montarRetConsReci(eme));
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmailCanc(EMensagemEletronicaPojo eme) {
         // The cancellation variant also passes the current lote's cancellation XML, so the lote
         // must be present.
         return (IMeEmail) new ENFeEmailXbeanAdapter((MensagemEletronicaXmlNfe) eme.getMeXml(), eme.getXmlConteudoCustomizado(), eme.getLoteMeVigente().getXmlCancelamentoString());
    }
}
