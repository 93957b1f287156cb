package br.com.zenmeren.util.fila.restservice;

/**
 * Tipo do documento de uma mensagem da fila de retorno do servico REST.
 */
public enum RestServiceMensagemType
{
	/**
	 * Renaming or reordering constants changes name() and ordinal() for anything that stores them.
	 */
	DFE,
	EVENTO_DFE,
	INUTILIZACAO_DFE
}
