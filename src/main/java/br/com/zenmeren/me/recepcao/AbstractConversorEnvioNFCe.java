/*
 * Narrows the NFe envio converter to the NFCe model, adding no pre-converters for 2.00 and 3.00
 * and leaving 3.10 and 4.00 to subclasses.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractConversorEnvioNFCe extends AbstractConversorEnvioNFe {

	protected AbstractConversorEnvioNFCe(Element xconv) {
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		// An empty list lets the parent's aggregate add nothing for this version.
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores3_00() {
		return Collections.emptyList();
	}

	@Override
	protected abstract List<PreConversor> getPreConversores3_10();

	@Override
	protected abstract List<PreConversor> getPreConversores4_00();

}
