/*
 * Variant of the NFC-e numbering-control converter for messages that the non-printable recognizer
 * accepts. It inherits the parent's 4.00 pre-converters and keeps its own single instance.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel;

import org.dom4j.Element;

public class ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel extends ConversorEnvioNfceXmlOobjControleNumeracao {

	public ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel(Element xconv) {
		super(xconv);
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel.getInstance().reconhece(msg);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_OOBJ_CTRL;
	}

	/**
	 * Same pattern as the parent's, so -noimp names match whichever default is used.
	 */
	private static final String PADRAO_MSG_LOTE_OOBJ_CTRL = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-ctrl-[0-9]{1,15}(-noimp)?\\.xml";

	// padrao singleton - unica instancia
	private static ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel instance = null;

	/**
	 * Keeps a separate instance field from the parent but locks on the parent's class object, so
	 * it shares that lock with the parent's getInstance. Later xconv arguments are ignored.
	 */
	public static ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfceXmlOobjControleNumeracao.class) {
				if (instance == null)
					instance = new ConversorEnvioNfceXmlOobjControleNumeracaoNaoImprimivel(xconv);
			}
		}
		return instance;
	}
}
