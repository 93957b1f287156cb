/*
 * Groups access keys with optional pre-print and stapling settings into one Processavel unit for a
 * print job. It is a plain object with no persistence mapping. It has no identification or unit of
 * its own: both Processavel methods return null.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.LinkedHashSet;
import java.util.Set;

public class EImpressaoComPreImpressao implements Processavel {

	private static final long serialVersionUID = 4939189939660172539L;

	private Set<ChaveAcesso> chaves;
	private PreImpressao preImpressao;
	private EGrampeamentoImpressao grampeamentoImpressao;

	/**
	 * LinkedHashSet keeps the keys in insertion order and drops a key equal to one already added.
	 */
	public EImpressaoComPreImpressao() {
		chaves = new LinkedHashSet<>();
	}

	/**
	 * Identification and unit are null for this type, so callers that log or group by them must
	 * allow null.
	 */
	@Override
	public String getIdentificacao() {
		return null;
	}

	@Override
	public UCpfCnpj getUnidade() {
		return null;
	}

	public Set<ChaveAcesso> getChaves() {
		return chaves;
	}

	public void setChaves(Set<ChaveAcesso> chaves) {
		this.chaves = chaves;
	}

	public PreImpressao getPreImpressao() {
		return preImpressao;
	}

	public void setPreImpressao(PreImpressao preImpressao) {
		this.preImpressao = preImpressao;
	}

	public EGrampeamentoImpressao getGrampeamentoImpressao() {
		return grampeamentoImpressao;
	}

	public void setGrampeamentoImpressao(EGrampeamentoImpressao grampeamentoImpressao) {
		this.grampeamentoImpressao = grampeamentoImpressao;
	}
}
