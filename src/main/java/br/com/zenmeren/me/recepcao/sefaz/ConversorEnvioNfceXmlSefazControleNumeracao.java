/*
 * Accepts NFC-e XML files in the SEFAZ layout whose names match nfce-ctrl-<digits>.xml, for which
 * the system assigns the series and number. Recognition is delegated to
 * ReconhecedorNfceXmlSefazControleNumeracao. For version 4.00, the pipeline first wraps the
 * document into a lote, then runs the NFC-e numbering pre-converter. The choice of destination
 * version is inherited unchanged. One instance is shared, built on the first getInstance call.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNfceXmlOobjControleNumeracao;
import br.com.zenmeren.me.recepcao.sefaz.reconhecedor.ReconhecedorNfceXmlSefazControleNumeracao;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNfceXmlSefazControleNumeracao extends ConversorEnvioNFCeXmlSefaz {

	private static ConversorEnvioNfceXmlSefazControleNumeracao instance;

	/**
	 * The name may be preceded by directory segments (letters, digits, spaces, hyphens,
	 * underscores) ending in / or \, with 1 to 15 digits. For example, "in/nfce-ctrl-123.xml"
	 * matches, while "nfce-ctrl-.xml" does not.
	 */
	public static final String PADRAO_MSG_LOTE_NFCE_SEFAZ_CONTROLE_NUMERACAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*nfce-ctrl-[0-9]{1,15}\\.xml";

	private static final ReconhecedorPadraoEntrada reconhecedorImpressao = new ReconhecedorPadraoEntrada(
			PADRAO_MSG_LOTE_NFCE_SEFAZ_CONTROLE_NUMERACAO);

	public ConversorEnvioNfceXmlSefazControleNumeracao(Element xconv) {
		super(xconv);
	}

	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_NFCE_SEFAZ_CONTROLE_NUMERACAO;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		return super.determinarVersaoDestino(emsg);
	}

	/**
	 * Only the first call's xconv is used; later calls get the same instance.
	 */
	public static ConversorEnvioNfceXmlSefazControleNumeracao getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfceXmlOobjControleNumeracao.class) {
				if (instance == null) {
					instance = new ConversorEnvioNfceXmlSefazControleNumeracao(xconv);
				}
			}
		}

		return instance;
	}

	public boolean reconhece(EMensagemCrua msg) {
		return ReconhecedorNfceXmlSefazControleNumeracao.getInstance().reconhece(msg);
	}

	/**
	 * The lote wrapper runs first, so the numbering step receives an EnviNFeDocument and can read
	 * its idLote to key the number sequence.
	 */
	protected List<PreConversor> getPreConversores4_00() {
		
		List<PreConversor> list = new ArrayList<>();
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV4_00(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfceXmlSefazControleNumeracaoV4_00(MODELO_ME.NFCE));
		
		return list;
	}
}
