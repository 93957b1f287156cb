/*
 * Wraps a CT-e situation-query return and combines the return's own status with its authorization
 * protocol and the event processes it lists. The constructor reparses the return XML through the
 * v4.00 wrapper factory and keeps the protocol. It also parses each event process into a
 * TProcEvento list and remembers a cancellation event. The key, model and status are then resolved
 * with fallbacks. The key comes from the protocol, else from the cancellation event, and the
 * status from the return, else the cancellation, else the protocol. The protocol number comes from
 * the protocol, or, when that is absent, from the cancellation event's detail.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlDetCTeCanc;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlProcEventoCTe;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlProtCTe;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlRetConsSitCTe;
import br.com.zenmeren.model.xml.wrapper.cte.v400.XmlCteWrapperFactoryV400;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte4_00.TProcEvento;
import br.inf.portalfiscal.cte4_00.TRetConsSitCTe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class ERetConsSitCte_4_00 implements RetConsSit {

	private static final Logger LOG = Logger.getLogger(ERetConsSitCte_4_00.class);

	private final IXmlRetConsSitCTe retConsSitCTe;
	private IXmlProtCTe protCTe;
	private final List<TProcEvento> procEventos = new ArrayList<>();
	private IXmlProcEventoCTe procEventoCanc;
	private IChaveAcesso chaveAcesso;

	public ERetConsSitCte_4_00(final TRetConsSitCTe ret) {
		// The schema-typed return is serialized with xmlText and parsed again into the wrapper
		// that the remaining getters read.
		this.retConsSitCTe = XmlCteWrapperFactoryV400.getInstance().getXmlRetConsSitDFe(ret.xmlText());
		this.protCTe = retConsSitCTe.getProtDFe();
		if (retConsSitCTe.getProcsEventoDFe() != null) {
			for (final IXmlProcEventoCTe procEvento : retConsSitCTe.getProcsEventoDFe()) {
				try {
					// A parse failure is logged at info level and leaves that event out of the
					// list, but the cancellation check below still runs on the wrapper.
					procEventos.add(TProcEvento.Factory.parse(procEvento.getXmlText()));
				} catch (XmlException e) {
					LOG.info(new StringBuilder("Erro ao fazer parse do procEvento:\n").append(e.getMessage()).toString());
				}
				if (procEvento.getXmlEvento() != null) {
					String tpEvt = procEvento.getXmlEvento().getTipoEventoType().getCodigo().toString();
					// getModelo calls getChaveAcesso while procEventoCanc may still be unset; with
					// no protocol the key stays null, nothing is cached and the model defaults to
					// CTE, so the lookup is retried on later calls.
					TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(getModelo(), tpEvt);
					if (tipoEvento != null && tipoEvento.isCancelamento()) {
						// With several cancellation events the last one in the list is kept.
						procEventoCanc = procEvento;
					}
				}
			}
		}
	}

	@Override
	public String getVersao() {
		return retConsSitCTe.getVersao();
	}

	@Override
	public IChaveAcesso getChaveAcesso() {
		// Only a non-null key is cached; a null result is looked up again on the next call.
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
		return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.CTE;
	}

	@Override
	public Mensagem getCStat() {
		// The return's own cStat takes precedence; the cancellation status and then the protocol
		// status are used only when it is absent.
		if (retConsSitCTe.getCstat() != null) {
			return MensagemBuilder.mensagem(retConsSitCTe.getCstat(), getModelo());
		} else if (getCStatCanc() != null) {
			return getCStatCanc();
		} else {
			return getCStatProt();
		}
	}

	@Override
	public Mensagem getCStatProt() {
		return protCTe != null ? MensagemBuilder.mensagem(protCTe.getCstat(), getModelo()) : null;
	}

	@Override
	public UF getCUF() {
		return retConsSitCTe.getUfRecepcaoType();
	}

	@Override
	public Date getDhRecbto() {
		return protCTe != null ? protCTe.getDataProcessamento() : null;
	}

	@Override
	public String getTimezoneDhRecbto() {
		return protCTe != null ? protCTe.getTimezoneDataProcessamento() : null;
	}

	@Override
	public String getDigVal() {
		return protCTe != null ? (protCTe.getDigestValue() != null ? protCTe.getDigestValue() : null) : null;
	}

	@Override
	public Long getNProt() {
		if (protCTe != null) {
			// Long.parseLong throws NumberFormatException when the protocol number is absent or
			// non-numeric.
			return Long.parseLong(protCTe.getNumeroProtocolo());
		} else if (procEventoCanc != null) {
			final TIPO_EVENTO_DFE cancelamento = TIPO_EVENTO_DFE.CANCELAMENTO;
			// The cancellation detail is parsed as a cancellation det and its protocol field
			// supplies the number.
			final String xmlText = procEventoCanc.getXmlEvento().getDetEvento().getXmlText();
			IXmlDetCTeCanc detCTeCanc = (IXmlDetCTeCanc) XmlCteWrapperFactoryV400.getInstance().getXmlDetEventoDFe(cancelamento, xmlText);
			return Long.parseLong(detCTeCanc.getProtocolo());
		} else {
			return null;
		}
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		return retConsSitCTe != null ? TIPO_AMBIENTE.fromValue(Integer.valueOf(retConsSitCTe.getTipoAmbienteType().getValue())) : TIPO_AMBIENTE.fromValue(Integer.valueOf(protCTe.getAmbienteType().getValue()));
	}

	@Override
	public String getVerAplic() {
		// verAplic and xMotivo come from the protocol when present, otherwise from the return
		// itself.
		return protCTe != null ? protCTe.getVersaoAplicativoSefaz() : retConsSitCTe.getVersaoAplicativoSefaz();
	}

	@Override
	public String getXMotivo() {
		return protCTe != null ? protCTe.getXMotivo() : retConsSitCTe.getXMotivo();
	}

	@Override
	public Mensagem getCStatCanc() {
		// The cancellation status comes from the event's return, not from the event that was sent.
		return procEventoCanc != null ? MensagemBuilder.mensagem(procEventoCanc.getXmlRetEvento().getCstat(), getModelo()) : null;
	}

	@Override
	public Date getDhCanc() {
		return procEventoCanc != null ? Data.asDate(procEventoCanc.getXmlRetEvento().getDataRegistroEvento()) : null;
	}

	@Override
	public Long getNProtCanc() {
		// Long.valueOf throws NumberFormatException on a non-numeric protocol.
		return procEventoCanc != null ? Long.valueOf(procEventoCanc.getXmlRetEvento().getProtocolo()) : null;
	}

	@Override
	public IChaveAcesso getChaveAcessoProt() {
		return protCTe != null ? protCTe.getChaveAcessoType() : null;
	}

	@Override
	public IChaveAcesso getChaveAcessoCanc() {
		return procEventoCanc != null ? procEventoCanc.getXmlRetEvento().getChaveAcessoType() : null;
	}

	@Override
	public List<TProcEvento> getListProcEventos() {
		// Returns the internal list itself, so changes made by callers change this object's state.
		return procEventos;
	}

	@Override
	public String getXmlRetorno() {
		return retConsSitCTe.getXmlText();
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
