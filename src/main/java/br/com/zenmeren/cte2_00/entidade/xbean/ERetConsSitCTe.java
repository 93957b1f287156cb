/*
 * Adapts a CT-e status-query response (TRetConsSitCTe) to the RetConsSit interface. The
 * constructor pulls out the authorization protocol, the older-style cancellation block, the event
 * list and the last cancellation event, and the getters choose among these sources in a fixed
 * priority. The access key is resolved lazily and cached, and it also supplies the document model
 * used to build status messages. Constructor order matters, because finding the cancellation event
 * already calls getModelo().
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte2_00.RetConsSitCTeDocument;
import br.inf.portalfiscal.cte2_00.TProcEvento;
import br.inf.portalfiscal.cte2_00.TProtCTe;
import br.inf.portalfiscal.cte2_00.TRetCancCTe;
import br.inf.portalfiscal.cte2_00.TRetConsSitCTe;
import br.inf.portalfiscal.cte2_00.TRetEvento;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ERetConsSitCTe implements RetConsSit {
	private final TRetConsSitCTe ret;
	private final TProtCTe.InfProt infAut;
	private final TRetCancCTe.InfCanc infCanc;
	private final TProcEvento procEventoCanc;
	/**
	 * Set only when a cancellation event exists; every reader checks procEventoCanc first.
	 */
	private TRetEvento.InfEvento infEvento;
	private final List<TProcEvento> listRetEvento;
	/**
	 * Lazy cache filled by getChaveAcesso(); a null result is not cached, so it is resolved again
	 * on the next call.
	 */
	private IChaveAcesso chaveAcesso;
	
	public ERetConsSitCTe(TRetConsSitCTe ret) {
		this.ret = ret;
		// Each source is null when its block is absent, and the getters fall back on that null.
		infAut = ret != null && ret.getProtCTe() != null ? ret.getProtCTe().getInfProt() : null;
		infCanc = ret != null && ret.getRetCancCTe() != null ? ret.getRetCancCTe().getInfCanc() : null;
		// infAut and infCanc must be assigned before this point: obtemProcEventoCanc() calls
		// getModelo(), which resolves the key from them. procEventoCanc is still null here, so the
		// event's key is not consulted yet.
		listRetEvento = obtemListProcEvento();
		procEventoCanc = obtemProcEventoCanc();
		
		if (procEventoCanc != null)
			infEvento = procEventoCanc.getRetEventoCTe().getInfEvento();
	}
	
	/**
	 * Returns an unmodifiable list view of the event array, or an empty list when there is no
	 * array.
	 */
	private List<TProcEvento> obtemListProcEvento() {
		if (ret.getProcEventoCTeArray() != null)
			return Collections.unmodifiableList(Arrays.asList(ret.getProcEventoCTeArray()));
		
		return Collections.emptyList();
	}
	
	// Retorna o último evento de cancelamento da lista
	private TProcEvento obtemProcEventoCanc() {
		// Each matching event overwrites the previous one, so for events [cancel A, other, cancel
		// B] the result is B.
		TProcEvento tProcEvento = null;
		
		if (ret.getProcEventoCTeArray() != null) {
			for (TProcEvento procEvento : ret.getProcEventoCTeArray()) {
				String tpEvt = procEvento.getEventoCTe().getInfEvento().getTpEvento();
				// The event code is interpreted for the document model, which defaults to CTE when
				// no key is known.
				TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(getModelo(), tpEvt);
				
				if (tipoEvento != null && tipoEvento.isCancelamento())
					tProcEvento = procEvento;
			}
		}
		
		return tProcEvento;
	}

	@Override
	public String getVersao() {
		return ret.getVersao();
	}

	@Override
	public IChaveAcesso getChaveAcesso() {
		if (chaveAcesso == null) {
			// The authorization protocol key takes priority over any cancellation key.
			chaveAcesso = getChaveAcessoProt();
			
			// Sem protocolo de autorização, usa a chave do cancelamento
			if (chaveAcesso == null)
				chaveAcesso = getChaveAcessoCanc();
		}
		
		return chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {
		// Defaults to CTE when no access key can be resolved.
		return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.CTE;
	}

	@Override
	public Mensagem getCStat() {
		if (ret == null)
			return null;
		return MensagemBuilder.mensagem(ret.getCStat(), getModelo());
	}

	@Override
	public UF getCUF() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {
		// Parses the raw text without its offset; getTimezoneDhRecbto() returns the offset
		// separately.
		return infAut != null ? Data.parseDataXmlWithNoTimezone(infAut.xgetDhRecbto().getStringValue()) : null;
	}

	@Override
	public String getTimezoneDhRecbto() {
		return infAut != null ? Timezone.getTimezone(infAut.getDhRecbto()) : null;
	}

	@Override
	public String getDigVal() {
		return infAut != null && infAut.isSetDigVal() ? XmlBeanUtil.getDigestValue(infAut.getDigVal()) : null;
	}

	@Override
	public Long getNProt() {
		// The protocol number is text; non-numeric text makes Long.parseLong throw
		// NumberFormatException.
		return infAut != null && infAut.isSetNProt() ? Long.valueOf(Long.parseLong(infAut.getNProt())) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Priority: authorization protocol, then older cancellation block, otherwise null.
		return infAut != null ? TIPO_AMBIENTE.fromValue(Integer.valueOf(infAut.getTpAmb().intValue())) : infCanc != null ? TIPO_AMBIENTE.fromValue(Integer.valueOf(infCanc.getTpAmb().intValue())) : null;
	}

	@Override
	public String getVerAplic() {
		// Same priority, but falls back to the root response instead of null.
		return infAut != null ? infAut.getVerAplic() : infCanc != null ? infCanc.getVerAplic() : ret.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		// A cancellation event's reason overrides every other source.
		if (procEventoCanc != null)
			return infEvento.getXMotivo();
		return infAut != null ? infAut.getXMotivo() : infCanc != null ? infCanc.getXMotivo() : ret.getXMotivo();
	}

	@Override
	public Mensagem getCStatProt() {
		if (infAut != null)
			return MensagemBuilder.mensagem(infAut.getCStat(), getModelo());
		return null;
	}

	@Override
	public Mensagem getCStatCanc() {
		// The event's status is used only if present; otherwise the older cancellation block's
		// status is used.
		if (procEventoCanc != null && infEvento.getCStat() != null)
			return MensagemBuilder.mensagem(infEvento.getCStat(), getModelo());
		if (infCanc != null)
			return MensagemBuilder.mensagem(infCanc.getCStat(), getModelo());
		return null;
	}

	@Override
	public Date getDhCanc() {
		// Reads only the older cancellation block; a cancellation event is not consulted.
		return infCanc != null && infCanc.getDhRecbto() != null ? infCanc.getDhRecbto().getTime() : null;
	}

	@Override
	public Long getNProtCanc() {
		if (procEventoCanc != null)
			return infEvento.isSetNProt() ? Long.valueOf(infEvento.getNProt()) : null;
		return infCanc != null && infCanc.isSetNProt() ? Long.valueOf(Long.parseLong(infCanc.getNProt())) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoProt() {
		return infAut != null && infAut.getChCTe() != null ? new ChaveAcesso(infAut.getChCTe()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcessoCanc() {
		if (procEventoCanc != null)
			return infEvento.isSetChCTe() ? new ChaveAcesso(infEvento.getChCTe()) : null;
		return infCanc != null && infCanc.getChCTe() != null ? new ChaveAcesso(infCanc.getChCTe()) : null;
	}

	@Override
	public String toString() {
		// Serializes the bare type; getXmlRetorno() instead wraps it in its document root element.
		return XmlBeanUtil.xmlText(ret);
	}

	@Override
	public List<TProcEvento> getListProcEventos() { 
		return listRetEvento;
	}

	@Override
	public String getXmlRetorno() {
		// Wrapping the response in a new document gives the serialized text its root element.
		RetConsSitCTeDocument doc = RetConsSitCTeDocument.Factory.newInstance();
		doc.setRetConsSitCTe(ret);
		return XmlBeanUtil.xmlText(doc);
	}

	@Override
	public String getMensagemFisco() {
		// This response carries no tax-authority message, so both fields return null.
		return null;
	}

	@Override
	public String getCodigoMensagemFisco() {
		return null;
	}
}
