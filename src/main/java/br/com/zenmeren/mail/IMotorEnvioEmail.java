package br.com.zenmeren.mail;

import br.com.zenmeren.dfeholder.enums.TipoEnvioEmail;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.email.OrigemEnvioEmail;

import org.apache.xmlbeans.XmlObject;

/**
 * Contract for sending document emails. The Boolean parameters are boxed, so callers may pass
 * null, and how null is treated depends on the implementation. For anexarPdf the javadoc wording
 * and the parameter name point opposite ways, so the implementation decides what true does. There
 * are three enviarEmails overloads: the first takes only the message, the receipt-query return and
 * the PDF flag; the second adds explicit recipients, XML attachment, the send type and a copy to
 * the logged-in user; the third adds a resend flag on top of the second. There are also two
 * cancellation methods: enviarEmailCancelamento takes an EMensagemEletronicaPojo, while
 * enviarEmailCancelada takes any IMeEmail together with explicit recipients. Every method takes an
 * origem, which records where the send came from.
 */
public interface IMotorEnvioEmail {

    /**
     * Dispara um email para o cliente.
     * 
     * @param mensagem
     *            Mensagem eletronica
     * @param retConsReci
     *            Modelo de dados para retorno do consRecibo
     * @param anexarPdf
     *            Define se o email deve ser gerado com o link para download do pdf
     *            (true) ou anexar o pdf (false)
     * @param origem
     *            Origem do envio do email
     * @see RetConsReci
     */
    public abstract void enviarEmails(EMensagemEletronicaPojo mensagem, RetConsReci retConsReci, Boolean anexarPdf,
            OrigemEnvioEmail origem);

    /**
     * Dispara um email para o cliente.
     * 
     * @param eMensagem
     *            dfe's para emissao do email
     * @param destinatarios
     *            recebedores da mensagem
     * @param anexarXml
     *            Define se o xml deve ser anexado ao email
     * @param anexarPdf
     *            Define se o email deve ser gerado com o link para download do pdf
     *            (true) ou anexar o pdf (false)
     * @param tipoEnvio
     *            tipo de envio do email
     * @param enviarCopia
     *            Se envia copia do email ao usuario logado
     * @param origem
     *            Origem do envio do email
     * @see EMensagemEletronicaPojo
     */
    public abstract void enviarEmails(EMensagemEletronicaPojo eMensagem, String[] destinatarios, Boolean anexarXml,
            Boolean anexarPdf, TipoEnvioEmail tipoEnvio, Boolean enviarCopia, OrigemEnvioEmail origem);

    /**
     * Disparo do email de cancelamento.
     * 
     * @param eMensagem
     *            Mensagem eletronica
     * @param anexarPdf
     *            Define se o email deve ser gerado com o link para download do pdf
     *            (true) ou anexar o pdf (false)
     * @param origem
     *            Origem do envio do email
     * @see EMensagemEletronicaPojo
     */
    public abstract void enviarEmailCancelamento(EMensagemEletronicaPojo eMensagem, Boolean anexarPdf,
            OrigemEnvioEmail origem);

    /**
     * Disparo do email de documento cancelado.
     * 
     * @param mensagem
     *            mensagem eletronica
     * @param destinatarios
     *            Recebedores da mensagem.
     * @param enviarCopia
     *            Se envia copia do email ao usuario logado
     * @param origem
     *            Origem do envio do email
     */
    public abstract void enviarEmailCancelada(IMeEmail<? extends XmlObject> mensagem, String[] destinatarios,
            Boolean enviarCopia, OrigemEnvioEmail origem);

    /**
     * Dispara um email para o cliente.
     * 
     * @param eMensagem
     *            dfe's para emissao do email
     * @param destinatarios
     *            recebedores da mensagem
     * @param anexarXml
     *            Define se o xml deve ser anexado ao email
     * @param anexarPdf
     *            Define se o email deve ser gerado com o link para download do pdf
     *            (true) ou anexar o pdf (false)
     * @param tipoEnvio
     *            tipo de envio do email
     * @param enviarCopia
     *            Se envia copia do email ao usuario logado
     * @param reenviar
     *            Se trata-se de um reenvio do email
     * @param origem
     *            Origem do envio do email
     * @see EMensagemEletronicaPojo
     */
    public abstract void enviarEmails(EMensagemEletronicaPojo eMensagem, String[] destinatarios, Boolean anexarXml,
            Boolean anexarPdf, TipoEnvioEmail tipoEnvio, Boolean enviarCopia, Boolean reenviar,
            OrigemEnvioEmail origem);

}
