/*
 * Enumerates three entry states for a document, with codes 50 to 52, labels and descriptions, plus
 * a lookup by code and predicates over the current constant.
 */
package br.com.zenmeren.recebe.entidade;

public enum STATUS_ENTRADA {	
		
	NAO_REGISTRADA(50, "Não registrada", "O documento não entrou na empresa"),
	REGISTRADA(51, "Registrada", "O documento já entrou na empresa"),
	RECUSADA(52, "Entrada Recusada", "O documento foi recusado!");
	
	private final Integer codigo;
	private final String resumo;
	private final String descricao;

	private STATUS_ENTRADA(Integer codigo, String resumo, String descricao) {
		this.codigo = codigo;
		this.resumo = resumo;
		this.descricao = descricao;
	}

	public Integer getCodigo() {
		return codigo;
	}
	public String getResumo() {
		return resumo;
	}
	public String getDescricao() {
		return descricao;
	}

	/**
	 * A null or unknown code returns null.
	 */
	public static STATUS_ENTRADA fromValue(Integer codigo) {
	    for (STATUS_ENTRADA status : values()) {
	        if (status.getCodigo().equals(codigo)) {
	            return status;
	        }
	    }
	    return null;
	}
	
	public boolean isEntrou() {
		return this.equals(REGISTRADA);
	}

	public boolean isRecusada() {
		return this.equals(RECUSADA);
	}
	
	/**
	 * True for REGISTRADA or RECUSADA, so only NAO_REGISTRADA yields false; a refused entry counts
	 * here as much as a registered one.
	 */
	public boolean isEfetivada() {
		return isEntrou() || isRecusada();
	}
}
