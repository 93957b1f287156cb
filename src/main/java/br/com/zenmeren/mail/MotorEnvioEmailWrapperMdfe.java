/*
 * Adapts the shared e-mail sending engine to MDF-e messages: EnvioEmailMDFe is the sender, the
 * message XML is wrapped in the MDF-e e-mail adapter, and the receipt-query return comes from the
 * version's procedure builder. Sending keeps the base class flow.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.mdfe_1_00.entidade.xbean.EMDFeEmailXbeanAdapter;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlFactory;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlMdfe;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.util.procbuilder.ProcBuilderFactory;
import br.com.zenmeren.nfe.entidade.IMeEmail;

import org.apache.xmlbeans.XmlObject;

public class MotorEnvioEmailWrapperMdfe extends MotorEnvioEmailWrapperBase {
    public MotorEnvioEmailWrapperMdfe() {
        super(new EnvioEmailMDFe());
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmail(EMensagemEletronicaPojo eme) {
        // Throws ClassCastException unless the message XML is a MensagemEletronicaXmlMdfe.
        return (IMeEmail) new EMDFeEmailXbeanAdapter((MensagemEletronicaXmlMdfe) eme.getMeXml(), eme.getXmlConteudoCustomizado());
    }

    @Override
    protected RetConsReci montarRetConsReci(EMensagemEletronicaPojo eme) {
        return MensagemEletronicaXmlFactory.newRetConsReci(ProcBuilderFactory.getProcBuilder(eme.getVersaoMe()).montarRetConsReci(eme));
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmailCanc(EMensagemEletronicaPojo eme) {
        // Also passes the current lote's cancellation XML, so the lote must be present.
        return (IMeEmail) new EMDFeEmailXbeanAdapter((MensagemEletronicaXmlMdfe) eme.getMeXml(), eme.getXmlConteudoCustomizado(), eme.getLoteMeVigente().getXmlCancelamentoString());
    }
}
