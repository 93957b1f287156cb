/*
 * Wraps a parsed service-status reply from the 3.00 binding behind RetConsStatServ and converts
 * raw XML values into Mensagem, UF, TIPO_AMBIENTE and Date. The constructor pulls the inner status
 * element out of the document once, and every getter reads that single element. The reception time
 * is parsed from text through Data, while the return time is converted from a Calendar.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_3_00 implements RetConsStatServ {

	/**
	 * Inner status element taken from the document, shared by every getter.
	 */
	private TRetConsStatServ consStatServ;

	public ERetConsStatServ_3_00(RetConsStatServDocument consStatServDocument) {
		consStatServ = consStatServDocument.getRetConsStatServ();
	}

	public Mensagem getCStat() {
		if (consStatServ != null) {
			// Builds the status Mensagem under NFE and returns null only when the document held no
			// inner element.
			return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.NFE);
		}
		return null;
	}

	public UF getCUF() {
		// The numeric state code is narrowed to int and resolved through UF.fromCodigo.
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	public Date getDhRecbto() {
		// Reception time is parsed by Data.parseDataXml, giving null when either the element or
		// its value is missing.
		return consStatServ != null && consStatServ.getDhRecbto() != null ? Data.parseDataXml(consStatServ.getDhRecbto()) : null;
	}

	public Date getDhRetorno() {
		// Calendar.getTime keeps the instant and drops the Calendar's zone.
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
		// Boxes the average time unchanged; a missing value gives null.
		return consStatServ.getTMed() != null ? new Long(consStatServ.getTMed()) : null;
	}

}
