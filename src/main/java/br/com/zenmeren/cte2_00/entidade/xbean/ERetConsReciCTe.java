/*
 * Reads a CT-e 2.00 receipt-query return as a RetConsReci. The constructor wraps each protCTe in
 * an EProtCTe once, in document order. The other getters read the return element directly, and
 * getXmlObject hands back the original document.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte2_00.TProtCTe;
import br.inf.portalfiscal.cte2_00.TRetConsReciCTe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciCTe implements RetConsReci {

	private final TRetConsReciCTe ret;
	private List<Prot> protList;
	private final RetConsReciCTeDocument retDoc;
	
	public ERetConsReciCTe(RetConsReciCTeDocument retDoc){
		this.retDoc = retDoc;
		this.ret = retDoc.getRetConsReciCTe();
		
		TProtCTe[] prots = ret.getProtCTeArray();
		// protList is created only when at least one protCTe exists. When there are none,
		// getProtList returns null rather than an empty list.
		if(prots.length > 0){
			this.protList = new ArrayList<Prot>(prots.length);
			for(TProtCTe protCte : prots){
				protList.add(new EProtCTe(protCte.getInfProt()));
			}
		}
	}
	
	@Override
	public TIPO_AMBIENTE getAmbiente() {
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
	}

	@Override
	public Long getNumrRecibo() {
		// Long.parseLong throws if nRec is missing or not numeric.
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
		// The numeric cUF is mapped to a UF with UF.fromCodigo.
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public List<Prot> getProtList() {
		return protList;
	}

	@Override
	public XmlObject getXmlObject() {
		return retDoc;
	}

}
