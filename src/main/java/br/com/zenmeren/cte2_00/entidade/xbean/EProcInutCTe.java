/*
 * Reads a CT-e 2.00 procInutCTe record as a ProcInut and allows its status to be edited. Each
 * constructor ends with the document, its procInutCTe element and the return's infInut block. All
 * getters and setCStat work on infInut, while getXmlProc serialises the whole document. The string
 * constructor parses the input and then delegates to the document constructor.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte2_00.ProcInutCTeDocument;
import br.inf.portalfiscal.cte2_00.TProcInutCTe;
import br.inf.portalfiscal.cte2_00.TRetInutCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcInutCTe implements ProcInut {

	private TProcInutCTe tproc;
	private ProcInutCTeDocument doc;
	private TRetInutCTe.InfInut infInut;
	
	public EProcInutCTe(String xml) throws XmlException{
		this(ProcInutCTeDocument.Factory.parse(xml));
	}

	public EProcInutCTe(TProcInutCTe tproc) {
		super();
		this.tproc = tproc;
		this.doc = ProcInutCTeDocument.Factory.newInstance();
		doc.setProcInutCTe(tproc);
		// The element is read back from the document so that infInut belongs to the tree
		// getXmlProc serialises. Because of this, setCStat changes appear in the XML output.
		this.tproc = doc.getProcInutCTe();
		this.infInut = this.tproc.getRetInutCTe().getInfInut();
	}

	public EProcInutCTe(ProcInutCTeDocument doc) {
		super();
		this.doc = doc;
		this.tproc = doc.getProcInutCTe();
		this.infInut = tproc.getRetInutCTe().getInfInut();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#getCStat()
	 */
	@Override
	public Mensagem getCStat() {
		// Only the code is passed to MensagemBuilder, together with MODELO_ME.CTE.
		return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.CTE);
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#setCStat(java.lang.String)
	 */
	@Override
	public void setCStat(String cStat) {
		// Writes the code straight into the XML tree, so getCStat and getXmlProc show it
		// afterwards.
		infInut.setCStat(cStat);
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#getDhRecbto()
	 */
	@Override
	public Date getDhRecbto() {
		// A null dhRecbto yields null rather than failing on getTime.
		if(infInut.getDhRecbto() != null){
			return infInut.getDhRecbto().getTime();
		}else{
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#getNProt()
	 */
	@Override
	public Long getNProt() {
		// A missing or blank nProt yields null. Otherwise Long.parseLong parses it and throws on
		// non-numeric text.
		return StringUtils.isNotBlank(infInut.getNProt()) ? Long.parseLong(infInut.getNProt()) : null;
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#getVerAplic()
	 */
	@Override
	public String getVerAplic() {
		return infInut.getVerAplic();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#getXMotivo()
	 */
	@Override
	public String getXMotivo() {
		return infInut.getXMotivo();
	}

	/* (non-Javadoc)
	 * @see br.com.zenmeren.me.entidade.ProcInut#getXmlProc()
	 */
	@Override
	public String getXmlProc() {
		return XmlBeanUtil.xmlText(doc);
	}

}
