package br.com.zenmeren.nfe4_00.client.ambiente;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.nfe.MEConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Enderecos dos web services da SEFAZ (leiaute 4.00) de um autorizador (a sigla da UF, AN para o
 * Ambiente Nacional, SVC-AN ou SVC-RS na contingencia), num ambiente. A base vem da configuracao URL_WEBSERVICES_SEFAZ; cada servico fica em
 * &lt;base&gt;/&lt;autorizador&gt;/&lt;tpAmb&gt;/&lt;servico&gt;. A configuracao URL_SEFAZ_&lt;SERVICO&gt;, se houver, vale no lugar.
 */
public class NFE4_00AmbienteConfig {

	public static final String CHAVE_URL_BASE = "URL_WEBSERVICES_SEFAZ";

	/** Os servicos, com o nome do web service (que tambem e o do namespace do WSDL). */
	public enum Servicos {
		/**
		 * The constant name forms the override key URL_SEFAZ_<name>, so renaming a constant
		 * changes which configuration entry applies.
		 */
		STATUS_SERVICO("NFeStatusServico4"),
		CONSULTA_PROTOCOLO("NFeConsultaProtocolo4"),
		AUTORIZACAO("NFeAutorizacao4"),
		RET_AUTORIZACAO("NFeRetAutorizacao4"),
		RECEPCAO_EVENTO("NFeRecepcaoEvento4"),
		CONSULTA_QRCODE("ConsultaQRCode"),
		CTE_STATUS_SERVICO("CTeStatusServicoV4"),
		CTE_CONSULTA("CTeConsultaV4"),
		CTE_RECEPCAO_EVENTO("CTeRecepcaoEventoV4"),
		MDFE_STATUS_SERVICO("MDFeStatusServico"),
		MDFE_CONSULTA("MDFeConsulta"),
		MDFE_RECEPCAO_EVENTO("MDFeRecepcaoEvento");

		private final String nomeServico;

		private Servicos(String nomeServico) {
			this.nomeServico = nomeServico;
		}

		public String getNomeServico() {
			return nomeServico;
		}
	}

	private final String autorizador;
	private final TIPO_AMBIENTE ambiente;

	public NFE4_00AmbienteConfig(String autorizador, TIPO_AMBIENTE ambiente) {
		this.autorizador = autorizador;
		this.ambiente = ambiente;
	}

	public String getAutorizador() {
		return autorizador;
	}

	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}

	/** O endereco do servico, ou null quando a configuracao nao o da. */
	public String getURL(Servicos servico) {
		// An override ignores autorizador and ambiente, so one value serves every authorizer and
		// every environment.
		String url = MEConfig.getInstance().getString("URL_SEFAZ_" + servico.name());
		if (StringUtils.isNotBlank(url)) {
			return url;
		}
		String base = MEConfig.getInstance().getString(CHAVE_URL_BASE);
		if (StringUtils.isBlank(base)) {
			return null;
		}
		// The trailing slash is dropped so that exactly one slash separates the parts. For
		// example, base "b/" with autorizador "SP" and AUTORIZACAO gives "b/SP/<ambiente
		// value>/NFeAutorizacao4".
		return StringUtils.removeEnd(base, "/") + "/" + autorizador + "/" + ambiente.getValue() + "/"
				+ servico.getNomeServico();
	}
}
