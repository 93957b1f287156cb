/*
 * Wraps the infProt block of an MDF-e authorization protocol and reads or edits its fields through
 * the Prot interface. The setters write straight into the XMLBeans object, so the changes appear
 * in whatever document contains that block. The second constructor takes the block from a service
 * reply: it uses the reply's protMDFe when there is one, and otherwise builds a block from the
 * reply header.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.mdfe3_00.RetMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TAmb;
import br.inf.portalfiscal.mdfe3_00.TProtMDFe;
import br.inf.portalfiscal.mdfe3_00.TRetMDFe;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class EProtMDFe_3_00 implements Prot {

	private final TProtMDFe.InfProt prot;

	public EProtMDFe_3_00(TProtMDFe.InfProt prot) {
		this.prot = prot;
	}

	public EProtMDFe_3_00(IXmlRetDfe xmlRetDfe, IChaveAcesso chaveAcesso) {
		// getInfProt is static, which lets it run before the this() delegation.
		this(getInfProt(xmlRetDfe, chaveAcesso));
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return TIPO_AMBIENTE.fromValue(Integer.valueOf(prot.getTpAmb().intValue()));
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return prot.getVerAplic();
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// On every call the key is rebuilt from chMDFe through the factory and cast to
		// ChaveAcesso.
		return (ChaveAcesso) IChaveAcessoFactory.createChaveAcessoValida(prot.getChMDFe());
	}

	@Override
	public Date getDhRecebimento() {
		// The value is parsed without a timezone, while setDhRecebimento writes it with a
		// timezone.
		return Data.parseDataXmlWithNoTimezone(prot.getDhRecbto());
	}

	@Override
	public void setDhRecebimento(Date dhRec) {
		prot.setDhRecbto(Data.formatarDataWithTimezone(dhRec));
	}

	@Override
	public Long getNProt() {
		String nprot = prot.getNProt();
		if (nprot == null) {
			return null;
		}
		// The protocol text is parsed as a Long, so "123" gives 123L.
		return Long.parseLong(nprot);
	}

	@Override
	public void setNProt(Long nprot) {
		// A null value removes the nProt element rather than writing text.
		if (nprot == null) {
			prot.unsetNProt();
		} else {
			prot.setNProt(nprot.toString());
		}
	}

	@Override
	public String getDigestValue() {
		return XmlBeanUtil.getDigestValue(prot.getDigVal());
	}

	@Override
	public void setDigestValue(String digVal) {
		// A blank digest removes digVal. Any other text is converted to bytes by XmlBeanUtil, and
		// getDigestValue converts those bytes back to text.
		if (StringUtils.isBlank(digVal)) {
			prot.unsetDigVal();
		} else {
			prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
		}
	}

	@Override
	public Mensagem getCStat() {
		if (prot != null) {
			return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.MDFE);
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
		// Returns the raw cStat code text, unlike getCStat, which resolves the code to a Mensagem.
		return prot.getCStat();
	}

	@Override
	public String getXmsg() {
		// Returns null, and so does getCmsg.
		return null;
	}

	@Override
	public String getCmsg() {
		return null;
	}

	private static TProtMDFe.InfProt getInfProt(IXmlRetDfe xmlRetDfe, IChaveAcesso chaveAcesso) {
		// The reply's XML object must be a RetMDFeDocument, or the cast throws ClassCastException.
		TRetMDFe ret = ((RetMDFeDocument) xmlRetDfe.getRetDocumentXmlObject()).getRetMDFe();

		TProtMDFe proc = ret.getProtMDFe();
		if (Objects.nonNull(proc)) {
			return proc.getInfProt();
		}

		// With no protMDFe, a block is built from the reply's environment, application version,
		// cStat and xMotivo, together with the caller's key and the current time as the receipt
		// time. No nProt or digVal is set.
		return buildInfProt(xmlRetDfe.getTipoAmbienteType(), xmlRetDfe.getVersaoAplicativoSefaz(), chaveAcesso, new Date(),
				xmlRetDfe.getCstatType(), xmlRetDfe.getXMotivo());
	}

	private static TProtMDFe.InfProt buildInfProt(TIPO_AMBIENTE tpAmb, String verAplic, IChaveAcesso chaveAcesso, Date dhRecebimento, Mensagem cStat, String xMotivo) {
		TProtMDFe.InfProt infProtMDFe = TProtMDFe.InfProt.Factory.newInstance();

		// The environment is carried over as a string value into the TAmb enum.
		infProtMDFe.setTpAmb(TAmb.Enum.forString(tpAmb.getValueString()));
		infProtMDFe.setVerAplic(verAplic);
		infProtMDFe.setChMDFe(chaveAcesso.toString());
		infProtMDFe.setDhRecbto(Data.formatarDataWithTimezone(dhRecebimento));
		infProtMDFe.setCStat(cStat.getCodigoString());
		infProtMDFe.setXMotivo(xMotivo);
		return infProtMDFe;
	}
}
