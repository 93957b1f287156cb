/*
 * Maps the cfe table, extending AbstractDFe with SAT-specific emitter, recipient, totals and
 * status columns. It owns three child collections, autorizados, pagamentosCartao and documentos,
 * each mapped by the child's own reference and cascaded with ALL, so persisting, merging or
 * removing a CFe carries its children along. Because the children own the foreign key, each child
 * must point back to this CFe for id_cfe to be written. Two transient getters derive values
 * without a column: the card total is summed from the payments, and the recipient UF is taken from
 * the emitter.
 */
package br.com.zenmeren.model.entidades.cfe;

import br.com.zenmeren.model.entidades.dfe.AbstractDFe;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Cupom fiscal eletronico (CF-e SAT) gravado no modelo novo de dados (tabela cfe): nao e um DFe da
 * tabela dfe; tem o numero do caixa no lugar da serie.
 */
@Entity
@Table(name = "cfe")
public class CFe extends AbstractDFe {

	private static final long serialVersionUID = -3204785046253712113L;

	private Integer numeroCaixa;
	private Long numeroSerieSat;
	private String razaoSocialEmitente;
	private String nomeFantasiaEmitente;
	private String inscricaoEstadualEmitente;
	private Integer regimeTributarioEmitente;
	private String razaoSocialDestinatario;
	private Double valorIcms;
	private Double valorTotal;
	private Double valorTributos;
	private Integer noovStatus;
	/**
	 * Starting with empty lists lets getValorTotalCartao and callers iterate before any setter
	 * runs. The setters replace a list wholesale, and a null list would make getValorTotalCartao
	 * throw NullPointerException.
	 */
	private List<AutorizadoCFe> autorizados = new ArrayList<AutorizadoCFe>();
	private List<PagamentoCartaoCFe> pagamentosCartao = new ArrayList<PagamentoCartaoCFe>();
	private List<DocumentoCFe> documentos = new ArrayList<DocumentoCFe>();

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_cfe")
	@SequenceGenerator(name = "seq_id_cfe", allocationSize = 1, sequenceName = "seq_id_cfe")
	@Column(name = "id_cfe")
	public Long getId() {
		return id;
	}

	/**
	 * The mappedBy name "DFe" keeps its capitals because DocumentoCFe's getter is getDFe and its
	 * second letter is upper case. Renaming that getter breaks this mapping.
	 */
	@Override
	@OneToMany(mappedBy = "DFe", cascade = CascadeType.ALL)
	public List<DocumentoCFe> getDocumentos() {
		return documentos;
	}

	public void setDocumentos(List<DocumentoCFe> documentos) {
		this.documentos = documentos;
	}

	/**
	 * Takes the place that the series has in other documents.
	 */
	@Column(name = "numero_caixa")
	public Integer getNumeroCaixa() {
		return numeroCaixa;
	}

	public void setNumeroCaixa(Integer numeroCaixa) {
		this.numeroCaixa = numeroCaixa;
	}

	/** Numero de serie do equipamento SAT. */
	@Column(name = "numero_serie_sat")
	public Long getNumeroSerieSat() {
		return numeroSerieSat;
	}

	public void setNumeroSerieSat(Long numeroSerieSat) {
		this.numeroSerieSat = numeroSerieSat;
	}

	@Column(name = "razao_social_emitente")
	public String getRazaoSocialEmitente() {
		return razaoSocialEmitente;
	}

	public void setRazaoSocialEmitente(String razaoSocialEmitente) {
		this.razaoSocialEmitente = razaoSocialEmitente;
	}

	@Column(name = "nome_fantasia_emitente")
	public String getNomeFantasiaEmitente() {
		return nomeFantasiaEmitente;
	}

	public void setNomeFantasiaEmitente(String nomeFantasiaEmitente) {
		this.nomeFantasiaEmitente = nomeFantasiaEmitente;
	}

	@Column(name = "inscricao_estadual_emitente")
	public String getInscricaoEstadualEmitente() {
		return inscricaoEstadualEmitente;
	}

	public void setInscricaoEstadualEmitente(String inscricaoEstadualEmitente) {
		this.inscricaoEstadualEmitente = inscricaoEstadualEmitente;
	}

	@Column(name = "regime_tributario_emitente")
	public Integer getRegimeTributarioEmitente() {
		return regimeTributarioEmitente;
	}

	public void setRegimeTributarioEmitente(Integer regimeTributarioEmitente) {
		this.regimeTributarioEmitente = regimeTributarioEmitente;
	}

	@Column(name = "razao_social_destinatario")
	public String getRazaoSocialDestinatario() {
		return razaoSocialDestinatario;
	}

	public void setRazaoSocialDestinatario(String razaoSocialDestinatario) {
		this.razaoSocialDestinatario = razaoSocialDestinatario;
	}

	@Column(name = "valor_icms")
	public Double getValorIcms() {
		return valorIcms;
	}

	public void setValorIcms(Double valorIcms) {
		this.valorIcms = valorIcms;
	}

	@Column(name = "valor_total")
	public Double getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(Double valorTotal) {
		this.valorTotal = valorTotal;
	}

	@Column(name = "valor_tributos")
	public Double getValorTributos() {
		return valorTributos;
	}

	public void setValorTributos(Double valorTributos) {
		this.valorTributos = valorTributos;
	}

	/** Situacao do envio a Noov (STATUS_NOOV). */
	@Column(name = "noov_status")
	public Integer getNoovStatus() {
		return noovStatus;
	}

	public void setNoovStatus(Integer noovStatus) {
		this.noovStatus = noovStatus;
	}

	/**
	 * Also mapped by "DFe", here the property of AutorizadoCFe.getDFe.
	 */
	@OneToMany(mappedBy = "DFe", cascade = CascadeType.ALL)
	public List<AutorizadoCFe> getAutorizados() {
		return autorizados;
	}

	public void setAutorizados(List<AutorizadoCFe> autorizados) {
		this.autorizados = autorizados;
	}

	/**
	 * The inverse name here is "cfe", from PagamentoCartaoCFe.getCfe, which the
	 * PagamentoCartaoCFe(CFe) constructor sets.
	 */
	@OneToMany(mappedBy = "cfe", cascade = CascadeType.ALL)
	public List<PagamentoCartaoCFe> getPagamentosCartao() {
		return pagamentosCartao;
	}

	public void setPagamentosCartao(List<PagamentoCartaoCFe> pagamentosCartao) {
		this.pagamentosCartao = pagamentosCartao;
	}

	/** A soma dos valores dos pagamentos com cartao. */
	@Transient
	public Double getValorTotalCartao() {
		// A null payment value counts as zero. For example, payments of 30.0, null and 12.5 give
		// 42.5, and an empty list gives 0.0. The sum is done in double, so decimal cents may carry
		// binary rounding.
		double total = 0;
		for (PagamentoCartaoCFe pagamento : pagamentosCartao) {
			total += pagamento.getValorPagamento() != null ? pagamento.getValorPagamento() : 0;
		}
		// The primitive total is boxed, so this getter never returns null.
		return total;
	}

	/** O consumidor do CF-e esta na UF do SAT que o emitiu: a do emitente. */
	@Transient
	public UF getUfDestinatarioType() {
		// Always returns the emitter's UF, because no destination-UF column exists in this entity.
		return getUfEmitenteType();
	}
}
