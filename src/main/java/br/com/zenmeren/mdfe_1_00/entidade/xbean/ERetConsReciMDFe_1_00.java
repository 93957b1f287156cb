/*
 * Wraps a parsed MDF-e receipt query return and reads most fields directly from the
 * TRetConsReciMDFe on each call. The protocol, when present, is wrapped once in the constructor,
 * so getProtList returns the same list on every call.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe.TRetConsReciMDFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Receipt consultation return; the protocol list holds at most one entry.
 */
public class ERetConsReciMDFe_1_00 implements RetConsReci {

	private final TRetConsReciMDFe ret;
	/**
	 * Starts empty, so getProtList never returns null; an empty list means no protocol was
	 * returned.
	 */
	private List<Prot> prots = new ArrayList<>();
	private final RetConsReciMDFeDocument retDoc;

	public ERetConsReciMDFe_1_00(RetConsReciMDFeDocument retDoc) {
		this.retDoc = retDoc;
		this.ret = retDoc.getRetConsReciMDFe();
		// protMDFe is absent while the batch is processing or when it is rejected.
		if (ret.getProtMDFe() != null) {
			this.prots.add(new EProtMDFe_1_00(ret.getProtMDFe().getInfProt()));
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
		// nRec is parsed on each call, and a non-numeric value throws NumberFormatException.
		return Long.parseLong(ret.getNRec());
	}

	@Override
	public Mensagem getCStat() {
		return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.MDFE);
	}

	@Override
	public String getXMotivo() {
		return ret.getXMotivo();
	}

	@Override
	public UF getUf() {
		// The UF is looked up by the numeric cUF value, unlike ERetConsMDFeNaoEnc, which passes
		// its string form.
		return UF.fromCodigo(ret.getCUF().intValue());
	}

	@Override
	public List<Prot> getProtList() {
		return prots;
	}

	@Override
	public XmlObject getXmlObject() {
		// Returns the whole document rather than the inner retConsReciMDFe element.
		return retDoc;
	}

}
