package br.com.zenmeren.impressao.model;

/**
 * Extrato do cancelamento de um CF-e: o extrato da venda cancelada seguido dos dados do cancelamento, com o
 * codigo de barras da chave e o QR Code do cancelamento.
 */
public class ImpressaoCFeCancelamentoEmTexto extends ImpressaoDFeEmTexto {

	/**
	 * Printed after finalizacao and a line break. A null value prints nothing, but the line break
	 * is still added.
	 */
	private String conteudoCancelamento;
	/**
	 * Unlike the sale's chaveAcesso, this key needs no flag: it is printed as a barcode whenever
	 * it is not blank.
	 */
	private String chaveAcessoCancelamento;
	private String conteudoQrCodeCancelamento;

	public String getConteudoCancelamento() {
		return conteudoCancelamento;
	}

	public void setConteudoCancelamento(String conteudoCancelamento) {
		this.conteudoCancelamento = conteudoCancelamento;
	}

	public String getChaveAcessoCancelamento() {
		return chaveAcessoCancelamento;
	}

	public void setChaveAcessoCancelamento(String chaveAcessoCancelamento) {
		this.chaveAcessoCancelamento = chaveAcessoCancelamento;
	}

	public String getConteudoQrCodeCancelamento() {
		return conteudoQrCodeCancelamento;
	}

	public void setConteudoQrCodeCancelamento(String conteudoQrCodeCancelamento) {
		this.conteudoQrCodeCancelamento = conteudoQrCodeCancelamento;
	}
}
