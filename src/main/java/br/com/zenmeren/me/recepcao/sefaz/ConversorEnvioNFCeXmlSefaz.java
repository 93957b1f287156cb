package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNFCeXmlSefaz extends ConversorEnvioNfeXmlSefaz {

	/**
	 * Expressão regular descrevendo o padrão dos nomes de arquivos que devem ser reconhecidos
	 * por esse conversor.
	 */
	public static final String PADRAO_MSG_LOTE_OU_NFE_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + "nfce" + "-[0-9]{1,15}\\.xml";
		
	/**
	 * Static and built only from the default pattern, so s_reconhece ignores any pattern given in
	 * configuration.
	 */
	private static final ReconhecedorPadraoEntrada reconhecedorImpressao = new ReconhecedorPadraoEntrada(PADRAO_MSG_LOTE_OU_NFE_SEFAZ);
	
	private static ConversorEnvioNFCeXmlSefaz instance;
	
	/**
	 * Constrói através de xml de configuração; normalmente obtido como singleton por seu getInstance()
	 */
	public ConversorEnvioNFCeXmlSefaz(Element xconv){
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_OU_NFE_SEFAZ;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		// The target version is read from the content of the message, not from the file name.
		return this.determinadorVersaoLoteDFe.getVersaoLoteExtrairVersaoErpFromConteudo(emsg.getConteudo(), getOperacao());
	}
	
	/**
	 * Obter a instância singleton do conversor de envio de NFC-e por XML para o SEFAZ.
	 */
	public static ConversorEnvioNFCeXmlSefaz getInstance(Element xconv){
		// Double-checked locking; the field is not volatile, and xconv is used only by the first
		// call.
		if(instance == null){
			synchronized(ConversorEnvioNFCeXmlSefaz.class){
				if(instance == null){
					instance = new ConversorEnvioNFCeXmlSefaz(xconv);
				}
			}
		}
		return instance;
	}
	
	public static boolean s_reconhece(EMensagemCrua env){
		return reconhecedorImpressao.reconhece(env);
	}

	
	/**
	 * Obtém o conjunto de preconversores que devem ser preparados para pré-processar o conteúdo da mensagem
	 * de entrada.
 	 */
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		ArrayList<PreConversor> list = new ArrayList<>();
		// Order matters: the item-to-batch conversion runs before the normalizer, so the
		// normalizer sees a batch.
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV3_00(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_00(MODELO_ME.NFCE));
		return list;
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		// From 3.10 on, JSON from the HTTP integration is first turned into SEFAZ XML, so the
		// later steps always receive XML.
		list.add(new PreConversorEnvioNfceIntegracaoHttpJsonToXmlSefazV3_10());
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV3_10(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE));
		return list;
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEnvioNfceIntegracaoHttpJsonToXmlSefazV4_00());
		list.add(new PreConversorEnvioNfeXmlNfeInfToLoteV4_00(MODELO_ME.NFCE));
		list.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE));
		return list;
	}
}
