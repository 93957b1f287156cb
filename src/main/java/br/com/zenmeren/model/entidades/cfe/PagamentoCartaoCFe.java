/*
 * Maps cfe_pagamento_cartao, one card payment belonging to a single CFe through the id_cfe column.
 * Besides the card and authorization data, it keeps a request XML, a reply XML and a free-text
 * situation for each of four exchanges: send payment, send payment status, verify validator status
 * and fiscal response. The class only stores these values and imposes no order or consistency
 * between the steps. Its cfe reference is the owning side of CFe.getPagamentosCartao, which is
 * mapped by the name "cfe".
 */
package br.com.zenmeren.model.entidades.cfe;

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

import org.utils.core.domain.base.TransferObject;

/**
 * Um pagamento com cartao de um CF-e (TEF, POS ou MF-e/VFP-e): os dados do cartao e da
 * autorizacao e, no MF-e, os XMLs trocados com o integrador em cada passo e a situacao de cada um.
 */
@Entity
@Table(name = "cfe_pagamento_cartao")
public class PagamentoCartaoCFe extends TransferObject<Long> {

	private static final long serialVersionUID = -2000463125914404373L;

	/**
	 * The id_cfe column is written from this reference. A payment added only to
	 * CFe.getPagamentosCartao, without this reference, gets no parent in the table.
	 */
	private CFe cfe;
	private String posId;
	private String codigoAutorizacao;
	private String codigoPagamento;
	private String bin;
	private String donoCartao;
	/**
	 * Kept as text, with no date parsing or format check in this class.
	 */
	private String dataExpiracao;
	private String instituicaoFinanceira;
	/**
	 * Stored as a String, so leading zeros such as "0042" survive.
	 */
	private String ultimosQuatroDigitos;
	private String tipo;
	private Integer parcelas;
	/**
	 * CFe.getValorTotalCartao sums this value across a CF-e's payments, and a null value counts as
	 * zero there.
	 */
	private Double valorPagamento;
	private Double icmsBase;
	/**
	 * Stored separately from valorPagamento, and nothing in this class relates the two values.
	 */
	private Double valorTotalVenda;
	private String idFila;
	private String chaveValidador;
	private String codigoEstabelecimento;
	private String codigoMoeda;
	private String serialPos;
	private String origemPagamento;
	/**
	 * Boolean wrappers, so each of these columns can hold null as well as true or false.
	 */
	private Boolean controleAntiFraude;
	private Boolean multiplosPagamentos;
	private String idRespostaFiscal;
	/**
	 * One situation per exchange, each paired with the request and reply XML columns of the same
	 * step.
	 */
	private String situacaoEnviarPagamento;
	private String situacaoEnvioStatusPagamento;
	private String situacaoRespostaFiscal;
	private String situacaoVerificarStatusValidador;
	private String xmlEnviarPagamento;
	private String xmlRetornoEnviarPagamento;
	private String xmlEnviarStatusPagamento;
	private String xmlRetornoEnviarStatusPagamento;
	private String xmlVerificarStatusValidador;
	private String xmlRetornoVerificarStatusValidador;
	private String xmlRespostaFiscal;
	private String xmlRetornoRespostaFiscal;

	/**
	 * JPA needs this no-argument constructor to instantiate rows loaded from the table.
	 */
	public PagamentoCartaoCFe() {
	}

	/**
	 * Sets only this side of the link. The caller must still add the payment to the CFe's list if
	 * the in-memory collection should include it.
	 */
	public PagamentoCartaoCFe(CFe cfe) {
		this.cfe = cfe;
	}

	/**
	 * allocationSize 1 makes every insert draw a fresh value from seq_id_cfe_pagamento_cartao.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_cfe_pagamento_cartao")
	@SequenceGenerator(name = "seq_id_cfe_pagamento_cartao", allocationSize = 1, sequenceName = "seq_id_cfe_pagamento_cartao")
	@Column(name = "id_pagamento_cartao")
	public Long getId() {
		// The id field is inherited from TransferObject.
		return id;
	}

	/**
	 * Several payments can point to the same CFe.
	 */
	@ManyToOne
	@JoinColumn(name = "id_cfe")
	public CFe getCfe() {
		return cfe;
	}

	/**
	 * A new value moves the row to another CFe on the next flush, and the old CFe's list is not
	 * updated here.
	 */
	public void setCfe(CFe cfe) {
		this.cfe = cfe;
	}

	@Column(name = "pos_id")
	public String getPosId() {
		return posId;
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	@Column(name = "codigo_autorizacao")
	public String getCodigoAutorizacao() {
		return codigoAutorizacao;
	}

	public void setCodigoAutorizacao(String codigoAutorizacao) {
		this.codigoAutorizacao = codigoAutorizacao;
	}

	@Column(name = "codigo_pagamento")
	public String getCodigoPagamento() {
		return codigoPagamento;
	}

	public void setCodigoPagamento(String codigoPagamento) {
		this.codigoPagamento = codigoPagamento;
	}

	@Column(name = "bin")
	public String getBin() {
		return bin;
	}

	public void setBin(String bin) {
		this.bin = bin;
	}

	@Column(name = "dono_cartao")
	public String getDonoCartao() {
		return donoCartao;
	}

	public void setDonoCartao(String donoCartao) {
		this.donoCartao = donoCartao;
	}

	@Column(name = "data_expiracao")
	public String getDataExpiracao() {
		return dataExpiracao;
	}

	public void setDataExpiracao(String dataExpiracao) {
		this.dataExpiracao = dataExpiracao;
	}

	@Column(name = "instituicao_financeira")
	public String getInstituicaoFinanceira() {
		return instituicaoFinanceira;
	}

	public void setInstituicaoFinanceira(String instituicaoFinanceira) {
		this.instituicaoFinanceira = instituicaoFinanceira;
	}

	@Column(name = "ultimos_quatro_digitos")
	public String getUltimosQuatroDigitos() {
		return ultimosQuatroDigitos;
	}

	public void setUltimosQuatroDigitos(String ultimosQuatroDigitos) {
		this.ultimosQuatroDigitos = ultimosQuatroDigitos;
	}

	@Column(name = "tipo")
	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	@Column(name = "parcelas")
	public Integer getParcelas() {
		return parcelas;
	}

	public void setParcelas(Integer parcelas) {
		this.parcelas = parcelas;
	}

	/**
	 * Read by CFe.getValorTotalCartao, where a null value counts as zero.
	 */
	@Column(name = "valor_pagamento")
	public Double getValorPagamento() {
		return valorPagamento;
	}

	public void setValorPagamento(Double valorPagamento) {
		this.valorPagamento = valorPagamento;
	}

	@Column(name = "icms_base")
	public Double getIcmsBase() {
		return icmsBase;
	}

	public void setIcmsBase(Double icmsBase) {
		this.icmsBase = icmsBase;
	}

	@Column(name = "valor_total_venda")
	public Double getValorTotalVenda() {
		return valorTotalVenda;
	}

	public void setValorTotalVenda(Double valorTotalVenda) {
		this.valorTotalVenda = valorTotalVenda;
	}

	@Column(name = "id_fila")
	public String getIdFila() {
		return idFila;
	}

	public void setIdFila(String idFila) {
		this.idFila = idFila;
	}

	@Column(name = "chave_validador")
	public String getChaveValidador() {
		return chaveValidador;
	}

	public void setChaveValidador(String chaveValidador) {
		this.chaveValidador = chaveValidador;
	}

	@Column(name = "codigo_estabelecimento")
	public String getCodigoEstabelecimento() {
		return codigoEstabelecimento;
	}

	public void setCodigoEstabelecimento(String codigoEstabelecimento) {
		this.codigoEstabelecimento = codigoEstabelecimento;
	}

	@Column(name = "codigo_moeda")
	public String getCodigoMoeda() {
		return codigoMoeda;
	}

	public void setCodigoMoeda(String codigoMoeda) {
		this.codigoMoeda = codigoMoeda;
	}

	@Column(name = "serial_pos")
	public String getSerialPos() {
		return serialPos;
	}

	public void setSerialPos(String serialPos) {
		this.serialPos = serialPos;
	}

	@Column(name = "origem_pagamento")
	public String getOrigemPagamento() {
		return origemPagamento;
	}

	public void setOrigemPagamento(String origemPagamento) {
		this.origemPagamento = origemPagamento;
	}

	/**
	 * Can be null, true or false, and nothing here defaults it.
	 */
	@Column(name = "controle_anti_fraude")
	public Boolean getControleAntiFraude() {
		return controleAntiFraude;
	}

	public void setControleAntiFraude(Boolean controleAntiFraude) {
		this.controleAntiFraude = controleAntiFraude;
	}

	@Column(name = "multiplos_pagamentos")
	public Boolean getMultiplosPagamentos() {
		return multiplosPagamentos;
	}

	public void setMultiplosPagamentos(Boolean multiplosPagamentos) {
		this.multiplosPagamentos = multiplosPagamentos;
	}

	@Column(name = "id_resposta_fiscal")
	public String getIdRespostaFiscal() {
		return idRespostaFiscal;
	}

	public void setIdRespostaFiscal(String idRespostaFiscal) {
		this.idRespostaFiscal = idRespostaFiscal;
	}

	/**
	 * Situation of the send-payment step, paired with xmlEnviarPagamento and
	 * xmlRetornoEnviarPagamento.
	 */
	@Column(name = "situacao_enviar_pagamento")
	public String getSituacaoEnviarPagamento() {
		return situacaoEnviarPagamento;
	}

	public void setSituacaoEnviarPagamento(String situacaoEnviarPagamento) {
		this.situacaoEnviarPagamento = situacaoEnviarPagamento;
	}

	/**
	 * Situation of the send-status step, paired with xmlEnviarStatusPagamento and
	 * xmlRetornoEnviarStatusPagamento.
	 */
	@Column(name = "situacao_envio_status_pagamento")
	public String getSituacaoEnvioStatusPagamento() {
		return situacaoEnvioStatusPagamento;
	}

	public void setSituacaoEnvioStatusPagamento(String situacaoEnvioStatusPagamento) {
		this.situacaoEnvioStatusPagamento = situacaoEnvioStatusPagamento;
	}

	/**
	 * Situation of the fiscal-response step, paired with xmlRespostaFiscal,
	 * xmlRetornoRespostaFiscal and idRespostaFiscal.
	 */
	@Column(name = "situacao_resposta_fiscal")
	public String getSituacaoRespostaFiscal() {
		return situacaoRespostaFiscal;
	}

	public void setSituacaoRespostaFiscal(String situacaoRespostaFiscal) {
		this.situacaoRespostaFiscal = situacaoRespostaFiscal;
	}

	/**
	 * Situation of the validator-status step, paired with xmlVerificarStatusValidador and
	 * xmlRetornoVerificarStatusValidador.
	 */
	@Column(name = "situacao_verificar_status_validador")
	public String getSituacaoVerificarStatusValidador() {
		return situacaoVerificarStatusValidador;
	}

	public void setSituacaoVerificarStatusValidador(String situacaoVerificarStatusValidador) {
		this.situacaoVerificarStatusValidador = situacaoVerificarStatusValidador;
	}

	@Lob
	@Column(name = "xml_enviar_pagamento")
	public String getXmlEnviarPagamento() {
		return xmlEnviarPagamento;
	}

	public void setXmlEnviarPagamento(String xmlEnviarPagamento) {
		this.xmlEnviarPagamento = xmlEnviarPagamento;
	}

	/**
	 * The reply to the send-payment request stored above.
	 */
	@Lob
	@Column(name = "xml_retorno_enviar_pagamento")
	public String getXmlRetornoEnviarPagamento() {
		return xmlRetornoEnviarPagamento;
	}

	public void setXmlRetornoEnviarPagamento(String xmlRetornoEnviarPagamento) {
		this.xmlRetornoEnviarPagamento = xmlRetornoEnviarPagamento;
	}

	@Lob
	@Column(name = "xml_enviar_status_pagamento")
	public String getXmlEnviarStatusPagamento() {
		return xmlEnviarStatusPagamento;
	}

	public void setXmlEnviarStatusPagamento(String xmlEnviarStatusPagamento) {
		this.xmlEnviarStatusPagamento = xmlEnviarStatusPagamento;
	}

	/**
	 * The reply to the send-status request.
	 */
	@Lob
	@Column(name = "xml_retorno_enviar_status_pagamento")
	public String getXmlRetornoEnviarStatusPagamento() {
		return xmlRetornoEnviarStatusPagamento;
	}

	public void setXmlRetornoEnviarStatusPagamento(String xmlRetornoEnviarStatusPagamento) {
		this.xmlRetornoEnviarStatusPagamento = xmlRetornoEnviarStatusPagamento;
	}

	@Lob
	@Column(name = "xml_verificar_status_validador")
	public String getXmlVerificarStatusValidador() {
		return xmlVerificarStatusValidador;
	}

	public void setXmlVerificarStatusValidador(String xmlVerificarStatusValidador) {
		this.xmlVerificarStatusValidador = xmlVerificarStatusValidador;
	}

	/**
	 * The reply to the validator-status request.
	 */
	@Lob
	@Column(name = "xml_retorno_verificar_status_validador")
	public String getXmlRetornoVerificarStatusValidador() {
		return xmlRetornoVerificarStatusValidador;
	}

	public void setXmlRetornoVerificarStatusValidador(String xmlRetornoVerificarStatusValidador) {
		this.xmlRetornoVerificarStatusValidador = xmlRetornoVerificarStatusValidador;
	}

	@Lob
	@Column(name = "xml_resposta_fiscal")
	public String getXmlRespostaFiscal() {
		return xmlRespostaFiscal;
	}

	public void setXmlRespostaFiscal(String xmlRespostaFiscal) {
		this.xmlRespostaFiscal = xmlRespostaFiscal;
	}

	/**
	 * The reply to the fiscal-response request.
	 */
	@Lob
	@Column(name = "xml_retorno_resposta_fiscal")
	public String getXmlRetornoRespostaFiscal() {
		return xmlRetornoRespostaFiscal;
	}

	public void setXmlRetornoRespostaFiscal(String xmlRetornoRespostaFiscal) {
		this.xmlRetornoRespostaFiscal = xmlRetornoRespostaFiscal;
	}
}
