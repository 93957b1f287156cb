/*
 * Reads a CT-e cancellation process record, built on the cte1_04 schema types, as a ProcCanc.
 * Every constructor ends with three final fields set: the document, its procCancCTe element and
 * the return's infCanc block. The getters read infCanc, and getXmlProc serialises the whole
 * document. The string constructor parses the input. The TProcCancCTe constructor places the
 * element in a new document.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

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

public class EProcCancCTe_2_00 implements ProcCanc {

	private final TProcCancCTe tproc;
	private final ProcCancCTeDocument doc;
	private final TRetCancCTe.InfCanc infCanc;
	
	public EProcCancCTe_2_00(String xml) throws XmlException{
		this(ProcCancCTeDocument.Factory.parse(xml));
	}

	public EProcCancCTe_2_00(TProcCancCTe tproc) {
		super();
		this.tproc = tproc;
		this.doc = ProcCancCTeDocument.Factory.newInstance();
		// Putting the element under a new document gives getXmlProc a document root to serialise.
		doc.setProcCancCTe(tproc);
		// infCanc is looked up once here. getCStat checks it for null, but the other getters use
		// it without a check.
		this.infCanc = tproc.getRetCancCTe().getInfCanc();
	}

	public EProcCancCTe_2_00(ProcCancCTeDocument doc) {
		super();
		this.doc = doc;
		this.tproc = doc.getProcCancCTe();
		this.infCanc = tproc.getRetCancCTe().getInfCanc();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getChNFe()
	 */
	@Override
	public ChaveAcesso getChNFe() {
		// The access key is built from the chCTe value of the cancellation return.
		return new ChaveAcesso(infCanc.getChCTe());
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getCStat()
	 */
	@Override
	public Mensagem getCStat() {
		if(infCanc!=null){
			return MensagemBuilder.mensagem(infCanc.getCStat(), MODELO_ME.CTE);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getDhRecbto()
	 */
	@Override
	public Date getDhRecbto() {
		// Returns null when dhRecbto is absent; otherwise converts the Calendar to a Date.
		return infCanc.isSetDhRecbto() ? infCanc.getDhRecbto().getTime() : null;
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getNProt()
	 */
	@Override
	public Long getNProt() {
		// A missing or empty nProt yields null. Any other text goes to Long.parseLong, which
		// throws NumberFormatException if the text is not numeric.
		return StringUtils.isNotEmpty(infCanc.getNProt()) ? Long.parseLong(infCanc.getNProt()) : null;
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getTpAmb()
	 */
	@Override
	public TIPO_AMBIENTE getTpAmb() {
		return TIPO_AMBIENTE.fromValue(infCanc.getTpAmb().intValue());
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getVerAplic()
	 */
	@Override
	public String getVerAplic() {
		return infCanc.getVerAplic();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getXMotivo()
	 */
	@Override
	public String getXMotivo() {
		return infCanc.getXMotivo();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcCanc#getXmlProc()
	 */
	@Override
	public String getXmlProc() {
		// Serialises the whole document, root element included.
		return XmlBeanUtil.xmlText(doc);
	}

}
