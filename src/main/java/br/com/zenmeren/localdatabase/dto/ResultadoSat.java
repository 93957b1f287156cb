package br.com.zenmeren.localdatabase.dto;

/**
 * Resultado de uma operacao no SAT (ou de um passo do VFP-e) guardado no banco local: a sessao
 * usada e a resposta do dispositivo (null enquanto a operacao nao respondeu).
 */
public class ResultadoSat {

	/**
	 * Both fields are final. A later answer from the device needs a new instance.
	 */
	private final Integer sessao;

	private final String resposta;

	public ResultadoSat(Integer sessao, String resposta) {
		this.sessao = sessao;
		this.resposta = resposta;
	}

	public Integer getSessao() {
		return sessao;
	}

	public String getResposta() {
		return resposta;
	}
}
