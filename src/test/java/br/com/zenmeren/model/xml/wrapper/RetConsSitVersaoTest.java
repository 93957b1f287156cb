/*
 * Builds one situation-query reply for CT-e or MDF-e and parses it with the XMLBeans factory of
 * the chosen version. Each version's wrapper is then checked on what it reads: protocol number,
 * cancellation status, protocol and date, access key and the list of procEvento. The template
 * always contains the cancellation procEvento and includes the protocol element only on request.
 * The without-protocol tests therefore check that the wrapper still gets the protocol number or
 * the key from the cancellation event.
 */
package br.com.zenmeren.model.xml.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;

import br.com.zenmeren.cte3_00.entidade.xbean.ERetConsSitCTe_3_00;
import br.com.zenmeren.cte4_00.entidade.xbean.ERetConsSitCte_4_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.ERetConsSitMDFe_3_00;

/**
 * Consulta de situacao de CT-e 3.00 e 4.00 e de MDF-e 3.00 lida pelos wrappers da sua versao: o
 * protocolo, o evento de cancelamento e a lista de procEvento nos tipos gerados.
 */
public class RetConsSitVersaoTest {

	/**
	 * Keys placed in every ch element of the protocol, the event and the event reply.
	 */
	private static final String CH_CTE = "35200112345678000190570010000000011000000010";
	private static final String CH_MDFE = "35200112345678000190580010000000011000000010";

	private static String retConsSit(String doc, String ns, String versao, String ch, boolean comProt) {
		String prot = !comProt ? "" : "<prot" + doc + " versao=\"" + versao + "\"><infProt><tpAmb>2</tpAmb><verAplic>SP</verAplic><ch"
				+ doc + ">" + ch + "</ch" + doc + "><dhRecbto>2020-01-10T10:00:00-03:00</dhRecbto><nProt>135200000000001</nProt>"
				+ "<digVal>AAAA</digVal><cStat>100</cStat><xMotivo>Autorizado o uso</xMotivo></infProt></prot" + doc + ">";
		return "<retConsSit" + doc + " xmlns=\"http://www.portalfiscal.inf.br/" + ns + "\" versao=\"" + versao + "\">"
				+ "<tpAmb>2</tpAmb><verAplic>SP</verAplic><cStat>101</cStat><xMotivo>Cancelamento homologado</xMotivo><cUF>35</cUF>"
				+ prot + "<procEvento" + doc + " versao=\"" + versao + "\"><evento" + doc + " versao=\"" + versao + "\">"
				+ "<infEvento Id=\"ID110111" + ch + "01\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>12345678000190</CNPJ><ch" + doc
				+ ">" + ch + "</ch" + doc + "><dhEvento>2020-01-11T10:00:00-03:00</dhEvento><tpEvento>110111</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><detEvento versaoEvento=\"" + versao + "\"><evCanc" + doc + "><descEvento>Cancelamento"
				+ "</descEvento><nProt>135200000000001</nProt><xJust>Erro de digitacao no valor</xJust></evCanc" + doc
				+ "></detEvento></infEvento></evento" + doc + "><retEvento" + doc + " versao=\"" + versao + "\"><infEvento>"
				+ "<tpAmb>2</tpAmb><verAplic>SP</verAplic><cOrgao>35</cOrgao><cStat>135</cStat><xMotivo>Evento registrado</xMotivo>"
				+ "<ch" + doc + ">" + ch + "</ch" + doc + "><tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento>"
				+ "<dhRegEvento>2020-01-11T10:00:05-03:00</dhRegEvento><nProt>135200000000002</nProt></infEvento></retEvento"
				+ doc + "></procEvento" + doc + "></retConsSit" + doc + ">";
	}

	/**
	 * Forces the parse to the given document type, so each version's schema type is used.
	 */
	private static XmlOptions opcoes(org.apache.xmlbeans.SchemaType tipo) {
		return new XmlOptions().setDocumentType(tipo);
	}

	@Test
	public void cte300ComProtocoloECancelamento() throws Exception {
		ERetConsSitCTe_3_00 ret = new ERetConsSitCTe_3_00(br.inf.portalfiscal.cte3_00.RetConsSitCTeDocument.Factory
				.parse(retConsSit("CTe", "cte", "3.00", CH_CTE, true), opcoes(br.inf.portalfiscal.cte3_00.RetConsSitCTeDocument.type)).getRetConsSitCTe());
		assertEquals(MODELO_ME.CTE, ret.getModelo());
		// nProt 135200000000001 comes from the protocol, while the cancellation status 135 and
		// nProtCanc 135200000000002 come from retEventoCTe.
		assertEquals(Long.valueOf(135200000000001L), ret.getNProt());
		assertEquals(Integer.valueOf(135), ret.getCStatCanc().getCodigo());
		assertEquals(Long.valueOf(135200000000002L), ret.getNProtCanc());
		assertEquals("110111", ret.getListProcEventos().get(0).getEventoCTe().getInfEvento().getTpEvento());
	}

	@Test
	public void cte400SemProtocoloLeOProtocoloDoCancelamento() throws Exception {
		ERetConsSitCte_4_00 ret = new ERetConsSitCte_4_00(br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument.Factory
				.parse(retConsSit("CTe", "cte", "4.00", CH_CTE, false), opcoes(br.inf.portalfiscal.cte4_00.RetConsSitCTeDocument.type)).getRetConsSitCTe());
		// With no protocol element, the number 135200000000001 can only come from the nProt inside
		// evCancCTe.
		assertEquals(Long.valueOf(135200000000001L), ret.getNProt());
		// With no protocol element, the key comes from the event, and getNoMask returns it as
		// plain digits.
		assertEquals(CH_CTE, ret.getChaveAcesso().getNoMask());
		assertEquals(1, ret.getListProcEventos().size());
	}

	@Test
	public void mdfe300ComProtocoloECancelamento() throws Exception {
		ERetConsSitMDFe_3_00 ret = new ERetConsSitMDFe_3_00(br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument.Factory
				.parse(retConsSit("MDFe", "mdfe", "3.00", CH_MDFE, true), opcoes(br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument.type)).getRetConsSitMDFe());
		assertEquals(MODELO_ME.MDFE, ret.getModelo());
		assertEquals(Long.valueOf(135200000000001L), ret.getNProt());
		assertEquals(Long.valueOf(135200000000002L), ret.getNProtCanc());
		// The cancellation date must be filled from the event data.
		assertNotNull(ret.getDhCanc());
		assertEquals(1, ret.getListProcEventos().size());
	}

	@Test
	public void mdfe300SemProtocoloLeAChaveDoCancelamento() throws Exception {
		ERetConsSitMDFe_3_00 ret = new ERetConsSitMDFe_3_00(br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument.Factory
				.parse(retConsSit("MDFe", "mdfe", "3.00", CH_MDFE, false), opcoes(br.inf.portalfiscal.mdfe3_00.RetConsSitMDFeDocument.type)).getRetConsSitMDFe());
		// With no protocol element, the MDF-e key is still read, and only the event holds it.
		assertEquals(CH_MDFE, ret.getChaveAcesso().getNoMask());
	}
}
