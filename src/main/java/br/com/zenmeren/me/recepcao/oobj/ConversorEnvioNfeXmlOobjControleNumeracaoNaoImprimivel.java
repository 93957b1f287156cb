/*
 * Variant of the NF-e numbering-control converter for messages that the non-printable recognizer
 * accepts. It reuses the parent's 4.00 pre-converters and keeps its own lazily created single
 * instance.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel;

import org.dom4j.Element;

public class ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel extends ConversorEnvioNfeXmlOobjControleNumeracao {

	public ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel(Element xconv) {
		super(xconv);
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel.getInstance().reconhece(msg);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_OOBJ_CTRL;
	}

	/**
	 * Identical to the parent pattern, so it also accepts names without -noimp.
	 */
	private static final String PADRAO_MSG_LOTE_OOBJ_CTRL = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-ctrl-[0-9]{1,15}(-noimp)?\\.xml";

	// padrao singleton - unica instancia
	private static ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel instance = null;

	/**
	 * Locks on its own class and fills its own instance field. The xconv of calls after the first
	 * is ignored.
	 */
	public static ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel.class) {
				if (instance == null)
					instance = new ConversorEnvioNfeXmlOobjControleNumeracaoNaoImprimivel(xconv);
			}
		}
		return instance;
	}
}
