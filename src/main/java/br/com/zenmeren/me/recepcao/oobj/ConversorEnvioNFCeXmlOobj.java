/*
 * Handles NFC-e submission batches in Oobj XML by reusing the NF-e submission converter and
 * changing the model, the input pattern, recognition and the per-version pre-converter chains.
 * Whether a message belongs here is decided by the printable NFC-e recognizer. The destination
 * version is read from the message content. Each version chain builds its steps with
 * MODELO_ME.NFCE.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.json.PreConversorEnvioNfceIntegracaoHttpJsonToXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.json.PreConversorEnvioNfceJsonToXmlOobjV3_10;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNFCeXmlOobjImprimivel;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de NFCe para envio
 *
 *
 */
public class ConversorEnvioNFCeXmlOobj extends ConversorEnvioNFeXmlOobj {

	/**
	 * Matches names such as "in/lotenfce-42.xml" or "lotenfce-42-noimp.xml": optional directory
	 * segments, then 1 to 15 digits.
	 */
	private static final String PADRAO_MSG_LOTE_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-[0-9]{1,15}(-noimp)?\\.xml";

	private static ConversorEnvioNFCeXmlOobj instance;

	public ConversorEnvioNFCeXmlOobj(Element xconv) {
		super(xconv);
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Recognition goes to ReconhecedorNFCeXmlOobjImprimivel rather than to the pattern-based
		// recognizer that the constructor builds.
		return ReconhecedorNFCeXmlOobjImprimivel.getInstance().reconhece(msg);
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
		// Unlike the parent class, the version is taken from the ERP version in the content, using
		// the operation returned by getOperacao.
		return determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(),getOperacao());
	}

	/**
	 * Double-checked lazy creation. xconv is used only by the call that creates the instance.
	 */
	public static ConversorEnvioNFCeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNFCeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorEnvioNFCeXmlOobj(xconv);
				}
			}
		}
		return instance;
	}
	
	public static boolean s_reconhece(EMensagemCrua env){
		return ReconhecedorNFCeXmlOobjImprimivel.getInstance().reconhece(env);
	}
	
	/**
	 * getPreConversores2_00 is not overridden, so version 2.00 uses the parent's chain, which has
	 * no NFC-e model argument.
	 */
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		ArrayList<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_00(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_00(MODELO_ME.NFCE));
		return list;
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		// In 3.10 and 4.00 the chain starts with a JSON-to-Oobj-XML step, and the Oobj-to-SEFAZ
		// step and the normalizer follow it.
		list.add(new PreConversorEnvioNfceJsonToXmlOobjV3_10());
		list.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE));
		return list;
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfceIntegracaoHttpJsonToXmlOobjV4_00());
		list.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE));
		return list;
	}

}
