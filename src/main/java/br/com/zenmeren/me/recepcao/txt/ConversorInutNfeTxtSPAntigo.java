/*
 * Turns a pipe-separated TXT inutilization message into an inutNFe XML string. A single static
 * ReconhecedorPadraoEntrada decides which inputs match, for every instance and for s_reconhece.
 * Each constructor call replaces it, so the most recent construction decides what is recognized.
 * converterInutXml fills infInut field by field, then aplicarNamespace adds the default namespace
 * to the root tag as plain text.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConversorInutNfeTxtSPAntigo extends ConversorInutNfeXmlOobjAntigo
{
	/**
	 * Padrão de arquivo TXT de inutilização sendo enviado diretamente pelo ERP, normalmente precedido de uma pasta que identifica o contribuinte, ou outra indicação, e um separador regex (ou seja, duas barras invertidas seguidas de uma barra normal).
	 */
	public static final String PADRAO_MSG_INUT_TXT_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut(nfce)?-[0-9]{1,15}\\.txt";
	
	/**
	 * Built from the default pattern when the class loads. It matches names such as
	 * "cliente_1/inut-42.txt" or "inutnfce-7.txt": any number of folder segments ending in a slash
	 * or backslash, then 1 to 15 digits.
	 */
	private static ReconhecedorPadraoEntrada reconhecedorTxt = new ReconhecedorPadraoEntrada(PADRAO_MSG_INUT_TXT_OOBJ);
	
	public ConversorInutNfeTxtSPAntigo()
	{
		this(null);
	}
	
	/**
	 * @param xconv Elemento DOM4J interpretado como um descritor atributos do conversor.
	 */
	public ConversorInutNfeTxtSPAntigo(Element xconv)
	{
		reconhecedorTxt = new ReconhecedorPadraoEntrada(this, xconv);
	}

	@Override
	protected String converterInutXml(EMensagemCrua msg) throws ConversaoException
	{
		String[] arr = msg.getConteudo().split("\\|");
		// Nine fields are required because every index up to 8 is read below, even when tpAmb or
		// nNFFin is blank.
		if(arr.length < 9)
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), String.format("Arquivo TXT invalido: deve conter %s campos e so contem %s.", 9, arr.length));
		
		Document doc = DocumentHelper.createDocument();
		DocumentFactory fac = DocumentFactory.getInstance();
		Element inut = fac.createElement("inutNFe");
		doc.setRootElement(inut);
		Element inf = fac.createElement("infInut");
		inut.add(inf);
		
		int i = 0;

		// Field 0 holds the version and is skipped. A blank field 1 leaves tpAmb out entirely,
		// while other blank fields still produce empty elements.
		i++;//versao
		if(StringUtils.isNotBlank(arr[i]))//identificador tpAmb
			addElement(inf, "tpAmb", arr[i]);
		i++;	
		addElement(inf, "cUF", arr[i++]);
		addElement(inf, "ano", arr[i++]);
		addElement(inf, "CNPJ", arr[i++]);
		addElement(inf, "serie", arr[i++]);
		addElement(inf, "nNFIni", arr[i++]);
		// sem número final, usa o número inicial
		addElement(inf, "nNFFin", StringUtils.isNotBlank(arr[i])?arr[i++]:arr[i++-1]);
		addElement(inf, "xJust", arr[i++]);
		
		return aplicarNamespace(doc.asXML());
	}
	
	private String aplicarNamespace(String xmlInut)
	{
		//aplica namespace
		return xmlInut.replaceFirst("<inutNFe[ \r\n\t]*>", "<inutNFe xmlns=\"http://www.zenmeren.com.br/nfe\">");
	}
	
	private void addElement(Element parent, String name, String value)
	{
		Element elto = DocumentHelper.createElement(name);
		if(value != null)
			elto.setText(value.trim());
		parent.add(elto);
	}

	public static String getPadraoEntrada()
	{
		return PADRAO_MSG_INUT_TXT_OOBJ;
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg)
	{
		return s_reconhece(msg);
	}
	
	public static boolean s_reconhece(EMensagemCrua msg)
	{
		return reconhecedorTxt.reconhece(msg);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor()
	{
		return reconhecedorTxt;
	}

	@Override
	public String getPadraoEntradaDefault()
	{
		return getPadraoEntrada();
	}
}
