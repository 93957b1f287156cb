/*
 * Exposes the MDF-e service status response, held in an XMLBeans document, through the
 * RetConsStatServ interface. The constructor takes the response element once. Each getter then
 * reads from it on demand, turning codes into UF, TIPO_AMBIENTE and Mensagem values and Calendar
 * fields into Date.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.RetConsStatServMDFeDocument;
import br.inf.portalfiscal.mdfe.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServMDFe_1_00 implements RetConsStatServ {

	/**
	 * Response element taken from the document at construction; getCStat is the only getter that
	 * checks it for null.
	 */
	private TRetConsStatServ consStatServ;

	public ERetConsStatServMDFe_1_00(RetConsStatServMDFeDocument consStatServDocument) {
		this.consStatServ = consStatServDocument.getRetConsStatServMDFe();
	}

	@Override
	public Mensagem getCStat() {
		if (this.consStatServ != null) {
			// The raw cStat is resolved through MensagemBuilder under the MDF-e model, so that
			// model's message set applies.
			return MensagemBuilder.mensagem(this.consStatServ.getCStat(), MODELO_ME.MDFE);
		} else {
			return null;
		}
	}

	@Override
	public UF getCUF() {
		return UF.fromCodigo(this.consStatServ.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {
		return this.consStatServ.getDhRecbto().getTime();
	}

	@Override
	public Date getDhRetorno() {
		// dhRetorno is optional in the response, so an absent element returns null instead of
		// failing on getTime.
		return this.consStatServ.getDhRetorno() != null ? this.consStatServ.getDhRetorno().getTime() : null;
	}

	@Override
	public String getObservacoes() {
		return this.consStatServ.getXObs();
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		return TIPO_AMBIENTE.fromValue(this.consStatServ.getTpAmb().intValue());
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
		// An absent tMed element yields null.
		return this.consStatServ.getTMed() != null ? Long.valueOf(this.consStatServ.getTMed().longValue()) : null;
	}
}
