/*
 * Turns a CT-e event processing XML, which holds the sent event and the authority's return, into
 * an EEventoCTe entity. montarEventoCTe parses the XML, reads the key fields from both parts and
 * first asks the inherited consultarEventoDFe for a stored event with the same key, environment,
 * author, sequence, type and organ. A found event is returned unchanged. Otherwise a new entity is
 * created through EEventoDFeFactory and filled from the XML, with the private helpers adding the
 * event and registration dates and the type-specific detail for correction letters and
 * cancellations.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoCTeCC;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoDFeInfCorrecao;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.inf.portalfiscal.cte2_00.EvCCeCTeDocument;
import br.inf.portalfiscal.cte2_00.EvCancCTeDocument;
import br.inf.portalfiscal.cte2_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte2_00.TEvento;
import br.inf.portalfiscal.cte2_00.TRetEvento;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class NEventoCTe extends NEventoDFe {

	private static final long serialVersionUID = -7341547481295294555L;
	private static final Logger LOGGER = Logger.getLogger(NEventoCTe.class);

	/**
	 * Returns null when the XML does not parse or the factory rejects the access key. The final
	 * cast assumes that the found or created bean is an EEventoCTe; any other subtype raises
	 * ClassCastException.
	 */
	public EEventoCTe montarEventoCTe(String xml) throws NaoEncontradoException {
		ProcEventoCTeDocument procEventoCTeDocument = null;

		try {
			// Setting the document type makes the parser expect a procEventoCTe root.
			procEventoCTeDocument = ProcEventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcEventoCTeDocument.type));
		} catch (XmlException e) {
			LOGGER.warn(new StringBuilder("Nao foi possivel parsear o evento: \n").append(xml).toString(), e);
			return null;
		}

		TRetEvento retEvento = procEventoCTeDocument.getProcEventoCTe().getRetEventoCTe();
		TEvento eventoCTe = procEventoCTeDocument.getProcEventoCTe().getEventoCTe();
		ChaveAcesso chaveAcesso = new ChaveAcesso(eventoCTe.getInfEvento().getChCTe());
		// Falls back to MODELO_ME.CTE when the key yields no model. The model then drives the
		// event type lookup, the event version and the cStat message.
		MODELO_ME modelo = (chaveAcesso.getModelo() != null) ? chaveAcesso.getModelo() : MODELO_ME.CTE;
		UCpfCnpj cnpjAutor = new UCpfCnpj(eventoCTe.getInfEvento().getCNPJ());
		// parseInt throws NumberFormatException for a missing or non-numeric sequence, and nothing
		// here catches it.
		Integer numSeqEvento = Integer.parseInt(eventoCTe.getInfEvento().getNSeqEvento());
		// The organ code and the environment come from the authority's return, not from the sent
		// event.
		UF codOrgao = UF.fromCodigo(retEvento.getInfEvento().getCOrgao().toString());
		TIPO_AMBIENTE ambiente = TIPO_AMBIENTE.fromValue(retEvento.getInfEvento().getTpAmb().toString());
		TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromId(modelo, eventoCTe.getInfEvento().getTpEvento());

		EEventoDFe bean = null;

		// A stored match is returned as is, so the XML never updates an existing event.
		bean = consultarEventoDFe(chaveAcesso, ambiente, cnpjAutor, numSeqEvento, tpEvento, codOrgao);

		// evento ainda nao existente: monta um novo a partir do XML
		if (bean == null) {
			try {
				bean = EEventoDFeFactory.create(chaveAcesso);
			} catch (EEventoDFeNaoReconhecidoException e) {
				LOGGER.error(e.getMessage(), e);
				return null;
			}

			bean.setChaveAcesso(chaveAcesso);
			bean.setTpAmb(ambiente);
			bean.setCnpjAutor(cnpjAutor);
			bean.setNumSeqEvento(numSeqEvento);
			bean.setTipoEvento(tpEvento);
			bean.setCodOrgao(codOrgao);
			// The send attempt time is the moment of import, not a value taken from the XML.
			bean.setDhTentativaEnvio(new Date());
			// parseLong throws when the return carries no numeric protocol.
			bean.setNProt(Long.parseLong(retEvento.getInfEvento().getNProt()));
			bean.setOrigemArquivo(ORIGEM_ARQUIVO.IMPORTA_ME);
			bean.setStatus(STATUS_EVENTO.fromValue(retEvento.getInfEvento().getCStat()));
			bean.setVersaoAplicativoSefaz(retEvento.getInfEvento().getVerAplic());
			bean.setXmlEvento(xml);
			// The lot id is the current epoch millis, so two imports in the same millisecond get
			// the same id.
			bean.setIdLote(Calendar.getInstance().getTimeInMillis());
			bean.setVersaoEvento(VERSAO_ME.from(eventoCTe.getVersao(), modelo, OPERACAO.EVENTO));

			Mensagem cStat = MensagemBuilder.mensagem(retEvento.getInfEvento().getCStat(), modelo);
			bean.setCStat(cStat);

			// Detail parsing runs only for new beans, and it needs the factory to have produced an
			// EEventoCTe.
			preencherDetEvento((EEventoCTe) bean, eventoCTe.getInfEvento(), tpEvento);

			preencherDataRegistroEvento(retEvento, bean);
			preencherDataEvento(eventoCTe, bean);
		}

		return (EEventoCTe) bean;
	}

	/**
	 * The date and its timezone are both derived from the same dhRegEvento text. They are left
	 * unset when the return has no registration date.
	 */
	private void preencherDataRegistroEvento(TRetEvento xmlRetornoEvento, EEventoDFe bean) {
		String dhRegEvento = xmlRetornoEvento.getInfEvento().getDhRegEvento();
		if (dhRegEvento != null) {
			Date dataRegistroEvento = Data.asDate(dhRegEvento);
			String timezoneDataRegistroEvento = Timezone.getTimezone(dhRegEvento);
			bean.setDhRegEvento(dataRegistroEvento);
			bean.setTimezoneDataRegistroEvento(timezoneDataRegistroEvento);
		}
	}

	/**
	 * Mirrors the registration date helper, but reads dhEvento from the sent event.
	 */
	private void preencherDataEvento(TEvento xmlEventoCTe, EEventoDFe bean) {
		String dhEvento = xmlEventoCTe.getInfEvento().getDhEvento();
		if (dhEvento != null) {
			Date dataEvento = Data.asDate(dhEvento);
			String timezoneDataEvento = Timezone.getTimezone(dhEvento);
			bean.setDhEvento(dataEvento);
			bean.setTimezoneDataEvento(timezoneDataEvento);
		}
	}

	/**
	 * Reparses the first DOM child of detEvento as the typed document that matches the event type.
	 * Any other event type leaves the detail fields empty. An XmlException is logged and
	 * swallowed, so the caller still gets the bean without details.
	 */
	private void preencherDetEvento(EEventoCTe eventoCTe, TEvento.InfEvento infEvento, TIPO_EVENTO_DFE tpEvento) {
		TEvento.InfEvento.DetEvento detEvento = infEvento.getDetEvento();
		XmlOptions xmlOpts = new XmlOptions();
		EvCCeCTeDocument evCCeCteDocument;
		EvCancCTeDocument evCancCTeDocument;

		try {
			switch (tpEvento) {
			case CARTA_CORRECAO:
				xmlOpts.setDocumentType(EvCCeCTeDocument.type);
				evCCeCteDocument = EvCCeCTeDocument.Factory.parse(detEvento.getDomNode().getFirstChild(), xmlOpts);
				xmlOpts = null;
				EvCCeCTeDocument.EvCCeCTe evCCeCte = evCCeCteDocument.getEvCCeCTe();

				// The description comes from a fixed enum constant, not from the XML.
				eventoCTe.setDescricaoEvento(br.com.zenmeren.cte2_00.EvCCeCTeDocument.EvCCeCTe.DescEvento.CARTA_DE_CORRECAO.toString());
				eventoCTe.setCondicaoUso(evCCeCte.getXCondUso().toString());
				// lista nova contendo apenas as correcoes informadas no XML
				List<EEventoDFeInfCorrecao> infCorrecaoEventos = new ArrayList<EEventoDFeInfCorrecao>();

				for (EvCCeCTeDocument.EvCCeCTe.InfCorrecao infCorrecao : evCCeCte.getInfCorrecaoArray()) {
					EEventoDFeInfCorrecao eInfCor = new EEventoDFeInfCorrecao();
					eInfCor.setCampoAlterado(infCorrecao.getCampoAlterado());
					eInfCor.setGrupoAlterado(infCorrecao.getGrupoAlterado());
					eInfCor.setValorAlterado(infCorrecao.getValorAlterado());

					String nrItemAlterado = infCorrecao.getNroItemAlterado();
					// Blank item numbers are skipped, so the field keeps its default.
					if (StringUtils.isNotBlank(nrItemAlterado)) {
						eInfCor.setNrItemAlterado(nrItemAlterado);
					}

					infCorrecaoEventos.add(eInfCor);
				}

				// Replaces any correction set with one built only from this XML's corrections.
				eventoCTe.setEvCC(new EEventoCTeCC(infCorrecaoEventos));
				break;
			case CANCELAMENTO:
				xmlOpts = new XmlOptions();
				xmlOpts.setDocumentType(EvCancCTeDocument.type);
				evCancCTeDocument = EvCancCTeDocument.Factory.parse(detEvento.getDomNode().getFirstChild(), xmlOpts);
				xmlOpts = null;
				EvCancCTeDocument.EvCancCTe evCancCTe = evCancCTeDocument.getEvCancCTe();
				eventoCTe.setDescricaoEvento(evCancCTe.getDescEvento().toString());
				// Stores the protocol of the cancelled CT-e. parseLong throws on a missing or
				// non-numeric value, and the catch below does not handle that.
				eventoCTe.setNProtStatusDFe(Long.parseLong(evCancCTe.getNProt()));
				eventoCTe.setJustificativa(evCancCTe.getXJust());
				break;
			default:
				break;
			}
		} catch (XmlException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
