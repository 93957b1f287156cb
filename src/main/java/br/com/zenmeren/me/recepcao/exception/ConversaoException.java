package br.com.zenmeren.me.recepcao.exception;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Excecao correspondente a um erro encontrado no arquivo que fornecido pelo
 * cliente. Sera um erro atribuivel ao cliente, portanto.
 */
public class ConversaoException extends ValidacaoException {

	private static final long serialVersionUID = 4969229385738353184L;

	/**
	 * These three fields are null unless the conversion failed partway, once the DFe was already
	 * known.
	 */
	private final String numDfe;
	private final Integer serieDfe;
	private final Integer modelo;

	public ConversaoException(Mensagem mensagem) {
		super(mensagem);
		this.numDfe = null;
		this.serieDfe = null;
		this.modelo = null;
	}

	public ConversaoException(Mensagem mensagem, String motivoFalha, Throwable cause) {
		super(mensagem, motivoFalha, cause);
		this.numDfe = null;
		this.serieDfe = null;
		this.modelo = null;
	}

	public ConversaoException(Mensagem mensagem, String motivoFalha) {
		super(mensagem, motivoFalha);
		this.numDfe = null;
		this.serieDfe = null;
		this.modelo = null;
	}

	public ConversaoException(Mensagem mensagem, Throwable cause) {
		super(mensagem, cause);
		this.numDfe = null;
		this.serieDfe = null;
		this.modelo = null;
	}

	/**
	 * Deve ser usado este construtor apenas quando a conversao quebrou quando ja
	 * estava na metade da transformacao para DFe (ELote)
	 */
	public ConversaoException(Mensagem mensagem, String motivoFalha, Throwable cause, String numDfe, Integer serieDfe, Integer modelo) {
		super(mensagem, motivoFalha, cause);
		this.numDfe = numDfe;
		this.serieDfe = serieDfe;
		this.modelo = modelo;
	}

	public String getNumDfe() {
		return numDfe;
	}

	public Integer getSerieDfe() {
		return serieDfe;
	}

	public Integer getModelo() {
		return modelo;
	}

}
