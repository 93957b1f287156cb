/*
 * Wraps a receipt-query reply document. The constructor takes the top-level reply and wraps each
 * protocol element in an EProtNFe_3_00, in document order. The other getters convert top-level
 * fields, and getXmlObject hands back the original document unchanged.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.TProtNFe;
import br.inf.portalfiscal.nfe3_00.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciNFe_3_00 implements RetConsReci {

	private final TRetConsReciNFe ret;
	
	/**
	 * Stays null when the reply has no protocol elements, so callers get null rather than an empty
	 * list.
	 */
	private List<Prot> protList;
	
	private final RetConsReciNFeDocument retDoc;
	
	public ERetConsReciNFe_3_00(RetConsReciNFeDocument retDoc) {
		this.retDoc = retDoc;
		ret = retDoc.getRetConsReciNFe();
		
		TProtNFe[] prots = ret.getProtNFeArray();
		
		// The list is created only for a non-empty array, so two protocol elements give a list of
		// size 2.
		if (prots.length > 0) {
			protList = new ArrayList<Prot>(prots.length);
			for (TProtNFe protNFe : prots) {
				protList.add(new EProtNFe_3_00(protNFe.getInfProt()));
			}
		}
	}

	public TIPO_AMBIENTE getAmbiente() {
		return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
	}

	public String getVersaoAplicativoSefaz() {
		return ret.getVerAplic();
	}

	public Long getNumrRecibo() {
		// Receipt number text is parsed to a Long, and non-numeric text throws
		// NumberFormatException.
		return Long.parseLong(ret.getNRec());
	}

	public Mensagem getCStat() {
		if (ret != null) {
			return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
		}
		return null;
	}

	public String getXMotivo() {
		return ret.getXMotivo();
	}

	public UF getUf() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	public List<Prot> getProtList() {
		return protList;
	}

	@Override
	public XmlObject getXmlObject() {
		return retDoc;
	}
	
}
