/*
 * Builds EEventoDFe objects in three ways: from a model, from an access key, or from a full
 * procEvento XML. The XML path checks the document type and wraps the XML. It then builds the
 * event from the key in the event section and copies the header fields. It picks the justification
 * by detail type, maps the return status when a return section exists, and keeps the whole XML
 * text.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.evento.exception.EEventoDFeNaoReconhecidoException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlDetCTeCanc;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlDetEventoMDFeCanc;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeCCe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeCanc;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeMDe;
import br.com.zenmeren.util.Args;
import br.com.zenmeren.util.Timezone;

public class EEventoDFeFactory {

	/**
	 * NFE, NFCE and MDFE all get an EEventoNFe, and CTE gets an EEventoCTe. Any other model
	 * throws. A null modelo makes the switch throw NullPointerException.
	 */
	public static EEventoDFe create(MODELO_ME modelo) throws EEventoDFeNaoReconhecidoException {
		EEventoDFe evento;
		switch (modelo) {
		case NFE:
		case NFCE:
		case MDFE:
			evento = new EEventoNFe();
			break;
		case CTE:
			evento = new EEventoCTe();
			break;
		default:
			throw new EEventoDFeNaoReconhecidoException(
					"Evento nao implementado para o modelo: " + modelo.getDescricao());
		}
		return evento;
	}

	/**
	 * The subclass comes from the key's model, and the key is assigned afterwards. An unsupported
	 * model throws before anything is set.
	 */
	public static EEventoDFe create(IChaveAcesso chAcesso) throws EEventoDFeNaoReconhecidoException {
		EEventoDFe evento = create(chAcesso.getModelo());
		evento.setChaveAcesso(chAcesso);
		return evento;
	}

	public static EEventoDFe create(String xmlProc, Long idLoteERP) throws EEventoDFeNaoReconhecidoException {
		Args.notNull(xmlProc, "XML Proc não deve ser nulo");

		TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(xmlProc);
		// Only documents identified as procEvento continue. Any other type throws, and the
		// detected type is included in the message.
		if (!tipoDocumento.isProcEventoDFe()) {
			throw new EEventoDFeNaoReconhecidoException(
					"XML nao se trata de um procEvento. Tipo do documento: " + tipoDocumento);
		}

		IXmlProcEventoDFe xmlProcEventoDFe = XmlWrapperFactory.getInstance().getXmlProcEventoDFe(xmlProc);
		IXmlEventoDFe xmlEvento = xmlProcEventoDFe.getXmlEvento();

		// Cria o evento
		IChaveAcesso chaveAcesso = xmlEvento.getChaveAcessoType();
		// The concrete event subclass is decided by the model carried in the event's access key.
		EEventoDFe evento = create(chaveAcesso);
		// Conteudo do evento
		evento.setIdLote(idLoteERP);
		evento.setCodOrgao(xmlEvento.getUfRecepcaoType());
		evento.setTpAmb(xmlEvento.getTipoAmbienteType());
		evento.setCnpjAutor(xmlEvento.getDocumentoAutorType());
		evento.setDhEvento(xmlEvento.getDataEvento());
		evento.setTimezoneDataEvento(Timezone.getTimezone(xmlEvento.getDataEventoString()));
		// The event type is resolved from both the key's model and the type id read from the XML.
		evento.setTipoEvento(TIPO_EVENTO_DFE.fromId(chaveAcesso.getModelo(), xmlEvento.getTipoEventoType().getTipoId()));
		evento.setNumSeqEvento(xmlEvento.getSequencial());
		evento.setVersaoEvento(xmlEvento.getVersaoType());
		IXmlDetEvento detEvento = xmlEvento.getDetEvento();
		evento.setDescricaoEvento(detEvento.getDescricaoEvento());
		// Obtem a justificativa do evento dependendo do seu tipo
		String justificativa = null;
		// The justification is read only for these five detail types. For any other type it stays
		// null, and setJustificativa(null) is still called.
		if (detEvento instanceof IXmlDetEventoNFeCCe) {
			IXmlDetEventoNFeCCe xmlDetEventoNFeCCe = (IXmlDetEventoNFeCCe) detEvento;
			justificativa = xmlDetEventoNFeCCe.getJustificativa();
		} else if (detEvento instanceof IXmlDetEventoNFeCanc) {
			IXmlDetEventoNFeCanc xmlDetEventoNFeCanc = (IXmlDetEventoNFeCanc) detEvento;
			justificativa = xmlDetEventoNFeCanc.getJustificativa();
		} else if (detEvento instanceof IXmlDetEventoNFeMDe) {
			IXmlDetEventoNFeMDe xmlDetEventoNFeMDe = (IXmlDetEventoNFeMDe) detEvento;
			justificativa = xmlDetEventoNFeMDe.getJustificativa();
		} else if (detEvento instanceof IXmlDetCTeCanc) {
			IXmlDetCTeCanc xmlDetEventoCTeCanc = (IXmlDetCTeCanc) detEvento;
			justificativa = xmlDetEventoCTeCanc.getJustificativa();
		} else if (detEvento instanceof IXmlDetEventoMDFeCanc) {
			IXmlDetEventoMDFeCanc xmlDetEventoMDFeCanc = (IXmlDetEventoMDFeCanc) detEvento;
			justificativa = xmlDetEventoMDFeCanc.getJustificativa();
		}
		evento.setJustificativa(justificativa);

		IXmlRetEventoDFe xmlRetEvento = xmlProcEventoDFe.getXmlRetEvento();
		// Without a return section, cStat, status, application version, protocol and registration
		// date all stay unset.
		if (xmlRetEvento != null) {
			Mensagem cStat = xmlRetEvento.getCstatType();
			evento.setCStat(cStat);
			// Branches are tested in this order: registered gives HOMOLOGADO, while duplicate and
			// rejection both give REJEITADO. Any other status leaves the event NAO_PROCESSADO.
			if (cStat.isEventoRegistrado()) {
				evento.setStatus(STATUS_EVENTO.HOMOLOGADO);
			} else if (cStat.isEventoDuplicado()) {
				evento.setStatus(STATUS_EVENTO.REJEITADO);
			} else if (cStat.isRejeicao()) {
				evento.setStatus(STATUS_EVENTO.REJEITADO);
			} else {
				evento.setStatus(STATUS_EVENTO.NAO_PROCESSADO);
			}
			evento.setVersaoAplicativoSefaz(xmlRetEvento.getVersaoAplicativoSefaz());
			// The protocol text, when present, is parsed as a Long; a non-numeric value throws
			// NumberFormatException here.
			String protocolo = xmlRetEvento.getProtocolo();
			// A null or blank protocol leaves nProt unset. Otherwise the text is trimmed first, so
			// " 123 " becomes 123L.
			if (protocolo != null && !protocolo.trim().isEmpty()) {
				evento.setNProt(Long.valueOf(protocolo.trim()));
			}
			evento.setDhRegEvento(xmlRetEvento.getDataRegistroEvento());
			// This setter receives the raw date string. The event-date timezone above is first
			// converted through Timezone.getTimezone.
			evento.setTimezoneDataRegistroEvento(xmlRetEvento.getDataRegistroEventoString());
		}

		// The origin is set to EMISSAO_MOTOR on every call, whatever idLoteERP holds.
		evento.setOrigemArquivo(ORIGEM_ARQUIVO.EMISSAO_MOTOR);
		// The event keeps the text of the whole procEvento wrapper, including the return section
		// when present, not just the event part.
		evento.setXmlEvento(xmlProcEventoDFe.getXmlText(true));

		return evento;
	}

}
