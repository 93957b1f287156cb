/*
 * Adapts a CT-e service-status return to RetConsStatServ. It reads each field straight from the
 * TRetConsStatServ taken from the document at construction, with the model fixed as CTE. Only
 * getCStat guards against a missing return; the other getters dereference it directly.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte4_00.RetConsStatServCTeDocument;
import br.inf.portalfiscal.cte4_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_4_00 implements RetConsStatServ {

	private TRetConsStatServ consStatServ;

	public ERetConsStatServ_4_00(final RetConsStatServCTeDocument consStatServCteDocument) {
		this.consStatServ = consStatServCteDocument.getRetConsStatServCTe();
	}

	@Override
	public Mensagem getCStat() {
		if (consStatServ != null) {
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.CTE);
		} else {
			return null;
		}
	}

	@Override
	public UF getCUF() {
		// The numeric cUF code is mapped to its UF.
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {
		// Data.asDate converts the XML timestamp to a Date; getDhRetorno does the same.
		return Data.asDate(consStatServ.getDhRecbto());
	}

	@Override
	public Date getDhRetorno() {
		return Data.asDate(consStatServ.getDhRetorno());
	}

	@Override
	public String getObservacoes() {
		return consStatServ.getXObs();
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// The tpAmb value is converted to an Integer and mapped to TIPO_AMBIENTE.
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

	@Override
	public Long getTempoMedio() {
		// A reply without tMed yields null.
		return consStatServ.getTMed() == null ? null : Long.valueOf(consStatServ.getTMed().longValue());
	}

}
