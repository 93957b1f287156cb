/*
 * Wraps a processed ProcInut document from the 3.00 binding. All three constructors end with the
 * same state: the document, its proc element and that element's result info block. Getters read
 * the info block, and setCStat writes into it. getXmlProc serializes the whole document, so a
 * status set through setCStat appears in the returned text.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe3_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe3_00.TProcInutNFe;
import br.inf.portalfiscal.nfe3_00.TRetInutNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcInutNFe_3_00 implements ProcInut {

	private TProcInutNFe tproc;
	
	private ProcInutNFeDocument doc;
	
	private TRetInutNFe.InfInut infInut;
	
	public EProcInutNFe_3_00(String xml) throws XmlException {
		// Parse errors from the factory surface as XmlException.
		this(ProcInutNFeDocument.Factory.parse(xml));
	}
	
	public EProcInutNFe_3_00(TProcInutNFe tproc) {
		this.tproc = tproc;
		this.doc = ProcInutNFeDocument.Factory.newInstance();
		this.doc.setProcInutNFe(tproc);
		// Re-read from the document so the field points at the element the document holds and
		// serializes, not at the object passed in.
		this.tproc = this.doc.getProcInutNFe();
		// Info block shared by every getter and by setCStat.
		this.infInut = this.tproc.getRetInutNFe().getInfInut();
	}
	
	public EProcInutNFe_3_00(ProcInutNFeDocument doc) {
		this.doc = doc;
		this.tproc = doc.getProcInutNFe();
		this.infInut = tproc.getRetInutNFe().getInfInut();
	}
	
	public Mensagem getCStat() {
		if (this.infInut != null) {
			return MensagemBuilder.mensagem(this.infInut.getCStat(), MODELO_ME.NFE);
		}
		return null;
	}
	
	public void setCStat(String cStat) {
		this.infInut.setCStat(cStat);
	}

	public Date getDhRecbto() {
		// Timestamp text is parsed by Data.parseDataXml, and the result is null when either the
		// block or the value is missing.
		return (this.infInut != null && this.infInut.getDhRecbto() != null) ? Data.parseDataXml(this.infInut.getDhRecbto()) : null;
	}
	
	public Long getNProt() {
		// A blank or absent protocol number gives null instead of a parse error, and digits such
		// as "42" become 42L.
		if (StringUtils.isNotBlank(this.infInut.getNProt())) {
			return Long.parseLong(this.infInut.getNProt());
		}
		return null;
	}
	
	public String getVerAplic() {
		return this.infInut.getVerAplic();
	}
	
	public String getXMotivo() {
		return this.infInut.getXMotivo();
	}
	
	public String getXmlProc() {
		// Serializes the whole document, including any status written through setCStat.
		return XmlBeanUtil.xmlText(this.doc);
	}
	
}
