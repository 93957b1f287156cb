package br.com.zenmeren.me.entidade;

import java.io.Serializable;

/**
 * Boleto bancario que acompanha um documento no conteudo customizado.
 */
public class EBoleto implements Serializable {

	private static final long serialVersionUID = 2915032860375452317L;

}
