/*
 * Produces INI text replies for e-mail copy requests as CRLF key=value lines. A failed raw message
 * is reported from its validation exception, and a processed envelope from the e-mail's status.
 * The reply name comes from the shared INI naming helper, and recognition follows the INI e-mail
 * converter.
 */
package br.com.zenmeren.me.retorno.ini;

import br.com.zenmeren.me.entidade.EEmailCopiaMEProcessavel;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.ini.ConversorEnvioEmailIniXml;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaEnvioEmailXmlOobj;
import br.com.zenmeren.mensagem.Mensagem;

public class GeradorRespostaEnvioEmailIni
    extends GeradorRespostaEnvioEmailXmlOobj
{
    protected String gerarRespostaCruaString(EMensagemCrua msg)
    {
        // Expects the message to carry a ValidacaoException. The Mensagem line joins the status
        // description and the exception text with ": ".
        ValidacaoException ve = msg.getException();
        Mensagem cstat = ve.getMensagem();
        StringBuilder sb = new StringBuilder();
        sb.append("Resultado="); sb.append(cstat.getCodigoString());
        sb.append("\r\nMensagem="); sb.append(cstat.getDescricao());
        sb.append(": "); sb.append(ve.getMessage());
        return sb.toString();
    }

    protected String gerarRespostaString(EEnvelopeEmailCopia env)
    {
        EEmailCopiaMEProcessavel email = env.getEmailCopia();
        Mensagem cstat = email.getCStat();
        String xStat = cstat.getCodigoString();
        // When the status counts as an Oobj e-mail success, the reported code becomes the fixed
        // value 4014, while the description still comes from the original status.
        if (cstat.isEnvioEmailSucessoOobj())
        	xStat = "4014";
        StringBuilder sb = new StringBuilder();
        sb.append("Resultado="); sb.append(xStat);
        sb.append("\r\nMensagem="); sb.append(cstat.getDescricao());
        return sb.toString();
    }

    protected String getNomeArquivoRetorno(EMensagemCrua env)
    {
        return GeradorRespostaCruaIni.getNomeArqRetorno(env);
    }

    public boolean reconhece(EMensagemCrua msg)
    {
		return ConversorEnvioEmailIniXml.s_reconhece(msg);
    }
}
