/*
 * Single-thread pool that runs the queue consumer submitted by its constructor. It ends the whole
 * JVM with a fixed exit code when that task dies with an exception.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.util.fila.ConsumidorNotificante;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ConsumidorCFeSatPoolExecutor extends ThreadPoolExecutor {

	private static final Logger LOG = Logger.getLogger(ConsumidorCFeSatPoolExecutor.class);
	
	private static final int CODIGO_FINALIZACAO_JVM_POR_FALHA_NO_SAT = 59;
	
	// Uma unica thread consome a fila, com tempo de espera em segundos
	private static final int TEMPO_ESPERA = 1;
	private static final int QTD_THREADS = 1;

    ConsumidorCFeSatPoolExecutor(ConsumidorNotificante consumidor) {
		super(QTD_THREADS, QTD_THREADS, TEMPO_ESPERA, TimeUnit.SECONDS,new ArrayBlockingQueue<>(1));
		this.execute(consumidor);
	}
    
    @Override
    protected void afterExecute(Runnable r, Throwable t) {
    	super.afterExecute(r, t);
    	if (t != null) {
    		LOG.error("Uma falha critica ocorreu na execucao de uma thread de comunicacao com o SAT, REINICIANDO A APLICACAO CONFORME REGRA", t);
    		System.exit(CODIGO_FINALIZACAO_JVM_POR_FALHA_NO_SAT);
    	}
    }

}
