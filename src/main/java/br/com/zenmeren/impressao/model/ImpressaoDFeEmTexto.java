package br.com.zenmeren.impressao.model;

/**
 * Documento auxiliar em texto para a impressora termica, em partes na ordem de impressao: logo, cabecalho,
 * produtos, totalizadores e emissao, codigo de barras da chave, QR Code (ou o bloco do QR Code reduzido) e
 * finalizacao. Os textos levam as marcas de estilo de GerarDameTexto.
 */
public class ImpressaoDFeEmTexto {

	/**
	 * Every part may be left null and prints as nothing. The logo path must also be non-blank, or
	 * no logo marker is added.
	 */
	private String caminhoLogoInicial;
	private String cabecalho;
	private String produtos;
	private String totalizadoresEEmissao;
	/**
	 * Defaults to false. Only when it is true is chaveAcesso printed as a barcode.
	 */
	private boolean gerarCodigoDeBarrasDaChaveDeAcesso;
	private String chaveAcesso;
	/**
	 * Wrapped in QR Code markers only when not blank. dadosQrCodeReduzido follows it as plain
	 * text, whether or not this is set.
	 */
	private String conteudoQrCode;
	private String dadosQrCodeReduzido;
	private String finalizacao;

	public String getCaminhoLogoInicial() {
		return caminhoLogoInicial;
	}

	public void setCaminhoLogoInicial(String caminhoLogoInicial) {
		this.caminhoLogoInicial = caminhoLogoInicial;
	}

	public String getCabecalho() {
		return cabecalho;
	}

	public void setCabecalho(String cabecalho) {
		this.cabecalho = cabecalho;
	}

	public String getProdutos() {
		return produtos;
	}

	public void setProdutos(String produtos) {
		this.produtos = produtos;
	}

	public String getTotalizadoresEEmissao() {
		return totalizadoresEEmissao;
	}

	public void setTotalizadoresEEmissao(String totalizadoresEEmissao) {
		this.totalizadoresEEmissao = totalizadoresEEmissao;
	}

	public boolean isGerarCodigoDeBarrasDaChaveDeAcesso() {
		return gerarCodigoDeBarrasDaChaveDeAcesso;
	}

	public void setGerarCodigoDeBarrasDaChaveDeAcesso(boolean gerarCodigoDeBarrasDaChaveDeAcesso) {
		this.gerarCodigoDeBarrasDaChaveDeAcesso = gerarCodigoDeBarrasDaChaveDeAcesso;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public String getConteudoQrCode() {
		return conteudoQrCode;
	}

	public void setConteudoQrCode(String conteudoQrCode) {
		this.conteudoQrCode = conteudoQrCode;
	}

	public String getDadosQrCodeReduzido() {
		return dadosQrCodeReduzido;
	}

	public void setDadosQrCodeReduzido(String dadosQrCodeReduzido) {
		this.dadosQrCodeReduzido = dadosQrCodeReduzido;
	}

	public String getFinalizacao() {
		return finalizacao;
	}

	public void setFinalizacao(String finalizacao) {
		this.finalizacao = finalizacao;
	}
}
