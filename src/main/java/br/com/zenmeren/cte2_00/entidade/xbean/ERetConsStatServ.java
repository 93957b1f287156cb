/*
 * Adapts a CT-e service-status response to the RetConsStatServ interface. The constructor keeps
 * the inner element, and each getter reads one field from it and converts codes to enums and
 * calendars to Date. Only the status, return time and average time return null when their value is
 * missing.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte2_00.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte2_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ implements RetConsStatServ {	
	private TRetConsStatServ consStatServ;	
	
	public ERetConsStatServ(RetConsStatServCteDocument consStatServCteDocument){
		// Stores the inner response, which may be null; only getCStat() guards against that.
		consStatServ = consStatServCteDocument.getRetConsStatServCte();
	}
	
	@Override
	public Mensagem getCStat() {
		if (consStatServ != null)
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.CTE);
		return null;
	}

	@Override
	public UF getCUF() {		
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {		
		return consStatServ.getDhRecbto().getTime();
	}

	@Override
	public Date getDhRetorno() {
		// The return time is optional, so a missing value becomes null instead of a Date.
		return consStatServ.getDhRetorno() != null ? consStatServ.getDhRetorno().getTime() : null;
	}

	@Override
	public String getObservacoes() {		
		return consStatServ.getXObs();
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {		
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
		// The average time is optional; when present it is widened to Long.
		return consStatServ.getTMed() != null ? Long.valueOf(consStatServ.getTMed().longValue()) : null;
	}

}
