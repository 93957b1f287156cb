/*
 * Distributed document variant that exposes its parsed ProcCanc entity.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.me.entidade.ProcCanc;

public interface ProcCancNFeDocDist extends ProcDocDist {
	ProcCanc getProcCanc();
}
