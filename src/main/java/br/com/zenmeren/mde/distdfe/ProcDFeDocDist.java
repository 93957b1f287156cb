/*
 * Distributed document variant exposing its parsed ProcDFe entity and a STATUS_DOCUMENTO.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.me.entidade.ProcDFe;

public interface ProcDFeDocDist extends ProcDocDist {
  ProcDFe getProcDFe();

  STATUS_DOCUMENTO getStatusDocumento();
}
