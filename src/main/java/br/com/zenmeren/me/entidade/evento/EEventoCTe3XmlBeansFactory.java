/*
 * Builds XmlBeans documents for CT-e event requests sent to SEFAZ. The central entry point,
 * createEvCTeDocumentV200Sefaz, creates an EventoCTe with one InfEvento. It then chooses, by
 * numeric event type, which per-event document to place under detEvento. Most event kinds have a
 * base builder that sets only the fixed description, and an overload that calls it first and then
 * copies fields from an EEventoCTe or EEventoDFe. The create method maps a received processed
 * event document to a new EEventoNFe or EEventoCTe by its runtime class.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.DataFormato;
import br.inf.portalfiscal.cte3_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte3_00.EvCECTeDocument;
import br.inf.portalfiscal.cte3_00.EvCancCECTeDocument;
import br.inf.portalfiscal.cte3_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte3_00.EvEPECCTeDocument;
import br.inf.portalfiscal.cte3_00.EvPrestDesacordoDocument;
import br.inf.portalfiscal.cte3_00.EvRegMultimodalDocument;
import br.inf.portalfiscal.cte3_00.EventoCTeDocument;
import br.inf.portalfiscal.cte3_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte3_00.TEvento;
import br.inf.portalfiscal.cte3_00.TModTransp;
import br.inf.portalfiscal.cte3_00.TUf;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;

import java.lang.reflect.InvocationTargetException;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class EEventoCTe3XmlBeansFactory {

	private static final Logger LOG = Logger.getLogger(EEventoCTe3XmlBeansFactory.class);

	/**
	 * Chooses the result by the runtime type of xml. An NFe processed event gives an EEventoNFe
	 * and a CT-e processed event gives an EEventoCTe. Any other XmlObject subtype raises
	 * EEventoDFeNaoReconhecidoException with the class appended to the message.
	 */
	public static EEventoDFe create(final XmlObject xml) throws EEventoDFeNaoReconhecidoException {
		EEventoDFe evento = null;

		if (xml instanceof ProcEventoNFeDocument) {
			final ProcEventoNFeDocument bean = (ProcEventoNFeDocument) xml;
			evento = createEEventoDFeFromProcEventoNFe(bean);

		} else if (xml instanceof ProcEventoCTeDocument) {
			final ProcEventoCTeDocument bean = (ProcEventoCTeDocument) xml;
			evento = createEEventoDFeFromProcEventoCTe(bean);

		} else {
			throw new EEventoDFeNaoReconhecidoException("Instancia de XmlObject relativa a um tipo de evento nao reconhecido" + xml.getClass());
		}

		return evento;
	}

	private static EEventoDFe createEEventoDFeFromProcEventoNFe(final ProcEventoNFeDocument bean) {
		final EEventoNFe evento = new EEventoNFe();

		return evento;
	}

	private static EEventoDFe createEEventoDFeFromProcEventoCTe(final ProcEventoCTeDocument bean) {
		final EEventoCTe evento = new EEventoCTe();

		return evento;
	}

	/**
	 * Returns a correction-letter document whose description and legal usage condition are fixed
	 * enum values. It holds qtdeInfCorrecao empty InfCorrecao entries for the caller to fill; a
	 * count of 0 or less creates none.
	 */
	public static EvCCeCTeDocument createEvCCeCTeDocumentSefaz(final int qtdeInfCorrecao) {
		final EvCCeCTeDocument evCCDocument = EvCCeCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCCeCTeDocument.type));

		final EvCCeCTeDocument.EvCCeCTe evCC = evCCDocument.addNewEvCCeCTe();
		evCC.setDescEvento(EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO);
		evCC.setXCondUso(EvCCeCTeDocument.EvCCeCTe.XCondUso.A_CARTA_DE_CORRECAO_E_DISCIPLINADA_PELO_ART_58_B_DO_CONVENIO_SINIEF_06_89_FICA_PERMITIDA_A_UTILIZACAO_DE_CARTA_DE_CORRECAO_PARA_REGULARIZACAO_DE_ERRO_OCORRIDO_NA_EMISSAO_DE_DOCUMENTOS_FISCAIS_RELATIVOS_A_PRESTACAO_DE_SERVICO_DE_TRANSPORTE_DESDE_QUE_O_ERRO_NAO_ESTEJA_RELACIONADO_COM_I_AS_VARIAVEIS_QUE_DETERMINAM_O_VALOR_DO_IMPOSTO_TAIS_COMO_BASE_DE_CALCULO_ALIQUOTA_DIFERENCA_DE_PRECO_QUANTIDADE_VALOR_DA_PRESTACAO_II_A_CORRECAO_DE_DADOS_CADASTRAIS_QUE_IMPLIQUE_MUDANCA_DO_EMITENTE_TOMADOR_REMETENTE_OU_DO_DESTINATARIO_III_A_DATA_DE_EMISSAO_OU_DE_SAIDA);

		for (int i = 0; i < qtdeInfCorrecao; i++) {
			evCC.addNewInfCorrecao();
		}

		return evCCDocument;
	}

	/**
	 * Fills the entries created by the base builder in order, pairing array index i with list
	 * index i. The list from evento.getEvCC() must hold at least qtdeInfCorrecao items or get(i)
	 * throws, which is why the dispatcher passes the list size. With 3 corrections, three entries
	 * are created and entry 2 takes list item 2.
	 */
	public static EvCCeCTeDocument createEvCCeCTeDocumentSefaz(final int qtdeInfCorrecao, final EEventoCTe evento) {
		final EvCCeCTeDocument evCCDocument = createEvCCeCTeDocumentSefaz(qtdeInfCorrecao);

		final EvCCeCTeDocument.EvCCeCTe evCC = evCCDocument.getEvCCeCTe();

		final EvCCeCTeDocument.EvCCeCTe.InfCorrecao[] arInfCor = evCC.getInfCorrecaoArray();
		final List<EEventoDFeInfCorrecao> listInfCor = evento.getEvCC().getInfCorrecaoCCEventos();

		for (int i = 0; i < arInfCor.length; i++) {
			final EEventoDFeInfCorrecao evDFeInfCor = listInfCor.get(i);
			final EvCCeCTeDocument.EvCCeCTe.InfCorrecao infCor = arInfCor[i];

			infCor.setCampoAlterado(evDFeInfCor.getCampoAlterado());
			infCor.setGrupoAlterado(evDFeInfCor.getGrupoAlterado());
			// The item number is optional: a null, empty or whitespace-only value leaves
			// NroItemAlterado unset, while the other three fields are always copied.
			if (StringUtils.isNotBlank(evDFeInfCor.getNrItemAlterado())) {
				infCor.setNroItemAlterado(evDFeInfCor.getNrItemAlterado());
			}
			infCor.setValorAlterado(evDFeInfCor.getValorAlterado());
		}

		return evCCDocument;
	}

	public static EvCancCTeDocument createEvCancCTeDocumentSefaz() {
		final EvCancCTeDocument evCancDocument = EvCancCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCancCTeDocument.type));

		final EvCancCTeDocument.EvCancCTe evCancSefaz = evCancDocument.addNewEvCancCTe();
		evCancSefaz.setDescEvento(EvCancCTeDocument.EvCancCTe.DescEvento.CANCELAMENTO);

		return evCancDocument;
	}

	/**
	 * Adds protocol and justification to the base cancellation document. The protocol is written
	 * as the toString of getNProtStatusDFe and is left out when that is null; the justification is
	 * set as given.
	 */
	public static EvCancCTeDocument createEvCancCTeDocumentSefaz(final EEventoDFe eEventoCTe) {
		final EvCancCTeDocument evCancDoc = createEvCancCTeDocumentSefaz();

		final EvCancCTeDocument.EvCancCTe evCancSefaz = evCancDoc.getEvCancCTe();
		if (eEventoCTe.getNProtStatusDFe() != null) {
			evCancSefaz.setNProt(eEventoCTe.getNProtStatusDFe().toString());
		}
		evCancSefaz.setXJust(eEventoCTe.getJustificativa());

		return evCancDoc;
	}

	/**
	 * Builds the EPEC detail from evento.getEvEPEC(). Modal, UFs, values, justification and
	 * emission time are converted to the string or enum forms the generated setters take, and the
	 * tomador group is filled from the stored code and document number.
	 */
	public static EvEPECCTeDocument createEvEpecCTeDocumentSefaz(final EEventoCTe eventoCTe) {

		final EvEPECCTeDocument evEpecDoc = createEvEpecCTeDocumentSefaz();

		final EvEPECCTeDocument.EvEPECCTe evEPECCTe = evEpecDoc.getEvEPECCTe();
		evEPECCTe.setModal(TModTransp.Enum.forString(eventoCTe.getEvEPEC().getModal().toString()));

		final EvEPECCTeDocument.EvEPECCTe.Toma4 toma04 = evEPECCTe.addNewToma4();
		evEPECCTe.setToma4(toma04);

		toma04.setToma(EvEPECCTeDocument.EvEPECCTe.Toma4.Toma.Enum.forString(eventoCTe.getEvEPEC().getTomadorCodigo().toString()));
		// A CPF tomador gets only the unmasked CPF. A CNPJ tomador gets the unmasked CNPJ plus its
		// state registration, so IE is never written for a CPF.
		if (eventoCTe.getEvEPEC().getTomadorCpfCnpj().isCpf()) {
			toma04.setCPF(eventoCTe.getEvEPEC().getTomadorCpfCnpj().getNoMask());
		} else {
			toma04.setCNPJ(eventoCTe.getEvEPEC().getTomadorCpfCnpj().getNoMask());
			toma04.setIE(eventoCTe.getEvEPEC().getTomadorIE());
		}

		// UFs are looked up by their sigla text in the generated TUf enum.
		toma04.setUF(TUf.Enum.forString(eventoCTe.getEvEPEC().getTomadorUF().getSigla()));
		evEPECCTe.setUFFim(TUf.Enum.forString(eventoCTe.getEvEPEC().getUfFim().getSigla()));
		evEPECCTe.setUFIni(TUf.Enum.forString(eventoCTe.getEvEPEC().getUfIni().getSigla()));
		// Monetary values are passed as their toString text; corrigirDecimais runs over the whole
		// document afterwards.
		evEPECCTe.setVCarga(eventoCTe.getEvEPEC().getvCarga().toString());
		evEPECCTe.setVICMS(eventoCTe.getEvEPEC().getvICMS().toString());
		evEPECCTe.setModal(TModTransp.Enum.forString("0" + eventoCTe.getEvEPEC().getModal().toString()));
		evEPECCTe.setVTPrest(eventoCTe.getEvEPEC().getVtPrest().toString());
		evEPECCTe.setXJust(eventoCTe.getEvEPEC().getXJust());
		evEPECCTe.setDhEmi(DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX.format(eventoCTe.getEvEPEC().getDhEmi()));

		evEPECCTe.setTpCTe(EvEPECCTeDocument.EvEPECCTe.TpCTe.X_0);

		// Decimal adjustment goes through XmlBeanUtil and can raise reflection exceptions. Any of
		// these is logged, with the stack only at trace level, and the document is still returned.
		try {
			XmlBeanUtil.corrigirDecimais(evEpecDoc);
		} catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
			LOG.trace(e.getMessage(), e);
			LOG.warn("não foi possível tratar campos decimais! Não vou parar com o fluxo mas pode haver problemas de falha de schema!");
		}

		return evEpecDoc;
	}

	/**
	 * Private base for EPEC, setting only the description; this is what a null event produces for
	 * type 110113.
	 */
	private static EvEPECCTeDocument createEvEpecCTeDocumentSefaz() {
		final EvEPECCTeDocument evEpecDoc = EvEPECCTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvEPECCTeDocument.type));

		final EvEPECCTeDocument.EvEPECCTe evEPECCTe = evEpecDoc.addNewEvEPECCTe();
		evEPECCTe.setDescEvento(EvEPECCTeDocument.EvEPECCTe.DescEvento.EPEC);

		return evEpecDoc;
	}

	public static EvRegMultimodalDocument createEvRegMultimodalDocumentSefaz() {

		final EvRegMultimodalDocument evRegMultiDocument = EvRegMultimodalDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvRegMultimodalDocument.type));

		final EvRegMultimodalDocument.EvRegMultimodal evRegMultimodal = evRegMultiDocument.addNewEvRegMultimodal();
		evRegMultimodal.setDescEvento(EvRegMultimodalDocument.EvRegMultimodal.DescEvento.REGISTRO_MULTIMODAL);

		return evRegMultiDocument;
	}

	/**
	 * Casts to EEventoCTe, so another EEventoDFe subtype throws ClassCastException. The
	 * justification text becomes XRegistro, and NDoc is set from the multimodal document number
	 * only when that is not null.
	 */
	public static EvRegMultimodalDocument createEvRegMultimodalDocumentSefaz(final EEventoDFe evento) {
		final EEventoCTe evCTe = (EEventoCTe) evento;

		final EvRegMultimodalDocument evRegMultiDocument = createEvRegMultimodalDocumentSefaz();

		evRegMultiDocument.getEvRegMultimodal().setXRegistro(evCTe.getJustificativa());
		if (evCTe.getNrDocEventoMultimodal() != null) {
			evRegMultiDocument.getEvRegMultimodal().setNDoc(String.valueOf(evCTe.getNrDocEventoMultimodal()));
		}

		return evRegMultiDocument;

	}

	/**
	 * Has no separate base builder: with a null event only the description is set. Otherwise the
	 * disagreement indicator is mapped through forInt, and an observation is added only when it is
	 * non-empty.
	 */
	public static EvPrestDesacordoDocument createEvCtePrestacaoServicoDesacordo(final EEventoCTe evento) {

		final EvPrestDesacordoDocument evPrestDesacordoDocument = EvPrestDesacordoDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvPrestDesacordoDocument.type));

		final EvPrestDesacordoDocument.EvPrestDesacordo evPrestDesacordo = evPrestDesacordoDocument.addNewEvPrestDesacordo();

		evPrestDesacordo.setDescEvento(EvPrestDesacordoDocument.EvPrestDesacordo.DescEvento.PRESTAÇÃO_DO_SERVIÇO_EM_DESACORDO);

		if (evento != null) {
			evPrestDesacordo.setIndDesacordoOper(EvPrestDesacordoDocument.EvPrestDesacordo.IndDesacordoOper.Enum.forInt(evento.getEventoPrestacaoServicodesacordo().getIndDesacordoOper()));

			if (StringUtils.isNotEmpty(evento.getEventoPrestacaoServicodesacordo().getxObs())) {
				evPrestDesacordo.setXObs(evento.getEventoPrestacaoServicodesacordo().getxObs());
			}
		}

		evPrestDesacordoDocument.setEvPrestDesacordo(evPrestDesacordo);

		return evPrestDesacordoDocument;
	}


	/**
	 * Base for the delivery receipt event: only the fixed description is set.
	 */
	public static EvCECTeDocument createEvCECTe(){
		final EvCECTeDocument evCECTeDocument = EvCECTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCECTeDocument.type));

		final EvCECTeDocument.EvCECTe evCECTe = evCECTeDocument.addNewEvCECTe();
		evCECTe.setDescEvento(EvCECTeDocument.EvCECTe.DescEvento.COMPROVANTE_DE_ENTREGA_DO_CT_E);

		return evCECTeDocument;
	}

	/**
	 * Copies the delivery receipt from evento.getEvCE(). Numbers become decimal strings, the
	 * delivery time is written as an ISO-8601 date-time with offset, and latitude and longitude
	 * are set only when present.
	 */
	public static EvCECTeDocument createEvCECTe(EEventoCTe evento){
		final EEventoCteCE eventoCteCE = evento.getEvCE();

		final EvCECTeDocument evCECTeDocument = createEvCECTe();

		final EvCECTeDocument.EvCECTe evCECTe = evCECTeDocument.getEvCECTe();

		evCECTe.setNProt(String.valueOf(eventoCteCE.getnProtEvento()));
		evCECTe.setDhEntrega(eventoCteCE.getDhEentrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		evCECTe.setNDoc(String.valueOf(eventoCteCE.getNDoc()));
		evCECTe.setXNome(eventoCteCE.getXNome());
		// The stored hash is Base64 text; it is decoded here because the setter takes raw bytes.
		evCECTe.setHashEntrega(Base64.decodeBase64(eventoCteCE.getHashEntrega()));
		evCECTe.setDhHashEntrega(eventoCteCE.getDhHashEntrega());

		if (eventoCteCE.getLatitude() != null) {
			evCECTe.setLatitude(String.valueOf(eventoCteCE.getLatitude()));
		}

		if (eventoCteCE.getLongitude() != null) {
			evCECTe.setLongitude(String.valueOf(eventoCteCE.getLongitude()));
		}

		// Adds one InfEntrega per NF-e key, in list order, so keys [k1, k2] give two InfEntrega
		// elements; an empty list adds none.
		if (!eventoCteCE.getChNfe().isEmpty()) {
			eventoCteCE.getChNfe().forEach(x -> {
				final EvCECTeDocument.EvCECTe.InfEntrega infEntrega = evCECTe.addNewInfEntrega();
				infEntrega.setChNFe(x);
			});
		}

		return evCECTeDocument;
	}

	/**
	 * Base for cancelling a delivery receipt: only the description is set.
	 */
	public static EvCancCECTeDocument createEvCancCECTe() {
		final EvCancCECTeDocument evCancCECTeDocument = EvCancCECTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EvCancCECTeDocument.type));
		final EvCancCECTeDocument.EvCancCECTe evCancCECTe = evCancCECTeDocument.addNewEvCancCECTe();
		evCancCECTe.setDescEvento(EvCancCECTeDocument.EvCancCECTe.DescEvento.CANCELAMENTO_DO_COMPROVANTE_DE_ENTREGA_DO_CT_E);

		return evCancCECTeDocument;
	}

	/**
	 * Writes both numbers from evento.getEvCancCE() as decimal strings: NProt from getnProtEvento
	 * and NProtCE from getnProtCE.
	 */
	public static EvCancCECTeDocument createCancEvCECTe(EEventoCTe evento) {
		final EEventoCteCancCE eventoCteCanCE = evento.getEvCancCE();

		final EvCancCECTeDocument evCancCECTeDocument = createEvCancCECTe();

		final EvCancCECTeDocument.EvCancCECTe evCancCECTe = evCancCECTeDocument.getEvCancCECTe();
		evCancCECTe.setNProt(String.valueOf(eventoCteCanCE.getnProtEvento()));
		evCancCECTe.setNProtCE(String.valueOf(eventoCteCanCE.getnProtCE()));

		return evCancCECTeDocument;
	}

	/**
	 * Cria o EventoCTeDocument para solicitar o evento ao SEFAZ relativo a CT-e
	 *
	 * @param tpEvento
	 *        Pode ser 110110, 110111, 110113, 110160, 110180, 110181 e 610110
	 * @param evento
	 *        dados do evento; se nulo, o detalhe do evento nao e preenchido
	 * @return o documento do evento
	 */
	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(final int tpEvento, final EEventoDFe evento) {
		// detEvento is filled from evento when it is non-null, and otherwise from a base builder
		// with only fixed fields. A type outside the listed cases leaves InfEvento without
		// detEvento.
		final EventoCTeDocument evCTeSefaz = EventoCTeDocument.Factory.newInstance();

		final TEvento tEvSefaz = evCTeSefaz.addNewEventoCTe();
		final TEvento.InfEvento infEvCTeSefaz = tEvSefaz.addNewInfEvento();

		boolean isPreencherDetEvento = true;
		if (evento == null) {
			isPreencherDetEvento = false;
		}

		switch (tpEvento) {
		case 110110:
			if (isPreencherDetEvento) {
				final EEventoCTe evCTe = (EEventoCTe) evento;
				// The correction count comes from the same list the overload reads, so every
				// created entry has a matching item.
				infEvCTeSefaz.addNewDetEvento().set(createEvCCeCTeDocumentSefaz(evCTe.getEvCC().getInfCorrecaoCCEventos().size(),
					evCTe));
			} else {
				infEvCTeSefaz.addNewDetEvento().set(createEvCCeCTeDocumentSefaz(0));
			}
			break;
		case 110111:
			if (isPreencherDetEvento) {
				infEvCTeSefaz.addNewDetEvento().set(createEvCancCTeDocumentSefaz(evento));
			} else {
				infEvCTeSefaz.addNewDetEvento().set(createEvCancCTeDocumentSefaz());
			}
			break;
		case 110113:
			if (isPreencherDetEvento) {
				final EEventoCTe eventoEpec = (EEventoCTe) evento;
				infEvCTeSefaz.addNewDetEvento().set(createEvEpecCTeDocumentSefaz(eventoEpec));
			} else {
				infEvCTeSefaz.addNewDetEvento().set(createEvEpecCTeDocumentSefaz());
			}
			break;
		case 110160:
			if (isPreencherDetEvento) {
				infEvCTeSefaz.addNewDetEvento().set(createEvRegMultimodalDocumentSefaz(evento));
			} else {
				infEvCTeSefaz.addNewDetEvento().set(createEvRegMultimodalDocumentSefaz());
			}
			break;
		case 610110:
			// Unlike the other cases, a null event adds no detEvento here.
			buildEventoPrestacaoServicoEmDesacordo(isPreencherDetEvento, infEvCTeSefaz, (EEventoCTe) evento);
			break;
		case 110180:
			// Casting a null evento succeeds, so the null-event path still reaches the helper and
			// its base builder.
			buildEventoCECTe(isPreencherDetEvento, (EEventoCTe) evento, infEvCTeSefaz);
			break;
		case 110181:
			buildEventoCancCECTe(isPreencherDetEvento, (EEventoCTe) evento, infEvCTeSefaz);
			break;
		}

		return evCTeSefaz;
	}

	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(final int tpEvento) {
		return createEvCTeDocumentV200Sefaz(tpEvento, null);
	}

	/**
	 * Parses with Integer.parseInt, so text such as "110111" works and non-numeric text throws
	 * NumberFormatException.
	 */
	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(final String tpEvento) {
		return createEvCTeDocumentV200Sefaz(Integer.parseInt(tpEvento));
	}

	/**
	 * Same parsing as the single-argument String overload, then delegates with the event.
	 */
	public static EventoCTeDocument createEvCTeDocumentV200Sefaz(final String tpEvento, final EEventoDFe evento) {
		return createEvCTeDocumentV200Sefaz(Integer.parseInt(tpEvento), evento);
	}


	/**
	 * Helper for 110180: the full receipt when there is an event, otherwise the description-only
	 * base.
	 */
	private static void buildEventoCECTe(final boolean isPreencherDetEvento, final EEventoCTe evento, final TEvento.InfEvento infEvCTeSefaz) {
		if (isPreencherDetEvento) {

			infEvCTeSefaz.addNewDetEvento().set(createEvCECTe(evento));
		} else {
			infEvCTeSefaz.addNewDetEvento().set(createEvCECTe());
		}
	}

	/**
	 * Helper for 110181: the protocol numbers when there is an event, otherwise the
	 * description-only base.
	 */
	private static void buildEventoCancCECTe(final boolean isPreencherDetEvento, final EEventoCTe evento, final TEvento.InfEvento infEvCTeSefaz) {
		if (isPreencherDetEvento) {

			infEvCTeSefaz.addNewDetEvento().set(createCancEvCECTe(evento));
		} else {
			infEvCTeSefaz.addNewDetEvento().set(createEvCancCECTe());
		}
	}

	/**
	 * Adds detEvento only when there is event data; otherwise InfEvento stays without it.
	 */
	private static void buildEventoPrestacaoServicoEmDesacordo(final boolean isPreencherDetEvento, final TEvento.InfEvento infEvCTeSefaz, final EEventoCTe evento) {
		if (isPreencherDetEvento) {
			infEvCTeSefaz.addNewDetEvento().set(createEvCtePrestacaoServicoDesacordo(evento));
		}
	}
}
