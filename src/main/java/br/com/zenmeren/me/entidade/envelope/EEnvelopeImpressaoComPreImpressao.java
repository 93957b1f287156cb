/*
 * Groups several pre-printed print jobs (EImpressaoComPreImpressao) under a shared printer,
 * emitter document, series and route, on top of EMensagemProcessavel. Its processavel accessors
 * are disabled, so code that handles EMensagemProcessavel generically must not call them on this
 * type.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.Processavel;

import java.util.ArrayList;
import java.util.List;

public class EEnvelopeImpressaoComPreImpressao extends EMensagemProcessavel {
	
	private static final String MENSAGEM = "Método não suportado para este modelo de impressão";
	private static final long serialVersionUID = -5142545253474527037L;
	private String impressora;
	private String documentoEmitente;
	private Integer serie;
	private String rota;
	/**
	 * Starts empty so add works at once. The setter stores the given list itself, so later adds go
	 * into the caller's list, and a null or unmodifiable list makes add fail.
	 */
	private List<EImpressaoComPreImpressao> impressoesComPreImpressao = new ArrayList<>();
	
	
	
	@Override
	public Processavel getProcessavel() {		
		// Both processavel accessors throw UnsupportedOperationException with the same message,
		// for reads and writes alike.
		throw new UnsupportedOperationException(MENSAGEM);
	}	
	
	@Override
	public void setProcessavel(Processavel processavel) {
		throw new UnsupportedOperationException(MENSAGEM);
	}

	public List<EImpressaoComPreImpressao> getImpressoesComPreImpressao() {
		return impressoesComPreImpressao;
	}
	public void setImpressoesComPreImpressao(List<EImpressaoComPreImpressao> impressoesComPreImpressao) {
		this.impressoesComPreImpressao = impressoesComPreImpressao;
	}
	public String getImpressora() {
		return impressora;
	}
	public void setImpressora(String impressora) {
		this.impressora = impressora;
	}

	public String getDocumentoEmitente() {
		return documentoEmitente;
	}
	public void setDocumentoEmitente(String documentoEmitente) {
		this.documentoEmitente = documentoEmitente;
	}	

	public Integer getSerie() {
		return serie;
	}
	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public String getRota() {
		return rota;
	}
	public void setRota(String rota) {
		this.rota = rota;
	}
	

	public void addImpressaoComPreImpressao(EImpressaoComPreImpressao eImpressaoComPreImpressao) {
		this.impressoesComPreImpressao.add(eImpressaoComPreImpressao);		
	}	
}
