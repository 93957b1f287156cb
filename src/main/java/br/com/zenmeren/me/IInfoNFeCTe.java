/*
 * Getters for the operation nature and for Integer codes such as finality, city, operation type
 * and payment.
 */
package br.com.zenmeren.me;

public interface IInfoNFeCTe {
	String getNaturezaOperacao();
	Integer getFinalidade();

	Integer getCodigoMunicipioFG();

	Integer getTipoOperacao();
	Integer getFormaPagamento();
}
