/*
 * Marker type joining the bureau converter family; it adds nothing to Conversor.
 */
package br.com.zenmeren.me.recepcao;

public interface ConversorBureau extends Conversor {

}
