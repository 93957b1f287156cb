package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

/**
 * Interface que padroniza a criação de um projeto de Pré-Conversão permitindo aderência na aplicação
 */
public interface PreConversor {
	/**
	 * Método que executa a pré-conversão da mensagem
	 *
	 * @return mensagem preparada para a conversão pelo conversor
	 */
	EMensagemCrua preConverter(EMensagemCrua emsg, EConteudoCustomizado conteudoCustomizado) throws ConversaoException;
	
	/**
	 * @return formato do arquivo/conteúdo de entrada que esse conversor espera
	 */
	FORMATO_INTEGRACAO getFormatoEntrada();
	
	/**
	 * @return formato do arquivo/conteúdo de saída já resultado da conversão
	 */
	FORMATO_INTEGRACAO getFormatoSaida();
	
	/**
	 * @return versão do ME que esse conversor espera que o arquivo de saída use
	 */
	VERSAO_ME getVersaoME();
	
	/**
	 * Whether validation runs before pre-conversion; this is configurable through the setter.
	 */
	boolean isFazerValidacaoAntes();
	
	void setFazerValidacaoAntes(boolean validar);
	
	/**
	 * Whether this pre-converter accepts messages of the given ME version.
	 */
	boolean isCompativel(VERSAO_ME ve);
	
	OPERACAO	getOperacao();
}
