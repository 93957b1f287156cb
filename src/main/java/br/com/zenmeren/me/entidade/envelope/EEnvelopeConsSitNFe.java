/*
 * Holds the input of an NF-e status query (UF, environment and access key) and its RetConsSitNFe
 * response, and serializes itself to and from XML through a shared static XStream.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;

import com.thoughtworks.xstream.XStream;

public class EEnvelopeConsSitNFe extends EMensagemProcessavel
{
	private static final long serialVersionUID = -1608178064665827089L;
	private static final XStream XS = new XStream();

	private UF uf;
	private TIPO_AMBIENTE ambiente;
	private ChaveAcesso chaveAcesso;
	private RetConsSitNFeDocument retConsSit;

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

	public RetConsSitNFeDocument getRetConsSit()
	{
		return this.retConsSit;
	}

	public void setRetConsSit(RetConsSitNFeDocument retConsSit)
	{
		this.retConsSit = retConsSit;
	}

	public static EMensagemProcessavel unbind(String xml)
	{
		// The result is typed as the base class; the XML must describe some EMensagemProcessavel
		// subclass or the cast fails.
		return (EMensagemProcessavel) XS.fromXML(xml);
	}

	public String bind()
	{
		// Writes all non-transient fields, inherited ones included, in the form unbind reads back.
		return XS.toXML(this);
	}

	public ChaveAcesso getChaveAcesso()
	{
		return chaveAcesso;
	}

	public void setChaveAcesso(ChaveAcesso chaveAcesso)
	{
		this.chaveAcesso = chaveAcesso;
	}
}
