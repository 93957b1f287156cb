/*
 * Mutable holder for a notification: a title, a message text, a severity level and a connection
 * status from the connectivity monitor daemon. The setters do no validation, so each field stays
 * null until it is set.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;

public class ENotificacao
{
    public static enum NIVEL
    {
        INFORMACAO,

        ALERTA,

        ERRO
    }

    private String titulo;

    private NIVEL nivel;

    private String mensagem;

    /**
     * Connection status carried along with the notification; null unless setNovoStatus was called.
     */
    private MonitorConectividadeDaemon.STATUS_CONEXAO novoStatus;

    public String getTitulo ()
    {
        return titulo;
    }

    public void setTitulo (
        String titulo)
    {
        this.titulo = titulo;
    }

    public NIVEL getNivel ()
    {
        return nivel;
    }

    public String getMensagem ()
    {
        return mensagem;
    }

    public void setNivel (
        NIVEL nivel)
    {
        this.nivel = nivel;
    }

    public void setMensagem (
        String mensagem)
    {
        this.mensagem = mensagem;
    }

    public MonitorConectividadeDaemon.STATUS_CONEXAO getNovoStatus ()
    {
        return novoStatus;
    }

    public void setNovoStatus (
        MonitorConectividadeDaemon.STATUS_CONEXAO novoStatus)
    {
        this.novoStatus = novoStatus;
    }

}
