/*
 * Plain serializable holder that is filled through its setters and read through its getters. Each
 * field stays null until it is set, and no value is checked or converted here.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.mensagem.Mensagem;

import java.io.Serializable;
import java.util.Date;

/**
 * Retorno do cancelamento de um documento (ECancelamento): situacao, versao do aplicativo da
 * SEFAZ, protocolo e data do cancelamento.
 */
public class ERetCanc implements Serializable {

	private static final long serialVersionUID = -2905413925622711950L;

	/**
	 * The status is kept as a Mensagem object, not as a raw status code.
	 */
	private Mensagem cStat;
	private String verAplic;
	/**
	 * The protocol number is a boxed Long, so it stays null when the return carries no protocol.
	 */
	private Long nProt;
	private Date dhCancelamento;

	public Mensagem getCStat() {
		return cStat;
	}

	public void setCStat(Mensagem cStat) {
		this.cStat = cStat;
	}

	public String getVerAplic() {
		return verAplic;
	}

	public void setVerAplic(String verAplic) {
		this.verAplic = verAplic;
	}

	public Long getNProt() {
		return nProt;
	}

	public void setNProt(Long nProt) {
		this.nProt = nProt;
	}

	public Date getDhCancelamento() {
		return dhCancelamento;
	}

	public void setDhCancelamento(Date dhCancelamento) {
		this.dhCancelamento = dhCancelamento;
	}
}
