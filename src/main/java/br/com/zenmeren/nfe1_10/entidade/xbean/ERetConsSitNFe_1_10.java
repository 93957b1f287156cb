/*
 * Wraps the NF-e situation-query response, centred on its infProt block. The access key is built
 * once in the constructor and decides the model, and the model picks how status codes become
 * messages. Status resolution tries three sources in order: the cancellation status, the protocol
 * status, and a direct read of cStat. The cancellation date and protocol number are given only
 * when the status marks an approved cancellation.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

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
import br.inf.portalfiscal.nfe.RetConsSitNFeDocument;
import br.inf.portalfiscal.nfe.TRetConsSitNFe;
import br.inf.portalfiscal.nfe2_00.TProcEvento;

import java.util.Date;
import java.util.List;

public class ERetConsSitNFe_1_10 implements RetConsSit {

	private final TRetConsSitNFe ret;
	private final TRetConsSitNFe.InfProt inf;
	private final IChaveAcesso chaveAcesso;

	public ERetConsSitNFe_1_10(final TRetConsSitNFe ret) {

		super();

		this.ret = ret;
		this.inf = this.ret.getInfProt();

		// chNFe is optional; without it the key stays null and getModelo falls back to NFE.
		this.chaveAcesso = this.inf.isSetChNFe() ? new ChaveAcesso(this.inf.getChNFe()) : null;
	}

	@Override
	public String getVersao() {

		return this.ret.getVersao();
	}

	@Override
	public IChaveAcesso getChaveAcesso() {

		return this.chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {

		return this.getChaveAcesso() != null ? this.getChaveAcesso().getModelo() : MODELO_ME.NFE;
	}

	@Override
	public Mensagem getCStat() {

		// getCStatCanc returns the protocol status only when it marks an approved cancellation;
		// otherwise getCStatProt and then a direct build are tried, and all three read the same
		// cStat element.
		Mensagem cstat = this.getCStatCanc();

		if (cstat == null) {

			cstat = this.getCStatProt();
		}

		if (cstat == null) {

			cstat = MensagemBuilder.mensagem(this.inf.getCStat(), this.getModelo());
		}

		return cstat;
	}

	@Override
	public UF getCUF() {

		return UF.fromCodigo(this.inf.getCUF().toString());
	}

	@SuppressWarnings("deprecation")
	@Override
	public Date getDhRecbto() {

		// Parses the raw lexical dhRecbto text with no time zone applied, and leaves the offset to
		// getTimezoneDhRecbto.
		return this.inf.isSetDhRecbto() ? Data.parseDataXmlWithNoTimezone(this.inf.xgetDhRecbto().getStringValue()) : null;
	}

	@Override
	public String getTimezoneDhRecbto() {

		return Timezone.getTimezone(this.inf.getDhRecbto());
	}

	@Override
	public String getDigVal() {

		// digVal is optional; when it is present, XmlBeanUtil turns its bytes into the digest
		// string.
		return this.inf.isSetDigVal() ? XmlBeanUtil.getDigestValue(this.inf.getDigVal()) : null;
	}

	@Override
	public Long getNProt() {

		return this.inf.isSetNProt() ? Long.valueOf(Long.parseLong(this.inf.getNProt())) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {

		return XmlBeanUtil.getAmbiente(this.inf.getTpAmb());
	}

	@Override
	public String getVerAplic() {

		return this.inf.getVerAplic();
	}

	@Override
	public String getXMotivo() {

		return this.inf.getXMotivo();
	}

	@Override
	public Mensagem getCStatProt() {
	
		if (this.inf != null) {

			return MensagemBuilder.mensagem(this.inf.getCStat(), this.getModelo());
		}

		return null;
	}

	@Override
	public Mensagem getCStatCanc() {

		Mensagem cstat = this.getCStatProt();

		// inf is already dereferenced in the constructor, so getCStatProt returns a value here and
		// isCancelamentoHomologado is called on it directly.
		if (cstat.isCancelamentoHomologado()) {

			return cstat;
		}

		return null;
	}

	@Override
	public Date getDhCanc() {

		Mensagem cStatCanc = this.getCStatCanc();

		// The date is returned only for an approved cancellation with dhRecbto present; unlike
		// getDhRecbto it is read through the Calendar, so its time zone is applied.
		if ((cStatCanc != null) && cStatCanc.isCancelamentoHomologado() && this.inf.isSetDhRecbto()) {

			return this.inf.getDhRecbto().getTime();
		}

		return null;
	}

	@Override
	public Long getNProtCanc() {

		Mensagem cStatCanc = this.getCStatCanc();

		if ((cStatCanc != null) && cStatCanc.isCancelamentoHomologado() && this.inf.isSetNProt()) {

			// Uses the same condition as getDhCanc; when it holds, the protocol number is returned
			// as the cancellation protocol.
			return Long.parseLong(this.inf.getNProt());
		}

		return null;
	}

	public ChaveAcesso getChaveAcessoProt() {

		return null;
	}

	public ChaveAcesso getChaveAcessoCanc() {

		return null;
	}

	@Override
	public String toString() {

		// Serializes the bare element, unlike getXmlRetorno, which adds the document root.
		return XmlBeanUtil.xmlText(this.ret);
	}
	
	@Override
	public List<TProcEvento> getListProcEventos() {
		
		return null;
	}

	@Override
	public String getMensagemFisco() {
		
		return null;
	}

	@Override
	public String getCodigoMensagemFisco() {
		return null;
	}
	
	@Override
	public String getXmlRetorno() {
		
		final RetConsSitNFeDocument doc = RetConsSitNFeDocument.Factory.newInstance();
		
		// A fresh document wraps ret so the serialized text carries the retConsSitNFe root
		// element; XmlBeans copies ret into it and leaves ret itself unchanged.
		doc.setRetConsSitNFe(this.ret);
		
		return XmlBeanUtil.xmlText(doc);
	}
}
