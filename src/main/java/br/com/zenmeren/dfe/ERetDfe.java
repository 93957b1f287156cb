/*
 * Adapts a parsed synchronous DFe return (IXmlRetDfe) to the RetEnvi contract. Status, message,
 * state and environment come straight from the wrapper, and the receipt date and timezone come
 * from its protocol element. No receipt exists, so the receipt-related answers are fixed values.
 * getRetConsReci exposes this same instance as a RetConsReci whose protocol list holds the single
 * Prot built by getProt.
 */
package br.com.zenmeren.dfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.ProtDfeFactory;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProtDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlRetDfe;
import br.com.zenmeren.util.UF;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetDfe implements RetEnvi {

	private final IXmlRetDfe ret;

	private final IXmlProtDFe xmlProtDFe;

	private final IChaveAcesso chaveAcesso;

	public ERetDfe(IXmlRetDfe ret, IChaveAcesso chaveAcesso) {
		super();
		this.ret = ret;
		// Read once here and may be null, which is why both date getters below check it before
		// use.
		this.xmlProtDFe = ret.getXmlProtDFe();
		this.chaveAcesso = chaveAcesso;
	}

	@Override
	public Mensagem getCStat() {
		return ret.getCstatType();
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return ret.getVersaoAplicativoSefaz();
	}

	@Override
	public String getVersaoSchema() {
		return ret.getVersao();
	}

	@Override
	public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		return ret.getUfRecepcaoType();
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return ret.getTipoAmbienteType();
	}

	@Override
	public Long getNumrRecibo() {
		// A synchronous return carries no receipt number, so callers get null here and through the
		// RetConsReci view.
		return null;
	}

	@Override
	public Integer getTempoMedioSeg() {
		return 0;
	}

	@Override
	public Date getDhRecebimento() {
		return xmlProtDFe != null ? xmlProtDFe.getDataProcessamento() : null;
	}

	@Override
	public String getTimeZoneDhRecebimento() {
		return xmlProtDFe != null ? xmlProtDFe.getTimezoneDataProcessamento() : null;
	}

	@Override
	public boolean isSincrono() {
		return true;
	}

	@Override
	public Prot getProt() {
		// The factory is asked again on every call and receives the whole return plus the access
		// key given at construction.
		return ProtDfeFactory.getInstance().getProtDFe(ret, this.chaveAcesso);
	}

	@Override
	public RetConsReci getRetConsReci() {
		// Captured so the anonymous view delegates to this instance, keeping its answers identical
		// to the outer getters.
		final ERetDfe retDfe = this;
		return new RetConsReci() {

			@Override
			public XmlObject getXmlObject() {
				return retDfe.ret.getRetDocumentXmlObject();
			}

			@Override
			public String getXMotivo() {
				return retDfe.getXMotivo();
			}

			@Override
			public String getVersaoAplicativoSefaz() {
				return retDfe.getVersaoAplicativoSefaz();
			}

			@Override
			public UF getUf() {
				return retDfe.getUf();
			}

			@Override
			public List<Prot> getProtList() {
				// Immutable one-element list, so callers cannot add or remove protocols.
				return Collections.<Prot> singletonList(ERetDfe.this.getProt());
			}

			@Override
			public Long getNumrRecibo() {
				return retDfe.getNumrRecibo();
			}

			@Override
			public Mensagem getCStat() {
				return retDfe.getCStat();
			}

			@Override
			public TIPO_AMBIENTE getAmbiente() {
				return retDfe.getTipoAmbiente();
			}

		};
	}
}
