/*
 * Hands out document numbers per order, issuer, model and series, and records in a properties file
 * which number and series each order already got, so a repeated request for that order returns the
 * same pair. getProximoNumero first tries the exact order key, then the same order with its
 * six-character suffix replaced by yesterday's ddMMyy, and only then draws a fresh number from the
 * per-issuer/model/series counter file via FileDFeSequenceProvider.next(), storing it under the
 * exact key. Keys are "orderId-cnpj-model" and values "yyyyMMddHHmm-number-series".
 * limparChavesAntigas drops expired entries, and reinicializa wipes counter files and cache before
 * rebuilding both from given lists.
 */
package br.com.zenmeren.me.orderprocessor.dfesequence;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceCacheModel;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Cache de numeracao e sequence em arquivo
 */
public class FileDFeSequenceCacheProvider extends AbstractDFeSequenceCacheProvider {
	
	private static final Logger LOG = Logger.getLogger(FileDFeSequenceCacheProvider.class);
	

	/**
	 * Set once by getInstance; after that, the inicializarLimpeza flag passed on later calls has
	 * no effect.
	 */
	private static FileDFeSequenceCacheProvider INSTANCE;

	private static final String DATE_PATTERN_NUMERO_PEDIDO = "ddMMyy";
	/**
	 * Length of the order-id suffix that getChaveCacheAlternativa strips and replaces with
	 * yesterday's date.
	 */
	private static final int QTD_CASAS_PATTERN_DATA_NO_PEDIDO = 6;
	/**
	 * Minute-precision timestamp with no hyphen, so splitting a cache value on '-' yields
	 * timestamp, number and series at indexes 0, 1 and 2.
	 */
	private static final String DATE_PATTERN_REGISTRO = "yyyyMMddHHmm";


	private static final String SEQUENCE_CACHE_NAME = "sequencecache_v2.properties";
	/**
	 * Neither the cache key nor its value stores an environment type, so every rebuilt cache
	 * record gets this one.
	 */
	private static final Integer TIPO_AMBIENTE_DEFAULT = 1;


	private final File baseDir;

	/**
	 * Auto-save is on, so each setProperty or clearProperty already writes the file; the explicit
	 * save() calls write it again.
	 */
	private PropertiesConfiguration propcache;




	/**
	 * baseDir may be null, in which case new File(null, name) resolves the cache file against the
	 * working directory.
	 */
	private FileDFeSequenceCacheProvider(File baseDir, boolean inicializarLimpeza) {
		super(inicializarLimpeza);
		this.baseDir = baseDir;
		inicializarCache();
		if(baseDir != null){
			LOG.info("Local do arquivo de DFe Sequence Cache: '" + baseDir.getAbsolutePath() + "'");
		}
	}

	public static FileDFeSequenceCacheProvider getInstance(boolean inicializarLimpeza) {
		if (INSTANCE == null) {
			synchronized (FileDFeSequenceCacheProvider.class) {
				if (INSTANCE == null) {
					INSTANCE = new FileDFeSequenceCacheProvider(MTPConfig.getPastaRaiz(), inicializarLimpeza);
				}
			}
		}
		return INSTANCE;
	}

	private void inicializarCache() {
		try {
			File file = new File(baseDir, SEQUENCE_CACHE_NAME);
			if(!file.exists()){
				Arquivo.garantirExistencia(file);
			}
			// Loads any existing entries from the file so earlier allocations survive a restart.
			propcache = new PropertiesConfiguration(file);
			propcache.setAutoSave(true);
			// Failures during auto-save are not thrown to the caller that changed a property; they
			// are only logged here.
			propcache.addErrorListener(new ConfigurationErrorListener() {
				@Override
				public void configurationError(ConfigurationErrorEvent event) {
					LOG.error("Falha no sequencecache", event.getCause());
				}
			});
		} catch (ConfigurationException | IOException e) {
			// If construction throws, INSTANCE stays null and the next getInstance call tries
			// again.
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	@Override
	public SerieNumeroHolder getProximoNumero(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, boolean acionadoContingenciaIncremental) {
		// For order id P1, an issuer whose unmasked form is D and model code M, the key is
		// "P1-D-M".
		String chaveCache = getChaveCache(orderId, cnpj, modelo);
		/* verifica se tem numeracao em cache para o numero do pedido.
		 * se sim, retorna esse numero, ja que ele carrega a mesma serie do retorno original.
		 * caso contrario, pega o proximo da sequence */
		if (StringUtils.isNotBlank(propcache.getString(chaveCache))) {
			// The series comes from the stored value, not from the serie argument, so a retried
			// order keeps the series it first received.
			return getSerieNumeroFromProperty(chaveCache);
		}
		
		/* verifica se tem uma numeracao alternativa em cache que possa ser utilizada,
		 * com o numero do pedido referente ao dia anterior */
		String chaveCacheDiaAnterior = getChaveCacheAlternativa(orderId, cnpj, modelo);
		// getChaveCacheAlternativa returns null for ids of six characters or fewer; otherwise it
		// looks up the same id with yesterday's date in place of its last six characters.
		if (StringUtils.isNotBlank(propcache.getString(chaveCacheDiaAnterior))) {
			return getSerieNumeroFromProperty(chaveCacheDiaAnterior);
		}
		
		/* caso nada tenha funcionado, deve realmente alocar uma numeracao nova */
		Integer novoNumero = obterNovaNumeracao(cnpj, modelo, serie, chaveCache);
		return new SerieNumeroHolder(serie, novoNumero);
	}

	@Override
	public List<DFeSequenceModel> allDFeSequence() throws NFeConversionException {
		// Null when baseDir is null or listing fails; in that case, or when no files match, the
		// method returns null rather than an empty list.
		File[] files = getAllPropertiesFiles();

		if (ArrayUtils.isEmpty(files)) {
			LOG.debug("Nenhum arquivo DFeSequence encontrado!");
			return null;
		}

		List<DFeSequenceModel> list = new ArrayList<DFeSequenceModel>(files.length);
		try {
			for (final File f : files) {
				list.add(FileDFeSequenceProvider.getDFeSequenceModelFromFile(f));
			}
			return list;
		} catch (Exception ex) {
			// One unreadable file name or counter aborts the whole listing.
			throw new NFeConversionException("Ocorreu um erro ao obter todos os registros de DFe Sequence dos arquivos", ex);
		}
	}

	@Override
	public List<DFeSequenceCacheModel> allDFeSequenceCache() throws NFeConversionException {
		List<DFeSequenceCacheModel> list = new ArrayList<DFeSequenceCacheModel>();
		// Reading also mutates the cache: keys whose key or value cannot be parsed are removed
		// from the file.
		for(Iterator<String> keys = propcache.getKeys(); keys.hasNext();) {
			String key = keys.next();
			try {
				list.add(getDFeSequenceCacheFromProperty(key));
			} catch (final ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
				LOG.trace("Nao foi possivel parsear a chave '" + key + "' para obter seus dados (excluindo propriedade...)", e);
				propcache.clearProperty(key);
			}
		}
		return list;
	}

	@Override
	public void reinicializa(List<DFeSequenceModel> listaDFeSequence, List<DFeSequenceCacheModel> listaDFeSequenceCache) throws NFeConversionException {
		try {
			// Deletes every counter file and empties the cache file. A failure is rethrown before
			// any record is restored.
			deleteAllDFeSequenceFiles();
		} catch (Exception ex) {
			throw new NFeConversionException("Ocorreu um erro ao excluir os registros de DFe Sequence dos arquivos", ex);
		}
		propcache.clear();
		if (CollectionUtils.isNotEmpty(listaDFeSequence)) {
			for (DFeSequenceModel dfeSeq : listaDFeSequence) {
				// procura o registro referente no cache
				DFeSequenceCacheModel dfeSeqCache = null;
				// listaDFeSequenceCache must be non-null whenever listaDFeSequence has entries.
				// Only the first cache record matching cnpj, model and series is restored for each
				// sequence; other cache records are dropped.
				for (DFeSequenceCacheModel auxDfeSeqCache : listaDFeSequenceCache) {
					if (auxDfeSeqCache.getCnpj().equals(dfeSeq.getCnpj()) &&
						auxDfeSeqCache.getModelo().equals(dfeSeq.getModelo()) &&
						auxDfeSeqCache.getSerie().equals(dfeSeq.getSerie())) {
						dfeSeqCache = auxDfeSeqCache;
						break;
					}
				}
				addRegistroDFeSequence(dfeSeq);
				if (dfeSeqCache != null) {
					addRegistroDFeSequenceCache(dfeSeqCache);
				}
			}
		}
	}

	/**
	 * Obtem todos os arquivos properties para deleta-los ou ler os registros deles.
	 */
	private File[] getAllPropertiesFiles() {
		// With no base directory there is nothing to list, and callers treat the null as empty.
		if(baseDir == null){
			return null;
		}
		return baseDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return FileDFeSequenceProvider.isDFeSequenceFile(name);
			}
		});
	}

	private void deleteAllDFeSequenceFiles() {
		LOG.debug("Excluindo arquivos de registros de DFe Sequence...");
		File[] files = getAllPropertiesFiles();

		if (ArrayUtils.isNotEmpty(files)) {
			for (final File f : files) {
				// Undeleted files are only logged, so allDFeSequence would still list them later.
				if (!f.delete()) {
					LOG.debug("Arquivo " + f.getName() + " não pôde ser excluído - erro ignorado");
				}
			}
		}
		propcache.clear();

		try {
			propcache.save();
		} catch (ConfigurationException e) {
			LOG.error("Falha ao salvar sequencecache após excluir todos os registros", e);
		}
	}

	private Integer obterNovaNumeracao(UCpfCnpj cnpj, MODELO_ME modelo, int serie, String chaveCache) {
		// next() returns the current counter and persists the incremented one, so the number is
		// consumed even if saving the cache entry below fails.
		int proximoNumero = FileDFeSequenceProvider.getProvider(cnpj, modelo, serie, baseDir).next();
		// Number 42 with series 1 is stored as "<timestamp>-42-1", where the timestamp is the
		// current time.
		propcache.setProperty(chaveCache, criarValorCache(proximoNumero, serie));
		try {
			propcache.save();
		} catch (ConfigurationException e) {
			LOG.error("Falha ao salvar sequencecache", e);
		}
		return proximoNumero;
	}

	private void addRegistroDFeSequenceCache(DFeSequenceCacheModel dfeSequenceCacheModel) {
		UCpfCnpj cnpj = UCpfCnpj.parse(dfeSequenceCacheModel.getCnpj());
		MODELO_ME modelo = MODELO_ME.fromCodigo(dfeSequenceCacheModel.getModelo());
		String chaveCache = getChaveCache(dfeSequenceCacheModel.getOrderId(), cnpj, modelo);
		// Keeps the record's original date, so expiry counts from the first allocation rather than
		// from the restore.
		propcache.setProperty(chaveCache, criarValorCache(dfeSequenceCacheModel.getNumeroRetornado(), dfeSequenceCacheModel.getSerie(), dfeSequenceCacheModel.getData()));
		try {
			propcache.save();
		} catch (ConfigurationException e) {
			LOG.error("Falha ao salvar sequencecache", e);
		}
	}

	private void addRegistroDFeSequence(DFeSequenceModel dfeSequenceModel) {
		final UCpfCnpj cnpj = UCpfCnpj.parse(dfeSequenceModel.getCnpj());
		final MODELO_ME modelo = MODELO_ME.fromCodigo(dfeSequenceModel.getModelo());
		final int serie = dfeSequenceModel.getSerie();
		final int proximoNumero = dfeSequenceModel.getProximoNumero();
		// getProvider creates the counter file if it is absent; the counter is then overwritten
		// with the restored next number.
		final FileDFeSequenceProvider dfeSequenceProvider = FileDFeSequenceProvider.getProvider(cnpj, modelo, serie, baseDir);
		dfeSequenceProvider.setProximoNumero(proximoNumero);
	}

	@Override
	protected void limparChavesAntigas() {
		// The limit comes from the parent class; only entries dated strictly before it are
		// removed.
		Date dataLimite = getDataLimite();
		for(Iterator<String> keys = propcache.getKeys(); keys.hasNext();) {
			String key = keys.next();
			try {
				DFeSequenceCacheModel dfeSeqCache = getDFeSequenceCacheFromProperty(key);
				Date dataRegistro = dfeSeqCache.getData();
				if(dataRegistro.before(dataLimite)){
					LOG.info("Limpando chave " + key + " expirada," + " data de origem: " + dataRegistro);
					propcache.clearProperty(key);
				}
			} catch (ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
				LOG.trace("Nao foi possivel parsear a chave '" + key + "' para verificar se ja expirou seu tempo de vida (excluindo propriedade...)", e);
				propcache.clearProperty(key);
			}
		}
		
	}

	/**
	 * Returns null when the key is absent. A malformed value throws NumberFormatException or
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	SerieNumeroHolder getSerieNumeroFromProperty(String key) {

		String valor = propcache.getString(key);
		if (valor == null) {
			return null;
		}

		// Index 0, the timestamp, is ignored here; only the number and series are needed.
		String[] split = valor.split("\\-");
		int numero = Integer.parseInt(split[1]);
		int serie = Integer.parseInt(split[2]);

		return new SerieNumeroHolder(serie, numero);
	}
	
	DFeSequenceCacheModel getDFeSequenceCacheFromProperty(String key) throws ParseException {
		// An order id containing '-' shifts every field, so such keys fail to parse and are
		// deleted by the callers that catch the error.
		final String[] keySplit = key.split("\\-");
		final String orderId = keySplit[0];
		final String cnpj = keySplit[1];
		final Integer modelo = Integer.valueOf(keySplit[2]);

		final String[] valueSplit = propcache.getString(key).split("\\-");
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		final Date data = new SimpleDateFormat(DATE_PATTERN_REGISTRO).parse(valueSplit[0]);
		final Integer numero = Integer.valueOf(valueSplit[1]);
		final Integer serie = Integer.valueOf(valueSplit[2]);

		return new DFeSequenceCacheModel(numero, orderId, serie, modelo, cnpj, TIPO_AMBIENTE_DEFAULT, data);
	}

	/**
	 * Stamps the value with the current time, which is what later expiry is measured against.
	 */
	String criarValorCache(final int numero, final int serie) {
		return criarValorCache(numero, serie, new Date());
	}

	String criarValorCache(final int numero, final int serie, final Date data) {
		StringBuilder sb = new StringBuilder()
								.append(new SimpleDateFormat(DATE_PATTERN_REGISTRO).format(data))
								.append("-")
								.append(numero)
								.append("-")
								.append(serie);
		return sb.toString();
	}

	String getChaveCache(String orderId, UCpfCnpj cnpj, MODELO_ME modelo) {
		// The cnpj is written without mask characters, so masked and unmasked inputs for the same
		// issuer map to the same key.
		return orderId + "-" + cnpj.getNoMask() + "-" + modelo.getCodigoModelo();
	}
	
	/**
	 * Constroi uma chave alternativa, trocando o sufixo de data (ddMMyy) do numero do pedido pela data do dia anterior.
	 * @param orderId numero do pedido
	 * @param cnpj
	 * @param modelo
	 * @return a chave construida com o numero do pedido com a alteracao do sufixo relativa a data do dia anterior
	 */
	String getChaveCacheAlternativa(String orderId, UCpfCnpj cnpj, MODELO_ME modelo) {
		// The id needs at least one character before the suffix; an id of exactly six characters
		// yields no alternative key.
		if(orderId.length() <= QTD_CASAS_PATTERN_DATA_NO_PEDIDO){
			return null;
		}
		
		// obtem a parte do numero do pedido que nao faz parte da data
		String partePedido = orderId.substring(0, orderId.length() - QTD_CASAS_PATTERN_DATA_NO_PEDIDO);
		
		// obtem a parte do numero ddMMyy do dia anterior
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN_NUMERO_PEDIDO);
		// Yesterday is taken from the system clock in the default time zone, not from the order
		// id. For id "AB" followed by any six characters, the result is "AB" plus yesterday's
		// ddMMyy, whether or not the original suffix was a date.
		Calendar calendarOntem = Calendar.getInstance();
		calendarOntem.add(Calendar.DAY_OF_MONTH, -1);
		
		// constroi o novo numero do pedido com a data do dia anterior
		String novoNumeroPedido = partePedido + dateFormat.format(calendarOntem.getTime());
		return novoNumeroPedido + "-" + cnpj.getNoMask() + "-" + modelo.getCodigoModelo();
	}

	@Override
	protected void inserirNovoRegistro(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie,
			TIPO_AMBIENTE tipoAmbiente, Integer numeroJaRetornado, Integer proximoNumero)
			throws NFeConversionException {
		// NotImplementedException is unchecked, so callers of this provider get a runtime failure
		// rather than the declared NFeConversionException.
		throw new NotImplementedException("O metodo 'inserirNovoRegistro' nao esta implementado para DFe Sequence em arquivo porque nao seria usado" +
				" e porque essa funcionalidade sera descontinuada em breve, funcionando somente em banco de dados");
	}
	
	@Override
	protected void inserirNovoRegistro(DFeSequenceModel dfeSequence) throws NFeConversionException {
		throw new NotImplementedException("O metodo 'inserirNovoRegistro' nao esta implementado para DFe Sequence em arquivo porque nao seria usado" +
				" e porque essa funcionalidade sera descontinuada em breve, funcionando somente em banco de dados");
	}
	
	@Override
	public void atualizarRegistro(DFeSequenceModel dfeSequenceFrom, DFeSequenceModel dfeSequenceTo) throws NFeConversionException {
		throw new NotImplementedException("O metodo 'atualizarRegistro' nao esta implementado para DFe Sequence em arquivo porque nao seria usado" +
				" e porque essa funcionalidade sera descontinuada em breve, funcionando somente em banco de dados");
	}
	
	@Override
	public void excluirRegistro(DFeSequenceModel dfeSequence) throws NFeConversionException {
		throw new NotImplementedException("O metodo 'excluirRegistro' nao esta implementado para DFe Sequence em arquivo porque nao seria usado" +
				" e porque essa funcionalidade sera descontinuada em breve, funcionando somente em banco de dados");
	}
}
