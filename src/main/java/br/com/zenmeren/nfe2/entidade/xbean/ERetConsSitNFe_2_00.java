/*
 * Adapts an NF-e situation query response (retConsSitNFe, version 2.00) to RetConsSit, combining
 * three optional parts: the authorization protocol, a cancellation result and any event records.
 * The constructor extracts each part once and derives the access key from the authorization. The
 * getters then choose between parts, preferring authorization data and falling back to
 * cancellation data or the response header. Status messages use the model taken from that key,
 * which is NFE when there is no authorization.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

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
import br.inf.portalfiscal.nfe2_00.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe2_00.TProcEvento;
import br.inf.portalfiscal.nfe2_00.TProtNFe;
import br.inf.portalfiscal.nfe2_00.TRetCancNFe;
import br.inf.portalfiscal.nfe2_00.TRetCancNFeV200107;
import br.inf.portalfiscal.nfe2_00.TRetConsSitNFe;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ERetConsSitNFe_2_00 implements RetConsSit {

	private final TRetConsSitNFe ret;
	private final TProtNFe.InfProt infAut;
	private final TRetCancNFe.InfCanc infCanc;
	private final List<TProcEvento> listRetEvento;
	private final IChaveAcesso chaveAcesso;

	public ERetConsSitNFe_2_00(final TRetConsSitNFe ret) {
		this.ret = ret;
		this.infAut = ret.getProtNFe() != null ? ret.getProtNFe().getInfProt() : null;
		// The query response carries the cancellation in its own versioned type. It is copied into
		// a TRetCancNFe.InfCanc, which the cancellation getters read.
		this.infCanc = ret.getRetCancNFe() != null ? getInfCanc(ret.getRetCancNFe()) : null;
		// A fixed-size list view over the array returned by the bean; with no events it is empty
		// rather than null.
		this.listRetEvento = Arrays.asList(ret.getProcEventoNFeArray());
		chaveAcesso = infAut != null ? new ChaveAcesso(infAut.getChNFe()) : null;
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
		// Example: with an authorization, the model comes from its access key; without one, NFE is
		// used.
		return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.NFE;
	}

	@Override
	public Mensagem getCStat() {
		// A cancellation status, when present, takes precedence over the response's own cStat;
		// otherwise the header code is built with the model from getModelo.
		return getCStatCanc() == null ? MensagemBuilder.mensagem(ret.getCStat(), getModelo()) : getCStatCanc();
	}

	@Override
	public UF getCUF() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
    public Date getDhRecbto() {
		return infAut != null ? Data.parseDataXmlWithNoTimezone(infAut.xgetDhRecbto().getStringValue()) : null;
	}

	@Override
	public String getTimezoneDhRecbto() {
		// Like getDhRecbto, this returns null when the response has no authorization.
		return infAut != null ? Timezone.getTimezone(infAut.getDhRecbto()) : null;
	}

	@Override
	public String getDigVal() {
		return infAut != null && infAut.isSetDigVal() ? XmlBeanUtil.getDigestValue(infAut.getDigVal()) : null;
	}

	@Override
    public Long getNProt() {
		return infAut != null && infAut.isSetNProt() ? Long.parseLong(infAut.getNProt()) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Taken from the response itself, which always carries the environment.
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
	}

	@Override
	public String getVerAplic() {
		// Prefers the authorization's application version, then the cancellation's, and gives null
		// when neither block is present.
		return infAut != null ? infAut.getVerAplic() : infCanc != null ? infCanc.getVerAplic() : null;
	}

	@Override
    public String getXMotivo() {
		// Falls back to the response header reason when there is no authorization, including when
		// only a cancellation exists.
		return infAut != null ? infAut.getXMotivo() : ret.getXMotivo();
	}

	@Override
	public Mensagem getCStatProt() {
		if (infAut != null) {
			return MensagemBuilder.mensagem(infAut.getCStat(), getModelo());
		} else {
			return null;
		}
	}

	@Override
    public Mensagem getCStatCanc() {
		if (infCanc != null) {
			return MensagemBuilder.mensagem(infCanc.getCStat(), getModelo());
		} else {
			return null;
		}
	}

	@Override
    public Date getDhCanc() {
		return infCanc != null && infCanc.getDhRecbto() != null ? infCanc.getDhRecbto().getTime() : null;
	}

	@Override
    public Long getNProtCanc() {
		return infCanc != null && infCanc.getNProt() != null ? Long.parseLong(infCanc.getNProt()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoProt() {
		return infAut != null && infAut.getChNFe() != null ? new ChaveAcesso(infAut.getChNFe()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoCanc() {
		return infCanc != null && infCanc.getChNFe() != null ? new ChaveAcesso(infCanc.getChNFe()) : null;
	}

    @Override
    public String toString() {
    	return XmlBeanUtil.xmlText(ret);
    }

	@Override
	public List<TProcEvento> getListProcEventos() {
		return listRetEvento;
	}

	/**
	 * Copies key, status, UF, receipt time, Id, protocol number, environment, application version
	 * and reason from the versioned cancellation block into a new standalone bean.
	 */
	private TRetCancNFe.InfCanc getInfCanc(final TRetCancNFeV200107 retCancConsSit) {
		TRetCancNFe.InfCanc infCanc = TRetCancNFe.InfCanc.Factory.newInstance();
		infCanc.setChNFe(retCancConsSit.getInfCanc().getChNFe());
		infCanc.setCStat(retCancConsSit.getInfCanc().getCStat());
		infCanc.setCUF(retCancConsSit.getInfCanc().getCUF());
		infCanc.setDhRecbto(retCancConsSit.getInfCanc().getDhRecbto());
		infCanc.setId(retCancConsSit.getInfCanc().getId());
		infCanc.setNProt(retCancConsSit.getInfCanc().getNProt());
		infCanc.setTpAmb(retCancConsSit.getInfCanc().getTpAmb());
		infCanc.setVerAplic(retCancConsSit.getInfCanc().getVerAplic());
		infCanc.setXMotivo(retCancConsSit.getInfCanc().getXMotivo());

		return infCanc;
	}

	@Override
	public String getXmlRetorno() {
		// Wraps ret in a new document on each call so the serialized XML has the retConsSitNFe
		// root element.
		RetConsSitNFeDocument doc = RetConsSitNFeDocument.Factory.newInstance();
		doc.setRetConsSitNFe(ret);
		return XmlBeanUtil.xmlText(doc);
	}

	@Override
	public String getMensagemFisco() {
		return null;
	}

	@Override
	public String getCodigoMensagemFisco() {
		return null;
	}

}
