/*
 * Wraps a version 3.10 processed inutilization document and reads its status fields from the
 * infInut element inside retInutNFe. It can be built from XML text, from a bare element, or from a
 * parsed document. setCStat writes into the same tree that getXmlProc serializes, so a status
 * change shows up in the returned XML.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe3_10.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_10.TProcInutNFe;
import br.inf.portalfiscal.nfe3_10.TRetInutNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcInutNFe_3_10 implements ProcInut {
	
	private TProcInutNFe tproc;
	private ProcInutNFeDocument doc;
	/**
	 * Shared by all getters; setCStat writes through it into doc.
	 */
	private TRetInutNFe.InfInut infInut;
	
	public EProcInutNFe_3_10(String xml) throws XmlException {
		// A malformed string surfaces as XmlException from the parser.
		this(ProcInutNFeDocument.Factory.parse(xml));
	}

	public EProcInutNFe_3_10(TProcInutNFe tproc) {
		this.tproc = tproc;
		this.doc = ProcInutNFeDocument.Factory.newInstance();
		this.doc.setProcInutNFe(tproc);
		// XMLBeans setters store a copy, so the field is re-read from the document; without this,
		// changes made through infInut would not reach getXmlProc.
		this.tproc = this.doc.getProcInutNFe();
		this.infInut = this.tproc.getRetInutNFe().getInfInut();
	}

	public EProcInutNFe_3_10(ProcInutNFeDocument doc) {
		this.doc = doc;
		this.tproc = doc.getProcInutNFe();
		this.infInut = tproc.getRetInutNFe().getInfInut();
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.NFE);
	}

	@Override
	public void setCStat(String cStat) {
		infInut.setCStat(cStat);
	}

	@Override
	public Date getDhRecbto() {
		// This is the only getter that tolerates a null infInut; the others dereference it
		// directly.
		return infInut == null ? null : (infInut.getDhRecbto() == null ? null : Data.parseDataXml(infInut.getDhRecbto()));
	}

	@Override
	public Long getNProt() {
		// A blank or absent nProt gives null rather than a parse failure.
		if(StringUtils.isNotBlank(infInut.getNProt()))
			return Long.parseLong(infInut.getNProt());
		return null;
	}

	@Override
	public String getVerAplic() {
		return infInut.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		return infInut.getXMotivo();
	}

	@Override
	public String getXmlProc() {
		return XmlBeanUtil.xmlText(doc);
	}
}
