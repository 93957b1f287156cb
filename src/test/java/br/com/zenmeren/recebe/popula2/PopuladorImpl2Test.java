/*
 * Builds a processed NF-e cancellation event (tpEvento 110111) and reads its fields through the
 * XPathEventoKey paths of PopuladorImpl2. The request block and the retEvento block each hold a
 * chNFe and an nProt. The assertions therefore show which block each key reads: the protocol and
 * status come from the response, while the justification and issuer CNPJ come from the request.
 */
package br.com.zenmeren.recebe.popula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Evento de NF-e processado lido pelos caminhos da configuracao XPath dos eventos (o pedido no evento, a resposta no
 * retEvento).
 */
public class PopuladorImpl2Test {

	/**
	 * A 44-digit access key; the event Id is ID, then the event type 110111, then this key, then
	 * the two-digit sequence 01.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001236";

	@Test
	public void camposDoEventoProcessado() throws Exception {
		String xml = "<procEventoNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
				+ "<evento versao=\"1.00\"><infEvento Id=\"ID110111" + CHAVE + "01\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb>"
				+ "<CNPJ>11222333000181</CNPJ><chNFe>" + CHAVE + "</chNFe><dhEvento>2026-12-12T10:00:00-03:00</dhEvento>"
				+ "<tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento>"
				+ "<detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento><nProt>135260000000001</nProt>"
				+ "<xJust>PEDIDO CANCELADO PELO CLIENTE</xJust></detEvento></infEvento></evento>"
				+ "<retEvento versao=\"1.00\"><infEvento><tpAmb>2</tpAmb><verAplic>SP_EVENTOS</verAplic><cOrgao>35</cOrgao>"
				+ "<cStat>135</cStat><xMotivo>Evento registrado</xMotivo><chNFe>" + CHAVE + "</chNFe><tpEvento>110111</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><dhRegEvento>2026-12-12T10:00:05-03:00</dhRegEvento><nProt>135260000000002</nProt>"
				+ "</infEvento></retEvento></procEventoNFe>";
		PopuladorImpl2 populador = new PopuladorImpl2(xml);
		assertEquals(CHAVE, populador.getValueString(XPathEventoKey.CHAVE_ACESSO.getKey()));
		assertEquals("11222333000181", populador.getValueString(XPathEventoKey.CNPJ.getKey()));
		assertEquals("PEDIDO CANCELADO PELO CLIENTE", populador.getValueString(XPathEventoKey.X_JUST.getKey()));
		assertEquals("135", populador.getValueString(XPathEventoKey.CSTAT.getKey()));
		// The request's detEvento holds nProt 135260000000001, so getting ...002 shows N_PROT
		// reads the retEvento protocol.
		assertEquals("135260000000002", populador.getValueString(XPathEventoKey.N_PROT.getKey()));
		// The event has no recipient, so the missing path yields null rather than an empty string
		// or an exception.
		assertNull(populador.getValueString(XPathEventoKey.DEST_CNPJ.getKey()));
	}
}
