package br.com.zenmeren.localdatabase.dto;

/**
 * Registro da contingencia incremental de uma NFC-e emitida em normal, no banco local. O retorno
 * passa por AGUARDANDO (enviada, sem resposta), AGUARDANDO_OFF (sem resposta no prazo: a copia
 * OFF-NFCE sera emitida e a resposta normal nao sera entregue), OFF (copia OFF-NFCE emitida) ou
 * NORMAL (resposta da emissao normal entregue).
 */
public class ContingenciaIncremental {

	/**
	 * Prefix shared by AGUARDANDO and AGUARDANDO_OFF. isAguardando matches on the prefix;
	 * isRetornoEntregue compares the exact value.
	 */
	private static final String AGUARDANDO = "AGUARDANDO";

	private String id;

	private String chaveNormal;

	private String chaveOff;

	private String nomeArquivo;

	/**
	 * Integer rather than int, so an empty column reads back as null instead of 0.
	 */
	private Integer ambiente;

	private Integer serie;

	private String emitente;

	private String retorno;

	/** A resposta da emissao normal ainda nao chegou (AGUARDANDO ou AGUARDANDO_OFF). */
	public boolean isAguardando() {
		// A null retorno, meaning no status yet, does not count as waiting.
		return retorno != null && retorno.startsWith(AGUARDANDO);
	}

	/**
	 * O destino da resposta ja esta decidido: entregue a da emissao normal (NORMAL) ou a da
	 * OFF-NFCE (AGUARDANDO_OFF, OFF).
	 */
	public boolean isRetornoEntregue() {
		// AGUARDANDO_OFF counts as decided because the answer will come from the OFF-NFCE copy. A
		// null retorno counts as not decided.
		return retorno != null && !AGUARDANDO.equals(retorno);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChaveNormal() {
		return chaveNormal;
	}

	public void setChaveNormal(String chaveNormal) {
		this.chaveNormal = chaveNormal;
	}

	public String getChaveOff() {
		return chaveOff;
	}

	public void setChaveOff(String chaveOff) {
		this.chaveOff = chaveOff;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public Integer getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(Integer ambiente) {
		this.ambiente = ambiente;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public String getEmitente() {
		return emitente;
	}

	public void setEmitente(String emitente) {
		this.emitente = emitente;
	}

	public String getRetorno() {
		return retorno;
	}

	public void setRetorno(String retorno) {
		this.retorno = retorno;
	}
}
