/*
 * General key/value configuration backed by the Config that ConfigPool returns for "meconfig".
 * Reads trim the stored text; when a key is absent, most getters use the default from ME_KEYS, and
 * the typed getters parse the text. The static getInstance returns whatever ConfigFactoryDelegate
 * provides, not necessarily this class. _getInstance lazily creates the single MEConfig that the
 * delegate's fallback factory returns. setProperty writes a value and saves the file on every
 * call.
 */
package br.com.zenmeren.nfe;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuracao geral do motor (arquivo meconfig.properties, ver {@link ConfigPool}). Uma chave sem
 * valor configurado vale o seu padrao. {@link #getInstance()} devolve a configuracao que o programa
 * instalou no {@link ConfigFactoryDelegate} (no periferico, a do periferico).
 */
public class MEConfig implements KeyedConfigAmbiente
{
	private static final String NOME_CONFIG = "meconfig";

	/**
	 * Assigned only by _getInstance while still null, so it is never replaced once created.
	 */
	private static MEConfig instance;

	private final Config config;

	/**
	 * Chaves da configuracao geral, com o valor padrao de cada uma.
	 */
	public enum ME_KEYS implements KeyedConfig.ConfigKey
	{
		/**
		 * Parsed by getAmbiente through getInt and handed to TIPO_AMBIENTE.fromValue.
		 */
		AMBIENTE("2"),
		CADASTRO_DESTINATARIO_REQUER_VINCULO_CNPJ_EMITENTE("false"),
		CODIGO_ATIVACAO_SAT(""),
		COMPLETA_NFE2_ATIVO("false"),
		COMPLETA_NFE2_CRT_PADRAO_EMITENTE("3"),
		COMPLETA_NFE2_EXTRACT_NCM_DESCR_PRODUTO("false"),
		COMPLETA_NFE2_INDTOT_PADRAO_PRODUTO("1"),
		COMPLETA_NFE2_NCM_PADRAO_PRODUTO(""),
		CONSULTA_FILTRO_CARGA_E_ROTA("false"),
		CONSULTA_FILTRO_CROSSDOCKING("false"),
		CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA("Contingencia automatica por falha de comunicacao com a central"),
		CONTINGENCIA_JUSTIFICATIVA(""),
		CONTINGENCIA_JUSTIFICATIVA_CTE(""),
		CONTINGENCIA_JUSTIFICATIVA_NFCE(""),
		CONTINGENCIA_TIMESTAMP_INICIO("0"),
		CONTINGENCIA_TIMESTAMP_INICIO_NFCE("0"),
		CONVERSOR_ND_ENVIAR_DANFE("false"),
		CONVERSOR_ND_EXIGIR_INDICADOR_FIM_ARQUIVO("false"),
		CONVERSOR_ND_PASTA_GRAVACAO_XML_FALHA_SCHEMA(""),
		CONVERSOR_NFE310_AUTO_COMPLETE_XML_SEFAZ("false"),
		CONVERSOR_NFE310_INDSINC_PADRAO("0"),
		CONVERSOR_NFE_GERAL_COMPLETAR_DECIMAIS("false"),
		DLL_INTEGRACAO_SAT(""),
		EMAIL_ANEXO_ENVIAR_DAME_POR_PADRAO("true"),
		EMAIL_ASSUNTO_RAZAO_EMITENTE("false"),
		EMAIL_ENVIAR_DFE_AUTORIZADO("false"),
		EMAIL_ENVIAR_EM_HOMOLOGACAO("false"),
		EMITIR_NFE_HOMOLOGACAO("false"),
		ENVIAR_EMAIL_PARA_UNICO_DESTINATARIO("false"),
		GERADOR_RESPOSTA_OOBJ_GERAR_INFPROT_ARQUIVOS_INVALIDOS("false"),
		GERADOR_RESPOSTA_TXTSP_GERAR_B_ARQUIVOS_INVALIDOS("false"),
		GRAVAR_PROC_MANIFESTACAO_AUTORIZADAS_PASTA("false"),
		GRAVAR_PROC_MES_AUTORIZADAS_NOME_COM_CNPJ_DEST("false"),
		GRAVAR_PROC_MES_AUTORIZADAS_PASTA("false"),
		HABILITAR_GRAVAR_CFE_EMITIDO("true"),
		HABILITAR_GRAVAR_PROC("true"),
		HABILITAR_INTEGRACAO_SAT("false"),
		IDLE_MODE_ATIVO("false"),
		IMPRESSAO_LOCK_ATIVADO("false"),
		IMPRESSAO_LOCK_CARENCIA_MS("0"),
		IMPRESSAO_LOCK_DURACAO_MINIMA_SEG("0"),
		IMPRESSAO_LOCK_DURACAO_SEG("0"),
		IMPRESSAO_LOCK_PROPORCAO_DISPONIBILIDADE_MOTOR("1"),
		IMPRESSAO_LOCK_REALIZADO_MS("0"),
		IMPRESSAO_LOCK_SOLICITADO_MS("0"),
		INTEGRACAO_NOOV_ATIVA("false"),
		IS_BUREAU("false"),
		MOTOR_MAIL_CLASSE_ENVIO_EMAIL(""),
		NFE_VERSAO_PREFERIDA("4.00"),
		NOOV_API_KEY(""),
		NOOV_API_SECRET(""),
		NOOV_APP_EMAIL_DESENV(""),
		NOOV_APP_NAME(""),
		/**
		 * The only key whose default is null, so getString on it can return null when it is unset,
		 * while every other key falls back to text.
		 */
		PASTA_BASE_GRAVAR_PROC(null),
		PASTA_BASE_GRAVA_CFE_EMITIDO(""),
		PASTA_JASPER_CENTRAL_ALTERNATIVA(""),
		PROXY_HOST(""),
		PROXY_USERNAME(""),
		QTDE_DIAS_CANCELAMENTO_NFE("1"),
		RECEBE_CONSOME_EM_BATCH("false"),
		RECEBE_CONSULTA_INTERMEDIARIA_DIAS("0"),
		RECEPCAO_FORCAR_SUBSTITUICAO("false"),
		RETORNO_REMOVER_ZEROS_ESQUERDA_ID("false"),
		SEPARAR_CFE_POR_DATA("true"),
		SEPARAR_PROC_POR_CNPJ("true"),
		TEMPO_ATRASO_DATA_HORA_CCE_EM_MINUTOS("0"),
		TEMPO_EXPIRACAO_CACHE_PEDIDOS_NFCE("60"),
		VERSAO_SAT("0.07"),
		VIEW_CONSULTA_POR_NUMERO_FATURA("");

		private final String valorDefault;

		private ME_KEYS(String valorDefault)
		{
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault()
		{
			return valorDefault;
		}

		/**
		 * O valor configurado (nao o padrao).
		 */
		public String getValor()
		{
			// Reads through getInstance, i.e. whatever configuration the delegate provides. Under
			// MEConfig an absent key yields its default.
			return MEConfig.getInstance().getString(this);
		}
	}

	protected MEConfig(Config config)
	{
		this.config = config;
	}

	/**
	 * Returns the delegate's general configuration, which is the MEConfig instance when the
	 * fallback factory is in use.
	 */
	public static KeyedConfigAmbiente getInstance()
	{
		return ConfigFactoryDelegate.getInstance();
	}

	/**
	 * Synchronized so concurrent first calls create one instance; ConfigPool is consulted only on
	 * that first call.
	 */
	public static synchronized MEConfig _getInstance()
	{
		if (instance == null)
		{
			instance = new MEConfig(ConfigPool.getConfig(NOME_CONFIG));
		}
		return instance;
	}

	/**
	 * Uses the delegate's configuration, so an installed factory can answer differently from this
	 * file.
	 */
	public static TIPO_AMBIENTE getAmbienteGlobal()
	{
		return getInstance().getAmbiente();
	}

	/**
	 * A pasta de relatorios alternativa, ou null quando nao configurada.
	 */
	public File getPastaJasperAlternativa()
	{
		String pasta = getString(ME_KEYS.PASTA_JASPER_CENTRAL_ALTERNATIVA);
		return StringUtils.isBlank(pasta) ? null : new File(pasta);
	}

	/**
	 * Grava o valor no arquivo de configuracao.
	 */
	public synchronized void setProperty(ConfigKey chave, Object valor)
	{
		// A null value is stored as an empty string. getString then returns "" rather than the
		// default; getInt with a padrao treats it as unset, and getInt without one throws
		// NumberFormatException.
		config.setProperty(chave.name(), valor == null ? "" : valor.toString());
		try
		{
			// Saved after each change. An IOException is rethrown as IllegalStateException after
			// config.setProperty has already run.
			config.salvar();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Falha ao gravar a configuracao " + chave.name() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getString(String chave)
	{
		// The only read of the store. A missing key gives null, and a present value is trimmed,
		// e.g. " 1 " becomes "1".
		String valor = config.getProperty(chave);
		return valor == null ? null : valor.trim();
	}

	@Override
	public String getString(ConfigKey chave)
	{
		// Uses the key's default only when the key is absent, not when its stored value is empty.
		return getString(chave, chave.getValorDefault());
	}

	@Override
	public String getString(ConfigKey chave, String padrao)
	{
		String valor = getString(chave.name());
		return valor == null ? padrao : valor;
	}

	@Override
	public int getInt(ConfigKey chave)
	{
		// An absent key parses its default, e.g. QTDE_DIAS_CANCELAMENTO_NFE gives 1. A blank
		// stored value makes parseInt throw.
		return Integer.parseInt(getString(chave).trim());
	}

	@Override
	public int getInt(ConfigKey chave, int padrao)
	{
		// Ignores the enum default: an absent or blank value gives padrao, e.g. an empty stored
		// AMBIENTE with padrao 1 returns 1.
		String valor = getString(chave, null);
		return StringUtils.isBlank(valor) ? padrao : Integer.parseInt(valor);
	}

	@Override
	public long getLong(ConfigKey chave)
	{
		return Long.parseLong(getString(chave).trim());
	}

	@Override
	public long getLong(ConfigKey chave, long padrao)
	{
		String valor = getString(chave, null);
		return StringUtils.isBlank(valor) ? padrao : Long.parseLong(valor);
	}

	@Override
	public double getDouble(ConfigKey chave)
	{
		return Double.parseDouble(getString(chave).trim());
	}

	@Override
	public boolean getBoolean(ConfigKey chave)
	{
		// parseBoolean ignores case and maps anything but "true" to false, including a null
		// default.
		return Boolean.parseBoolean(getString(chave));
	}

	@Override
	public boolean getBoolean(ConfigKey chave, boolean padrao)
	{
		String valor = getString(chave, null);
		return StringUtils.isBlank(valor) ? padrao : Boolean.parseBoolean(valor);
	}

	@Override
	public boolean getBoolean(String chave, boolean padrao)
	{
		String valor = getString(chave);
		return StringUtils.isBlank(valor) ? padrao : Boolean.parseBoolean(valor);
	}

	@Override
	public List<String> getList(ConfigKey chave)
	{
		List<String> lista = new ArrayList<String>();
		// defaultString turns null into "" so split yields nothing. Blank pieces are dropped and
		// the rest trimmed, e.g. " a, ,b" gives [a, b].
		for (String valor : StringUtils.split(StringUtils.defaultString(getString(chave)), ','))
		{
			if (StringUtils.isNotBlank(valor))
			{
				lista.add(valor.trim());
			}
		}
		return lista;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente()
	{
		// Goes through getInt(ConfigKey), so a blank stored AMBIENTE throws NumberFormatException
		// before fromValue is reached.
		return TIPO_AMBIENTE.fromValue(getInt(ME_KEYS.AMBIENTE));
	}

	@Override
	public TIPO_AMBIENTE getAmbienteConfigured()
	{
		return getAmbiente();
	}

	@Override
	public boolean temAlgumaConfigHabilitada(ConfigKey chave)
	{
		// Nothing is grouped here, so this is the key's own boolean value with the same parsing as
		// getBoolean.
		return getBoolean(chave);
	}
}
