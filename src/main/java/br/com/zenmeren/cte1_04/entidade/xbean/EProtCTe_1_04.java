/*
 * Adapts a CT-e 1.04 protocol info element (the XMLBeans InfProt type) to the Prot interface,
 * converting each field between its XML form and the types the interface uses. Getters and setters
 * read and write the wrapped element directly, so changes made through the setters land in the XML
 * object the caller passed in.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte1_04.TProtCTe;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtCTe_1_04 implements Prot {

	private final br.inf.portalfiscal.cte1_04.TProtCTe.InfProt prot;

	public EProtCTe_1_04(TProtCTe.InfProt prot) {
		this.prot = prot;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		// The schema's numeric tpAmb is narrowed to int and looked up through
		// TIPO_AMBIENTE.fromValue.
		return TIPO_AMBIENTE.fromValue(Integer.valueOf(prot.getTpAmb().intValue()));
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
		return prot.getDhRecbto().getTime();
	}

	@Override
	public void setDhRecebimento(Date dhRec) {
		// The Calendar comes from Calendar.getInstance, so it carries the JVM default time zone
		// while holding the same instant as dhRec.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dhRec);
		prot.setDhRecbto(cal);
	}

	@Override
	public Long getNProt() {
		String nprot = prot.getNProt();
		// A missing nProt gives null; a present one must be all digits, e.g. "135120000012345"
		// becomes 135120000012345L, else parseLong throws NumberFormatException.
		if (nprot == null)
			return null;
		return Long.parseLong(nprot);
	}

	@Override
	public void setNProt(Long nprot) {
		// Null removes the nProt element rather than writing an empty value.
		if (nprot == null)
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
		// Null, empty or whitespace-only input removes digVal; otherwise XmlBeanUtil converts the
		// text to the byte form the element stores.
		if (StringUtils.isBlank(digVal))
			prot.unsetDigVal();
		else
			prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
	}

	@Override
	public Mensagem getCStat() {
		if (prot != null) {
			return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.CTE);
		}
		return null;
	}

	@Override
	public void setCStat(Mensagem cstat) {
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
		return null;
	}

	@Override
	public String getCmsg() {
		return null;
	}

}
