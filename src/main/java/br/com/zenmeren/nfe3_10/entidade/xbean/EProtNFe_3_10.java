/*
 * Exposes a version 3.10 authorization protocol (infProt) through the Prot interface. Getters read
 * from the wrapped element and setters write straight into it, so changes reach whatever document
 * owns that element.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe3_10.TProtNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtNFe_3_10 implements Prot {

	private final TProtNFe.InfProt prot;
	
	public EProtNFe_3_10(TProtNFe.InfProt prot) {
		this.prot = prot;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		// Uses the string form of tpAmb, while the other wrappers here pass intValue.
		return TIPO_AMBIENTE.fromValue(prot.getTpAmb().toString());
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return prot.getVerAplic();
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// A blank or absent chNFe gives null instead of an access-key object.
		if(StringUtils.isNotBlank(prot.getChNFe()))
			return new ChaveAcesso(prot.getChNFe());
		return null;
	}

	@Override
	public Date getDhRecebimento() {
		// Parses the raw lexical text from xgetDhRecbto with the no-timezone parser rather than a
		// typed date value.
		return Data.parseDataXmlWithNoTimezone(prot.xgetDhRecbto().getStringValue());
	}

	@Override
	public void setDhRecebimento(Date dhRec) {
		// Passes the element's runtime class so the helper can choose how to set the date on it.
		DataRecebimentoSetterUtil.setDhRecebimento(prot, this.prot.getClass(), dhRec);
	}

	@Override
	public Long getNProt() {
		String nprot = prot.getNProt();
		if(nprot == null)
			return null;
		// Throws NumberFormatException when nProt holds non-digits.
		return Long.parseLong(nprot);
	}

	@Override
	public void setNProt(Long nprot) {
		// Null removes the nProt element instead of writing an empty value.
		if(nprot == null)
			prot.unsetNProt();
		else
			prot.setNProt(nprot.toString());
	}

	@Override
	public String getDigestValue() {
		return XmlBeanUtil.getDigestValue(prot.getDigVal());
	}

	@Override
	public void setDigestValue(String digVal) {
		// A blank digest removes digVal; otherwise the text is converted to bytes by XmlBeanUtil
		// before storing.
		if(StringUtils.isBlank(digVal))
			prot.unsetDigVal();
		else
			prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.NFE);
	}

	@Override
	public void setCStat(Mensagem cstat) {
		// Stores only the code string of the message.
		prot.setCStat(cstat.getCodigoString());
	}

	@Override
	public String getXMotivo() {
		return prot.getXMotivo();
	}

	@Override
	public void setXMotivo(String xMotivo) {
		prot.setXMotivo(xMotivo);
	}

	@Override 
	public String getCStatString() {
		return prot.getCStat();
	}
	
	@Override 
	public String getXmsg() {
		// This schema's protocol has no fiscal message fields, so getXmsg and getCmsg always
		// return null.
		return null;
	}
	
	@Override 
	public String getCmsg() {
		return null;
	}
}
