/*
 * Converts an older SEFAZ NF-e number-voiding (inutilização) XML into the internal format handled
 * by its parent, using the SEFAZ 1.07 schema and its own file-name recognizer. The content is
 * parsed with XMLBeans, its fields are copied into a new internal document, and that document is
 * serialized back to text. The static helpers share one instance, which the exact class registers
 * from its constructor.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobjAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.inf.portalfiscal.nfe.InutNFeDocument;
import br.inf.portalfiscal.nfe.TInutNFe;

import java.net.URL;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

public class ConversorInutNfeSefazAntigo extends ConversorInutNfeXmlOobjAntigo {

	/**
	 * After optional folders: one to 44 digits, "-" or "_", then "inu" or "inut", then ".xml" or
	 * ".XML". For example "35123-inut.xml" and "99_inu.XML" match.
	 */
	public static final String PADRAO_MSG_INUT_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*[0-9]{1,44}(-|_)inu(t)?\\.(xml|XML)";
	
	private static URL URL_SCHEMA_SEFAZ = null;
	
	private static ConversorInutNfeSefazAntigo instanceSefaz;
	
	/** Reconhecedor usado para validar entrada */
	private ReconhecedorPadraoEntrada reconhecedorSefaz = new ReconhecedorPadraoEntrada(PADRAO_MSG_INUT_SEFAZ);
	
	public ConversorInutNfeSefazAntigo(Element xconv) {
		// Replaces the pattern-only recognizer from the field initializer with one built from this
		// converter and the configuration.
		this.reconhecedorSefaz = new ReconhecedorPadraoEntrada(this, xconv);
		// Subclasses do not overwrite the shared instance.
		if(this.getClass().equals(ConversorInutNfeSefazAntigo.class)){
			instanceSefaz = this;
		}
	}


	@Override
	protected URL getUrlSchema() {
		// The URL is looked up once and cached in a static field. While the schema is missing from
		// the classpath, every call retries the lookup and throws a RuntimeException.
		if(URL_SCHEMA_SEFAZ == null){
			String caminho = "nfe/schemas/sefaz/1.07/inutNFe_v1.07.xsd";
			URL_SCHEMA_SEFAZ = Arquivo.getURLRelativaClasspath(caminho);
			if(URL_SCHEMA_SEFAZ == null){
				throw new RuntimeException("Schema Inut SEFAZ nao encontrado: " + caminho);
			}
		}
		return URL_SCHEMA_SEFAZ;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
	
	public static String getPadraoEntrada() {
		return PADRAO_MSG_INUT_SEFAZ;
	}
	

	public static ConversorInutNfeSefazAntigo getInstanceSefaz(Element xconv) {
		if(instanceSefaz == null){
			instanceSefaz = new ConversorInutNfeSefazAntigo(xconv);
		}
		return instanceSefaz;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return this.reconhecedorSefaz.reconhece(msg);
	}
	public static boolean s_reconhece(EMensagemCrua msg) {
		// If no instance exists yet, one is created here with a null configuration.
		return getInstanceSefaz(null).reconhece(msg);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return this.reconhecedorSefaz;
	}
	
	/**
	 * Converte XML de inutilizacao SEFAZ para o formato OOBJ.
	 * @throws ConversaoException 
	 */
	@Override
	protected String converterInutXml(EMensagemCrua msg) throws ConversaoException {
		try {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(InutNFeDocument.type);
			InutNFeDocument docSefaz = InutNFeDocument.Factory.parse(msg.getConteudo(), xmlOpts);
			xmlOpts = null;
			br.com.zenmeren.nfe.InutNFeDocument docOobj = br.com.zenmeren.nfe.InutNFeDocument.Factory.newInstance();
			TInutNFe.InfInut infSef = docSefaz.getInutNFe().getInfInut();
			br.com.zenmeren.nfe.TInutNFe.InfInut infOobj = docOobj.addNewInutNFe().addNewInfInut();
			// Enums are copied by their string value because the source and target types differ.
			infOobj.setTpAmb(TAmb.Enum.forString(infSef.getTpAmb().toString()));
			infOobj.setCUF(TCodUfIBGE.Enum.forString(infSef.getCUF().toString()));
			infOobj.setAno(infSef.getAno());
			infOobj.setCNPJ(infSef.getCNPJ());
			infOobj.setSerie(infSef.getSerie());
			infOobj.setNNFIni(infSef.getNNFIni());
			infOobj.setNNFFin(infSef.getNNFFin());
			infOobj.setXJust(infSef.getXJust());
			return XmlBeanUtil.xmlText(docOobj);
		} catch (XmlException e) {
			// Any XMLBeans parse failure becomes a schema-failure rejection.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema(), e);
		}
	}
}
