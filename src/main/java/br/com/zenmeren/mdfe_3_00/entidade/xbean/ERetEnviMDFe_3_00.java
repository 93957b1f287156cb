/*
 * Adapts an MDF-e 3.00 send reply to the RetEnvi interface. Header fields come from TRetEnviMDFe
 * and receipt fields from its infRec block. Codes become UF, TIPO_AMBIENTE and a Mensagem for the
 * MDFE model.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.TRetEnviMDFe;

import java.util.Date;

public class ERetEnviMDFe_3_00 implements RetEnvi {

	private final TRetEnviMDFe ret;
	/**
	 * Taken from the reply once; each receipt getter returns null when it is absent.
	 */
	private TRetEnviMDFe.InfRec inf;

	public ERetEnviMDFe_3_00(TRetEnviMDFe ret) {
		this.ret = ret;
		this.inf = ret.getInfRec();
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(this.ret.getCStat(), MODELO_ME.MDFE);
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
		return TIPO_AMBIENTE.fromValue(this.ret.getTpAmb().intValue());
	}

	@Override
	public Long getNumrRecibo() {
		if (this.inf == null)
			return null;
		
		// A non-numeric receipt number makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(this.inf.getNRec());
	}

	@Override
	public Integer getTempoMedioSeg() {
		if (this.inf == null)
			return null;
		
		return this.inf.getTMed().intValue();
	}

	@Override
	public Date getDhRecebimento() {
		if (this.inf == null)
			return null;
		
		// The date and getTimeZoneDhRecebimento's timezone text both come from the same dhRecbto
		// Calendar, so the two describe one instant.
		return this.inf.getDhRecbto().getTime();
	}

	@Override
	public String getTimeZoneDhRecebimento() {
		if (this.inf == null)
			return null;
		
		return Timezone.getTimezone(this.inf.getDhRecbto());
	}

}
