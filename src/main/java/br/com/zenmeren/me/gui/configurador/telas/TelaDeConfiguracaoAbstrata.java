/*
 * Base frame for wizard screens. Each screen keeps links to its previous and next screen, so
 * screens form a chain traversed by callers. Subclasses assign botaoSegueOFluxo and size
 * themselves with the chainable helpers. help shows an HTML message whose links open in the
 * browser.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.util.BareBonesBrowserLaunch;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public abstract class TelaDeConfiguracaoAbstrata extends JFrame implements TelaDoConfigurador {

	private static final long serialVersionUID = 1L;

	/**
	 * Set from outside. The setters cast, so passing another TelaDoConfigurador implementation
	 * throws ClassCastException.
	 */
	private TelaDeConfiguracaoAbstrata proximaTela;
	
	private TelaDeConfiguracaoAbstrata telaAnterior;
	
	/**
	 * Stays null until a subclass assigns it.
	 */
	protected JButton botaoSegueOFluxo;
	
	public TelaDeConfiguracaoAbstrata() {
		super();
	}
	
	public TelaDeConfiguracaoAbstrata(String titulo) {
		super(titulo);
	}

	@Override
	public void setProximaTela(TelaDoConfigurador proximo) {
		this.proximaTela = (TelaDeConfiguracaoAbstrata) proximo;
	}
	
	@Override
	public void setTelaAnterior(TelaDoConfigurador anterior) {
		this.telaAnterior = (TelaDeConfiguracaoAbstrata) anterior;
	}

	@Override
	public TelaDeConfiguracaoAbstrata getProximaTela() {
		return proximaTela;
	}

	@Override
	public TelaDeConfiguracaoAbstrata getTelaAnterior() {
		return telaAnterior;
	}
	
	/**
	 * Each string in botoes becomes a dialog button. The chosen option returned by the dialog is
	 * discarded.
	 */
	public void help(String[] botoes, String texto) {
		final String[] buttons = botoes;
		
		JEditorPane ep = new JEditorPane("text/html", texto);
		ep.addHyperlinkListener(new HyperlinkListener() {
           @Override
           public void hyperlinkUpdate(HyperlinkEvent e) {
               // Only clicks open a link; hover enter and exit events are ignored.
               if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            	   BareBonesBrowserLaunch.openURL(e.getURL().toString());
               }
           }
       });
		
		ep.setEditable(false);
		ep.setBackground(UIManager.getColor("Panel.background"));

		// A null parent centers the dialog on screen.
		JOptionPane.showOptionDialog( null, ep, "Alerta!", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, buttons, null);
	}
	
	// Métodos chainable
	protected TelaDeConfiguracaoAbstrata tamanho(int largura, int altura) {
		// Each helper returns this so setup reads as one chained call.
		setSize(largura, altura);
		return this;
	}
	
	protected TelaDeConfiguracaoAbstrata aparecerNoMeioDaTela() {
		// Centering uses the current size, so call this after tamanho.
		this.setLocationRelativeTo(null);
		return this;
	}
	
	protected TelaDeConfiguracaoAbstrata encerrarAoFecharJanela() {
		// Closing any screen that uses this ends the whole application.
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return this;
	}
	
	protected TelaDeConfiguracaoAbstrata redimensionavel() {
		this.setResizable(true);
		return this;
	}

	protected TelaDeConfiguracaoAbstrata naoRedimensionavel() {
		this.setResizable(false);
		return this;
	}
	
	@Override
	public JButton getBotaoDeSequenciaDoFluxo() {
		return botaoSegueOFluxo;
	}
	
}
