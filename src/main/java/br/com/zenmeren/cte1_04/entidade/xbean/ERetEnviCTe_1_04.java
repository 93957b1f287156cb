/*
 * Adapts a CT-e 1.04 submission response document to the RetEnvi interface. The constructor keeps
 * the inner response and its infRec block; header fields come from the response, while receipt
 * number, mean time and receipt date come from infRec.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte1_04.RetEnviCteDocument;
import br.inf.portalfiscal.cte1_04.TRetEnviCTe;

import java.util.Date;

public class ERetEnviCTe_1_04 implements RetEnvi {

	private final TRetEnviCTe ret;
	/**
	 * Null when the response has no infRec; each receipt getter then returns null.
	 */
	private TRetEnviCTe.InfRec inf;

	public ERetEnviCTe_1_04(RetEnviCteDocument retEnviCteDocument) {
		this.ret = retEnviCteDocument.getRetEnviCte();
		this.inf = this.ret.getInfRec();
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(this.ret.getCStat(), MODELO_ME.CTE);
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return this.ret.getVerAplic();
	}

	@Override
	public String getVersaoSchema() {
		return this.ret.getVersao();
	}

	@Override
	public String getXMotivo() {
		return this.ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		return UF.fromCodigo(this.ret.getCUF().intValue());
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return TIPO_AMBIENTE.fromValue(Integer.valueOf(this.ret.getTpAmb().intValue()));
	}

	@Override
	public Long getNumrRecibo() {
		if (this.inf == null)
			return null;
		// nRec must be a digit string, or parseLong throws NumberFormatException.
		return Long.parseLong(this.inf.getNRec());
	}

	@Override
	public Integer getTempoMedioSeg() {
		if (this.inf == null)
			return null;
		// Returns tMed narrowed to an Integer through intValue.
		return this.inf.getTMed().intValue();
	}

	@Override
	public Date getDhRecebimento() {
		if (this.inf == null)
			return null;
		return this.inf.getDhRecbto().getTime();
	}

	@Override
	public String getTimeZoneDhRecebimento() {
		if (this.inf == null)
			return null;

		// The zone of dhRecbto is returned apart from getDhRecebimento, whose Date keeps only the
		// instant.
		return Timezone.getTimezone(this.inf.getDhRecbto());
	}

}
