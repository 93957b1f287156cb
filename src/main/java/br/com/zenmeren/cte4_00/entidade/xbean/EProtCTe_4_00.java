/*
 * Adapts the protocol block (InfProt) of a CT-e authorization return to the Prot interface and
 * reads and writes its fields in place. The InfProt is either passed in directly or produced by
 * getInfProt from a return wrapper. getInfProt takes the protCTe from the return document when one
 * is present; otherwise it builds a new InfProt from the return's status fields, the given key and
 * the current time. Setters change the wrapped InfProt, so a caller that passed it in sees the
 * changes. Passing null for nProt, or blank for digVal, unsets that element.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.cte4_00.RetCTeDocument;
import br.inf.portalfiscal.cte4_00.TAmb;
import br.inf.portalfiscal.cte4_00.TProtCTe;
import br.inf.portalfiscal.cte4_00.TRetCTe;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("squid:S1192")
public class EProtCTe_4_00 implements Prot {

	private final TProtCTe.InfProt prot;

	public EProtCTe_4_00(final TProtCTe.InfProt prot) {
		this.prot = prot;
	}

	public EProtCTe_4_00(IXmlRetDfe xmlRetDfe, IChaveAcesso chaveAcesso) {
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
		// A new key is built from chCTe on each call; setDhRecebimento relies on it to find the
		// emitter UF's timezone.
		return new ChaveAcesso(prot.getChCTe());
	}

	@Override
	public Date getDhRecebimento() {
		// Read without a timezone, while setDhRecebimento writes with the emitter UF's timezone.
		return Data.parseDataXmlWithNoTimezone(prot.getDhRecbto());
	}

	@Override
	public void setDhRecebimento(final Date dhRec) {
		prot.setDhRecbto(Data.formatarDataXmlRetornoWithTimezone(dhRec, getChaveAcesso().getUfEmitente().getTimezone()));
	}

	@Override
	public Long getNProt() {
		final String nprot = prot.getNProt();
		if (nprot == null) {
			return null;
		}
		// Long.parseLong throws NumberFormatException on non-numeric text.
		return Long.parseLong(nprot);
	}

	@Override
	public void setNProt(final Long nprot) {
		if (nprot == null) {
			// Null removes the element instead of writing an empty value.
			prot.unsetNProt();
		} else {
			prot.setNProt(nprot.toString());
		}
	}

	@Override
	public String getDigestValue() {
		// XmlBeanUtil turns the stored digVal bytes into a string; setDigestValue does the reverse
		// with getBytesDigestValue.
		return XmlBeanUtil.getDigestValue(prot.getDigVal());
	}

	@Override
	public void setDigestValue(final String digVal) {
		// Null or blank text unsets digVal rather than storing empty bytes.
		if (StringUtils.isBlank(digVal)) {
			prot.unsetDigVal();
		} else {
			prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
		}
	}

	@Override
	public Mensagem getCStat() {
		if (prot != null) {
			// The model is fixed as CTE here rather than derived from the access key.
			return MensagemBuilder.mensagem(prot.getCStat(), prot.getXMotivo(), MODELO_ME.CTE);
		} else {
			return null;
		}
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
		// The protocol carries no fisco message, so getXmsg and getCmsg return null.
		return null;
	}

	@Override
	public String getCmsg() {
		return null;
	}

	private static TProtCTe.InfProt getInfProt(IXmlRetDfe xmlRetDfe, IChaveAcesso chaveAcesso) {
		// The cast requires the wrapper to hold a RetCTeDocument; any other type throws
		// ClassCastException.
		RetCTeDocument doc = (RetCTeDocument) xmlRetDfe.getRetDocumentXmlObject();
		TRetCTe ret = doc.getRetCTe();
		TProtCTe proc = ret.getProtCTe();
		if (Objects.nonNull(proc)) {
			return proc.getInfProt();
		} else {
			// Without a protCTe, the protocol is synthesized from the return's own tpAmb,
			// verAplic, cStat and xMotivo, with dhRecbto set to now and no nProt or digVal.
			return buildInfProt(xmlRetDfe.getTipoAmbienteType(), xmlRetDfe.getVersaoAplicativoSefaz(), chaveAcesso, new Date(), xmlRetDfe.getCstatType(), xmlRetDfe.getXMotivo());
		}
	}

	private static TProtCTe.InfProt buildInfProt(
				TIPO_AMBIENTE tpAmb,
				String verAplic,
				IChaveAcesso chaveAcesso,
				Date dhRecebimento,
				Mensagem cStat,
				String xMotivo
	) {
		TProtCTe.InfProt infProtCTe = TProtCTe.InfProt.Factory.newInstance();
		// The environment is mapped through its value string into the TAmb enum.
		infProtCTe.setTpAmb(TAmb.Enum.forString(tpAmb.getValueString()));
		infProtCTe.setVerAplic(verAplic);
		infProtCTe.setChCTe(chaveAcesso.toString());
		infProtCTe.setDhRecbto(Data.formatarDataWithTimezone(dhRecebimento));
		infProtCTe.setCStat(cStat.getCodigoString());
		infProtCTe.setXMotivo(xMotivo);
		return infProtCTe;
	}

}
