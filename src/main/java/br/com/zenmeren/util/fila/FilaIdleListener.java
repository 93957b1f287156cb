package br.com.zenmeren.util.fila;

/**
 * Avisado pelo {@link FilaIdleManager} quando o sistema fica ocioso ou volta a ter atividade.
 */
public interface FilaIdleListener
{
	/**
	 * Called only when the state changes, from the timer thread or from the thread that registers
	 * activity.
	 */
	void setIdle(boolean idle);
}
