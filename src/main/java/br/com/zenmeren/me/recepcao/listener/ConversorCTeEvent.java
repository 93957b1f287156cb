/*
 * Event object carrying an EEventoCTe to ConversorListener handlers. The constructor passes it to
 * EventObject as the source and keeps a typed copy that getEventoCTe returns.
 */
package br.com.zenmeren.me.recepcao.listener;

import br.com.zenmeren.me.entidade.evento.EEventoCTe;

import java.util.EventObject;

public class ConversorCTeEvent extends EventObject {

	
	private static final long serialVersionUID = -2019308731436461899L;

	private EEventoCTe eventoCTe;

	public ConversorCTeEvent(EEventoCTe source) {
		super(source);
		setEventoCTe();
	}

	private void setEventoCTe() {
		if(source instanceof EEventoCTe)
			this.eventoCTe = (EEventoCTe) source;
		
	}

	public EEventoCTe getEventoCTe() {
		return eventoCTe;
	}

	
	
}
