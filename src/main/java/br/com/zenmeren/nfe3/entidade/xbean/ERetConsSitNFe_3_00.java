/*
 * Adapts a status-query reply to RetConsSit; the reply may hold an authorization protocol, a
 * cancellation result and event records. The constructor picks out the optional authorization and
 * cancellation blocks, each null when absent. It also lists the event records and derives the
 * access key from the authorization block. Getters prefer these inner blocks and fall back to
 * top-level reply fields. The model used to build status messages comes from the access key and
 * defaults to NFE when there is no key.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe3_00.TProcEvento;
import br.inf.portalfiscal.nfe3_00.TProtNFe;
import br.inf.portalfiscal.nfe3_00.TRetCancNFe;
import br.inf.portalfiscal.nfe3_00.TRetConsSitNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ERetConsSitNFe_3_00 implements RetConsSit {

	private final TRetConsSitNFe ret;
	
	/**
	 * Authorization info, or null when the reply has no protocol; most getters test this before
	 * reading.
	 */
	private final TProtNFe.InfProt infAut;

	/**
	 * Cancellation info, or null when the reply has no cancellation result.
	 */
	private final TRetCancNFe.InfCanc infCanc;

	private final List<TProcEvento> listRetEvento;

	private final IChaveAcesso chaveAcesso;

	public ERetConsSitNFe_3_00(TRetConsSitNFe ret) {
		this.ret = ret;
		this.infAut = this.ret.getProtNFe() != null ? this.ret.getProtNFe().getInfProt() : null;
		this.infCanc = this.ret.getRetCancNFe() != null ? this.ret.getRetCancNFe().getInfCanc() : null;
		// Fixed-size list view over the event array, empty when the reply has no events.
		this.listRetEvento = Arrays.asList(this.ret.getProcEventoNFeArray());
		// The key comes only from the authorization block, so a reply holding just a cancellation
		// has a null key here.
		this.chaveAcesso = infAut != null ? new ChaveAcesso(this.infAut.getChNFe()) : null;
	}

	@Override
	public String getVersao() {
		return this.ret.getVersao().toString();
	}

	@Override
	public IChaveAcesso getChaveAcesso() {
		return this.chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {
		// Without a key, status messages are built under NFE.
		return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.NFE;
	}
	
	@Override
	public Mensagem getCStat() {
		// Precedence is cancellation, then authorization, then the top-level status, so a reply
		// holding both blocks reports the cancellation code.
		Mensagem cstat =  getCStatCanc();
		if (cstat == null){
			cstat = getCStatProt();
		}
		if (cstat == null) {
			cstat = MensagemBuilder.mensagem(this.ret.getCStat(), this.getModelo());
		}
		return cstat;
	}
	
	public UF getCUF() {
		return UF.fromCodigo(this.ret.getCUF().intValue());
	}
	
	@Override
	public Date getDhRecbto() {
		// Parses the lexical text so the date carries no zone, and getTimezoneDhRecbto reports the
		// zone separately.
		return this.infAut != null ? Data.parseDataXmlWithNoTimezone(this.infAut.xgetDhRecbto().getStringValue()) : null;
	}

	@Override
	public String getTimezoneDhRecbto() {
		// Like getDhRecbto, this returns null when the authorization block is absent.
		return this.infAut != null ? Timezone.getTimezone(this.infAut.getDhRecbto()) : null;
	}

	@Override
	public String getDigVal() {
		// Both the block and its optional digest must be present, or the result is null.
		return this.infAut != null && this.infAut.isSetDigVal() ? XmlBeanUtil.getDigestValue(this.infAut.getDigVal()) : null;
	}

	@Override
	public Long getNProt() {
		// isSetNProt guards the parse, so an absent number gives null.
		return this.infAut != null && this.infAut.isSetNProt() ? Long.parseLong(this.infAut.getNProt()) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Read from the top-level return, which always carries it.
		return TIPO_AMBIENTE.fromValue(this.ret.getTpAmb().intValue());
	}

	@Override
	public String getVerAplic() {
		// Application version comes from the authorization block, else the cancellation block,
		// else null.
		return this.infAut != null ? this.infAut.getVerAplic() : this.infCanc != null ? this.infCanc.getVerAplic() : null;
	}

	@Override
	public String getXMotivo() {
		// The reason falls back to the top-level reply whenever the authorization block is absent,
		// even if a cancellation block exists.
		return this.infAut != null ? this.infAut.getXMotivo() : this.ret.getXMotivo();
	}

	@Override
	public Mensagem getCStatProt() {
		if (this.infAut != null) {
			return MensagemBuilder.mensagem(this.infAut.getCStat(), getModelo());
		}
		return null;
	}

	@Override
	public Mensagem getCStatCanc() {
		if (this.infCanc != null) {
			return MensagemBuilder.mensagem(this.infCanc.getCStat(), getModelo());
		}
		return null;
	}

	@Override
	public Date getDhCanc() {
		// Cancellation time goes through Data.asDate, while authorization time is parsed from
		// lexical text.
		return this.infCanc != null && this.infCanc.getDhRecbto() != null ? Data.asDate(this.infCanc.getDhRecbto()) : null;
	}

	@Override
	public Long getNProtCanc() {
		return this.infCanc != null && this.infCanc.getNProt() != null ? Long.parseLong(this.infCanc.getNProt())
				: null;
	}

	@Override
	public ChaveAcesso getChaveAcessoProt() {
		// Builds a new key on each call, separate from the one cached in the constructor, and
		// returns null when the block or the key text is missing.
		return this.infAut != null && this.infAut.getChNFe() != null ? new ChaveAcesso(this.infAut.getChNFe()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoCanc() {
		// The same rule applies to the cancellation block, so a cancellation-only reply can still
		// yield a key here.
		return this.infCanc != null && this.infCanc.getChNFe() != null ? new ChaveAcesso(this.infCanc.getChNFe())
				: null;
	}

	@Override
	public String toString() {
		// Serializes only the reply element, without a document wrapper.
		return XmlBeanUtil.xmlText(ret);
	}

	@Override
	public List<TProcEvento> getListProcEventos() {
		return this.listRetEvento;
	}

	@Override
	public String getXmlRetorno() {
		// Puts the reply into a new document so the text starts at the document's root element.
		final RetConsSitNFeDocument doc = RetConsSitNFeDocument.Factory.newInstance();
		doc.setRetConsSitNFe(this.ret);
		return XmlBeanUtil.xmlText(doc);
	}

	@Override
	public String getMensagemFisco() {
		// This reply provides no fiscal message, and getCodigoMensagemFisco likewise returns null.
		return null;
	}

	@Override
	public String getCodigoMensagemFisco() {
		return null;
	}

}
