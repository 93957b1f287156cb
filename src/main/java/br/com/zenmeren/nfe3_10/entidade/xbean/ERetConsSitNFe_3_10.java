/*
 * Wraps a version 3.10 situation-query reply that may hold an authorization protocol, a
 * cancellation result and processed events. The constructor pulls out the first two and leaves
 * each null when absent. It builds the access key only from the authorization protocol. The
 * getters prefer the authorization data and fall back to the cancellation block or the reply's own
 * fields. The key also picks the message model used for the status codes, with NFE as the default.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_10.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_10.TProcEvento;
import br.inf.portalfiscal.nfe3_10.TProtNFe;
import br.inf.portalfiscal.nfe3_10.TRetCancNFe;
import br.inf.portalfiscal.nfe3_10.TRetConsSitNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ERetConsSitNFe_3_10 implements RetConsSit {

	private final TRetConsSitNFe ret;
	private final TProtNFe.InfProt infAut;
	/**
	 * Null unless the reply carries a retCancNFe element.
	 */
	private final TRetCancNFe.InfCanc infCanc;
	private final List<TProcEvento> listRetEvento;
	private final IChaveAcesso chaveAcesso;
	
	public ERetConsSitNFe_3_10(TRetConsSitNFe ret) {
		this.ret = ret;
		this.infAut = ret.getProtNFe() != null ? ret.getProtNFe().getInfProt() : null;
		this.infCanc = ret.getRetCancNFe() != null ? ret.getRetCancNFe().getInfCanc() : null;
		this.listRetEvento = Arrays.asList(ret.getProcEventoNFeArray() != null ? ret.getProcEventoNFeArray() : null);
		// The key comes only from the authorization protocol; a reply holding just a cancellation
		// has no key here, even though getChaveAcessoCanc can build one.
		this.chaveAcesso = infAut != null ? new ChaveAcesso(infAut.getChNFe()) : null;
	}

	@Override
	public String getVersao() {
		return ret.getVersao().toString();
	}
	
	@Override
	public IChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {
		// With no key, status messages are built for the NFE model.
		return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.NFE;
	}
	
	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(ret.getCStat(), getModelo());
	}

	@Override
	public UF getCUF() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {
		// Reads the raw lexical date text and parses it without timezone; getTimezoneDhRecbto
		// reports the zone separately.
		return infAut != null ? Data.parseDataXmlWithNoTimezone(infAut.xgetDhRecbto().getStringValue()) : null;
	}
	
	@Override
	public String getTimezoneDhRecbto() {
		// Like getDhRecbto, this returns null when the protocol is absent.
		return infAut != null ? Timezone.getTimezone(infAut.getDhRecbto()) : null;
	}
	
	@Override
	public String getDigVal() {
		// Null when there is no protocol or it has no digVal element.
		return infAut != null ? (infAut.isSetDigVal() ? XmlBeanUtil.getDigestValue(infAut.getDigVal()) : null) : null;
	}

	@Override
	public Long getNProt() {
		// Null when the protocol or its nProt is absent; throws NumberFormatException on
		// non-digits.
		return infAut != null ? (infAut.isSetNProt() ? Long.parseLong(infAut.getNProt()) : null) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Prefers the authorization protocol, then falls back to the reply's own environment.
		return TIPO_AMBIENTE.fromValue((infAut != null ? infAut.getTpAmb() : ret.getTpAmb()).intValue());
	}
	
	@Override
	public String getVerAplic() {
		// The order is authorization, then cancellation, then null; the reply's own verAplic is
		// never used.
		return infAut != null ? infAut.getVerAplic() : (infCanc != null ? infCanc.getVerAplic() : null);
	}

	@Override
	public String getXMotivo() {
		// Unlike getVerAplic, this falls back to the reply's own xMotivo, never to the
		// cancellation's.
		return infAut != null ? infAut.getXMotivo() : ret.getXMotivo();
	}
	
	@Override public Mensagem getCStatProt() {
		return infAut != null ? MensagemBuilder.mensagem(infAut.getCStat(), getModelo()) : null;
	}
	
	@Override public Mensagem getCStatCanc() {
		return infCanc != null ? MensagemBuilder.mensagem(infCanc.getCStat(), getModelo()) : null;
	}
	
	@Override public Date getDhCanc() {
		// The cancellation date is a Calendar, converted to Date here.
		return infCanc != null ? (infCanc.getDhRecbto() != null ? infCanc.getDhRecbto().getTime() : null) : null;
	}
	
	@Override public Long getNProtCanc() {
		return infCanc != null ? (infCanc.getNProt() != null ? Long.parseLong(infCanc.getNProt()) : null) : null;
	}

	@Override public ChaveAcesso getChaveAcessoProt() {
		// Builds a new key object each call, separate from the one cached in chaveAcesso.
		return infAut != null ? (infAut.getChNFe() != null ? new ChaveAcesso(infAut.getChNFe()): null) : null;
	}

	@Override public ChaveAcesso getChaveAcessoCanc() {
		return infCanc != null ? (infCanc.getChNFe() != null ? new ChaveAcesso(infCanc.getChNFe()) : null) : null;
	}

	@Override public String toString() {
		// Serializes only the inner element, without a document wrapper; getXmlRetorno adds one.
		return XmlBeanUtil.xmlText(ret);
	}

	@Override public List<TProcEvento> getListProcEventos() {
		return listRetEvento;
	}

	@Override public String getXmlRetorno() {
		RetConsSitNFeDocument doc = RetConsSitNFeDocument.Factory.newInstance();
		// The XMLBeans setter copies ret into the new document, so the wrapped element itself is
		// not moved.
		doc.setRetConsSitNFe(ret);
		return XmlBeanUtil.xmlText(doc);
	}

	@Override 
	public String getMensagemFisco() {
		// Neither fiscal-message getter reads the reply; both always return null.
		return null;
	}

	@Override 
	public String getCodigoMensagemFisco() {
		return null;
	}
}
