/*
 * Narrows getProcDFe covariantly, so callers get a ProcNFe without casting.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.me.entidade.ProcNFe;

public interface ProcNFeDocDist extends ProcDFeDocDist {
  @Override
  ProcNFe getProcDFe();
}
