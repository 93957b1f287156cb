package br.com.zenmeren.me.recepcao.exception;

import br.com.zenmeren.mensagem.Mensagem;

import org.apache.commons.lang3.StringUtils;

/**
 * Excecao que a unica diferenca e esta funcao para retornar os erros que serao
 * aceitos como "erro de arquivo"...
 */
public class ValidacaoException extends Exception {

	private static final long serialVersionUID = 5073550198278523063L;

	private final Mensagem mensagem;

	public ValidacaoException(Mensagem mensagem) {
		// With the single-argument constructor, the exception message is the description, or null
		// when mensagem is null.
		super(mensagem != null ? mensagem.getDescricao() : null);
		this.mensagem = mensagem;
	}

	public ValidacaoException(Mensagem mensagem, String motivoFalha, Throwable cause) {
		super(motivoFalha, cause);
		this.mensagem = mensagem;
	}

	public ValidacaoException(Mensagem mensagem, String motivoFalha) {
		super(motivoFalha);
		this.mensagem = mensagem;
	}

	public ValidacaoException(Mensagem mensagem, Throwable cause) {
		super(cause);
		this.mensagem = mensagem;
	}

	public Mensagem getMensagem() {
		return mensagem;
	}

	private String getMotivoFalha() {
		return getMessage();
	}

	/**
	 * Retorna um motivo concatenado entre a mensagem (descrição) e o motivo da falha (mensagem da exceção).
	 * 
	 * @return a descrição ou o motivo da falha (ou os dois concatenados)
	 */
	public String getMotivo() {

		if (mensagem.getDescricao().isEmpty()) {
			return getMotivoFalha();
		}

		if (StringUtils.isBlank(getMotivoFalha()) || mensagem.getDescricao().equalsIgnoreCase(getMotivoFalha())) {
			return mensagem.getDescricao();
		}

		return StringUtils.removeEnd(mensagem.getDescricao(), ".") + ": " + getMotivoFalha();
	}
}
