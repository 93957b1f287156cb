/*
 * Substituto do retorno do cliente do servico ECanhoto (canhoto digital) ao envio direto de um DF-e: o status HTTP
 * da resposta (202 = recebido) e a mensagem.
 */
package br.com.zenmeren.canhoto.digital.dto.dfe;

public class RetornoSubmitDireto {

	private final Integer httpStatus;
	private final String mensagem;

	public RetornoSubmitDireto(Integer httpStatus, String mensagem) {
		this.httpStatus = httpStatus;
		this.mensagem = mensagem;
	}

	public Integer getHttpStatus() {
		return httpStatus;
	}

	public String getMensagem() {
		return mensagem;
	}
}
