/*
 * Distributed document variant that exposes its parsed ProcEventoDFe entity.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;

public interface ProcEventoDFeDocDist extends ProcDocDist {
  ProcEventoDFe getProcEventoDFe();
}
