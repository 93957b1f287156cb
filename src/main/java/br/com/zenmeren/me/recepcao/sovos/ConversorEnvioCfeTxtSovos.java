/*
 * Converts Sovos TXT sale messages into CFe envelopes. Recognition goes to an injected
 * ReconhecedorMensagemCrua, by default the Sovos CFe send recognizer, while the ERP version and
 * the originator come from SovosUtil. Only layout 0.08 has a conversion chain; versions 0.06 and
 * 0.07 return empty lists.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_08;
import br.com.zenmeren.me.recepcao.sat.AbstractConversorEnvioCFe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioCfeTxtSovos extends AbstractConversorEnvioCFe {

	private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

	public ConversorEnvioCfeTxtSovos() {
		this(ReconhecedorTxtSovos.reconhecedorEnvioCfeTxtSovos());
	}

	public ConversorEnvioCfeTxtSovos(final Element xconv) {
		this(xconv, ReconhecedorTxtSovos.reconhecedorEnvioCfeTxtSovos());
	}

	public ConversorEnvioCfeTxtSovos(final ReconhecedorMensagemCrua reconhecedor) {
		// Builds the converter with no configuration element and only the given recognizer.
		this(null, reconhecedor);
	}

	public ConversorEnvioCfeTxtSovos(final Element xconv, final ReconhecedorMensagemCrua reconhecedor) {
		super(xconv);
		this.reconhecedorMensagemCrua = reconhecedor;
	}

	/**
	 * Same pattern as ConversorEnvioNfceTxtSovos: a name such as "nfce-sovos-12-345.txt" matches,
	 * with each number being 1 to 15 digits.
	 */
	@Override
	public String getPadraoEntradaDefault() {
		return "nfce-sovos-[0-9]{1,15}-[0-9]{1,15}\\.txt";
	}

	@Override
	public boolean reconhece(final EMensagemCrua msg) {
		return reconhecedorMensagemCrua.reconhece(msg);
	}

	@Override
	protected String getVersaoInformadaErp(final EMensagemCrua emsg) {
		return SovosUtil.getVersaoInformadaErp(emsg);
	}

	@Override
	public String identificarOriginador(final EMensagemCrua msg) {
		return SovosUtil.identificarOriginador(msg);
	}

	@Deprecated
	@Override
	protected List<PreConversor> getPreConversoresV0_06() {
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversoresV0_07() {
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversoresV0_08() {
		// The list is built in conversion order: Sovos TXT to Oobj XML, whose output format
		// NFE_XML_OOBJ is what the second step, Oobj XML to CFe 0.08, takes as input.
		List<PreConversor> listPreConv = new ArrayList<PreConversor>();
		listPreConv.add(new PreConversorEnvioCfeV008TxtSovosToNfceXmlOobjV400());
		listPreConv.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_08());
		return listPreConv;
	}

}
