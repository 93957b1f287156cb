package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.dom4j.Element;

/**
 * Conversor de cancelamentos no layout oobj.
 * 
 * 
 */
public class ConversorCancOobjAntigo implements Conversor {

	/**
	 * Cancellation converter for the oobj layout that parses the content with XMLBeans.
	 */
	private static Logger log = Logger.getLogger(ConversorCancOobjAntigo.class);
	
	public ConversorCancOobjAntigo() {
		this(null);
	}
	/**
	 * Construtor com o XML de configuracao do conversor.
	 */
	public ConversorCancOobjAntigo(Element xconv) {
		// Replaces the default recognizer set up in the field initializer with one configured by
		// xconv; field initializers run before this line.
		reconhecedor = new ReconhecedorPadraoEntrada(this,xconv);
		// Only an exact ConversorCancOobjAntigo registers itself as the singleton, so subclass
		// instances never take its place.
		if (getClass().equals(ConversorCancOobjAntigo.class))
			instance = this;
	}

	public static final String PADRAO_MSG_CANC_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*canc-[^\\.\\/\\\\]+\\.xml";
	private static ConversorCancOobjAntigo instance;

	/**
	 * Obtem a instância singleton do conversor.
	 * 
	 * @param xconv
	 *            XML de configuração do conversor. Conclui a configuração do
	 *            reconhecedor.
	 * @return conversor.
	 */
	public static ConversorCancOobjAntigo getInstance(Element xconv) {
		// Lazy initialization without locking; the xconv given after the first call is ignored.
		if (instance == null) {
			instance = new ConversorCancOobjAntigo(xconv);
		}
		return instance;
	}

	protected CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
		try {
			return CancNFeDocument.Factory.parse(msg.getConteudo());
		} catch (XmlException e) {
			// Invalid XML is rejected as an oobj schema failure.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		}
	}

	/**
	 * @see br.com.zenmeren.me.recepcao.Conversor#converter(EMensagemCrua)
	 */
	@Override
	public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {
		ECancelamento ecanc = new ECancelamento();

		CancNFeDocument cancDoc = converterCancDoc(msg);
		TCancNFe.InfCanc inf = cancDoc.getCancNFe().getInfCanc();
		UCpfCnpj cnpj = new ChaveAcesso(inf.getChNFe()).getCnpjEmitente();
		// A homologation environment configured for the issuer's CNPJ overrides the tpAmb in the
		// file; otherwise the file's value is used, falling back to configuration when it is
		// absent.
		if (this.getAmbiente(cnpj) == TIPO_AMBIENTE.HOMOLOGACAO) {
			log.debug("Forcando ambiente de homologacao para cancelamento, conforme parametro AMBIENTE: "
					 + inf.getChNFe());
			ecanc.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		} else {
			TIPO_AMBIENTE amb = XmlBeanUtil.getAmbiente(inf.getTpAmb());
			ecanc.setTpAmb((amb == null) ? this.getAmbiente(cnpj) : amb);
		}
		ecanc.setChaveAcesso(new ChaveAcesso(inf.getChNFe()));
		ecanc.setJustificativa(inf.getXJust());
		
		EEnvelopeCancelamento env = new EEnvelopeCancelamento();
		env.setECanc(ecanc);
		env.setMetaMensagem(msg.getMetaMensagem());
		return env;
	}

	/**
	 * Obtem o ambiente configurado para o CNPJ informado.
	 * 
	 * @param cnpj
	 * @return ambiente.
	 */
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
	}

	/**
	 * Obtem a chave de acesso de 44 caracteres a partir do nome do arquivo.
	 * 
	 * @param nomeArquivo
	 * @return chave de acesso.
	 */
	public String getChaveAcesso(String nomeArquivo) {
		// Assumes the name ends with the 44-character key plus a 4-character extension such as
		// ".xml"; shorter names raise StringIndexOutOfBoundsException.
		int offset = nomeArquivo.length() - (ChaveAcesso.TAMANHO + 4);

		return nomeArquivo.substring(offset, offset + ChaveAcesso.TAMANHO);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}

	/**
	 * Exibe os padroes de entrada tradicionalmente aceitos.
	 * 
	 * @return padrao
	 */
	public static String getPadraoEntrada() {
		return PADRAO_MSG_CANC_OOBJ;
	}

	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedor.reconhece(msg);
	}
	
	/**
	 * Verifica se a instancia singleton do conversor reconhece a mensagem.
	 * 
	 * @return verdadeiro se reconhece.
	 */
	public static boolean s_reconhece(EMensagemCrua msg) {
		// Uses the singleton, creating it without configuration when needed, so the default
		// pattern applies unless it was configured earlier.
		return getInstance(null).reconhece(msg);
	}

	/**
	 * @see br.com.zenmeren.me.recepcao.Conversor#getReconhecedor()
	 */
	private ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_CANC_OOBJ);

	/**
	 * @see br.com.zenmeren.me.recepcao.Conversor#getReconhecedor()
	 */
	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedor;
	}

	/**
	 * Identifica o cnpj do originador, de acordo com informacoes obtidas na
	 * mensagem.
	 * 
	 * @param msg
	 *            metadados da mensagem
	 * @return cnpj do originador
	 */
	public String identificarOriginador(EMensagemCrua msg) {
		String aux = msg.getConteudo();
		int i = aux.indexOf("<chNFe>");
		if (i < 0)
			return null;
		// The offset 7 skips "<chNFe>"; only a 44-digit key whose characters 6 to 19 form a valid
		// CNPJ returns a value, otherwise null.
		aux = aux.substring(i + 7);
		i = aux.indexOf("</chNFe>");
		if (i < 0)
			return null;
		aux = aux.substring(0, i).trim();
		if (!aux.matches("[0-9]{44}"))
			return null;
		aux = aux.substring(6, 20);
		if (UCpfCnpj.isValidCNPJ(aux)) {
			return UCpfCnpj.retiraMascara(aux);
		}
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}
}
