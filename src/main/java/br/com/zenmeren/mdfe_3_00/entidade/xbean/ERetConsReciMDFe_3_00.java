/*
 * Wraps a parsed MDF-e receipt query reply. Header fields are read from the XML on each call. The
 * protocol list is filled once in the constructor and holds an EProtMDFe_3_00 over the reply's
 * infProt.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe3_00.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TRetConsReciMDFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Reply to a receipt query. At most one protocol is taken from the reply.
 */
public class ERetConsReciMDFe_3_00 implements RetConsReci {

	private final TRetConsReciMDFe ret;
	private List<Prot> prots;
	private final RetConsReciMDFeDocument retDoc;

	public ERetConsReciMDFe_3_00(RetConsReciMDFeDocument retDoc) {
		this.prots = new ArrayList<>();
		this.retDoc = retDoc;
		this.ret = retDoc.getRetConsReciMDFe();
		// A reply without protMDFe, such as one still in processing, leaves the list empty.
		if (ret.getProtMDFe() != null) {
			this.prots.add(new EProtMDFe_3_00(ret.getProtMDFe().getInfProt()));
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
		// nRec is parsed as a Long on each call, so "123" gives 123L.
		return Long.parseLong(ret.getNRec());
	}

	@Override
	public Mensagem getCStat() {
		// The cStat code is resolved as an MDFe message.
		return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.MDFE);
	}

	@Override
	public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		// The UF is looked up by cUF's int code.
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public List<Prot> getProtList() {
		// The internal list itself is returned, so anything a caller adds to it shows up in later
		// calls.
		return this.prots;
	}

	@Override
	public XmlObject getXmlObject() {
		return this.retDoc;
	}
}
