/*
 * Adapts a CT-e 3.00 submission response to RetEnvi. The constructor caches the infRec receipt
 * block. The receipt number, average time, receipt timestamp and its timezone return null when
 * that block or field is absent, while the other getters read top-level fields directly.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte3_00.RetEnviCteDocument;
import br.inf.portalfiscal.cte3_00.TRetEnviCTe;

import java.util.Date;

public class ERetEnviCTe_3_00 implements RetEnvi {

	private final TRetEnviCTe ret;
	private TRetEnviCTe.InfRec inf;

	public ERetEnviCTe_3_00(RetEnviCteDocument retEnviCteDocument) {
		this.ret = retEnviCteDocument.getRetEnviCte();
		inf = this.ret.getInfRec();
	}

	@Override
	public Mensagem getCStat() {
		// The message is built from both the code and the reason text returned in the response.
		return MensagemBuilder.mensagem(ret.getCStat(), ret.getXMotivo(), MODELO_ME.CTE);
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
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
		// The code is passed as text to the String overload of UF.fromCodigo.
		return UF.fromCodigo(ret.getCUF().toString());
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		// tpAmb is likewise converted to text for the String overload of fromValue.
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().toString());
	}

	@Override
	public Long getNumrRecibo() {
		if(inf != null && inf.getNRec() != null) {
			// Long.parseLong throws NumberFormatException if nRec is present but not numeric.
			return Long.parseLong(inf.getNRec());
		}
		return null;
	}

	@Override
	public Integer getTempoMedioSeg() {
		if(inf != null && inf.getTMed() != null) {
			return inf.getTMed().intValue();
		}
		return null;
	}

	@Override
	public Date getDhRecebimento() {
		if(inf != null && inf.getDhRecbto() != null) {
			return Data.asDate(inf.getDhRecbto());
		}
		return null;
	}

	@Override
	public String getTimeZoneDhRecebimento() {

		// Uses the same guard as getDhRecebimento, so the date and its timezone are either both
		// present or both null.
		if(inf == null || inf.getDhRecbto() == null) return null;

		return Timezone.getTimezone(inf.getDhRecbto());
	}

}
