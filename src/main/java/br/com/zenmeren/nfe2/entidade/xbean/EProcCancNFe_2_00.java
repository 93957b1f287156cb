/*
 * Wraps an NF-e cancellation processing record (procCancNFe, version 2.00) as a ProcCanc, built
 * from XML text, from the bean element or from its document. Each constructor leaves doc holding
 * the full document, which getXmlProc serializes, and sets infCanc to the cancellation result that
 * every other getter reads. Optional elements are tested with isSet before conversion, so an
 * absent key, receipt time or protocol number yields null.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe2_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe2_00.TProcCancNFe;
import br.inf.portalfiscal.nfe2_00.TRetCancNFe;

import java.util.Date;

import org.apache.xmlbeans.XmlException;

public class EProcCancNFe_2_00 implements ProcCanc {

    private final TProcCancNFe tproc;
	private final ProcCancNFeDocument doc;
	private final TRetCancNFe.InfCanc infCanc;

	public EProcCancNFe_2_00(final String xml) throws XmlException {
		// Parsing failures surface as XmlException from the XMLBeans factory; the parsed document
		// then goes through the document constructor.
		this(ProcCancNFeDocument.Factory.parse(xml));
	}

	public EProcCancNFe_2_00(final TProcCancNFe tproc) {
		this.tproc = tproc;

		// A fresh document is created so getXmlProc can serialize the record even when only the
		// element was supplied.
		doc = ProcCancNFeDocument.Factory.newInstance();
		doc.setProcCancNFe(tproc);

		infCanc = tproc.getRetCancNFe().getInfCanc();
	}

	public EProcCancNFe_2_00(final ProcCancNFeDocument doc) {
		this.doc = doc;
		this.tproc = doc.getProcCancNFe();

		infCanc = tproc.getRetCancNFe().getInfCanc();
	}

	@Override
	public ChaveAcesso getChNFe() {
		return infCanc.isSetChNFe() ? new ChaveAcesso(infCanc.getChNFe()) : null;
	}

	@Override
	public Mensagem getCStat() {
		if (infCanc != null) {
			return MensagemBuilder.mensagem(infCanc.getCStat(), MODELO_ME.NFE);
		} else {
			return null;
		}
	}

	@Override
    public Date getDhRecbto() {
		return infCanc.isSetDhRecbto() ? infCanc.getDhRecbto().getTime() : null;
	}

	@Override
    public Long getNProt() {
		return infCanc.isSetNProt() ? Long.parseLong(infCanc.getNProt()) : null;
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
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
		return XmlBeanUtil.xmlText(doc);
	}
}
