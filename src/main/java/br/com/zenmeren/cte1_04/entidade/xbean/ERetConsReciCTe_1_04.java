/*
 * Wraps a CT-e 1.04 batch-receipt query response document behind the RetConsReci interface. The
 * constructor builds a Prot adapter for each protocol in the response once, in document order, and
 * the getters read the remaining fields straight from the inner response element.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte1_04.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte1_04.TProtCTe;
import br.inf.portalfiscal.cte1_04.TRetConsReciCTe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciCTe_1_04 implements RetConsReci {

	private final TRetConsReciCTe ret;
	/**
	 * Stays null, not empty, when the response carries no protocols.
	 */
	private List<Prot> protList;
	private final RetConsReciCTeDocument retDoc;

	public ERetConsReciCTe_1_04(RetConsReciCTeDocument retDoc) {
		this.retDoc = retDoc;
		this.ret = retDoc.getRetConsReciCTe();
		TProtCTe[] prots = ret.getProtCTeArray();
		if (prots.length > 0) {
			protList = new ArrayList<Prot>(prots.length);
			for (TProtCTe protCTe : prots) {
				protList.add(new EProtCTe_1_04(protCTe.getInfProt()));
			}
		}
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return TIPO_AMBIENTE.fromValue(Integer.valueOf(ret.getTpAmb().intValue()));
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
	}

	@Override
	public Long getNumrRecibo() {
		// nRec must be a digit string; parseLong throws NumberFormatException when it is absent or
		// not numeric.
		return Long.parseLong(ret.getNRec());
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.CTE);
	}

	@Override
	public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		// The numeric cUF code is mapped to a UF through UF.fromCodigo.
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public List<Prot> getProtList() {
		return protList;
	}

	@Override
	public XmlObject getXmlObject() {
		// Returns the whole document, not just the inner response element.
		return retDoc;
	}

}
