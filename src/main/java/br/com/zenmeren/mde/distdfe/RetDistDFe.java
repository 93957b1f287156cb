/*
 * Read-only view of a distribution response: its XML, interested party, version, environment,
 * cStat message, dhResp, ultNSU, maxNSU and the DocDist list it carried. isConsultarNovamente
 * tells the caller whether to query again, and the root tag constants locate retDistDFeInt in raw
 * text.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.XmlWrapper;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;
import java.util.List;

public interface RetDistDFe extends XmlWrapper {
  String TAG_RETDIST_DFE_ROOT = "retDistDFeInt";
  String TAG_RETDIST_DFE_ROOT_INICIO = "<" + TAG_RETDIST_DFE_ROOT + ">";
  String TAG_RETDIST_DFE_ROOT_FIM = "</" + TAG_RETDIST_DFE_ROOT + ">";

  String getXmlText();

  UCpfCnpj getCnpjInteressado();

  VERSAO_ME getVersaoME();

  TIPO_AMBIENTE getTpAmb();

  Mensagem getCStat();

  Date getDhResp();

  Long getUltNSU();

  Long getMaxNSU();

  List<DocDist> getDocs();

  boolean isConsultarNovamente();
}
