/*
 * Serializable holder for one pickup order: company header, protocol and note data, customer,
 * product rows and totals. The nested Endereco, Cabecalho and Cliente types group the address and
 * party fields. The header is also used by the pickup summary. Nested objects and the product list
 * are created with the bean. Chained calls such as getCliente().getEndereco().setRua(...)
 * therefore work on a new instance without null checks.
 */
package br.com.zenmeren.dadfe.preimpressao.ordemColeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Ordem de coleta (devolucao) da pre-impressao: empresa, dados da coleta, cliente, produtos e totais.
 */
public class OrdemColetaBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Pre-built so header fields can be set through the getter; setting null here would break such
	 * chained access.
	 */
	private Cabecalho cabecalho = new Cabecalho();
	private String protocolo;
	private String dataProtocolo;
	private String numeroNota;
	/**
	 * Kept alongside numeroNota as a separate text value with its own date.
	 */
	private String nnfd;
	private String dataNfd;
	/**
	 * Pre-built like the header; its Endereco is also pre-built, so the whole chain starts
	 * non-null.
	 */
	private Cliente cliente = new Cliente();
	/**
	 * Starts as an empty list; the getter returns the live list for callers to append to.
	 */
	private List<OrdemColetaProdutoBean> produtos = new ArrayList<OrdemColetaProdutoBean>();
	/**
	 * Totals are separate text fields, not computed from the product rows, so they must be set to
	 * match them.
	 */
	private String valorTotalProduto;
	private String valorTotal;
	private String dataLiberacaoColeta;

	public Cabecalho getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(Cabecalho cabecalho) {
		this.cabecalho = cabecalho;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}

	public String getDataProtocolo() {
		return dataProtocolo;
	}

	public void setDataProtocolo(String dataProtocolo) {
		this.dataProtocolo = dataProtocolo;
	}

	public String getNumeroNota() {
		return numeroNota;
	}

	public void setNumeroNota(String numeroNota) {
		this.numeroNota = numeroNota;
	}

	public String getNnfd() {
		return nnfd;
	}

	public void setNnfd(String nnfd) {
		this.nnfd = nnfd;
	}

	public String getDataNfd() {
		return dataNfd;
	}

	public void setDataNfd(String dataNfd) {
		this.dataNfd = dataNfd;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public List<OrdemColetaProdutoBean> getProdutos() {
		return produtos;
	}

	public void setProdutos(List<OrdemColetaProdutoBean> produtos) {
		this.produtos = produtos;
	}

	public String getValorTotalProduto() {
		return valorTotalProduto;
	}

	public void setValorTotalProduto(String valorTotalProduto) {
		this.valorTotalProduto = valorTotalProduto;
	}

	public String getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(String valorTotal) {
		this.valorTotal = valorTotal;
	}

	public String getDataLiberacaoColeta() {
		return dataLiberacaoColeta;
	}

	public void setDataLiberacaoColeta(String dataLiberacaoColeta) {
		this.dataLiberacaoColeta = dataLiberacaoColeta;
	}

	/** Endereco da empresa ou do cliente. */
	public static class Endereco implements Serializable {

		/**
		 * Every address part, number and postal code included, is text, so leading zeros and
		 * letters are kept.
		 */
		private static final long serialVersionUID = 1L;

		private String rua;
		private String numero;
		private String cep;
		private String bairro;
		private String cidade;
		private String estado;

		public String getRua() {
			return rua;
		}

		public void setRua(String rua) {
			this.rua = rua;
		}

		public String getNumero() {
			return numero;
		}

		public void setNumero(String numero) {
			this.numero = numero;
		}

		public String getCep() {
			return cep;
		}

		public void setCep(String cep) {
			this.cep = cep;
		}

		public String getBairro() {
			return bairro;
		}

		public void setBairro(String bairro) {
			this.bairro = bairro;
		}

		public String getCidade() {
			return cidade;
		}

		public void setCidade(String cidade) {
			this.cidade = cidade;
		}

		public String getEstado() {
			return estado;
		}

		public void setEstado(String estado) {
			this.estado = estado;
		}
	}

	/** Empresa do cabecalho (tambem o do resumo da coleta). */
	public static class Cabecalho implements Serializable {

		/**
		 * Same type as the summary's header, so a change here changes both sections.
		 */
		private static final long serialVersionUID = 1L;

		private String razaoSocial;
		private String cnpj;
		private String inscricaoEstadual;
		/**
		 * Each Cabecalho creates its own Endereco, so two headers never share an address object
		 * unless a setter makes them.
		 */
		private Endereco endereco = new Endereco();

		public String getRazaoSocial() {
			return razaoSocial;
		}

		public void setRazaoSocial(String razaoSocial) {
			this.razaoSocial = razaoSocial;
		}

		public String getCnpj() {
			return cnpj;
		}

		public void setCnpj(String cnpj) {
			this.cnpj = cnpj;
		}

		public String getInscricaoEstadual() {
			return inscricaoEstadual;
		}

		public void setInscricaoEstadual(String inscricaoEstadual) {
			this.inscricaoEstadual = inscricaoEstadual;
		}

		public Endereco getEndereco() {
			return endereco;
		}

		public void setEndereco(Endereco endereco) {
			this.endereco = endereco;
		}
	}

	/** Cliente da coleta. */
	public static class Cliente implements Serializable {

		/**
		 * Customer data for the order; the address is pre-built like the header's.
		 */
		private static final long serialVersionUID = 1L;

		private String nomeCliente;
		private String codigoCliente;
		/**
		 * rota and roteiro are distinct text fields; both are also present on the summary's
		 * carrier.
		 */
		private String rota;
		private String roteiro;
		private Endereco endereco = new Endereco();

		public String getNomeCliente() {
			return nomeCliente;
		}

		public void setNomeCliente(String nomeCliente) {
			this.nomeCliente = nomeCliente;
		}

		public String getCodigoCliente() {
			return codigoCliente;
		}

		public void setCodigoCliente(String codigoCliente) {
			this.codigoCliente = codigoCliente;
		}

		public String getRota() {
			return rota;
		}

		public void setRota(String rota) {
			this.rota = rota;
		}

		public String getRoteiro() {
			return roteiro;
		}

		public void setRoteiro(String roteiro) {
			this.roteiro = roteiro;
		}

		public Endereco getEndereco() {
			return endereco;
		}

		public void setEndereco(Endereco endereco) {
			this.endereco = endereco;
		}
	}
}
