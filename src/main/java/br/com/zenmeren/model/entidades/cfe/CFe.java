package br.com.zenmeren.model.entidades.cfe;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;

import java.io.Serializable;

/**
 * Cupom fiscal eletronico (CF-e SAT): chave de acesso e tipo de emissao.
 */
public class CFe implements Serializable {

	private static final long serialVersionUID = -3204785046253712113L;

	private String chaveAcesso;
	private Integer tipoEmissao;

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public Integer getTipoEmissao() {
		return tipoEmissao;
	}

	public void setTipoEmissao(Integer tipoEmissao) {
		this.tipoEmissao = tipoEmissao;
	}

	public TIPO_EMISSAO getTipoEmissaoType() {
		return tipoEmissao != null ? TIPO_EMISSAO.fromValue(tipoEmissao.intValue(), MODELO_ME.SAT_CFE) : null;
	}
}
