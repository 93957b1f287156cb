/*
 * Turns an Oobj XML e-mail request into an envelope that asks for copies of documents to be
 * mailed. converter first passes the raw content through the getXmlPreConvertido hook, checks it
 * against the emailCopia.xsd schema and then parses it with dom4j. From the root it reads the
 * access keys, the environment and the emailCopia block, which holds the recipients and the DANFE
 * and boleto flags. The result is an EEnvelopeEmailCopia that carries the original message
 * metadata. Recognition goes through a ReconhecedorPadraoEntrada built from this converter and its
 * configuration element.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEmailCopiaMEProcessavel;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Conversor para envio de e-mail a partir de mensagem padrão Oobj.
 */
public class ConversorEnvioEmailXmlOobj implements Conversor {

	/**
	 * Set by getInstance on its first call, and also by every constructor call on this exact
	 * class, so the latest directly built instance replaces it; building a subclass leaves it
	 * unchanged.
	 */
	private static ConversorEnvioEmailXmlOobj instance;

	/**
	 * Padrão de entrada customizado para as mensagens Oobj de e-mail.
	 */
	public static final String PADRAO_MSG_EMAIL_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*email-[0-9]{1,44}\\.xml";

	/**
	 * Every constructor replaces this value with a recognizer built from this converter and its
	 * configuration element.
	 */
	private ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_EMAIL_OOBJ);

	/**
	 * Construtor padrão.
	 */
	public ConversorEnvioEmailXmlOobj() {
		this(null);
	}

	/**
	 * Construtor com XML de configuração.
	 *
	 * @param xconv  XML de configuração do conversor.
	 */
	public ConversorEnvioEmailXmlOobj(Element xconv) {
		reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);

		if (getClass().equals(ConversorEnvioEmailXmlOobj.class)) {
			// Atualiza instancia
			instance = this;
		}
	}

	/**
	 * xconv is used only when the instance is first created; later calls return the existing
	 * instance and ignore it.
	 */
	public static ConversorEnvioEmailXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			instance = new ConversorEnvioEmailXmlOobj(xconv);
		}
		return instance;
	}

	/**
	 * Obtém o XML Oobj convertido para processamento. Utilizado no método converter, para que seja possível manipular o XML Oobj antes do processamento<br>
	 * Por padrão não faz pré-conversão do XML Oobj, retornando o conteúdo da mensagem.
	 *
	 * @param msg  mensagem da pré-conversão.
	 * @return o XML a ser processado.
	 */
	protected String getXmlPreConvertido(EMensagemCrua msg) throws ConversaoException {
		// Subclasses can override this to rewrite the content before schema validation and
		// parsing, which both work on the returned string.
		return msg.getConteudo();
	}

	public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {
		EEmailCopiaMEProcessavel email = new EEmailCopiaMEProcessavel();
		String xmlOobj = getXmlPreConvertido(msg);

		// Validar o schema; se falhar lanca uma excecao
		try {
			// Validation runs before parsing. An IOException becomes an uncatalogued-error
			// rejection, and a SAXException becomes a schema-failure rejection carrying the
			// parser's message.
			JAXPValidate.getInstance().validateSchema(getUrlSchema(msg), xmlOobj, true);
		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
		} catch (SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}

		Document doc;
		try {
			doc = DocumentHelper.parseText(xmlOobj);
		} catch (DocumentException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),"Erro no formato do arquivo",e);
		}

		// Pegar o elemento raiz
		Element root = doc.getRootElement();
		Element xcopia = root.element("emailCopia");

		// Pegar detalhes do envio
		String xamb = root.elementText("tpAmb");

		List<Element> xchaves = root.elements("chaveAcesso");
		ArrayList<ChaveAcesso> chaves = new ArrayList<ChaveAcesso>();

		// Fazer parsing das tags
		for (Element xchave : xchaves) {
			ChaveAcesso chaveAcesso = new ChaveAcesso(xchave.getTextTrim());
			chaves.add(chaveAcesso);
		}

		// The configured environment is looked up by the first key's emitter CNPJ, or by null when
		// the message has no chaveAcesso elements.
		TIPO_AMBIENTE amb = getAmbienteConfig((chaves.size() > 0 ? chaves.get(0).getCnpjEmitente() : null));
		// tpAmb from the message can only replace a configured PRODUCAO. Any other configured
		// environment is kept whatever the message says.
		if (StringUtils.isNotBlank(xamb) && amb == TIPO_AMBIENTE.PRODUCAO)
			amb = TIPO_AMBIENTE.fromValue(xamb.trim());

		String lista = xcopia.elementText("listaEmails");

		email.setAmbiente(amb);
		email.setDestinatarios(lista.split("[ ]*(,|;)[ ]*"));
		email.setChavesAcesso(chaves.toArray(new ChaveAcesso[chaves.size()]));
		// Each flag depends only on whether the element exists; its text is not read.
		email.setEnviarDame(xcopia.element("enviarDanfe") != null);
		email.setEnviarBoleto(xcopia.element("enviarBoleto") != null);

		EEnvelopeEmailCopia env = new EEnvelopeEmailCopia();
		env.setMetaMensagem(msg.getMetaMensagem());
		env.setEmailCopia(email);
		return env;
	}

	protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
		return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
	}

	/**
	 * @see br.com.zenmeren.me.recepcao.Conversor#getPadraoEntradaDefault()
	 */
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EMAIL_OOBJ;
	}

	/**
	 * @see br.com.zenmeren.me.recepcao.Conversor#getReconhecedor()
	 */
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedor;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedor.reconhece(msg);
	}

	/**
	 * Creates the instance with a null configuration if none exists yet.
	 */
	public static boolean s_reconhece(EMensagemCrua msg) {
		return getInstance(null).reconhece(msg);
	}

	private static URL URL_SCHEMA_ENVIOEMAIL_OOBJ = null;

	/**
	 * The msg argument is not used. The classpath lookup happens once and is cached in the static
	 * field, and a missing schema fails every conversion with a RuntimeException.
	 */
	protected URL getUrlSchema(EMensagemCrua msg) {
		if (URL_SCHEMA_ENVIOEMAIL_OOBJ == null) {
			String caminho = "nfe/schemas/oobj/emailCopia.xsd";
			URL_SCHEMA_ENVIOEMAIL_OOBJ = Arquivo.getURLRelativaClasspath(caminho);
			if (URL_SCHEMA_ENVIOEMAIL_OOBJ == null) {
				throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
			}
		}
		return URL_SCHEMA_ENVIOEMAIL_OOBJ;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// Returns null, so no originator is derived from e-mail messages.
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

}
