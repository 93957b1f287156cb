/*
 * Converts an event envelope (EEnvelopeEventoDFe) to and from an XML string rooted at envEvento,
 * using dom4j. bind writes the header fields and infEvento, then the common detEvento attributes,
 * then type-specific detail chosen by TIPO_EVENTO_DFE predicates, then retEvento and the meta
 * message. unbind mirrors this: it parses the text, creates the event instance from the access
 * key's model, reads the common and type-specific data and the return block, then reads the meta
 * message. Subclasses supply the document model and the correction-letter handling, and
 * getClasseEnvelopeEventoFromModelo picks the subclass for a model and version. Both directions
 * wrap failures in BindingException, so callers see a single checked exception type.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EEventoPrestacaoServicoDesacordo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCteCE;
import br.com.zenmeren.me.entidade.evento.EEventoCteCancCE;
import br.com.zenmeren.me.entidade.evento.EEventoCteCancIE;
import br.com.zenmeren.me.entidade.evento.EEventoCteInsucessoEntrega;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeAlteracaoPagamentoServico;
import br.com.zenmeren.me.entidade.evento.EEventoMdfeInclusaoDfe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.entidade.evento.EEventoNfeCancComprovanteEntrega;
import br.com.zenmeren.me.entidade.evento.EEventoNfeComprovanteEntrega;
import br.com.zenmeren.me.entidade.evento.pagto_opr.CompomentePagamentoFrete;
import br.com.zenmeren.me.entidade.evento.pagto_opr.EEventoMdfePagtoOperacao;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamento;
import br.com.zenmeren.me.entidade.evento.pagto_opr.InfPagamentoAPrazo;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.Version;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.math.BigDecimal;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base binder whose shared tag handling depends on two abstract hooks: getModeloEvento, which
 * drives tag and enum choices, and the correction-letter bind/unbind pair, whose layout differs by
 * model.
 */
public abstract class AbstractEnvelopeEventoDFeXmlBind {
	/**
	 * In this class the logger is used only to warn before getClasseEnvelopeEventoFromModelo
	 * rejects a model and version pair.
	 */
	static final Logger LOGGER = Logger.getLogger(AbstractEnvelopeEventoDFeXmlBind.class);

	/**
	 * These tag names are shared by bind and unbind so both directions read and write the same
	 * elements. nProt appears both in detEvento and in retEvento, with different meanings in each.
	 */
	private static final String N_PROT       = "nProt";
	private static final String VER_APLIC    = "verAplic";
	private static final String X_JUST       = "xJust";
	private static final String C_ORGAO_AUTOR= "cOrgaoAutor";

	/*------------------------------- BIND -------------------------------*/
	public String bind(EEnvelopeEventoDFe env) throws BindingException {
		// Any RuntimeException raised while building, such as a null required field or a failed
		// cast in the type dispatch, is turned into a BindingException. Callers therefore never
		// receive a partially built document.
		try {
			DocumentFactory factory = DocumentFactory.getInstance();
			Document doc = factory.createDocument();
			Element envEvento = factory.createElement("envEvento");
			doc.setRootElement(envEvento);

			EEventoDFe eventoDFe = env.getEvento();
			// id is optional. idLote and tpAmb are required: a null value throws inside toString
			// or getValueString, and that exception is wrapped by the catch below.
			if (eventoDFe.getId() != null) {
				Dom4JUtil.createElement(envEvento, "id", eventoDFe.getId().toString());
			}
			Dom4JUtil.createElement(envEvento, "idLote", eventoDFe.getIdLote().toString());
			Dom4JUtil.createElement(envEvento, "tpAmb", eventoDFe.getTpAmb().getValueString());

			Element evento = Dom4JUtil.createElement(envEvento, "evento");

			Element infEvento = Dom4JUtil.createElement(evento, "infEvento");
			Dom4JUtil.createElement(infEvento, "cOrgao", eventoDFe.getCodOrgao().getCodIbgeString());
			// The author is written as CNPJ when isCnpjCompleto holds and as CPF otherwise. unbind
			// reads both tags, and a CPF found there overwrites a CNPJ.
			UCpfCnpj autorEvento = eventoDFe.getCnpjAutor();
			String cpfCnpj = autorEvento.getNoMask();
			if (autorEvento.isCnpjCompleto()) {
				Dom4JUtil.createElement(infEvento, "CNPJ", cpfCnpj);
			} else {
				Dom4JUtil.createElement(infEvento, "CPF", cpfCnpj);
			}
			// Only the NF-e model uses the chNFe tag; every other model uses chDFe. unbind looks
			// for chDFe first and falls back to chNFe, so both forms parse back.
			if (this.getModeloEvento().isNfe()) {
				Dom4JUtil.createElement(infEvento, "chNFe", eventoDFe.getChaveAcessoString());
			} else {
				Dom4JUtil.createElement(infEvento, "chDFe", eventoDFe.getChaveAcessoString());
			}

			// Each date is rendered with the timezone stored on the event. unbind restores that
			// timezone from the text with Timezone.getTimezone, so the value and its zone survive
			// a round trip.
			Date dhEvento = eventoDFe.getDhEvento();
			if (dhEvento != null) {
				String timeZone    = eventoDFe.getTimezoneDataEvento();
				String dataEvento  = Data.formatarDataComTimeZoneEspecifico(dhEvento, timeZone);
				Dom4JUtil.createElement(infEvento, "dhEvento",  dataEvento);
			}
			Date dhRegEvento = eventoDFe.getDhRegEvento();
			if (dhRegEvento != null) {
				String timeZone              = eventoDFe.getTimezoneDataRegistroEvento();
				String dataRegistroEvento    = Data.formatarDataComTimeZoneEspecifico(dhRegEvento, timeZone);
				Dom4JUtil.createElement(infEvento, "dhRegEvento", dataRegistroEvento);
			}
			TIPO_EVENTO_DFE tipoEvento = eventoDFe.getTipoEvento();
			Dom4JUtil.createElement(infEvento, "tpEvento", tipoEvento.getTipoId().toString());

			// The sequence number and the event version are optional here. unbind handles a
			// missing verEvento by leaving the version null.
			Integer numSeqEvento = eventoDFe.getNumSeqEvento();
			if (numSeqEvento != null) {
				Dom4JUtil.createElement(infEvento, "nSeqEvento", numSeqEvento.toString());
			}
			if (eventoDFe.getVersaoEvento() != null) {
				String versao = eventoDFe.getVersaoEvento().getVersao();
				Dom4JUtil.createElement(infEvento, "verEvento", versao);
			}
			// The common attributes must be written before bindEventos runs. The
			// disagreement-event binder removes the descEvento created here and re-creates it
			// inside its own wrapper.
			Element detEvento = bindAtributosComuns(eventoDFe, infEvento, tipoEvento);

			bindEventos(factory, eventoDFe, tipoEvento, detEvento);
			// retEvento is always created, even when none of its children are set. bindRetEvento
			// can also append msgErro and xmlEvento directly under the root.
			bindRetEvento(env, envEvento, eventoDFe);

			// The meta message is appended last, as a child of the envEvento root. unbind reads it
			// from the same root.
			MetaMensagemXmlBind.bind(env.getMetaMensagem(), envEvento);

			return doc.asXML();
		} catch (RuntimeException e) {
			throw new BindingException(e);
		}
	}

	/**
	 * Creates detEvento under infEvento and fills the attributes that every event type shares. The
	 * TIPO_EVENTO_DFE flags decide which of them are present, and the method returns detEvento so
	 * the type-specific binders can add to it.
	 */
	private Element bindAtributosComuns(EEventoDFe eventoDFe, Element infEvento, TIPO_EVENTO_DFE tipoEvento) {
		Element detEvento = Dom4JUtil.createElement(infEvento, "detEvento");
		Dom4JUtil.createElement(detEvento, "descEvento", eventoDFe.getDescricaoEvento());
		// The status protocol takes precedence over the event's own protocol. When neither is set,
		// an empty string is formatted. unbind puts the parsed value into NProtStatusDFe only, via
		// Long.parseLong.
		if (tipoEvento.isNecessitaNProt()) {
			String nProt = "";
			if (eventoDFe.getNProtStatusDFe() != null) {
				nProt = eventoDFe.getNProtStatusDFe().toString();
			} else if (eventoDFe.getNProt() != null) {
				nProt = eventoDFe.getNProt().toString();
			}
			Dom4JUtil.createElement(detEvento, N_PROT, Numero.formatar(nProt, "000000000000000"));
		}
		// A justification is written when the type requires one, or when it is optional and the
		// value is not blank. tratarJustificativa applies the same rule when reading.
		if (tipoEvento.isNecessitaJustificativa() || (tipoEvento.isJustificativaOpcional() && StringUtils.isNotBlank(eventoDFe.getJustificativa()))) {
			Dom4JUtil.createElement(detEvento, X_JUST, eventoDFe.getJustificativa());
		}
		// Event types with the new layout also carry the author's organ code (only when set), a
		// fixed tpAutor of "1" and this application's simplified version. When reading, only
		// cOrgaoAutor is taken back.
		if (tipoEvento.isNovoLeiaute()) {
			if (eventoDFe.getCodigoOrgaoAutor() != null) {
				Dom4JUtil.createElement(detEvento, C_ORGAO_AUTOR, eventoDFe.getCodigoOrgaoAutor().getCodIbgeString());
			}
			Dom4JUtil.createElement(detEvento, "tpAutor", "1");
			Dom4JUtil.createElement(detEvento, VER_APLIC, Version.getSimplifiedVersion());
		}
		return detEvento;
	}

	/**
	 * Writes the return data held on the event into retEvento. Every child is optional and appears
	 * only when its value is present or not blank.
	 */
	private void bindRetEvento(EEnvelopeEventoDFe env, Element envEvento, EEventoDFe eventoDFe) {
		Element ret = Dom4JUtil.createElement(envEvento, "retEvento");
		Mensagem cRet = eventoDFe.getCStat();
		if (cRet != null) {
			Dom4JUtil.createElement(ret, "cStat", cRet.getCodigoString());
			Dom4JUtil.createElement(ret, "xMotivo", cRet.getDescricao());
		}
		// This nProt comes from getNProt, not from the status protocol. unbindRetEvento reads it
		// back into NProt, which keeps it separate from the detEvento value.
		if (eventoDFe.getNProt() != null) {
			Dom4JUtil.createElement(ret, "nProt", eventoDFe.getNProt().toString());
		}

		if (StringUtils.isNotBlank(eventoDFe.getEmailDest())) {
			Dom4JUtil.createElement(ret, "emailDest", eventoDFe.getEmailDest());
		}
		if (StringUtils.isNotBlank(eventoDFe.getVersaoAplicativoSefaz())) {
			Dom4JUtil.createElement(ret, VER_APLIC, eventoDFe.getVersaoAplicativoSefaz());
		}
		// The recipient follows the same CNPJ/CPF choice as the author. When reading, CPFDest is
		// applied after CNPJDest and wins if both exist.
		if (eventoDFe.getDestinatario() != null) {
			UCpfCnpj dest = eventoDFe.getDestinatario();
			String destCpfCnpj = dest.getNoMask();
			if (dest.isCnpjCompleto()) {
				Dom4JUtil.createElement(ret, "CNPJDest", destCpfCnpj);
			} else {
				Dom4JUtil.createElement(ret, "CPFDest", destCpfCnpj);
			}
		}
		// msgErro and xmlEvento are siblings of retEvento under the root element, not children of
		// it. unbind reads them from envEvento for that reason.
		if (StringUtils.isNotBlank(env.getMsgErro())) { //utilizado para gravar as mensagens de erro que ocorreram na comunicacao SEFAZ
			Dom4JUtil.createElement(envEvento, "msgErro", env.getMsgErro());
		}
		if (StringUtils.isNotBlank(eventoDFe.getXmlEvento())) { //retorno da SEFAZ
			Dom4JUtil.createElement(envEvento, "xmlEvento", eventoDFe.getXmlEvento());
		}
	}

	/**
	 * Only the first predicate that matches is applied, so the order of these checks matters if a
	 * type satisfies more than one. A type that matches none gets only the common attributes. The
	 * casts throw ClassCastException when the event subclass does not fit, and bind wraps that
	 * exception.
	 */
	private void bindEventos(DocumentFactory factory, EEventoDFe eventoDFe, TIPO_EVENTO_DFE tipoEvento, Element detEvento) throws BindingException {
		if (tipoEvento.isCartaCorrecao()) {
			bindDadosCartaCorrecao(factory, eventoDFe, detEvento, tipoEvento);
		} else if (tipoEvento.isEncerramento()) {
			bindDadosEncerramento(eventoDFe, detEvento);
		} else if (tipoEvento.isInclusaoCondutor()) {
			bindDadosInclusaoCondutor(eventoDFe, detEvento);
		} else if (tipoEvento.isProrrogacao()) {
			bindDadosProrrogacao((EEventoNFe)eventoDFe, detEvento);
		} else if (tipoEvento == TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO) {
			bindDadosCancSubstituicao(eventoDFe, detEvento);
		} else if (tipoEvento.isInclusaoDeDfe()) {
			bindDadosInclusaoDfe((EEventoNFe)eventoDFe, detEvento);
		} else if (tipoEvento.isPagtoOperacao()) {
			bindPagtoOperacao((EEventoNFe)eventoDFe, detEvento);
		} else if (tipoEvento.isEventoComprovanteEntregaEletronico()){
			bindDadosComprovanteEntregaEletronico((EEventoCTe)eventoDFe, detEvento);
		} else if (tipoEvento.isEventoCancelamentoComprovanteEntregaEletronico()){
			bindDadosCancelamentoComprovanteEntregaEletronico((EEventoCTe)eventoDFe, detEvento);
		}  else if (tipoEvento.isEventoComprovanteEntregaNfe()){
			bindDadosComprovanteEntregaNfe((EEventoNFe)eventoDFe, detEvento);
		} else if (tipoEvento.isEventoCancelamentoComprovanteEntregaNfe()) {
			bindDadosComprovanteCancEntregaNfe((EEventoNFe)eventoDFe, detEvento);
		} else if (tipoEvento.isEventoPrestacaoServicoDesacordo()) {
			bindDadosPrestacaoServicoDesacordo((EEventoCTe)eventoDFe, detEvento);
		} else if (tipoEvento.isEventoInsucessoEntregaCte()) {
			bindDadosInsucessoEntregaEletronico((EEventoCTe)eventoDFe, detEvento);
		} else if(tipoEvento.isEventoCancelamentoInsucessoEntrega()) {
			bindDadosCancelamentoInsucessoEntrega((EEventoCTe)eventoDFe, detEvento);
		}
	}

	/**
	 * Writes the loading municipality once, then one infDoc per document, each with an unloading
	 * municipality and an NF-e key without mask. A null municipality code fails on toString.
	 */
	private void bindDadosInclusaoDfe(EEventoNFe eventoDFe, Element detEvento) {
		EEventoMdfeInclusaoDfe evInclusaoDfe = eventoDFe.getEvInclusaoDfe();
		Element evIncDfeMdfe = Dom4JUtil.createElement(detEvento, "evIncDFeMDFe");
		Dom4JUtil.createElement(evIncDfeMdfe, "cMunCarrega", evInclusaoDfe.getCodMunCarregamento().toString());
		Dom4JUtil.createElement(evIncDfeMdfe, "xMunCarrega", evInclusaoDfe.getNomeMunCarregamento());
		for (EEventoMdfeInclusaoDfe.InfDoc doc : evInclusaoDfe.getInfDocs()) {
			Element infDoc = Dom4JUtil.createElement(evIncDfeMdfe, "infDoc");
			Dom4JUtil.createElement(infDoc, "cMunDescarga", doc.getCodMunDescarregamento().toString());
			Dom4JUtil.createElement(infDoc, "xMunDescarga", doc.getNomeMunDescarregamento());
			Dom4JUtil.createElement(infDoc, "chNFe", doc.getChNfe().getNoMask());
		}
	}

	/**
	 * The referenced key is written without mask. Any non-NF-e event is rejected with
	 * IllegalArgumentException, which bind wraps into BindingException.
	 */
	private void bindDadosCancSubstituicao(EEventoDFe eventoDFe, Element detEvento) {
		if (eventoDFe instanceof EEventoNFe) {
			Dom4JUtil.createElement(detEvento, "chNFeRef", ((EEventoNFe)eventoDFe).getChaveAcessoRef().getNoMask());
		} else {
			throw new IllegalArgumentException("Evento CANCELAMENTO_SUBSTITUICAO somente aplicavel a instancia de EEventoNFe");
		}
	}

	/**
	 * Each map entry becomes one itemPedido element, with the key as the numItem attribute and the
	 * value as qtdeItem text. Elements follow the map's iteration order, and a null or empty map
	 * adds nothing.
	 */
	private void bindDadosProrrogacao(EEventoNFe eventoDFe, Element detEvento) {
		Map<String,String> itensPedido = eventoDFe.getItensPedido();
		if (itensPedido != null && !itensPedido.isEmpty()) {
			for (Map.Entry<String, String> entry : itensPedido.entrySet()) {
				Element itemPedidoElement = Dom4JUtil.createElement(detEvento, "itemPedido");
				//atributo
				itemPedidoElement.addAttribute("numItem", entry.getKey());
				Element qtdeItemElement = Dom4JUtil.createElement(itemPedidoElement, "qtdeItem");
				qtdeItemElement.setText(entry.getValue());
			}
		}
	}

	/**
	 * CPF and name are each written only when not blank, so either one may be missing from the
	 * output.
	 */
	private void bindDadosInclusaoCondutor(EEventoDFe eventoDFe, Element detEvento) {
		if (eventoDFe instanceof EEventoNFe) {
			EEventoNFe eventoNFe = (EEventoNFe)eventoDFe;
			if (StringUtils.isNotBlank(eventoNFe.getCpfCondutorString())) {
				Dom4JUtil.createElement(detEvento, "CPF", eventoNFe.getCpfCondutorString());
			}
			if (StringUtils.isNotBlank(eventoNFe.getNomeCondutor())) {
				Dom4JUtil.createElement(detEvento, "xNome", eventoNFe.getNomeCondutor());
			}
		} else {
			throw new IllegalArgumentException("Evento INCLUSAO_CONDUTOR somente aplicavel a instancia de EEventoNFe");
		}
	}

	/**
	 * Unlike the other NF-e-only binders, a non-NF-e event writes nothing here instead of
	 * throwing. The date uses yyyy-MM-dd and the state uses its IBGE code.
	 */
	private void bindDadosEncerramento(EEventoDFe eventoDFe, Element detEvento) {
		if (eventoDFe instanceof EEventoNFe) {
			EEventoNFe eventoNFe = (EEventoNFe)eventoDFe;
			if (eventoNFe.getDtEncerramento() != null) {
				Dom4JUtil.createElement(detEvento, "dtEnc", Data.formatar(eventoNFe.getDtEncerramento(), "yyyy-MM-dd"));
			}
			if (eventoNFe.getUfEncerramento() != null) {
				Dom4JUtil.createElement(detEvento, "cUF", eventoNFe.getUfEncerramento().getCodIbge() + "");
			}
			if (eventoNFe.getCodMunEncerramento() != null) {
				Dom4JUtil.createElement(detEvento, "cMun", eventoNFe.getCodMunEncerramento() + "");
			}
		}
	}

	/**
	 * Builds evPagtoOperMDFe with infViagens followed by one infPag per payment. The child order
	 * inside each infPag is fixed: payee id, Comp list, contract value, indPag, advance, infPrazo
	 * list, infBanc.
	 */
	private void bindPagtoOperacao(EEventoNFe eventoDFe, Element detEvento) {
		EEventoMdfePagtoOperacao evPagtoOpr = eventoDFe. getEvPagtoOperacao ();
		Element evPagtoOprXmlObj = Dom4JUtil.createElement(detEvento, "evPagtoOperMDFe");

		Element infViagensXmlObj = Dom4JUtil.createElement(evPagtoOprXmlObj, "infViagens");
		Dom4JUtil.createElement(infViagensXmlObj, "qtdViagens", evPagtoOpr.getQtdViagens());
		Dom4JUtil.createElement(infViagensXmlObj, "nroViagem", evPagtoOpr.getNroViagem());
		for (InfPagamento infPagamento: evPagtoOpr.getInfPagamento()) {
			Element infPagXmlOobj = Dom4JUtil.createElement(evPagtoOprXmlObj, "infPag");

			if (StringUtils.isNotBlank(infPagamento.getxNome())) {
				Dom4JUtil.createElement(infPagXmlOobj, "xNome", infPagamento.getxNome());
			}
			// Only the first non-blank of CPF, CNPJ and idEstrangeiro is written. When all three
			// are blank, no payee id appears.
			if (StringUtils.isNotBlank(infPagamento.getCpf())) {
				Dom4JUtil.createElement(infPagXmlOobj, "CPF", infPagamento.getCpf());
			}else  if (StringUtils.isNotBlank(infPagamento.getCnpj())) {
				Dom4JUtil.createElement(infPagXmlOobj, "CNPJ", infPagamento.getCnpj());
			}else if (StringUtils.isNotBlank(infPagamento.getIdEstrangeiro())) {
				Dom4JUtil.createElement(infPagXmlOobj, "idEstrangeiro", infPagamento.getIdEstrangeiro());
			}

			preencherComponentePagamentoFrete(infPagamento, infPagXmlOobj);
			Dom4JUtil.createElement(infPagXmlOobj, "vContrato", infPagamento.getvContrato());
			Dom4JUtil.createElement(infPagXmlOobj, "indPag", infPagamento.getIndPag());
			Dom4JUtil.createElement(infPagXmlOobj, "vAdiant", infPagamento.getvAdiant());
			preencherInformacoesPagamentoAPrazo(infPagamento, infPagXmlOobj);

			// infBanc is always created. It holds CNPJIPEF if present, otherwise PIX, otherwise
			// codBanco and codAgencia, which are written even when blank.
			Element infBancXmlObj = Dom4JUtil.createElement(infPagXmlOobj, "infBanc");
			if (StringUtils.isNotBlank(infPagamento.getCnpjIPEF())) {
				Dom4JUtil.createElement(infBancXmlObj, "CNPJIPEF", infPagamento.getCnpjIPEF());
			} else if (StringUtils.isNotBlank(infPagamento.getPix())) {
				Dom4JUtil.createElement(infBancXmlObj, "PIX", infPagamento.getPix());
			} else {
				Dom4JUtil.createElement(infBancXmlObj, "codBanco", infPagamento.getCodBanco());
				Dom4JUtil.createElement(infBancXmlObj, "codAgencia", infPagamento.getCodAgencia());
			}
		}
	}

	/**
	 * Adds one infPrazo per installment. nParcela and dVenc are optional, and vParcela is always
	 * written.
	 */
	private void preencherInformacoesPagamentoAPrazo(InfPagamento infPagamento, Element infPagXmlOobj) {
		for (InfPagamentoAPrazo infPagamentoAPrazo : infPagamento.getInfPagamentoAPrazo()) {
			Element infPrazoXmlObj = Dom4JUtil.createElement(infPagXmlOobj, "infPrazo");
			if (StringUtils.isNotBlank(infPagamentoAPrazo.getnParcela())) {
				Dom4JUtil.createElement(infPrazoXmlObj, "nParcela", infPagamentoAPrazo.getnParcela());
			}
			if (StringUtils.isNotBlank(infPagamentoAPrazo.getdVenc())) {
				Dom4JUtil.createElement(infPrazoXmlObj, "dVenc", infPagamentoAPrazo.getdVenc());
			}
			Dom4JUtil.createElement(infPrazoXmlObj, "vParcela", infPagamentoAPrazo.getvParcela());
		}
	}

	/**
	 * Adds one Comp per freight component. tpComp and vComp are always written, and xComp only
	 * when not blank.
	 */
	private void preencherComponentePagamentoFrete(InfPagamento infPagamento, Element infPagXmlOobj) {
		for (CompomentePagamentoFrete comp : infPagamento.getComp()) {
			Element compXmlObj = Dom4JUtil.createElement(infPagXmlOobj, "Comp");
			Dom4JUtil.createElement(compXmlObj, "tpComp", comp.getTpComp());
			Dom4JUtil.createElement(compXmlObj, "vComp", comp.getvComp());
			if (StringUtils.isNotBlank(comp.getxComp())) {
				Dom4JUtil.createElement(compXmlObj, "xComp", comp.getxComp());
			}
		}
	}

	/**
	 * Hook for the correction-letter detail, whose layout each model's subclass defines. It
	 * receives the factory so it can build elements outside detEvento if needed.
	 */
	public abstract void bindDadosCartaCorrecao(DocumentFactory factory, EEventoDFe eventoDFe, Element detEvento, TIPO_EVENTO_DFE tipoEvento) throws BindingException;

	/**
	 * Writes evCECTe from the event's evCE. dhEntrega is written with toString and read back with
	 * OffsetDateTime.parse in unbindDadosComprovanteEntregaCte, so the two forms must stay
	 * compatible. A null evCE or dhEntrega fails here.
	 */
	public void bindDadosComprovanteEntregaEletronico(EEventoCTe eEventoCte, Element detEvento){
		Element evCCeCTe = Dom4JUtil.createElement(detEvento, "evCECTe");
		Dom4JUtil.createElement(evCCeCTe, "descEvento", eEventoCte.getDescricaoEvento());
		Dom4JUtil.createElement(evCCeCTe, "dhEntrega", eEventoCte.getEvCE().getDhEentrega().toString());
		Dom4JUtil.createElement(evCCeCTe, "nDoc", String.valueOf(eEventoCte.getEvCE().getNDoc()));
		Dom4JUtil.createElement(evCCeCTe, "xNome", eEventoCte.getEvCE().getXNome());
		Dom4JUtil.createElement(evCCeCTe, "hashEntrega", eEventoCte.getEvCE().getHashEntrega());
		Dom4JUtil.createElement(evCCeCTe, "dhHashEntrega", eEventoCte.getEvCE().getDhHashEntrega());
		// The protocol inside the delivery receipt takes precedence over the status protocol. When
		// both are null, no nProt is written.
		if(eEventoCte.getEvCE().getnProtEvento() != null){
			Dom4JUtil.createElement(evCCeCTe, "nProt", String.valueOf(eEventoCte.getEvCE().getnProtEvento()));
		}else if(eEventoCte.getNProtStatusDFe() != null){
			Dom4JUtil.createElement(evCCeCTe, "nProt", String.valueOf(eEventoCte.getNProtStatusDFe()));
		}
		if(eEventoCte.getEvCE().getLatitude() != null){
			Dom4JUtil.createElement(evCCeCTe, "latitude", String.valueOf(eEventoCte.getEvCE().getLatitude()));
		}

		if(eEventoCte.getEvCE().getLongitude() != null){
			Dom4JUtil.createElement(evCCeCTe, "longitude", String.valueOf(eEventoCte.getEvCE().getLongitude()));
		}

		// Each NF-e key gets its own infEntrega wrapper. unbindDadosComprovanteEntregaCte collects
		// them back into a list in document order.
		for(String chNfe : eEventoCte.getEvCE().getChNfe()){
			Element infEntrega = Dom4JUtil.createElement(evCCeCTe, "infEntrega");
			Dom4JUtil.createElement(infEntrega, "chNFe", chNfe);
		}
	}

	/**
	 * Writes evCancCECTe. nProtCE is required, while nProt falls back to the status protocol and
	 * is omitted when both are null.
	 */
	public void bindDadosCancelamentoComprovanteEntregaEletronico(EEventoCTe eEventoCte, Element detEvento) {
		Element evCCeCTe = Dom4JUtil.createElement(detEvento, "evCancCECTe");
		Dom4JUtil.createElement(evCCeCTe, "descEvento",  eEventoCte.getDescricaoEvento());
		Dom4JUtil.createElement(evCCeCTe, "nProtCE",  String.valueOf(eEventoCte.getEvCancCE().getnProtCE()));
		if(eEventoCte.getEvCancCE().getnProtEvento() != null){
			Dom4JUtil.createElement(evCCeCTe, "nProt", String.valueOf(eEventoCte.getEvCancCE().getnProtEvento()));
		}else if(eEventoCte.getNProtStatusDFe() != null){
			Dom4JUtil.createElement(evCCeCTe, "nProt", String.valueOf(eEventoCte.getNProtStatusDFe()));
		}
	}

	/**
	 * When the NF-e delivery receipt is absent, detEvento keeps only the common attributes. Its
	 * fields go directly into detEvento, with no wrapper element.
	 */
	protected  void bindDadosComprovanteEntregaNfe(EEventoNFe eEventoNfe, Element detEvento){
		EEventoNfeComprovanteEntrega eventoComprovanteEntrega = eEventoNfe.getEvComprovanteEntrega();
		if (eventoComprovanteEntrega == null) {
			return;
		}
		// Dates use ISO_OFFSET_DATE_TIME, so the offset is kept. dhEntrega is required here, while
		// dhHashComprovante is optional.
		Dom4JUtil.createElement(detEvento, "dhEntrega", eventoComprovanteEntrega.getDhEntrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		Dom4JUtil.createElement(detEvento, "nDoc", eventoComprovanteEntrega.getNDoc());
		Dom4JUtil.createElement(detEvento, "xNome", eventoComprovanteEntrega.getXNome());
		if(eventoComprovanteEntrega.getLatitude() != null){
			Dom4JUtil.createElement(detEvento, "latGPS", eventoComprovanteEntrega.getLatitude());
		}
		if(eventoComprovanteEntrega.getLongitude() != null){
			Dom4JUtil.createElement(detEvento, "longGPS", eventoComprovanteEntrega.getLongitude());
		}
		Dom4JUtil.createElement(detEvento, "hashComprovante", eventoComprovanteEntrega.getHashComprovante());
		if(eventoComprovanteEntrega.getDhHashComprovante() != null){
			Dom4JUtil.createElement(detEvento, "dhHashComprovante",  eventoComprovanteEntrega.getDhHashComprovante().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		}
	}

	protected  void bindDadosComprovanteCancEntregaNfe(EEventoNFe eEventoNfe, Element detEvento){
		EEventoNfeCancComprovanteEntrega eventoCancComprovanteEntrega = eEventoNfe.getEvCancComprovanteEntrega();
		if (eventoCancComprovanteEntrega == null) {
			return;
		}
		// Only the protocol of the receipt being cancelled is written.
		Dom4JUtil.createElement(detEvento, "nProtEvento",  eventoCancComprovanteEntrega.getNProtEvento());
	}

	/**
	 * When no disagreement data is set, detEvento keeps the common attributes unchanged.
	 */
	protected void bindDadosPrestacaoServicoDesacordo(EEventoCTe eEventoCte, Element detEvento) {
		EEventoPrestacaoServicoDesacordo eventoPrestacaoServicoDesacordo = eEventoCte.getEventoPrestacaoServicodesacordo();
		if(eventoPrestacaoServicoDesacordo == null){
			return;
		}
		// The descEvento written by bindAtributosComuns is removed so that it appears only inside
		// evPrestDesacordo.
		Dom4JUtil.removeElement(detEvento, "descEvento");

		Element evPrestDesacordo=Dom4JUtil.createElement(detEvento ,"evPrestDesacordo" );
		Dom4JUtil.createElement(evPrestDesacordo, "descEvento", eventoPrestacaoServicoDesacordo.getDescEvento());
		Dom4JUtil.createElement(evPrestDesacordo, "indDesacordoOper", eventoPrestacaoServicoDesacordo.getIndDesacordoOper().toString());

		// xObs is skipped only when empty. A whitespace-only value is still written, unlike most
		// optional fields here that use isNotBlank.
		if(StringUtils.isNotEmpty(eventoPrestacaoServicoDesacordo.getxObs())){
			Dom4JUtil.createElement(evPrestDesacordo, "xObs", eventoPrestacaoServicoDesacordo.getxObs());
		}
	}

	/**
	 * Writes evIECTe from the event's evInsucessoEntrega. dhTentativaEntrega and tpMotivo are
	 * always written; the other fields only when non-null. Dates use ISO_OFFSET_DATE_TIME,
	 * matching OffsetDateTime.parse in unbindDadosInsucessoEntregaCte.
	 */
	public void bindDadosInsucessoEntregaEletronico(EEventoCTe eEventoCte, Element detEvento) {
		Element evIeCTe = Dom4JUtil.createElement(detEvento, "evIECTe");
		Dom4JUtil.createElement(evIeCTe, "descEvento", eEventoCte.getDescricaoEvento());
		Dom4JUtil.createElement(evIeCTe, "dhTentativaEntrega", eEventoCte.getEvInsucessoEntrega().getDhTentativaEntrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		// The protocol is written through String.valueOf only when present.
		if(eEventoCte.getEvInsucessoEntrega().getnProtEvento() != null){
			Dom4JUtil.createElement(evIeCTe, "nProt", String.valueOf(eEventoCte.getEvInsucessoEntrega().getnProtEvento()));
		}
		if(eEventoCte.getEvInsucessoEntrega().getnTentativa() != null){
			Dom4JUtil.createElement(evIeCTe, "nTentativa", String.valueOf(eEventoCte.getEvInsucessoEntrega().getnTentativa()));
		}
		Dom4JUtil.createElement(evIeCTe, "tpMotivo", String.valueOf(eEventoCte.getEvInsucessoEntrega().getTpMotivo()));
		if(eEventoCte.getEvInsucessoEntrega().getxJustMotivo() != null){
			Dom4JUtil.createElement(evIeCTe, "xJustMotivo", String.valueOf(eEventoCte.getEvInsucessoEntrega().getxJustMotivo()));
		}
		if(eEventoCte.getEvInsucessoEntrega().getLatitude() != null){
			Dom4JUtil.createElement(evIeCTe, "latitude", String.valueOf(eEventoCte.getEvInsucessoEntrega().getLatitude()));
		}
		if(eEventoCte.getEvInsucessoEntrega().getLongitude() != null){
			Dom4JUtil.createElement(evIeCTe, "longitude", String.valueOf(eEventoCte.getEvInsucessoEntrega().getLongitude()));
		}
		if(eEventoCte.getEvInsucessoEntrega().getHashTentativaEntrega() != null){
			Dom4JUtil.createElement(evIeCTe, "hashTentativaEntrega", String.valueOf(eEventoCte.getEvInsucessoEntrega().getHashTentativaEntrega()));
		}
		if(eEventoCte.getEvInsucessoEntrega().getDhHashTentativaEntrega() != null){
			Dom4JUtil.createElement(evIeCTe, "dhHashTentativaEntrega", eEventoCte.getEvInsucessoEntrega().getDhHashTentativaEntrega().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
		}
	}

	/**
	 * Writes evCancIECTe. nProtIE is always written, and nProt only when present; unlike the
	 * delivery-receipt cancel, there is no fallback to the status protocol.
	 */
	public void bindDadosCancelamentoInsucessoEntrega(EEventoCTe eEventoCte, Element detEvento) {
		Element evCIeCte = Dom4JUtil.createElement(detEvento, "evCancIECTe");
		Dom4JUtil.createElement(evCIeCte, "descEvento", eEventoCte.getDescricaoEvento());
		Dom4JUtil.createElement(evCIeCte, "nProtIE", String.valueOf(eEventoCte.getEvCancIE().getnProtIE()));
		if(eEventoCte.getEvCancIE().getnProtEvento() != null){
			Dom4JUtil.createElement(evCIeCte, "nProt", String.valueOf(eEventoCte.getEvCancIE().getnProtEvento()));
		}
	}
	/*------------------------------- UNBIND -------------------------------*/
	public EEnvelopeEventoDFe unbind(String xml) throws BindingException {
		EEnvelopeEventoDFe env;
		Element envEvento;
		// The broad catch wraps parse errors, missing required elements (NullPointerException) and
		// malformed numbers (NumberFormatException) into BindingException.
		try {
			Document doc = DocumentHelper.parseText(xml);
			env = new EEnvelopeEventoDFe();

			envEvento = doc.getRootElement();

			Element evento = envEvento.element("evento");
			Element infEvento = evento.element("infEvento");

			// The key is looked up as chDFe, then chNFe. If neither exists, chDFe stays null and
			// the getText call below fails.
			Element chDFe = infEvento.element("chDFe");
			if (chDFe == null) {
				chDFe = infEvento.element("chNFe");
			}
			// verEvento is optional. When present, it is resolved against this binder's model and
			// OPERACAO.EVENTO.
			VERSAO_ME versao=null;
			String verEvento = infEvento.elementText("verEvento");
			if(StringUtils.isNotBlank(verEvento)){
				versao = VERSAO_ME.from(verEvento, getModeloEvento(), OPERACAO.EVENTO);
			}

			// The concrete event subclass comes from the model encoded in the access key, not from
			// getModeloEvento. The later casts to EEventoNFe or EEventoCTe depend on this choice.
			IChaveAcesso chAcesso = new ChaveAcesso(chDFe.getText());
			EEventoDFe eventoDFe = EEventoDFeFactory.create(chAcesso.getModelo());

			// The raw return XML is stored as received, with no parsing.
			String xmlEvento=envEvento.elementText("xmlEvento");
			if(StringUtils.isNotBlank(xmlEvento)){ //retorno da SEFAZ - gravar sempre bruto retornado
				eventoDFe.setXmlEvento(xmlEvento);
			}
			env.setEvento(eventoDFe);
			// id is optional, but idLote must be present and numeric, since parseLong of null or
			// text throws.
			String id = envEvento.elementText("id");
			if (StringUtils.isNotBlank(id)) {
				eventoDFe.setId(Long.parseLong(id));
			}
			eventoDFe.setIdLote(Long.parseLong(envEvento.elementText("idLote")));
			eventoDFe.setTpAmb(TIPO_AMBIENTE.fromValue(envEvento.elementText("tpAmb")));

			eventoDFe.setVersaoEvento(versao);
			eventoDFe.setChaveAcesso(chAcesso);

			String cOrgao = infEvento.elementText("cOrgao");
			eventoDFe.setCodOrgao(UF.fromCodigo(cOrgao));

			// Both CNPJ and CPF are checked. When both are present, the later CPF replaces the
			// CNPJ as author.
			String cnpj = infEvento.elementText("CNPJ");
			if (StringUtils.isNotBlank(cnpj))
				eventoDFe.setCnpjAutor(new UCpfCnpj(cnpj));

			String cpf = infEvento.elementText("CPF");
			if (StringUtils.isNotBlank(cpf))
				eventoDFe.setCnpjAutor(new UCpfCnpj(cpf));

			// The date is parsed with a pattern that has no offset, while the offset is captured
			// separately as the timezone, mirroring how bind formats it.
			String dhEvento = infEvento.elementText("dhEvento");
			if(StringUtils.isNotBlank(dhEvento)) {
				eventoDFe.setDhEvento(Data.parseData(dhEvento, "yyyy-MM-dd'T'HH:mm:ss"));
				eventoDFe.setTimezoneDataEvento(Timezone.getTimezone(dhEvento));
			}
			String dhRegEvento = infEvento.elementText("dhRegEvento");
			if(StringUtils.isNotBlank(dhRegEvento)) {
				eventoDFe.setDhRegEvento(Data.parseData(dhRegEvento, "yyyy-MM-dd'T'HH:mm:ss"));
				eventoDFe.setTimezoneDataRegistroEvento(Timezone.getTimezone(dhRegEvento));
			}
			// The event type is resolved from this binder's model and the numeric tpEvento text.
			TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromId(this.getModeloEvento(), infEvento.elementText("tpEvento"));
			eventoDFe.setTipoEvento(tpEvento);

			// Only null is tested, so an empty nSeqEvento makes parseInt throw.
			String nSeqEvento = infEvento.elementText("nSeqEvento");
			if (nSeqEvento != null) {
				eventoDFe.setNumSeqEvento(Integer.parseInt(nSeqEvento));
			}

			// detEvento is required, and its absence fails on the next line. descEvento is read
			// here for every type, including the disagreement event, where bind nests it inside
			// evPrestDesacordo.
			Element detEvento = infEvento.element("detEvento");
			String descEvento = detEvento.elementText("descEvento");
			eventoDFe.setDescricaoEvento(descEvento);

			// The common attributes set NProtStatusDFe from detEvento, and the return block sets
			// NProt from retEvento, so the two protocols remain separate.
			unbindAtributosComuns(eventoDFe, tpEvento, detEvento);
			unbindRetEvento(envEvento, chAcesso, eventoDFe);

			String msgErro = envEvento.elementText("msgErro");
			if(StringUtils.isNotBlank(msgErro)){
				env.setMsgErro(msgErro); //utilizado para gravar as mensagens de erro que ocorreram na comunicacao SEFAZ
			}
		} catch (Exception e) {
			throw new BindingException(e);
		}
		// This runs outside the try, so any exception it throws is not wrapped by the catch above.
		env.setMetaMensagem(MetaMensagemXmlBind.unbind(envEvento));
		return env;
	}

	/**
	 * A null type skips every detEvento field except descEvento: protocol, organ code,
	 * justification and the type-specific detail.
	 */
	private void unbindAtributosComuns(EEventoDFe eventoDFe, TIPO_EVENTO_DFE tpEvento, Element detEvento) throws BindingException {
		if (tpEvento != null) {
			if (tpEvento.isNecessitaNProt()) {
				String nProt = detEvento.elementText(N_PROT);
				if (StringUtils.isNotBlank(nProt)) {
					eventoDFe.setNProtStatusDFe(Long.parseLong(nProt));
				}
			}
			if (tpEvento.isNovoLeiaute()) {
				eventoDFe.setCodigoOrgaoAutorString(detEvento.elementText(C_ORGAO_AUTOR));
			}
			tratarJustificativa(eventoDFe, tpEvento, detEvento);

			unbindEventos(eventoDFe, tpEvento, detEvento);
		}
	}

	/**
	 * With no retEvento element, status, version, recipient, e-mail and protocol are all left
	 * unset.
	 */
	private void unbindRetEvento(Element envEvento, IChaveAcesso chAcesso, EEventoDFe eventoDFe) {
		Element retEvento = envEvento.element("retEvento");
		if (retEvento != null) {
			setCstat(chAcesso, eventoDFe, retEvento);
			String verAplic = retEvento.elementText(VER_APLIC);
			if (StringUtils.isNotBlank(verAplic))
				eventoDFe.setVersaoAplicativoSefaz(verAplic);

			String cnpjDest = retEvento.elementText("CNPJDest");
			if (StringUtils.isNotBlank(cnpjDest))
				eventoDFe.setDestinatario(new UCpfCnpj(cnpjDest));

			String cpfDest = retEvento.elementText("CPFDest");
			if (StringUtils.isNotBlank(cpfDest))
				eventoDFe.setDestinatario(new UCpfCnpj(cpfDest));

			String emailDest = retEvento.elementText("emailDest");
			if (StringUtils.isNotBlank(emailDest))
				eventoDFe.setEmailDest(emailDest);

			// The return protocol goes into NProt, the same field bindRetEvento writes from.
			String nProtRet = retEvento.elementText(N_PROT);
			if (StringUtils.isNotBlank(nProtRet))
				eventoDFe.setNProt(Long.parseLong(nProtRet));
		}
	}

	/**
	 * Builds the status message from the trimmed cStat and xMotivo for the key's model. A blank
	 * cStat, or a null result from MensagemBuilder, leaves the current status unchanged.
	 */
	private void setCstat(IChaveAcesso chAcesso, EEventoDFe eventoDFe, Element retEvento) {
		String cstat=retEvento.elementTextTrim("cStat");
		String xMotivo=retEvento.elementTextTrim("xMotivo");
		if(StringUtils.isNotBlank(cstat)){
			Mensagem cstatEvento = MensagemBuilder.mensagem(cstat, xMotivo, chAcesso.getModelo(), OPERACAO.EVENTO);
			if(cstatEvento != null){
				eventoDFe.setCStat(cstatEvento);
			}
		}
	}

	/**
	 * Mirrors bindEventos with the same predicate order, plus a branch for the transport payment
	 * change that is only read here. Casts fail when the subclass created from the key does not
	 * match.
	 */
	private void unbindEventos(EEventoDFe eventoDFe, TIPO_EVENTO_DFE tpEvento, Element detEvento) throws BindingException {
		if (tpEvento.isCartaCorrecao()){
			unbindDadosCartaCorrecao(eventoDFe, detEvento);
		} else if (tpEvento.isEncerramento()){
			unbindDadosEncerramento(eventoDFe, detEvento);
		} else if (tpEvento.isInclusaoCondutor()){
			unbindDadosInclusaoCondutor(eventoDFe, detEvento);
		} else if (tpEvento.isProrrogacao()){
			unbindDadosProrrogacao((EEventoNFe)eventoDFe, detEvento);
		} else if (tpEvento == TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO){
			unbindDadosCancSubstituicao(eventoDFe, detEvento);
		} else if (tpEvento.isInclusaoDeDfe()){
			unbindDadosInclusaoDfe((EEventoNFe)eventoDFe, detEvento);
		} else if (tpEvento.isPagtoOperacao()){
			unbindPagtoOperacao((EEventoNFe)eventoDFe, detEvento);
		} else if (tpEvento.isEventoComprovanteEntregaEletronico()){
			unbindDadosComprovanteEntregaCte((EEventoCTe) eventoDFe, detEvento);
		} else if (tpEvento.isEventoCancelamentoComprovanteEntregaEletronico()){
			unbindDadosCancelamentoComprovanteEntregaCte((EEventoCTe) eventoDFe, detEvento);
		} else if (tpEvento.isEventoComprovanteEntregaNfe()){
			unbindDadosComprovanteEntregaNfe((EEventoNFe) eventoDFe, detEvento);
		} else if (tpEvento.isEventoCancelamentoComprovanteEntregaNfe()) {
			unbindDadosCancComprovanteEntregaNfe((EEventoNFe) eventoDFe, detEvento);
		} else if (tpEvento.isEventoPrestacaoServicoDesacordo()) {
			unbindDadosPrestacaoServicoDesacordo((EEventoCTe) eventoDFe, detEvento);
		} else if (tpEvento.isAlteracaoPagamentoServicoTransporte()) {
			unbindAlteracaoPagamentoServico((EEventoNFe) eventoDFe, detEvento);
		} else if (tpEvento.isEventoInsucessoEntregaCte()) {
			unbindDadosInsucessoEntregaCte((EEventoCTe) eventoDFe, detEvento);
		} else if (tpEvento.isEventoCancelamentoInsucessoEntrega()) {
			unbindDadosInsucessoComprovanteEntregaCte((EEventoCTe) eventoDFe, detEvento);
		}
	}

	/**
	 * The NF-e delivery receipt and its cancellation are parsed by their own constructors from
	 * detEvento, since bind writes those fields directly into it.
	 */
	protected void unbindDadosComprovanteEntregaNfe(EEventoNFe eEventoNfe, Element detEvento){
		eEventoNfe.setEvComprovanteEntrega(new EEventoNfeComprovanteEntrega(detEvento));
	}

	protected void unbindDadosCancComprovanteEntregaNfe(EEventoNFe eEventoNfe, Element detEvento){
		eEventoNfe.setEvCancComprovanteEntrega(new EEventoNfeCancComprovanteEntrega(detEvento));
	}

	/**
	 * A missing evIncDFeMDFe child leaves the inclusion data unset instead of failing.
	 */
	private void unbindDadosInclusaoDfe(EEventoNFe eventoDFe, Element detEvento) {
		Element evIncDfeMdfe = detEvento.element("evIncDFeMDFe");
		if (evIncDfeMdfe != null) {
			EEventoMdfeInclusaoDfe evInclusaoDfe = new EEventoMdfeInclusaoDfe(evIncDfeMdfe);
			eventoDFe.setEvInclusaoDfe(evInclusaoDfe);
		}
	}

	/**
	 * A missing evPagtoOperMDFe child leaves the payment data unset, and the whole structure is
	 * parsed by the EEventoMdfePagtoOperacao constructor.
	 */
	private void unbindPagtoOperacao(EEventoNFe eventoDFe, Element detEvento) {
		Element evPagtoOprXmlObj = detEvento.element("evPagtoOperMDFe");
		if (evPagtoOprXmlObj != null) {
			eventoDFe.setEvPagtoOperacao(new EEventoMdfePagtoOperacao(evPagtoOprXmlObj));
		}
	}

	/**
	 * Rebuilds the referenced key as a ChaveAcesso from chNFeRef. Non-NF-e events are rejected the
	 * same way bind rejects them.
	 */
	private void unbindDadosCancSubstituicao(EEventoDFe eventoDFe, Element detEvento) {
		if (eventoDFe instanceof EEventoNFe) {
			((EEventoNFe)eventoDFe).setChaveAcessoRef(new ChaveAcesso(detEvento.elementText("chNFeRef")));
		} else {
			throw new IllegalArgumentException("Evento CANCELAMENTO_SUBSTITUICAO somente aplicavel a instancia de EEventoNFe");
		}
	}

	/**
	 * Each itemPedido is added in document order. A missing numItem attribute makes attribute
	 * return null and fails on getText.
	 */
	private void unbindDadosProrrogacao(EEventoNFe eventoDFe, Element detEvento) {
		@SuppressWarnings("unchecked")
		Iterator<Element> itensPedidoIter = detEvento.elementIterator("itemPedido");
		while (itensPedidoIter.hasNext()) {
			Element itemPedido = itensPedidoIter.next();
			eventoDFe.addItemPedido(itemPedido.attribute("numItem").getText(), itemPedido.elementText("qtdeItem"));
		}
	}

	/**
	 * CPF and name are set only when not blank, so absent values keep the event's defaults.
	 * Non-NF-e events are rejected, matching bind.
	 */
	private void unbindDadosInclusaoCondutor(EEventoDFe eventoDFe, Element detEvento) {
		if (eventoDFe instanceof EEventoNFe) {
			EEventoNFe eventoNFe = (EEventoNFe)eventoDFe;
			String cpfCondutor = detEvento.elementText("CPF");
			if (StringUtils.isNotBlank(cpfCondutor)) {
				eventoNFe.setCpfCondutorString(cpfCondutor);
			}
			String nomeCondutor = detEvento.elementText("xNome");
			if (StringUtils.isNotBlank(nomeCondutor)) {
				eventoNFe.setNomeCondutor(nomeCondutor);
			}
		} else {
			throw new IllegalArgumentException("Evento INCLUSAO_CONDUTOR somente aplicavel a instancia de EEventoNFe");
		}
	}

	/**
	 * Each field is optional. A non-NF-e event is silently ignored, matching
	 * bindDadosEncerramento.
	 */
	private void unbindDadosEncerramento(EEventoDFe eventoDFe, Element detEvento) {
		if (eventoDFe instanceof EEventoNFe) {
			EEventoNFe eventoNFe = (EEventoNFe)eventoDFe;
			String dtEnc = detEvento.elementText("dtEnc");
			if (StringUtils.isNotBlank(dtEnc)) {
				eventoNFe.setDtEncerramento(Data.asDate(dtEnc));
			}
			String cUF = detEvento.elementText("cUF");
			if (StringUtils.isNotBlank(cUF)) {
				eventoNFe.setUfEncerramento(UF.fromCodigo(cUF));
			}
			String cMun = detEvento.elementText("cMun");
			if (StringUtils.isNotBlank(cMun)) {
				eventoNFe.setCodMunEncerramento(Integer.valueOf(cMun));
			}
		}
	}

	/**
	 * Public and static so other code can apply the same justification rule: required types always
	 * take xJust, even if missing, while optional types take it only when not blank.
	 */
	public static void tratarJustificativa(EEventoDFe eventoDFe, TIPO_EVENTO_DFE tpEvento, Element detEvento) {
		if (tpEvento.isNecessitaJustificativa()
				|| (tpEvento.isJustificativaOpcional() && StringUtils.isNotBlank(detEvento.elementText("xJust")))) {
			eventoDFe.setJustificativa(detEvento.elementText(X_JUST));
		}
	}

	/**
	 * Reads evCECTe. dhEntrega and nDoc are required and fail when missing, while latitude and
	 * longitude are parsed as floats only when not blank.
	 */
	public void unbindDadosComprovanteEntregaCte(EEventoCTe eventoCTe, Element detEvento){
		EEventoCteCE eEventoCteCE = new EEventoCteCE();
		List<String> chNfes = new ArrayList<String>();
		Element evCCeCTe = detEvento.element("evCECTe");

		String latitude  = evCCeCTe.elementText("latitude");
		String longitude = evCCeCTe.elementText("longitude");

		// The list is passed to setChNfe while still empty; the infEntrega loop below adds the
		// keys to this same list object.
		eEventoCteCE.setChNfe(chNfes);
		eEventoCteCE.setDhEentrega(OffsetDateTime.parse(evCCeCTe.elementText("dhEntrega")));
		eEventoCteCE.setNDoc(new BigDecimal(evCCeCTe.elementText("nDoc")));
		eEventoCteCE.setXNome(evCCeCTe.elementText("xNome"));
		eEventoCteCE.setHashEntrega(evCCeCTe.elementText("hashEntrega"));
		eEventoCteCE.setDhHashEntrega(evCCeCTe.elementText("dhHashEntrega"));

		// nProt is tested only for null, so an empty element makes parseLong throw.
		if(evCCeCTe.elementText("nProt") != null){
			eEventoCteCE.setnProtEvento(Long.parseLong(evCCeCTe.elementText("nProt")));
		}
		if(StringUtils.isNotBlank(latitude)) {
			eEventoCteCE.setLatitude(Float.parseFloat(latitude));
		}
		if(StringUtils.isNotBlank(longitude)) {
			eEventoCteCE.setLongitude(Float.parseFloat(longitude));
		}
		@SuppressWarnings("unchecked")
		Iterator<Element> infEntregas = evCCeCTe.elementIterator("infEntrega");
		while (infEntregas.hasNext()) {
			Element infEntrega = infEntregas.next();
			chNfes.add(infEntrega.elementText("chNFe"));
		}

		eventoCTe.setEvCE(eEventoCteCE);
	}

	/**
	 * nProt is optional, but nProtCE must be present and numeric. A missing evCancCECTe fails on
	 * the first read.
	 */
	public void unbindDadosCancelamentoComprovanteEntregaCte(EEventoCTe eventoCTe, Element detEvento){
		Element evCancCECte = detEvento.element("evCancCECTe");
		EEventoCteCancCE eventoCteCancCE = new EEventoCteCancCE();

		if(evCancCECte.elementText("nProt") != null){
			eventoCteCancCE.setnProtEvento(Long.parseLong(evCancCECte.elementText("nProt")));
		}
		eventoCteCancCE.setnProtCE(Long.parseLong(evCancCECte.elementText("nProtCE")));

		eventoCTe.setEvCancCE(eventoCteCancCE);
	}

	/**
	 * Counterpart of bindDadosCartaCorrecao, implemented per model to read the correction-letter
	 * detail from detEvento.
	 */
	public abstract void unbindDadosCartaCorrecao(EEventoDFe eventoDFe, Element detEvento) throws BindingException;

	/**
	 * The disagreement data is parsed by its own constructor from detEvento, since bind nests it
	 * inside evPrestDesacordo there.
	 */
	protected void unbindDadosPrestacaoServicoDesacordo(EEventoCTe eEventoCte, Element detEvento) {
		eEventoCte.setEventoPrestacaoServicoDesacordo(new EEventoPrestacaoServicoDesacordo(detEvento));
	}

	/**
	 * Reads evIECTe. dhTentativaEntrega and tpMotivo are required, while nTentativa, nProt and the
	 * hash date are parsed only when their elements exist. Latitude and longitude are kept as
	 * strings.
	 */
	public void unbindDadosInsucessoEntregaCte(EEventoCTe eventoCTe, Element detEvento) {
		EEventoCteInsucessoEntrega eEventoCteInsucessoEntrega = new EEventoCteInsucessoEntrega();
		Element evIeCTe = detEvento.element("evIECTe");

		OffsetDateTime dhTentativaEntrega = OffsetDateTime.parse(evIeCTe.elementText("dhTentativaEntrega"));
		int tpMotivo= Integer.parseInt(evIeCTe.elementText("tpMotivo"));
		String xJustMotivo = evIeCTe.elementText("xJustMotivo");
		String latitude  = evIeCTe.elementText("latitude");
		String longitude = evIeCTe.elementText("longitude");

		String hashTentativaEntrega = evIeCTe.elementText("hashTentativaEntrega");
		OffsetDateTime dhHashTentativaEntrega = evIeCTe.elementText("dhHashTentativaEntrega") != null ? OffsetDateTime.parse(evIeCTe.elementText("dhHashTentativaEntrega")) : null;

		eEventoCteInsucessoEntrega.setDhTentativaEntrega(dhTentativaEntrega);
		if(evIeCTe.elementText("nTentativa") != null){
			eEventoCteInsucessoEntrega.setnTentativa(Long.parseLong(evIeCTe.elementText("nTentativa")));
		}

		eEventoCteInsucessoEntrega.setTpMotivo(tpMotivo);

		if(evIeCTe.elementText("xJustMotivo") != null){
			eEventoCteInsucessoEntrega.setxJustMotivo(xJustMotivo);
		}
		if(StringUtils.isNotBlank(latitude)) {
			eEventoCteInsucessoEntrega.setLatitude(latitude);
		}
		if(StringUtils.isNotBlank(longitude)) {
			eEventoCteInsucessoEntrega.setLongitude(longitude);
		}
		if(StringUtils.isNotBlank(hashTentativaEntrega)){
			eEventoCteInsucessoEntrega.setHashTentativaEntrega(hashTentativaEntrega);
		}

		// The hash date is set whenever it was parsed, since a parsed OffsetDateTime always
		// formats to non-blank text.
		if(dhHashTentativaEntrega != null && StringUtils.isNotBlank(dhHashTentativaEntrega.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))){
			eEventoCteInsucessoEntrega.setDhHashTentativaEntrega(dhHashTentativaEntrega);
		}

		if(evIeCTe.elementText("nProt") != null){
			eEventoCteInsucessoEntrega.setnProtEvento(Long.parseLong(evIeCTe.elementText("nProt")));
		}

		eventoCTe.setEvInsucessoEntrega(eEventoCteInsucessoEntrega);
	}

	/**
	 * Reads evCancIECTe. nProtIE is required, while nProt is set only when its element exists.
	 */
	public void unbindDadosInsucessoComprovanteEntregaCte(EEventoCTe eventoCTe, Element detEvento){
		Element evCancIECte = detEvento.element("evCancIECTe");
		EEventoCteCancIE eventoCteCancIE = new EEventoCteCancIE();
		if(evCancIECte.elementText("nProt") != null){
			eventoCteCancIE.setnProtEvento(Long.parseLong(evCancIECte.elementText("nProt")));
		}
		eventoCteCancIE.setnProtIE(Long.parseLong(evCancIECte.elementText("nProtIE")));
		eventoCTe.setEvCancIE(eventoCteCancIE);
	}

	/**
	 * The model this binder handles. bind uses it to choose chNFe or chDFe, and unbind uses it to
	 * resolve the event version and the event type.
	 */
	protected abstract MODELO_ME getModeloEvento();

	/**
	 * A missing evAlteracaoPagtoServMDFe child leaves the payment change unset, and the
	 * constructor parses the rest.
	 */
	private void unbindAlteracaoPagamentoServico(EEventoNFe eventoDFe, Element detEvento) {
		Element evAlteracaoPagtoServMdfeXmlObj= detEvento.element("evAlteracaoPagtoServMDFe");
		if(evAlteracaoPagtoServMdfeXmlObj != null) {
			eventoDFe.setEvMdfeAlteracaoPagamentoServico(new EEventoMdfeAlteracaoPagamentoServico(evAlteracaoPagtoServMdfeXmlObj));
		}
	}

	/**
	 * Chooses the subclass through FactoryUtil's factory. The version must be non-null and
	 * isVersaoComEvento, and the model is tested as NF-e, NFC-e, CT-e, then MDF-e. Any other case
	 * logs a warning and throws; for example, an MDF-e model with a null version fails with
	 * "Versao de evento nao reconhecida: null".
	 */
	public static AbstractEnvelopeEventoDFeXmlBind getClasseEnvelopeEventoFromModelo(MODELO_ME modelo, VERSAO_ME versao) throws BindingException {
		boolean isVersaoComEvento = versao != null && versao.isVersaoComEvento();
		if(modelo.isNfe() && isVersaoComEvento){
			return (AbstractEnvelopeEventoDFeXmlBind) FactoryUtil.getFactory().create(EnvelopeEventoNFeXmlBind.class);
		}else if(modelo.isNfce() && isVersaoComEvento){
			return (AbstractEnvelopeEventoDFeXmlBind) FactoryUtil.getFactory().create(EnvelopeEventoNFCeXmlBind.class);
		}else if(modelo.isCte() && isVersaoComEvento){
			return (AbstractEnvelopeEventoDFeXmlBind) FactoryUtil.getFactory().create(EnvelopeEventoCTeXmlBind.class);
		}else if(modelo.isMdfe() && isVersaoComEvento){
			return (AbstractEnvelopeEventoDFeXmlBind) FactoryUtil.getFactory().create(EnvelopeEventoMDFeXmlBind.class);
		}else{
			String mensagem = "Versao de evento nao reconhecida: " + versao;
			LOGGER.warn(mensagem);
			throw new BindingException(mensagem);
		}
	}

}
