/*
 * Base message holding raw content, its EMetaMensagem metadata, a direction, a validation
 * exception and two extra fields. getIdentificacao returns the metadata name, and subclasses build
 * on it. clone copies the fields shallowly but gives the copy its own EMetaMensagem, so changing
 * the clone's metadata leaves the original untouched.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

public class EMensagemCrua implements Cloneable{

	private EMetaMensagem metaMensagem;
	
	private String conteudo;
	
	private ValidacaoException exception;
	
	private DIRECAO direcao;
	
	public static enum DIRECAO {ENTRADA, SAIDA};
	
	/**
	 * Explicitly false, and copied as is by clone.
	 */
	private boolean periferico = false;
	
   private String verProc;

	
	public EMetaMensagem getMetaMensagem() {
		return metaMensagem;
	}

	public void setMetaMensagem(EMetaMensagem metaMensagem) {
		this.metaMensagem = metaMensagem;
	}

	public String getConteudo() {
		return conteudo;
	}

	public void setConteudo(String conteudo) {
		this.conteudo = conteudo;
	}

	public ValidacaoException getException() {
		return exception;
	}

	public void setException(ValidacaoException exception) {
		this.exception = exception;
	}

	public DIRECAO getDirecao() {
		return direcao;
	}

	public void setDirecao(DIRECAO direcao) {
		this.direcao = direcao;
	}
	
	/**
	 * Throws NullPointerException if metaMensagem was never set.
	 */
	public String getIdentificacao(){
		return getMetaMensagem().getNome();
	}

	public boolean isPeriferico() {
		return periferico;
	}

	public void setPeriferico(boolean periferico) {
		this.periferico = periferico;
	}

   public String getVerProc() {
      return verProc;
   }

   public void setVerProc(String verProc) {
      this.verProc = verProc;
   }
	
	@Override
	public EMensagemCrua clone() {
		try {
			EMensagemCrua clone = (EMensagemCrua) super.clone();
			// Without this line both objects would share one EMetaMensagem; conteudo, exception
			// and verProc are still shared references. A null metaMensagem makes this line throw
			// NullPointerException.
			clone.setMetaMensagem(metaMensagem.clone());
			return clone;
		} catch (CloneNotSupportedException e) {
			// Not reached while the class implements Cloneable; wrapping it lets clone declare no
			// checked exception.
			throw new RuntimeException("EMensagemCrua não pode ser clonada", e);
		}
	}

}
