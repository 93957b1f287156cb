package br.com.zenmeren.me.gui;

import java.awt.GraphicsEnvironment;

/**
 * Chooses the configuration panel once per process and returns that same instance afterwards: the
 * console version when AWT reports a headless environment, otherwise the Swing dialogs.
 */
public class PainelConfiguracaoFactory {
	private static IPainelConfiguracao painel;

	public static IPainelConfiguracao getPainelConfiguracaoInstance() {
		if (painel == null) {
			synchronized (PainelConfiguracaoFactory.class) {
				if (painel == null) {
					if (GraphicsEnvironment.isHeadless()) {
						painel = new PainelConfiguracaoConsole();
					} else {
						painel = new PainelConfiguracao();
					}
				}
			}
		}
		return painel;
	}
}
