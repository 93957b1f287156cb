/*
 * Contract to get and set the contingency entry date and justification; it has the same methods as
 * IContingencia.
 */
package br.com.zenmeren.me;

import java.util.Date;

public interface IInfoContingencia {
	Date getDataHoraEntradaContingencia();

	String getJustificativa();

	void setDataHoraEntradaContingencia(Date dataHoraEntradaContingencia);

	void setJustificativa(String justificativa);
}
