/*
 * Carries a cancellation request: access key, protocol number, environment, justification, XML,
 * version text and an ERetCanc result, all as plain properties. As a Processavel it builds a text
 * identification and takes the issuer CNPJ from the access key.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;

public class ECancelamento implements Processavel {

	private static final long serialVersionUID = -1326501991952695516L;
	private ChaveAcesso chaveAcesso;
	private Long nProt;
	private TIPO_AMBIENTE tpAmb;
	private String justificativa;
	private String xml;
	private String versao;
	private ERetCanc eRetCanc;

	public ERetCanc getERetCanc() {
		return eRetCanc;
	}

	public void setERetCanc(ERetCanc retCanc) {
		this.eRetCanc = retCanc;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	public TIPO_AMBIENTE getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(TIPO_AMBIENTE tpAmb) {
		this.tpAmb = tpAmb;
	}

	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(ChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public Long getNProt() {
		return nProt;
	}

	public void setNProt(Long prot) {
		this.nProt = prot;
	}

	@Override
	public String getIdentificacao() {
		// tpAmb and nProt print as null when unset. chaveAcesso is dereferenced twice with no
		// check, though, so it must be set before this is called.
		return String.format("(canc: amb=%s;chNFe=%s;nProt=%s;uf=%s)", (getTpAmb() != null) ? getTpAmb().getValueString() : null, getChaveAcesso().getNoMask(), (getNProt() != null) ? getNProt().toString() : null,
				getChaveAcesso().getUfEmitente().getSigla());
	}

	@Override
	public UCpfCnpj getUnidade() {
		ChaveAcesso ch = getChaveAcesso();
		// Unlike getIdentificacao, this tolerates a missing key and returns null.
		return ch == null ? null : ch.getCnpjEmitente();
	}

	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public VERSAO_ME getVersaoMe() {
		// Returns null when either the version text or the key is missing. Otherwise it resolves
		// the version from the text, the key's modelo and the fixed CANCELAMENTO operation.
		return (versao == null || chaveAcesso == null) ? null : VERSAO_ME.from(versao, chaveAcesso.getModelo(), OPERACAO.CANCELAMENTO);
	}
}
