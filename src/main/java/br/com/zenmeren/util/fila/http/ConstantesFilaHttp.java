package br.com.zenmeren.util.fila.http;

/**
 * Protocolo das filas por HTTP (mecanismo do motor central). Toda chamada e um POST de formulario
 * (UTF-8) na URL do MOM, com autenticacao Basic quando configurada:
 * <ul>
 * <li>jha_a: a acao ({@link ACAO});</li>
 * <li>jha_f: a fila; jha_s: o seletor JMS (opcional); jha_t: quanto o servidor pode esperar por
 * mensagens, em ms; jha_q: quantas mensagens no maximo; jha_id: ids separados por virgula;</li>
 * <li>jha_m: a mensagem em JSON: {"id", "tipo": "TEXTO"|"OBJETO", "conteudo": texto ou objeto Java
 * serializado em Base64, "propriedades": {nome: valor}}.</li>
 * </ul>
 * Respostas: 200 quando deu certo (consumir devolve uma lista JSON de mensagens, vazia quando nao ha
 * nenhuma; as entregues ficam reservadas ate confirmar ou devolver; contar devolve o numero de
 * mensagens da fila em texto); 401/403 quando o acesso a fila
 * foi negado.
 */
public final class ConstantesFilaHttp
{
	public static final String PARAM_ACAO = "jha_a";

	public static final String PARAM_FILA = "jha_f";

	public static final String PARAM_SELETOR = "jha_s";

	/**
	 * Milliseconds. ClienteFilaHttp also adds this to its own socket timeout.
	 */
	public static final String PARAM_TIMEOUT = "jha_t";

	public static final String PARAM_QUANTIDADE = "jha_q";

	public static final String PARAM_IDS = "jha_id";

	public static final String PARAM_MENSAGEM = "jha_m";

	public static final String TIPO_TEXTO = "TEXTO";

	public static final String TIPO_OBJETO = "OBJETO";

	private ConstantesFilaHttp()
	{
	}

	/**
	 * These values are what is sent in jha_a, so changing one changes the wire protocol.
	 */
	public enum ACAO
	{
		ENFILEIRAR("enf"),
		CONSUMIR("con"),
		CONFIRMAR("cnf"),
		DEVOLVER("dev"),
		CONTAR("cnt"),
		PING("ping");

		private final String valor;

		private ACAO(String valor)
		{
			this.valor = valor;
		}

		public String getValor()
		{
			return valor;
		}
	}
}
