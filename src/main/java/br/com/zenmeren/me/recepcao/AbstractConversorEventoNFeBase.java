/*
 * Turns an ERP event request XML into an EEnvelopeEventoDFe holding a filled EEventoNFe.
 * montarMensagemProcessavel may strip accents and validate against the envEvento schema, then
 * parses the text with lerXml and reads infEvento and detEvento field by field. Which fields are
 * read depends on the flags of the resolved TIPO_EVENTO_DFE. Subclasses supply the lote id and
 * whether validation runs. When an event needs the protocol of an earlier event, setarNprotDoEvt
 * takes it from the XML or looks it up through NEventoNFe, except for messages from the
 * peripheral.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.xmlbind.AbstractEnvelopeEventoDFeXmlBind;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EEventoNfeCancComprovanteEntrega;
import br.com.zenmeren.me.entidade.evento.EEventoNfeComprovanteEntrega;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.me.negocio.NEventoNFe;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.utils.core.exceptions.SystemException;
import org.xml.sax.SAXException;

public abstract class AbstractConversorEventoNFeBase extends AbstractConversorBase implements ConversorEvento {
	private static Logger log = Logger.getLogger(AbstractConversorEventoNFeBase.class);

	protected AbstractConversorEventoNFeBase(Element xconv) {
		super(xconv);
	}

	/**
	 * Subclasses derive the batch id from the raw message; an IDLoteInvalidoException is only
	 * logged by montarMensagemProcessavel, and the event goes on without an id lote.
	 */
	protected abstract Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException;

	/**
	 * Resolves the envEvento 1.00 schema from the classpath and fails at once with a
	 * RuntimeException when it is absent, since validation cannot run without it.
	 */
	protected URL getUrlSchema() {
		String caminho = "nfe/schemas/sefaz/motor/evento/envEvento_v1.00.xsd";
		URL urlSchema = Arquivo.getURLRelativaClasspath(caminho);

		if (urlSchema == null) {
			throw new RuntimeException("Schema SEFAZ nao encontrado: " + caminho);
		}

		return urlSchema;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(EMensagemCrua msgConvertida, EConteudoCustomizado ecustom,
			VERSAO_ME versao)
			throws ConversaoException {
		String xml = msgConvertida.getConteudo();

		// Accents are replaced before validation and parsing, so the schema check and every field
		// read below see the substituted text.
		if (isRemoverAcentuacao()) {
			log.debug("Removendo acentuacao");
			xml = Texto.substituirCaracteresEspeciais(xml);
		}

		if (isFazerValidacaoXmlConvertido()) {
			try {
				// An IOException while validating becomes an unexpected-conversion rejection; a
				// SAXException, meaning the XML breaks the schema, becomes an ordinary schema
				// rejection carrying the parser message.
				JAXPValidate.getInstance().validateSchema(getUrlSchema(), xml, true);
			} catch (IOException e) {
				throw new UnexpectedConversaoException(
						MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(getModelo()),
						"Erro inesperado na validacao de schema", e);
			} catch (SAXException e) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(getModelo()),
						e.getMessage(), e);
			}
		}

		Document doc;
		try {
			doc = lerXml(xml);
		} catch (DocumentException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(getModelo()),
					"Erro inesperado na validacao de schema: " + e.getMessage(), e);
		}

		Element envEvento = doc.getRootElement();
		Element evento = envEvento.element("evento");
		Element infEvento = evento.element("infEvento");

		EEventoNFe eventoDFe;
		try {
			// The factory builds the event entity for this converter's modelo; an unrecognised
			// modelo becomes an event-not-recognised rejection.
			eventoDFe = (EEventoNFe) EEventoDFeFactory.create(getModelo());
		} catch (EEventoDFeNaoReconhecidoException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoEventoNaoReconhecidoOobj(getModelo()));
		}

		try {
			eventoDFe.setIdLote(this.getIdLote(msgConvertida));
		} catch (IDLoteInvalidoException e) {
			log.warn(e);
		}
		eventoDFe.setCodOrgao(UF.fromCodigo(infEvento.elementText("cOrgao")));

		// chAcesso
		IChaveAcesso chaveAcesso = tratarChaveAcesso(infEvento.elementText("chNFe"));
		eventoDFe.setChaveAcesso(chaveAcesso);
		// The type comes from the modelo inside the access key plus the tpEvento code, so the same
		// code can map differently per modelo; an unknown pair gives null and a required-field
		// rejection.
		TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromId(chaveAcesso.getModelo(), infEvento.elementText("tpEvento"));
		if (tpEvento == null) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoCampoObrigatorioNaoInformado("Tipo Evento"));
		}
		eventoDFe.setTipoEvento(tpEvento);

		// autor do evento: CNPJ, ou CPF na falta dele
		UCpfCnpj autor;
		// CNPJ is tried first; dom4j's elementText is null only when the element is absent, so an
		// empty CNPJ element is still chosen over CPF.
		if (infEvento.elementText("CNPJ") != null) {
			// cnpj do evento (normal)
			autor = new UCpfCnpj(infEvento.elementText("CNPJ"));
		} else if (infEvento.elementText("CPF") != null) {
			autor = new UCpfCnpj(infEvento.elementText("CPF"));
		} else {
			Mensagem msg = MensagemBuilder.mensagemRejeicaoCampoObrigatorioNaoInformado("CNPJ/CPF autor do evento");
			log.warn(msg);
			throw new ConversaoException(msg);
		}
		eventoDFe.setCnpjAutor(autor);

		// nome do arquivo de entrada
		eventoDFe.setNomeArquivoEntrada(msgConvertida.getMetaMensagem().getNome());

		// ambiente
		log.debug("definindo ambiente");
		// The author's configuration decides the environment: configured homologation is kept
		// whatever tpAmb says; otherwise a non-blank tpAmb overrides it, e.g. " 2 " is trimmed to
		// "2" and passed to fromValue, while a missing or blank tpAmb keeps the configured value.
		TIPO_AMBIENTE ambConfig = ConfigFactoryDelegate.getInstance(autor, true).getAmbiente();
		Element tpAmb = infEvento.element("tpAmb");

		// se for homologacao, sempre sera de homologacao quando configurado no sistema
		if (ambConfig == TIPO_AMBIENTE.HOMOLOGACAO) {
			log.debug("Forcando ambiente de homologacao, conforme configuracao do sistema");
		} else if (tpAmb != null && StringUtils.isNotBlank(tpAmb.getTextTrim())) {
			ambConfig = TIPO_AMBIENTE.fromValue(tpAmb.getTextTrim());
			log.debug("ERP especificou ambiente do evento: " + ambConfig.getTexto());
		}
		eventoDFe.setTpAmb(ambConfig);

		// data evento
		String dhEvento = infEvento.elementText("dhEvento");
		// The raw date string and the timezone taken from it are stored together; a blank dhEvento
		// leaves both unset.
		if (StringUtils.isNotBlank(dhEvento)) {
			eventoDFe.setDhEventoString(dhEvento);
			eventoDFe.setTimezoneDataEvento(Timezone.getTimezone(dhEvento));
		}

		String nseq = infEvento.elementText("nSeqEvento");
		if (StringUtils.isNotBlank(nseq)) {
			// When present, nSeqEvento must be numeric: parseInt throws NumberFormatException,
			// which escapes as is rather than as a ConversaoException.
			eventoDFe.setNumSeqEvento(Integer.parseInt(nseq));
		}

		// The event version is the EVENTO-specific version of the incoming layout version, mapped
		// for this modelo.
		eventoDFe.setVersaoEvento(VERSAO_ME.from(versao.getVersaoEspecifica(OPERACAO.EVENTO), this.getModelo(),
				OPERACAO.EVENTO));
		Element detEvento = infEvento.element("detEvento");
		eventoDFe.setDescricaoEvento(detEvento.elementText("descEvento"));

		// nprot (somente para eventos necessarios)
		if (tpEvento.isNecessitaNProtAutorizacao()) {
			setarNprotDoDfe(eventoDFe, detEvento.elementText("nProt"), msgConvertida.isPeriferico());
		} else if (tpEvento.isNecessitaNProtAutorizacaoEvento()) {
			setarNprotDoEvt(eventoDFe, msgConvertida, detEvento);
		}

		// Codigo orgao autor (Eventos mais novos)
		if (tpEvento.isNovoLeiaute()) {
			eventoDFe.setCodigoOrgaoAutorString(detEvento.elementText("cOrgaoAutor"));
		}

		// justificativa
		AbstractEnvelopeEventoDFeXmlBind.tratarJustificativa(eventoDFe, tpEvento, detEvento);

		if (tpEvento.isCartaCorrecao()) {
			eventoDFe.setJustificativa(detEvento.elementText("xCorrecao"));
			preencherCondicaoUsoCartaCorrecao(eventoDFe);
		} else if (tpEvento.isProrrogacao()) {
			// Each itemPedido adds its numItem attribute and qtdeItem text, in document order.
			Iterator itensPedidoIter = detEvento.elementIterator("itemPedido");
			while (itensPedidoIter.hasNext()) {
				Element itemPedido = (Element) itensPedidoIter.next();
				eventoDFe.addItemPedido(itemPedido.attribute("numItem").getText(), itemPedido.elementText("qtdeItem"));
			}
		} else if (tpEvento == TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO) {
			eventoDFe.setChaveAcessoRef(new ChaveAcesso(detEvento.elementText("chNFeRef")));
		} else if (tpEvento.isEventoComprovanteEntregaNfe()) {
			buildEEventoNfeComprovanteEntrega(eventoDFe, detEvento);
		} else if (tpEvento.isEventoCancelamentoComprovanteEntregaNfe()) {
			buildEEventoNfeCancComprovanteEntrega(eventoDFe, detEvento);
		}

		// cria a mensagem processável
		EEnvelopeEventoDFe env = new EEnvelopeEventoDFe();
		env.setEvento(eventoDFe);

		env.setMetaMensagem(msgConvertida.getMetaMensagem());

		return env;
	}

	/**
	 * External general and parameter entities and external DTD loading are switched off before
	 * reading; a parser that refuses a feature raises DocumentException, which the caller maps to
	 * a rejection.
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

	@SuppressWarnings("unchecked")
	private void setarNprotDoEvt(EEventoNFe eventoDFe, EMensagemCrua msg, Element detEvento)
			throws ConversaoException {
		// A protocol given in detEvento wins and skips any lookup; non-numeric text makes
		// parseLong throw NumberFormatException.
		if (StringUtils.isNotBlank(detEvento.elementText("nProt"))) {
			eventoDFe.setNProtStatusDFe(Long.parseLong(detEvento.elementText("nProt")));
			return;
		}

		// Messages from the peripheral never query the database; the protocol stays null.
		if (msg.isPeriferico()) {
			log.info(
					"Evento vem do periferico, portanto nao sera realizada consulta ao banco de dados.");
			eventoDFe.setNProtStatusDFe(null);
			return;
		}

		// The flag lets the generic catch below tell the not-authorized-original case from other
		// failures and reissue the same rejection.
		boolean evtProrrogInexistente = false;
		IChaveAcesso chAcesso = eventoDFe.getChaveAcesso();
		// The original event type is read from the entity as already filled above and is the type
		// searched for.
		TIPO_EVENTO_DFE tpEvtOriginal = eventoDFe.getTpEventoOriginalDoCanc();
		try {
			EEventoDFe evtProrrog = consultarEventoPedProrrogacao(eventoDFe, chAcesso, tpEvtOriginal);

			if (evtProrrog == null || evtProrrog.getNProt() == null) {
				evtProrrogInexistente = true;
				log.warn(String.format(
						"Evento sem NProt de autorizacao. [Não é possivel cancelar, pois não está autorizado no sistema. Chave Acesso: %s TpEvento: %s ]",
						chAcesso, tpEvtOriginal.toString()));
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoNaoPodeCancelarEventoNaoAutorizadaOobj(
						this.getModelo(), tpEvtOriginal.getDescricaoSemAcentuacao()));
			}

			eventoDFe.setNProtStatusDFe(evtProrrog.getNProt());

		} catch (SystemException e) {
			// A SystemException is tolerated: the event continues with a null protocol instead of
			// being rejected.
			log.warn("Nao ha conexao com banco ou a nota nao existe na base. NProt sera nulo. " + e.getMessage());
			// pode ocorrer erro de banco aqui; segue adiante com nprot nulo
			eventoDFe.setNProtStatusDFe(null);
		} catch (Exception e) {
			// evento original sem nprot de autorizacao: nao pode ser cancelado
			if (evtProrrogInexistente) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoNaoPodeCancelarEventoNaoAutorizadaOobj(
						this.getModelo(), tpEvtOriginal.getDescricaoSemAcentuacao()));
			}
			// erro desconhecido de banco
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso), null, e);
		}
	}

	private EEventoDFe consultarEventoPedProrrogacao(EEventoNFe evento, IChaveAcesso chAcesso, TIPO_EVENTO_DFE tpEvt) {
		// Searches a HOMOLOGADO event with the same key, environment, author, sequence number and
		// organ and the given type, so these must be set on the entity before setarNprotDoEvt
		// runs.
		return NEventoNFe.getInstance().consultarEventoDFe(chAcesso, evento.getTpAmb(),
				evento.getCnpjAutor(),
				evento.getNumSeqEvento(), tpEvt, evento.getCodOrgao(),
				STATUS_EVENTO.HOMOLOGADO);
	}

	private void preencherCondicaoUsoCartaCorrecao(EEventoNFe eventoDFe) {
		// Uses the accent-free condition text when accents are being removed, matching the
		// converted content.
		if (isRemoverAcentuacao()) {
			eventoDFe.setCondicaoUso(TIPO_EVENTO_DFE.CARTA_CORRECAO.getCondicaoDeUsoSemAcentuacao());
		} else {
			eventoDFe.setCondicaoUso(TIPO_EVENTO_DFE.CARTA_CORRECAO.getCondicaoDeUso());
		}
	}

	protected boolean isRemoverAcentuacao() {
		// Read from global configuration, not the author's, unlike the environment.
		return ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO);
	}

	protected abstract boolean isFazerValidacaoXmlConvertido();

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.EVENTO;
	}

	private void buildEEventoNfeComprovanteEntrega(EEventoNFe eEventoNfe, Element detEvento) {
		eEventoNfe.setEvComprovanteEntrega(new EEventoNfeComprovanteEntrega(detEvento));
	}

	private void buildEEventoNfeCancComprovanteEntrega(EEventoNFe eventoDFe, Element detEvento) {
		eventoDFe.setEvCancComprovanteEntrega(new EEventoNfeCancComprovanteEntrega(detEvento));
	}

}
