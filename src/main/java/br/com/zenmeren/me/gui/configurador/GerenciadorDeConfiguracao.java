/*
 * Builds the configurator screens as an ordered list, attaches an Enter-key listener to each
 * screen's flow button, and links every screen to its neighbours so users can step back and forth.
 * The constructor must do these in that order, because both the listeners and the links walk the
 * filled list. iniciarConfigurador then shows only the first screen, and the links handle later
 * navigation.
 */
package br.com.zenmeren.me.gui.configurador;

import br.com.zenmeren.me.gui.configurador.listener.TeclaEnterListener;
import br.com.zenmeren.me.gui.configurador.telas.DadosConfiguracaoEmpresaView;
import br.com.zenmeren.me.gui.configurador.telas.DadosEmissaoView;
import br.com.zenmeren.me.gui.configurador.telas.DadosImpressaoView;
import br.com.zenmeren.me.gui.configurador.telas.DadosIntegracaoView;
import br.com.zenmeren.me.gui.configurador.telas.DadosTelaInicial;
import br.com.zenmeren.me.gui.configurador.telas.TelaDeConfiguracaoAbstrata;

import java.util.ArrayList;
import java.util.List;

public class GerenciadorDeConfiguracao {

	private List<TelaDeConfiguracaoAbstrata> telasDoConfigurador = new ArrayList<>();

	public GerenciadorDeConfiguracao() {
		carregarListaDeTelas();
		carregarListenersDasTelas();
		encadearTelas();
	}

	public void iniciarConfigurador() {
		telasDoConfigurador.get(0).setVisible(true);
	}

	//Encadear tela
	private void encadearTelas() {
		// Builds a doubly linked chain in list order; the last screen gets no next screen and the
		// first gets no previous one.
		for (int i = 0; i < telasDoConfigurador.size(); i++) {
			int j = i+1;
			TelaDeConfiguracaoAbstrata tela = telasDoConfigurador.get(i);
			if(j < telasDoConfigurador.size()){
				tela.setProximaTela(telasDoConfigurador.get(j));
			}
			if(i > 0){
				tela.setTelaAnterior(telasDoConfigurador.get(i-1));
			}
		}
	}

	//Add telas à classe caso deseje adicionar novas telas somente adicione nesta lista!!!
	private void carregarListaDeTelas() {
		TelaDeConfiguracaoAbstrata telaInicial = new DadosTelaInicial();
		TelaDeConfiguracaoAbstrata dadosEmissaoView = new DadosEmissaoView();
		TelaDeConfiguracaoAbstrata dadosIntegracaoView = new DadosIntegracaoView();
		TelaDeConfiguracaoAbstrata dadosImpressaoView = new DadosImpressaoView();
		TelaDeConfiguracaoAbstrata dadosConfiguracaoEmpresaView = new DadosConfiguracaoEmpresaView();
		
		// List order, not creation order, sets the wizard sequence: the company data screen is
		// added third, ahead of integration and printing.
		adicionarTela(telaInicial);
		adicionarTela(dadosEmissaoView);
		adicionarTela(dadosConfiguracaoEmpresaView);
		adicionarTela(dadosIntegracaoView);
		adicionarTela(dadosImpressaoView);
	}

	private void adicionarTela(TelaDeConfiguracaoAbstrata tela) {
		// Inserting at the current size appends, so screens keep the order in which they are
		// added.
		telasDoConfigurador.add(telasDoConfigurador.size(),tela);
	}

	private void carregarListenersDasTelas() {
		for(TelaDeConfiguracaoAbstrata telaDeConfiguracaoAbstrata : telasDoConfigurador){
			// Every screen gets its own listener, built around the button that screen returns as
			// its flow button.
			TeclaEnterListener teclaEnterListener = new TeclaEnterListener(telaDeConfiguracaoAbstrata.getBotaoDeSequenciaDoFluxo());
			telaDeConfiguracaoAbstrata.addKeyListener(teclaEnterListener);
		}
	}
	public List<TelaDeConfiguracaoAbstrata> getListaDeTelasDoConfigurador(){
		return this.telasDoConfigurador;
	}
}
