/*
 * Adapts a CT-e 1.04 service-status response document to the RetConsStatServ interface by taking
 * its inner element once in the constructor and converting each field on demand.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte1_04.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte1_04.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_1_04 implements RetConsStatServ {

	private TRetConsStatServ consStatServ;

	public ERetConsStatServ_1_04(RetConsStatServCteDocument consStatServCteDocument) {
		this.consStatServ = consStatServCteDocument.getRetConsStatServCte();
	}

	@Override
	public Mensagem getCStat() {
		// Only getCStat checks for a missing inner element; the other getters read it directly.
		if (consStatServ != null) {
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.CTE);
		}
		return null;
	}

	@Override
	public UF getCUF() {
		// The numeric cUF code is mapped through UF.fromCodigo.
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	/**
	 * dhRetorno and xObs are optional in practice; getDhRetorno returns null if dhRetorno is absent.
	 */
	@Override
	public Date getDhRecbto() {
		// dhRecbto is read with no null check, unlike dhRetorno below.
		return consStatServ.getDhRecbto().getTime();
	}

	@Override
	public Date getDhRetorno() {
		return consStatServ.getDhRetorno() != null ? consStatServ.getDhRetorno().getTime() : null;
	}

	@Override
	public String getObservacoes() {
		return consStatServ.getXObs();
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// tpAmb is narrowed to int and resolved with TIPO_AMBIENTE.fromValue.
		return TIPO_AMBIENTE.fromValue(Integer.valueOf(consStatServ.getTpAmb().intValue()));
	}

	@Override
	public String getVerAplic() {
		return consStatServ.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		return consStatServ.getXMotivo();
	}

	/**
	 * Returns null if tMed is absent.
	 */
	@Override
	public Long getTempoMedio() {
		// tMed is converted through longValue, so a tMed of 3 yields 3L.
		return consStatServ.getTMed() != null ? Long.valueOf(consStatServ.getTMed().longValue()) : null;
	}

}
