/*
 * Holds a request to email copies for one or more access keys. It carries the environment, the
 * keys, the recipients, flags for sending the DAME and a boleto, and a Mensagem kept as cStat.
 * Both Processavel methods look only at the first key.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.ArrayUtils;

public class EEmailCopiaMEProcessavel implements Processavel {

    private static final long serialVersionUID = -2688024581138768909L;
    private TIPO_AMBIENTE ambiente;
    private ChaveAcesso[] chavesAcesso;
    private String[] destinatarios;
    private boolean enviarDame;
    private boolean enviarBoleto;
    private Mensagem cStat;

    public TIPO_AMBIENTE getAmbiente() {
        return ambiente;
    }

    public void setAmbiente(TIPO_AMBIENTE ambiente) {
        this.ambiente = ambiente;
    }

    @Override
    public String getIdentificacao() {
        // Needs chavesAcesso to be non-null and non-empty: a null array throws
        // NullPointerException and an empty one throws ArrayIndexOutOfBoundsException. Recipients
        // print as {a,b}, or {} when null. Neither the boleto flag nor the environment appears in
        // the text.
        return String.format("(emailCopia: ME=%s; destinatarios=%s;" + "enviarDame=%s", getChavesAcesso()[0].getNoMask(), ArrayUtils.toString(getDestinatarios()), isEnviarDame());
    }

    @Override
    public UCpfCnpj getUnidade() {
        // Guards against a null or empty key array by returning null. Otherwise it returns the
        // issuer CNPJ of the first key.
        return (chavesAcesso == null || chavesAcesso.length <= 0) ? null : chavesAcesso[0].getCnpjEmitente();
    }

    public String[] getDestinatarios() {
        return destinatarios;
    }

    public boolean isEnviarDame() {
        return enviarDame;
    }

    public boolean isEnviarBoleto() {
        return enviarBoleto;
    }

    public void setDestinatarios(String[] destinatarios) {
        this.destinatarios = destinatarios;
    }

    public void setEnviarDame(boolean enviarDame) {
        this.enviarDame = enviarDame;
    }

    public void setEnviarBoleto(boolean enviarBoleto) {
        this.enviarBoleto = enviarBoleto;
    }

    public Mensagem getCStat() {
        return cStat;
    }

    public void setCStat(Mensagem stat) {
        this.cStat = stat;
    }

    public ChaveAcesso[] getChavesAcesso() {
        return chavesAcesso;
    }

    public void setChavesAcesso(ChaveAcesso[] chavesAcesso) {
        this.chavesAcesso = chavesAcesso;
    }

}
