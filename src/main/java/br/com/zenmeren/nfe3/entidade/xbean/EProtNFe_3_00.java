/*
 * Read-write adapter over a protocol info element, implementing Prot. Getters convert the
 * element's XML text into Long, Date, ChaveAcesso or Mensagem. Setters write back into the same
 * element, and several of them unset an optional field when given null or blank input. The wrapped
 * element is shared with whoever supplied it, so changes made here are visible through that
 * caller's reference. The two fiscal-message getters return null.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe3_00.TProtNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtNFe_3_00 implements Prot {

	private final TProtNFe.InfProt prot;

	public EProtNFe_3_00(TProtNFe.InfProt prot) {
		this.prot = prot;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return TIPO_AMBIENTE.fromValue(prot.getTpAmb().intValue());
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return prot.getVerAplic();
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		return new ChaveAcesso(prot.getChNFe());
	}

	@Override
	public Date getDhRecebimento() {
		// Parses the lexical string instead of the Calendar, so the date is read without a zone.
		return Data.parseDataXmlWithNoTimezone(prot.xgetDhRecbto().getStringValue());
	}

	@Override
	public void setDhRecebimento(Date dhRec) {
		// Delegates to a helper that is passed the element and its runtime class.
		DataRecebimentoSetterUtil.setDhRecebimento(prot, prot.getClass(), dhRec);
	}

	@Override
	public Long getNProt() {
		String nprot = prot.getNProt();
		// An absent number gives null, and text such as "135000000000001" becomes that Long.
		if (nprot == null) {
			return null;
		} else {
			return Long.parseLong(nprot);
		}
	}
	
	@Override
	public void setNProt(Long nprot) {
		if (nprot == null) {
			// Null removes the element instead of writing an empty string.
			prot.unsetNProt();
		} else {
			prot.setNProt(nprot.toString());
		}
	}

	@Override
	public String getDigestValue() {
		// XmlBeanUtil turns the stored digest bytes into a string, and setDigestValue performs the
		// reverse conversion.
		return XmlBeanUtil.getDigestValue(prot.getDigVal());
	}
	
	@Override
	public void setDigestValue(String digVal) {
		// Blank input unsets the digest, and any other string is converted back to bytes before
		// storing.
		if(StringUtils.isBlank(digVal)) {
			this.prot.unsetDigVal();
		} else {
			this.prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
		}
	}

	@Override
	public Mensagem getCStat() {
		if (this.prot != null) {
			return MensagemBuilder.mensagem(this.prot.getCStat(), MODELO_ME.NFE);
		}
		return null;
	}

	public void setCStat(Mensagem cstat) {
		// Stores the code's string form, which getCStatString returns unchanged.
		this.prot.setCStat(cstat.getCodigoString());
	}

	@Override
	public String getXMotivo() {
		return this.prot.getXMotivo();
	}

	@Override
	public void setXMotivo(String xMotivo) {
		this.prot.setXMotivo(xMotivo);
	}

	@Override
	public String getCStatString() {
		return this.prot.getCStat();
	}

	@Override
	public String getXmsg() {
		return null;
	}

	@Override
	public String getCmsg() {
		return null;
	}

}
