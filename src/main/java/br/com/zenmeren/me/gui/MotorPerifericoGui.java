/*
 * Starts the desktop side of the peripheral engine as a lazily built singleton. If no installation
 * exists under the root folder, it launches the configurator and blocks until the configurator
 * signals that it is done, then creates the tray icon. The configurator signals through the shared
 * LOCK and the configuradorRodando flag: it sets the flag to false and notifies on getLock(),
 * which releases the waiting constructor. Static helpers choose the installation folder through an
 * IPainelConfiguracao and open the CancelamentoView and InutilizacaoView windows centred on
 * screen; each window is created once and reused.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.me.controle.InstaladorMotorPeriferico;
import br.com.zenmeren.me.gui.configurador.GerenciadorDeConfiguracao;
import br.com.zenmeren.me.util.MTPConfig;

import java.awt.AWTException;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

@Deprecated
public class MotorPerifericoGui {

	private static final Logger LOG = Logger.getLogger(MotorPerifericoGui.class);
	
	/**
	 * Used only by montarUrlCentral, which appends this path to the scheme, host and port of a
	 * URL.
	 */
	private final static String DEFAULT_PATH_MOM = "/oobj-nfe-motor-bus/";
	
	private MotorPerifericoGuiMainView view;
	private static MotorPerifericoGui instance;

	private static CancelamentoView cancelamentoView;
	private static InutilizacaoView inutilizacaoView;
	

	private static File diretorioHome;

	/**
	 * Monitor shared with the configurator; the waiting side and the notifying side must both
	 * synchronize on this object.
	 */
	private static final Object LOCK = new Object();
	/** Indica se o configurador do motor periferico ainda esta em execucao. */
	private static boolean configuradorRodando = true;

	static {
		// Runs once when the class loads, before any window is built, so every Swing component
		// gets pt-BR locale defaults.
		UIManager.getDefaults().setDefaultLocale(new Locale("pt", "BR"));

		try {
			// This look and feel may not be available on every platform; if it fails to load, the
			// exception is logged and the default look stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception ex) {
			LOG.warn(ex.getMessage(), ex);
		}
	}
	
	public static MotorPerifericoGui getInstance() {
		// Holds the class monitor, the same one used by mostrarPainelCancelamento and
		// mostrarPainelInutilizacao, and the constructor may block waiting for the configurator
		// while this monitor is held.
		synchronized (MotorPerifericoGui.class) {
			if (instance == null) {
				try {
					instance = new MotorPerifericoGui();
				} catch (Exception e) {
					// Wraps the constructor's checked IOException so callers need not declare it.
					throw new RuntimeException(e);
				}
			}
		}
		return instance;
	}

	private MotorPerifericoGui() throws IOException {
		try {
			boolean isInstalado = InstaladorMotorPeriferico.isInstalado(MTPConfig.getPastaRaiz());

			if (!isInstalado) {
				GerenciadorDeConfiguracao gerenciadorDeConfiguracao = new GerenciadorDeConfiguracao();
				gerenciadorDeConfiguracao.iniciarConfigurador();
				aguardarEncerramentoDoConfigurador();
				
			} 
		}catch (RuntimeException e) {
			// A RuntimeException from the installation check or the configurator is only logged,
			// and startup continues on to the tray icon.
			LOG.trace(e);
			LOG.debug("Sem interface grafica: " + e.getMessage());
		}


		try {
			// An AWTException from the tray icon is also only logged, so the singleton is still
			// built when no tray is available.
			PerifericoTrayIcon.getInstance();
		} catch (AWTException e) {
			LOG.trace(e);
			LOG.debug("Sem interface grafica: " + e.getMessage());
		}
	}
	
	
	private void aguardarEncerramentoDoConfigurador() {
		synchronized (LOCK) {
			try {
				// The loop re-checks the flag after every wakeup. The flag starts true, so the
				// wait lasts until another thread sets it to false and notifies LOCK. An interrupt
				// ends the wait early and is only logged.
				while(configuradorRodando) {
					LOCK.wait();
				}
			} catch (InterruptedException e) {
				LOG.error("O configurador do Motor Periférico foi interrompido inesperadamente.", e);
			}
		}
	}

	/**
	 * Uses double-checked locking on this instance; the view is created with the
	 * MotorPerifericoGuiMain application instance.
	 */
	private MotorPerifericoGuiMainView getView() {
		if (view == null) {
			synchronized (this) {
				if (view == null) {
					view = new MotorPerifericoGuiMainView(MotorPerifericoGuiMain.getApplication());
				}
			}
		}
		return view;
	}

	public static void determinarHomeDir() throws IOException {
		final boolean instaladoGlobal = MTPConfig.deveInformarNovaInstalacao();

		// When this is true the folder is chosen interactively; when it is false, diretorioHome
		// and the root folder are left unchanged.
		if (instaladoGlobal) {

			File homeDir = null;
			LOG.info("Instalacao nao salva no registro. Determinando junto ao usuario...");

			File dirPadrao = new File(MTPConfig.getSistemaProperties().getDiretorioInstalacaoPadrao());

			final IPainelConfiguracao painel = PainelConfiguracaoFactory.getPainelConfiguracaoInstance();

			// The default folder is offered only if it exists and already holds an installation.
			// If the user declines, the code falls through to the folder prompt.
			if (dirPadrao.isDirectory() && InstaladorMotorPeriferico.isInstalado(dirPadrao)) {

				LOG.info("Existe instalacao no diretorio informado.");
				if (painel.perguntarUsarDiretorioDetectado(dirPadrao)) {
					homeDir = dirPadrao;
				}
			}

			if (homeDir == null) {
				// The panel comes from PainelConfiguracaoFactory; the console version can return
				// null here.
				homeDir = painel.pedirDiretorioInstalacao();
			}

			diretorioHome = homeDir;
			MTPConfig.setPastaRaiz(diretorioHome, true);
		}
	}

	public static void setDiretorioHome(File dir) {
		diretorioHome = dir;
	}

	@SuppressWarnings("unused")
	private static String montarUrlCentral(final URL urlPeriferico) {
		StringBuilder sb = new StringBuilder(64);
		final String urlCompleta = urlPeriferico.toString();

		sb.append(urlCompleta.substring(0, urlCompleta.indexOf(urlPeriferico.getPath())));
		sb.append(DEFAULT_PATH_MOM);

		return sb.toString();
	}

	public static void main(String[] args) {
		MotorPerifericoGui.getInstance();
	}

	public static void mostrarPainelConfiguracao() {
		// Getting the singleton here can first run the configurator and block until it finishes.
		MotorPerifericoGuiMain.getApplication().show(MotorPerifericoGui.getInstance().getView());
	}

	public static void mostrarPainelCancelamento() {

		// Created once under the class lock and reused, so each call re-centres and shows the same
		// window.
		if (cancelamentoView == null) {
			synchronized (MotorPerifericoGui.class) {
				if (cancelamentoView == null) {
					cancelamentoView = new CancelamentoView();
				}
			}
		}

		centerContainer(cancelamentoView);
		cancelamentoView.setVisible(true);

	}

	public static void mostrarPainelInutilizacao() {

		if (inutilizacaoView == null) {
			synchronized (MotorPerifericoGui.class) {
				if (inutilizacaoView == null) {
					inutilizacaoView = new InutilizacaoView();
				}
			}
		}

		centerContainer(inutilizacaoView);
		inutilizacaoView.setVisible(true);
	}

	/**
	 * Centers the container on the screen
	 * 
	 * @param container
	 */
	public static void centerContainer(Container container) {

		// Uses the container's current size, so the container must already be sized. For example,
		// a 1920x1080 screen and a 400x300 window give an origin of (760, 390).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int componentWidth = container.getWidth();
		int componentHeight = container.getHeight();

		container.setBounds((screenSize.width - componentWidth) / 2, (screenSize.height - componentHeight) / 2, componentWidth, componentHeight);
	}

	/**
	 * Exposed so the configurator can synchronize on this object and notify after calling
	 * setConfiguradorRodando(false).
	 */
	public static Object getLock() {
		return LOCK;
	}
	
	public static boolean isConfiguradorRodando() {
		return configuradorRodando;
	}

	/**
	 * This is a plain static write; it must be made while holding getLock(), followed by a notify,
	 * to release aguardarEncerramentoDoConfigurador.
	 */
	public static void setConfiguradorRodando(boolean rodando) {
		MotorPerifericoGui.configuradorRodando = rodando;
	}

}
