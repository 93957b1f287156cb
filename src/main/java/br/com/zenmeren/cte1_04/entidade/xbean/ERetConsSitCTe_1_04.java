/*
 * Presents a CT-e 1.04 situation-query response through the RetConsSit interface, where the
 * response may hold an authorization protocol, a cancellation result, both or neither. The
 * constructor extracts the two inner info blocks once and derives the access key from them; most
 * getters then choose among the cancellation block, the authorization block and the top-level
 * response in a fixed order. The key computed here decides the model, and getModelo in turn feeds
 * the status getters.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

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
import br.inf.portalfiscal.cte1_04.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte1_04.TProcEvento;
import br.inf.portalfiscal.cte1_04.TProtCTe;
import br.inf.portalfiscal.cte1_04.TRetCancCTe;
import br.inf.portalfiscal.cte1_04.TRetConsSitCTe;

import java.util.Date;
import java.util.List;

public class ERetConsSitCTe_1_04 implements RetConsSit {
	private final TRetConsSitCTe ret;
	private TProtCTe.InfProt infAut;
	private TRetCancCTe.InfCanc infCanc;
	private final IChaveAcesso chaveAcesso;

	public ERetConsSitCTe_1_04(TRetConsSitCTe ret) {
		this.ret = ret;
		// A null response or a missing protCTe or retCancCTe leaves the matching info block null,
		// which the getters treat as absent.
		this.infAut = (ret != null && ret.getProtCTe() != null) ? ret
				.getProtCTe().getInfProt() : null;
		this.infCanc = (ret != null && ret.getRetCancCTe() != null) ? ret
				.getRetCancCTe().getInfCanc() : null;
		// The key comes from the authorization block when present, else from the cancellation
		// block, else it is null.
		this.chaveAcesso = this.infAut != null ? new ChaveAcesso(this.infAut
				.getChCTe()) : this.infCanc != null ? new ChaveAcesso(
				this.infCanc.getChCTe()) : null;
	}

	/**
	 * @return the versao
	 */
	@Override
	public String getVersao() {
		return ret.getVersao();
	}

	/**
	 * @return the chaveAcesso
	 */
	@Override
	public IChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	/**
	 * @return the modelo
	 */
	@Override
	public MODELO_ME getModelo() {
		// With no key the model defaults to CTE.
		return getChaveAcesso() != null ? getChaveAcesso().getModelo()
				: MODELO_ME.CTE;
	}

	/**
	 * @return the cStat
	 */
	@Override
	public Mensagem getCStat() {
		// Cancellation status wins over authorization status, which wins over the top-level
		// status; a response holding both protCTe and retCancCTe therefore reports the
		// cancellation cStat.
		Mensagem cstat = getCStatCanc();

		if (cstat == null) {
			cstat = getCStatProt();
		}
		if (cstat == null) {
			cstat = MensagemBuilder.mensagem(ret.getCStat(), getModelo());
		}
		return cstat;
	}

	/**
	 * @return the cUF
	 */
	@Override
	public UF getCUF() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	/**
	 * @return the dhRecbto
	 */
	@Override
	public Date getDhRecbto() {
		// The lexical dhRecbto string is parsed by Data.parseDataXmlWithNoTimezone, while the zone
		// is obtained separately by getTimezoneDhRecbto from the Calendar value.
		return infAut != null ? Data
				.parseDataXmlWithNoTimezone(infAut.xgetDhRecbto()
						.getStringValue()) : null;
	}

	@Override
	public String getTimezoneDhRecbto() {
		return infAut != null ? Timezone.getTimezone(infAut.getDhRecbto()) : null;
	}

	/**
	 * @return the digVal
	 */
	@Override
	public String getDigVal() {
		return infAut != null && infAut.isSetDigVal() ? XmlBeanUtil
				.getDigestValue(infAut.getDigVal()) : null;
	}

	/**
	 * @return the nProt
	 */
	@Override
	public Long getNProt() {
		// nProt is read only when set; a non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		return infAut != null && infAut.isSetNProt() ? Long
				.valueOf(infAut.getNProt()) : null;
	}

	/**
	 * @return the tpAmb
	 */
	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Unlike verAplic and xMotivo, there is no fallback to the top-level response, so null is
		// returned when neither block exists.
		return infAut != null ? TIPO_AMBIENTE.fromValue(Integer.valueOf(infAut.getTpAmb().intValue()))
				: infCanc != null ? TIPO_AMBIENTE.fromValue(Integer.valueOf(infCanc.getTpAmb().intValue()))
						: null;
	}

	/**
	 * @return the verAplic
	 */
	@Override
	public String getVerAplic() {
		return infAut != null ? infAut.getVerAplic()
				: infCanc != null ? infCanc.getVerAplic() : ret.getVerAplic();
	}

	/**
	 * @return the xMotivo
	 */
	@Override
	public String getXMotivo() {
		return infAut != null ? infAut.getXMotivo()
				: infCanc != null ? infCanc.getXMotivo() : ret.getXMotivo();
	}

	/**
	 * @return the cStatProt
	 */
	@Override
	public Mensagem getCStatProt() {
		if (infAut != null) {
			return MensagemBuilder.mensagem(infAut.getCStat(), getModelo());
		}
		return null;
	}

	/**
	 * @return the cStatCanc
	 */
	@Override
	public Mensagem getCStatCanc() {
		if (infCanc != null) {
			return MensagemBuilder.mensagem(infCanc.getCStat(), getModelo());
		}
		return null;
	}

	@Override
	public Date getDhCanc() {
		// The cancellation time is the dhRecbto of the cancellation block.
		Date data = (infCanc != null && infCanc.getDhRecbto() != null) ? infCanc
				.getDhRecbto().getTime() : null;
		return data;
	}

	@Override
	public Long getNProtCanc() {
		return infCanc != null && infCanc.isSetNProt() ? Long
				.valueOf(infCanc.getNProt()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoProt() {
		// Builds a new ChaveAcesso on each call, unlike getChaveAcesso which returns the one built
		// in the constructor.
		return infAut != null && infAut.getChCTe() != null ? new ChaveAcesso(
				infAut.getChCTe()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoCanc() {
		return infCanc != null && infCanc.getChCTe() != null ? new ChaveAcesso(
				infCanc.getChCTe()) : null;
	}

	@Override
	public String toString() {
		// Serializes the inner response element, while getXmlRetorno wraps it in a new
		// RetConsSitCTeDocument before serializing.
		return XmlBeanUtil.xmlText(ret);
	}

	@Override
	public List<TProcEvento> getListProcEventos() {
		// Always null for this response type.
		return null;
	}

	@Override
	public String getXmlRetorno() {
		RetConsSitCTeDocument doc = RetConsSitCTeDocument.Factory.newInstance();
		doc.setRetConsSitCTe(this.ret);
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
