/*
 * Substituto da biblioteca externa gov.sefaz.util.pdes (processador de diretorio de entrada e saida,
 * sem artefato em registro publico): parametros do ProcessadorDiretorioEntradaSaidaDaemon. Os valores
 * podem vir como objetos (File, Boolean, Long, Integer) ou como texto (configuracao em XML).
 */
package gov.sefaz.util.pdes;

public enum PARAMETROS {
	/** Pasta de trabalho: recebe "processados". */
	DIRETORIO_TRABALHO,
	/** Pasta lida a cada intervalo. */
	DIRETORIO_ENTRADA,
	/** Pasta de retorno; sua copia e a pasta irma com o sufixo "Copia". */
	DIRETORIO_SAIDA,
	/** Codificacao dos arquivos lidos (padrao UTF-8). */
	CODIFICACAO,
	/** Le tambem as subpastas da entrada. */
	RECURSIVO,
	/** Intervalo entre leituras da pasta de entrada, em milissegundos. */
	INTERVALO_MS,
	/** Separa os processados em subpastas por data (aaaa-MM-dd). */
	ORGANIZAR_PROCESSADOS,
	/** Move os arquivos de dias anteriores da pasta de retorno para subpastas por data. */
	ORGANIZAR_RETORNO,
	/** Move os arquivos de dias anteriores da copia do retorno para subpastas por data. */
	ORGANIZAR_RETORNOCOPIA,
	/** Exclui os processados mais antigos que TEMPO_PARA_EXCLUIR_PROCESSADOS dias. */
	EXCLUIR_PROCESSADOS_ANTIGOS,
	/** Exclui da copia do retorno os arquivos mais antigos que TEMPO_PARA_EXCLUIR_RETORNOCOPIA dias. */
	EXCLUIR_RETORNOCOPIA_ANTIGOS,
	/** Exclui do retorno os arquivos mais antigos que TEMPO_PARA_EXCLUIR_RETORNOCOPIA dias. */
	EXCLUIR_RETORNO_ANTIGOS,
	/** Dias que os processados sao mantidos. */
	TEMPO_PARA_EXCLUIR_PROCESSADOS,
	/** Dias que os arquivos de retorno e da copia do retorno sao mantidos. */
	TEMPO_PARA_EXCLUIR_RETORNOCOPIA
}
