/*
 * Converter for NF-e batch XML whose series and number are filled in during reception. It hands
 * recognition to the printable NF-e control recognizer and declares its own file-name pattern. For
 * layout 4.00 it supplies an OOBJ and a SEFAZ numbering pre-converter, both for MODELO_ME.NFE.
 * getInstance creates one shared instance lazily.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNfeXmlOobjControleNumeracaoImprimivel;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazControleNumeracaoV4_00;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNfeXmlOobjControleNumeracao extends ConversorEnvioNFeXmlOobj {

	public ConversorEnvioNfeXmlOobjControleNumeracao(Element xconv) {
		super(xconv);
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		return ReconhecedorNfeXmlOobjControleNumeracaoImprimivel.getInstance().reconhece(env);
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_NFE_OOBJ_CONTROLE_NUMERACAO;
	}

	// padrao singleton - unica instancia
	private static ConversorEnvioNfeXmlOobjControleNumeracao instance = null;

	/**
	 * Double-checked lazy creation under the class lock. Only the first call's xconv is used, and
	 * later arguments are ignored.
	 */
	public static ConversorEnvioNfeXmlOobjControleNumeracao getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfeXmlOobjControleNumeracao.class) {
				if (instance == null)
					instance = new ConversorEnvioNfeXmlOobjControleNumeracao(xconv);
			}
		}
		return instance;
	}

	/**
	 * Static check with the same result as reconhece, usable before any instance exists.
	 */
	public static boolean s_reconhece(EMensagemCrua emsg) {
		return ReconhecedorNfeXmlOobjControleNumeracaoImprimivel.getInstance().reconhece(emsg);
	}

	// AQUI O PRECONVERSOR é UTILIZAO PARA OBTER O NUMERO DA NFE/SERIE E CALCULAR
	// O CODIGO NUMERICO
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		// A new list and new pre-converters are built on every call.
		list.add(new PreConversorEnvioNfeXmlOobjControleNumeracaoV4_00(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazControleNumeracaoV4_00(MODELO_ME.NFE));
		return list;
	}

	/**
	 * Matches names such as lote-ctrl-7.xml or dir\lote-ctrl-7-noimp.xml. Leading folders may use
	 * letters, digits, spaces, hyphens or underscores, and the number has 1 to 15 digits.
	 */
	private static final String PADRAO_MSG_LOTE_NFE_OOBJ_CONTROLE_NUMERACAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-ctrl-[0-9]{1,15}(-noimp)?\\.xml";

}
