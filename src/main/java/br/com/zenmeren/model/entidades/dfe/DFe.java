/*
 * Root of a single-table hierarchy on dfe, where the tipo_dfe column chooses the subclass (CTe
 * rows carry CTE). It adds the id drawn from seq_id_dfe, the XMLs as a one-to-many whose foreign
 * key the DocumentoNFe side owns, the contributor observations as an ordered element collection,
 * the print status code, the kill operation and the embedded lot. Collections and the lot start
 * non-null, so a new instance can be filled without null checks.
 */
package br.com.zenmeren.model.entidades.dfe;

import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.model.entidades.nfe.DocumentoNFe;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * DF-e do modelo novo de dados (NF-e, NFC-e, CT-e, CT-e OS, MDF-e, NFS-e), todos na tabela dfe; a
 * entidade de cada modelo tem o nome simples da classe (NFe, CTe ...), que as consultas JPQL usam.
 */
@Entity
@Table(name = "dfe")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "tipo_dfe")
public abstract class DFe extends AbstractDFe {

	private static final long serialVersionUID = -2360081225516216779L;

	private Integer statusImpressao;
	private String operacaoKill;
	private LoteDFe lote = new LoteDFe();
	/**
	 * Holds DocumentoNFe for every subclass and fulfils AbstractDFe.getDocumentos, which
	 * getDocumentoVigente scans.
	 */
	private List<DocumentoNFe> documentos = new ArrayList<DocumentoNFe>();
	private List<ObservacaoContribuinteDFe<DFe>> observacoesContribuinte = new ArrayList<ObservacaoContribuinteDFe<DFe>>();

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_dfe")
	@SequenceGenerator(name = "seq_id_dfe", allocationSize = 1, sequenceName = "seq_id_dfe")
	@Column(name = "id_dfe")
	public Long getId() {
		return id;
	}

	@Override
	@OneToMany(mappedBy = "DFe", cascade = CascadeType.ALL)
	public List<DocumentoNFe> getDocumentos() {
		return documentos;
	}

	public void setDocumentos(List<DocumentoNFe> documentos) {
		this.documentos = documentos;
	}

	/** As observacoes do contribuinte (obsCont) do documento, que vao para a impressao. */
	@ElementCollection
	@CollectionTable(name = "dfe_observacao_contribuinte", joinColumns = @JoinColumn(name = "id_dfe"))
	@OrderColumn(name = "ordem")
	public List<ObservacaoContribuinteDFe<DFe>> getObservacoesContribuinte() {
		return observacoesContribuinte;
	}

	public void setObservacoesContribuinte(List<ObservacaoContribuinteDFe<DFe>> observacoesContribuinte) {
		this.observacoesContribuinte = observacoesContribuinte;
	}

	@Column(name = "status_impressao")
	public Integer getStatusImpressao() {
		return statusImpressao;
	}

	public void setStatusImpressao(Integer statusImpressao) {
		this.statusImpressao = statusImpressao;
	}

	@Transient
	public StatusImpressao getStatusImpressaoType() {
		// Same pattern as the other codes: the integer column round-trips through fromCodigo and
		// getCodigo.
		return statusImpressao != null ? StatusImpressao.fromCodigo(statusImpressao) : null;
	}

	public void setStatusImpressaoType(StatusImpressao status) {
		this.statusImpressao = status != null ? status.getCodigo() : null;
	}

	/** A operacao (cancelamento ou inutilizacao) feita no kill do documento. */
	@Column(name = "operacao_kill")
	public String getOperacaoKill() {
		return operacaoKill;
	}

	public void setOperacaoKill(String operacaoKill) {
		this.operacaoKill = operacaoKill;
	}

	/**
	 * The lot's id_lote becomes a column of the dfe row; the field starts as an empty LoteDFe, so
	 * getLote is non-null until set otherwise.
	 */
	@Embedded
	public LoteDFe getLote() {
		return lote;
	}

	public void setLote(LoteDFe lote) {
		this.lote = lote;
	}
}
