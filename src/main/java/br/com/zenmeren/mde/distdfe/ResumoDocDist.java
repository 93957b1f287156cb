/*
 * Adds version, dhRecbto and nProt accessors shared by the Resumo document variants.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.util.Date;

public interface ResumoDocDist extends DocDist {
  VERSAO_ME getVersao();

  Date getDhRecbto();

  String getNProt();
}
