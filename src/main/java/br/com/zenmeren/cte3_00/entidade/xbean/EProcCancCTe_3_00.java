/*
 * Wraps a procCancCTe result as a ProcCanc, reading the status, protocol number, receipt time and
 * environment from the infCanc element of its retCancCTe. It can be built from raw XML, from a
 * parsed document or from a bare TProcCancCTe. A bare TProcCancCTe is placed into a new document,
 * so getXmlProc always has a whole document to serialize. infCanc is resolved once in the
 * constructor, and each getter reads from it.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte1_04.TProcCancCTe;
import br.inf.portalfiscal.cte1_04.TRetCancCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcCancCTe_3_00 implements ProcCanc {

	private final TProcCancCTe tproc;
	private final ProcCancCTeDocument doc;
	private final TRetCancCTe.InfCanc infCanc;
    
    public EProcCancCTe_3_00(String xml) throws XmlException {
    	// Parses without a document-type option, and any XmlException goes to the caller.
    	this(ProcCancCTeDocument.Factory.parse(xml));
    }

    public EProcCancCTe_3_00(TProcCancCTe tproc) {
    	this.tproc = tproc;
    	this.doc = ProcCancCTeDocument.Factory.newInstance();
    	this.doc.setProcCancCTe(tproc);
    	this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }

    public EProcCancCTe_3_00(ProcCancCTeDocument doc) {
    	this.doc = doc;
    	this.tproc = this.doc.getProcCancCTe();
    	this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }
    
	@Override
	public ChaveAcesso getChNFe() {
		// Builds a new ChaveAcesso from the chCTe text on each call.
		return new ChaveAcesso(infCanc.getChCTe());
	}

	@Override
	public Mensagem getCStat() {
		if (infCanc != null) {
			return MensagemBuilder.mensagem(infCanc.getCStat(), MODELO_ME.CTE);
		}
		return null;
	}

	@Override
	public Date getDhRecbto() {
		// Returns null when dhRecbto is absent; otherwise it converts the Calendar to a Date.
		return infCanc.isSetDhRecbto() ? infCanc.getDhRecbto().getTime() : null;
	}

	@Override
	public Long getNProt() {
		// A null or empty nProt gives null. Other text is parsed as a long, so "123" gives 123L,
		// and non-numeric text throws NumberFormatException.
		return StringUtils.isNotEmpty(infCanc.getNProt()) ? Long.valueOf(Long.parseLong(infCanc.getNProt())) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		// The tpAmb enum is mapped through its int value with TIPO_AMBIENTE.fromValue.
		return TIPO_AMBIENTE.fromValue(infCanc.getTpAmb().intValue());
	}

	@Override
	public String getVerAplic() {
		return infCanc.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		return infCanc.getXMotivo();
	}

	@Override
	public String getXmlProc() {
		return XmlBeanUtil.xmlText(this.doc);
	}

}
