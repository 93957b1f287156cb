/*
 * Carries the fields that identify one document; values go in only through the full constructor
 * and come out through the getters, as there are no setters.
 */
package br.com.zenmeren.util.fila.restservice;

/**
 * Conteudo (JSON) de uma mensagem da fila de retorno do servico REST: o documento a que ela se
 * refere.
 */
public class MensagemRestServiceDto
{
	private String documentoEmitente;

	private Integer tipoAmbiente;

	private Integer modelo;

	private Integer ano;

	private Integer serie;

	private Long numeroDocumento;

	private String ufEmitente;

	/**
	 * Leaves every field null; with no setters, only code that writes fields directly can fill an
	 * instance made this way.
	 */
	public MensagemRestServiceDto()
	{
	}

	/**
	 * Stores each argument as given, unchecked; the boxed types let any of them stay null.
	 */
	public MensagemRestServiceDto(String documentoEmitente, Integer tipoAmbiente, Integer modelo, Integer ano, Integer serie,
			Long numeroDocumento, String ufEmitente)
	{
		this.documentoEmitente = documentoEmitente;
		this.tipoAmbiente = tipoAmbiente;
		this.modelo = modelo;
		this.ano = ano;
		this.serie = serie;
		this.numeroDocumento = numeroDocumento;
		this.ufEmitente = ufEmitente;
	}

	public String getDocumentoEmitente()
	{
		return documentoEmitente;
	}

	public Integer getTipoAmbiente()
	{
		return tipoAmbiente;
	}

	public Integer getModelo()
	{
		return modelo;
	}

	public Integer getAno()
	{
		return ano;
	}

	public Integer getSerie()
	{
		return serie;
	}

	public Long getNumeroDocumento()
	{
		return numeroDocumento;
	}

	public String getUfEmitente()
	{
		return ufEmitente;
	}
}
