/*
 * Reads an NF-e EPEC event, type 110140, in the generic 1.00 layout through EProcEventoNFe_2_00.
 * It checks the event type, the protocol taken from retEvento and the pending keys of the return.
 */
package br.com.zenmeren.me.entidade.evento;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;

/**
 * Registro de EPEC da NF-e no evento generico 1.00 com o detalhe tipado (detEvento) e as chaves pendentes do retorno
 * (chNFePend), que o esquema publicado nao tem e o build acrescenta.
 */
public class EProcEventoNFe_2_00Test {

	private static final String CHAVE = "35261211222333000181550010000001244876543216";

	/**
	 * The return has cStat 136 and two chNFePend elements after nProt. getChDFePend must return
	 * both, in document order.
	 */
	private static final String PROC = "<procEventoNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
			+ "<evento versao=\"1.00\"><infEvento Id=\"ID110140" + CHAVE + "01\"><cOrgao>91</cOrgao><tpAmb>2</tpAmb>"
			+ "<CNPJ>11222333000181</CNPJ><chNFe>" + CHAVE + "</chNFe><dhEvento>2026-12-12T10:00:00-03:00</dhEvento>"
			+ "<tpEvento>110140</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento>"
			+ "<detEvento versao=\"1.00\"><descEvento>EPEC</descEvento><cOrgaoAutor>35</cOrgaoAutor><tpAutor>1</tpAutor>"
			+ "<verAplic>1.0</verAplic></detEvento></infEvento></evento>"
			+ "<retEvento versao=\"1.00\"><infEvento><tpAmb>2</tpAmb><verAplic>AN_1.0</verAplic><cOrgao>91</cOrgao>"
			+ "<cStat>136</cStat><xMotivo>Evento registrado, mas nao vinculado a NF-e</xMotivo><chNFe>" + CHAVE + "</chNFe>"
			+ "<tpEvento>110140</tpEvento><nSeqEvento>1</nSeqEvento><dhRegEvento>2026-12-12T10:00:05-03:00</dhRegEvento>"
			+ "<nProt>891260000000001</nProt><chNFePend>35261211222333000181550010000001201000000010</chNFePend>"
			+ "<chNFePend>35261211222333000181550010000001211000000011</chNFePend></infEvento></retEvento></procEventoNFe>";

	@Test
	public void epecLeTipoEChavesPendentes() throws Exception {
		// The wrapper is built straight from the raw XML string, with no factory involved.
		EProcEventoNFe_2_00 proc = new EProcEventoNFe_2_00(PROC);
		// Event type 110140 maps to TIPO_EVENTO_DFE.EPEC_NFE.
		assertEquals(TIPO_EVENTO_DFE.EPEC_NFE, proc.getTpEvento());
		assertEquals(Long.valueOf(891260000000001L), proc.getNProt());
		assertArrayEquals(new String[] { "35261211222333000181550010000001201000000010",
				"35261211222333000181550010000001211000000011" }, proc.getChDFePend());
	}
}
