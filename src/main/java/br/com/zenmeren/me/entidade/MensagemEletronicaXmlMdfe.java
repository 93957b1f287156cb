/*
 * Ties the MDFe contract to the XML message contract, adding no members.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.me.IMDFe;

public interface MensagemEletronicaXmlMdfe extends IMDFe, MensagemEletronicaXml {


}
