/*
 * Converts NFe event messages that arrive as text. Recognition and the default input pattern come
 * from the ReconhecedorEventoNFeTxtOobj singleton, and the originator is the value read from a B02
 * line of the content. Conversion runs three pre-converters in a fixed order: text to intermediate
 * XML, that XML to Sefaz XML, then into a batch. The target version is always NFE_EVENTO_1_00,
 * validation of the converted XML is off, and the batch id comes from ConversorUtil.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFeXmlOobjToXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEventoNFeInfToLote;
import br.com.zenmeren.me.recepcao.txt.reconhecedor.ReconhecedorEventoNFeTxtOobj;
import br.com.zenmeren.util.Texto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Conversor para eventos da NFe 1.0
 * 
 */
public class ConversorEventoNFeTxtOobj extends AbstractConversorEventoNFeBase
{
	/**
	 * Shared by every caller; getInstance builds it from the first Element received, and later
	 * arguments are ignored.
	 */
	private static ConversorEventoNFeTxtOobj instance = null;

	protected ConversorEventoNFeTxtOobj(final Element xconv)
	{
		super(xconv);
	}

	public static ConversorEventoNFeTxtOobj getInstance(final Element xconv)
	{
		if (instance == null)
		{
			synchronized(ConversorEventoNFeTxtOobj.class)
			{
				if (instance == null)
					instance = new ConversorEventoNFeTxtOobj(xconv);
			}
		}
		return instance;
	}

	@Override
	public boolean reconhece(final EMensagemCrua msg)
	{
		return ReconhecedorEventoNFeTxtOobj.getInstance().reconhece(msg);
	}

	@Override
	public String getPadraoEntradaDefault()
	{
		return ReconhecedorEventoNFeTxtOobj.getInstance().getPatternEntrada();
	}

	@Override
	public String identificarOriginador(final EMensagemCrua msg)
	{
		return ConversorEventoNFeTxtOobj.extrairCnpjEmit(msg);
	}

	public static String extrairCnpjEmit(final EMensagemCrua msg)
	{
		// Scans the lines from Texto.retornarLinhasNaoVaziasTrim in order, and the first B02 line
		// with a non-blank second field wins.
		for (final String linha : Texto.retornarLinhasNaoVaziasTrim(msg.getConteudo()))
		{
			if (linha.startsWith("B02"))
			{
				// Spaces and tabs are removed before splitting on pipes, so "B02 | 123 |" becomes
				// "B02|123|" and splits to ["B02","123"], giving 123; a B02 line with a blank
				// second field is skipped.
				final String[] campos = linha.replaceAll("[ \\t]+", "").split("\\|");
				if (campos.length >= 2 && StringUtils.isNotBlank(campos[1]))
					return campos[1];
			}
		}
		// No line starting with B02 had a usable second field.
		return null;
	}

	@Override
	public MODELO_ME getModelo()
	{
		return MODELO_ME.NFE;
	}

	@Override
	public List<PreConversor> getPreConversores()
    {
		// A new list is built on each call, and its order is the order the stages run in.
		final ArrayList<PreConversor> list = new ArrayList<>();

		list.add(new PreConversorEventoNFeTxtOobjToXmlOobj());
		list.add(new PreConversorEventoNFeXmlOobjToXmlSefaz());
		list.add(new PreConversorEventoNFeInfToLote());

	    return list;
    }

	@Override
	protected boolean isFazerValidacaoXmlConvertido()
	{
		return false;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(final EMensagemCrua emsg) throws ConversaoException
	{
		// The version is fixed whatever the message holds.
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected String getVersaoInformadaErp(final EMensagemCrua emsg)
	{
		return null;
	}

	@Override
	protected Long getIdLote(final EMensagemCrua msg) throws IDLoteInvalidoException
	{
		return ConversorUtil.getInstance().getIdLote(msg);
	}
}
