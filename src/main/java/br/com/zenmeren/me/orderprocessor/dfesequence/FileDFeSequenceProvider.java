package br.com.zenmeren.me.orderprocessor.dfesequence;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Objeto que gerencia a sequence de emissoes especifica para cada cnpj, serie e modelo
 */
public class FileDFeSequenceProvider {
	
	/**
	 * One provider per cnpj-modelo-serie so concurrent next() calls on the same file share one
	 * lock.
	 */
	private static final Map<String, FileDFeSequenceProvider> providerCache = new HashMap<String, FileDFeSequenceProvider>();

	//Padroes usados para criacao do nome do arquivo
	private static final String PATTERN_NOME_ARQUIVO_PREFIX = "dfesequence-";			
	private static final String PATTERN_NOME_ARQUIVO_SUFFIX = ".properties";

	private static final String PATTERN_NOME_ARQUIVO_SEPARATOR = "-";

	/**
	 * E.g. cnpj, modelo value and serie 1 give "dfesequence-<cnpj>-<modelo>-1.properties";
	 * getDFeSequenceModelFromFile splits it back on '-'.
	 */
	private static final String PATTERN_NOME_ARQUIVO = PATTERN_NOME_ARQUIVO_PREFIX + "{0}" + PATTERN_NOME_ARQUIVO_SEPARATOR + "{1}" + PATTERN_NOME_ARQUIVO_SEPARATOR + "{2}" + PATTERN_NOME_ARQUIVO_SUFFIX;	//0: cnpj | 1: modelo | 2: serie

	// padroes usados na chave do properties
	private static final String PROP_NUMERO_DFE_ATUAL = "numero.dfe.atual";

	/**
	 * Above this the sequence wraps to 1, both in next() and when read from a file.
	 */
	private static final int MAX_NUM_DFE = 99999999;
	
	private static final int TIPO_AMBIENTE_DEFAULT = 1;

	private PropertiesConfiguration properties;

	private FileDFeSequenceProvider(UCpfCnpj cnpj, MODELO_ME modelo, int serie, File baseDir) {
		try {
			String name = getNomeArquivo(cnpj, modelo, serie);
			File file = new File(baseDir, name);
			boolean justcreated = false;
			if (!file.exists()) {
				Arquivo.garantirExistencia(file);
				justcreated = true;
			}
			this.properties = new PropertiesConfiguration(file);
			this.properties.setAutoSave(true);
			// A backup copy of the file as loaded is written each time a provider is created.
			this.properties.save(new File(file.getParentFile(), name + ".bkp"));
			if(justcreated){
				// A new sequence starts at 1; with autosave the value is written immediately.
				this.properties.setProperty(PROP_NUMERO_DFE_ATUAL, "1");
			}
		} catch (ConfigurationException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The first baseDir seen for a key wins; later calls with another baseDir get the cached
	 * provider.
	 */
	public static synchronized FileDFeSequenceProvider getProvider(UCpfCnpj cnpj, MODELO_ME modelo, int serie, File baseDir) {
		String key = getChaveSequenceProvider(cnpj, modelo, serie);
		FileDFeSequenceProvider prov = providerCache.get(key);
		if(prov == null){
			prov = new FileDFeSequenceProvider(cnpj, modelo, serie, baseDir);
			providerCache.put(key, prov);
		}
		return prov;
	}
	
	private static String getChaveSequenceProvider(UCpfCnpj cnpj, MODELO_ME modelo, int serie) {
		return MessageFormat.format("{0}-{1}-{2}", cnpj.getNoMask(), modelo.getValue(), serie);
	}

	private String getNomeArquivo(UCpfCnpj cnpj, MODELO_ME modelo, int serie) {
		return MessageFormat.format(PATTERN_NOME_ARQUIVO, cnpj.getNoMask(), modelo.getValue(), serie);
	}

	/**
	 * Indica se o nome do arquivo fornecido eh um arquivo deste tipo
	 * @param filename o nome do arquivo
	 * @return se o nome do arquivo eh deste tipo ou nao
	 */
	public static boolean isDFeSequenceFile(String filename) {
		// Matched by prefix and suffix only, so the ".bkp" copies are excluded but any other
		// dfesequence-*.properties file is included.
		return filename.startsWith(PATTERN_NOME_ARQUIVO_PREFIX) &&
			   filename.endsWith(PATTERN_NOME_ARQUIVO_SUFFIX);
	}

	/**
	 * Obtem um objeto de DFeSequenceModel de um arquivo de properties, utilizando o nome do arquivo e a configuracao do arquivo
	 * @param file arquivo
	 * @return o DFeSequenceModel correspondente ao arquivo
	 * @throws ConfigurationException Nao foi possivel ler o properties do arquivo
	 */
	public static DFeSequenceModel getDFeSequenceModelFromFile(File file) throws ConfigurationException {
		DFeSequenceModel dfeSequenceModel = new DFeSequenceModel();
		// obtem os dados do filename: 0 -> cnpj | 1 -> modelo | 2 -> serie
		String[] dadosFilename = file.getName()
						.replaceAll(PATTERN_NOME_ARQUIVO_PREFIX, "")
						.replaceAll(PATTERN_NOME_ARQUIVO_SUFFIX, "")
						.split(PATTERN_NOME_ARQUIVO_SEPARATOR);
		dfeSequenceModel.setCnpj(UCpfCnpj.parse(dadosFilename[0]).getNoMask());
		dfeSequenceModel.setModelo(MODELO_ME.fromString(dadosFilename[1]).getCodigoModeloAsInteger());
		dfeSequenceModel.setSerie(Integer.valueOf(dadosFilename[2]));
		dfeSequenceModel.setTipoAmbiente(TIPO_AMBIENTE_DEFAULT);
		// obtem o numero atual pelo properties
		PropertiesConfiguration auxProperties = new PropertiesConfiguration(file);
		// The stored value is the next number to hand out, not the last one used.
		int proximoNumero = auxProperties.getInt(PROP_NUMERO_DFE_ATUAL);
		dfeSequenceModel.setProximoNumero((proximoNumero > MAX_NUM_DFE) ? 1 : proximoNumero);
		return dfeSequenceModel;
	}

	public synchronized int next() {
		// Returns the current value and stores current + 1; e.g. 99999999 gives 99999999 and
		// stores 100000000, which wraps to 1 on the next call.
		int atual = properties.getInt(PROP_NUMERO_DFE_ATUAL);
		if (atual > MAX_NUM_DFE) {
			atual = 1;
		}
		Integer proximoValor = atual + 1;
		properties.setProperty(PROP_NUMERO_DFE_ATUAL, proximoValor);
		return atual;
	}

	/**
	 * Sets the next number to issue as is, with no range check.
	 */
	public synchronized void setProximoNumero(int proximoNumero) {
		properties.setProperty(PROP_NUMERO_DFE_ATUAL, proximoNumero);
	}
}
