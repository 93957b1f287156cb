/*
 * Wraps an NF-e inutilização processing record (procInutNFe, version 2.00) as a ProcInut, reading
 * status, receipt time, protocol, application version and reason from its infInut block. Like the
 * cancellation wrapper, it accepts XML text, the element or the document, and getXmlProc
 * serializes the held document. setCStat writes into that same infInut, so a changed status
 * appears in the serialized XML.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe2_00.TProcInutNFe;
import br.inf.portalfiscal.nfe2_00.TRetInutNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcInutNFe_2_00 implements ProcInut {

	private TProcInutNFe tproc;
	private ProcInutNFeDocument doc;
	private TRetInutNFe.InfInut infInut;

	public EProcInutNFe_2_00(final String xml) throws XmlException {
		this(ProcInutNFeDocument.Factory.parse(xml));
	}

	public EProcInutNFe_2_00(final TProcInutNFe tproc) {
		this.tproc = tproc;

		doc = ProcInutNFeDocument.Factory.newInstance();
		doc.setProcInutNFe(tproc);
		// XMLBeans copies the element on set, so tproc is re-read from the document; infInut then
		// belongs to doc's tree, and setCStat edits reach getXmlProc.
		this.tproc = doc.getProcInutNFe();

		infInut = this.tproc.getRetInutNFe().getInfInut();
	}

	public EProcInutNFe_2_00(final ProcInutNFeDocument doc) {
		this.doc = doc;
		tproc = doc.getProcInutNFe();

		infInut = tproc.getRetInutNFe().getInfInut();
	}

	@Override
	public Mensagem getCStat() {
		if (infInut != null) {
			return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.NFE);
		}
		else {
			return null;
		}
	}

	@Override
	public void setCStat(String cStat) {
		infInut.setCStat(cStat);
	}

	@Override
	public Date getDhRecbto() {
		if (infInut.getDhRecbto() != null) {
			return infInut.getDhRecbto().getTime();
		}
		else {
			return null;
		}
	}

	@Override
	public Long getNProt() {
		// A blank or missing nProt gives null instead of a parse error; otherwise a non-numeric
		// value throws NumberFormatException.
		if (StringUtils.isNotBlank(infInut.getNProt())) {
			return Long.parseLong(infInut.getNProt());
		}
		else {
			return null;
		}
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
