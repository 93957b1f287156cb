/*
 * Holds the parameters of a registry query (UF, environment, argument kind and argument value)
 * together with the parsed RetConsCad response. It converts the whole envelope to and from XML
 * with one shared XStream instance. bind and unbind are the two directions of the same mapping, so
 * every non-transient field added here also appears in the XML.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.RetConsCadDocument;

import com.thoughtworks.xstream.XStream;

public class EEnvelopeConsCad extends EMensagemProcessavel
{
	private static final long serialVersionUID = 1L;
	private static final XStream XS = new XStream();
	
	/**
	 * UF de consulta 
	 */
	private UF uf;

	/**
	 * Ambiente de consulta.
	 */
	private TIPO_AMBIENTE ambiente;

	/**
	 * Argumento da consulta. 
	 */
	private ARGS_CONS_CAD args;

	/**
	 * Valor do argumento. Pode conter o documento, com ou sem máscara
	 * ou a IE. 
	 */
	private String argumento;

	private RetConsCadDocument retCons;

	public UF getUF()
	{
		return uf;
	}

	public void setUF(UF uf)
	{
		this.uf = uf;
	}

	public TIPO_AMBIENTE getAmbiente()
	{
		return ambiente;
	}

	public void setAmbiente(TIPO_AMBIENTE ambiente)
	{
		this.ambiente = ambiente;
	}

	public ARGS_CONS_CAD getArgs()
	{
		return args;
	}

	public void setArgs(ARGS_CONS_CAD args)
	{
		this.args = args;
	}

	public String getArgumento()
	{
		return argumento;
	}

	public void setArgumento(String argumento)
	{
		this.argumento = argumento;
	}

	public RetConsCadDocument getRetCons()
	{
		return retCons;
	}

	public void setRetCons(RetConsCadDocument retCons)
	{
		this.retCons = retCons;
	}

	public static EMensagemProcessavel unbind(String xml)
	{
		// The XML may describe any EMensagemProcessavel subclass, not only this one; any other
		// root type fails the cast.
		return (EMensagemProcessavel) XS.fromXML(xml);
	}

	public String bind()
	{
		return XS.toXML(this);
	}
}
