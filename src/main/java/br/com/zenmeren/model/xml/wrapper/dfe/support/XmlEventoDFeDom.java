/*
 * Wraps an event request element and reads its fields from the infEvento child, which is found
 * once at construction. Every getter goes through texto, so a missing infEvento or a missing field
 * gives null instead of an exception. The model taken from the access key drives the event type,
 * version and detail lookups. The NFe subclass narrows getDetEvento to the NF-e detail type.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlEventoNFe;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Pedido de evento (evento, eventoCTe, eventoMDFe) lido do seu infEvento; o modelo vem da chave
 * de acesso.
 */
public class XmlEventoDFeDom extends XmlDom implements IXmlEventoDFe {

	/**
	 * This is null when the element has no direct infEvento child; filho and texto accept a null
	 * parent and return null.
	 */
	private final Element infEvento;

	public XmlEventoDFeDom(Element evento) {
		super(evento);
		this.infEvento = filho(evento, "infEvento");
	}

	/**
	 * This is null when no key element is present, and that null is passed on to the
	 * TIPO_EVENTO_DFE, VERSAO_ME and detail lookups.
	 */
	private MODELO_ME getModelo() {
		ChaveAcesso chave = getChaveAcessoType();
		return chave != null ? chave.getModelo() : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoType() {
		// The names are tried in the order chNFe, chCTe, chMDFe, and the first one present wins,
		// so one method serves every model.
		String chave = texto(infEvento, "chNFe", "chCTe", "chMDFe");
		return chave != null ? new ChaveAcesso(chave) : null;
	}

	@Override
	public UF getUfRecepcaoType() {
		return UF.fromCodigo(texto(infEvento, "cOrgao"));
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbienteType() {
		return TIPO_AMBIENTE.fromValue(texto(infEvento, "tpAmb"));
	}

	@Override
	public UCpfCnpj getDocumentoAutorType() {
		String doc = texto(infEvento, "CNPJ", "CPF");
		return doc != null ? new UCpfCnpj(doc) : null;
	}

	/** dhEvento na hora escrita, sem o fuso (guardado a parte pelo chamador). */
	@Override
	public Date getDataEvento() {
		return Data.parseDataXmlWithNoTimezone(getDataEventoString());
	}

	@Override
	public String getDataEventoString() {
		return texto(infEvento, "dhEvento");
	}

	@Override
	public TIPO_EVENTO_DFE getTipoEventoType() {
		return TIPO_EVENTO_DFE.fromId(getModelo(), texto(infEvento, "tpEvento"));
	}

	@Override
	public Integer getSequencial() {
		String seq = texto(infEvento, "nSeqEvento");
		// Integer.valueOf parses the trimmed text, so "1" gives 1, and non-numeric text throws
		// NumberFormatException.
		return seq != null ? Integer.valueOf(seq) : null;
	}

	@Override
	public VERSAO_ME getVersaoType() {
		return VERSAO_ME.from(getElemento().getAttribute("versao"), getModelo(), OPERACAO.EVENTO);
	}

	@Override
	public XmlDetEventoDom getDetEvento() {
		Element det = filho(infEvento, "detEvento");
		// The model and event type are passed so that criar can pick the concrete detail class.
		// The result is null when detEvento is missing.
		return det != null ? XmlDetEventoDom.criar(getModelo(), getTipoEventoType(), det) : null;
	}

	/** Evento de NF-e/NFC-e: o detalhe e um IXmlDetEventoNFe. */
	public static class NFe extends XmlEventoDFeDom implements IXmlEventoNFe {

		public NFe(Element evento) {
			super(evento);
		}

		@Override
		public XmlDetEventoDom.NFe getDetEvento() {
			// The cast holds only when criar returned the NF-e detail form for this event;
			// otherwise it throws ClassCastException.
			return (XmlDetEventoDom.NFe) super.getDetEvento();
		}
	}
}
