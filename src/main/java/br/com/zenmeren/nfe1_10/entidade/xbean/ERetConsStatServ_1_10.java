/*
 * Reads the NF-e service status response and holds only the inner retConsStatServ element, taken
 * from the document at construction. Each getter converts one field: codes go through
 * MensagemBuilder, cUF and tpAmb go by their int values, and the two timestamps go from Calendar
 * to Date.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.RetConsStatServDocument;
import br.inf.portalfiscal.nfe.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_1_10 implements RetConsStatServ {

	private TRetConsStatServ consStatServ;

	public ERetConsStatServ_1_10(final RetConsStatServDocument consStatServDocument) {

		super();

		this.consStatServ = consStatServDocument.getRetConsStatServ();
	}

	@Override
	public Mensagem getCStat() {
		if (consStatServ != null)
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.NFE);

		return null;
	}

	@Override
	public UF getCUF() {

		// cUF goes through intValue, so the lookup uses the numeric code, e.g. 35, not a string.
		return UF.fromCodigo(this.consStatServ.getCUF().intValue());
	}

	@Override
	public Date getDhRecbto() {

		// Both timestamps are read as Calendar and turned into Date through getTime, which keeps
		// the instant and drops the zone.
		return this.consStatServ.getDhRecbto().getTime();
	}

	@Override
	public Date getDhRetorno() {

		return this.consStatServ.getDhRetorno().getTime();
	}

	@Override
	public String getObservacoes() {

		return this.consStatServ.getXObs();
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {

		// tpAmb is mapped by its integer value into TIPO_AMBIENTE.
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

		// tMed is boxed into a new Long on every call; an absent tMed gives null.
		return this.consStatServ.getTMed() != null ? new Long(this.consStatServ.getTMed()) : null;
	}

}
