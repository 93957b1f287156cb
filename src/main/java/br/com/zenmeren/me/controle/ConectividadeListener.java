/*
 * Callback that receives the previous and the new STATUS_CONEXAO on each connectivity status
 * change.
 */
package br.com.zenmeren.me.controle;

public interface ConectividadeListener {
	public void statusChange(MonitorConectividadeDaemon.STATUS_CONEXAO status_anterior, MonitorConectividadeDaemon.STATUS_CONEXAO status_novo);

}
