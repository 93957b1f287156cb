/*
 * Runs a pipe-delimited TXT lote through the 1.10 pre-converter to an intermediate XML string.
 * That string then goes through ConversorLoteXmlOobj into an EnviNFeDocument. The test checks that
 * values from each record group land in the matching NF-e elements. The lote id comes from the
 * message file name rather than the text.
 */
package br.com.zenmeren.me.recepcao.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.zenmeren.conversor.ConversorLoteXmlOobj;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

import org.junit.Test;

/**
 * TXT-SP da NF-e 1.10 para o XML Oobj 1.10 e dele para o lote SEFAZ 1.10.
 */
public class PreConversorTxtSpV1_10Test {

	@Test
	public void loteTxtV1_10ParaLoteSefaz() throws Exception {
		String txt = "NOTAFISCAL|1|\n"
				+ "A|1.10|NFe35261111222333000181550010000000091000000090|\n"
				+ "B|35||VENDA|0|55|1|9|2026-11-12||1|3550308|1|1||2|1|0|ERP 1.0|\n"
				+ "C|EMITENTE LTDA||111111111111||||\n"
				+ "C02|11222333000181|\n"
				+ "C05|RUA A|10||CENTRO|3550308|SAO PAULO|SP|01001000|1058|BRASIL||\n"
				+ "E|DESTINATARIO|ISENTO||\n"
				+ "E03|12345678909|\n"
				+ "E05|RUA B|20||CENTRO|3550308|SAO PAULO|SP|01001000|1058|BRASIL||\n"
				+ "H|1||\n"
				+ "I|P1||PRODUTO|||00|5102|UN|2.0000|5.0000|10.00||UN|2.0000|5.0000||||\n"
				+ "M|\nN|\nN02|0|00|3|10.00|18.00|1.80|\n"
				+ "Q|\nQ02|01|10.00|1.65|0.17|\n"
				+ "S|\nS02|01|10.00|7.60|0.76|\n"
				+ "W|\nW02|10.00|1.80|0|0|10.00|0|0|0|0|0|0.17|0.76|0|10.00|\n"
				+ "X|0|\nX26|1|CAIXA||||\nX26|2|CAIXA||||\n"
				+ "Z||OBS|\nZ04|PEDIDO|123|\n";
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("lote-42.txt");
		msg.setMetaMensagem(meta);
		msg.setConteudo(txt);

		// The second argument is null here; the result is XML text, which the lote converter
		// parses on the next line.
		String xmlOobj = new PreConversorEnvioNfeTxtSpToXmlOobjV1_10().preConverterParaString(msg, null);
		EnviNFeDocument envi = new ConversorLoteXmlOobj().converter(xmlOobj);

		// The id 42 appears nowhere in the text, so it can only come from the name lote-42.txt set
		// above.
		assertEquals("42", envi.getEnviNFe().getIdLote());
		TNFe.InfNFe inf = envi.getEnviNFe().getNFeArray(0).getInfNFe();
		assertEquals("NFe35261111222333000181550010000000091000000090", inf.getId());
		// Only the first ten characters are compared, leaving out any time part the date type's
		// string form may add.
		assertEquals("2026-11-12", inf.getIde().getDEmi().toString().substring(0, 10));
		assertNotNull("cNF gerado", inf.getIde().getCNF());
		assertEquals("11222333000181", inf.getEmit().getCNPJ());
		assertEquals("SAO PAULO", inf.getEmit().getEnderEmit().getXMun());
		assertEquals("12345678909", inf.getDest().getCPF());
		assertEquals("1", inf.getDetArray(0).getNItem());
		// CFOP is compared through toString because its getter does not return a plain String.
		assertEquals("5102", inf.getDetArray(0).getProd().getCFOP().toString());
		assertEquals("1.80", inf.getDetArray(0).getImposto().getICMS().getICMS00().getVICMS());
		assertEquals("0.76", inf.getDetArray(0).getImposto().getCOFINS().getCOFINSAliq().getVCOFINS());
		assertEquals("10.00", inf.getTotal().getICMSTot().getVNF());
		// Two X26 lines give two vol entries, one per line.
		assertEquals(2, inf.getTransp().getVolArray().length);
		assertEquals("PEDIDO", inf.getInfAdic().getObsContArray(0).getXCampo());
	}
}
