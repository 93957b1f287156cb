package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorInutNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorInutNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Converte mensagens TXT-OOBJ de inutilização de NFe para XML-SEFAZ.
 */
public class ConversorInutNfeTxtOobj extends AbstractConversorInutilizacaoBase
{
	private static final Logger LOGGER = Logger.getLogger(ConversorInutNfeTxtOobj.class);
	
	/**
	 * Padrão de arquivo TXT de inutilização sendo enviado diretamente pelo ERP, normalmente precedido de
	 * uma pasta que identifica o contribuinte, ou outra indicação, e um separador regex (ou seja,
	 * duas barras invertidas seguidas de uma barra normal).
	 */
	public static final String PADRAO_MSG_INUT_TXT_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut-[0-9]{1,15}\\.txt";
	
	/**
	 * Shared singleton: the first xconv passed to getInstance wins and later descriptors are
	 * ignored.
	 */
	private static ConversorInutNfeTxtOobj instance;
	
	/**
	 * Read once per instance at construction, so a later change in the preferred version needs a
	 * new instance to take effect.
	 */
	private final VERSAO_ME versao = determinadorVersaoLoteDFe.getVersaoEmissaoPreferida();
	
	/**
	 * @param xconv
	 *            Elemento DOM4J interpretado como um descritor atributos do conversor.
	 */
	protected ConversorInutNfeTxtOobj(Element xconv)
	{
		super(xconv);
	}
	
	/**
	 * @param xconv
	 *            Elemento DOM4J interpretado como um descritor atributos do conversor.
	 */
	public static ConversorInutNfeTxtOobj getInstance(Element xconv)
	{
		// Double-checked lazy creation; the second test inside the lock keeps two threads from
		// each building an instance.
		if (instance == null)
			synchronized (ConversorInutNfeTxtOobj.class)
			{
				if (instance == null)
					instance = new ConversorInutNfeTxtOobj(xconv);
			}
		
		return instance;
	}
	
	@Override
	public MODELO_ME getModelo()
	{
		return MODELO_ME.NFE;
	}
	
	@Override
	public String getPadraoEntradaDefault()
	{
		return PADRAO_MSG_INUT_TXT_OOBJ;
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg)
	{
		// Fields are pipe-separated; the fifth field (index 4) is taken as the originator's CNPJ.
		String[] split = msg.getConteudo().split("\\|");
		// Fewer than five fields means no CNPJ position, so the originator stays unknown instead
		// of throwing.
		if (split.length < 5)
			return null;
		
		// Only a valid CNPJ counts; the mask is stripped so the returned value holds digits only.
		if (UCpfCnpj.isValidCNPJ(split[4].trim()))
			return UCpfCnpj.retiraMascara(split[4].trim());
		else
			return null;
	}
	
	@Override
	protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException
	{
		// A validação fica a cargo dos pré-conversores
	}
	
	@Override
	public List<PreConversor> getPreConversores()
	{
		List<PreConversor> listConv = new ArrayList<PreConversor>();
		
		// Order matters: the TXT is first turned into XML-OOBJ, and only then converted to the
		// SEFAZ layout.
		PreConversorInutNfeTxtSPToXmlOobj preConv = new PreConversorInutNfeTxtSPToXmlOobj();
		listConv.add(preConv);
		
		PreConversor preConvOobj;
		switch (versao)
		{
			case NFE_3_10:
				preConvOobj = new PreConversorInutNfeXmlOobjToXmlSefazV3_10();
				break;
			case NFE_4_00:
				preConvOobj = new PreConversorInutNfeXmlOobjToXmlSefazV4_00();
				break;
			// Any version other than 3.10 or 4.00 falls back to the 3.10 layout with a warning
			// instead of failing.
			default:
				LOGGER.warn(new StringBuilder("Versao preferida nao reconhecida: ")
					.append(versao)
					.append(". Assumindo v")
					.append("3.10")
					.toString());
				preConvOobj = new PreConversorInutNfeXmlOobjToXmlSefazV3_10();
				break;
		}
		// Validation happens inside the pre-converter, which is why validar here does nothing.
		preConvOobj.setFazerValidacaoAntes(true);
		listConv.add(preConvOobj);
		
		return listConv;
	}
	
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg)
	{
		// A determinação de versão é feita pelo determinador de versão, e não pelo ERP
		return null;
	}
}
