/*
 * CTe contract made only of the message, contingency, CFOP, recipient and operation-info
 * interfaces.
 */
package br.com.zenmeren.me;

public interface ICTe	extends IMensagemEletronica,
						IInfoContingencia,
						ICFOP,
						IDestinatario,
						IInfoNFeCTe{
	
}
