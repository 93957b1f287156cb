/*
 * Builds an inutNFe/infInut XML from a key=value text request, on top of
 * ConversorInutNfeXmlOobjAntigo. converterInutXml upper-cases the content and reads it as
 * java.util.Properties. It then checks the required fields, adds elements in a fixed order and
 * inserts the namespace by text replacement. Recognition uses a static reconhecedorIni that each
 * constructor call rebuilds from that instance and xconv.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ConversorInutNfeIniAntigo extends ConversorInutNfeXmlOobjAntigo{
	
	private static final String AMBIENTE = "AMBIENTE";
	private static final String CODIGOUF = "CODIGOUF";
	private static final String ANO = "ANO";
	private static final String CNPJ = "CNPJ";
	private static final String SERIE = "SERIE";
	private static final String NFEINI = "NFEINI";
	private static final String NFEFIM = "NFEFIM";
	private static final String JUSTIFICATIVA = "JUSTIFICATIVA";

	public static final String PADRAO_MSG_INUT_INI = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutiliza[0-9]{1,9}\\-[0-9]{1,9}#[0-9]{14}\\.txt";
	/**
	 * Static and shared by all instances. Each constructor call reassigns it, so the recognizer
	 * from the most recently built instance is the one in use.
	 */
	private static ReconhecedorPadraoEntrada reconhecedorIni = new ReconhecedorPadraoEntrada(PADRAO_MSG_INUT_INI);
	
	
	private static ConversorInutNfeIniAntigo instance;
	
	public ConversorInutNfeIniAntigo(Element xconv){
		reconhecedorIni  = new ReconhecedorPadraoEntrada(this, xconv);
	}
	
	/**
	 * Built on the first call only; later calls return it and ignore xconv.
	 */
	public static ConversorInutNfeIniAntigo getInstance(Element xconv){
		if(instance == null){
			instance = new ConversorInutNfeIniAntigo(xconv);
		}
		return instance;
	}
	
	@Override
	protected String converterInutXml(EMensagemCrua msg) throws ConversaoException {
		Document doc = DocumentHelper.createDocument();
		DocumentFactory fac = DocumentFactory.getInstance();
		Element inut = fac.createElement("inutNFe");
		doc.setRootElement(inut);
		
		Element inf = fac.createElement("infInut");
		inut.add(inf);
		
		// Upper-casing the whole text makes key lookups case-insensitive but also upper-cases
		// values such as the justification. Properties reads a header line like [INUTILIZACAONFE]
		// as a key with an empty value, which is never looked up.
		String txt = msg.getConteudo().toUpperCase();
		Properties props;
		try {
			props = new Properties();
			props.load(new StringReader(txt));
		} catch (IOException e1) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e1);
		}
		
		String amb = props.getProperty(AMBIENTE);
		String cUF = props.getProperty(CODIGOUF);
		String ano = props.getProperty(ANO);
		String cnpj = props.getProperty(CNPJ);
		String serie = props.getProperty(SERIE);
		String nfeini = props.getProperty(NFEINI);
		String nfefim = props.getProperty(NFEFIM);
		String just = props.getProperty(JUSTIFICATIVA);
		
		// Checks run before any element is added, and the first blank field throws. AMBIENTE and
		// NFEFIM are optional, so they are not checked here.
		validarObrigatorio(CODIGOUF, cUF);
		validarObrigatorio(ANO, ano);
		validarObrigatorio(CNPJ, cnpj);
		validarObrigatorio(SERIE, serie);
		validarObrigatorio(NFEINI, nfeini);
		validarObrigatorio(JUSTIFICATIVA, just);
		
		// Without AMBIENTE the tpAmb element is left out entirely rather than written empty.
		if (StringUtils.isNotBlank(amb)) {
			addElement(inf, "tpAmb", amb);
		}
		addElement(inf, "cUF", cUF);
		addElement(inf, "ano", ano);
		addElement(inf, "CNPJ", cnpj);
		addElement(inf, "serie", serie);
		addElement(inf, "nNFIni", nfeini);
		// A blank NFEFIM makes the range a single number, e.g. NFEINI=123457 alone gives nNFIni
		// and nNFFin both 123457.
		addElement(inf, "nNFFin", StringUtils.isNotBlank(nfefim)? nfefim: nfeini);
		addElement(inf, "xJust", just);
		
		return aplicarNamespace(doc.asXML());
	}
	
	private String aplicarNamespace(String xmlInut) {
		// Matches the inutNFe tag only when nothing but whitespace precedes '>', as with the
		// attribute-less root built above. Re-parsed, the unprefixed children then inherit the
		// namespace.
		return xmlInut.replaceFirst("<inutNFe[ \r\n\t]*>", "<inutNFe xmlns=\"http://www.zenmeren.com.br/nfe\">");
	}

	/**
	 * Values are trimmed; a null value yields an empty element instead of being skipped.
	 */
	private void addElement(Element parent, String name, String value) {
		Element elto = DocumentHelper.createElement(name);
		if (value != null) {
			elto.setText(value.trim());
		}
		parent.add(elto);
	}
	
	/**
	 * Blank covers null, empty and whitespace-only values; the message names the missing field.
	 */
	private void validarObrigatorio(String nome, String valor) throws ConversaoException{
		if(StringUtils.isBlank(valor)){
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), String.format("O campo '%s' e obrigatorio e nao foi informado.", nome));
		}
	}
	
	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorIni;
	}
	
	public static String getPadraoEntrada(){
		return PADRAO_MSG_INUT_INI; 
	}
	
	/**
	 * Goes through getInstance(null); if no instance exists yet, building one also replaces the
	 * static recognizer with one made from a null xconv.
	 */
	public static boolean s_reconhece(EMensagemCrua msg){
		return getInstance(null).reconhece(msg);
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorIni.reconhece(msg);
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return super.identificarOriginador(msg);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
}
