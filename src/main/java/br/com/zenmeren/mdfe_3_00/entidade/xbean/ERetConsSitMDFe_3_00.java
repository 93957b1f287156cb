/*
 * Adapts an MDF-e 3.00 situation-query reply to the RetConsSit interface. The constructor
 * re-parses the reply's XML into v3.00 wrappers and keeps the protocol if one is present. It
 * converts each attached event into a TProcEvento and remembers the cancellation event. Getters
 * then read from the reply, the protocol or the cancellation event, each with its own fallback
 * order. The access key is resolved lazily and cached once found.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlDetEventoMDFeCanc;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlProcEventoMDFe;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlProtMDFe;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlRetConsSitMDFe;
import br.com.zenmeren.model.xml.wrapper.mdfe.v300.XmlMDFeWrapperFactoryV300;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.TProcEvento;
import br.inf.portalfiscal.mdfe3_00.TRetConsSitMDFe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class ERetConsSitMDFe_3_00 implements RetConsSit {

	private static final Logger LOG = Logger.getLogger(ERetConsSitMDFe_3_00.class);
	private final IXmlRetConsSitMDFe retConsSitMDFe;
	private final IXmlProtMDFe protMDFe;
	/**
	 * Filled once in the constructor; events whose XML fails to parse are logged and left out, so
	 * it can hold fewer entries than the reply has events.
	 */
	private final List<TProcEvento> procEventos = new ArrayList<>();
	private final IXmlProcEventoMDFe procEventoCanc;

	/**
	 * Lazily set by getChaveAcesso from the protocol key, else the cancellation key; while both
	 * are null it stays null and the lookup repeats on each call.
	 */
	private IChaveAcesso chaveAcesso;

	public ERetConsSitMDFe_3_00(TRetConsSitMDFe ret) {
		this.retConsSitMDFe = XmlMDFeWrapperFactoryV300.getInstance().getXmlRetConsSitDFe(ret.xmlText());
		// Assigned before the event loop because getModelo, called inside the loop, reads the
		// protocol key through getChaveAcesso.
		this.protMDFe = retConsSitMDFe.getProtDFe() != null ? XmlMDFeWrapperFactoryV300.getInstance()
				.getXmlProtDFe(retConsSitMDFe.getProtDFe().getXmlText()) : null;
				
		IXmlProcEventoMDFe procEventoCanc = null;			
		if (retConsSitMDFe.getProcsEventoDFe() != null) {
			for (IXmlProcEventoMDFe procEvento : retConsSitMDFe.getProcsEventoDFe()) {
				try {
					procEventos.add(TProcEvento.Factory.parse(procEvento.getXmlText()));					
				} catch (XmlException e) {
					// A parse failure only drops this event from procEventos; the cancellation
					// check below still runs on the wrapper.
					LOG.info("Erro ao fazer parse do procEvento:\n" + e.getMessage());
				}
				
				if (procEvento.getXmlEvento() != null) {
					String tipoEvento = procEvento.getXmlEvento().getTipoEventoType().getCodigo().toString();
					// procEventoCanc is still null at this point, so the model comes from the
					// protocol key or falls back to MDFE.
					TIPO_EVENTO_DFE tpEvento = TIPO_EVENTO_DFE.fromId(getModelo(), tipoEvento);
					if (tpEvento != null && tpEvento.isCancelamento()) {
						// No break, so a later cancellation event in reply order overwrites an
						// earlier one.
						procEventoCanc = procEvento;
					}					
				}
			}			
		}
		this.procEventoCanc = procEventoCanc;
		
	}

	@Override
	public String getVersao() {
		return this.retConsSitMDFe.getVersao();
	}

	@Override
	public IChaveAcesso getChaveAcesso() {
		if (chaveAcesso == null) {
			chaveAcesso = getChaveAcessoProt();
			if (chaveAcesso == null) {
				chaveAcesso = getChaveAcessoCanc();
			}
		}
		return chaveAcesso;
	}

	@Override
	public MODELO_ME getModelo() {
		return this.getChaveAcesso() != null ? this.getChaveAcesso().getModelo() : MODELO_ME.MDFE;
	}

	@Override
	public Mensagem getCStat() {
		// Precedence is the reply's own cStat, then the cancellation's, then the protocol's; a
		// reply without cStat but with both a cancellation and a protocol reports the cancellation
		// status.
		if (this.retConsSitMDFe.getCstat() != null)
			return MensagemBuilder.mensagem(this.retConsSitMDFe.getCstat(), this.getModelo());
		else if (this.getCStatCanc() != null)
			return this.getCStatCanc();
		else
			return this.getCStatProt();
	}

	@Override
	public UF getCUF() {
		return this.retConsSitMDFe.getUfRecepcaoType();
	}

	@Override
	public Date getDhRecbto() {
		return this.protMDFe != null ? this.protMDFe.getDataProcessamento() : null;
	}

	@Override
	public String getTimezoneDhRecbto() {
		return this.protMDFe != null ? this.protMDFe.getTimezoneDataProcessamento() : null;
	}

	@Override
	public String getDigVal() {
		return this.protMDFe != null && this.protMDFe.getDigestValue() != null ? this.protMDFe.getDigestValue() : null;
	}

	@Override
	public Long getNProt() {
		// Without a protocol the number comes from the protocol field in the cancellation event's
		// detail; a non-numeric value makes Long.parseLong throw NumberFormatException.
		if (this.protMDFe != null)
			return Long.parseLong(this.protMDFe.getNumeroProtocolo());
		else if (this.procEventoCanc == null)
			return null;

		TIPO_EVENTO_DFE cancelamento = TIPO_EVENTO_DFE.CANCELAMENTO;
		String xmlText = this.procEventoCanc.getXmlEvento().getDetEvento().getXmlText();
		IXmlDetEventoMDFeCanc detMDFeCanc = (IXmlDetEventoMDFeCanc) XmlMDFeWrapperFactoryV300.getInstance().getXmlDetEventoDFe(cancelamento, xmlText);
		return Long.parseLong(detMDFeCanc.getProtocolo());
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// Environment prefers the reply and falls back to the protocol, while getVerAplic and
		// getXMotivo below prefer the protocol and fall back to the reply.
		return this.retConsSitMDFe != null
			? TIPO_AMBIENTE.fromValue(Integer.valueOf(this.retConsSitMDFe.getTipoAmbienteType().getValue()))
			: TIPO_AMBIENTE.fromValue(Integer.valueOf(this.protMDFe.getAmbienteType().getValue()));
	}

	@Override
	public String getVerAplic() {
		return this.protMDFe != null ? this.protMDFe.getVersaoAplicativoSefaz() : this.retConsSitMDFe.getVersaoAplicativoSefaz();
	}

	@Override
	public String getXMotivo() {
		return this.protMDFe != null ? this.protMDFe.getXMotivo() : this.retConsSitMDFe.getXMotivo();
	}

	@Override
	public Mensagem getCStatProt() {
		return this.protMDFe != null ? MensagemBuilder.mensagem(this.protMDFe.getCstat(), this.getModelo()): null;
	}

	@Override
	public ChaveAcesso getChaveAcessoProt() {
		return this.protMDFe != null ? new ChaveAcesso(this.protMDFe.getChaveAcessoType().getNoMask()) : null;
	}

	@Override
	public IChaveAcesso getChaveAcessoCanc() {
		// Reads the key reported in the event's retEvento block.
		return this.procEventoCanc != null ? this.procEventoCanc.getXmlRetEvento().getChaveAcessoType() : null;
	}

	@Override
	public Mensagem getCStatCanc() {
		return this.procEventoCanc != null ? MensagemBuilder.mensagem(this.procEventoCanc.getXmlRetEvento().getCstat(), this.getModelo()): null;
	}

	@Override
	public Date getDhCanc() {
		try {
			// Parsed with a seconds-precision pattern; a ParseException is logged and yields null
			// instead of propagating.
			return this.procEventoCanc != null
				? Data.parse(this.procEventoCanc.getXmlRetEvento().getDataRegistroEvento(), "yyyy-MM-dd'T'HH:mm:ss")
				: null;
			
		} catch (ParseException e) {
			LOG.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public Long getNProtCanc() {
		// A missing or non-numeric protocol makes Long.valueOf throw NumberFormatException.
		return this.procEventoCanc != null ? Long.valueOf(this.procEventoCanc.getXmlRetEvento().getProtocolo()) : null;
	}

	@Override
	public List<TProcEvento> getListProcEventos() {
		// Returns the internal list itself, so changes made by callers show up in later calls.
		return this.procEventos;
	}

	@Override
	public String getXmlRetorno() {
		return this.retConsSitMDFe.getXmlText();
	}

	@Override
	public String getMensagemFisco() {
		return null;
	}

	@Override
	public String getCodigoMensagemFisco() {
		return null;
	}
	
}
