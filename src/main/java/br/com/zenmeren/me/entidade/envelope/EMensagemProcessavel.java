/*
 * Abstract envelope that adds a Processavel payload and an error message to EMensagemCrua and
 * makes it Serializable. getIdentificacao joins the metadata name with the payload's own
 * identification.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.Processavel;

import java.io.Serializable;

public abstract class EMensagemProcessavel extends EMensagemCrua implements Serializable {
	
	private static final long serialVersionUID = -2949065414092436102L;
	
	private Processavel processavel;


	private String msgErro;
	public Processavel getProcessavel() {
		return processavel;
	}

   public EMensagemProcessavel() {
      super();
   }
	
	public void setProcessavel(Processavel processavel) {
		this.processavel = processavel;
	}

	public String getMsgErro() {
		return msgErro;
	}

	public void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}

	@Override
	public String getIdentificacao() {
		// Subclasses that override getProcessavel decide which object is checked here. With no
		// payload the result is just the metadata name; otherwise it is name, " -/- ", then the
		// payload id, e.g. "nome -/- id".
		if(getProcessavel() == null){
			return super.getIdentificacao();
		}
		
		StringBuilder sb = new StringBuilder(512);
		sb.append(super.getIdentificacao()).append(" -/- ").append(getProcessavel().getIdentificacao());
		return sb.toString();
	}
}
