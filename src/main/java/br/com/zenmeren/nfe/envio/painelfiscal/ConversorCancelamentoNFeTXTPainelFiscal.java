package br.com.zenmeren.nfe.envio.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor para cancelamento em formato texto, integrado do Painel Fiscal
 */
public class ConversorCancelamentoNFeTXTPainelFiscal extends AbstractConversorCancelamentoBase{
	
	/**
	 * Padrão em regex default para arquivos txt do Painel Fiscal para cancelamento de NF-e
	 */
	public static final String PADRAO_MSG_CANC_TXT_PAINEL_FISCAL = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*nfe_cani_\\w{2,3}_[0-9]{3}_[0-9]{9}\\.(txt|tmp)";
	
	private static ConversorCancelamentoNFeTXTPainelFiscal instance;

	
	protected ConversorCancelamentoNFeTXTPainelFiscal(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Only the first xconv ever passed is used; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static ConversorCancelamentoNFeTXTPainelFiscal getInstance(Element xconv){
		synchronized (ConversorCancelamentoNFeTXTPainelFiscal.class) {
			if (instance == null){
				instance = new ConversorCancelamentoNFeTXTPainelFiscal(xconv);
			}
		}
		// Returned outside the lock, but the field is only ever assigned inside the synchronized
		// block.
		return instance;
	}
	
	/**
	 * Obtem o padrão de arquivo de entrada para este conversor: <br />
	 * nfe_cani_PP_MMM_nnnnnnnnn.(txt|tmp).
	 */
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_TXT_PAINEL_FISCAL;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String identificarOriginador(EMensagemCrua msg) {
		// Não carrega CNPJ
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException {
		// TXT NF-e painel fiscal tem uma unica versão
		return VERSAO_ME.NFE_2_00;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		//TODO - TXT painel fiscal não traz indicação de versão no leiaute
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
	public List<PreConversor> getPreConversores() {
		// A new list per call, holding the single TXT to Oobj XML step, so callers may modify it
		// freely.
		List<PreConversor> listConv = new ArrayList<PreConversor>();
		listConv.add(new PreConversorCancelamentoNFeTXTPainelFiscalToXMLOobj());
		
		return listConv;
	}

}
