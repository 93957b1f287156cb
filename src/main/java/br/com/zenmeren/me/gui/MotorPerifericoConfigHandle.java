/*
 * Collects configuration values in two static maps, one keyed by MTPConfig.MTP_KEYS and one by
 * plain strings, and applies them all together later. Callers fill the maps with addPropriedade
 * and addPropriedadeString, then call persistir. persistir creates the preferences file named
 * after the CNPJ under the root folder, then copies each entry into the default MTPConfig
 * instance. The maps are shared across the whole process and still hold their entries after
 * persistir returns.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MotorPerifericoConfigHandle {
	private static final Logger LOG = Logger.getLogger(MotorPerifericoConfigHandle.class);

	
	/**
	 * persistir reads CNPJ_DO_CLIENTE from this map to name the preferences file, so that key must
	 * be added before persistir is called.
	 */
	private static Map<MTPConfig.MTP_KEYS, Object>propriedades = new HashMap<MTPConfig.MTP_KEYS, Object>();
	/**
	 * Holds values keyed by free-form property names; persistir applies them after the enum-keyed
	 * ones.
	 */
	private static Map<String, Object>propriedadesString = new HashMap<String, Object>();
	
	
	
	
	/**
	 * Returns the live map rather than a copy, so the caller's changes alter what persistir
	 * writes.
	 */
	public static Map<MTPConfig.MTP_KEYS, Object> getPropriedades() {
		return propriedades;
	}

	public static void addPropriedade(MTPConfig.MTP_KEYS chave, Object valor) {
		propriedades.put(chave, valor);
	}
	
	public static void addPropriedadeString(String chave, Object valor){
		propriedadesString.put(chave, valor);
	}
	
	
	/**
	 * Realiza persistencia e configuracao no caso de instalacao
	 * @throws IOException 
	 */
	public static void persistir() throws IOException{
		
		final String cnpj = (String) propriedades.get(MTPConfig.MTP_KEYS.CNPJ_DO_CLIENTE);
		
		// cria o arquivo onde as configurações vao ser setadas
		new File(MTPConfig.getPastaRaiz(), "preferencias-" + UCpfCnpj.retiraMascara(cnpj) + ".properties").createNewFile();
		
		for (Iterator<Map.Entry<MTPConfig.MTP_KEYS, Object>> iterator = propriedades.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<MTPConfig.MTP_KEYS, Object> entry = iterator.next();
			MTPConfig.getInstancePadrao().setProperty(entry.getKey(), entry.getValue());
		}
		
		// Applied second; within each map the order follows HashMap iteration, which is
		// unspecified.
		for (Iterator<Map.Entry<String, Object>> iterator = propriedadesString.entrySet().iterator(); iterator.hasNext();) {
			final Map.Entry<String, Object> entry = iterator.next();
			MTPConfig.getInstancePadrao().setProperty(entry.getKey(), entry.getValue());
		}
	}
}
