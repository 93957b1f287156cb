/*
 * Wraps an NF-e number-voiding process record over a document and its proc element, and exposes
 * the fields of its return info block. setCStat lets callers rewrite the status code. getXmlProc
 * serializes the document, so such a change shows up in the output.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe.TProcInutNFe;
import br.inf.portalfiscal.nfe.TRetInutNFe;

import java.util.Date;

import org.apache.xmlbeans.XmlException;

public class EProcInutNFe_1_10 implements ProcInut {

	private TProcInutNFe tproc;
	private ProcInutNFeDocument doc;
	private TRetInutNFe.InfInut infInut;

	public EProcInutNFe_1_10(final String xml) throws XmlException {

		this(ProcInutNFeDocument.Factory.parse(xml));
	}

	public EProcInutNFe_1_10(final TProcInutNFe tproc) {

		super();

		this.tproc = tproc;
		this.doc = ProcInutNFeDocument.Factory.newInstance();
		this.doc.setProcInutNFe(this.tproc);
		// XmlBeans setters copy the given element into the document, so tproc is re-read from doc;
		// infInut then points inside doc and setCStat edits reach getXmlProc.
		this.tproc = this.doc.getProcInutNFe();

		this.infInut = this.tproc.getRetInutNFe().getInfInut();
	}

	public EProcInutNFe_1_10(final ProcInutNFeDocument doc) {

		this.doc = doc;
		this.tproc = this.doc.getProcInutNFe();

		this.infInut = this.tproc.getRetInutNFe().getInfInut();
	}

	@Override
	public Mensagem getCStat() {
		if (this.infInut != null) {
			return MensagemBuilder.mensagem(this.infInut.getCStat(), MODELO_ME.NFE);
		}

		return null;
	}

	@Override
	public void setCStat(final String cStat) {

		// Writes the raw code string into the return info; getCStat then builds its Mensagem from
		// the new code.
		this.infInut.setCStat(cStat);
	}

	@Override
	public Date getDhRecbto() {
		return (this.infInut.isSetDhRecbto() ? this.infInut.getDhRecbto().getTime() : null);
	}

	@Override
	public Long getNProt() {
		// An absent nProt returns null; present text is parsed as a long.
		return (this.infInut.isSetNProt() ? Long.valueOf(Long.parseLong(this.infInut.getNProt())) : null);
	}

	@Override
	public String getVerAplic() {
		return this.infInut.getVerAplic();
	}

	@Override
	public String getXMotivo() {
		return this.infInut.getXMotivo();
	}

	@Override
	public String getXmlProc() {
		return XmlBeanUtil.xmlText(this.doc);
	}

}
