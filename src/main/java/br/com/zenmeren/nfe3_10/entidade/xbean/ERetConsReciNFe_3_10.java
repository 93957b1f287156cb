/*
 * Wraps a version 3.10 reply to a receipt query. The constructor wraps each returned protocol in
 * EProtNFe_3_10 once, and the getters read status fields from the root element.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.TProtNFe;
import br.inf.portalfiscal.nfe3_10.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciNFe_3_10 implements RetConsReci {

	private final TRetConsReciNFe ret; 
	/**
	 * Stays null, not empty, when the reply has no protNFe entries, so callers must check for
	 * null.
	 */
	private List<Prot> protList; 
	private final RetConsReciNFeDocument retDoc;
	
	public ERetConsReciNFe_3_10(RetConsReciNFeDocument retDoc) {
		this.retDoc = retDoc;
		this.ret = retDoc.getRetConsReciNFe();
		
		//Preenche a Lista de Protocolos, se existir
		TProtNFe[] prots = ret.getProtNFeArray();
		// With zero protocols no list is created, which is why getProtList can return null.
		if(prots.length > 0){
			this.protList = new ArrayList<Prot>(prots.length);
			for(TProtNFe protNFe : prots)
				this.protList.add(new EProtNFe_3_10(protNFe.getInfProt()));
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
		// Throws NumberFormatException when nRec is absent or not numeric.
		return Long.parseLong(ret.getNRec());
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
	}

	@Override
	public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public List<Prot> getProtList() {
		return protList;
	}

	@Override
	public XmlObject getXmlObject() {
		// Returns the document passed to the constructor, not a copy.
		return retDoc;
	}
}
