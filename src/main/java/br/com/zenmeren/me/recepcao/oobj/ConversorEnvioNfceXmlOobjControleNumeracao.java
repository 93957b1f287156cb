/*
 * Converter for NFC-e batch XML whose series and number are filled in during reception. It hands
 * recognition to the printable NFC-e control recognizer and declares its own file-name pattern.
 * For layout 4.00 it supplies an OOBJ and a SEFAZ numbering pre-converter. getInstance creates one
 * shared instance lazily.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNfceXmlOobjControleNumeracaoImprimivel;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfceXmlSefazControleNumeracaoV4_00;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNfceXmlOobjControleNumeracao extends ConversorEnvioNFCeXmlOobj {

	public ConversorEnvioNfceXmlOobjControleNumeracao(Element xconv) {
		super(xconv);
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		return ReconhecedorNfceXmlOobjControleNumeracaoImprimivel.getInstance().reconhece(env);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_NFCE_OOBJ_CONTROLE_NUMERACAO;
	}

	// padrao singleton - unica instancia
	private static ConversorEnvioNfceXmlOobjControleNumeracao instance = null;

	/**
	 * Double-checked lazy creation under the class lock. The xconv of the first call builds the
	 * instance, and the argument of every later call is ignored.
	 */
	public static ConversorEnvioNfceXmlOobjControleNumeracao getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfceXmlOobjControleNumeracao.class) {
				if (instance == null)
					instance = new ConversorEnvioNfceXmlOobjControleNumeracao(xconv);
			}
		}
		return instance;
	}

	/**
	 * Tests a message without needing an instance and gives the same answer as reconhece.
	 */
	public static boolean s_reconhece(EMensagemCrua emsg) {
		return ReconhecedorNfceXmlOobjControleNumeracaoImprimivel.getInstance().reconhece(emsg);
	}

	/**
	 * Matches names such as lotenfce-ctrl-42.xml or pasta/lotenfce-ctrl-42-noimp.xml. Any leading
	 * folders may use letters, digits, spaces, hyphens or underscores and must end in a slash or
	 * backslash. The name then needs 1 to 15 digits and may end with the -noimp suffix.
	 */
	private static final String PADRAO_MSG_LOTE_NFCE_OOBJ_CONTROLE_NUMERACAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-ctrl-[0-9]{1,15}(-noimp)?\\.xml";

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// Each call builds a fresh list with new pre-converter instances, both for MODELO_ME.NFCE.
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfceXmlOobjControleNumeracaoV4_00(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfceXmlSefazControleNumeracaoV4_00(MODELO_ME.NFCE));
		return list;
	}

}
