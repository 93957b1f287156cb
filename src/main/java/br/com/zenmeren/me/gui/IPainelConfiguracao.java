/*
 * Declares a yes/no check on a detected directory, a prompt returning a directory, and an initial
 * settings load that may throw IOException.
 */
package br.com.zenmeren.me.gui;

import java.io.File;
import java.io.IOException;

public interface IPainelConfiguracao {
	
	public boolean perguntarUsarDiretorioDetectado(File dirDetect);
	
	public File pedirDiretorioInstalacao();

	public void obterConfiguracoesIniciais() throws IOException;

}
