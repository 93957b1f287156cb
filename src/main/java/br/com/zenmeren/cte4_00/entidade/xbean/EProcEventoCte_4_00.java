/*
 * Wraps a parsed CT-e event process document, which holds the event that was sent and the return
 * registered for it, and exposes its fields through the ProcEventoDFe getters. Both constructors
 * end in the document constructor. It caches the InfEvento of the sent event and of the return,
 * and builds the access key from the event's chCTe. Most getters prefer the return's value and
 * fall back to the sent event's value when the return lacks it; getTpAmb reverses that order.
 * getModelo derives the model from the cached key and feeds getCStat and getTpEvento.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte4_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte4_00.TEvento;
import br.inf.portalfiscal.cte4_00.TRetEvento;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcEventoCte_4_00 implements ProcEventoDFe {

	private final ProcEventoCTeDocument procEventDoc;
	private final TRetEvento.InfEvento infEventoRet;
	private final TEvento.InfEvento infEvento;
	private IChaveAcesso chaveAcesso;

	public EProcEventoCte_4_00(final String xml) throws XmlException {
		// Parses with the CT-e event process document type set, so text of another document type
		// is rejected by XmlBeans; XmlException reaches the caller.
		this(ProcEventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcEventoCTeDocument.type)));
	}

	public EProcEventoCte_4_00(final ProcEventoCTeDocument procEventDoc) {
		this.procEventDoc = procEventDoc;
		// The chain dereferences getProcEventoCTe, getRetEventoCTe and getEventoCTe without
		// checks, so the document must carry both the sent event and its return.
		this.infEventoRet = procEventDoc.getProcEventoCTe().getRetEventoCTe().getInfEvento();
		this.infEvento = procEventDoc.getProcEventoCTe().getEventoCTe().getInfEvento();
		// The key is built once here; getModelo, and through it getCStat and getTpEvento, read the
		// model from it.
		chaveAcesso = new ChaveAcesso(infEvento.getChCTe());
	}

	@Override
	public UCpfCnpj getDocEmissor() {
		// A blank or absent CNPJ yields null rather than an empty UCpfCnpj.
		return StringUtils.isNotBlank(infEvento.getCNPJ()) ? new UCpfCnpj(infEvento.getCNPJ()) : null;
	}

	@Override
	public IChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {
		return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.CTE;
	}

	@Override
	public Mensagem getCStat() {
		// A return without cStat gives null; otherwise the message pairs the code with the
		// return's xMotivo and the key's model.
		return infEventoRet.getCStat() == null ? null : MensagemBuilder.mensagem(infEventoRet.getCStat(), infEventoRet.getXMotivo(), getModelo());
	}

	@Override
	public UF getCOrgao() {
		return UF.fromCodigo(infEvento.getCOrgao().toString());
	}

	@Override
	public Date getDhEvento() {
		return infEvento != null ? Data.asDate(infEvento.getDhEvento()) : null;
	}

	@Override
	public Date getDhRegEvento() {
		return Data.parseDataXml(getDhRegEventoString());
	}

	@Override
	public String getDhRegEventoString() {
		// Uses the return's registration timestamp and falls back to the sent event's dhEvento;
		// getDhRegEvento parses whichever string this picks.
		return (infEventoRet.getDhRegEvento() != null) ? infEventoRet.getDhRegEvento() : infEvento.getDhEvento();
	}

	@Override
	public TIPO_EVENTO_DFE getTpEvento() {
		// The return's tpEvento wins; the sent event's is used only when the return or its
		// tpEvento is null, and null comes back when both are absent.
		if (infEventoRet == null || infEventoRet.getTpEvento() == null) {
			if (infEvento != null && infEvento.getTpEvento() != null) {
				return TIPO_EVENTO_DFE.fromId(getModelo(), infEvento.getTpEvento());
			} else {
				return null;
			}
		}
		return TIPO_EVENTO_DFE.fromId(getModelo(), infEventoRet.getTpEvento());
	}

	@Override
	public Integer getNSeqEvento() {
		// Same precedence as getTpEvento; Integer.parseInt throws NumberFormatException on
		// non-numeric text.
		if (infEventoRet == null || infEventoRet.getNSeqEvento() == null) {
			if (infEvento != null && infEvento.getNSeqEvento() != null) {
				return Integer.parseInt(infEvento.getNSeqEvento());
			}
			return null;
		}
		return Integer.parseInt(infEventoRet.getNSeqEvento());
	}

	@Override
	public Long getNProt() {
		// The protocol number exists only on the return, so there is no fallback to the sent
		// event.
		if (infEventoRet == null || infEventoRet.getNProt() == null) {
			return null;
		}
		return Long.parseLong(infEventoRet.getNProt());
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Unlike the other getters, the sent event's tpAmb is checked first and the return's is
		// the fallback.
		if (infEvento != null && infEvento.getTpAmb() != null) {
			return TIPO_AMBIENTE.fromValue(Integer.valueOf(infEvento.getTpAmb().intValue()));
		} else if (infEventoRet != null && infEventoRet.getTpAmb() != null) {
			return TIPO_AMBIENTE.fromValue(Integer.valueOf(infEventoRet.getTpAmb().intValue()));
		} else {
			return null;
		}
	}

	@Override
	public String getVerAplic() {
		return infEventoRet != null ? infEventoRet.getVerAplic() : null;
	}

	@Override
	public String getXMotivo() {
		// With xEvento "A" and xMotivo "B" the result is "A: B"; with only xMotivo it is ": B";
		// with neither, or no return, it is an empty string, not null.
		final StringBuilder builder = new StringBuilder();
		if (infEventoRet != null) {
			if (infEventoRet.getXEvento() != null) {
				builder.append(infEventoRet.getXEvento());
			}
			if (infEventoRet.getXMotivo() != null) {
				builder.append(": ").append(infEventoRet.getXMotivo());
			}
		}
		return builder.toString();
	}

	@Override
	public String getXmlProc() {
		return XmlBeanUtil.xmlText(procEventDoc);
	}
}
