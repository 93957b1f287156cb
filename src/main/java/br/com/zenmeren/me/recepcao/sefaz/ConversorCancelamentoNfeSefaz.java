package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorCancelamentoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de mensagem de cancelamento de NF-e (Notas fiscais)
 *
 */
public class ConversorCancelamentoNfeSefaz extends AbstractConversorCancelamentoBase {
	
	/**
	 * Padrão para reconhecimento de arquivo de cancelamento SEFAZ
	 */
	public static final String PADRAO_MSG_CANC_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + 
							"[0-9]{44}(-|_)canc\\.(xml|XML)";
	
	/**
	 * Constroi através de xml de configuração
	 * @param xconv
	 */
	protected ConversorCancelamentoNfeSefaz(Element xconv) {
		super(xconv);
	}

	/**
	 * Lazy singleton without synchronization; xconv is used only by the first call.
	 */
	public static ConversorCancelamentoNfeSefaz getInstance(Element xconv) {
		if(instance == null) {
			instance = new ConversorCancelamentoNfeSefaz(xconv);
		}
		return instance;
	}
	private static ConversorCancelamentoNfeSefaz instance;

	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {		
		// No version is taken from the message content.
		return null;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_CANC_SEFAZ;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		String aux, cnpj = null;
		int i = 0;
		
		// obtem o conteúdo
		aux = msg.getConteudo();
		
		// encontra o campo chave acesso
		i = aux.indexOf("<chNFe>");
		// Returns null when the key tag is missing, which leaves the originator unknown.
		if(i < 0) return null;
		
		// retira até a tag de abertura
		aux = aux.substring(i + 7);
		
		// encontra a tag de fechamento da chave acesso
		i = aux.indexOf("</chNFe>");
		if(i < 0) return null;
		
		// obtem o conteúdo
		aux = aux.substring(0, i);
		aux = aux.trim();
		
		// a chave deve ter exatamente 44 dígitos numéricos
		if(!aux.matches("[0-9]{44}")) return null;
				
		// agora deve ter somente 44 dígitos e ser tudo número, logo o CNPJ esta nas posições 6-20		
		aux = aux.substring(6, 20);
		
		// valida
		if(UCpfCnpj.isValidCNPJ(aux)) {
			// null is returned when the embedded CNPJ fails validation.
			cnpj = UCpfCnpj.retiraMascara(aux);
		}
		return cnpj;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		ArrayList<PreConversor> listConv = new ArrayList<PreConversor>();
		PreConversorCancelamentoNfeSefaz preConv = new PreConversorCancelamentoNfeSefaz();		
		listConv.add(preConv);
		return listConv;
	}
}
