/*
 * Pairs a distribution request with its response and exposes both along with the combined XML,
 * whose root tag constants are defined here.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.mde.XmlWrapper;

public interface ProcDistDFe extends XmlWrapper {
  String TAG_PROC_ROOT = "procDistDFe";
  String TAG_PROC_ROOT_INICIO = "<" + TAG_PROC_ROOT + ">";
  String TAG_PROC_ROOT_FIM = "</" + TAG_PROC_ROOT + ">";

  String getXmlText();

  DistDFe getDistDFe();

  RetDistDFe getRetDistDFe();
}
