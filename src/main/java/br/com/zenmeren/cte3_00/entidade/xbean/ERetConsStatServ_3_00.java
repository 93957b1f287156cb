/*
 * Exposes a CT-e 3.00 service-status response as RetConsStatServ, reading each field from the
 * TRetConsStatServ element. Numeric codes are converted to UF and TIPO_AMBIENTE, and timestamps
 * become Date through Data. getCStat returns null when the document holds no response element; the
 * other getters dereference it directly.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte3_00.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte3_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_3_00 implements RetConsStatServ {

	private TRetConsStatServ consStatServ;

	public ERetConsStatServ_3_00(RetConsStatServCteDocument consStatServCteDocument) {
		this.consStatServ = consStatServCteDocument.getRetConsStatServCte();
	}

	@Override
	public Mensagem getCStat() {
		if(consStatServ != null) {
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.CTE);
		}
		return null;
	}

	@Override
	public UF getCUF() {
		// The numeric cUF is narrowed with intValue and looked up by code.
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {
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
		// tpAmb is narrowed to int before lookup; an unknown value is resolved however
		// TIPO_AMBIENTE.fromValue handles it.
		return TIPO_AMBIENTE.fromValue(consStatServ.getTpAmb().intValue());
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
		// Average time as sent by the service; a missing tMed element yields null.
		if (consStatServ.getTMed() == null) {
			return null;
		}
		return consStatServ.getTMed().longValue();
	}

}
