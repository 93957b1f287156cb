/*
 * Wraps a parsed MDF-e event process document, which pairs the event request with the registration
 * reply, and exposes its fields through the ProcEventoDFe getters. The constructor either parses
 * the XML or takes a ready document, keeps the request and reply InfEvento blocks, and builds the
 * access key from the request. For event type, sequence number and registration time, the getters
 * use the reply's value first and fall back to the request's. The environment is the exception: it
 * reads the request first. No getter changes state, so they can be called in any order.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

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
import br.inf.portalfiscal.mdfe3_00.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TEvento;
import br.inf.portalfiscal.mdfe3_00.TRetEvento;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcEventoMDFe_3_00 implements ProcEventoDFe {

	private final ProcEventoMDFeDocument procEventDoc;
	private final TRetEvento.InfEvento infEventoRet;
	private final TEvento.InfEvento infEvento;
	private IChaveAcesso chaveAcesso;

	public EProcEventoMDFe_3_00(String xml) throws XmlException {
		// Parsing is bound to ProcEventoMDFeDocument.type, so malformed XML or a different root
		// element throws XmlException before the other constructor runs.
		this(ProcEventoMDFeDocument.Factory.parse(xml, (new XmlOptions()).setDocumentType(ProcEventoMDFeDocument.type)));
	}

	public EProcEventoMDFe_3_00(ProcEventoMDFeDocument procEventDoc) {
		this.procEventDoc = procEventDoc;
		// Both InfEvento blocks are read once here, and every getter works from these references
		// instead of walking the document again.
		this.infEventoRet = procEventDoc.getProcEventoMDFe().getRetEventoMDFe().getInfEvento();
		this.infEvento = procEventDoc.getProcEventoMDFe().getEventoMDFe().getInfEvento();

		// The key comes from the request's chMDFe, not from the reply.
		this.chaveAcesso = new ChaveAcesso(infEvento.getChMDFe());
	}

	@Override
	public UCpfCnpj getDocEmissor() {
		// A null or blank CNPJ gives null instead of a UCpfCnpj.
		return StringUtils.isNotBlank(infEvento.getCNPJ()) ? new UCpfCnpj(infEvento.getCNPJ()) : null;
	}

	@Override
	public IChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {
		// The model is taken from the key built in the constructor, and MDFE is used only when no
		// key is set.
		return (getChaveAcesso() != null) ? getChaveAcesso().getModelo() : MODELO_ME.MDFE;
	}

	@Override
	public Mensagem getCStat() {
		// The reply's cStat is resolved as an MDFe message, and the result is null when the reply
		// carries no cStat.
		return infEventoRet.getCStat() != null ? MensagemBuilder.mensagem(infEventoRet.getCStat(), MODELO_ME.MDFE) : null;
	}

	@Override
	public UF getCOrgao() {
		return UF.fromCodigo(infEvento.getCOrgao().toString());
	}

	@Override
	public Date getDhEvento() {
		return (infEvento != null) ? Data.parseDataWithTimezone(infEvento.getDhEvento()) : null;
	}

	@Override
	public Date getDhRegEvento() {
		// The text comes from getDhRegEventoString, so when the reply has no dhRegEvento the
		// request's dhEvento is parsed here, using parseDataXml rather than the timezone parser
		// that getDhEvento uses.
		return Data.parseDataXml(getDhRegEventoString());
	}

	@Override
	public String getDhRegEventoString() {
		return infEventoRet.getDhRegEvento() != null ? infEventoRet.getDhRegEvento() : infEvento.getDhEvento();
	}

	@Override
	public TIPO_EVENTO_DFE getTpEvento() {
		// The type code is resolved against getModelo. The reply's tpEvento is tried first, then
		// the request's, and null is returned when neither exists.
		if (infEventoRet != null && infEventoRet.getTpEvento() != null) {
			return TIPO_EVENTO_DFE.fromId(getModelo(), infEventoRet.getTpEvento());
		} else if (infEvento != null && infEvento.getTpEvento() != null) {
			return  TIPO_EVENTO_DFE.fromId(getModelo(), infEvento.getTpEvento());
		}
		return null;
	}

	@Override
	public Integer getNSeqEvento() {
		// The sequence text is parsed as an int, so "01" gives 1. The reply wins over the request,
		// and null is returned when neither has one.
		if (infEventoRet != null && infEventoRet.getNSeqEvento() != null ) {
			return Integer.parseInt(infEventoRet.getNSeqEvento());
		} else if (infEvento.getNSeqEvento() != null) {
			return Integer.parseInt(infEvento.getNSeqEvento());
		}
		return null;
	}

	@Override
	public Long getNProt() {
		if (infEventoRet != null && infEventoRet.getNProt() != null) {
			// The protocol number exists only in the reply. Its text is parsed as a Long, so "123"
			// gives 123L.
			return Long.parseLong(infEventoRet.getNProt());
		}
		return null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// The enum's int value is mapped through TIPO_AMBIENTE.fromValue, trying the request
		// before the reply.
		if (infEvento != null && infEvento.getTpAmb() != null) {
			return TIPO_AMBIENTE.fromValue(Integer.valueOf(infEvento.getTpAmb().intValue()));
		} else if (infEventoRet != null && infEventoRet.getTpAmb() != null) {
			return TIPO_AMBIENTE.fromValue(Integer.valueOf(infEventoRet.getTpAmb().intValue()));
		}
		return null;
	}

	@Override
	public String getVerAplic() {
		return infEventoRet != null ? infEventoRet.getVerAplic() : null;
	}

	@Override
	public String getXMotivo() {
		return infEventoRet != null ? infEventoRet.getXMotivo() : null;
	}

	@Override
	public String getXmlProc() {
		// The whole process document is serialized, with both the request and the reply.
		return XmlBeanUtil.xmlText(procEventDoc);
	}
}
