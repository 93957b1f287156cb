package br.com.zenmeren.me.retorno.acoes;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;

import java.io.File;

/**
 * Interface que define metodos para gravacao de PROC
 * 
 *
 */
public interface Salvamento {

	/** Salva o arquivo indicado pelo caminho do arquivo para salvar*/
	public void salvar();
	
	/**
	 * May return null when no target folder is configured; callers must check for null before
	 * writing.
	 */
	public File getCaminhoArquivo(String nomeArquivo, String cnpj);
	
	public boolean isParametroHabilitado();

	public String getNomeArquivo(IChaveAcesso chaveAcesso);

	public boolean isDivisaoPastasHabilitada();

	
}
