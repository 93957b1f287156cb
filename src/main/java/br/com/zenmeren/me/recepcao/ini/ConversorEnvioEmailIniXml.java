/*
 * Turns an INI e-mail request into an envioEmail XML string, returned from getXmlPreConvertido.
 * Keys are upper-cased first so they match the CHAVENFE, DESTINATARIO and ANEXOPDF constants
 * whatever their case. The text is then parsed with commons-configuration and the two required
 * fields are checked. Each access key becomes a chaveAcesso element, and all recipients are joined
 * into one listaEmails under emailCopia. getInstance and getInstanceIni share one static instance,
 * and reconhece uses the recognizer built in the constructor.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioEmailXmlOobj;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * <code>
[EmailNFe 20070606121310]
CHAVENFE <CHAVENFE>
DESTINATARIO <DESTINATARIO>
ANEXOPDF  Sim
</code>
 */
public class ConversorEnvioEmailIniXml extends ConversorEnvioEmailXmlOobj{
	public static final String CHAVENFE = "CHAVENFE";
	public static final String DESTINATARIO = "DESTINATARIO";
	public static final String ANEXOPDF = "ANEXOPDF";
	/**
	 * Optional directory segments, then email, 1 to 32 digits, '#', 14 digits and .txt, e.g.
	 * out/email7#12345678901234.txt.
	 */
	public static final String PADRAO_MSG_EMAIL_INI = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*email[0-9]{1,32}#[0-9]{14}\\.txt";
	private ReconhecedorPadraoEntrada reconhecedorIni = new ReconhecedorPadraoEntrada(PADRAO_MSG_EMAIL_INI); 
	private static ConversorEnvioEmailIniXml instanceIni;
	
	public ConversorEnvioEmailIniXml(){
		this(null);
	}
	
	public ConversorEnvioEmailIniXml(Element xconv) {
		reconhecedorIni  = new ReconhecedorPadraoEntrada(this, xconv);
		if (this.getClass().equals(ConversorEnvioEmailIniXml.class)) {
			instanceIni = this;
		}
	}
	
	public static ConversorEnvioEmailIniXml getInstanceIni(Element xconv){
		if(instanceIni == null){
			instanceIni = new ConversorEnvioEmailIniXml(xconv);
		}
		return instanceIni;
	}
	
	/**
	 * Same as getInstanceIni; both fill and return the same static field.
	 */
	public static ConversorEnvioEmailIniXml getInstance(Element xconv){
		if(instanceIni == null){
			instanceIni = new ConversorEnvioEmailIniXml(xconv);
		}
		return instanceIni;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EMAIL_INI;
	}
	
	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorIni;
	}
	
	@Override
	protected String getXmlPreConvertido(EMensagemCrua msg)	throws ConversaoException {
		//Conversão do INI para XML do OOBJ
		HierarchicalINIConfiguration conf;
		try {
			conf = new HierarchicalINIConfiguration();
			// Upper-casing the keys first lets a line such as chavenfe=... be found under
			// CHAVENFE.
			conf.load(new StringReader(tornarChavesMaiusculas(msg.getConteudo())));
			
		} catch (ConfigurationException e) {
			// A parse failure becomes an uncatalogued-error rejection that keeps the cause.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
		}
		String[] chaves = conf.getStringArray(CHAVENFE);
		String[] dests = conf.getStringArray(DESTINATARIO);
		String danfe = conf.getString(ANEXOPDF);

		// A missing CHAVENFE or DESTINATARIO stops conversion with a message naming the field.
		// ANEXOPDF is optional.
		if(chaves == null || chaves.length==0){
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Campo obrigatorio nao foi informado: CHAVENFE");
		}
		if(dests == null || dests.length==0){
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Campo obrigatorio nao foi informado: DESTINATARIO");
		}
		
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		Element root = factory.createElement("envioEmail");
		doc.setRootElement(root);
		
		//Preenche a Chave de Acesso
		for (String chave : chaves) {
			Element xch = factory.createElement("chaveAcesso");
			xch.setText(chave);
			root.add(xch);
		}
		
		//Prenche a Lista de Emails de copia
		StringBuilder sb = new StringBuilder();
		String sep = "";
		// Joins recipients with commas and no trailing separator, e.g. {"d1", "d2"} gives "d1,d2".
		for (String dest : dests) {
			sb.append(sep).append(dest);
			sep = ",";
		}
		Element xcopia = factory.createElement("emailCopia");
		root.add(xcopia);
		
		Element xdests = factory.createElement("listaEmails");
		xdests.setText(sb.toString());
		xcopia.add(xdests);
		
		// The empty enviarDanfe flag is added only when ANEXOPDF, trimmed, equals sim in any case.
		// " Sim " qualifies; "S" or a blank value does not.
		if (StringUtils.isNotBlank(danfe) && danfe.trim().equalsIgnoreCase("sim")){
		Element xdanfe = factory.createElement("enviarDanfe");
		xdanfe.setText("");
		xcopia.add(xdanfe);
		}
		// Swaps the first envioEmail opening tag, with any attributes, for one declaring the
		// namespace. Once re-parsed, the root and its unprefixed children belong to that
		// namespace.
		return doc.asXML().replaceFirst("<envioEmail[^>]*>", "<envioEmail xmlns=\"http://www.zenmeren.com.br/nfe\">");
	}
	
	/**
	 * Group 2 is a run of letters, '_' and spaces directly before '='. Group 3 runs to the end of
	 * the line, so an '=' inside a value is not read as a key. Each key is upper-cased in place,
	 * e.g. "anexoPdf=Sim" becomes "ANEXOPDF=Sim" and the value is untouched. The replacement keeps
	 * the same length, so match offsets taken from ini stay valid in sb.
	 */
	public static String tornarChavesMaiusculas(String ini){
		StringBuilder sb = new StringBuilder(ini);
		Pattern p = Pattern.compile("([\\r\\n]*)([a-zA-Z\\_ ]+)(\\=.*[\\r\\n]*)");
		Matcher m = p.matcher(ini);
		while(m.find()){
			int start = m.start(2);
			int end = m.end(2);
			sb.replace(start, end, sb.substring(start, end).toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * Uses getInstanceIni(null), so a first call here creates the shared instance with a null
	 * xconv.
	 */
	public static boolean s_reconhece(EMensagemCrua msg) {
		return getInstanceIni(null).reconhece(msg);
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorIni.reconhece(msg);
	}
}
