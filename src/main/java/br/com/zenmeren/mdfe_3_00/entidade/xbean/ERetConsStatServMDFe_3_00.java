/*
 * Adapts an MDF-e 3.00 service-status reply to the RetConsStatServ interface by reading fields
 * straight from the TRetConsStatServ taken out of the document at construction. Codes become UF
 * and TIPO_AMBIENTE, timestamps pass through Data.asDate, and cStat becomes a Mensagem for the
 * MDFE model.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServMDFe_3_00 implements RetConsStatServ {

	private TRetConsStatServ consStatServ;

	public ERetConsStatServMDFe_3_00(RetConsStatServMDFeDocument consStatServDocument) {
		this.consStatServ = consStatServDocument.getRetConsStatServMDFe();
	}

	@Override
	public Mensagem getCStat() {
		// Only this getter returns null for a missing element; the other getters assume
		// consStatServ is set.
		if (this.consStatServ != null) {
			return MensagemBuilder.mensagem(this.consStatServ.getCStat(), MODELO_ME.MDFE);
		}
		return null;
	}

	@Override
	public UF getCUF() {
		return UF.fromCodigo(this.consStatServ.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {
		return Data.asDate(this.consStatServ.getDhRecbto());
	}

	@Override
	public Date getDhRetorno() {
		return Data.asDate(this.consStatServ.getDhRetorno());
	}

	@Override
	public String getObservacoes() {
		return this.consStatServ.getXObs();
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		return TIPO_AMBIENTE.fromValue(Integer.valueOf(this.consStatServ.getTpAmb().intValue()));
	}

	@Override
	public String getVerAplic() {
		return this.consStatServ.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		return this.consStatServ.getXMotivo();
	}
	
	@Override
	public Long getTempoMedio() {
		// tMed is optional: null when absent, otherwise its value widened to Long.
		return this.consStatServ.getTMed() != null ? Long.valueOf(this.consStatServ.getTMed().longValue()) : null;
	}
	
}
