/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef), que nenhum repositorio Maven serve: o controlador de
 * um TEF dedicado. Nao fala com PinPad nem com servidor TEF: uma venda aprova o valor pedido e conta ao listener
 * o que o driver contaria (mensagem ao cliente, campos armazenados, comprovantes, fim da transacao).
 */
package org.freedom.tef.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.freedom.tef.driver.dedicate.DedicatedAction;
import org.freedom.tef.driver.dedicate.DedicatedTef;
import org.freedom.tef.driver.dedicate.Modality;
import org.freedom.tef.driver.dedicate.TypeFields;

public class ControllerTef {

	private final ControllerTefListener listener;

	private final DedicatedTef dedicatedTef = new DedicatedTef();

	private Modality modality;

	private int typeField;

	private volatile boolean cancelarTransacaoAtual;

	private ControllerTef(ControllerTefListener listener) {
		this.listener = listener;
	}

	/**
	 * O arquivo de configuracao do TEF (ini) tem de existir.
	 */
	public static ControllerTef getControllerDedicatedTef(File arquivoIni, ControllerTefListener listener)
			throws FileNotFoundException {
		if (arquivoIni == null || !arquivoIni.isFile()) {
			throw new FileNotFoundException("Configuracao do TEF nao encontrada: " + arquivoIni);
		}
		return new ControllerTef(listener);
	}

	/**
	 * Faz a venda; devolve false quando o listener ou um cancelamento a interrompe.
	 */
	public synchronized boolean requestSale(Modality modality, int numeroCupom, BigDecimal valor, String operador) {
		this.modality = modality;
		this.cancelarTransacaoAtual = false;
		if (!acao(DedicatedAction.MENSAGEM_CLIENTE, "Insira ou passe o cartao na leitora")) {
			return false;
		}
		String autorizacao = String.format("%06d", numeroCupom);
		String data = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String comprovante = (modality == Modality.CREDITO ? "VENDA A CREDITO" : "VENDA A DEBITO") + "\r\nVALOR: "
				+ valor.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString().replace('.', ',') + "\r\nAUT="
				+ autorizacao + "\r\nOPERADOR: " + operador + "\r\n";
		// modalidade 01 debito, 02 credito; a bandeira, que viria do cartao, e sempre a 1
		if (!armazenar(TypeFields.MODALIDADE_PAGAMENTO, modality == Modality.CREDITO ? "02" : "01")
				|| !armazenar(TypeFields.BANDEIRA, "00001")
				|| !armazenar(TypeFields.DATA_HORA_TRANSACAO, data) || !armazenar(TypeFields.CODIGO_AUTORIZACAO, autorizacao)
				|| !armazenar(TypeFields.VOUCHER_TEF, "VIA CLIENTE\r\n" + comprovante)
				|| !armazenar(TypeFields.VOUCHER_TEF_TWO, "VIA ESTABELECIMENTO\r\n" + comprovante)) {
			return false;
		}
		if (acao(DedicatedAction.CHECK_TICKET, null)) {
			acao(DedicatedAction.PRINT_TICKET, null);
		}
		return acao(DedicatedAction.MENSAGEM_CLIENTE, "Transacao OK!");
	}

	private boolean armazenar(TypeFields campo, String valor) {
		typeField = campo.code();
		return acao(DedicatedAction.ARMAZENAR, valor);
	}

	private boolean acao(DedicatedAction acao, String mensagem) {
		if (cancelarTransacaoAtual) {
			return false;
		}
		return listener.actionTef(new ControllerTefEvent(this, acao, mensagem));
	}

	public void cancelarTransacaoAtual() {
		cancelarTransacaoAtual = true;
	}

	public boolean isCancelarTransacaoAtual() {
		return cancelarTransacaoAtual;
	}

	public void actionNextCommand() {
	}

	public DedicatedTef getDedicatedTef() {
		return dedicatedTef;
	}

	public int getTypeField() {
		return typeField;
	}

	public Modality getModality() {
		return modality;
	}
}
