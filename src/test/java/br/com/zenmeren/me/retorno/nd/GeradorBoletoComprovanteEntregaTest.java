/*
 * Pre-converts the shared ND 4.00 TXT sample into an EConteudoCustomizado. Its custom XML,
 * together with a small NF-e XML, is passed to GeradorBoletoComprovanteEntrega. The test collects
 * the text of every element on the single page and looks for the receipt title, bank code 341-7,
 * order PED-9 and the access key. The key reaches the page from the NF-e or custom content, since
 * no other input carries it.
 */
package br.com.zenmeren.me.retorno.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.nd.ConversorEnvioNDTest;
import br.com.zenmeren.me.recepcao.nd.ConversoresNDTest;
import br.com.zenmeren.me.recepcao.nd.PreConversorEnvioNfeTxtNdToXmlOobjV4_00;

import java.util.Map;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.Test;

/**
 * Boleto com comprovante de entrega impresso do conteudo customizado que o envio ND 4.00 gerou, com o modelo do
 * classpath.
 */
public class GeradorBoletoComprovanteEntregaTest {

	@Test
	public void boletoDoEnvioNDComComprovanteDeEntrega() throws Exception {
		EMensagemCrua msg = ConversoresNDTest.mensagem(ConversorEnvioNDTest.CHAVE + "_20261212_101500_env.txt",
				ConversorEnvioNDTest.TXT_4_00);
		msg.getMetaMensagem().setModelo(MODELO_ME.NFE);
		EConteudoCustomizado custom = new EConteudoCustomizado();
		// preConverter fills custom as a side effect; its XML is read back when the documents are
		// generated below.
		new PreConversorEnvioNfeTxtNdToXmlOobjV4_00().preConverter(msg, custom);

		// This NF-e holds only the Id, which carries the sample key, and the issuer CNPJ.
		String nfe = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe" + ConversorEnvioNDTest.CHAVE
				+ "\" versao=\"4.00\"><emit><CNPJ>11222333000181</CNPJ></emit></infNFe></NFe>";
		// The last argument is null; one entry is expected in the returned map.
		Map<String, JasperPrint> docs = new GeradorBoletoComprovanteEntrega().gerarDocumentos("boleto",
				custom.getXmlConteudoCustomizado(), nfe, null);

		assertEquals(1, docs.size());
		JasperPrint print = docs.values().iterator().next();
		assertEquals(1, print.getPages().size());
		StringBuilder textos = new StringBuilder();
		// A '|' is appended after each text, so "|341-7|" matches a whole element text and not a
		// fragment of a longer one. The title check has no leading '|' because its element may
		// come first.
		for (JRPrintElement el : print.getPages().get(0).getElements()) {
			if (el instanceof JRPrintText) {
				textos.append(((JRPrintText) el).getFullText()).append('|');
			}
		}
		assertTrue(textos.toString(), textos.indexOf("Comprovante de entrega|") >= 0);
		assertTrue(textos.toString(), textos.indexOf("|341-7|") >= 0);
		assertTrue(textos.toString(), textos.indexOf("|PED-9|") >= 0);
		assertTrue(textos.toString(), textos.indexOf("|" + ConversorEnvioNDTest.CHAVE + "|") >= 0);
	}
}
