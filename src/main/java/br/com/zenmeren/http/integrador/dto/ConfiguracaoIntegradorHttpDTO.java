/*
 * Holds the parameters of an HTTP integration request. Two getters fall back to defaults: the
 * emitter CPF/CNPJ falls back to the one branch configured in MTPConfig, and idPDV falls back to
 * "1" when it is blank.
 */
package br.com.zenmeren.http.integrador.dto;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;

public class ConfiguracaoIntegradorHttpDTO {

	private static final String ID_PDV_DEFAULT = "1";
	private String emitCpfCnpj;
	private String serie;
	private String idPDV;
	private String integracao;
	private String vendaId;
	private String modelo;

	public String getEmitCpfCnpj() {
		// A blank or null value counts as absent and triggers the configured-branch lookup.
		if (StringUtils.isNotBlank(emitCpfCnpj)) {
			return emitCpfCnpj;
		}
		return getCNPJFilialPadrao();
	}

	/**
	 * Fails with IllegalArgumentException when no branch is configured or when more than one is,
	 * because a default can only be chosen when exactly one branch exists.
	 */
	private String getCNPJFilialPadrao() throws IllegalArgumentException {
		@SuppressWarnings("deprecation")
		UCpfCnpj[] filiais = MTPConfig.getFiliais();
		if (filiais == null || filiais.length == 0) {
			throw new IllegalArgumentException("Nenhuma filial configurada.");
		}
		if (filiais.length > 1) {
			throw new IllegalArgumentException("Mais de uma filial configurada no DF-e Client, nao posso asumir uma como default, forneca o parametro 'emitCpfCnpj'.");
		}
		return filiais[0].getCpfCnpj();
	}

	/**
	 * Goes through getEmitCpfCnpj, so it uses the same fallback and can throw the same
	 * IllegalArgumentException.
	 */
	public UCpfCnpj getEmitCpfCnpjType() {
		return new UCpfCnpj(getEmitCpfCnpj());
	}

	public void setEmitCpfCnpj(String emitCpfCnpj) {
		this.emitCpfCnpj = emitCpfCnpj;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getIntegracao() {
		return integracao;
	}

	public void setIntegracao(String integracao) {
		this.integracao = integracao;
	}

	public String getIdPDV() {
		// A blank idPDV, such as "  ", is treated like null and returns ID_PDV_DEFAULT.
		if (StringUtils.isNotBlank(idPDV)) {
			return idPDV;
		}
		return ID_PDV_DEFAULT;
	}

	public void setIdPDV(String idPDV) {
		this.idPDV = idPDV;
	}

	public String getVendaId() {
		return vendaId;
	}

	public void setVendaId(String vendaId) {
		this.vendaId = vendaId;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;

	}
}
