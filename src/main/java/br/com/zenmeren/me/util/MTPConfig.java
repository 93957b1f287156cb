/*
 * Loads and saves per-branch settings kept as properties files in one root folder. For a
 * hierarchical instance, a branch key that is missing or blank falls back to the general file, and
 * then to the default of the matching MTP_KEYS constant. Static caches hold the general instance
 * and one instance per number and mode, and setPastaRaiz clears them so later lookups read the new
 * folder. The hierarchical and own-values views of a branch share one Properties object, so a
 * write through either is seen by both, and each setProperty rewrites the whole file at once. The
 * class also builds message selectors from branch numbers and resolves the install's unique id
 * from system preferences or the general file.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.sistemaproperties.SistemaProperties;
import br.com.zenmeren.util.config.sistemaproperties.SistemaPropertiesParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oobj.nfe.util.LocalizadorCertCliente;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuracao do periferico, na pasta raiz: preferencias-padrao.properties (a geral) e um
 * preferencias-&lt;cnpj&gt;.properties por filial, cujas chaves sem valor vem da geral (quando
 * hierarquica) e, por fim, do padrao da chave. setProperty grava no arquivo na hora. A pasta raiz
 * guarda tambem o sistema.properties.
 */
public class MTPConfig implements KeyedConfigAmbiente, ReadablePropertyHolder
{
	private static final Logger LOG = Logger.getLogger(MTPConfig.class);

	private static final String PREFIXO_PREFERENCIAS = "preferencias-";

	private static final String SUFIXO_PREFERENCIAS = ".properties";

	private static final String ARQUIVO_PADRAO = PREFIXO_PREFERENCIAS + "padrao" + SUFIXO_PREFERENCIAS;

	private static final String ARQUIVO_SISTEMA = "sistema.properties";

	/**
	 * Matches only names with exactly 14 digits between prefix and suffix, so
	 * "preferencias-11111111111111.properties" yields group 1 "11111111111111", while the padrao
	 * file and any masked number are not listed as branches.
	 */
	private static final Pattern PADRAO_ARQUIVO_FILIAL = Pattern.compile(PREFIXO_PREFERENCIAS + "(\\d{14})\\.properties");

	private static final String SUFIXO_URL_MOM = "mom";

	/**
	 * Filled on first use by getPastaRaiz; replacing it through setPastaRaiz also drops the cached
	 * instances.
	 */
	private static File pastaRaiz;

	/**
	 * Null until the first getInstancePadrao and again after each setPastaRaiz.
	 */
	private static MTPConfig instancePadrao;

	/**
	 * Keyed by the bare number for the hierarchical view and by the number plus "-propria" for the
	 * own-values view; read and written only inside class-locked static methods.
	 */
	private static final Map<String, MTPConfig> INSTANCIAS = new HashMap<String, MTPConfig>();

	/**
	 * Only setInstalacaoAnterior changes it; while it stays false, deveInformarNovaInstalacao
	 * reports a new install.
	 */
	private static boolean instalacaoAnterior;

	private final File arquivo;

	/**
	 * Where blank keys are looked up next; null for the general instance and for own-values views,
	 * which ends the chain in getValorGravado.
	 */
	private final MTPConfig geral;

	/**
	 * Can be the same object as the one in the other view of this file, which is why writes lock
	 * it and not only this instance.
	 */
	private final Properties propriedades;

	/**
	 * Chaves do periferico, com o valor padrao de cada uma.
	 */
	public enum MTP_KEYS implements KeyedConfig.ConfigKey
	{
		ATIVAR_CONTINGENCIA_AUTOMATICAMENTE("false"),
		CERTIFICADO_CAMINHO_DLL(""),
		CERTIFICADO_CAMINHO_OU_SLOT(""),
		CERTIFICADO_SENHA_OU_PIN(""),
		CERTIFICADO_TIPO(""),
		CNPJ_DO_CLIENTE(""),
		CONV_OOBJ_PRE_TRATAR("false"),
		DESCARTAR_MENSAGEM_SE_IMPRESSORA_INDISPONIVEL("false"),
		DIVISAO_PASTAS_POR_CNPJ_XML_OFF_NFCE("false"),
		DIVISAO_PASTAS_RECEBIMENTO(""),
		DIVISAO_PASTAS_RECEBIMENTO_ATIVO("false"),
		ENFILEIRADOR_HTTP_FILAS_PERMITEM_EXCEPTION_QUANDO_DIFERENTE_OK(""),
		EXCLUIR_PROCESSADOS_ANTIGOS("true"),
		EXCLUIR_RETORNOCOPIA_ANTIGOS("true"),
		FILA_HTTP_DELAY_IF_EMPTY("1000"),
		FILA_HTTP_DELAY_IF_EMPTY_IDLE("10000"),
		FILA_HTTP_IDLE_TRIGGER_SEG("300"),
		FILA_HTTP_TIMEOUT_IDLE("30000"),
		FUNCAO_ENVIAR_VENDA_COM_CONTEUDO_STRING("false"),
		GERAR_DADFE_REDUZIDA("false"),
		HTTP_CONNECTION_REQUEST_TIMEOUT_MS("20000"),
		HTTP_CONNECTION_TIMEOUT_MS("20000"),
		HTTP_FORCAR_TIMEOUT("false"),
		HTTP_REALM("oobj-nfe"),
		HTTP_SENHA(""),
		HTTP_TIMEOUT_MS("20000"),
		HTTP_USUARIO(""),
		ID_CLIENTE(""),
		IMPORTACAO_ENVIAR_DAME_EMAIL("false"),
		IMPORTACAO_ENVIAR_EMAIL("false"),
		IMPORTACAO_EXCLUIR_ARQUIVOS_PROCESSADOS("false"),
		IMPORTACAO_FAZER_IMPORTACAO("false"),
		/**
		 * Path defaults like this one are computed once, when the enum initializes, from whatever
		 * Arquivo.getWritableRootDir returns at that moment.
		 */
		IMPORTACAO_PASTA_ENTRADA(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/Importacao").getAbsolutePath()),
		IMPRESSAO_DANFCE_CANCELADA("false"),
		IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT("false"),
		IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE("false"),
		IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE(""),
		IMPRESSAO_MULTIPLA_LISTA_OBSCONT(""),
		IMPRESSORA_CONTINGENCIA(""),
		IMPRESSORA_CONTINGENCIA_BANDEJA(""),
		IMPRESSORA_CONTINGENCIA_CAMINHO_LOGO_CLIENTE_PERSONALIZADO(""),
		IMPRESSORA_CONTINGENCIA_COPIAS("2"),
		IMPRESSORA_CONTINGENCIA_ENDERECO_PERSONALIZADO(""),
		IMPRESSORA_CONTINGENCIA_MARCA(""),
		IMPRESSORA_CONTINGENCIA_PAPEL(""),
		IMPRESSORA_CONTINGENCIA_TIPO_COMUNICACAO(""),
		IMPRESSORA_NORMAL(""),
		IMPRESSORA_NORMAL_BANDEJA(""),
		IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO(""),
		IMPRESSORA_NORMAL_COPIAS("1"),
		IMPRESSORA_NORMAL_ENDERECO_PERSONALIZADO(""),
		IMPRESSORA_NORMAL_MARCA(""),
		IMPRESSORA_NORMAL_PAPEL(""),
		IMPRESSORA_NORMAL_TIPO_COMUNICACAO(""),
		IMPRIMIR_IMPRESSORA_PADRAO_CASO_IMPRESSORA_INDISPONIVEL("false"),
		INSTANCIA_ARQUIVA_XML_OFF_NFCE("false"),
		INSTANCIA_FAZ_IMPRESSAO("false"),
		INSTANCIA_FAZ_INTEGRACAO("true"),
		INSTANCIA_FAZ_RECEBIMENTO("false"),
		INSTANCIA_GRAVA_DADFE_RECEBIMENTO("false"),
		INSTANCIA_GRAVA_PDF_AUTORIZADOS("false"),
		INSTANCIA_IDENTIFICACAO_UNICA(""),
		INSTANCIA_MENSAGENS_IDENTIFICADAS("true"),
		INTEGRACAO_CODIFICACAO("UTF-8"),
		INTEGRACAO_REMOVER_ACENTUACAO("false"),
		INTEGRADOR_ATIVO("false"),
		INTEGRADOR_HTTP_ATIVO("false"),
		INTEGRADOR_HTTP_TIPO(""),
		INTEGRADOR_HTTP_V2_AUTH_HEADER(""),
		INTEGRADOR_HTTP_V2_AUTH_HEADER_VALUE(""),
		INTEGRADOR_HTTP_V2_INTERVALO_ENTRE_TENTATIVAS_MS("5000"),
		INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_ENVIO("3"),
		INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_RESPOSTA("3"),
		INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS("5000"),
		INTEGRADOR_PORTA("8089"),
		INTEGRADOR_SOCKET_ATIVO("false"),
		INTEGRADOR_THREADS_PASTA("1"),
		INTEGRADOR_THREADS_REST("1"),
		INTEGRADOR_TIMEOUT("60000"),
		INTERVALO_ESPERA_TENTATIVA_REENVIO_SEG("60"),
		INTERVALO_MONITORAMENTO_CONECTIVIDADE("30"),
		INTERVALO_REINICIALIZACAO_OOBJ_SYNC("24"),
		MECANISMO_FILA_MOTOR_CENTRAL("br.com.zenmeren.util.fila.http.FilaHttpFactory"),
		MECANISMO_JMS_JMSADMIN_FILA_CENTRAL(""),
		MODULO_ATIVO_EMISSAO_CTE("false"),
		MODULO_ATIVO_EMISSAO_MDFE("false"),
		MODULO_ATIVO_EMISSAO_NFCE("false"),
		MODULO_ATIVO_EMISSAO_NFE("true"),
		MODULO_ATIVO_EMISSAO_NFSE("false"),
		MOTIVO_CANCELAMENTO_DEFAULT("Cancelamento solicitado pelo emitente"),
		NOTIFICAR_ENTREGA_ARQUIVO_RECEBIDO("false"),
		NOTIFICAR_FIM_PROCESSAMENTO("false"),
		NOTIFICAR_INICIO_PROCESSAMENTO("false"),
		NOTIFICAR_MUCANCA_CONECTIVIDADE("true"),
		ORGANIZAR_PROCESSADOS("true"),
		ORGANIZAR_RETORNO("false"),
		ORGANIZAR_RETORNOCOPIA("true"),
		PASTA_ARQUIVACAO_XML_OFF_NFCE(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/XML-Off-NFCe").getAbsolutePath()),
		PASTA_BASE_GRAVA_DADFE_RECEBIMENTO(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/Recebimento-PDF").getAbsolutePath()),
		PASTA_BASE_RECEBIMENTO(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/Recebimento").getAbsolutePath()),
		PASTA_DAME(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/PDF").getAbsolutePath()),
		PASTA_ENTRADA(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/Entrada").getAbsolutePath()),
		PASTA_ENTRADA_INTERVALO_MS("1000"),
		PASTA_ENTRADA_LER_RECURSIVAMENTE("false"),
		PASTA_SAIDA(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/Saida").getAbsolutePath()),
		PROCESSAR_DOCUMENTOS_PELO_RECEBE_NFE(""),
		PROXY_FORCAR_HEADER("false"),
		PROXY_HOST(""),
		PROXY_NTLM("false"),
		PROXY_PASSWORD(""),
		PROXY_PORT("3128"),
		PROXY_REQUER_AUTENTICACAO("false"),
		PROXY_USERNAME(""),
		RECEBE_NFE_EXCLUIR_ARQUIVOS_PROCESSADOS("false"),
		RECEBE_NFE_PASTA_ENTRADA(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/RecebeNFe").getAbsolutePath()),
		REPROCESSAR_FALHA_ASSINATURA("false"),
		SERIE("1"),
		TEMPO_CONTINGENCIA_AUTOMATICA_NFCE("7200000"),
		TEMPO_DE_ESPERA_REEMISSAO_POR_FALHA_ASSINATURA("60"),
		TEMPO_PARA_EXCLUIR_PROCESSADOS("30"),
		TEMPO_PARA_EXCLUIR_RETORNOCOPIA("30"),
		TIMEZONE("America/Sao_Paulo"),
		TOKENS_QRCODE(""),
		URL_FILA_CENTRAL(""),
		USAR_PROXY("false");

		/**
		 * Returned by getProperty and getString(ConfigKey) when no file in the chain holds a
		 * non-blank value.
		 */
		private final String valorDefault;

		private MTP_KEYS(String valorDefault)
		{
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault()
		{
			return valorDefault;
		}
	}

	/**
	 * A missing file leaves the Properties empty, so every read falls back, and the file is only
	 * created on the first setProperty; a read error becomes an IllegalStateException.
	 */
	private MTPConfig(File arquivo, MTPConfig geral)
	{
		this.arquivo = arquivo;
		this.geral = geral;
		this.propriedades = new Properties();
		if (arquivo.isFile())
		{
			try (InputStream in = new FileInputStream(arquivo))
			{
				propriedades.load(in);
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Falha ao ler " + arquivo + ": " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Outra vista do mesmo arquivo, com as mesmas propriedades.
	 */
	private MTPConfig(MTPConfig irma, MTPConfig geral)
	{
		this.arquivo = irma.arquivo;
		this.geral = geral;
		// The same Properties instance, not a copy, so both views see each other's writes; only
		// the fallback link differs.
		this.propriedades = irma.propriedades;
	}

	// ------------------------------------------------------------------ pasta raiz e instancias

	/**
	 * Sem pasta definida, usa a pasta de dados do {@link PreferencesUtil}.
	 */
	public static synchronized File getPastaRaiz()
	{
		// Checked under the class lock, so PreferencesUtil is consulted once even when threads
		// race on the first call.
		if (pastaRaiz == null)
		{
			pastaRaiz = new PreferencesUtil().getDataDir();
		}
		return pastaRaiz;
	}

	/**
	 * Cria a pasta se preciso; as configuracoes passam a ser lidas dela.
	 */
	public static synchronized void setPastaRaiz(File pasta) throws IOException
	{
		// An existing folder skips mkdirs; a folder that cannot be created raises IOException
		// before any static state changes.
		if (!pasta.isDirectory() && !pasta.mkdirs())
		{
			throw new IOException("Nao consegui criar a pasta " + pasta.getAbsolutePath());
		}
		pastaRaiz = pasta;
		// Dropping both caches makes the next lookups open files under the new folder; instances
		// callers already hold keep pointing at their old file.
		instancePadrao = null;
		INSTANCIAS.clear();
	}

	/**
	 * Com registrar, a pasta tambem fica gravada como a pasta de instalacao no sistema.properties.
	 */
	public static void setPastaRaiz(File pasta, boolean registrar) throws IOException
	{
		setPastaRaiz(pasta);
		if (registrar)
		{
			// getConfigSistema now reads sistema.properties in the folder just set, and the new
			// value overwrites any folder already recorded.
			Config sistema = getConfigSistema();
			sistema.setProperty(SistemaPropertiesParams.DIRETORIO_INSTALACAO_PADRAO.getProperty(), pasta.getAbsolutePath());
			sistema.salvar();
		}
	}

	public static synchronized MTPConfig getInstancePadrao()
	{
		if (instancePadrao == null)
		{
			// The general instance has no fallback, so its chain ends at the MTP_KEYS defaults.
			instancePadrao = new MTPConfig(new File(getPastaRaiz(), ARQUIVO_PADRAO), null);
		}
		return instancePadrao;
	}

	public static MTPConfig getInstance(String cnpj)
	{
		return getInstance(cnpj, true);
	}

	public static MTPConfig getInstance(UCpfCnpj cnpj)
	{
		return getInstance(cnpj, true);
	}

	/**
	 * Sem CNPJ (respostas sem emitente conhecido), a configuracao geral.
	 */
	public static MTPConfig getInstance(UCpfCnpj cnpj, boolean hierarquica)
	{
		return cnpj == null ? getInstancePadrao() : getInstance(cnpj.getNoMask(), hierarquica);
	}

	/**
	 * A configuracao da filial; hierarquica, o que ela nao define vem da geral.
	 */
	public static synchronized MTPConfig getInstance(String cnpj, boolean hierarquica)
	{
		// The cache key and the file name both use the number as retiraMascara returns it.
		String numero = UCpfCnpj.retiraMascara(cnpj);
		// For example "11111111111111" for the hierarchical view and "11111111111111-propria" for
		// the own-values view.
		String chave = numero + (hierarquica ? "" : "-propria");
		MTPConfig config = INSTANCIAS.get(chave);
		if (config == null)
		{
			MTPConfig geral = hierarquica ? getInstancePadrao() : null;
			// a outra vista do mesmo arquivo, se ja existe, divide com esta as propriedades
			MTPConfig irma = INSTANCIAS.get(numero + (hierarquica ? "-propria" : ""));
			// Only the first view created for a number reads the file; the second reuses its
			// Properties and sets its own fallback.
			config = irma != null ? new MTPConfig(irma, geral)
					: new MTPConfig(new File(getPastaRaiz(), PREFIXO_PREFERENCIAS + numero + SUFIXO_PREFERENCIAS), geral);
			INSTANCIAS.put(chave, config);
		}
		return config;
	}

	public static TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj)
	{
		// A null cnpj resolves to the general config, so the general ambiente is returned.
		return getInstance(cnpj).getAmbiente();
	}

	public static TIPO_AMBIENTE getAmbiente(String cnpj)
	{
		return getInstance(cnpj).getAmbiente();
	}

	/**
	 * As filiais com preferencias-&lt;cnpj&gt;.properties na pasta raiz, ou null se nao ha nenhuma.
	 */
	public static UCpfCnpj[] getFiliais()
	{
		List<String> cnpjs = getCnpjFiliais();
		// Callers get null, not an empty array, when no branch file exists.
		if (cnpjs.isEmpty())
		{
			return null;
		}
		UCpfCnpj[] filiais = new UCpfCnpj[cnpjs.size()];
		for (int i = 0; i < filiais.length; i++)
		{
			filiais[i] = new UCpfCnpj(cnpjs.get(i));
		}
		return filiais;
	}

	public static List<String> getCnpjFiliais()
	{
		List<String> cnpjs = new ArrayList<String>();
		// File.list gives null when the root is not a readable directory, which leaves the list
		// empty.
		String[] nomes = getPastaRaiz().list();
		if (nomes != null)
		{
			// Sorting puts the branches in ascending number order, and getConfigFiliais keeps that
			// order through its LinkedHashMap.
			Arrays.sort(nomes);
			for (String nome : nomes)
			{
				Matcher matcher = PADRAO_ARQUIVO_FILIAL.matcher(nome);
				if (matcher.matches())
				{
					cnpjs.add(matcher.group(1));
				}
			}
		}
		return cnpjs;
	}

	public static Configuration getConfigPadrao()
	{
		// A fresh read on each call, apart from the cached MTPConfig instances and with no
		// MTP_KEYS defaults applied.
		return lerConfiguration(new File(getPastaRaiz(), ARQUIVO_PADRAO));
	}

	public static Map<UCpfCnpj, Configuration> getConfigFiliais()
	{
		Map<UCpfCnpj, Configuration> configs = new LinkedHashMap<UCpfCnpj, Configuration>();
		for (String cnpj : getCnpjFiliais())
		{
			configs.put(new UCpfCnpj(cnpj), lerConfiguration(new File(getPastaRaiz(), PREFIXO_PREFERENCIAS + cnpj + SUFIXO_PREFERENCIAS)));
		}
		return configs;
	}

	private static PropertiesConfiguration lerConfiguration(File arquivo)
	{
		PropertiesConfiguration config = new PropertiesConfiguration();
		// With delimiter parsing on, commons-configuration would split comma values into lists;
		// turning it off keeps each value as the single string setProperty wrote.
		config.setDelimiterParsingDisabled(true);
		// A missing file yields an empty configuration instead of an error.
		if (arquivo.isFile())
		{
			try
			{
				config.load(arquivo);
			}
			catch (ConfigurationException e)
			{
				throw new IllegalStateException("Falha ao ler " + arquivo + ": " + e.getMessage(), e);
			}
		}
		return config;
	}

	public static Config getConfigSistema()
	{
		// A new Config on each call, always built for the current root folder.
		return new Config(new File(getPastaRaiz(), ARQUIVO_SISTEMA));
	}

	public static SistemaProperties getSistemaProperties()
	{
		return new SistemaProperties(getConfigSistema());
	}

	/**
	 * Passa a usar a pasta como raiz e garante nela o sistema.properties com a pasta de instalacao.
	 */
	public static void garantirConfigSistema(File pasta) throws IOException
	{
		setPastaRaiz(pasta);
		Config sistema = getConfigSistema();
		String chave = SistemaPropertiesParams.DIRETORIO_INSTALACAO_PADRAO.getProperty();
		// Only a blank or missing value is filled in, so an install folder already recorded is
		// kept, unlike setPastaRaiz(pasta, true), which overwrites it.
		if (StringUtils.isBlank(sistema.getProperty(chave)))
		{
			sistema.setProperty(chave, pasta.getAbsolutePath());
			sistema.salvar();
		}
	}

	public static void setInstalacaoAnterior(boolean existia)
	{
		instalacaoAnterior = existia;
	}

	/**
	 * Se esta e uma instalacao nova: a pasta de configuracao nao existia antes desta execucao.
	 */
	public static boolean deveInformarNovaInstalacao()
	{
		return !instalacaoAnterior;
	}

	public static String getIdCliente()
	{
		return getInstancePadrao().getString(MTP_KEYS.ID_CLIENTE);
	}

	/**
	 * O localizador de certificados que o programa registrou na factory.
	 */
	public static LocalizadorCertCliente getLocCert()
	{
		return FactoryUtil.getFactory().get(LocalizadorCertCliente.class);
	}

	// ------------------------------------------------------------------ identificacao da instancia

	public static String criarIdentificacaoUnica()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Garante que esta instalacao tem a sua identificacao unica.
	 */
	public static void identificarInstancia()
	{
		// Called for its side effect: if no id exists anywhere, one is generated and saved in the
		// general file.
		getInstancePadrao().getIdentificacaoUnica();
	}

	/**
	 * A identificacao unica da instalacao: a das preferencias do sistema e, se elas nao puderem
	 * ser usadas, a da configuracao geral; na falta das duas, uma nova, gravada.
	 */
	public String getIdentificacaoUnica()
	{
		String chave = MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA.name();
		String id = null;
		try
		{
			// Reading system preferences can throw at runtime, for example without access to the
			// system store; the failure is logged at debug level and treated as no id.
			id = Preferences.systemNodeForPackage(MTPConfig.class).get(chave, null);
		}
		catch (RuntimeException e)
		{
			LOG.debug("Preferencias do sistema indisponiveis: " + e.getMessage());
		}
		if (StringUtils.isBlank(id))
		{
			// Always the general file, whichever instance this is, so every branch resolves the
			// same id.
			MTPConfig padrao = getInstancePadrao();
			// getValorGravado and not getProperty, since getProperty for this key would call back
			// into this method.
			id = padrao.getValorGravado(chave);
			if (StringUtils.isBlank(id))
			{
				id = criarIdentificacaoUnica();
				// Stores the new UUID so later calls and restarts return it; system preferences
				// are only read here, never written.
				padrao.setProperty(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA, id);
			}
		}
		return id;
	}

	// ------------------------------------------------------------------ seletores de mensagens

	/**
	 * Seletor das mensagens das filiais; com idPeriferico, e a instalacao identifica as suas
	 * mensagens, exclui as que outra instalacao identificou.
	 */
	public static String montarMessageSelector(UCpfCnpj[] filiais, boolean idPeriferico)
	{
		// With two branches this gives "unidade IN ('11111111111111', '22222222222222')".
		String seletor = montarSeletorUnidades("unidade", filiais);
		// When INSTANCIA_MENSAGENS_IDENTIFICADAS is false in the general config, the idPeriferico
		// argument has no effect.
		if (idPeriferico && getInstancePadrao().getBoolean(MTP_KEYS.INSTANCIA_MENSAGENS_IDENTIFICADAS))
		{
			// Messages without idPeriferico stay visible to every install; only those tagged with
			// a different id are left out.
			seletor += " AND (idPeriferico IS NULL OR idPeriferico = '" + getInstancePadrao().getIdentificacaoUnica() + "')";
		}
		return seletor;
	}

	/**
	 * Seletor das mensagens das filiais (na unidade ou, como as de impressao, no cnpjEmit); com
	 * idPeriferico, e a instalacao identifica as suas mensagens, so as identificadas com esta instalacao.
	 */
	public static String montarMessageSelectorComIdPerifericoObrigatorio(UCpfCnpj[] filiais, boolean idPeriferico)
	{
		// Matches on either property, e.g. "(unidade IN ('11111111111111') OR cnpjEmit IN
		// ('11111111111111'))".
		String seletor = "(" + montarSeletorUnidades("unidade", filiais) + " OR " + montarSeletorUnidades("cnpjEmit", filiais) + ")";
		if (idPeriferico && getInstancePadrao().getBoolean(MTP_KEYS.INSTANCIA_MENSAGENS_IDENTIFICADAS))
		{
			// Unlike montarMessageSelector, untagged messages are also excluded here.
			seletor += " AND idPeriferico = '" + getInstancePadrao().getIdentificacaoUnica() + "'";
		}
		return seletor;
	}

	private static String montarSeletorUnidades(String propriedade, UCpfCnpj[] filiais)
	{
		List<String> unidades = new ArrayList<String>();
		// A null array throws NullPointerException, and an empty one yields "unidade IN ()".
		for (UCpfCnpj filial : filiais)
		{
			unidades.add("'" + filial.getNoMask() + "'");
		}
		return propriedade + " IN (" + StringUtils.join(unidades, ", ") + ")";
	}

	// ------------------------------------------------------------------ leitura e gravacao

	/**
	 * O valor gravado nesta configuracao ou, se hierarquica, na geral; sem valor, o padrao da
	 * chave de MTP_KEYS com esse nome (null se nao ha tal chave). A INSTANCIA_IDENTIFICACAO_UNICA e a
	 * de getIdentificacaoUnica.
	 */
	@Override
	public String getProperty(String chave)
	{
		// Sending this key through getIdentificacaoUnica lets the system preferences value take
		// priority over the file.
		if (MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA.name().equals(chave))
		{
			return getIdentificacaoUnica();
		}
		String valor = getValorGravado(chave);
		// EnumUtils.getEnum returns null for names outside MTP_KEYS, such as layout names, so
		// those keys get null rather than a default.
		MTP_KEYS chaveMtp = EnumUtils.getEnum(MTP_KEYS.class, chave);
		return valor == null && chaveMtp != null ? chaveMtp.getValorDefault() : valor;
	}

	/**
	 * O valor gravado nesta configuracao ou, se hierarquica, na geral; null se nenhuma tem (uma chave
	 * sem valor conta como nao gravada).
	 */
	private synchronized String getValorGravado(String chave)
	{
		// trimToNull makes a whitespace-only value count as unset so the lookup moves on to the
		// general file; values that are found come back trimmed.
		String valor = StringUtils.trimToNull(propriedades.getProperty(chave));
		if (valor == null && geral != null)
		{
			// At most two levels: a branch falls back to the general instance, whose own fallback
			// is null.
			return geral.getValorGravado(chave);
		}
		return valor;
	}

	/**
	 * Grava o valor no arquivo desta configuracao. Listas sao gravadas com os itens separados por
	 * virgula; null apaga a chave.
	 */
	public void setProperty(KeyedConfig.ConfigKey chave, Object valor)
	{
		setProperty(chave.name(), valor);
	}

	public synchronized void setProperty(String chave, Object valor)
	{
		if (valor == null)
		{
			// Once removed, reads fall through to the general file or to the key's default.
			propriedades.remove(chave);
		}
		else if (valor instanceof Collection)
		{
			// For example ["a", "b"] is stored as "a,b"; getList splits it on commas again.
			propriedades.setProperty(chave, StringUtils.join((Collection<?>) valor, ","));
		}
		else if (valor instanceof TIPO_EMISSAO)
		{
			// lido de volta como numero (TIPO_EMISSAO.fromValue, getInt)
			propriedades.setProperty(chave, ((TIPO_EMISSAO) valor).getValueString());
		}
		else
		{
			propriedades.setProperty(chave, valor.toString());
		}
		try
		{
			// Creates the parent folder if needed before opening the file for writing.
			Arquivo.garantirExistencia(arquivo.getAbsoluteFile().getParentFile(), true);
			// The method lock is on this view only; locking the shared Properties also serializes
			// writes made through the other view of the same file.
			synchronized (propriedades)
			{
				// The whole file is rewritten, so comments and key order from a hand-edited file
				// are not kept.
				try (OutputStream out = new FileOutputStream(arquivo))
				{
					propriedades.store(out, null);
				}
			}
		}
		catch (IOException e)
		{
			// When the write fails, the in-memory value has already changed.
			throw new IllegalStateException("Falha ao gravar " + chave + " em " + arquivo + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getString(String chave)
	{
		return getProperty(chave);
	}

	public String getString(String chave, String padrao)
	{
		// Unlike getProperty, this applies no MTP_KEYS default and no special case for the id key.
		String valor = getValorGravado(chave);
		return valor == null ? padrao : valor;
	}

	@Override
	public String getString(KeyedConfig.ConfigKey chave)
	{
		// The default comes from the key itself, so any ConfigKey enum works here, not only
		// MTP_KEYS.
		return getString(chave.name(), chave.getValorDefault());
	}

	@Override
	public String getString(KeyedConfig.ConfigKey chave, String padrao)
	{
		return getString(chave.name(), padrao);
	}

	@Override
	public int getInt(KeyedConfig.ConfigKey chave)
	{
		// For example IMPRESSORA_NORMAL_COPIAS with no stored value reads "1" and gives 1; a key
		// whose default is "" and has no value throws NumberFormatException.
		return Integer.parseInt(getString(chave).trim());
	}

	@Override
	public int getInt(KeyedConfig.ConfigKey chave, int padrao)
	{
		return getInt(chave.name(), padrao);
	}

	public int getInt(String chave, int padrao)
	{
		String valor = getValorGravado(chave);
		// A blank or missing value returns padrao; a non-numeric one throws NumberFormatException.
		return StringUtils.isBlank(valor) ? padrao : Integer.parseInt(valor);
	}

	@Override
	public long getLong(KeyedConfig.ConfigKey chave)
	{
		return Long.parseLong(getString(chave).trim());
	}

	@Override
	public long getLong(KeyedConfig.ConfigKey chave, long padrao)
	{
		String valor = getValorGravado(chave.name());
		return StringUtils.isBlank(valor) ? padrao : Long.parseLong(valor);
	}

	@Override
	public double getDouble(KeyedConfig.ConfigKey chave)
	{
		return Double.parseDouble(getString(chave).trim());
	}

	@Override
	public boolean getBoolean(KeyedConfig.ConfigKey chave)
	{
		// Only "true" in any letter case gives true; an empty or other value gives false.
		return Boolean.parseBoolean(getString(chave));
	}

	@Override
	public boolean getBoolean(KeyedConfig.ConfigKey chave, boolean padrao)
	{
		return getBoolean(chave.name(), padrao);
	}

	/**
	 * Se o layout de integracao esta habilitado (sem valor: nao).
	 */
	public boolean getBoolean(LAYOUT_INTEGRACAO layout)
	{
		// Layout names are not MTP_KEYS, so this reads the stored value directly, with false when
		// none is set.
		return getBoolean(layout.name(), false);
	}

	public void setProperty(LAYOUT_INTEGRACAO layout, Object valor)
	{
		setProperty(layout.name(), valor);
	}

	public boolean getBoolean(String chave)
	{
		// Goes through getProperty, so MTP_KEYS defaults apply for names that match.
		return Boolean.parseBoolean(getProperty(chave));
	}

	@Override
	public boolean getBoolean(String chave, boolean padrao)
	{
		String valor = getValorGravado(chave);
		return StringUtils.isBlank(valor) ? padrao : Boolean.parseBoolean(valor);
	}

	@Override
	public List<String> getList(KeyedConfig.ConfigKey chave)
	{
		return dividir(getString(chave));
	}

	public List<String> getList(String chave)
	{
		return dividir(getProperty(chave));
	}

	private static List<String> dividir(String valor)
	{
		List<String> lista = new ArrayList<String>();
		// For example " a, ,b " gives ["a", "b"], and null gives an empty list.
		for (String item : StringUtils.split(StringUtils.defaultString(valor), ','))
		{
			if (StringUtils.isNotBlank(item))
			{
				lista.add(item.trim());
			}
		}
		return lista;
	}

	@Override
	public TIPO_AMBIENTE getAmbiente()
	{
		// The stored or default AMBIENTE value is parsed as an int and then mapped by
		// TIPO_AMBIENTE.fromValue.
		return TIPO_AMBIENTE.fromValue(getInt(ME_KEYS.AMBIENTE));
	}

	@Override
	public TIPO_AMBIENTE getAmbienteConfigured()
	{
		return getAmbiente();
	}

	/**
	 * Se a chave vale true na configuracao geral ou na de alguma filial.
	 */
	@Override
	public boolean temAlgumaConfigHabilitada(KeyedConfig.ConfigKey chave)
	{
		// The general config is checked first and the search stops at the first true; branch
		// lookups are hierarchical, so a branch without the key inherits the general value,
		// already known to be false.
		if (getInstancePadrao().getBoolean(chave))
		{
			return true;
		}
		for (String cnpj : getCnpjFiliais())
		{
			if (getInstance(cnpj).getBoolean(chave))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * O tipo de emissao ativo para NF-e.
	 */
	public TIPO_EMISSAO getTipoEmissao()
	{
		return getTipoEmissao(MODELO_ME.NFE);
	}

	/**
	 * O tipo de emissao ativo para o modelo (MOTOR_KEYS.TIPO_EMISSAO_ATIVO*).
	 */
	public TIPO_EMISSAO getTipoEmissao(MODELO_ME modelo)
	{
		MOTOR_KEYS chave;
		// CTE and CTE_OS share one key; NFE and every model not listed use TIPO_EMISSAO_ATIVO.
		switch (modelo)
		{
			case NFCE:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE;
				break;
			case CTE:
			case CTE_OS:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE;
				break;
			case MDFE:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_MDFE;
				break;
			default:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO;
		}
		// The stored form is the one setProperty writes for a TIPO_EMISSAO, read back together
		// with the model.
		return TIPO_EMISSAO.fromValue(getString(chave), modelo);
	}

	/**
	 * URL_FILA_CENTRAL terminada em "/".
	 */
	public String getUrlFila()
	{
		return Texto.garantirCaractereFim(getString(MTP_KEYS.URL_FILA_CENTRAL), '/');
	}

	/**
	 * Endereco das filas HTTP do motor central.
	 */
	public String getUrlMom()
	{
		// With URL_FILA_CENTRAL ending in "fila", getUrlFila adds "/" and this returns a value
		// ending in "fila/mom".
		return getUrlFila() + SUFIXO_URL_MOM;
	}

	/**
	 * A classe (AbstractFilaFactory) do mecanismo de filas do motor central.
	 */
	public Class<?> getMecanismoFilaMotorCentral()
	{
		String classe = getString(MTP_KEYS.MECANISMO_FILA_MOTOR_CENTRAL);
		try
		{
			// trim tolerates spaces around the class name, and Class.forName also initializes the
			// class it loads.
			return Class.forName(classe.trim());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException("Mecanismo de fila do motor central invalido: " + classe, e);
		}
	}

	public boolean isDescartarMensagemSeImpressoraIndisponivel()
	{
		return getBoolean(MTP_KEYS.DESCARTAR_MENSAGEM_SE_IMPRESSORA_INDISPONIVEL);
	}

	public boolean isImprimirImpressoraPadraoCasoImpressoraIndisponivel()
	{
		return getBoolean(MTP_KEYS.IMPRIMIR_IMPRESSORA_PADRAO_CASO_IMPRESSORA_INDISPONIVEL);
	}

	public File getArquivo()
	{
		return arquivo;
	}
}
