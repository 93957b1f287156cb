/*
 * Builds XmlBeans documents for CT-e 4.00 events and wraps them in an EventoCTe envelope whose
 * detEvento carries the payload for one event type. createEvCTeDocumentV200Sefaz is the entry
 * point: it maps the numeric event type to one detail builder and copies that builder's result
 * into a newly added detEvento. Most event types have a pair of builders: a no-argument one that
 * creates the document with only its fixed description, and one that takes the domain event,
 * starts from that template and fills the fields from it. A null event selects the template path,
 * and create(XmlObject) separately picks the domain event class from a processed-event document.
 * All methods are static and share no state besides the logger.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.DataFormato;
import br.inf.portalfiscal.cte4_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte4_00.EvCECTeDocument;
import br.inf.portalfiscal.cte4_00.EvCancCECTeDocument;
import br.inf.portalfiscal.cte4_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte4_00.EvCancIECTeDocument;
import br.inf.portalfiscal.cte4_00.EvEPECCTeDocument;
import br.inf.portalfiscal.cte4_00.EvIECTeDocument;
import br.inf.portalfiscal.cte4_00.EvPrestDesacordoDocument;
import br.inf.portalfiscal.cte4_00.EvRegMultimodalDocument;
import br.inf.portalfiscal.cte4_00.EventoCTeDocument;
import br.inf.portalfiscal.cte4_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte4_00.TEvento;
import br.inf.portalfiscal.cte4_00.TModTransp;
import br.inf.portalfiscal.cte4_00.TUf;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;

import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Cria os documentos XmlBeans dos eventos do CT-e 4.00
 */
public class EEventoCte4XmlBeansFactory {
	/**
	 * Used only when the EPEC decimal correction fails.
	 */
	private static final Logger LOG = Logger.getLogger(EEventoCte4XmlBeansFactory.class);

	/**
	 * Private so the class is used only through its static methods.
	 */
	private EEventoCte4XmlBeansFactory() {
	}

	/**
	 * Cria uma instancia de {@link EEventoDFe}
	 * 
	 * @return EEventoDFe correspondente ao tipo de evento do XmlObject
	 * @throws EEventoDFeNaoReconhecidoException
	 */
	public static EEventoDFe create(XmlObject xml) throws EEventoDFeNaoReconhecidoException {
		// Chooses the domain class from the document type alone: an NF-e processed event yields a
		// new EEventoNFe and a CT-e one a new EEventoCTe; nothing is read from the XML content.
		// Any other type raises EEventoDFeNaoReconhecidoException naming the runtime class, so xml
		// must not be null, because that branch reads its class.
		if (xml instanceof ProcEventoNFeDocument)
			return createEEventoDFeFromProcEventoNFe();
		else if (xml instanceof ProcEventoCTeDocument)
			return createEEventoDFeFromProcEventoCTe();
		else
			throw new EEventoDFeNaoReconhecidoException(
					"Instancia de XmlObject relativa a um tipo de evento nao reconhecido" + xml.getClass());
	}

	private static EEventoDFe createEEventoDFeFromProcEventoNFe() {
		return new EEventoNFe();
	}

	private static EEventoDFe createEEventoDFeFromProcEventoCTe() {
		return new EEventoCTe();
	}

	public static EvCCeCTeDocument createEvCCeCTeDocumentSefaz(int qtdeInfCorrecao) {
		// Builds the correction-letter template with its fixed description and usage condition,
		// plus qtdeInfCorrecao empty InfCorrecao elements for the overload below to fill.
		EvCCeCTeDocument evCCDocument = EvCCeCTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvCCeCTeDocument.type));
		EvCCeCTeDocument.EvCCeCTe evCC = evCCDocument.addNewEvCCeCTe();
		evCC.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
		evCC.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);
				
		// A count of zero or less adds no InfCorrecao elements.
		for (int i = 0; i < qtdeInfCorrecao; i++)
			evCC.addNewInfCorrecao();
		
		return evCCDocument;
	}

	public static EvCCeCTeDocument createEvCCeCTeDocumentSefaz(int qtdeInfCorrecao, EEventoCTe evento) {
		// The template is sized by the caller and then filled element by element, so the order of
		// the event's correction list is kept in the XML.
		EvCCeCTeDocument evCCDocument = createEvCCeCTeDocumentSefaz(qtdeInfCorrecao);

		EvCCeCTeDocument.EvCCeCTe evCC = evCCDocument.getEvCCeCTe();
		EvCCeCTeDocument.EvCCeCTe.InfCorrecao[] arInfCor = evCC.getInfCorrecaoArray();
		List<EEventoDFeInfCorrecao> listInfCor = evento.getEvCC().getInfCorrecaoCCEventos();
				
		// The loop runs over the created elements, so the event's list must hold at least
		// qtdeInfCorrecao items or get(i) throws; extra items are ignored. For example, a count of
		// 2 with a three-item list writes only the first two corrections.
		for (int i = 0; i < arInfCor.length; i++) {
			EEventoDFeInfCorrecao evDFeInfCor = listInfCor.get(i);
			EvCCeCTeDocument.EvCCeCTe.InfCorrecao infCor = arInfCor[i];
			infCor.setCampoAlterado(evDFeInfCor.getCampoAlterado());
			infCor.setGrupoAlterado(evDFeInfCor.getGrupoAlterado());
			
			// The item number is optional and is written only when it is not null, empty or
			// whitespace, so blank values leave the element out.
			if (StringUtils.isNotBlank(evDFeInfCor.getNrItemAlterado()))
				infCor.setNroItemAlterado(evDFeInfCor.getNrItemAlterado());
			
			infCor.setValorAlterado(evDFeInfCor.getValorAlterado());
		}

		return evCCDocument;
	}

	public static EvCancCTeDocument createEvCancCTeDocumentSefaz() {
		// Cancellation template holding only the description.
		EvCancCTeDocument evCancDocument = EvCancCTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvCancCTeDocument.type));
		EvCancCTeDocument.EvCancCTe evCancSefaz = evCancDocument.addNewEvCancCTe();
		evCancSefaz.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);		
		return evCancDocument;
	}
	
	public static EvCancCTeDocument createEvCancCTeDocumentSefaz(EEventoDFe eEventoCTe) {
		EvCancCTeDocument evCancDoc = createEvCancCTeDocumentSefaz();
		EvCancCTeDocument.EvCancCTe evCancSefaz = evCancDoc.getEvCancCTe();
		// The protocol number is written as text only when present; the justification is copied as
		// given.
		if (eEventoCTe.getNProtStatusDFe() != null)
			evCancSefaz.setNProt(eEventoCTe.getNProtStatusDFe().toString());
		evCancSefaz.setXJust(eEventoCTe.getJustificativa());
		
		return evCancDoc;
	}

	/**
	 * Fills the EPEC payload from the event's EPEC part: modal, taker data, start and end states,
	 * amounts, justification and emission time, with the CT-e type fixed to X_0.
	 */
	public static EvEPECCTeDocument createEvEpecCTeDocumentSefaz(EEventoCTe eventoCTe) {
		EvEPECCTeDocument evEpecDoc = createEvEpecCTeDocumentSefaz();
		EvEPECCTeDocument.EvEPECCTe evEpecCTe = evEpecDoc.getEvEPECCTe();
		evEpecCTe.setModal(TModTransp.Enum
				.forString(eventoCTe.getEvEPEC().getModal().toString()));
		
		EvEPECCTeDocument.EvEPECCTe.Toma4 toma04 = evEpecCTe.addNewToma4();
		evEpecCTe.setToma4(toma04);
		
		toma04.setToma(EvEPECCTeDocument.EvEPECCTe.Toma4.Toma.Enum.forString(eventoCTe.getEvEPEC().getTomadorCodigo().toString()));
		
		// A CPF taker gets only the unmasked CPF; any other document goes to CNPJ, together with
		// the taker's state registration.
		if (eventoCTe.getEvEPEC().getTomadorCpfCnpj().isCpf()) {
			toma04.setCPF(eventoCTe.getEvEPEC().getTomadorCpfCnpj().getNoMask());
		}else {
			toma04.setCNPJ(eventoCTe.getEvEPEC().getTomadorCpfCnpj().getNoMask());
			toma04.setIE(eventoCTe.getEvEPEC().getTomadorIE());
		}
		
		// States are looked up in TUf by their abbreviation (sigla).
		toma04.setUF(TUf.Enum.forString(eventoCTe.getEvEPEC().getTomadorUF().getSigla()));
		
		evEpecCTe.setUFFim(TUf.Enum.forString(eventoCTe.getEvEPEC().getUfFim().getSigla()));
		evEpecCTe.setUFIni(TUf.Enum.forString(eventoCTe.getEvEPEC().getUfIni().getSigla()));
		// Amounts are written from their toString, and the decimal correction below runs only
		// after every amount has been set.
		evEpecCTe.setVCarga(eventoCTe.getEvEPEC().getvCarga().toString());
		evEpecCTe.setVICMS(eventoCTe.getEvEPEC().getvICMS().toString());
		// Replaces the modal set earlier, this time with "0" prepended to the modal text, so a
		// modal of 1 is looked up as "01".
		evEpecCTe.setModal(TModTransp.Enum.forString("0"+eventoCTe.getEvEPEC().getModal().toString()));
		evEpecCTe.setVTPrest(eventoCTe.getEvEPEC().getVtPrest().toString());
		evEpecCTe.setXJust(eventoCTe.getEvEPEC().getXJust());
		// The emission time is formatted with the DataFormato pattern constant before it is stored
		// as text.
		evEpecCTe.setDhEmi(DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX.format(eventoCTe.getEvEPEC().getDhEmi()));
		evEpecCTe.setTpCTe(EvEPECCTeDocument.EvEPECCTe.TpCTe.X_0);		
		
		// Reflection errors from the decimal correction are caught, so the document is still
		// returned: the stack trace is logged at trace level and a warning at warn level.
		try {
			XmlBeanUtil.corrigirDecimais(evEpecDoc);
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException
				| InvocationTargetException e) {
			LOG.trace(e.getMessage(),e);
			LOG.warn("não foi possível tratar campos decimais! Não vou parar com o fluxo mas pode haver problemas de falha de schema!");
		}

		
		return evEpecDoc;
	}

	/**
	 * Private EPEC template used by the filling overload above and by the dispatcher when no event
	 * is given.
	 */
	private static EvEPECCTeDocument createEvEpecCTeDocumentSefaz() {
		EvEPECCTeDocument evEpecDoc = EvEPECCTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvEPECCTeDocument.type));
		EvEPECCTeDocument.EvEPECCTe evEpecCTe = evEpecDoc.addNewEvEPECCTe();
		evEpecCTe.setDescEvento(EvEPECCTeDocument.EvEPECCTe.DescEvento.EPEC);
		return evEpecDoc;
	}
	
	/**
	 * Multimodal-registration template holding only the description.
	 */
	public static EvRegMultimodalDocument createEvRegMultimodalDocumentSefaz() {
		EvRegMultimodalDocument evRegMultiDocument = EvRegMultimodalDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvRegMultimodalDocument.type));
		EvRegMultimodalDocument.EvRegMultimodal evRegMultimodal = evRegMultiDocument.addNewEvRegMultimodal();
		evRegMultimodal.setDescEvento(EvRegMultimodalDocument.EvRegMultimodal.DescEvento.REGISTRO_MULTIMODAL);
		return evRegMultiDocument;
	}
	
	public static EvRegMultimodalDocument createEvRegMultimodalDocumentSefaz(EEventoDFe evento) {
		// The cast means any EEventoDFe other than EEventoCTe raises ClassCastException.
		EEventoCTe evCTe = (EEventoCTe) evento;
		
		EvRegMultimodalDocument evRegMultiDocument = createEvRegMultimodalDocumentSefaz();
		// The registration text comes from the event's justification; the document number is
		// written only when present.
		evRegMultiDocument.getEvRegMultimodal().setXRegistro(evCTe.getJustificativa());
		if (evCTe.getNrDocEventoMultimodal() != null)
			evRegMultiDocument.getEvRegMultimodal().setNDoc(String.valueOf(evCTe.getNrDocEventoMultimodal()));
		return evRegMultiDocument;
	}

	/**
	 * Has no separate template method: a null event yields a document with only the description,
	 * and the dispatcher never passes null here.
	 */
	public static EvPrestDesacordoDocument createEvCtePrestacaoServicoDesacordo(EEventoCTe evento) {
		EvPrestDesacordoDocument evPrestDesacordoDocument = EvPrestDesacordoDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvPrestDesacordoDocument.type));
		EvPrestDesacordoDocument.EvPrestDesacordo evPrestDesacordo = evPrestDesacordoDocument.addNewEvPrestDesacordo();

		evPrestDesacordo.setDescEvento(EvPrestDesacordoDocument.EvPrestDesacordo.DescEvento.PRESTAÇÃO_DO_SERVIÇO_EM_DESACORDO);
		
		if(evento != null) {
			// The disagreement indicator is mapped from its integer code through the generated
			// enumeration's forInt.
			evPrestDesacordo.setIndDesacordoOper(EvPrestDesacordoDocument.EvPrestDesacordo.IndDesacordoOper.Enum.forInt(evento.getEventoPrestacaoServicodesacordo().getIndDesacordoOper()));
			
			// Uses isNotEmpty, so a whitespace-only observation is still written, unlike the blank
			// check used for correction item numbers.
			if (StringUtils.isNotEmpty(evento.getEventoPrestacaoServicodesacordo().getxObs()))
				evPrestDesacordo.setXObs(evento.getEventoPrestacaoServicodesacordo().getxObs());
		}

		evPrestDesacordoDocument.setEvPrestDesacordo(evPrestDesacordo);

		return evPrestDesacordoDocument;
	}
	
	// Evento Comprovante de Entrega do CT-e
	public static EvCECTeDocument createEvCECTe() {
		// Delivery-proof template holding only the description.
		EvCECTeDocument evCECTeDocument = EvCECTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvCECTeDocument.type));
		EvCECTeDocument.EvCECTe evCECTe = evCECTeDocument.addNewEvCECTe();
		evCECTe.setDescEvento(EvCECTeDocument.EvCECTe.DescEvento.COMPROVANTE_DE_ENTREGA_DO_CT_E);
		return evCECTeDocument;
	}

	public static EvCECTeDocument createEvCECTe(EEventoCTe evento) {
		// The event's delivery-proof part must be present, since its fields are read without null
		// checks, except for the coordinates.
		EEventoCteCE eventoCteCE = evento.getEvCE();

		EvCECTeDocument evCECTeDocument = createEvCECTe();
		EvCECTeDocument.EvCECTe evCECTe = evCECTeDocument.getEvCECTe();
		evCECTe.setNProt(String.valueOf(eventoCteCE.getnProtEvento()));
		// Delivery time is written in ISO offset format, so the value must carry a zone offset.
		evCECTe.setDhEntrega(eventoCteCE.getDhEentrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		evCECTe.setNDoc(String.valueOf(eventoCteCE.getNDoc()));
		evCECTe.setXNome(eventoCteCE.getXNome());
		// The hash is held as Base64 text in the event and stored in the document as the decoded
		// raw bytes.
		evCECTe.setHashEntrega(Base64.decodeBase64(eventoCteCE.getHashEntrega()));
		evCECTe.setDhHashEntrega(eventoCteCE.getDhHashEntrega());

		// Latitude and longitude are optional and are each written only when present.
		if (eventoCteCE.getLatitude() != null)
			evCECTe.setLatitude(String.valueOf(eventoCteCE.getLatitude()));
		if (eventoCteCE.getLongitude() != null)
			evCECTe.setLongitude(String.valueOf(eventoCteCE.getLongitude()));

		// Adds one InfEntrega per NF-e key, in list order; the list itself must not be null.
		if (!eventoCteCE.getChNfe().isEmpty()) {
			eventoCteCE.getChNfe().forEach(x -> {
				EvCECTeDocument.EvCECTe.InfEntrega infEntrega = evCECTe.addNewInfEntrega();
				infEntrega.setChNFe(x);
			});
		}

		return evCECTeDocument;
	}

	// Evento Cancelamento do Comprovante de Entrega do CT-e
	public static EvCancCECTeDocument createEvCancCECTe() {
		// Template for cancelling a delivery proof, holding only the description.
		EvCancCECTeDocument evCancCECTeDocument = EvCancCECTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvCancCECTeDocument.type));
		EvCancCECTeDocument.EvCancCECTe evCancCECTe = evCancCECTeDocument.addNewEvCancCECTe();
		evCancCECTe.setDescEvento(EvCancCECTeDocument.EvCancCECTe.DescEvento.CANCELAMENTO_DO_COMPROVANTE_DE_ENTREGA_DO_CT_E);
		return evCancCECTeDocument;
	}

	/**
	 * Writes the event protocol and the protocol of the delivery proof being cancelled, both as
	 * text.
	 */
	public static EvCancCECTeDocument createCancEvCECTe(EEventoCTe evento) {
		EEventoCteCancCE eventoCteCanCE = evento.getEvCancCE();

		EvCancCECTeDocument evCancCECTeDocument = createEvCancCECTe();
		EvCancCECTeDocument.EvCancCECTe evCancCECTe = evCancCECTeDocument.getEvCancCECTe();

		evCancCECTe.setNProt(String.valueOf(eventoCteCanCE.getnProtEvento()));
		evCancCECTe.setNProtCE(String.valueOf(eventoCteCanCE.getnProtCE()));

		return evCancCECTeDocument;
	}

	// Evento Insucesso na Entrega do CT-e
	public static EvIECTeDocument createEvIECte() {
		// Failed-delivery template holding only the description.
		EvIECTeDocument evIECTeDocument = EvIECTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvIECTeDocument.type));
		EvIECTeDocument.EvIECTe evIECTe = evIECTeDocument.addNewEvIECTe();
		evIECTe.setDescEvento(EvIECTeDocument.EvIECTe.DescEvento.INSUCESSO_NA_ENTREGA_DO_CT_E);
		return evIECTeDocument;
	}

	/**
	 * The attempt time and motive are always written, while the attempt count, justification,
	 * coordinates, hash and hash time are each written only when present.
	 */
	public static EvIECTeDocument createEvIECTe(EEventoCTe evento) {
		EEventoCteInsucessoEntrega eventoCteInsucessoEntrega = evento.getEvInsucessoEntrega();

		EvIECTeDocument evIECteDocument = createEvIECte();
		EvIECTeDocument.EvIECTe evIECTe = evIECteDocument.getEvIECTe();

		evIECTe.setNProt(String.valueOf(eventoCteInsucessoEntrega.getnProtEvento()));
		evIECTe.setDhTentativaEntrega(
				eventoCteInsucessoEntrega.getDhTentativaEntrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));

		if (eventoCteInsucessoEntrega.getnTentativa() != null)
			evIECTe.setNTentativa(String.valueOf(eventoCteInsucessoEntrega.getnTentativa()));

		// The motive is mapped from its integer code through the generated enumeration's forInt.
		evIECTe.setTpMotivo(EvIECTeDocument.EvIECTe.TpMotivo.Enum
				.forInt(eventoCteInsucessoEntrega.getTpMotivo()));

		if (eventoCteInsucessoEntrega.getxJustMotivo() != null)
			evIECTe.setXJustMotivo(eventoCteInsucessoEntrega.getxJustMotivo());

		if (eventoCteInsucessoEntrega.getLatitude() != null)
			evIECTe.setLatitude(String.valueOf(eventoCteInsucessoEntrega.getLatitude()));
		if (eventoCteInsucessoEntrega.getLongitude() != null)
			evIECTe.setLongitude(String.valueOf(eventoCteInsucessoEntrega.getLongitude()));

		if (eventoCteInsucessoEntrega.getHashTentativaEntrega() != null)
			evIECTe.setHashTentativaEntrega(Base64.decodeBase64(eventoCteInsucessoEntrega.getHashTentativaEntrega()));

		if (eventoCteInsucessoEntrega.getDhHashTentativaEntrega() != null)
			evIECTe.setDhHashTentativaEntrega(eventoCteInsucessoEntrega.getDhHashTentativaEntrega()
					.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		return evIECteDocument;
	}

	// Evento Cancelamento do Insucesso na Entrega do CT-e
	public static EvCancIECTeDocument createEvCancIECTe() {
		// Template for cancelling a failed-delivery event, holding only the description.
		EvCancIECTeDocument evCancIECTeDocument = EvCancIECTeDocument.Factory
				.newInstance(new XmlOptions().setDocumentType(EvCancIECTeDocument.type));
		EvCancIECTeDocument.EvCancIECTe evCancIECTe = evCancIECTeDocument.addNewEvCancIECTe();
		evCancIECTe.setDescEvento(EvCancIECTeDocument.EvCancIECTe.DescEvento.CANCELAMENTO_DO_INSUCESSO_DE_ENTREGA_DO_CT_E);
		return evCancIECTeDocument;
	}

	/**
	 * Writes the event protocol and the protocol of the failed-delivery event being cancelled.
	 */
	public static EvCancIECTeDocument createCancEvIECTe(EEventoCTe evento) {
		EEventoCteCancIE eventoCteCancIE = evento.getEvCancIE();

		EvCancIECTeDocument evCancIECTeDocument = createEvCancIECTe();
		EvCancIECTeDocument.EvCancIECTe evCancIECTe = evCancIECTeDocument.getEvCancIECTe();

		evCancIECTe.setNProt(String.valueOf(eventoCteCancIE.getnProtEvento()));
		evCancIECTe.setNProtIE(String.valueOf(eventoCteCancIE.getnProtIE()));

		return evCancIECTeDocument;
	}

	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(int tpEvento, EEventoDFe evento) {
		// Creates the envelope and its InfEvento; only detEvento is populated here, and the other
		// InfEvento fields are left unset.
		EventoCTeDocument evCTeSefaz = EventoCTeDocument.Factory.newInstance();
		TEvento tEvSefaz = evCTeSefaz.addNewEventoCTe();
		TEvento.InfEvento infEvCTeSefaz = tEvSefaz.addNewInfEvento();

		// A null event switches every builder to its template variant, which carries only the
		// fixed description.
		boolean isPreencherDetEvento = true;
		if (evento == null)
			isPreencherDetEvento = false;

		// Each case copies the built payload into a newly added detEvento through XmlObject.set.
		// For example, tpEvento 110111 with a null event produces a detEvento holding only the
		// cancellation description.
		switch (tpEvento) {
		case 110110:
			if(isPreencherDetEvento) {
				// For a correction letter the template size is taken from the event's own
				// correction list, so every listed correction gets an element.
				EEventoCTe evCTe = (EEventoCTe) evento;
				infEvCTeSefaz.addNewDetEvento().set(createEvCCeCTeDocumentSefaz(evCTe.getEvCC().getInfCorrecaoCCEventos().size(), evCTe));
			}else
				infEvCTeSefaz.addNewDetEvento().set(createEvCCeCTeDocumentSefaz(0));
			break;
		case 110111:
			
			if(isPreencherDetEvento)
				infEvCTeSefaz.addNewDetEvento().set(createEvCancCTeDocumentSefaz(evento));
			else
				infEvCTeSefaz.addNewDetEvento().set(createEvCancCTeDocumentSefaz());
			break;
		case 110113:
			
			if(isPreencherDetEvento)
				infEvCTeSefaz.addNewDetEvento().set(createEvEpecCTeDocumentSefaz((EEventoCTe) evento));
			else
				infEvCTeSefaz.addNewDetEvento().set(createEvEpecCTeDocumentSefaz());
			break;
		case 110160:
			
			if(isPreencherDetEvento)
				infEvCTeSefaz.addNewDetEvento().set(createEvRegMultimodalDocumentSefaz(evento));
			else
				infEvCTeSefaz.addNewDetEvento().set(createEvRegMultimodalDocumentSefaz());			
			break;
		case 110180:
			// These casts require an EEventoCTe, whereas a null event passes the cast and takes
			// the template path.
			buildEventoCECTe(isPreencherDetEvento, (EEventoCTe) evento, infEvCTeSefaz);				
			break;
		case 110181:
			buildEventoCancCECTe(isPreencherDetEvento, (EEventoCTe) evento, infEvCTeSefaz);						
			break;
		case 110190:
			buildEventoIECte(isPreencherDetEvento, (EEventoCTe) evento, infEvCTeSefaz);			
			break;
		case 110191:
			buildEventoCancIECTe(isPreencherDetEvento, (EEventoCTe) evento, infEvCTeSefaz);			
			break;
		case 610110:
			// With a null event this case adds no detEvento, because the disagreement builder has
			// no template branch.
			buildEventoPrestacaoServicoEmDesacordo(isPreencherDetEvento, infEvCTeSefaz, (EEventoCTe) evento);			
			break;
		default:
			// Unknown event types return the envelope with an empty InfEvento and no detEvento.
			return evCTeSefaz;
		}

		return evCTeSefaz;
	}

	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(int tpEvento) {
		return createEvCTeDocumentV200Sefaz(tpEvento, null);
	}

	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(String tpEvento) {
		// The textual type must parse as an int, otherwise Integer.parseInt throws
		// NumberFormatException.
		return createEvCTeDocumentV200Sefaz(Integer.parseInt(tpEvento));
	}

	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(String tpEvento, EEventoDFe evento) {
		return createEvCTeDocumentV200Sefaz(Integer.parseInt(tpEvento),evento);
	}

	/**
	 * Picks the filled delivery-proof payload or its template and copies it into a new detEvento.
	 */
	private static void buildEventoCECTe(boolean isPreencherDetEvento, EEventoCTe evento, TEvento.InfEvento infEvCTeSefaz) {
		if (isPreencherDetEvento)
			infEvCTeSefaz.addNewDetEvento().set(createEvCECTe(evento));
		else
			infEvCTeSefaz.addNewDetEvento().set(createEvCECTe());
	}

	private static void buildEventoCancCECTe(boolean isPreencherDetEvento, EEventoCTe evento,
			TEvento.InfEvento infEvCTeSefaz) {
		if (isPreencherDetEvento)
			infEvCTeSefaz.addNewDetEvento().set(createCancEvCECTe(evento));
		else
			infEvCTeSefaz.addNewDetEvento().set(createEvCancCECTe());
	}

	/**
	 * Adds a detEvento only when an event is given, so for this type the template path leaves
	 * InfEvento without details.
	 */
	private static void buildEventoPrestacaoServicoEmDesacordo(boolean isPreencherDetEvento, TEvento.InfEvento infEvCTeSefaz, EEventoCTe evento) {
		if (isPreencherDetEvento)
			infEvCTeSefaz.addNewDetEvento().set(createEvCtePrestacaoServicoDesacordo(evento));		
	}

	/**
	 * Picks the filled failed-delivery payload or its template and copies it into a new detEvento.
	 */
	private static void buildEventoIECte(boolean isPreencherDetEvento, EEventoCTe evento, TEvento.InfEvento infEvCTeSefaz) {
		if (isPreencherDetEvento)
			infEvCTeSefaz.addNewDetEvento().set(createEvIECTe(evento));
		else
			infEvCTeSefaz.addNewDetEvento().set(createEvIECte());
	}

	/**
	 * Picks the filled failed-delivery cancellation or its template and copies it into a new
	 * detEvento.
	 */
	private static void buildEventoCancIECTe(boolean isPreencherDetEvento, EEventoCTe evento,
			TEvento.InfEvento infEvCTeSefaz) {
		if (isPreencherDetEvento)
			infEvCTeSefaz.addNewDetEvento().set(createCancEvIECTe(evento));
		else
			infEvCTeSefaz.addNewDetEvento().set(createEvCancIECTe());
	}
}
