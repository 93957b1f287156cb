package br.com.zenmeren.me;

import java.util.Set;

/**
 * NF-e contract. It adds the QR code and the keys of referenced notes to the shared data.
 */
public interface INFe	extends IMensagemEletronica,
						 IInfoContingencia,
						 ICFOP,
						 IDestinatario,
						 IInfoNFeCTe {
	
	/**
	 * QR code content for the document.
	 */
	String getQRCode();
	
	// Chaves de acesso das notas referenciadas
	Set<String> getChavesAcessoNFesReferenciadas();

}
