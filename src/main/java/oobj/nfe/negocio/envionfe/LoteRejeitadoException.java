package oobj.nfe.negocio.envionfe;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * A SEFAZ rejeitou o lote inteiro (o status do envio nao e de lote recebido).
 */
public class LoteRejeitadoException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Mensagem motivo;

	public LoteRejeitadoException(Mensagem motivo) {
		// String.valueOf keeps a null motivo from failing here; the message then reads "null".
		super(String.valueOf(motivo));
		this.motivo = motivo;
	}

	public Mensagem getMotivo() {
		return motivo;
	}
}
