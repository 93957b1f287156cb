/*
 * Turns a raw CT-e event XML message into an event envelope. montarMensagemProcessavel first
 * strips accents if the configuration asks for it. It then validates the text against a
 * version-specific XSD when the subclass asks for that, and parses it to fill an EEventoCTe from
 * infEvento. Once the common fields are set, listeners built from the "listener" attribute of the
 * configuration element are notified, and only then is detEvento read according to the event type.
 * Subclasses supply the lot id, the pre-converters per version and the validation switch, while
 * schema URLs are cached in a static map shared by every instance.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.EEventoPrestacaoServicoDesacordo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoCteCE;
import br.com.zenmeren.me.entidade.evento.EEventoCteCancCE;
import br.com.zenmeren.me.entidade.evento.EEventoCteCancIE;
import br.com.zenmeren.me.entidade.evento.EEventoCteInsucessoEntrega;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.recepcao.listener.ConversorCTeEvent;
import br.com.zenmeren.me.recepcao.listener.ConversorListener;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.xml.JAXPValidate;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Esta eh a base do conversore de eventos que se ligam aos documentos
 * DF-e
 */
public abstract class AbstractConversorEventoCTeBase extends AbstractConversorBase implements ConversorEvento {

	private static final Logger		LOG			= Logger.getLogger(AbstractConversorEventoCTeBase.class);

	/**
	 * Lazily filled by getUrlSchema, keyed by event version; being static, it is shared by all
	 * subclasses and instances.
	 */
	private static Map<VERSAO_ME, URL> mapUrlSchema = new HashMap<>();

	/**
	 * Notified in insertion order by fireEvent; adding, removing and firing all synchronize on the
	 * converter instance.
	 */
	private List<ConversorListener>	_listeners	= new ArrayList<>();

	/**
	 * Removes one matching entry; the listener must be non-null because getClass is called for the
	 * log after the removal.
	 */
	public synchronized void removeEventListener(ConversorListener listener) {
		_listeners.remove(listener);
		LOG.debug("Removido Listener: " + listener.getClass());
	}

	/**
	 * Private, so listeners enter only through the constructor reading the configuration element.
	 */
	private synchronized void addEventListener(ConversorListener listener) {
		_listeners.add(listener);
		LOG.debug("Adicionado Listener: " + listener.getClass());
	}

	/**
	 * A null configuration element just means no listener; any reflection failure is rethrown as
	 * RuntimeException, so construction fails instead of running without the configured listener.
	 */
	protected AbstractConversorEventoCTeBase(Element xconv) {
		super(xconv);

		try {
			addListener(xconv);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void addListener(Element xconv)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {

		if (xconv != null) {
			// The attribute holds a class name loaded with Class.forName; blank or absent means no
			// listener is registered.
			String attributeValue = xconv.attributeValue("listener");

			if (StringUtils.isNotBlank(attributeValue)) {
				Class<ConversorListener> listener =
						(Class<ConversorListener>) Class.forName(attributeValue);

				// newInstance needs an accessible no-argument constructor, otherwise
				// InstantiationException or IllegalAccessException reaches the constructor.
				addEventListener(listener.newInstance());
			}
		}
	}

	/**
	 * The IDLoteInvalidoException thrown here is turned by create into a lot-id rejection that
	 * carries the offending id.
	 */
	protected abstract Long getIdLote(EMensagemCrua msgConvertida) throws IDLoteInvalidoException;

	/**
	 * Metodo usado para obter o {@link URL} do schema de validacao do evento CT-e da versao
	 * informada. As URLs encontradas ficam guardadas num Map simples.
	 */
	protected URL getUrlSchema(VERSAO_ME versao) {
		// Read first without locking; on a miss the lock is taken and the map re-checked, so
		// concurrent first calls resolve the path once for that version.
		URL url = mapUrlSchema.get(versao);
		if (url == null) {
			synchronized (this) {
				url = mapUrlSchema.get(versao);
				if (url == null) {
					String caminho = getPathSchema(versao);
					url = Arquivo.getURLRelativaClasspath(caminho);

					// A missing resource fails with a plain RuntimeException rather than a
					// rejection, and nothing is cached, so the next call searches again.
					if (url == null) {
						throw new RuntimeException("Schema Lote " + this.getModelo().getDescricao()
								+ " SEFAZ nao encontrado: " + caminho);
					}
					mapUrlSchema.put(versao, url);
				}
			}
		}
		return url;
	}

	/**
	 * The version string is used twice, for the folder and the file suffix; for example "3.00"
	 * would give cte/schemas/sefaz/motor/3.00/eventoCTe_v3.00.xsd.
	 */
	private String getPathSchema(VERSAO_ME versao) {
		String versaoSTR = versao.getVersao();
		return MessageFormat.format("cte/schemas/sefaz/motor/{0}/eventoCTe_v{1}.xsd", versaoSTR,
				versaoSTR);
	}
	
	

	/**
	 * All listeners get the same wrapper; a NaoEncontradoException from one stops the remaining
	 * listeners and propagates to create.
	 */
	private synchronized void fireEvent(EEventoCTe eventoCTe) throws NaoEncontradoException {

		ConversorCTeEvent event = new ConversorCTeEvent(eventoCTe);

		for (ConversorListener listener : _listeners) {

			listener.handleConversorEventoCTe(event);
		}
	}

	/**
	 * Order matters: accents are replaced in the message content before validation and parsing, so
	 * both steps see the same rewritten text.
	 */
	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(EMensagemCrua msgConvertida, EConteudoCustomizado ecustom,
			VERSAO_ME versao)
					throws ConversaoException {

		removeCharacterNonAscii(msgConvertida);

		validateSchema(msgConvertida, versao);

		return create(msgConvertida, versao);
	}

	private EEnvelopeEventoDFe create(EMensagemCrua msgConvertida, VERSAO_ME versao) throws ConversaoException {

		// Captured here and passed through preencherDetEvento to setarNprotDoDfe for each event
		// type that carries nProt.
		boolean origemPeriferico = msgConvertida.isPeriferico();

		Document doc;
		try {
			// A parse error becomes a generic uncatalogued-error rejection; the text mentions
			// schema validation, but the failure comes from parsing.
			doc = parseXml(msgConvertida.getConteudo());
		} catch (DocumentException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema: " + e.getMessage(), e);
		}

		// The root must contain infEvento; every later elementText call is made on it.
		Element evento = doc.getRootElement();

		Element infEvento = evento.element("infEvento");

		EEventoCTe eventoDFe;

		try {
			// The factory picks the event class from the converter's modelo and the cast assumes a
			// CT-e event; an unknown modelo becomes an event-not-recognized rejection.
			eventoDFe = (EEventoCTe) EEventoDFeFactory.create(getModelo());
		} catch (EEventoDFeNaoReconhecidoException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoEventoNaoReconhecidoOobj(getModelo()));
		}

		// tratando o id do lote
		try {
			eventoDFe.setIdLote(this.getIdLote(msgConvertida));
		} catch (IDLoteInvalidoException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
		}

		eventoDFe.setCodOrgao(UF.fromCodigo(infEvento.elementText("cOrgao")));

		// CNPJ wins when present and non-blank; otherwise the CPF text is used as the author
		// document.
		UCpfCnpj autor = new UCpfCnpj(StringUtils.defaultIfBlank(infEvento.elementText("CNPJ"), infEvento.elementText("CPF")));

		eventoDFe.setCnpjAutor(autor);

		eventoDFe.setNomeArquivoEntrada(msgConvertida.getMetaMensagem().getNome());

		LOG.debug("definindo ambiente");
		Element tpAmb = infEvento.element("tpAmb");
		// The ambient comes from the configuration looked up for this author.
		TIPO_AMBIENTE ambConfig = ConfigFactoryDelegate.getInstance(autor, true).getAmbiente();

		// Homologation in the configuration overrides the XML; otherwise a non-blank tpAmb
		// replaces the configured value. With a homologation config and tpAmb present, the XML
		// value is ignored; with any other config, the XML value wins.
		if (ambConfig == TIPO_AMBIENTE.HOMOLOGACAO) {
			LOG.debug("Forcando ambiente de homologacao, conforme configuracao do sistema");
		} else if (tpAmb != null && StringUtils.isNotBlank(tpAmb.getTextTrim())) {
			ambConfig = TIPO_AMBIENTE.fromValue(tpAmb.getTextTrim());
			LOG.debug("ERP especificou ambiente do evento: " + ambConfig.getTexto());
		}

		eventoDFe.setTpAmb(ambConfig);

		// The key's model is reused below to resolve the event type, so it must be set before
		// tpEvento is read.
		IChaveAcesso chAcesso = tratarChaveAcesso(infEvento.elementText("chCTe"));
		eventoDFe.setChaveAcesso(chAcesso);

		String dhEvento = infEvento.elementText("dhEvento");

		// dhEvento is optional; when present, both the raw string and the timezone taken from it
		// are stored.
		if (StringUtils.isNotBlank(dhEvento)) {
			eventoDFe.setDhEventoString(dhEvento);

			eventoDFe.setTimezoneDataEvento(Timezone.getTimezone(dhEvento));
		}

		// May give null for an unknown code; preencherDetEvento checks for that and rejects.
		TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(chAcesso.getModelo(), infEvento.elementText("tpEvento"));
		eventoDFe.setTipoEvento(tipoEvento);

		// parseInt throws NumberFormatException on missing or non-numeric text, and that exception
		// is not caught in this method.
		eventoDFe.setNumSeqEvento(Integer.parseInt(infEvento.elementText("nSeqEvento")));

		eventoDFe.setVersaoEvento(versao);

		try {
			// Listeners run after all common fields are set but before detEvento is read.
			fireEvent(eventoDFe);
		} catch (NaoEncontradoException e) {
			LOG.warn("Nao ha conexao com banco ou a nota nao existe na base. NProt sera nulo. " + e.getMessage());
			// nProt is cleared before rejecting with an event-on-nonexistent-document message
			// built from the access key.
			eventoDFe.setNProtStatusDFe(null);
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso));
		}

		EEnvelopeEventoDFe env = preencherDetEvento(eventoDFe, infEvento, origemPeriferico);

		// The envelope built by preencherDetEvento has no metadata until it is copied here.
		env.setMetaMensagem(msgConvertida.getMetaMensagem());

		return env;
	}

	/**
	 * Preenche o detEvento e retorna um envelope env
	 * 
	 * @param eventoCTe
	 * @param infEvento
	 * @param origemPeriferico
	 * @return envelope EEnvelopeEventoDFe
	 * @throws ConversaoException
	 */
	public EEnvelopeEventoDFe preencherDetEvento(EEventoCTe eventoCTe, Element infEvento, boolean origemPeriferico)
			throws ConversaoException {

		// The type was resolved in create; null means the tpEvento code was not recognized, and
		// the raw code goes into the rejection.
		TIPO_EVENTO_DFE tipoEvento = eventoCTe.getTipoEvento();

		if (tipoEvento == null) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoTipoEventoInformadoInvalidoOobj(infEvento.elementText("tpEvento")));
		}

		// Each case reads its own child of detEvento; the default case leaves the detail empty but
		// still returns an envelope.
		Element detEvento = infEvento.element("detEvento");

		switch (tipoEvento) {
			case CARTA_CORRECAO:
				Element evCCeCte = detEvento.element("evCCeCTe");

				eventoCTe.setDescricaoEvento(evCCeCte.elementText("descEvento"));

				eventoCTe.setCondicaoUso(evCCeCte.elementText("xCondUso"));
				List<EEventoDFeInfCorrecao> infCorrecaoEventos = new ArrayList<>();
				// Each infCorrecao element becomes one entry in document order; with none, the
				// correction letter gets an empty list.
				for (Iterator i = evCCeCte.elementIterator("infCorrecao"); i.hasNext();) {
					Element infCorrecao = (Element) i.next();
					EEventoDFeInfCorrecao eInfCor = new EEventoDFeInfCorrecao();
					eInfCor.setCampoAlterado(infCorrecao.elementText("campoAlterado"));
					eInfCor.setGrupoAlterado(infCorrecao.elementText("grupoAlterado"));
					eInfCor.setValorAlterado(infCorrecao.elementText("valorAlterado"));
					
					// nroItemAlterado is optional and set only when non-blank, so the entity keeps
					// its default otherwise.
					String nrItemAlterado = infCorrecao.elementText("nroItemAlterado");
					if (StringUtils.isNotBlank(nrItemAlterado)) {
						eInfCor.setNrItemAlterado(nrItemAlterado);
					}
					
					infCorrecaoEventos.add(eInfCor);
				}
				eventoCTe.setEvCC(new EEventoCTeCC(infCorrecaoEventos));
				break;
			case CANCELAMENTO:
				Element evCancCTe = detEvento.element("evCancCTe");
				eventoCTe.setDescricaoEvento(evCancCTe.elementText("descEvento"));
				eventoCTe.setJustificativa(evCancCTe.elementText("xJust"));
				// The cancelled document's protocol and the peripheral flag go to the inherited
				// setarNprotDoDfe.
				this.setarNprotDoDfe(eventoCTe, evCancCTe.elementText("nProt"), origemPeriferico);
				break;
			case PRESTACAO_SERVICO_DESACORDO:
				// The whole detEvento is handed to the entity constructor, which reads its own
				// fields.
				this.buildEEventoPrestacaoServicoDesacordo(detEvento, eventoCTe);
				break;
			case COMPROVANTE_ENTREGA_ELETRONICO:
				Element evCECte = detEvento.element("evCECTe");
				eventoCTe.setDescricaoEvento(evCECte.elementText("descEvento"));
				eventoCTe.setEvCE(this.buildEEventoCteCE(evCECte));
				this.setarNprotDoDfe(eventoCTe, evCECte.elementText("nProt"), origemPeriferico);
				break;
			case CANCELAMENTO_COMPROVANTE_ENTREGA_ELETRONICO:
				Element evCancCECte = detEvento.element("evCancCECTe");
				eventoCTe.setDescricaoEvento(evCancCECte.elementText("descEvento"));
				eventoCTe.setEvCancCE(this.buildEEventoCteCancCE(evCancCECte));
				this.setarNprotDoDfe(eventoCTe, evCancCECte.elementText("nProt"), origemPeriferico);
				break;
			case INSUCESSO_ENTREGA_CTE:
				Element evIECte = detEvento.element("evIECTe");
				eventoCTe.setDescricaoEvento(evIECte.elementText("descEvento"));
				eventoCTe.setEvInsucessoEntrega(this.buildEEventoInsucessoEntrega(evIECte));
				this.setarNprotDoDfe(eventoCTe, evIECte.elementText("nProt"), origemPeriferico);
				break;
			case CANCELAMENTO_INSUCESSO_ENTREGA_CTE:
				Element evCancIECte = detEvento.element("evCancIECTe");
				eventoCTe.setDescricaoEvento(evCancIECte.elementText("descEvento"));
				eventoCTe.setEvCancIE(this.buildEEventoCteCancIE(evCancIECte));
				this.setarNprotDoDfe(eventoCTe, evCancIECte.elementText("nProt"), origemPeriferico);
				break;

			default:
				break;
		}

		EEnvelopeEventoDFe env = new EEnvelopeEventoDFe();
		env.setEvento(eventoCTe);

		return env;
	}

	/**
	 * External general and parameter entities are turned off, and the resolver answers every
	 * external reference with empty input, so no outside content is loaded while parsing.
	 */
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// A reader that rejects these features fails as DocumentException, which create turns
			// into a rejection.
			throw new DocumentException(e.getMessage(), e);
		}
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return reader.read(new StringReader(xml));
	}

	private void removeCharacterNonAscii(EMensagemCrua msgConvertida) {

		// Read from the global configuration, not per author.
		boolean isRemove =
				ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO);

		if (isRemove) {
			LOG.debug("Removendo acentuacao");
			String xml = Texto.substituirCaracteresEspeciais(msgConvertida.getConteudo());

			// The content is replaced in place on the message, so every later step works on the
			// rewritten XML.
			msgConvertida.setConteudo(xml);
		}
	}

	private void validateSchema(EMensagemCrua msgConvertida, VERSAO_ME versao) throws ConversaoException {
		// valida o xml convertido somente quando a subclasse assim indicar
		if (this.isFazerValidacaoXmlConvertido()) {
			String xml = msgConvertida.getConteudo();

			try {

				JAXPValidate.getInstance().validateSchema(this.getUrlSchema(versao), xml, true);
			} catch (IOException e) {
				// IOException, such as failing to read the schema, becomes an unexpected error;
				// SAXException, meaning invalid XML, becomes a schema-failure rejection with the
				// parser's message.
				throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
						"Erro inesperado na validacao de schema", e);
			} catch (SAXException e) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
			}
		}
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// The lists are concatenated in version order 2.00, 3.00, 4.00, so all versions'
		// pre-converters appear together.
		List<PreConversor> list = new ArrayList<>();
		list.addAll(this.getPreConversores2_00());
		list.addAll(this.getPreConversores3_00());
		list.addAll(this.getPreConversores4_00());
		return list;
	}

	@Override
	public List<PreConversor> getPreConversores(VERSAO_ME versao) {
		// Only the three CT-e versions are accepted; any other version throws RuntimeException.
		switch (versao) {
			case CTE_2_00:
				return this.getPreConversores2_00();
			case CTE_3_00:
				return this.getPreConversores3_00();
			case CTE_4_00:
				return this.getPreConversores4_00();
			default:
				throw new RuntimeException("Versao nao reconhecida por este conversor: " + versao);
		}
	}

	protected abstract List<PreConversor> getPreConversores2_00();

	protected abstract List<PreConversor> getPreConversores3_00();

	protected abstract List<PreConversor> getPreConversores4_00();

	protected abstract boolean isFazerValidacaoXmlConvertido();

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.EVENTO;
	}

	/**
	 * Metodo que constroi a entidade evento cte Comprovante de entrega, instanciando suas notas
	 * e retorna a mesma para fins de persistencia
	 *
	 * @param element
	 * @return
	 */
	private EEventoCteCE buildEEventoCteCE(Element element) {
		List<String> chNfes = new ArrayList<>();
		// dhEntrega must be an ISO date-time with offset and nDoc a decimal number; a missing
		// value makes the parse calls throw.
		OffsetDateTime dataHoraEntrega = OffsetDateTime.parse(element.elementText("dhEntrega"));
		BigDecimal nDoc = new BigDecimal(element.elementText("nDoc"));
		String xNome = element.elementText("xNome");
		String hashEntrega = element.elementText("hashEntrega");
		String dHHashEntrega = element.elementText("dhHashEntrega");
		String latitude = element.elementText("latitude");
		String longitude = element.elementText("longitude");

		EEventoCteCE eventoCteCE = new EEventoCteCE();
		
		//setar nprot
		if(StringUtils.isNotBlank( element.elementText("nProt") ) ){
			// nProt is optional here and parsed only when non-blank.
			Long nProtEvento = Long.parseLong(element.elementText("nProt"));
			eventoCteCE.setnProtEvento(nProtEvento);
		}
		
		eventoCteCE.setDhEentrega(dataHoraEntrega);
		eventoCteCE.setNDoc(nDoc);
		eventoCteCE.setXNome(xNome);
		eventoCteCE.setHashEntrega(hashEntrega);
		eventoCteCE.setDhHashEntrega(dHHashEntrega);
		// Coordinates are optional and parsed to float only when present.
		if (StringUtils.isNotBlank(latitude)) {
			eventoCteCE.setLatitude(Float.parseFloat(latitude));
		}
		if (StringUtils.isNotBlank(longitude)) {
			eventoCteCE.setLongitude(Float.parseFloat(longitude));
		}

		// One key is taken from each infEntrega, keeping document order.
		for (Iterator infEntregas = element.elementIterator("infEntrega"); infEntregas.hasNext();) {
			Element infEntrega = (Element) infEntregas.next();
			chNfes.add(infEntrega.elementText("chNFe"));
		}
		eventoCteCE.setChNfe(chNfes);

		return eventoCteCE;
	}

	/**
	 * Metodo que constroi a entidade evento cte Cancelamento Comprovante de entrega e retorna a mesma
	 * para fins de persistencia
	 *
	 * @param element
	 * @return
	 */
	private EEventoCteCancCE buildEEventoCteCancCE(Element element) {
		EEventoCteCancCE evento = new EEventoCteCancCE();

		// nProtCE is required, and a missing value throws; nProt, in contrast, is optional.
		Long nProtCE = Long.parseLong(element.elementText("nProtCE"));

		//setar nprot
		if(StringUtils.isNotBlank( element.elementText("nProt") ) ){
			Long nProtEvento = Long.parseLong(element.elementText("nProt"));
			evento.setnProtEvento(nProtEvento);
		}

		
		evento.setnProtCE(nProtCE);

		return evento;
	}

	/**
	 * Metodo que constroi a entidade EEventoPrestacaoServicoDesacordo
	 *
	 * @param detEvento
	 * @param evento
	 */
	public void buildEEventoPrestacaoServicoDesacordo(Element detEvento, EEventoCTe evento) {
		evento.setEventoPrestacaoServicoDesacordo(new EEventoPrestacaoServicoDesacordo(detEvento));
	}

	/**
	 * Metodo que constroi a entidade evento cte Insucesso de entrega e retorna a mesma
	 * para fins de persistencia
	 *
	 * @param element
	 * @return
	 */
	private EEventoCteInsucessoEntrega buildEEventoInsucessoEntrega(Element element) {
		// dhTentativaEntrega and tpMotivo are required; dhHashTentativaEntrega is parsed only when
		// its element exists.
		OffsetDateTime dhTentativaEntrega = OffsetDateTime.parse(element.elementText("dhTentativaEntrega"));
		int tpMotivo = Integer.parseInt(element.elementText("tpMotivo"));
		String xJustMotivo = element.elementText("xJustMotivo");
		String latitude = element.elementText("latitude");
		String longitude = element.elementText("longitude");
		String hashTentativaEntrega = element.elementText("hashTentativaEntrega");
		OffsetDateTime dhHashTentativaEntrega = (element.elementText("dhHashTentativaEntrega") != null)
				? OffsetDateTime.parse(element.elementText("dhHashTentativaEntrega")) : null;

		EEventoCteInsucessoEntrega eventoCteIE = new EEventoCteInsucessoEntrega();
		
		//setar nprot
		if(StringUtils.isNotBlank( element.elementText("nProt") ) ){
			Long nProtEvento = Long.parseLong(element.elementText("nProt"));
			eventoCteIE.setnProtEvento(nProtEvento);
		}

		eventoCteIE.setDhTentativaEntrega(dhTentativaEntrega);

		eventoCteIE.setTpMotivo(tpMotivo);

		// Optional fields are set only when non-blank; unlike the delivery proof, latitude and
		// longitude stay as text.
		if (StringUtils.isNotBlank(xJustMotivo))
			eventoCteIE.setxJustMotivo(xJustMotivo);

		if (StringUtils.isNotBlank(latitude))
			eventoCteIE.setLatitude(latitude);
		if (StringUtils.isNotBlank(longitude))
			eventoCteIE.setLongitude(longitude);
		if (StringUtils.isNotBlank(hashTentativaEntrega))
			eventoCteIE.setHashTentativaEntrega(hashTentativaEntrega);
		if (dhHashTentativaEntrega != null && StringUtils.isNotBlank(dhHashTentativaEntrega.toString()))
			eventoCteIE.setDhHashTentativaEntrega(dhHashTentativaEntrega);
		return eventoCteIE;
	}

	/**
	 * Metodo que constroi a entidade evento cte Cancelamento de Insucesso de entrega e retorna a mesma
	 * para fins de persistencia
	 *
	 * @param element
	 * @return
	 */
	private EEventoCteCancIE buildEEventoCteCancIE(Element element) {
		EEventoCteCancIE evento = new EEventoCteCancIE();

		// Recuperando o valor do Nro Protocolo de Registro do Evento Insucesso de Entrega
		Long nProtIE = Long.parseLong(element.elementText("nProtIE"));
		// In this builder nProt is parsed unconditionally, so missing text throws
		// NumberFormatException.
		Long nProtEvento = Long.parseLong(element.elementText("nProt"));

		evento.setnProtEvento(nProtEvento);
		evento.setnProtIE(nProtIE);

		return evento;
	}

}
