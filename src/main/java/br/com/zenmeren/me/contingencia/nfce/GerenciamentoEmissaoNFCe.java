/*
 * Process-wide singleton holding the current NFC-e emission mode, the time contingency was
 * activated, and a justification. When the mode or justification is unset, the getters fall back
 * to configuration. Fields are plain, neither volatile nor synchronized.
 */
package br.com.zenmeren.me.contingencia.nfce;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public final class GerenciamentoEmissaoNFCe {

	/**
	 * Created eagerly when the class loads; the private constructor prevents other instances.
	 */
	private static GerenciamentoEmissaoNFCe instance = new GerenciamentoEmissaoNFCe();

	/**
	 * Zero means unset, and getDateAcionamento then reports the current time.
	 */
	private long timestampAcionamento = 0L;
	private long timestampJustificativa = 0L;
	/**
	 * Null means use the configured TIPO_EMISSAO_ATIVO_NFCE; setting null again restores that
	 * fallback.
	 */
	private TIPO_EMISSAO tipoEmissaoNFCe = null;
	private String justificativa;

	public static GerenciamentoEmissaoNFCe getInstance() {
		return instance;
	}

	private GerenciamentoEmissaoNFCe() {
	}

	public long getTimestampAcionamento() {
		return timestampAcionamento;
	}

	public Date getDateAcionamento() {
		if (timestampAcionamento == 0) {
			return new Date();
		}
		return new Date(timestampAcionamento);
	}

	public void setTimestampAcionamento(long timestampAcionamento) {
		this.timestampAcionamento = timestampAcionamento;
	}

	public long getTimestampJustificativa() {
		return timestampJustificativa;
	}

	public void setTimestampJustificativa(long timestampJustificativa) {
		this.timestampJustificativa = timestampJustificativa;
	}

	public TIPO_EMISSAO getTipoEmissaoNFCe() {
		if (this.tipoEmissaoNFCe == null) {
			// Reads configuration on every call while unset, without caching the result.
			return TIPO_EMISSAO.fromValue(ConfigFactoryDelegate.getInstance().getInt(MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE),
					MODELO_ME.NFCE);
		}
		return tipoEmissaoNFCe;
	}

	public void setTipoEmissaoNFCe(TIPO_EMISSAO tipoEmissaoNFCe) {
		this.tipoEmissaoNFCe = tipoEmissaoNFCe;
	}

	public String getJustificativa() {
		// isEmpty covers null and "", which fall back to the configured justification; a
		// whitespace-only value is returned as is.
		if (StringUtils.isEmpty(this.justificativa)) {
			return ConfigFactoryDelegate.getInstance()
					.getString(MEConfig.ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA);
		}
		return this.justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

}
