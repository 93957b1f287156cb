/*
 * Makes the caller wait until a configured minimum number of seconds (default 3) has passed since
 * a lot's creation date, and does not wait if it has already passed.
 */
package br.com.zenmeren.me.contingencia.nfce;

import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.Data;

import java.util.Date;

import org.apache.log4j.Logger;

public class IntervaloAcionamentoContingenciaOffline {

	private static final Logger LOG = Logger.getLogger(IntervaloAcionamentoContingenciaOffline.class);

	private final Date dataCriacaoLote;
	private final int intervaloEsperaTentativa;
	
	public IntervaloAcionamentoContingenciaOffline(Date dataCriacaoLote) {
		this.dataCriacaoLote = dataCriacaoLote;
		// Read once here, so a later config change does not affect an existing instance.
		this.intervaloEsperaTentativa = ConfigFactoryDelegate.getInstance()
				.getInt("INTERVALO_SEGUNDOS_ACIONAR_CONTINGENCIA_AUTOMATICA", 3);
	}

	public void aguardarIntervaloMinimoDeEspera() {
		int diferencaCriacaoDoLoteVsDataAtual = (int) Math
				.floor(Data.diferencaEntreDatasEmSegundos(this.dataCriacaoLote, new Date()));
		// Example: with an interval of 3 and a difference of 1.7 s, floor gives 1 and the sleep is
		// 2 s; with a difference of 5 s the result is negative and there is no sleep.
		int deveDormirPor = this.intervaloEsperaTentativa - diferencaCriacaoDoLoteVsDataAtual;
		if (deveDormirPor > 0) {
			try {
				LOG.info(String.format(
						"Dormirei por %d segundos ate que o intervalo minimo de %s segundos seja alcancado",
						deveDormirPor, this.intervaloEsperaTentativa));
				// The 1000L literal makes the multiplication long before it is passed to sleep.
				Thread.sleep(deveDormirPor * 1000L);
			} catch (InterruptedException e) {
				LOG.warn("Interrompido", e);
				Thread.currentThread().interrupt();
			}
		}
		// Logged on every call, including when no sleep happened or the sleep was interrupted.
		LOG.warn("Acordei");
	}

}
