/*
 * Central place for the string keys the engine exchanges: message header names, two queue names,
 * request parameter names (mostly with the mcs_ prefix), short action codes, and small bean types
 * that carry the result of each query. Each enum keeps its wire code in a final field read through
 * a getter. The result beans hold enum constants or boxed numbers that stay null until their
 * setter is called. Only ACAO offers a reverse lookup from code to constant.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

public class ConstantesMotorCentral
{
	public static final String HEADER_DFE_ENGINE_FILE_NAME = "file_name";

	public static final String HEADER_DFE_ENGINE_DATA_INTERNALIZACAO = "data_internalizacao";

	public static final String HEADER_DFE_ENGINE_DATA_MENSAGEM = "data_mensagem";

	public static final String HEADER_DFE_ENGINE_TIPO_ORIGEM = "tipo_origem";

	public static final String FILA_RECEPCAO_DFE_ENGINE = "engine_recepcao";

	public static final String FILA_RESPOSTA_DFE_ENGINE = "engine_resp_dfe_client";

	public static final String PARAM_ACAO = "mcs_ac";

	/**
	 * Result holder for a sequence-number query; the boxed Long is null until set, so callers must
	 * check it before unboxing.
	 */
	public static class EConsultaNSeq
	{
		private Long nSeq;

		public Long getnSeq()
		{
			return nSeq;
		}

		public void setnSeq(Long nSeq)
		{
			this.nSeq = nSeq;
		}
	}

	/**
	 * Wraps a NumeroAtual rather than holding the number directly, so reading the value takes two
	 * getters and either level may be null.
	 */
	public static class EConsultaNumeroAtual
	{
		private NumeroAtual numeroAtual;

		public NumeroAtual getNumeroAtual()
		{
			return numeroAtual;
		}

		public void setNumeroAtual(NumeroAtual numeroAtual)
		{
			this.numeroAtual = numeroAtual;
		}
	}

	public static class NumeroAtual
	{
		private Integer numero;

		public Integer getNumero()
		{
			return numero;
		}

		public void setNumero(Integer numero)
		{
			this.numero = numero;
		}
	}

	/**
	 * Authorization-protocol query result: cStat holds the situation as an enum constant, and
	 * getCStat().getValue() yields its code, for example SIT_NAO_LOCALIZADA gives "2".
	 */
	public static class EConsultaProtAut
	{
		private SERV_CONSULTA_PROT_AUT cStat;

		private Long nProt;

		public SERV_CONSULTA_PROT_AUT getCStat()
		{
			return cStat;
		}

		public Long getNProt()
		{
			return nProt;
		}

		public void setCStat(SERV_CONSULTA_PROT_AUT cStat)
		{
			this.cStat = cStat;
		}

		public void setNProt(Long nProt)
		{
			this.nProt = nProt;
		}

		public enum SERV_CONSULTA_PROT_AUT
		{
			SIT_AUTORIZADA("1"),

			SIT_NAO_LOCALIZADA("2"),

			SIT_NAO_AUTORIZADA("3");

			private final String value;

			SERV_CONSULTA_PROT_AUT(String value)
			{
				this.value = value;
			}

			public String getValue()
			{
				return value;
			}
		}
	}

	public enum SERV_GERAL
	{
		PARAM_AMBIENTE("mcs_am"),

		PARAM_CAMINHO_ENTREGA("mcs_ce"),

		PARAM_CHAVE_ACESSO("mcs_cv"),

		PARAM_CNPJ("mcs_cnpj"),

		PARAM_MODELO("mcs_modelo"),

		PARAM_TIPO_DOC("mcs_tipo_doc"),

		PARAM_TIPO_EVENTO("mcs_tipo_evt"),

		PARAM_NSEQ_EVENTO("mcs_nseq_evt"),

		PARAM_ORIGEM_COMPART("mcs_origem_compart"),

		PARAM_SERIE("mcs_se");

		private final String value;

		SERV_GERAL(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}

	public static class EConsultaChave
	{
		private SERV_CONSULTA_CHAVE cStat;

		private ChaveAcesso chave;

		public SERV_CONSULTA_CHAVE getCStat()
		{
			return cStat;
		}

		public void setCStat(SERV_CONSULTA_CHAVE cStat)
		{
			this.cStat = cStat;
		}

		public ChaveAcesso getChave()
		{
			return chave;
		}

		public void setChave(ChaveAcesso chave)
		{
			this.chave = chave;
		}

		/**
		 * Uses the same codes 1 to 3 as SERV_CONSULTA_PROT_AUT but is a separate type, so
		 * constants of one cannot be stored in the other's cStat.
		 */
		public enum SERV_CONSULTA_CHAVE
		{
			SIT_AUTORIZADA("1"),

			SIT_NAO_LOCALIZADA("2"),

			SIT_NAO_AUTORIZADA("3");

			private final String value;

			SERV_CONSULTA_CHAVE(String value)
			{
				this.value = value;
			}

			public String getValue()
			{
				return value;
			}
		}
	}

	public static enum ACAO
	{
		PROT_AUT("P"),

		CADASTRO_EMPRESA_USUARIO("CEU"),

		MENSAGEM_REJEITADA("MR"),

		CONSULTA_CHAVE("CCH"),

		N_SEQ("NS"),

		ENTREGA_PERIFERICO("EP"),

		REGISTRO_CONEXAO("RC"),

		CONSULTA_NUMERO_ATUAL("CNA");

		private final String valor;

		private ACAO(String valor)
		{
			this.valor = valor;
		}

		public String getValor()
		{
			return valor;
		}

		/**
		 * Linear search comparing each constant's code with equals, so matching is exact and
		 * case-sensitive: "CCH" gives CONSULTA_CHAVE, while "cch" or null matches nothing.
		 */
		public static ACAO fromValor(String valor)
		{
			ACAO[] values = values();

			for (int i = 0; i < values.length; i++)
			{
				if (values[i].getValor().equals(valor))
				{
					return values[i];
				}
			}

			// Reached for any unmatched input, including null, which appears in the message as the
			// text null.
			throw new IllegalArgumentException("Valor nao reconhecido: " + valor);
		}
	}

	public static class ERetornoMensagemRejeitada
	{
		private SERV_MENSAGEM_REJEITADA cStat;

		public SERV_MENSAGEM_REJEITADA getCStat()
		{
			return cStat;
		}

		public void setCStat(SERV_MENSAGEM_REJEITADA cStat)
		{
			this.cStat = cStat;
		}

		/**
		 * Holds both a parameter name (mr_emr) and a return code (1); getValue returns whichever
		 * string the chosen constant carries.
		 */
		public enum SERV_MENSAGEM_REJEITADA
		{
			PARAM_EMENSAGEM("mr_emr"),

			RET_INCLUSAO_SUCESSO("1");

			private final String value;

			SERV_MENSAGEM_REJEITADA(String value)
			{
				this.value = value;
			}

			public String getValue()
			{
				return value;
			}
		}
	}

	public static enum SERV_REGISTRO_CONEXAO
	{
		PARAM_PERIFERICO_BIND("pr_bnd");

		private final String value;

		SERV_REGISTRO_CONEXAO(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}
}
