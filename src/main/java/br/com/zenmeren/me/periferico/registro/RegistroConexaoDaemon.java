/*
 * Sends this peripheral's identity and current configuration to the central server as a periodic
 * connection ping. iniciar schedules one task on a named timer that runs every minute. Each run
 * builds an EPeriferico from system preferences and MTPConfig, with the default configuration as
 * the active history entry and one entry per branch CNPJ, then hands it to FachadaServicosCentral.
 * The static flag turns a repeated iniciar call into a logged no-op.
 */
package br.com.zenmeren.me.periferico.registro;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.controle.FachadaServicosCentral;
import br.com.zenmeren.me.entidade.periferico.EPeriferico;
import br.com.zenmeren.me.entidade.periferico.EPerifericoConfigHistorico;
import br.com.zenmeren.me.entidade.periferico.EPerifericoConfigHistoricoFilial;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.Logger;

public class RegistroConexaoDaemon extends TimerTask {

	private static final Logger log = Logger.getLogger(RegistroConexaoDaemon.class);
	/**
	 * Set only after the timer has been scheduled; later iniciar calls see it and just log a
	 * warning.
	 */
	private static boolean iniciado = false;

	private RegistroConexaoDaemon() { }

	public static void iniciar() {
		if (iniciado) {
			log.warn("O servico de registro de conexao do periferico ja estava iniciado, ignorando.");
			return;
		}
		Timer timer = new Timer(RegistroConexaoDaemon.class.getSimpleName());
		// A delay of 0 sends the first ping at once. Timer.schedule uses fixed delay, so a slow
		// run pushes the later ones back. The task instance comes from FactoryUtil, not from the
		// private constructor.
		timer.schedule(FactoryUtil.getFactory().get(RegistroConexaoDaemon.class), 0, 1000 * 60);// 1 minuto
		iniciado = true;
	}

	@Override
	public void run() {
		try {
			EPeriferico periferico = montarInstanciaEPeriferico();
			log.debug("Ping enviado ao servidor central: " + periferico);
			FachadaServicosCentral.getInstance().registrarConexaoPeriferico(periferico);
		} catch (FalhaComunicacaoException | RuntimeException e) {
			log.error(e.getMessage(), e);
		}
	}

	private EPeriferico montarInstanciaEPeriferico() {
		EPeriferico eper = new EPeriferico();
		Preferences prefs = Preferences.systemNodeForPackage(MTPConfig.class);

		// The id stored in the system preference node of MTPConfig's package wins; the default
		// instance's id is used only when that key is absent.
		String idUnico = prefs.get(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA.name(), MTPConfig.getInstancePadrao().getIdentificacaoUnica());
		eper.setIdentificacaoUnica(idUnico);

		//config padrao
		EPerifericoConfigHistorico eConfig = new EPerifericoConfigHistorico();
		eConfig.setIdentificacaoAmbiente(MTPConfig.getIdCliente());
		eConfig.setPeriferico(eper);
		eConfig.setUsername(MTPConfig.getInstancePadrao().getString(MTP_KEYS.HTTP_USUARIO));
		eConfig.setUltimaConfigAtiva(true);
		// The active config and every branch config of one ping share this single timestamp as
		// dataConfig.
		Date now = new Date();
		eConfig.setDataConfig(now);
		Configuration configPadrao = MTPConfig.getConfigPadrao();
		TreeMap<String, String> mapConfig = mapearConfiguration(configPadrao);
		eConfig.setProperties(mapConfig);
		eper.setConfigAtiva(eConfig);
		//config filiais
		Set<EPerifericoConfigHistoricoFilial> setConfigFiliais = new HashSet<EPerifericoConfigHistoricoFilial>();
		Map<UCpfCnpj, Configuration> configFiliais = MTPConfig.getConfigFiliais();
		for (Entry<UCpfCnpj, Configuration> entry : configFiliais.entrySet()) {
			EPerifericoConfigHistoricoFilial eConfigFilial = new EPerifericoConfigHistoricoFilial();
			eConfigFilial.setCnpjFilial(entry.getKey());
			eConfigFilial.setDataConfig(now);
			eConfigFilial.setPeriferico(eper);
			eConfigFilial.setProperties(mapearConfiguration(entry.getValue()));
			setConfigFiliais.add(eConfigFilial);
		}
		eper.setSetConfigFiliais(setConfigFiliais);
		return eper;
	}

	/**
	 * Copies every key and its string value into a TreeMap, so the properties sent to the server
	 * are sorted by key; an empty Configuration yields an empty map.
	 */
	private TreeMap<String, String> mapearConfiguration(Configuration config) {
		TreeMap<String, String> mapConfig= new TreeMap<String,String>();
		Iterator<String> keys = config.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			mapConfig.put(key, config.getString(key));
		}
		return mapConfig;
	}
}
