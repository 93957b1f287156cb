/*
 * Serializable holder of pre-print data: its type, content text, the issue date of the first NFe
 * and a sequencial string. It is read and written only through plain getters and setters.
 */
package br.com.zenmeren.me.entidade;

import java.io.Serializable;
import java.util.Date;

public class PreImpressao implements Serializable {
	/**
	 * A fixed serialVersionUID keeps existing serialized instances readable while the field set
	 * stays compatible.
	 */
	private static final long serialVersionUID = 8846680745875641899L;

	private TipoPreImpressao tipoPreImpressao;
	private String conteudoPreImpressao;
	private Date dataEmissaoPrimeiraNfe;
	private String sequencial;
	
	/**
	 * Leaves every field null until the setters fill them.
	 */
	public PreImpressao() {}
	
	/**
	 * Leaves sequencial null, so it must be set afterwards through setSequencial.
	 */
	public PreImpressao(TipoPreImpressao tipoPreImpressao, String conteudoPreImpressao, Date dataEmissaoPrimeiraNfe) {
		this.tipoPreImpressao = tipoPreImpressao;
		this.conteudoPreImpressao = conteudoPreImpressao;
		this.dataEmissaoPrimeiraNfe = dataEmissaoPrimeiraNfe;
	}

	public TipoPreImpressao getTipoPreImpressao() {
		return tipoPreImpressao;
	}
	public void setTipoPreImpressao(TipoPreImpressao tipoPreImpressao) {
		this.tipoPreImpressao = tipoPreImpressao;
	}
	public String getConteudoPreImpressao() {
		return conteudoPreImpressao;
	}
	public void setConteudoPreImpressao(String conteudoPreImpressao) {
		this.conteudoPreImpressao = conteudoPreImpressao;
	}
	public Date getDataEmissaoPrimeiraNfe() {
		return dataEmissaoPrimeiraNfe;
	}
	public void setDataEmissaoPrimeiraNfe(Date dataEmissaoPrimeiraNfe) {
		this.dataEmissaoPrimeiraNfe = dataEmissaoPrimeiraNfe;
	}
	public String getSequencial() {
		return this.sequencial;
	}
	public void setSequencial(String sequencial) {
		this.sequencial = sequencial;
	}
}
