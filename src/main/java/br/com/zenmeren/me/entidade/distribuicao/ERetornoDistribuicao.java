/*
 * Stores one document returned by a distribution query as a "retorno_distribuicao" row: its NSU,
 * access key and XML, linked to the parent EDistribuicao through id_distribuicao. The document
 * type is not set by the parent; it is worked out from the XML on first read and saved as a
 * numeric code. Access keys are held as IChaveAcesso objects and saved unmasked.
 */
package br.com.zenmeren.me.entidade.distribuicao;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "retorno_distribuicao")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ERetornoDistribuicao extends TransferObject<Long> {

	private static final long serialVersionUID = 7200509811139329602L;

	private EDistribuicao distribuicao;
	private Long nsu;
	private TIPO_DOCUMENTO tipoDocumento;
	private IChaveAcesso chaveAcesso;
	private String xmlDoc;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_ret_distribuicao")
	@SequenceGenerator(name = "seq_id_ret_distribuicao", allocationSize = 1, sequenceName = "seq_id_ret_distribuicao")
	@Column(name = "id_ret_distribuicao")
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * Owning side of the parent's retornos list; optional = false means a parent must be set
	 * before the row is saved.
	 */
	@ManyToOne(optional = false)
	@JoinColumn(name = "id_distribuicao", nullable = false)
	public EDistribuicao getDistribuicao() {
		return distribuicao;
	}

	public void setDistribuicao(EDistribuicao distribuicao) {
		this.distribuicao = distribuicao;
	}

	@Column(name = "nsu_doc", nullable = false)
	public Long getNsu() {
		return nsu;
	}

	public void setNsu(Long nsu) {
		this.nsu = nsu;
	}

	/**
	 * Computes the type once from the XML and caches it, so later XML changes do not alter it.
	 * Blank XML leaves it null, and then getCodigoTipoDocumento returns null into a column that
	 * rejects null.
	 */
	@Transient
	public TIPO_DOCUMENTO getTipoDocumento() {
		if (tipoDocumento == null) {
			if (StringUtils.isNotBlank(this.getXmlDoc())) {
				tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(this.getXmlDoc());
			}
		}
		return tipoDocumento;
	}

	public void setTipoDocumento(TIPO_DOCUMENTO tipoDocumento) {
		this.tipoDocumento = tipoDocumento;
	}

	@Column(name = "tipo_documento", nullable = false)
	public Integer getCodigoTipoDocumento() {
		if (this.getTipoDocumento() != null) {
			return this.getTipoDocumento().getCodigo();
		}
		return null;
	}

	/**
	 * Reading a code from the database fills the cache directly, so identification from XML is
	 * skipped for loaded rows.
	 */
	public void setCodigoTipoDocumento(Integer codigo) {
		if (codigo != null) {
			this.setTipoDocumento(TIPO_DOCUMENTO.fromValue(codigo));
		} else {
			this.setTipoDocumento(null);
		}
	}

	@Transient
	public IChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(IChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	/**
	 * Saved without mask in a 44-character column; the key must be set before saving because the
	 * column rejects null.
	 */
	@Column(name = "chave_acesso", nullable = false, length = 44)
	public String getChaveAcessoString() {
		if (this.getChaveAcesso() != null) {
			return this.getChaveAcesso().getNoMask();
		}
		return null;
	}

	/**
	 * A blank stored value gives a null key instead of constructing a ChaveAcesso from it.
	 */
	public void setChaveAcessoString(String chaveAcessoS) {
		if (StringUtils.isNotBlank(chaveAcessoS)) {
			this.setChaveAcesso(new ChaveAcesso(chaveAcessoS));
		} else {
			this.setChaveAcesso(null);
		}
	}

	@Lob
	@Column(name = "xml_doc")
	public String getXmlDoc() {
		return xmlDoc;
	}

	public void setXmlDoc(String xmlDoc) {
		this.xmlDoc = xmlDoc;
	}

	/**
	 * Includes the parent's toString, which leaves out retornos, so printing a child does not loop
	 * back through its siblings.
	 */
	@Override
	public String toString() {
		return new StringBuilder("ERetornoDistribuicao [distribuicao=").append(distribuicao).append(", nsu=")
				.append(nsu).append(", tipoDocumento=").append(tipoDocumento).append(", chaveAcesso=")
				.append(chaveAcesso).append(", xmlDoc=").append(xmlDoc).append("]").toString();
	}

}
