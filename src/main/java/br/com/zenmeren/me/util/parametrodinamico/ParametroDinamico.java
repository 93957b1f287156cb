package br.com.zenmeren.me.util.parametrodinamico;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Representa um parametro dinamico que pode ser configurado pela aplicacao de quem esta utilizando o componente.
 * Possui validacoes via regex e informacoes para configurador.
 *
 */
public class ParametroDinamico implements Serializable {

	private static final long serialVersionUID = 5431024725009423219L;

	// se eh necessario ser preenchido
	private boolean obrigatorio;

	// label para aparecer em telas de configuracao
	private String label;

	// chave do parametro dinamico.
	private String chave;

	/**
	 * Held in a HashSet, so duplicate validators by equals are kept once and run in no set order.
	 */
	private Set<ValidadorParametroDinamico> validadores = new HashSet<>();

	/**
	 * Nothing here checks the default against the validators or the mandatory flag.
	 */
	private String valorDefault;

	public boolean isObrigatorio() {
		return obrigatorio;
	}

	public void setObrigatorio(boolean obrigatorio) {
		this.obrigatorio = obrigatorio;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public void addValidador(ValidadorParametroDinamico validador) {
		this.validadores.add(validador);
	}

	/**
	 * A null regex throws IllegalArgumentException from the ValidadorRegex constructor.
	 */
	public void addValidadorRegex(String regex) {
		this.validadores.add(new ValidadorRegex(regex));
	}

	public String getValorDefault() {
		return valorDefault;
	}

	public void setValorDefault(String valorDefault) {
		this.valorDefault = valorDefault;
	}
}
