package br.com.zenmeren.nfe;

/**
 * Constantes da NF-e usadas pelos conversores.
 */
public final class CtesNFE
{
	/** Versao do leiaute da NF-e do XML Oobj mais antigo (1.10). */
	public static final String VERSAO_ATUAL = "1.10";

	public static final String MODELO_NFE = "55";

	public static final String MODELO_NFCE = "65";

	private CtesNFE()
	{
	}

	/**
	 * Processo de emissao da NF-e (procEmi).
	 */
	public enum ProcEmissao
	{
		/**
		 * Compare by getValue, not by ordinal: the codes are the text "0" to "3".
		 */
		APLIC_CONTRIBUINTE("0"),
		AVULSA_FISCO("1"),
		AVULSA_CONTRIBUINTE_SITE_FISCO("2"),
		APLIC_FISCO("3");

		private final String value;

		private ProcEmissao(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	/**
	 * Indicador de processamento sincrono do lote (indSinc): 0 assincrono, 1 sincrono.
	 */
	public enum INDSINC_ME
	{
		ASSINCRONO("0"),
		SINCRONO("1");

		private final String value;

		private INDSINC_ME(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}

		/**
		 * O indicador do valor dado; null quando o valor nao e um indicador.
		 */
		public static INDSINC_ME from(String value)
		{
			for (INDSINC_ME ind : values())
			{
				// The input is trimmed, so " 1" gives SINCRONO. Null and unknown values give null,
				// never an exception.
				if (ind.value.equals(value == null ? null : value.trim()))
				{
					return ind;
				}
			}
			return null;
		}
	}
}
