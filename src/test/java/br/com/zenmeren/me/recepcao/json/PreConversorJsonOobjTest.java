/*
 * Tests two kinds of pre-converters that turn JSON into XML: the batch converter and the two
 * inutilization converters. Each test wraps its JSON in a raw message with `mensagem`, runs
 * `preConverter` with a fresh `EConteudoCustomizado`, and parses the returned content with the
 * XMLBeans factory. It then reads the fields back from the parsed document, so each assertion
 * checks both the mapping and that the output is well-formed.
 */
package br.com.zenmeren.me.recepcao.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TNFe;

import org.junit.Test;

/**
 * JSON Oobj para XML Oobj: o lote de NF-e com os grupos opcionais (autXML, cobranca, compra, boletos) e a
 * inutilizacao de NF-e e de NFC-e.
 */
public class PreConversorJsonOobjTest {

	/**
	 * The meta carries only the file name; every test passes a `.json` name, and nothing else is
	 * set on the message.
	 */
	private static EMensagemCrua mensagem(String nome, String json) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(json);
		return msg;
	}

	@Test
	public void loteJsonComGruposOpcionais() throws Exception {
		String json = "{\"enviNFe\":{\"idlote\":\"5\",\"tpamb\":\"2\","
				+ "\"ide\":{\"cuf\":\"35\",\"natop\":\"VENDA\",\"mod\":\"55\",\"serie\":\"1\",\"nnf\":\"9\"},"
				+ "\"emit\":{\"cnpj\":\"11222333000181\",\"xnome\":\"EMITENTE\"},"
				+ "\"autxml\":[{\"cpf\":\"12345678909\"},{\"cnpj\":\"44555666000199\"}],"
				+ "\"cobr\":{\"fat\":{\"nfat\":\"F1\",\"vorig\":\"30.00\",\"vliq\":\"30.00\"},"
				+ "\"dup\":[{\"ndup\":\"001\",\"dvenc\":\"2027-01-12\",\"vdup\":\"10.00\"},{\"ndup\":\"002\",\"vdup\":\"20.00\"}]},"
				+ "\"compra\":{\"xped\":\"PED-1\"},"
				+ "\"boletos\":{\"boleto\":{\"nomebanco\":\"BANCO X\",\"nossonumero\":\"123\",\"valorduplicata\":\"30.00\"}}}}";
		// The converter returns a message whose content is the XML text that the next line parses;
		// the custom-content object passed in is never inspected here.
		EMensagemCrua msg = new PreConversorEnvioNfeJsonToXmlOobjV4_00().preConverter(mensagem("lote-5.json", json),
				new EConteudoCustomizado());

		// `getNFe` is singular in this schema, so the batch is read as holding exactly one note.
		TNFe nfe = EnviNFeDocument.Factory.parse(msg.getConteudo()).getEnviNFe().getNFe();
		TNFe.InfNFe inf = nfe.getInfNFe();
		// o JSON chega em minusculas e o conversor procura "natOp" (nomes sem distinguir maiusculas)
		assertEquals("VENDA", inf.getIde().getNatOp());
		// The `autxml` array keeps its order: the entry with `cpf` fills `getCPF` at index 0 and
		// the one with `cnpj` fills `getCNPJ` at index 1.
		assertEquals(2, inf.getAutXMLArray().length);
		assertEquals("12345678909", inf.getAutXMLArray(0).getCPF());
		assertEquals("44555666000199", inf.getAutXMLArray(1).getCNPJ());
		assertEquals("F1", inf.getCobr().getFat().getNFat());
		// The second `dup` has no `dvenc`, yet it still counts, so a missing optional field does
		// not drop the whole entry.
		assertEquals(2, inf.getCobr().getDupArray().length);
		assertEquals("2027-01-12", inf.getCobr().getDupArray(0).getDVenc());
		assertEquals("20.00", inf.getCobr().getDupArray(1).getVDup());
		assertEquals("PED-1", inf.getCompra().getXPed());
		// Boletos land on `TNFe` itself, not inside `InfNFe`, which is why these two assertions
		// read from `nfe`.
		assertEquals("123", nfe.getBoletos().getBoletoArray(0).getNossoNumero());
		assertEquals("BANCO X", nfe.getBoletos().getBoletoArray(0).getNomeBanco());
	}

	@Test
	public void loteJsonComEmailCopia() throws Exception {
		// The copy-email group sits inside `ide`, and its flags arrive as the strings "true".
		String json = "{\"enviNFe\":{\"idlote\":\"5\",\"ide\":{\"mod\":\"55\",\"emailcopia\":{\"listaemails\":\"a@b.com\","
				+ "\"enviardanfe\":\"true\",\"enviarboleto\":\"true\"}},\"emit\":{\"cnpj\":\"11222333000181\"}}}";
		EMensagemCrua msg = new PreConversorEnvioNfeJsonToXmlOobjV4_00().preConverter(mensagem("lote-7.json", json),
				new EConteudoCustomizado());

		TEmailCopia copia = EnviNFeDocument.Factory.parse(msg.getConteudo()).getEnviNFe().getNFe().getInfNFe().getIde()
				.getEmailCopia();
		assertEquals("a@b.com", copia.getListaEmails());
		// The flag getters return XMLBeans enum-like types, so the test compares them through
		// `getStringValue`.
		assertEquals("true", copia.getEnviarDanfe().getStringValue());
		assertEquals("true", copia.getEnviarBoleto().getStringValue());
	}

	@Test
	public void itemComDoisGruposDeCreditoPresumido() throws Exception {
		// `det` is a single object here, not an array, and `gcred` is a two-element array beside
		// `imposto`; the assertions below read it back under `Prod`.
		String json = "{\"enviNFe\":{\"idlote\":\"5\",\"ide\":{\"mod\":\"55\"},\"emit\":{\"cnpj\":\"11222333000181\"},"
				+ "\"det\":{\"nItem\":\"1\",\"cprod\":\"P1\",\"indtot\":\"1\",\"imposto\":{},"
				+ "\"gcred\":[{\"ccredpresumido\":\"SP000001\",\"pcredpresumido\":\"1.0000\",\"vcredpresumido\":\"0.10\"},"
				+ "{\"ccredpresumido\":\"SP000002\",\"pcredpresumido\":\"2.0000\",\"vcredpresumido\":\"0.20\"}]}}}";
		EMensagemCrua msg = new PreConversorEnvioNfeJsonToXmlOobjV4_00().preConverter(mensagem("lote-6.json", json),
				new EConteudoCustomizado());

		TNFe.InfNFe.Det.Prod prod = EnviNFeDocument.Factory.parse(msg.getConteudo()).getEnviNFe().getNFe().getInfNFe()
				.getDetArray(0).getProd();
		// Both credit groups survive, in input order: the first code at index 0 and the second
		// value at index 1.
		assertEquals(2, prod.sizeOfGCredArray());
		assertEquals("SP000001", prod.getGCredArray(0).getCCredPresumido());
		assertEquals("0.20", prod.getGCredArray(1).getVCredPresumido());
	}

	@Test
	public void inutilizacaoJsonDeNFeEDeNFCe() throws Exception {
		// This JSON uses the schema's own key casing and has no `mod` field, so the model comes
		// only from which converter runs it.
		String json = "{\"inutNFe\":{\"versao\":\"4.00\",\"infInut\":{\"tpAmb\":\"2\",\"cUF\":\"35\",\"ano\":\"26\","
				+ "\"CNPJ\":\"11222333000181\",\"serie\":\"1\",\"nNFIni\":\"10\",\"nNFFin\":\"12\","
				+ "\"xJust\":\"NUMERACAO PULADA POR FALHA NO ERP\"}}}";
		EMensagemCrua nfe = new PreConversorInutNfeJsonOobjToXmlOobj().preConverter(mensagem("inut-3.json", json),
				new EConteudoCustomizado());
		InutNFeDocument inut = InutNFeDocument.Factory.parse(nfe.getConteudo());
		// `validate()` checks the document against its XMLBeans schema, so the converter must fill
		// every required element, including the model it derives itself.
		assertTrue(inut.validate());
		assertEquals("55", inut.getInutNFe().getInfInut().getMod().toString());
		assertEquals("10", inut.getInutNFe().getInfInut().getNNFIni());
		assertEquals("4.00", inut.getInutNFe().getVersao());

		// The same JSON goes through the NFC-e converter, and only the model changes: 55 for the
		// NF-e converter above and 65 here.
		EMensagemCrua nfce = new PreConversorInutNfceJsonOobjToXmlOobj().preConverter(mensagem("inutnfce-3.json", json),
				new EConteudoCustomizado());
		assertEquals("65", InutNFeDocument.Factory.parse(nfce.getConteudo()).getInutNFe().getInfInut().getMod().toString());
	}
}
