package br.com.zenmeren.model.entidades.nfce;

import br.com.zenmeren.model.entidades.nfe.AbstractNFe;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

/**
 * NFC-e (modelo 65) do modelo novo de dados (tabela dfe).
 */
@Entity
@DiscriminatorValue("NFCE")
public class NFCe extends AbstractNFe {

	private static final long serialVersionUID = 1L;

	/**
	 * Embedded into the NFC-e row through the columns mapped in ConteudoCustomizadoNFCe.
	 */
	private ConteudoCustomizadoNFCe conteudoCustomizado;

	@Embedded
	public ConteudoCustomizadoNFCe getConteudoCustomizado() {
		return conteudoCustomizado;
	}

	public void setConteudoCustomizado(ConteudoCustomizadoNFCe conteudoCustomizado) {
		this.conteudoCustomizado = conteudoCustomizado;
	}

	/**
	 * Length 44 fits exactly one access key with digits only; a masked key would not fit.
	 */
	private String chaveAcessoDfeReferenciadaKill;

	/** No kill, a chave do documento que tomou o lugar desta NFC-e (ex.: a emitida em contingencia). */
	@Column(name = "chave_acesso_referenciada_kill", length = 44)
	public String getChaveAcessoDfeReferenciadaKill() {
		return chaveAcessoDfeReferenciadaKill;
	}

	public void setChaveAcessoDfeReferenciadaKill(String chaveAcessoDfeReferenciadaKill) {
		this.chaveAcessoDfeReferenciadaKill = chaveAcessoDfeReferenciadaKill;
	}
}
