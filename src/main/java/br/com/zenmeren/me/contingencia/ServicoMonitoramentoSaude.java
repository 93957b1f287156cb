/*
 * Tracks whether the issuing service is healthy, with one monitor per UF and model pair. A monitor
 * polls a health URL only when there is no database access or the bureau flag is set, and a URL is
 * available. It checks once at construction, then on a daemon timer every 30 s. Each check records
 * healthy or degraded. When the state turns degraded, a second request fetches and logs the
 * reason. isServicoSaudavel and isServicoDegradado expose the last known state to callers.
 */
package br.com.zenmeren.me.contingencia;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.ProxyConfig;
import br.com.zenmeren.util.CustomHttpClient;
import br.com.zenmeren.util.ProxyUtils;
import br.com.zenmeren.util.UF;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ServicoMonitoramentoSaude {
	private static final Logger LOG = Logger.getLogger(ServicoMonitoramentoSaude.class);
	
	private static final String URL_BUS_PROD = "http://bus-prod.example/";
	private static final String URL_BUS_HOMOLOG = "http://bus-homolog.example/";
	private static final String ENDPOINT_MOTIVO = "why/";
	private static final String BARRA_URL = "/";
	private static final String CHAVE_URL_SERVICO = "URL_SERVICO_DE_SAUDE_EMISSAO";
	private static final String TIME_TASK_NAME = "MONITORAMENTO_SAUDE_SERVICO";
	private static final long DURACAO_30_SEGUNDOS = 30000L;
	/**
	 * Monitors are stored by the key "sigla-modelCode", and getInstance creates each one on first
	 * request.
	 */
	private static final Map<String, ServicoMonitoramentoSaude> INSTANCIAS = new HashMap<String, ServicoMonitoramentoSaude>();
	/**
	 * This setting is static, so a replacement through the protected getInstance affects later
	 * reads in every monitor.
	 */
	private static KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance();

	private Boolean servicoSaudavel;
	private String urlMotivo;
	private String urlServicoSaude;
	
	private ServicoMonitoramentoSaude(UF uf, MODELO_ME modelo) {
		// When this condition fails, or the root URL is blank, no timer starts and both URLs stay
		// null, so the state remains at its default.
		if (!ConfigFactoryDelegate.hasDatabaseAccess() || config.getBoolean(MEConfig.ME_KEYS.IS_BUREAU)) {
			String urlRaiz = carregarUrlHealthMonitor();
			if (StringUtils.isNotBlank(urlRaiz)) {
				urlServicoSaude = urlRaiz;
				if (!urlRaiz.endsWith(BARRA_URL)) {
					urlRaiz = urlRaiz + BARRA_URL;
				}
				// The model code and UF are appended and the whole URL is lowercased. With the
				// default production root and UF "SP", the result is root + model code + "/sp",
				// and the reason URL adds "why/" before the model code.
				urlServicoSaude = (urlRaiz + modelo.getCodigoModelo() + BARRA_URL + uf.getSigla()).toLowerCase();
				urlMotivo = (urlRaiz + ENDPOINT_MOTIVO + modelo.getCodigoModelo() + BARRA_URL + uf.getSigla()).toLowerCase();

				TimerTask task = new ConsultaSaude();
				// The timer thread is a daemon, so it does not keep the JVM alive. The first
				// scheduled run comes 30 s after the synchronous check in ConsultaSaude's
				// constructor.
				Timer timer = new Timer(TIME_TASK_NAME + "-" + uf.getSigla() + "-" + modelo, true);
				timer.schedule(task, DURACAO_30_SEGUNDOS, DURACAO_30_SEGUNDOS);
			}
		}
	}

	public static ServicoMonitoramentoSaude getInstance(UF uf, MODELO_ME modelo) {
		String chave = getKey(uf, modelo);
		if (!INSTANCIAS.containsKey(chave)) {
			INSTANCIAS.put(chave, new ServicoMonitoramentoSaude(uf, modelo));
		}
		return INSTANCIAS.get(chave);
	}

	/**
	 * An instance already cached for this key is returned unchanged, and its URLs keep the values
	 * computed under the earlier config.
	 */
	protected static ServicoMonitoramentoSaude getInstance(UF uf, MODELO_ME modelo, KeyedConfigAmbiente conf) {
		config = conf;
		return getInstance(uf, modelo);
	}

	private static String getKey(UF uf, MODELO_ME modelo) {
		return uf.getSigla() + "-" +  modelo.getCodigoModelo();
	}

	/**
	 * Verifica se o serviço está operando em estado normal.
	 * @return true para um serviço saudável e false caso contrario
	 */
	public boolean isServicoSaudavel() {
		// Before any check has set a value, the service counts as healthy, and that assumption is
		// stored.
		if (servicoSaudavel == null) {
			return servicoSaudavel = true;
		}

		return servicoSaudavel;
	}

	/**
	 * Verifica se o serviço está operando em estado degradado.
	 * @return true para um serviço degradado e false caso contrario
	 */
	public boolean isServicoDegradado() {
		return !isServicoSaudavel();
	}

	private void setServicoSaudavel(Boolean estadoServico) {
		// Compared by reference; Boolean.valueOf returns cached instances, so equal values count
		// as no change and nothing is logged. A null value, a body that is not a boolean, keeps
		// the current state.
		if (estadoServico == null || servicoSaudavel == estadoServico) {
			return;
		}

		if (estadoServico) {
			LOG.info("Qualidade do servico voltou para normal.");
		} else {
			LOG.info("Qualidade do servico degradada, contingencia automatica pode ser ativada se configurada no DF-e client.");
			printarMotivo();
		}

		servicoSaudavel = estadoServico;
	}
	
	class ConsultaSaude extends TimerTask {
		public ConsultaSaude() {
			// During construction the field is still null, so the first check runs synchronously
			// on the caller's thread, and callers get a measured state at once.
			if (servicoSaudavel == null) {
				consultarSaude();
			}
		}
		
		@Override
		public void run() {
			consultarSaude();
		}

		private void consultarSaude() {
			CustomHttpClient client = new CustomHttpClient();
			setHttpParams(client);
			configurarProxy(client);
			HttpMethod method = new GetMethod(urlServicoSaude);

			try {
				int statusCode = client.executeMethod(method);
				// Any status other than 200 is treated as degraded, regardless of the body.
				if (statusCode != HttpStatus.SC_OK) {
					LOG.error("Falha ao consultar a qualidade do servico, codigo: " + statusCode + " alterando saude do serviço para falso.");
					setServicoSaudavel(false);
				} else {
					String resultado = method.getResponseBodyAsString();
					LOG.info("Resultado da consulta da saude do servico: " + resultado);
					// Values such as "true", "yes" or "on" map to true; anything unrecognized
					// yields null, which leaves the state as it was.
					setServicoSaudavel(BooleanUtils.toBooleanObject(resultado));
				}
			} catch (IOException e) {
				LOG.error("Falha ao consultar a qualidade do servico na url: " + urlServicoSaude + 
						" alterando saude " + "do serviço para falso. " + e);
				// Connection or read failures, including timeouts, also mark the service degraded.
				setServicoSaudavel(false);
			} finally {
				method.releaseConnection();
			}
		}
	}

	private void setHttpParams(HttpClient client) {
		HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
		// The setting is in seconds; for example, 10 gives 10000 ms for both the connect and read
		// timeouts.
		int timeoutMonitoramentoServicoSaude = config.getInt(MOTOR_KEYS.TIMEOUT_MONITORAMENTO_SERVICO_SAUDE) * 1000;
		params.setSoTimeout(timeoutMonitoramentoServicoSaude);
		params.setConnectionTimeout(timeoutMonitoramentoServicoSaude);
	}

	private void printarMotivo() {
		CustomHttpClient client = new CustomHttpClient();
		setHttpParams(client);
		configurarProxy(client);
		HttpMethod method = new GetMethod(urlMotivo);
		
		try {
			int statusCode = client.executeMethod(method);
			// Only a 200 response is logged; any other status is silently ignored, because the
			// degraded state has already been recorded.
			if (statusCode == HttpStatus.SC_OK) {
				LOG.info("Motivo da degradacao da saude: " + method.getResponseBodyAsString());
			}
			return;
		} catch (IOException e) {
			LOG.error("Falha ao consultar a qualidade do servico na url: " + urlServicoSaude, e);
			return;
		} finally {
			method.releaseConnection();
		}
	}

	private void configurarProxy(CustomHttpClient client) {
		// Proxy settings are applied only when proxy use is enabled, and the port is read as a
		// long and narrowed to int.
		if (config.getBoolean(ProxyConfig.ProxyKeys.USAR_PROXY)) {
			ProxyUtils.setProxy(client, 
					config.getBoolean(ProxyConfig.ProxyKeys.PROXY_REQUER_AUTENTICACAO), 
					config.getString(MEConfig.ME_KEYS.PROXY_USERNAME), 
					config.getString(ProxyConfig.ProxyKeys.PROXY_PASSWORD), 
					config.getString(MEConfig.ME_KEYS.PROXY_HOST),  
					(int)config.getLong(ProxyConfig.ProxyKeys.PROXY_PORT), 
					config.getBoolean(ProxyConfig.ProxyKeys.PROXY_NTLM), 
					config.getBoolean(ProxyConfig.ProxyKeys.PROXY_FORCAR_HEADER));
		}
	}
	
	protected String carregarUrlHealthMonitor() {
		// An explicitly configured URL takes precedence; otherwise the default root is chosen by
		// environment, with production getting its own and every other environment using the
		// homologation one.
		if (StringUtils.isNotBlank(config.getString(CHAVE_URL_SERVICO))) {
			return config.getString(CHAVE_URL_SERVICO);
		} else {
			if (TIPO_AMBIENTE.PRODUCAO.equals(config.getAmbiente())) {
				return URL_BUS_PROD + "health" + BARRA_URL;
			} else {
				return URL_BUS_HOMOLOG + "health" + BARRA_URL;
			}
		}
	}
	
	/**
	 * Returns null when monitoring was not enabled for this instance.
	 */
	public String getUrlServicoSaude() {
		return urlServicoSaude;
	}
}
