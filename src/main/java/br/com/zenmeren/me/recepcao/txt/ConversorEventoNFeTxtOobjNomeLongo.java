/*
 * Recognizes NFe event text messages by file name: optional directory segments followed by
 * loteevento-<name>.txt, where the name has no dots or slashes. All conversion behaviour is
 * inherited from ConversorEventoNFeTxtOobj. The instance method reconhece uses the recognizer from
 * getReconhecedor(), while s_reconhece uses a class-level recognizer built from the same pattern,
 * so it needs no instance.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;

import org.dom4j.Element;

/**
 * Conversor de eventos NFe em txt reconhecidos pelo nome longo (loteevento-*.txt).
 * 
 */
public class ConversorEventoNFeTxtOobjNomeLongo extends ConversorEventoNFeTxtOobj
{
	private static final String PADRAO_MSG_EVENTO_TXT_SP_LONGO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteevento-[^\\.\\/\\\\]+\\.txt";
	/**
	 * Separate from the parent's singleton field, so this getInstance and the parent's return
	 * different objects.
	 */
	private static ConversorEventoNFeTxtOobjNomeLongo instance = null;
	/**
	 * Built once when the class loads and read only by s_reconhece.
	 */
	private static ReconhecedorPadraoEntrada reconhecedorEventoLongo = new ReconhecedorPadraoEntrada(PADRAO_MSG_EVENTO_TXT_SP_LONGO);

	private ConversorEventoNFeTxtOobjNomeLongo(final Element xconv)
	{
		super(xconv);
	}

	public static ConversorEventoNFeTxtOobjNomeLongo getInstance(final Element xconv)
	{
		if (instance == null)
		{
			synchronized(ConversorEventoNFeTxtOobjNomeLongo.class)
			{
				if (instance == null)
					instance = new ConversorEventoNFeTxtOobjNomeLongo(xconv);
			}
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault()
	{
		return ConversorEventoNFeTxtOobjNomeLongo.PADRAO_MSG_EVENTO_TXT_SP_LONGO;
	}

	@Override
	public boolean reconhece(final EMensagemCrua msg)
	{
		// With no recognizer configured the message is reported as not recognized, rather than
		// falling back to the parent's recognizer.
		if (this.getReconhecedor() == null)
			return false;

		return this.getReconhecedor().reconhece(msg);
	}

	public static boolean s_reconhece(final EMensagemCrua msg)
	{
		if (ConversorEventoNFeTxtOobjNomeLongo.reconhecedorEventoLongo == null)
			return false;

		return ConversorEventoNFeTxtOobjNomeLongo.reconhecedorEventoLongo.reconhece(msg);
	}
}
