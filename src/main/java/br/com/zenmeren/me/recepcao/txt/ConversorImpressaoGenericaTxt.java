/*
 * Passes a print message through unchanged. converter wraps the raw content in an
 * EEnvelopeImpressaoGenerica, copying direction, exception and metadata, and sets as its
 * processable an EImpressaoGenerica built from the same content. Recognition goes through a
 * ReconhecedorPadraoEntrada created in the constructor from the current singleton and the
 * configuration element. The default pattern names impressao.txt after optional directory
 * segments. No originator or model is reported; both are null.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EImpressaoGenerica;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoGenerica;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import org.dom4j.Element;

/**
 * Conversor para impressao generica: repassa o conteudo da mensagem como EImpressaoGenerica.
 * 
 */
public class ConversorImpressaoGenericaTxt implements Conversor
{
	private static volatile ConversorImpressaoGenericaTxt instance = null;
	private final static String PADRAO_MSG_IMPRESSAO_TXT = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*impressao.txt";
	/**
	 * Set once per object in the constructor; reconhece and getReconhecedor both use it.
	 */
	private ReconhecedorPadraoEntrada reconhecedor;

	public ConversorImpressaoGenericaTxt(final Element xconv)
	{
		this.reconhecedor = new ReconhecedorPadraoEntrada(instance, xconv);
	}

	/**
	 * Returns the cached object when one exists; otherwise it builds one from this call's element
	 * and stores it.
	 */
	public static ConversorImpressaoGenericaTxt getInstance(final Element xconv)
	{
		if (instance != null)
		{
			return instance;
		}

		instance = new ConversorImpressaoGenericaTxt(xconv);

		return instance;
	}

	@Override
	public EMensagemProcessavel converter(final EMensagemCrua msg) throws ConversaoException
	{
		final EEnvelopeImpressaoGenerica env = new EEnvelopeImpressaoGenerica();
		env.setConteudo(msg.getConteudo());
		env.setDirecao(msg.getDirecao());
		env.setException(msg.getException());
		env.setMetaMensagem(msg.getMetaMensagem());
		// The content goes both into the envelope and into the processable object.
		env.setProcessavel(new EImpressaoGenerica(msg.getConteudo()));
		return env;
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor()
	{
		return this.reconhecedor;
	}

	@Override
	public String getPadraoEntradaDefault()
	{
		return ConversorImpressaoGenericaTxt.PADRAO_MSG_IMPRESSAO_TXT;
	}

	@Override
	public String identificarOriginador(final EMensagemCrua msg)
	{
		return null;
	}

	@Override
	public MODELO_ME getModelo()
	{
		return null;
	}

	@Override
	public boolean reconhece(final EMensagemCrua msg)
	{
		return this.reconhecedor.reconhece(msg);
	}
}
