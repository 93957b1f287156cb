/*
 * Resumo variant for an NFe that adds xNome, IE, dhEmi, tpNF, vNF, digVal and cSitNFe accessors, a
 * STATUS_DOCUMENTO, and a flag telling whether the destinatario is known.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;

import java.util.Date;

public interface ResumoNFeDocDist extends ResumoDocDist {
  String getXNome();

  String getIE();

  Date getDhEmi();

  Integer getTpNF();

  Double getVNF();

  String getDigVal();

  ELoteMensagemEletronicaPojo.STATUS_ME getCSitNFe();

  STATUS_DOCUMENTO getStatusDocumento();

  boolean isDestinatarioConhecido();
}
