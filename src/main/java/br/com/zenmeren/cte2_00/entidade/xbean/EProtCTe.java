/*
 * Reads and edits the infProt block of a CT-e 2.00 protocol as a Prot. Every getter reads the
 * wrapped element and every setter writes to it in place, so changes show up in any document that
 * contains the element. The nProt and digVal setters remove their element on null or blank input
 * instead of writing an empty value. getXmsg and getCmsg always return null.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.cte2_00.TProtCTe;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtCTe implements Prot {

	private final TProtCTe.InfProt prot;

	public EProtCTe(TProtCTe.InfProt prot) {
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
		return new ChaveAcesso(prot.getChCTe());
	}

	@Override
	public Date getDhRecebimento() {
		// Reads the lexical dhRecbto text through xget and parses it without a time zone, instead
		// of using the Calendar getter.
		return Data.parseDataXmlWithNoTimezone(prot.xgetDhRecbto().getStringValue());
	}

	@Override
	public void setDhRecebimento(Date dhRec) {
		// The Date is wrapped in a Calendar that uses the JVM default time zone before it is
		// stored.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dhRec);
		
		prot.setDhRecbto(cal);
	}

	@Override
	public Long getNProt() {
		String nprot = prot.getNProt();
		if(nprot == null){
			return null;
		}else{
			// Non-numeric nProt text makes Long.parseLong throw NumberFormatException.
			return Long.parseLong(nprot);
		}
	}

	@Override
	public void setNProt(Long nprot) {
		if(nprot == null){
			prot.unsetNProt();
		}else{
			prot.setNProt(nprot.toString());
		}
	}

	@Override
	public String getDigestValue() {
		// XmlBeanUtil.getDigestValue turns the stored digVal bytes into the returned string, and
		// setDigestValue uses the matching conversion in the other direction.
		return XmlBeanUtil.getDigestValue(prot.getDigVal());
	}

	@Override
	public void setDigestValue(String digVal) {
		// A blank value removes digVal entirely.
		if(StringUtils.isBlank(digVal)){
			prot.unsetDigVal();
		}else{
			prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
		}
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.CTE);
	}

	@Override
	public void setCStat(Mensagem cstat) {
		// Only the message's code string is stored. The reason text has to be set separately
		// through setXMotivo.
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
		return null;// Nao tem esses campos no CT-e
	}
	
	@Override
	public String getCmsg() {
		return null;// Nao tem esses campos no CT-e
	}
}
