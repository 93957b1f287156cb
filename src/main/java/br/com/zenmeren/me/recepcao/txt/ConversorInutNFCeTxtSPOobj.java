/*
 * Converts NFCe number-voiding requests in the SP text layout, with file names such as inutnfce-<1
 * to 15 digits>.txt, into Sefaz XML. getPreConversores builds a two-stage chain. First the text
 * becomes intermediate XML. Then that XML becomes Sefaz XML in the version that the inherited
 * determinadorVersaoLoteDFe prefers for INUTILIZACAO. The originator is a CNPJ taken from the
 * fifth pipe-separated field, and this class adds no extra validation.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorInutNFCeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorInutNFCeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Conversor de inutilizacao de NFCe em txt (layout SP) para xml.
 * 
 */
public class ConversorInutNFCeTxtSPOobj extends AbstractConversorInutilizacaoBase
{
	private static final Logger	      LOGGER					= Logger.getLogger(ConversorInutNFCeTxtSPOobj.class);
 	public static final String PADRAO_MSG_INUT_TXTSP_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutnfce-[0-9]{1,15}\\.txt";
    /**
     * Created once by getInstance; later calls return it and ignore their element.
     */
    private static ConversorInutNFCeTxtSPOobj instance;

	protected ConversorInutNFCeTxtSPOobj(final Element xconv)
	{
		super(xconv);
	}

    public static ConversorInutNFCeTxtSPOobj getInstance(final Element xconv)
    {
    	if (instance == null)
		{
			synchronized(ConversorInutNFCeTxtSPOobj.class)
			{
				if (instance == null)
					instance = new ConversorInutNFCeTxtSPOobj(xconv);
			}
		}
		return instance;
    }

	@Override
	public MODELO_ME getModelo()
	{
		return MODELO_ME.NFCE;
	}

	@Override
	public String getPadraoEntradaDefault()
	{
		return ConversorInutNFCeTxtSPOobj.PADRAO_MSG_INUT_TXTSP_OOBJ;
	}

	@Override
	public String identificarOriginador(final EMensagemCrua msg)
	{
		// The split runs over the whole content rather than one line, so fields are counted from
		// the start; with "A|B|C|D|E", split[4] is "E".
		final String[] split = msg.getConteudo().split("\\|");
		if (split.length < 5)
			return null;

		// Only a valid CNPJ is returned, with its mask removed; any other value in that field
		// yields null.
		if (UCpfCnpj.isValidCNPJ(split[4].trim()))
			return UCpfCnpj.retiraMascara(split[4].trim());

		// Pode ser CPF.
		return null;
	}

	@Override
	protected void validar(final EMensagemCrua msg, final VERSAO_ME versao) throws ConversaoException
	{
		// Sem validacao adicional
	}

	@Override
	public List<PreConversor> getPreConversores()
	{
		// The order matters: the second stage expects the XML that the first stage produces.
		final List<PreConversor> listConv = new ArrayList<PreConversor>();

		// Primeiro pre converter com conversor txt sp -> xml
		final PreConversorInutNFCeTxtSPToXmlOobj preConv = new PreConversorInutNFCeTxtSPToXmlOobj();
		listConv.add(preConv);

		// Depois xml -> xml Sefaz, na versao preferida para Inutilizacao.
		final VERSAO_ME versaoPreferida = this.determinadorVersaoLoteDFe.getVersaoPreferida(OPERACAO.INUTILIZACAO);
		PreConversor preConvOobj;
		// A null preferred version would make this switch throw NullPointerException.
		switch (versaoPreferida)
		{
			case NFCE_3_00:
			// Versions 3.00 and 3.10 share the 3.10 converter.
			case NFCE_3_10:
				preConvOobj = new PreConversorInutNFCeXmlOobjToXmlSefazV3_10();
				break;

			case NFCE_4_00:
				preConvOobj = new PreConversorInutNFCeXmlOobjToXmlSefazV4_00();
				break;

			default:
				// Any other version falls back to the 3.10 converter after logging a warning.
				LOGGER.warn("Versao preferida nao reconhecida: " + versaoPreferida + ". Assumindo v3.10");
				preConvOobj = new PreConversorInutNFCeXmlOobjToXmlSefazV3_10();
				break;
		}

		// Sets the validate-before flag on the Sefaz stage only; the text stage keeps its default.
		preConvOobj.setFazerValidacaoAntes(true);
		listConv.add(preConvOobj);

		return listConv;
	}

	@Override
	protected String getVersaoInformadaErp(final EMensagemCrua emsg)
	{
		return null;
	}
}
