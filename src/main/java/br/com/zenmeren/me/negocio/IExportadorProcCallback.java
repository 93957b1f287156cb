package br.com.zenmeren.me.negocio;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;

/**
 * Procedimento a ser executado a cada nota exportada pelos @see ( {@link IExportadorXmlProc}).
 */
public interface IExportadorProcCallback {

  /**
   * Called once for each exported document with its access key, the resulting status and a
   * message.
   */
  void exportar(String chaveAcesso, ELoteMensagemEletronicaPojo.STATUS_ME status, String mensagem);
}
