/*
 * Converts an ERP inutilização request into an EEnvelopeInutilizacao holding an EInutilizacao.
 * montarMensagemProcessavel first calls the subclass's validar, then parses the XML with lerXml
 * and copies the infInut fields into the entity. The environment is chosen from the emitter's
 * configuration and tpAmb, and the modelo comes from the XML when getCodModelo's regex finds it,
 * else from the converter.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Classe abstrata para o conversor inutilizaca e suas varias implementacoes (layouts de entrada dos erps)
 */
public abstract class AbstractConversorInutilizacaoBase extends AbstractConversorBase implements ConversorInut {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractConversorInutilizacaoBase.class);

	protected AbstractConversorInutilizacaoBase(Element xconv) {
		super(xconv);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(EMensagemCrua msgConvertida, EConteudoCustomizado ecustom,
			VERSAO_ME versao)
			throws ConversaoException {

		// Runs on the raw message before parsing, so each layout can reject the message before any
		// field is read.
		validar(msgConvertida, versao);

		String xml = msgConvertida.getConteudo();

		Document doc;
		try {
			doc = lerXml(xml);
		} catch (DocumentException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema: " + e.getMessage(), e);
		}

		// The numeric fields ano, serie, nNFIni and nNFFin go through parseInt, so a missing or
		// non-numeric value throws NumberFormatException rather than a ConversaoException.
		Element inf = doc.getRootElement().element("infInut");

		EInutilizacao einut = new EInutilizacao();

		einut.setModString(getCodModelo(xml));

		einut.setUf(UF.fromCodigo(inf.elementText("cUF")));
		einut.setAno(Integer.parseInt(inf.elementText("ano")));

		// em casos que esta tudo certo, o campo cnpj da inutilizacao eh
		// preenchido.
		// caso contrario, o cpf entra como cnpj
		String cnpjOuCpfEmit = StringUtils.defaultIfBlank(inf.elementText("CNPJ"), inf.elementText("CPF"));
		UCpfCnpj emitente = new UCpfCnpj(cnpjOuCpfEmit);
		einut.setCnpjEmit(emitente);

		einut.setSerie(Integer.parseInt(inf.elementText("serie")));
		einut.setNIni(Integer.parseInt(inf.elementText("nNFIni")));
		einut.setNFim(Integer.parseInt(inf.elementText("nNFFin")));
		einut.setJustificativa(inf.elementText("xJust"));

		// Stores the INUTILIZACAO-specific version of the incoming layout version.
		einut.setVersao(versao.getVersaoEspecifica(OPERACAO.INUTILIZACAO));

		// nome do arquivo de entrada
		einut.setNomeArquivoEntrada(msgConvertida.getMetaMensagem().getNome());

		Element xamb = inf.element("tpAmb");
		// Same rule as for events: configured homologation always wins; otherwise a non-blank
		// tpAmb, trimmed, replaces the configured environment, and a missing or blank one keeps
		// it.
		TIPO_AMBIENTE ambConfig = ConfigFactoryDelegate.getInstance(emitente, true).getAmbiente();
		if (ambConfig == TIPO_AMBIENTE.HOMOLOGACAO) {
			LOG.info("Forçando tipo de ambiente homologação, conforme configurado no sistema.");
		} else if (xamb != null && StringUtils.isNotBlank(xamb.getTextTrim())) {
			ambConfig = TIPO_AMBIENTE.fromValue(xamb.getTextTrim());
			LOG.debug("ERP especificou ambiente da inutilizacao: " + ambConfig.getTexto());
		}
		einut.setTpAmb(ambConfig);

		EEnvelopeInutilizacao env = new EEnvelopeInutilizacao();
		env.setEInut(einut);
		env.setMetaMensagem(msgConvertida.getMetaMensagem());

		return env;
	}

	/**
	 * Metodo validar para cada implementacao do conversor.
	 * 
	 * @param msg
	 *            mensagem sem conversao, vira via parametro
	 * @throws ConversaoException
	 */
	protected abstract void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException;

	/**
	 * Because of defaultIfBlank, a blank regex result also falls back; e.g. XML with no mod gives
	 * getModelo().getCodigoModelo().
	 */
	protected String getCodModelo(String xml) {
		// a inutilizacao propria antiga (INI, Senior, UOL) nao traz o mod: vale o modelo do conversor
		return StringUtils.defaultIfBlank(MODELO_ME.getCodigoModeloViaRegex(xml), getModelo().getCodigoModelo());
	}

	/**
	 * Same parser setup as for events: external entities and external DTD loading are off, and a
	 * refused feature becomes DocumentException.
	 */
	private static Document lerXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(xml));
	}

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.INUTILIZACAO;
	}

}
