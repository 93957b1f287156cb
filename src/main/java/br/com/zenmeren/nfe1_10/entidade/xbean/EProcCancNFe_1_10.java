/*
 * Wraps an NF-e cancellation process record, keeping both the typed proc element and a document
 * around it so the XML can be serialized again. The string constructor parses into a document and
 * delegates. The element constructor builds a new document around the element, and the document
 * constructor reads the element out. Getters read from the cancellation info block and return null
 * for optional fields that are absent.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe.TProcCancNFe;
import br.inf.portalfiscal.nfe.TRetCancNFe;

import java.util.Date;

import org.apache.xmlbeans.XmlException;

public class EProcCancNFe_1_10 implements ProcCanc {

	private final TProcCancNFe tproc;
	private final ProcCancNFeDocument doc;
	private final TRetCancNFe.InfCanc infCanc;

	public EProcCancNFe_1_10(final String xml) throws XmlException {

		this(ProcCancNFeDocument.Factory.parse(xml));
	}

	public EProcCancNFe_1_10(final TProcCancNFe tproc) {

		super();

		this.tproc = tproc;
		this.doc = ProcCancNFeDocument.Factory.newInstance();
		this.doc.setProcCancNFe(this.tproc);

		this.infCanc = this.tproc.getRetCancNFe().getInfCanc();
	}

	public EProcCancNFe_1_10(final ProcCancNFeDocument doc) {

		super();

		this.doc = doc;
		this.tproc = this.doc.getProcCancNFe();

		this.infCanc = this.tproc.getRetCancNFe().getInfCanc();
	}

	@Override
	public ChaveAcesso getChNFe() {

		// Optional fields are tested with isSet before reading, so an absent chNFe, dhRecbto or
		// nProt yields null instead of a default value.
		return (this.infCanc.isSetChNFe() ? new ChaveAcesso(this.infCanc.getChNFe()) : null);
	}

	@Override
	public Mensagem getCStat() {
		if (this.infCanc != null) {
			return MensagemBuilder.mensagem(this.infCanc.getCStat(), MODELO_ME.NFE);
		}

		return null;
	}

	@Override
	public Date getDhRecbto() {
		return (this.infCanc.isSetDhRecbto() ? this.infCanc.getDhRecbto().getTime() : null);
	}

	@Override
	public Long getNProt() {
		// nProt is stored as text and parsed, so a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		return (this.infCanc.isSetNProt() ? Long.valueOf(Long.parseLong(this.infCanc.getNProt())) : null);
	}

	@Override
	public TIPO_AMBIENTE getTpAmb() {
		return XmlBeanUtil.getAmbiente(this.infCanc.getTpAmb());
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
		// Serializes doc, the wrapper document, so the output includes the procCancNFe root
		// element.
		return XmlBeanUtil.xmlText(this.doc);
	}

}
