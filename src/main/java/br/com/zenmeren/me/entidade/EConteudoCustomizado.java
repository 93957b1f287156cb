/*
 * Builds and holds a conteudoCustomizado XML fragment that asks for an email copy to be sent to a
 * list of addresses. The fragment can also be replaced directly through the setter.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.util.Texto;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EConteudoCustomizado {

    private String xmlCustom;

    private static Logger log = Logger.getLogger(EConteudoCustomizado.class);

    public boolean addEmail(String email) {
        return addEmailComModelo(email, null);
    }

    public boolean addEmailComModelo(String email, MODELO_ME modelo) {
        // Validation runs on the whole trimmed string. A blank or invalid address returns false
        // and leaves any earlier fragment untouched.
        if (StringUtils.isBlank(email) || !Texto.validarEmail(email.trim()))
            return false;
        StringBuilder sb = new StringBuilder(256);
        String separadorEmail = ",";
        // A failing list check is only logged at debug level and does not reject the input. The
        // untrimmed text is inserted into the fragment as is.
        if (!Texto.validarListaEmails(email, separadorEmail)) {
            log.debug("Um dos emails informados na lista é inválido ou nao foi utilizado o separador '" + separadorEmail + "': " + email);
        }

        // A CTe modelo gets the cte namespace and enviarDacte. A null or NFe modelo gets the nfe
        // namespace with enviarDanfe and enviarBoleto. Any other modelo leaves the builder empty,
        // so the fragment becomes an empty string while true is still returned.
        if (modelo != null && !modelo.isNfe()) {
            if (modelo.isCte()) {
                sb.append("<conteudoCustomizado><emailCopia xmlns=\"http://www.zenmeren.com.br/cte\"><listaEmails>").append(email).append("</listaEmails>");
                sb.append("<enviarDacte/>");
                sb.append("</emailCopia></conteudoCustomizado>");
            }
        } else { // NFe ou modelo nao informado
            sb.append("<conteudoCustomizado><emailCopia xmlns=\"http://www.zenmeren.com.br/nfe\"><listaEmails>").append(email).append("</listaEmails>");
            sb.append("<enviarDanfe/>");
            sb.append("<enviarBoleto/>");
            sb.append("</emailCopia></conteudoCustomizado>");
        }
        // Each successful call replaces the previous fragment rather than adding to it.
        xmlCustom = sb.toString();
        return true;
    }

    public void addBoleto(EBoleto ebol) {
        throw new NotImplementedException("");
    }

    public String getXmlConteudoCustomizado() {
        return xmlCustom;
    }

    public void setXmlConteudoCustomizado(String xmlCustom) {
        this.xmlCustom = xmlCustom;
    }

}
