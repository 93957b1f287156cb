/*
 * Exposes a proc's status, receipt time, protocol number, application version, reason and XML;
 * status is set from a String.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public interface ProcInut {

	Mensagem getCStat();

	void setCStat(String cStat);

	Date getDhRecbto();

	Long getNProt();

	String getVerAplic();

	String getXMotivo();

	String getXmlProc();

}
