/*
 * Checks XmlWrapperFactory and EEventoDFeFactory on hand-built XML. A NF-e correction letter and a
 * CT-e cancellation procEvento become EEventoNFe and EEventoCTe with their type, justification,
 * status and protocol. A root that is not procEvento is rejected with XmlWrapperException. A QR
 * code set on the NF-e inside an enviNFe batch is written to infNFeSupl and survives a second
 * parse.
 */
package br.com.zenmeren.model.xml.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFeFactory;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEnviDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlEnviNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcEventoNFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;

/**
 * A escolha do wrapper pelo documento, pelo EEventoDFeFactory (NF-e e CT-e, carta de correcao e
 * cancelamento), e o QR Code gravado no documento saindo no texto do lote.
 */
public class XmlWrapperFactoryTest {

	/**
	 * doc is the root suffix and ns the namespace segment; for NF-e the inner evento and retEvento
	 * elements have no suffix, for CT-e they carry it. The Id is ID + tpEvento + key + 01, and
	 * retEvento always carries cStat 135 and nProt 135200000000002.
	 */
	private static String procEvento(String doc, String ns, String ch, String tpEvento, String det) {
		String evento = "NFe".equals(doc) ? "" : doc;
		return "<procEvento" + doc + " xmlns=\"http://www.portalfiscal.inf.br/" + ns + "\" versao=\"1.00\"><evento" + evento
				+ " versao=\"1.00\"><infEvento Id=\"ID" + tpEvento + ch + "01\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb>"
				+ "<CNPJ>12345678000190</CNPJ><ch" + doc + ">" + ch + "</ch" + doc + "><dhEvento>2020-01-11T10:00:00-03:00</dhEvento>"
				+ "<tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento>"
				+ "<detEvento versao=\"1.00\">" + det + "</detEvento></infEvento></evento" + evento + "><retEvento" + evento
				+ " versao=\"1.00\"><infEvento><tpAmb>2</tpAmb><verAplic>SP</verAplic><cOrgao>35</cOrgao><cStat>135</cStat>"
				+ "<xMotivo>Evento registrado</xMotivo><ch" + doc + ">" + ch + "</ch" + doc + "><tpEvento>" + tpEvento + "</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><dhRegEvento>2020-01-11T10:00:05-03:00</dhRegEvento><nProt>135200000000002</nProt>"
				+ "</infEvento></retEvento" + evento + "></procEvento" + doc + ">";
	}

	@Test
	public void eventoDFeDoProcEventoNFeCartaCorrecaoEDoCTeCancelamento() throws Exception {
		// 110110 is the correction letter; the justification must come from xCorrecao.
		EEventoDFe nfe = EEventoDFeFactory.create(procEvento("NFe", "nfe", "35200112345678000190550010000000011000000010",
				"110110", "<descEvento>Carta de Correcao</descEvento><xCorrecao>Corrige o peso bruto</xCorrecao>"), 7L);
		assertTrue(nfe instanceof EEventoNFe);
		assertEquals(TIPO_EVENTO_DFE.CARTA_CORRECAO, nfe.getTipoEvento());
		assertEquals("Corrige o peso bruto", nfe.getJustificativa());
		// The only status data in the XML is retEvento's cStat 135.
		assertEquals(STATUS_EVENTO.HOMOLOGADO, nfe.getStatus());
		// The protocol comes from retEvento, not from the nProt inside a cancellation's detEvento.
		assertEquals(Long.valueOf(135200000000002L), nfe.getNProt());

		// 110111 with the detail wrapped in evCancCTe; the justification must come from xJust.
		EEventoDFe cte = EEventoDFeFactory.create(procEvento("CTe", "cte", "35200112345678000190570010000000011000000010",
				"110111", "<evCancCTe><descEvento>Cancelamento</descEvento><nProt>135200000000001</nProt>"
						+ "<xJust>Erro de digitacao no valor</xJust></evCancCTe>"), 7L);
		assertTrue(cte instanceof EEventoCTe);
		assertEquals(TIPO_EVENTO_DFE.CANCELAMENTO, cte.getTipoEvento());
		assertEquals("Erro de digitacao no valor", cte.getJustificativa());
		// The stored event XML, wrapped again, must get a wrapper other than the NF-e one.
		assertFalse(XmlWrapperFactory.getInstance().getXmlProcEventoDFe(cte.getXmlEvento()) instanceof IXmlProcEventoNFe);
	}

	@Test
	public void procEventoRecusaOutroDocumento() {
		try {
			// A retConsStatServ in the NF-e namespace must be refused even though the namespace is
			// accepted.
			XmlWrapperFactory.getInstance().getXmlProcEventoDFe("<retConsStatServ xmlns=\"http://www.portalfiscal.inf.br/nfe\"/>");
			fail("documento que nao e procEvento aceito");
		} catch (XmlWrapperException e) {
			// esperado
		}
	}

	@Test
	public void qrCodeGravadoNoDocumentoSaiNoLote() {
		// Model 65 batch with no infNFeSupl, so that element must be created on write.
		String envi = "<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><idLote>1</idLote><indSinc>1</indSinc>"
				+ "<NFe><infNFe Id=\"NFe35200112345678000190650010000000011000000010\" versao=\"4.00\"><ide><cUF>35</cUF>"
				+ "<mod>65</mod><serie>1</serie><nNF>1</nNF><tpEmis>1</tpEmis><tpAmb>2</tpAmb></ide></infNFe></NFe></enviNFe>";
		IXmlEnviDFe lote = XmlWrapperFactory.getInstance().getXmlEnviDFe(envi);
		IXmlEnviNFe loteNFe = (IXmlEnviNFe) lote;
		// The ampersand tests XML escaping on output.
		loteNFe.getDFe().setQRCode("https://exemplo/qrcode?p=1&q=2");
		loteNFe.getDFe().setUrlChave("https://exemplo/consulta");
		String texto = lote.getXmlText();
		// infNFeSupl must come right after infNFe, with qrCode before urlChave and the & written
		// as &amp;.
		assertTrue(texto, texto.contains("</infNFe><infNFeSupl><qrCode>https://exemplo/qrcode?p=1&amp;q=2</qrCode>"
				+ "<urlChave>https://exemplo/consulta</urlChave></infNFeSupl></NFe>"));
		// Parsing the written text must give back the unescaped URL.
		assertEquals("https://exemplo/qrcode?p=1&q=2",
				((IXmlEnviNFe) XmlWrapperFactory.getInstance().getXmlEnviDFe(texto)).getDFe().getQRCode());
	}
}
