/*
 * Adapts a CT-e batch-submission response to the RetEnvi interface. The constructor keeps the root
 * response and its receipt block. Status, version, reason, state and environment come from the
 * root. Receipt number, average time and reception time come from the receipt block, and each
 * returns null when that block or the field is missing.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte2_00.RetEnviCteDocument;
import br.inf.portalfiscal.cte2_00.TRetEnviCTe;

import java.util.Date;

public class ERetEnviCTe implements RetEnvi {
	private final TRetEnviCTe ret;
	private TRetEnviCTe.InfRec inf;
	
	public ERetEnviCTe(RetEnviCteDocument retEnviCteDocument) {
		this.ret = retEnviCteDocument.getRetEnviCte();
		// The receipt block may be absent, so every receipt getter checks it for null first.
		this.inf = ret.getInfRec();
	}
	
	@Override
	public Mensagem getCStat() {
		// Unlike the other adapters, the message also carries the response's reason text.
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
		// The state and environment are looked up from the text form of their codes.
		return UF.fromCodigo(ret.getCUF().toString());
	}
	
	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().toString());
	}

	@Override
	public Long getNumrRecibo() {
		if (inf != null && inf.getNRec() != null)
			return Long.parseLong(inf.getNRec());
		return null;
	}

	@Override
	public Integer getTempoMedioSeg() {
		if (inf != null && inf.getTMed() != null)
			return inf.getTMed().intValue();
		return null;
	}

	@Override
	public Date getDhRecebimento() {
		if (inf != null && inf.getDhRecbto() != null)
			return inf.getDhRecbto().getTime();
		return null;
	}

	@Override
	public String getTimeZoneDhRecebimento() {
		if (inf == null || inf.getDhRecbto() == null)
			return null;
		// Returns only the offset of the reception time; getDhRecebimento() returns the instant.
		return Timezone.getTimezone(inf.getDhRecbto());
	}

}
