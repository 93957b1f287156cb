/*
 * Wraps the NF-e receipt-query response and exposes its header fields. Each protNFe entry becomes
 * a protocol view, and the list is built once in the constructor in document order.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.xmlbeans.XmlObject;

public class ERetConsReciNFe_1_10 implements RetConsReci {

	private final TRetConsReciNFe ret;
	private List<Prot> protList;
	private final RetConsReciNFeDocument retDoc;

	public ERetConsReciNFe_1_10(final RetConsReciNFeDocument retDoc) {

		super();

		this.retDoc = retDoc;
		this.ret = this.retDoc.getRetConsReciNFe();

		// isNotEmpty is false for a null or empty array, so with no protNFe entries protList stays
		// null and getProtList returns null, not an empty list.
		if (ArrayUtils.isNotEmpty(this.ret.getProtNFeArray())) {

			this.protList = new ArrayList<Prot>();

			for (TProtNFe protNFe : this.ret.getProtNFeArray()) {

				// Each wrapper holds the infProt element itself, so edits made through it change
				// the response document.
				this.protList.add(new EProtNFe_1_10(protNFe.getInfProt()));
			}
		}
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {

		return XmlBeanUtil.getAmbiente(this.ret.getTpAmb());
	}

	@Override
	public String getVersaoAplicativoSefaz() {

		return this.ret.getVerAplic();
	}

	@Override
	public Long getNumrRecibo() {

		// nRec is parsed as a long, and a missing value makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(this.ret.getNRec());
	}

	@Override
	public Mensagem getCStat() {
		if (this.ret != null) {
			return MensagemBuilder.mensagem(this.ret.getCStat(), MODELO_ME.NFE);
		}

		return null;
	}

	@Override
	public String getXMotivo() {

		return this.ret.getXMotivo();
	}

	@Override
	public UF getUf() {

		// cUF is turned into its decimal string, e.g. 35 becomes "35", before the state lookup.
		return UF.fromCodigo(this.ret.getCUF().toString());
	}

	@Override
	public List<Prot> getProtList() {

		return this.protList;
	}

	@Override
	public XmlObject getXmlObject() {

		// Returns the whole response document, not just the retConsReciNFe element.
		return this.retDoc;
	}
}
