/*
 * Describes a protocol: environment, application version, access-key wrapper, receipt time,
 * number, digest value and status with reason and message texts.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public interface Prot {

	TIPO_AMBIENTE getAmbiente();

	String getVersaoAplicativoSefaz();

	/**
	 * Wrapper da chave de acesso
	 */
	IChaveAcesso getChaveAcesso();

	/**
	 * DataHora de recebimento
	 */
	Date getDhRecebimento();

	/**
	 * Número de protocolo
	 */
	Long getNProt();

	/**
	 * DigestValue
	 */
	String getDigestValue();

	/**
	 * Status do protocolo
	 */
	Mensagem getCStat();

	String getXMotivo();

	/**
	 * Only reason, status, digest, protocol number and receipt time have setters; environment,
	 * application version and access key are read-only here.
	 */
	void setXMotivo(String xMotivo);

	void setCStat(Mensagem cStat);

	void setDigestValue(String digestValue);

	void setNProt(Long nProt);

	void setDhRecebimento(Date dhRecebimento);

	String getCStatString();

	String getXmsg();

	String getCmsg();

}
