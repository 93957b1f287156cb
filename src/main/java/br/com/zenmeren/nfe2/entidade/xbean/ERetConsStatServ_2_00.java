/*
 * Wraps a parsed service-status reply from the 2.00 binding and exposes its fields through
 * RetConsStatServ, turning raw XML values into project types such as Mensagem, UF, TIPO_AMBIENTE
 * and Date. The constructor pulls the inner status element out of the document once, and every
 * getter reads from that one element, so the getters can be called in any order.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe2_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_2_00 implements RetConsStatServ {

	/**
	 * Inner status element taken from the document; every getter reads this one object.
	 */
	private TRetConsStatServ consStatServ;

	public ERetConsStatServ_2_00(RetConsStatServDocument consStatServDocument) {
		consStatServ = consStatServDocument.getRetConsStatServ();
	}

	public Mensagem getCStat() {
		if (consStatServ != null) {
			// Builds the status Mensagem under the NFE model and returns null only when the
			// document held no inner element.
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.NFE);
		}
		return null;
	}

	public UF getCUF() {
		// The numeric state code is narrowed to int and then resolved through UF.fromCodigo.
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	public Date getDhRecbto() {
		// Calendar.getTime keeps the instant but drops the Calendar's own zone.
		return consStatServ.getDhRecbto().getTime();
	}

	public Date getDhRetorno() {
		return consStatServ.getDhRetorno().getTime();
	}

	public String getObservacoes() {
		return consStatServ.getXObs();
	}

	public TIPO_AMBIENTE getTpAmb() {
		return TIPO_AMBIENTE.fromValue(consStatServ.getTpAmb().intValue());
	}

	public String getVerAplic() {
		return consStatServ.getVerAplic();
	}

	public String getXMotivo() {
		return consStatServ.getXMotivo();
	}
	
	public Long getTempoMedio(){
		// Boxes the average time as-is, with no range check; an absent value gives null.
		return consStatServ.getTMed() != null ? new Long(consStatServ.getTMed()) : null;
	}

}
