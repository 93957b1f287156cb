/*
 * Checks the own-layout NF-e batch against the schema that the build puts on the classpath, with
 * one lot string whose tpAmb is filled in per test. With a valid value, the lot is parsed by the
 * XMLBeans types and the own elements are read back: the e-mail copy list and its DANFE flag, the
 * payment indicator and the payment type. With an invalid value, the SAXException is handed to
 * PreConversorUtil, which must raise a ConversaoException carrying the number, series and model
 * taken from the XML.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URL;

import org.junit.Test;
import org.xml.sax.SAXException;

import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.xml.JAXPValidate;

/**
 * Lote de NF-e no leiaute proprio (namespace http://www.zenmeren.com.br/nfe): validado contra o esquema proprio que o
 * build gera no classpath, lido pelos tipos XMLBeans proprios e, com falha de esquema, rejeitado como o pre-conversor
 * faz (PreConversorUtil).
 */
public class LeiauteProprioNFeTest {

	/**
	 * AMB is a placeholder that each test replaces with a tpAmb value. String.replace changes
	 * every occurrence, so no other text in this lot may contain AMB. The asserted values come
	 * from ide: nNF 123, serie 1 and mod 65.
	 */
	private static final String LOTE = "<enviNFe xmlns=\"http://www.zenmeren.com.br/nfe\" versao=\"4.00\">"
			+ "<idLote>1</idLote><tpAmb>AMB</tpAmb><tpEmis>1</tpEmis>"
			+ "<NFe><infNFe versao=\"4.00\"><ide><cUF>35</cUF><natOp>VENDA</natOp><indPag>0</indPag><mod>65</mod>"
			+ "<serie>1</serie><nNF>123</nNF><dhEmi>2026-12-12T10:00:00-03:00</dhEmi><tpNF>1</tpNF><idDest>1</idDest>"
			+ "<cMunFG>3550308</cMunFG><tpImp>4</tpImp><finNFe>1</finNFe><indFinal>1</indFinal><indPres>1</indPres>"
			+ "<procEmi>0</procEmi><verProc>1.0</verProc>"
			+ "<emailCopia><listaEmails>fiscal@cliente.com.br,compras@cliente.com.br</listaEmails><enviarDanfe/></emailCopia></ide>"
			+ "<emit><CNPJ>11222333000181</CNPJ><xNome>EMITENTE TESTE</xNome><enderEmit><xLgr>RUA A</xLgr><nro>10</nro>"
			+ "<xBairro>CENTRO</xBairro><cMun>3550308</cMun><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit>"
			+ "<IE>111111111111</IE><CRT>1</CRT></emit>"
			+ "<det nItem=\"1\"><prod><cProd>1</cProd><cEAN>SEM GTIN</cEAN><xProd>PRODUTO</xProd><NCM>21069090</NCM>"
			+ "<CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom><vUnCom>10.00</vUnCom><vProd>10.00</vProd>"
			+ "<cEANTrib>SEM GTIN</cEANTrib><uTrib>UN</uTrib><qTrib>1.0000</qTrib><vUnTrib>10.00</vUnTrib><indTot>1</indTot></prod>"
			+ "<imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS>"
			+ "<PIS><PISNT><CST>07</CST></PISNT></PIS><COFINS><COFINSNT><CST>07</CST></COFINSNT></COFINS></imposto></det>"
			+ "<total><ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vICMSDeson>0.00</vICMSDeson><vBCST>0.00</vBCST>"
			+ "<vST>0.00</vST><vProd>10.00</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII>"
			+ "<vIPI>0.00</vIPI><vPIS>0.00</vPIS><vCOFINS>0.00</vCOFINS><vOutro>0.00</vOutro><vNF>10.00</vNF></ICMSTot></total>"
			+ "<transp><modFrete>9</modFrete></transp>"
			+ "<pag><tPag>01</tPag><vPag>10.00</vPag></pag></infNFe></NFe></enviNFe>";

	/**
	 * Fails with a clear message when the generated schema is absent from the classpath, instead
	 * of passing a null URL to the validator.
	 */
	private static URL esquema() {
		// o mesmo caminho que PreConversorEnvioNfeXmlOobjToXmlSefazV2_00.getUrlSchema monta para a versao 4.00
		URL url = Arquivo.getURLRelativaClasspath("nfe/schemas/oobj/4.00/enviNFe_v4.00.xsd");
		assertNotNull("esquema proprio gerado no build", url);
		return url;
	}

	@Test
	public void loteNoLeiauteProprioValidaELeOsElementosProprios() throws Exception {
		// 2 is accepted by the own schema and is read back as TAmb.X_2; XMLBeans names enumeration
		// constants X_ followed by the value.
		String xml = LOTE.replace("AMB", "2");
		JAXPValidate.getInstance().validateSchema(esquema(), xml, true);

		TEnviNFe envi = EnviNFeDocument.Factory.parse(xml).getEnviNFe();
		assertEquals(TAmb.X_2, envi.getTpAmb());
		assertEquals("1", envi.getTpEmis().toString());
		TNFe.InfNFe.Ide ide = envi.getNFe().getInfNFe().getIde();
		assertEquals("fiscal@cliente.com.br,compras@cliente.com.br", ide.getEmailCopia().getListaEmails());
		assertTrue(ide.getEmailCopia().isSetEnviarDanfe());
		assertEquals(TNFe.InfNFe.Ide.IndPag.X_0, ide.getIndPag());
		assertEquals(TNFe.InfNFe.Pag.TPag.X_01, envi.getNFe().getInfNFe().getPagArray(0).getTPag());
	}

	@Test
	public void falhaDeEsquemaRejeitadaComNumeroSerieEModelo() throws Exception {
		// The test relies on 7 being rejected by the own schema for tpAmb, so validateSchema has
		// to throw.
		String xml = LOTE.replace("AMB", "7");
		try {
			JAXPValidate.getInstance().validateSchema(esquema(), xml, true);
			fail("tpAmb 7 deveria falhar no esquema proprio");
		} catch (SAXException e) {
			try {
				// The call is expected to end in a ConversaoException every time; if it returns
				// normally, the fail below catches that. The caught exception must carry 123, 1
				// and 65 from this lot's ide.
				PreConversorUtil.montarConversaoExceptionComDadosDoXml(e, xml);
				fail("a falha de esquema deveria virar ConversaoException");
			} catch (ConversaoException ce) {
				assertEquals("123", ce.getNumDfe());
				assertEquals(Integer.valueOf(1), ce.getSerieDfe());
				assertEquals(Integer.valueOf(65), ce.getModelo());
				// The schema message is only checked for naming the element or the bad value, so
				// either wording of the validator passes.
				assertTrue(ce.getMessage() + " / " + e.getMessage(), e.getMessage().contains("tpAmb") || e.getMessage().contains("7"));
			}
		}
	}
}
