/*
 * Envelope whose processable payload is an e-mail copy request, with XStream helpers that write
 * the whole envelope as XML and read it back.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EEmailCopiaMEProcessavel;
import br.com.zenmeren.me.entidade.Processavel;

import com.thoughtworks.xstream.XStream;

public class EEnvelopeEmailCopia extends EMensagemProcessavel
{
	private static final XStream xstream = new XStream();
	private static final long serialVersionUID = 220241955508111813L;
	private EEmailCopiaMEProcessavel emailCopia;

	public EEmailCopiaMEProcessavel getEmailCopia()
	{
		return emailCopia;
	}

	public void setEmailCopia(EEmailCopiaMEProcessavel emailCopia)
	{
		this.emailCopia = emailCopia;
	}

	@Override
	public Processavel getProcessavel()
	{
		return getEmailCopia();
	}

	@Override
	public void setProcessavel(Processavel processavel)
	{
		this.setEmailCopia((EEmailCopiaMEProcessavel) processavel);
	}

	public String xmlBind()
	{
		return xstream.toXML(this);
	}

	public static EEnvelopeEmailCopia xmlUnbind(String xml)
	{
		// The XML must describe an EEnvelopeEmailCopia, as xmlBind produces; any other root type
		// fails the cast.
		return (EEnvelopeEmailCopia) xstream.fromXML(xml);
	}
}
