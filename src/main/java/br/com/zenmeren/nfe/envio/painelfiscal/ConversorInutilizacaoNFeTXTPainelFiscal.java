package br.com.zenmeren.nfe.envio.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor para inutilização em formato texto, integrado do Painel Fiscal
 */
public class ConversorInutilizacaoNFeTXTPainelFiscal extends AbstractConversorInutilizacaoBase {
	
	/**
	 * Padrão em regex default para arquivos txt do Painel Fiscal para inutilização de NF-e
	 */
	public static final String PADRAO_MSG_INUT_TXT_PAINEL_FISCAL = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*nfe_inti_\\w{2,3}_[0-9]{3}_[0-9]{9}\\.(txt|tmp)";
	
	private static ConversorInutilizacaoNFeTXTPainelFiscal instance;

	
	protected ConversorInutilizacaoNFeTXTPainelFiscal(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Only the first xconv is kept; later calls return the same instance regardless of argument.
	 */
	public static ConversorInutilizacaoNFeTXTPainelFiscal getInstance(Element xconv){
		synchronized (ConversorInutilizacaoNFeTXTPainelFiscal.class) {
			if (instance == null){
				instance = new ConversorInutilizacaoNFeTXTPainelFiscal(xconv);
			}
		}
		return instance;
	}
	
	/**
	 * Obtem o padrão de arquivo de entrada para este conversor: <br />
	 * nfe_inti_PP_MMM_nnnnnnnnn.(txt|tmp).
	 */
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_TXT_PAINEL_FISCAL;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// Não carrega CNPJ
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		// TXT painel fiscal tem uma unica versão
		return VERSAO_ME.NFE_2_00;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		//TODO - TXT Painel fiscal não traz indicação de versão no leiaute
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validar(EMensagemCrua msg, VERSAO_ME versao) throws ConversaoException {
		//TODO - TXT painel fiscal não validamos os TXTs por enquanto
		return;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<PreConversor> getPreConversores() {
		List<PreConversor> listConv = new ArrayList<PreConversor>();
		// Single step producing InutNFe XML in the Oobj format.
		listConv.add(new PreConversorInutilizacaoNFeTXTPainelFiscalToXMLOobj());
		
		return listConv;
	}

}
