/*
 * Enumerates three delivery origins, with codes 8, 9 and 10, each carrying a short label and a
 * longer description. Static lookups resolve a constant by code or by exact name.
 */
package br.com.zenmeren.recebe.entidade;

public enum ORIGEM_ENTREGA {

	RECEBE(8, "Recebe DFe", "Arquivo entregue diretamente pelo Recebe DFe"),
	ENVIO_FTP(9, "Envio FTP", "Arquivo entregue através de envio FTP"),
	ENTREGA_PERIFERICO(10, "Entrega Periférico", "Arquivo entregue em pasta remota pelo Motor Periférico");

	private final Integer codigo;
	private final String resumo;
	private final String descricao;

	private ORIGEM_ENTREGA(Integer codigo, String resumo, String descricao) {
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
	 * Integer.equals is used, so a null or unmatched code returns null instead of throwing.
	 */
	public static ORIGEM_ENTREGA fromValue(Integer codigo) {
	    for (ORIGEM_ENTREGA status : values()) {
	        if (status.getCodigo().equals(codigo)) {
	            return status;
	        }
	    }
	    return null;
	}
	
	/**
	 * The match is exact and case-sensitive against the constant name; anything else returns null.
	 */
	public static ORIGEM_ENTREGA fromName(String name) {
	    for (ORIGEM_ENTREGA status : values()) {
	        if (status.name().equals(name)) {
	            return status;
	        }
	    }
	    return null;
	}
	
	/**
	 * Unlike fromName, an unknown input is echoed back: "ENVIO_FTP" gives "Envio FTP", "XYZ" gives
	 * "XYZ", and null gives null.
	 */
	public static String getDescricaoOrigem(String origem) {
		for (ORIGEM_ENTREGA eOrigem : ORIGEM_ENTREGA.values()) {
			if (eOrigem.name().equals(origem)) {
				return eOrigem.getResumo();
			}
		}
		return origem;
	}
}
