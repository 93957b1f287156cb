/*
 * The base type for SAT messages sent for processing, holding a session number and a CFe. Its
 * identification is the name from the message metadata, which the subclasses prefix. Static checks
 * classify XML text by tag.
 */
package br.com.zenmeren.me.entidade.envelope.sat;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.model.entidades.cfe.CFe;

import org.apache.commons.collections4.CollectionUtils;

public abstract class EEnvelopeSat extends EMensagemProcessavel {

	private static final long serialVersionUID = 1L;

	/**
	 * These are plain substring checks, so any text containing a closing CFe tag counts as a send,
	 * wherever the tag appears.
	 */
	public static boolean isEnvio(final String xml) {
		return xml.contains("</CFe>");
	}

	public static boolean isCancelamento(final String xml) {
		return xml.contains("<CFeCanc");
	}

	private Integer numeroSessao;
	private CFe cfe;

	public CFe getCfe() {
		return cfe;
	}

	public void setCfe(final CFe cfe) {
		this.cfe = cfe;
	}

	public String getIdentificacao() {
		return String.format("%s", getMetaMensagem().getNome());
	}

	public Integer getNumeroSessao() {
		return numeroSessao;
	}

	public void setNumeroSessao(final Integer numeroSessao) {
		this.numeroSessao = numeroSessao;
	}

	public boolean temPagamentoViaCartao() {
		if (cfe != null) {
			return CollectionUtils.isNotEmpty(cfe.getPagamentosCartao());
		} else {
			return false;
		}
	}
}
