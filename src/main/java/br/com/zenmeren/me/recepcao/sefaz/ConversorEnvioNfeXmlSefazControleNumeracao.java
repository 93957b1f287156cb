/*
 * Accepts NF-e lote XML files in the SEFAZ layout named lotenfe-ctrl-<digits>.xml, whose series
 * and number are assigned here rather than by the sender. reconhece delegates to
 * ReconhecedorNfeXmlSefazControleNumeracao. Version 4.00 processing wraps the document into a lote
 * and then numbers it through the NF-e numbering pre-converter. A single lazily built instance is
 * shared.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sefaz.reconhecedor.ReconhecedorNfeXmlSefazControleNumeracao;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNfeXmlSefazControleNumeracao extends ConversorEnvioNfeXmlSefaz {

	private static ConversorEnvioNfeXmlSefazControleNumeracao instance;

	/**
	 * For example, "out\\lotenfe-ctrl-7.xml" matches, while "lotenfe-ctrl-1234567890123456.xml"
	 * does not, because it has 16 digits.
	 */
	public static final String PADRAO_MSG_LOTE_NFE_SEFAZ_CONTROLE_NUMERACAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfe-ctrl-[0-9]{1,15}\\.xml";

	private static final ReconhecedorPadraoEntrada reconhecedorImpressao = new ReconhecedorPadraoEntrada(
			PADRAO_MSG_LOTE_NFE_SEFAZ_CONTROLE_NUMERACAO);

	public ConversorEnvioNfeXmlSefazControleNumeracao(Element xconv) {
		super(xconv);
	}

	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_NFE_SEFAZ_CONTROLE_NUMERACAO;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return super.determinarVersaoDestino(emsg);
	}

	/**
	 * Double-checked creation: the xconv of the first call wins.
	 */
	public static ConversorEnvioNfeXmlSefazControleNumeracao getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfeXmlSefazControleNumeracao.class) {
				if (instance == null) {
					instance = new ConversorEnvioNfeXmlSefazControleNumeracao(xconv);
				}
			}
		}

		return instance;
	}

	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorNfeXmlSefazControleNumeracao.getInstance().reconhece(msg);
	}

	/**
	 * Order matters: the lote step must run first, because the numbering step reads idLote from
	 * the resulting EnviNFeDocument.
	 */
	protected List<PreConversor> getPreConversores4_00() {

		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV4_00(MODELO_ME.NFE));
		list.add(new PreConversorEnvioNfeXmlSefazControleNumeracaoV4_00(MODELO_ME.NFE));

		return list;
	}
}
