package br.com.zenmeren.me.util;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.nfe.util.DFeUtil;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Coordinates pauses between the printing side and the ME engine through shared config timestamps:
 * SOLICITADO_MS is the requested lock end and REALIZADO_MS is the latest end the engine adopted.
 */
public class LockTabelasMe {

	private static Logger log = Logger.getLogger(LockTabelasMe.class);
	private static final MEConfig meconfig = MEConfig._getInstance();
	private static final int RECURSAO_MAXIMA = 5;
	
	
	
	public static void pedirPausa(){
		pedirPausa(null);
	}
	
	
	/** Pausa e liberacao da vez para que o motor da ME consiga fazer o seu trabalho.<br/>
	 * 
	 * Somente na central, e depende da configuracao IMPRESSAO_LOCK_ATIVADO
	 */
	public static void pedirPausa(Long duracao){
		if(!isAtivo()){
			return;
		}
		
		long carencia = meconfig.getLong(ME_KEYS.IMPRESSAO_LOCK_CARENCIA_MS);
		long duracaoConfig = meconfig.getLong(ME_KEYS.IMPRESSAO_LOCK_DURACAO_SEG)*1000;
		long ultimoRealizado = meconfig.getLong(ME_KEYS.IMPRESSAO_LOCK_REALIZADO_MS);
		long agora = System.currentTimeMillis();
		
		// A pause still running with more than the minimum duration left is reused instead of
		// asking for a new one.
		if(agora < ultimoRealizado){
			long duracaoMinima = meconfig.getLong(ME_KEYS.IMPRESSAO_LOCK_DURACAO_MINIMA_SEG)*1000;
			if(agora + duracaoMinima < ultimoRealizado){
				log.debug("Pegando carona na pausa em andamento");
				return;//uma pausa esta em andamento. Pega carona
			}
		}
		
		// A null argument falls back to the configured duration, which is given in seconds and
		// converted to ms above.
		long duracaoEfetiva = duracao != null ? duracao : duracaoConfig;
		long dataFimLock = agora + duracaoEfetiva;
		
		//garante ao motor a proporcao configurada de disponibilidade entre as pausas
		double proporcao = meconfig.getDouble(ME_KEYS.IMPRESSAO_LOCK_PROPORCAO_DISPONIBILIDADE_MOTOR);
		/* 30 e a proporcao.
		 * 
		 * 30/(100-30) = 30/70 = 0,42857142 
		 * 
		 * 2000 * 0,42857142 = 857,143
		 * P1[0] ---------------- P2[1000]
		 * 		    857	 (P1+857)       P2[2000]
		 * 		
		 */
		long tempoMotor = (long) (duracaoEfetiva * proporcao / (1-proporcao));
		// Waits until the engine has had its share after the last pause. With proporcao 0.3 and a
		// 2000 ms pause, tempoMotor is 2000*0.3/0.7 = 857 ms. A proporcao of 1 divides by zero and
		// gives an unbounded wait.
		long dormir = ultimoRealizado + tempoMotor - agora;
		if(dormir > 0){
			try {
				log.debug(String.format(
						"Garantindo %s por cento de disponibilidade para o motor. Vou dormir %s ms.", 
						proporcao*100, dormir)
				);
				Thread.sleep(dormir);
				// Re-checks after sleeping because another caller may have requested or started a
				// pause meanwhile. There is no depth limit here, unlike darPausaSeSolicitado.
				pedirPausa(duracao);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
		}else{
			// Only the request end time is written here. The engine adopts it in
			// darPausaSeSolicitado, and the grace sleep below gives it time to notice the request.
			meconfig.setProperty(ME_KEYS.IMPRESSAO_LOCK_SOLICITADO_MS, dataFimLock);
			log.debug(MessageFormat.format("Pausa (lock) solicitada ao motor. " +
					"Dormindo carencia de {0}ms antes de prosseguir", carencia));
			try {
				Thread.sleep(carencia);
				log.debug("Continuando execucao");
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
		}

	}
	
	
	public static boolean isAtivo(){
		//Somente na central.
		if(DFeUtil.isCentral() == false){
			return false;
		}
		
		// A missing or unreadable setting counts as disabled rather than failing the caller.
		try {
			return meconfig.getBoolean(ME_KEYS.IMPRESSAO_LOCK_ATIVADO);
		} catch (Exception e) {
			log.trace(e);
			return false;
		}
	}
	
	
	/** Dorme pelo tempo de pausa solicitado, se houver.<br/>
	 * 
	 * Somente na central, e depende da configuracao IMPRESSAO_LOCK_ATIVADO
	 */
	public static void darPausaSeSolicitado(){
		darPausaSeSolicitado(0);
	}
	
	private static void darPausaSeSolicitado(int recursao){
		if(!isAtivo()){
			return;
		}
		long pausaLiquida;

		// Reading the request and promoting it to REALIZADO_MS happens under the class lock, so
		// concurrent engine threads don't overwrite a later end with an earlier one.
		synchronized (LockTabelasMe.class) {
			long solicitadoAte = meconfig.getLong(ME_KEYS.IMPRESSAO_LOCK_SOLICITADO_MS);
			pausaLiquida = solicitadoAte - System.currentTimeMillis();
			long ultimoRealizado = meconfig.getLong(ME_KEYS.IMPRESSAO_LOCK_REALIZADO_MS);
			if(solicitadoAte > ultimoRealizado){
				meconfig.setProperty(ME_KEYS.IMPRESSAO_LOCK_REALIZADO_MS, solicitadoAte);
			}
		}
		
		
		if(pausaLiquida > 0){
			try{
				log.debug("Dando pausa de "+pausaLiquida+" ms");
				Thread.sleep(pausaLiquida);
			}catch(InterruptedException e){
				//hora de voltar
			}
			//aqui a pausa terminou. podia alguem ter solicitado uma 'nova'?
			if(recursao < RECURSAO_MAXIMA){
				darPausaSeSolicitado(recursao + 1);
			}
			log.debug("Fim da pausa. Retomando processamento. Recursao: "+recursao);
		}
	}
	
}
