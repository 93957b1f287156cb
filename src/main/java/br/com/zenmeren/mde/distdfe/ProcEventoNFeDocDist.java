/*
 * Extends the event variant with an accessor typed as ProcEventoNFe.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.me.entidade.evento.ProcEventoNFe;

public interface ProcEventoNFeDocDist extends ProcEventoDFeDocDist {
  ProcEventoNFe getProcEvento();
}
