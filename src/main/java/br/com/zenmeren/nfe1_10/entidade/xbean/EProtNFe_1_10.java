/*
 * Presents the infProt block of an NF-e authorization protocol through the Prot interface, reading
 * and writing the XmlBeans element in place. Setters change the wrapped element directly, so any
 * document holding it sees the edits. Null or blank inputs unset the optional nProt and digVal
 * elements instead of writing empty values. Status codes go through MensagemBuilder with the NF-e
 * model.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.TProtNFe;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EProtNFe_1_10 implements Prot {

	private final TProtNFe.InfProt prot;

	public EProtNFe_1_10(final TProtNFe.InfProt prot) {

		super();

		this.prot = prot;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {

		return XmlBeanUtil.getAmbiente(this.prot.getTpAmb());
	}

	@Override
	public String getVersaoAplicativoSefaz() {

		return this.prot.getVerAplic();
	}

	@Override
	public ChaveAcesso getChaveAcesso() {

		return new ChaveAcesso(this.prot.getChNFe());
	}

	@Override
	public Date getDhRecebimento() {

		return this.prot.getDhRecbto().getTime();
	}

	@Override
	public void setDhRecebimento(Date dhRec) {

		// The Date is wrapped in a Calendar in the JVM default time zone, which XmlBeans uses when
		// writing the dhRecbto text.
		Calendar cal = Calendar.getInstance();
		cal.setTime(dhRec);

		this.prot.setDhRecbto(cal);
	}

	@Override
	public Long getNProt() {

		String nprot = this.prot.getNProt();

		// A missing nProt gives null; otherwise the text is parsed, e.g. "135080000012345" becomes
		// 135080000012345L.
		if (nprot == null) {
			return null;
		}

		return Long.parseLong(nprot);
	}

	@Override
	public void setNProt(Long nprot) {

		if (nprot == null) {

			// Null removes the element instead of storing an empty string.
			this.prot.unsetNProt();

		} else {

			this.prot.setNProt(nprot.toString());
		}

	}

	@Override
	public String getDigestValue() {

		return XmlBeanUtil.getDigestValue(this.prot.getDigVal());
	}

	@Override
	public void setDigestValue(String digVal) {

		// Blank input, including whitespace only, unsets digVal; other text is converted to bytes
		// by XmlBeanUtil before storing.
		if (StringUtils.isBlank(digVal)) {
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

	@Override
	public void setCStat(Mensagem cstat) {

		// Stores only the code string of the Mensagem; getCStat rebuilds a Mensagem from it.
		this.prot.setCStat(cstat.getCodigoString());
	}

	@Override
	public String getXMotivo() {

		return this.prot.getXMotivo();
	}

	@Override
	public void setXMotivo(final String xMotivo) {

		this.prot.setXMotivo(xMotivo);
	}

	@Override
	public String getCmsg() {

		// This protocol model carries no cMsg or xMsg data, so both getters return null.
		return null;
	}

	@Override
	public String getXmsg() {
		return null;
	}

	public String getCStatString() {
		// Returns the raw cStat text without converting it to a Mensagem.
		return this.prot.getCStat();
	}

}
