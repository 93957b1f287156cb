package br.com.zenmeren.me.processamento;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.processamento.exception.LoteHandlingException;

/**
 * Callback para execu&ccedil;&atilde;o de um c&oacute;digo <br>
 * de customiza&ccedil;&atilde;o ap&oacute;s a gera&ccedil;&atilde;o 
 * de um lote
 */
public interface LoteHandlerCallback {
	
	/**
	 * Called once a lote has been generated; implementations decide where it goes.
	 */
	public void handleLote( EEnvelopeLote env ) throws LoteHandlingException;
	
	/**
	 * Variant for a lote that must be printed, passing the printing data with it.
	 */
	public void handleLoteComImpressao( EEnvelopeLote env, EEnvelopeImpressao impressao ) throws LoteHandlingException;

	/**
	 * delaySegundos may be null, meaning no delay.
	 */
	public void handleLote( EEnvelopeLote env, Integer delaySegundos ) throws LoteHandlingException;
	
}
