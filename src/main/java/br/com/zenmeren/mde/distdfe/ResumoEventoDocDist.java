/*
 * Resumo variant for events, adding cOrgao, dhEvento, tpEvento, nSeqEvento and descEvento
 * accessors.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.util.UF;

import java.util.Date;

public interface ResumoEventoDocDist extends ResumoDocDist {
  UF getCOrgao();

  Date getDhEvento();

  TIPO_EVENTO_DFE getTpEvento();

  Integer getNSeqEvento();

  String getDescEvento();
}
