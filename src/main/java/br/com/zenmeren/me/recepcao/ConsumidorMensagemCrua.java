/*
 * Reception consumer whose payload text is turned into an EMensagemCrua by MensagemCruaXmlBind. It
 * takes its callbacks, handler, selector and queue from AbstractConsumidorMensagemRecepcao. Its
 * setup and finish steps do no work.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;

import java.util.List;

import javax.jms.Message;

public class ConsumidorMensagemCrua extends AbstractConsumidorMensagemRecepcao<EMensagemCrua,ServicoCallback>{

	public ConsumidorMensagemCrua(List<ServicoCallback> callbacks, ValidacaoExceptionHandler handler,
			String selector, String fila) {
		super(callbacks, handler, selector, fila);
	}

	/**
	 * Uses the same default queue name that AbstractRecepcaoMain falls back to.
	 */
	public ConsumidorMensagemCrua(List<ServicoCallback> callbacks, ValidacaoExceptionHandler handler,String selector) {
		this(callbacks,handler,selector,"oobj_nfe_recepcao");
	}
	
	@Override
	protected void setup() {
		
	}

	@Override
	protected UCpfCnpj[] getFiliais(Message msg) {
		// Returns null rather than an array of branch identifiers.
		return null;
	}

	@Override
	protected EMensagemCrua unbind(String text) throws BindingException {
	
		return MensagemCruaXmlBind.unbind(text);
		
	}

	@Override
	protected void finish() {
		
	}

}
