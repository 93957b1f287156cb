/*
 * Adapts a batch-submission reply to the RetEnvi interface. The constructor keeps the whole reply
 * and caches its receipt block. The receipt getters, for the number and the average time, return
 * null when that block is absent, and the other getters read the top-level reply directly.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.TRetEnviNFe;

import java.util.Date;

public class ERetEnviNFe_2_00 implements RetEnvi{
	
	private final TRetEnviNFe ret;
	
	/**
	 * Receipt block captured once in the constructor, or null when the reply carries none, which
	 * both receipt getters check.
	 */
	private TRetEnviNFe.InfRec inf;
	
	public ERetEnviNFe_2_00(TRetEnviNFe ret) {
		this.ret = ret;
		this.inf = ret.getInfRec();
	}

	public Mensagem getCStat() {
		if (ret != null) {
			return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
		}
		return null;
	}

	public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
	}
	
	public String getVersaoSchema() {
		return ret.getVersao();
	}

	public String getXMotivo() {
		return ret.getXMotivo();
	}

	public UF getUf() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	public TIPO_AMBIENTE getTipoAmbiente() {
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
	}

	public Long getNumrRecibo() {
		if (inf == null) {
			return null;
		}
		// The receipt number is XML text, so digits such as "123456" become 123456L, and non-digit
		// text throws NumberFormatException.
		return Long.parseLong(inf.getNRec());
	}

	public Integer getTempoMedioSeg() {
		if (inf == null) {
			return null;
		}
		// Average time is text as well, so "3" gives 3.
		return Integer.parseInt(inf.getTMed());
	}

	public Date getDhRecebimento() {
		return ret.getDhRecbto().getTime();
	}

	@Override
	public String getTimeZoneDhRecebimento() {
		// The zone is taken from the same Calendar that getDhRecebimento turns into a Date.
		return Timezone.getTimezone(ret.getDhRecbto());
	}

}
