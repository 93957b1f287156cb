/*
 * Common contract for each document carried by a distribution response: its XML, NSU, parties,
 * access key and type, plus a processing attempt count that the caller maintains.
 */
package br.com.zenmeren.mde.distdfe;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mde.XmlWrapper;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.UCpfCnpj;

public interface DocDist extends XmlWrapper {
  String getXmlText();

  Long getNSU();

  UCpfCnpj getDocEmitente();

  UCpfCnpj getDocInteressado();

  IChaveAcesso getChaveAcesso();

  TIPO_DOCUMENTO getTipoDocumento();

  void setQtdeTentativasProcessamento(Integer qtdeTentativasProcessamento);

  Integer getQtdeTentativasProcessamento();
}
