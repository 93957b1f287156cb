/*
 * Contract to read and write the contingency entry time and its justification; it declares the
 * same four methods as IInfoContingencia.
 */
package br.com.zenmeren.me;

import java.util.Date;

public interface IContingencia {
	 Date getDataHoraEntradaContingencia();
	 String getJustificativa();
	 void setDataHoraEntradaContingencia(Date dataHoraEntradaContingencia);
	 void setJustificativa(String justificativa);
}
