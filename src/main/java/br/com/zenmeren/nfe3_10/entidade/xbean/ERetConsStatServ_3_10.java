/*
 * Wraps a version 3.10 service status reply and reads each value from its root element on call.
 * Status codes are always built for the NFE model.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_10.RetConsStatServDocument;
import br.inf.portalfiscal.nfe3_10.TRetConsStatServ;

import java.util.Date;

/**
 * Wraps a service status reply. Only the date and average-time getters guard against a null element.
 */
public class ERetConsStatServ_3_10 implements RetConsStatServ {

	/**
	 * Taken once from the document; assumed to be non-null by every getter except the two date
	 * getters.
	 */
	private TRetConsStatServ consStatServ;
	
	public ERetConsStatServ_3_10(RetConsStatServDocument consStatServDocument) {
		this.consStatServ = consStatServDocument.getRetConsStatServ();
	}

	@Override public Long getTempoMedio() {
		// Returns null when tMed is absent; throws NumberFormatException when it is not numeric.
		return consStatServ.getTMed() != null ? new Long(consStatServ.getTMed()) : null;
	}

	@Override public Mensagem getCStat() {
		return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.NFE);
	}

	@Override public UF getCUF() {
		return UF.fromCodigo(consStatServ.getCUF().intValue());
	}

	@Override public Date getDhRecbto() {
		// dhRecbto is parsed with the XML date parser; an absent value gives null.
		return consStatServ != null ? (consStatServ.getDhRecbto() != null ? Data.parseDataXml(consStatServ.getDhRecbto()) : null) : null;
	}

	@Override public Date getDhRetorno() {
		// dhRetorno is optional in the reply, so absence gives null rather than an error.
		return consStatServ != null ? (consStatServ.getDhRetorno() != null ? Data.parseDataXml(consStatServ.getDhRetorno()) : null) : null;
	}

	@Override public String getObservacoes() {
		return consStatServ.getXObs();
	}

	@Override public TIPO_AMBIENTE getTpAmb() {
		// Converts the numeric tpAmb to the enum through its int value.
		return TIPO_AMBIENTE.fromValue(consStatServ.getTpAmb().intValue());
	}

	@Override public String getVerAplic() {
		return consStatServ.getVerAplic();
	}

	@Override public String getXMotivo() {
		return consStatServ.getXMotivo();
	}
}
