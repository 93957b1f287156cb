/*
 * Wraps a CT-e cancellation process document, built from cte1_04 schema classes, as ProcCanc. All
 * three constructors end with the same state. XML text is parsed into a document, a bare
 * TProcCancCTe is placed in a fresh document, or a given document is used as is. In each case
 * infCanc comes from the cancellation response, getters read it, and getXmlProc serializes the
 * held document.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte1_04.TProcCancCTe;
import br.inf.portalfiscal.cte1_04.TRetCancCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcCancCte_4_00 implements ProcCanc{
	
	private final TProcCancCTe				tproc;
	private final ProcCancCTeDocument		doc;
	private final TRetCancCTe.InfCanc		infCanc;

	public EProcCancCte_4_00(String xml) throws XmlException {
		// XmlException from malformed text propagates to the caller.
		this(ProcCancCTeDocument.Factory.parse(xml));
	}
	
	public EProcCancCte_4_00(TProcCancCTe tproc){
		 this.tproc      = tproc;
		 // A new document is created so that getXmlProc can serialize a complete document root
		 // even when only the element was supplied.
		 this.doc        = ProcCancCTeDocument.Factory.newInstance();
		 this.doc.setProcCancCTe(tproc);
		 this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }
	
	public EProcCancCte_4_00(ProcCancCTeDocument doc) {
		this.doc        = doc;
		this.tproc      = doc.getProcCancCTe();
		this.infCanc = tproc.getRetCancCTe().getInfCanc();
	}

	@Override
	public ChaveAcesso getChNFe() {
		// Builds a new ChaveAcesso from the chCTe value on every call.
		return new ChaveAcesso(this.infCanc.getChCTe());
	}

	@Override
	public Mensagem getCStat() {
		// Only this getter tolerates a null infCanc; the others dereference it and would throw
		// NullPointerException.
		return this.infCanc == null ? null : MensagemBuilder.mensagem(this.infCanc.getCStat(), MODELO_ME.CTE);
	}

	@Override
	public Date getDhRecbto() { 
		// A missing dhRecbto yields null; otherwise the Calendar is converted with getTime().
		return this.infCanc.isSetDhRecbto() ? this.infCanc.getDhRecbto().getTime() : null; 
	}

	@Override
	public Long getNProt() {
		// A null or empty nProt yields null; a non-numeric one throws NumberFormatException.
		return StringUtils.isNotEmpty(this.infCanc.getNProt()) ? Long.valueOf(Long.parseLong(this.infCanc.getNProt())) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		return TIPO_AMBIENTE.fromValue(this.infCanc.getTpAmb().intValue());
	}

	@Override
	public String getVerAplic() {
		return this.infCanc.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		return this.infCanc.getXMotivo();
	}

	@Override
	public String getXmlProc() {
		return XmlBeanUtil.xmlText(doc);
	}

}
