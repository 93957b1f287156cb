/*
 * Variant of the NFC-e submission converter that differs only in recognition: it uses the
 * non-printable NFC-e recognizer. It keeps the same input pattern, model, version logic and
 * pre-converter chains, and has its own singleton.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNFCeXmlOobjNaoImprimivel;

import org.dom4j.Element;

/**
 * Conversor de NFCe para envio
 *
 *
 */
public class ConversorEnvioNFCeXmlOobjNaoImprimivel extends ConversorEnvioNFCeXmlOobj {

	/**
	 * Same pattern as the parent, so file names alone don't separate the two variants; the
	 * recognizer does.
	 */
	private static final String PADRAO_MSG_LOTE_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-[0-9]{1,15}(-noimp)?\\.xml";

	private static ConversorEnvioNFCeXmlOobjNaoImprimivel instance;

	public ConversorEnvioNFCeXmlOobjNaoImprimivel(Element xconv) {
		super(xconv);
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorNFCeXmlOobjNaoImprimivel.getInstance().reconhece(msg);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_OOBJ;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(),getOperacao());
	}

	public static ConversorEnvioNFCeXmlOobjNaoImprimivel getInstance(Element xconv) {
		if (instance == null) {
			// Locks on ConversorEnvioNFCeXmlOobj.class, the same monitor as the parent's
			// getInstance, although it writes its own static field.
			synchronized (ConversorEnvioNFCeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorEnvioNFCeXmlOobjNaoImprimivel(xconv);
				}
			}
		}
		return instance;
	}
}
