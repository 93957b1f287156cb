/*
 * Shared columns of one stored XML: key, environment, emission type, document type code, name,
 * size, creation date and the XML text itself in a large object. It is a mapped superclass, so
 * each concrete subclass such as DocumentoEventoDFe supplies the table. The creation date is what
 * AbstractDFe.getDocumentoVigente compares to pick the current XML of a document.
 */
package br.com.zenmeren.model.entidades.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

/**
 * Um XML gravado de um DF-e ou de um evento (a nota, o proc, o proc do evento), com o tipo do
 * documento e quando foi recebido.
 */
@MappedSuperclass
public abstract class DocumentoDFe extends TransferObject<Long> {

	private static final long serialVersionUID = -6013496224425734409L;

	private String chaveAcesso;
	private Integer tipoAmbiente;
	private Integer tipoEmissao;
	private Integer tipoDocumento;
	private String nome;
	private Integer tamanho;
	private Date dataCriacao;
	private String dados;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_documento_dfe")
	@SequenceGenerator(name = "seq_id_documento_dfe", allocationSize = 1, sequenceName = "seq_id_documento_dfe")
	@Column(name = "id_documento")
	public Long getId() {
		return id;
	}

	@Column(name = "chave_acesso", length = 44)
	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	@Transient
	public ChaveAcesso getChaveAcessoType() {
		// Parses a fresh ChaveAcesso on each call and returns null without a key.
		return chaveAcesso != null ? new ChaveAcesso(chaveAcesso) : null;
	}

	@Column(name = "tipo_ambiente")
	public Integer getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(Integer tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	@Transient
	public TIPO_AMBIENTE getTipoAmbienteType() {
		return tipoAmbiente != null ? TIPO_AMBIENTE.fromValue(tipoAmbiente) : null;
	}

	@Column(name = "tipo_emissao")
	public Integer getTipoEmissao() {
		return tipoEmissao;
	}

	public void setTipoEmissao(Integer tipoEmissao) {
		this.tipoEmissao = tipoEmissao;
	}

	@Column(name = "tipo_documento")
	public Integer getTipoDocumento() {
		return tipoDocumento;
	}

	public void setTipoDocumento(Integer tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	@Transient
	public TIPO_DOCUMENTO getTipoDocumentoType() {
		// The column keeps the code that setTipoDocumentoType writes through getCodigo, and
		// fromValue converts it back.
		return tipoDocumento != null ? TIPO_DOCUMENTO.fromValue(tipoDocumento) : null;
	}

	public void setTipoDocumentoType(TIPO_DOCUMENTO tipo) {
		this.tipoDocumento = tipo != null ? tipo.getCodigo() : null;
	}

	@Column(name = "nome")
	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	/**
	 * Nothing here derives the size from dados; whoever sets the XML must set this as well to keep
	 * the two consistent.
	 */
	@Column(name = "tamanho")
	public Integer getTamanho() {
		return tamanho;
	}

	public void setTamanho(Integer tamanho) {
		this.tamanho = tamanho;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_criacao")
	public Date getDataCriacao() {
		return dataCriacao;
	}

	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}

	/** O XML. */
	@Lob
	@Column(name = "dados")
	public String getDados() {
		return dados;
	}

	public void setDados(String dados) {
		this.dados = dados;
	}
}
