/*
 * Adapts the shared e-mail sending engine to CT-e messages: the constructor chooses the sender,
 * and the overrides wrap the message XML in the CT-e e-mail adapter and build the receipt-query
 * return with the procedure builder for the message's version. Sending resolves two copy-address
 * sets, the recipient's and then the tomador's, and passes each to the base handling in that
 * order.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.cte3_00.entidade.xbean.ECTeEmailXbeanAdapter;
import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlFactory;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.util.procbuilder.ProcBuilderFactory;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.xmlbeans.XmlObject;

public class MotorEnvioEmailWrapperCte extends MotorEnvioEmailWrapperBase {
    public MotorEnvioEmailWrapperCte() {
        // The default sender is EnvioEmailCTe; the second constructor lets a caller supply another
        // one.
        super(new EnvioEmailCTe());
    }

    public MotorEnvioEmailWrapperCte(EnvioEmailAbstractBase envioEmailBase) {
        super(envioEmailBase);
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmail(EMensagemEletronicaPojo eme) {
        // The message XML must be a MensagemEletronicaXmlCte or the cast throws
        // ClassCastException; the raw IMeEmail cast makes the adapter fit the generic return type.
        return (IMeEmail)new ECTeEmailXbeanAdapter((MensagemEletronicaXmlCte) eme.getMeXml(), eme.getXmlConteudoCustomizado());
    }

    @Override
    protected RetConsReci montarRetConsReci(EMensagemEletronicaPojo eme) {
        return MensagemEletronicaXmlFactory.newRetConsReci(ProcBuilderFactory.getProcBuilder(eme.getVersaoMe()).montarRetConsReci(eme));
    }

    @Override
    protected IMeEmail<XmlObject> getMeEmailCanc(EMensagemEletronicaPojo eme) {
        // Builds the same adapter as getMeEmail plus the cancellation XML of the current lote, so
        // the message must have a current lote.
        return (IMeEmail) new ECTeEmailXbeanAdapter((MensagemEletronicaXmlCte) eme.getMeXml(), eme.getXmlConteudoCustomizado(), eme.getLoteMeVigente().getXmlCancelamentoString());
    }

    @Override
    public void enviarEmails(EMensagemEletronicaPojo eme, RetConsReci ret, String[] emailsCopia, Boolean enviarDanfe, Boolean enviarBoleto, TipoEnvioEmail tipoEnvioEmail, Boolean enviarDacce, Boolean isEnvioAutomatico, OrigemEnvioEmail origemEnvioEmail) {
        // A null enviarDanfe or enviarBoleto becomes false here, because getEmailsCopiaTomador
        // takes primitive booleans and would throw NullPointerException on unboxing.
        EmailsCopiaME eCopiaDestinatario = getEmailsCopia(eme, emailsCopia, enviarDanfe == null ? Boolean.FALSE : enviarDanfe, enviarBoleto == null ? Boolean.FALSE : enviarBoleto);
        EmailsCopiaME eCopiaTomador = getEmailsCopiaTomador(eme, emailsCopia, enviarDanfe == null ? Boolean.FALSE : enviarDanfe, enviarBoleto == null ? Boolean.FALSE : enviarBoleto);
        // Both calls receive the original enviarBoleto, which may still be null.
        tratarEmailsCopia(eCopiaDestinatario, eme, ret, enviarBoleto, tipoEnvioEmail, isEnvioAutomatico, origemEnvioEmail, enviarDacce);
        tratarEmailsCopia(eCopiaTomador, eme, ret, enviarBoleto, tipoEnvioEmail, isEnvioAutomatico, origemEnvioEmail, enviarDacce);
    }

    private EmailsCopiaME getEmailsCopiaTomador(EMensagemEletronicaPojo eme, String[] emailsCopia, boolean enviarDanfe, boolean enviarBoleto) {
        EmailsCopiaME ecopia;
        IMeEmail<? extends XmlObject> meEmail = getMeEmail(eme);
        // A null or zero-length emailsCopia means no explicit addresses were given, so the copies
        // are extracted from the XML, keyed by the tomador's document.
        if (ArrayUtils.isEmpty(emailsCopia)) {
            ecopia = extrairEmailsCopia(getDocumentoTransportador(meEmail), meEmail, true);
        } else {
            ecopia = gerarEmailsCopia(meEmail, emailsCopia, enviarDanfe, enviarBoleto);
        }
        return ecopia;
    }

    private String getDocumentoTransportador(IMeEmail<? extends XmlObject> meEmail) {
        // A tomador CPF takes priority; only when it is null is the CNPJ base used, so
        // getCnpjTomador must then be non-null.
        UCpfCnpj cpfTomador = meEmail.getCpfTomador();
        if (cpfTomador != null) {
            return cpfTomador.getNoMask();
        } else {
            return meEmail.getCnpjTomador().getCnpjBase().getNoMask();
        }
    }
}
