/*
 * Read-only view of a distribution request: its XML text, version, environment, ufAutor,
 * interested party and the two NSU values. The root tag constants let callers find or wrap the
 * distDFeInt element in raw text.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.XmlWrapper;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

public interface DistDFe extends XmlWrapper {
  String TAG_DIST_DFE_ROOT = "distDFeInt";
  String TAG_DIST_DFE_ROOT_INICIO = "<" + TAG_DIST_DFE_ROOT + ">";
  String TAG_DIST_DFE_ROOT_FIM = "</" + TAG_DIST_DFE_ROOT + ">";

  String getXmlText();

  VERSAO_ME getVersao();

  TIPO_AMBIENTE getTpAmb();

  UF getUfAutor();

  UCpfCnpj getCnpjInteressado();

  Long getDistNSU();

  Long getConsNSU();
}
