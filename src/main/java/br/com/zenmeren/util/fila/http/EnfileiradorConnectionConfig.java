/*
 * Mutable bean that a FilaHttpConnectionConfigProvider returns to describe how to reach the HTTP
 * queue server: server URL, optional credentials, optional proxy with its own credentials, and
 * time limits. Fields start at the Java defaults (false, 0, null); nothing here validates them or
 * checks that related fields are filled together, and each getter returns what its setter stored.
 */
package br.com.zenmeren.util.fila.http;

/**
 * Configuracao de conexao das filas HTTP: URL do MOM, credenciais, proxy e tempos (ms).
 */
public class EnfileiradorConnectionConfig
{
	/**
	 * A flag apart from usuario and senha; setting the credentials alone does not change it.
	 */
	private boolean conexaoAutenticada;

	/**
	 * The proxy fields below stay null and 0 unless set; this flag is stored independently of
	 * them.
	 */
	private boolean usarProxy;

	private boolean proxyNtlm;

	private boolean forcarHeader;

	private String proxyHost;

	private int proxyPort;

	/**
	 * Separate from conexaoAutenticada: the proxy uses proxyUser and proxyPass, the server uses
	 * usuario and senha.
	 */
	private boolean proxyAutenticado;

	private String proxyUser;

	private String proxyPass;

	private String realm;

	private String usuario;

	private String senha;

	/**
	 * Milliseconds; this and the two connect limits below are independent fields with no relation
	 * enforced between them.
	 */
	private long timeout;

	private String url;

	/**
	 * One String, not a list; stored as given and never split or parsed in this class.
	 */
	private String filasPermitemExceptionQuandoDiferenteOk;

	private long connectTimeout;

	private long connectionRequestTimeout;

	private boolean forcarTimeout;

	public boolean isConexaoAutenticada()
	{
		return conexaoAutenticada;
	}

	public void setConexaoAutenticada(boolean conexaoAutenticada)
	{
		this.conexaoAutenticada = conexaoAutenticada;
	}

	public boolean isUsarProxy()
	{
		return usarProxy;
	}

	public void setUsarProxy(boolean usarProxy)
	{
		this.usarProxy = usarProxy;
	}

	public boolean isProxyNtlm()
	{
		return proxyNtlm;
	}

	public void setProxyNtlm(boolean proxyNtlm)
	{
		this.proxyNtlm = proxyNtlm;
	}

	public boolean isForcarHeader()
	{
		return forcarHeader;
	}

	public void setForcarHeader(boolean forcarHeader)
	{
		this.forcarHeader = forcarHeader;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = proxyHost;
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public boolean isProxyAutenticado()
	{
		return proxyAutenticado;
	}

	public void setProxyAutenticado(boolean proxyAutenticado)
	{
		this.proxyAutenticado = proxyAutenticado;
	}

	public String getProxyUser()
	{
		return proxyUser;
	}

	public void setProxyUser(String proxyUser)
	{
		this.proxyUser = proxyUser;
	}

	public String getProxyPass()
	{
		return proxyPass;
	}

	public void setProxyPass(String proxyPass)
	{
		this.proxyPass = proxyPass;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getUsuario()
	{
		return usuario;
	}

	public void setUsuario(String usuario)
	{
		this.usuario = usuario;
	}

	public String getSenha()
	{
		return senha;
	}

	public void setSenha(String senha)
	{
		this.senha = senha;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getFilasPermitemExceptionQuandoDiferenteOk()
	{
		return filasPermitemExceptionQuandoDiferenteOk;
	}

	public void setFilasPermitemExceptionQuandoDiferenteOk(String filasPermitemExceptionQuandoDiferenteOk)
	{
		this.filasPermitemExceptionQuandoDiferenteOk = filasPermitemExceptionQuandoDiferenteOk;
	}

	public long getConnectTimeout()
	{
		return connectTimeout;
	}

	public void setConnectTimeout(long connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public long getConnectionRequestTimeout()
	{
		return connectionRequestTimeout;
	}

	public void setConnectionRequestTimeout(long connectionRequestTimeout)
	{
		this.connectionRequestTimeout = connectionRequestTimeout;
	}

	public boolean isForcarTimeout()
	{
		return forcarTimeout;
	}

	public void setForcarTimeout(boolean forcarTimeout)
	{
		this.forcarTimeout = forcarTimeout;
	}
}
