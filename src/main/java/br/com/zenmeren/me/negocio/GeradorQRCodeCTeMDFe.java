/*
 * Builds the QR code URL for CTe and MDFe documents and writes it into the message's current XML.
 * The public gerarQRCode first asks devePreencherQRCode whether the model, the receiving UF and
 * the emission date are enabled, reading per-model keys from the configuration tied to the issuer
 * CNPJ. When they are enabled, it rebuilds the XML, unwraps the inner document if needed and hands
 * it to the private gerarQRCode, which assembles the URL. The signer is the only instance state
 * and is used only on the contingency path.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.AlgorithmMethod;
import br.com.zenmeren.me.util.AssinadorString;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEnviDFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe4_00.client.ambiente.NFE4_00AmbienteConfig;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.xml.sign.IKeyStoreDataFactory;
import br.com.zenmeren.xml.sign.IPrivateKeyRecover;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Gerador de QRCode de CTe / MDFe.
 *
 */
public class GeradorQRCodeCTeMDFe implements IGeradorQRCode {

	private static final Logger LOG = Logger
			.getLogger(GeradorQRCodeCTeMDFe.class);

	/**
	 * Signs the access key for the sign parameter; it is built once in the constructor from the
	 * key store and private-key sources.
	 */
	private final AssinadorString assinadorString;

	public GeradorQRCodeCTeMDFe(IKeyStoreDataFactory keyStoreDataFactory,
			IPrivateKeyRecover privateKeyRecover) {
		this.assinadorString = new AssinadorString(keyStoreDataFactory,
				privateKeyRecover);
	}

	@Override
	public void gerarQRCode(EMensagemEletronicaPojo eme,
			boolean forcarNovoQRCode, boolean forcarNovoDigestValue,
			boolean sincrono) throws ConversaoException,
			TokenNaoEncontradoException {

		// These values are read from the message before any XML is built, so disabled cases return
		// without rebuilding it.
		UCpfCnpj cnpjEmit = eme.getCnpjEmit();
		UF ufReceptora = eme.getUfReceptora();
		Date dataEmissao = eme.getDataEmissao();
		VERSAO_ME versao = eme.getVersaoMe();
		if (devePreencherQRCode(cnpjEmit,ufReceptora,dataEmissao,versao)) {
			// The XML is rebuilt as a lot numbered 1. If it is a sending wrapper, the QR code goes
			// into the inner document taken from it; otherwise the XML is parsed as the document
			// itself.
			String xml = eme.montarXmlLote(1L);
			final TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO
					.identificaTipoDocumento(xml);

			IXmlDFe xmlDFe;
			if (tipo.isEnviDFe()) {
				xmlDFe = parseXmlEnviDFe(xml).getDFe();
			} else {
				xmlDFe = parseXmlDFe(xml);
			}
			String qrCode = gerarQRCode(xmlDFe);
			// A blank result (no base URL configured) leaves the current XML untouched. Otherwise
			// the code is set and the whole document text, trimmed, replaces the message's current
			// XML.
			if (StringUtils.isNotBlank(qrCode)) {
				xmlDFe.setQRCode(qrCode);
				eme.setXmlVigente(XmlBeanUtil.trimXml(xmlDFe.getXmlText(true)));
			} else {
				LOG.info("Não foi posível gerar QRCode para: Versao" + versao
						+ ", UF " + ufReceptora);
			}
		} else {
			LOG.info("Versao " + versao + ", UF: " + ufReceptora
					+ " Não suporta QRCode");
		}
	}

	/**
	 * Runs three checks in order, each returning false with a log line: the model must be CTe or
	 * MDFe, the UF must be in the configured list, and the emission date must not precede the
	 * configured start date.
	 */
	private boolean devePreencherQRCode(UCpfCnpj cnpjEmit, UF ufReceptora,
			Date dataEmissao, VERSAO_ME versao) {
		LOG.info("Verificando se QRCode está habilitado para: UF: "
				+ ufReceptora + ", Versao: " + versao);
		MODELO_ME modelo = versao.getModelo();
		if (!(modelo.isCte() || modelo.isMdfe())) {
			LOG.info("Não irei preencher o QRCode pois este gerador somente atende os modelos CTE e MDFe: "
					+ this.getClass());
			return false;
		}
		KeyedConfigAmbiente config = obtemConfiguracao(cnpjEmit);

		String listaUfs = getListaDeUfsHabilitadasConformeModelo(config,
				versao.getModelo());
		// A blank list enables every UF. The test is a substring match on the sigla, so a list
		// such as SP,RJ enables RJ and rejects MG.
		if (StringUtils.isNotBlank(listaUfs)
				&& !listaUfs.contains(ufReceptora.getSigla())) {
			LOG.warn(String
					.format("Nao irei preencher o QRCODE: a UF do emitente (%s) nao esta habilitada. Lista de UFs habilitadas: %s",
							ufReceptora.getSigla(), listaUfs));
			return false;
		}
		Date dataInicialPreenchimentoQRCode = getDataInicialPreenchimentoQRCode(config, versao);
		// A blank start date skips this check; only emissions strictly before the limit fail.
		if (dataInicialPreenchimentoQRCode != null && dataEmissao.before(dataInicialPreenchimentoQRCode)) {
			LOG.warn(String
					.format("Nao irei preencher o QRCODE: data de emissao do documento (%s) anterior a data inicial do preenchimento (%s)",
							Data.formatarDataWithTimezone(dataEmissao),
							Data.formatarDataWithTimezone(dataInicialPreenchimentoQRCode)));
			return false;
		}
		LOG.info("Será preenchido o QRCode no xml");
		return true;
	}

	private Date getDataInicialPreenchimentoQRCode(KeyedConfigAmbiente config,
			VERSAO_ME versao) {
		
		String dataInicialPreenchimentoQRCode = getDataInicialPreenchimentoQRCode(config,
				versao.getModelo());
		
		if (StringUtils.isNotBlank(dataInicialPreenchimentoQRCode)) {
			return toDate(dataInicialPreenchimentoQRCode);
		}		
		return null;
	}

	/**
	 * Parses the configured value with the yyyyMMdd pattern and passes the resulting date through
	 * Data.primeiraHora.
	 */
	private Date toDate(String parametro) {
		return Data.primeiraHora(Data.toDate(parametro, "yyyyMMdd"));
	}

	/**
	 * Picks the CTe or MDFe start-date key. Any other model yields an empty string, which the
	 * caller treats as no date limit.
	 */
	private String getDataInicialPreenchimentoQRCode(
			KeyedConfigAmbiente config, MODELO_ME modelo) {
		final MOTOR_KEYS key;
		if (modelo.isCte()) {
			key = MOTOR_KEYS.EMISSAO_DATA_INICIAL_PREENCHER_QRCODE_PARA_MODELO_CTE_AAAAMMDD;
		} else if (modelo.isMdfe()) {
			key = MOTOR_KEYS.EMISSAO_DATA_INICIAL_PREENCHER_QRCODE_PARA_MODELO_MDFE_AAAAMMDD;
		} else {
			LOG.warn("Modelo desconhecido: " + modelo);
			return "";
		}
		String valor = config.getString(key);
		LOG.info("Key: " + key + ", valor: " + valor);
		return valor;
	}

	/**
	 * Uses the same key choice as the start-date lookup, but for the UF list. An empty string for
	 * other models means no UF restriction.
	 */
	private String getListaDeUfsHabilitadasConformeModelo(
			KeyedConfigAmbiente config, MODELO_ME modelo) {
		final MOTOR_KEYS key;
		if (modelo.isCte()) {
			key = MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_QRCODE_PARA_MODELO_CTE;
		} else if (modelo.isMdfe()) {
			key = MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_QRCODE_PARA_MODELO_MDFE;
		} else {
			LOG.warn("Modelo desconhecido: " + modelo);
			return "";
		}
		String valor = config.getString(key);
		LOG.info("Key: " + key + ", valor: " + valor);
		return valor;
	}

	/**
	 * Prefers the configuration bound to the issuer CNPJ. If that lookup throws, it logs a warning
	 * and falls back to the default configuration, so a failed per-CNPJ lookup does not stop the
	 * check.
	 */
	private KeyedConfigAmbiente obtemConfiguracao(UCpfCnpj cnpj) {
		try {
			return ConfigFactoryDelegate.getInstance(
					cnpj, true);
		} catch (Exception e) {
			LOG.warn("Erro ao obter configuracao hierarquica: "
					+ e.getMessage());
			return ConfigFactoryDelegate.getInstance();
		}
	}

	/**
	 * The result has the form base?chCTe=key&tpAmb=value (chMDFe for MDFe), with the key unmasked
	 * and &sign=signature added in contingency. It returns null when the environment, chosen by
	 * version, key and environment type, has no QR code query URL.
	 */
	private String gerarQRCode(IXmlDFe xmlDFe)
			throws TokenNaoEncontradoException {
		final IChaveAcesso chaveAcesso = xmlDFe.getChaveAcessoType();
		final TIPO_AMBIENTE tipoAmbiente = xmlDFe.getTipoAmbienteType();
		final TIPO_EMISSAO tipoEmissao = xmlDFe.getTipoEmissaoType();
		final VERSAO_ME versao = xmlDFe.getVersaoType();
		final MODELO_ME modelo = xmlDFe.getModeloType();
		
		MEFacade<?> facade = MEFacadeFactory.getFacade(versao, chaveAcesso,
				tipoAmbiente);
		String urlBase = facade.getAmbienteConfig().getURL(
				NFE4_00AmbienteConfig.Servicos.CONSULTA_QRCODE);
		if (StringUtils.isNotBlank(urlBase)) {
			StringBuilder urlQRCode = new StringBuilder(urlBase);
			if (modelo.isCte()) {
				urlQRCode.append("?chCTe=");
			} else if (modelo.isMdfe()) {
				urlQRCode.append("?chMDFe=");
			}
			urlQRCode.append(chaveAcesso.getNoMask());
			urlQRCode.append("&tpAmb=");
			urlQRCode.append(tipoAmbiente.getValue());
			// Em contingencia (exceto SVC) a URL leva a assinatura da chave de acesso
			if (!(tipoEmissao.isEmissaoNormal()
					|| tipoEmissao.isContingenciaSvc())) {
				UCpfCnpj emitente = xmlDFe.getDocumentoEmitenteType();
				// The unmasked key is signed with SHA1 with RSA for the issuer. Any failure is
				// logged and rethrown as TokenNaoEncontradoException, so no partial URL is
				// returned.
				try {
					String hash = assinadorString.sign(emitente,
							chaveAcesso.getNoMask(),
							AlgorithmMethod.SHA1_WITH_RSA);
					urlQRCode.append("&sign=");
					urlQRCode.append(hash);
				} catch (Exception e) {
					String message = "Problema ao gerar o QR Code: "
							+ e.getMessage();
					LOG.error(message, e);
					throw new TokenNaoEncontradoException(message, e);
				}
			}
			return urlQRCode.toString();
		} else {
			LOG.warn("Não foi encontrado URL Base de QRCode para versao: "
					+ versao + ", UF: " + chaveAcesso.getUfEmitente());
		}
		return null;
	}

	/**
	 * A parse failure in either parser becomes a ConversaoException carrying the schema-failure
	 * rejection message plus the parser's own message.
	 */
	private IXmlEnviDFe parseXmlEnviDFe(String xmlEnviDFe)
			throws ConversaoException {
		try {
			return XmlWrapperFactory.getInstance().getXmlEnviDFe(xmlEnviDFe);
		} catch (XmlWrapperException e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Erro no parse do XML SEFAZ: " + e.getMessage(), e);
		}
	}

	private IXmlDFe parseXmlDFe(String xmlEnviDFe) throws ConversaoException {
		try {
			return XmlWrapperFactory.getInstance().getXmlDFe(xmlEnviDFe);
		} catch (XmlWrapperException e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Erro no parse do XML SEFAZ: " + e.getMessage(), e);
		}
	}
}
