/*
 * Adapts the infProt block of an NF-e authorization protocol (version 2.00) to the Prot interface,
 * reading and writing the bean in place, so setter changes show in any document containing this
 * block. Numeric and digest fields are converted between text or bytes and Java types. Absent
 * optional elements map to null on read, and null or blank input removes them on write.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe2_00.TProtNFe;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtNFe_2_00 implements Prot {

	private final TProtNFe.InfProt prot;

	public EProtNFe_2_00(final TProtNFe.InfProt prot) {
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
		// Reads the element's raw lexical text rather than its Calendar and hands it to
		// Data.parseDataXmlWithNoTimezone.
		return Data.parseDataXmlWithNoTimezone(prot.xgetDhRecbto().getStringValue());
	}

	@Override
    public void setDhRecebimento(final Date dhRec) {
		// Calendar.getInstance uses the JVM default time zone, which therefore goes into the
		// written value; a null dhRec throws NullPointerException in setTime.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dhRec);
	    prot.setDhRecbto(cal);
    }

	@Override
	public Long getNProt() {
		String nprot = prot.getNProt();
		return nprot == null ? null : Long.parseLong(nprot);
	}

	@Override
	public void setNProt(final Long nprot) {
		if (nprot == null) {
			// Removing the element keeps the round trip consistent: getNProt then returns null
			// again.
			prot.unsetNProt();
		}
		else {
			prot.setNProt(nprot.toString());
		}
    }

	@Override
	public String getDigestValue() {
		return XmlBeanUtil.getDigestValue(prot.getDigVal());
	}

	@Override
	public void setDigestValue(final String digVal) {
		if (StringUtils.isBlank(digVal)) {
			prot.unsetDigVal();
		} else {
			prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
		}
	}

	@Override
	public Mensagem getCStat() {
		if (prot != null) {
			return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.NFE);
		} else {
			return null;
		}
	}

	@Override
    public void setCStat(final Mensagem cstat) {
		prot.setCStat(cstat.getCodigoString());
    }

	@Override
	public String getXMotivo() {
		return prot.getXMotivo();
	}

	@Override
    public void setXMotivo(final String xMotivo) {
	    prot.setXMotivo(xMotivo);
    }

	@Override
	public String getCStatString() {
		// Unlike getCStat, returns the code text as stored, without building a Mensagem.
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
