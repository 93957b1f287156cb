/*
 * Runs a NF-e 4.00 text in the ND layout through the converter's name recognition and then through
 * the pre-converter to the own XML. One record per line, each starting with its code and fields
 * separated by semicolons. The pre-converter returns the XML and fills an EConteudoCustomizado
 * with the e-mail copy and the boleto data taken from the 10100, 20150, 20200 and 20300 records.
 * The second test edits the same text to add an indirect-export item without a drawback number and
 * to drop the e-mail list.
 */
package br.com.zenmeren.me.recepcao.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TNFe;

import java.util.List;

import org.junit.Test;

/**
 * Envio de NF-e 4.00 no TXT ND, com boleto e copia de e-mail, levado ao XML proprio e ao conteudo customizado.
 */
public class ConversorEnvioNDTest {

	public static final String CHAVE = "35261211222333000181550010000001231000001238";

	/**
	 * Public so other tests can reuse the text and the key; the message name is built from the
	 * key. The 2300 record supplies the customer name and CNPJ that appear in the boleto's payer
	 * identification.
	 */
	public static final String TXT_4_00 = "0000;4.00\n"
			+ "1000;1\n"
			+ "2000;4.00;NFe" + CHAVE + "\n"
			+ "2100;35;00000123;VENDA;55;1;123;2026-12-12T10:00:00-03:00;;1;1;3550308;1;1;8;2;1;1;1;0;1.0;\n"
			+ "2200;11222333000181;EMITENTE TESTE;;111111111111;;;;3\n"
			+ "2210;RUA A;10;;CENTRO;3550308;SAO PAULO;SP;01001000;1058;BRASIL;1133334444\n"
			+ "2300;55666777000199;CLIENTE TESTE;1;222222222222;;;cliente@teste.com.br\n"
			+ "2310;RUA B;20;;CENTRO;3550308;SAO PAULO;SP;01002000;1058;BRASIL;1144445555\n"
			+ "3000;1;SEM GTIN;PRODUTO;21069090;;;;;;;5102;UN;1.0000;10.00;10.00;SEM GTIN;UN;1.0000;10.00;;;;;1;;;;;;;;\n"
			+ "3100;0;00;3;10.00;18.00;1.80;;\n"
			+ "3200;01;10.00;1.65;0.17\n"
			+ "3300;01;10.00;7.60;0.76\n"
			+ "4000;10.00;1.80;0.00;;;;0.00;0.00;0.00;0.00;0.00;10.00;0.00;0.00;0.00;0.00;0.00;0.00;0.17;0.76;0.00;10.00;;;;;;;\n"
			+ "5000;9\n"
			+ "6500;\n"
			+ "6510;01;10.00;0;;;;\n"
			+ "10100;email;Fiscal@Cliente.com.br;compras@cliente.com.br\n"
			+ "20150;34191790010104351004791020150008291070000001000;34191.79001 01043.510047 91020.150008 2 91070000001000\n"
			+ "20200;BOLETO_DATA_VENCIMENTO;20/12/2026\n"
			+ "20200;BOLETO_CEDENTE;EMITENTE TESTE\n"
			+ "20200;INSTRUCAO1;NAO RECEBER APOS O VENCIMENTO\n"
			+ "20300;PEDIDO;PED-9\n";

	@Test
	public void envio400ComBoletoECopiaDeEmail() throws Exception {
		EMensagemCrua msg = ConversoresNDTest.mensagem(CHAVE + "_20261212_101500_env.txt", TXT_4_00);
		msg.getMetaMensagem().setModelo(MODELO_ME.NFE);
		// The model is set on the metadata first; recognition is then checked on the name built
		// from the key plus the _env.txt ending.
		assertTrue(ConversorEnvioNFeNdd.getInstance(null).reconhece(msg));

		EConteudoCustomizado custom = new EConteudoCustomizado();
		// preConverter returns a message whose content is the own-layout XML and, as a side
		// effect, fills custom.
		String xml = new PreConversorEnvioNfeTxtNdToXmlOobjV4_00().preConverter(msg, custom).getConteudo();
		TNFe.InfNFe inf = EnviNFeDocument.Factory.parse(xml).getEnviNFe().getNFe().getInfNFe();
		assertEquals("123", inf.getIde().getNNF());
		assertEquals("11222333000181", inf.getEmit().getCNPJ());
		assertEquals("10.00", inf.getTotal().getICMSTot().getVNF());

		String conteudo = custom.getXmlConteudoCustomizado();
		// The first address in the 10100 record is mixed case; it comes out lower case and joined
		// to the second with a comma.
		assertTrue(conteudo, conteudo.contains("<listaEmails>fiscal@cliente.com.br,compras@cliente.com.br</listaEmails>"));
		List<EBoleto> boletos = EBoleto.xmlUnbind(conteudo);
		assertEquals(1, boletos.size());
		EBoleto bol = boletos.get(0);
		assertEquals("341-7", bol.getCodigoBanco());
		assertEquals("20/12/2026", bol.getDataVencimento());
		assertEquals("NAO RECEBER APOS O VENCIMENTO", bol.getInstrucao1());
		assertEquals("PED-9", bol.getNumeroPedido());
		// The payer is the customer name from the 2300 record, followed by its CNPJ in masked
		// form.
		assertEquals("CLIENTE TESTE - CNPJ: 55.666.777/0001-99", bol.getSacadoIdentificacao());
	}

	/**
	 * Item de exportacao indireta sem drawback (3005 sem nDraw seguido de 3007) e 10100 sem lista de e-mails.
	 */
	@Test
	public void envio400ComExportacaoIndiretaSemDrawback() throws Exception {
		// The 3005 and 3007 records are inserted before the 3100 record; replace changes every
		// occurrence of 3100;, which here appears once. The 10100 record is cut back to its type,
		// with no address.
		String txt = TXT_4_00.replace("3100;", "3005;\n3007;123456789012;35261299888777000166550010000004561000004563;1.0000\n3100;")
				.replace("10100;email;Fiscal@Cliente.com.br;compras@cliente.com.br", "10100;email");
		EMensagemCrua msg = ConversoresNDTest.mensagem(CHAVE + "_20261212_101500_env.txt", txt);
		msg.getMetaMensagem().setModelo(MODELO_ME.NFE);

		String xml = new PreConversorEnvioNfeTxtNdToXmlOobjV4_00().preConverter(msg, new EConteudoCustomizado()).getConteudo();
		TNFe.InfNFe.Det.Prod.DetExport exportacao = EnviNFeDocument.Factory.parse(xml).getEnviNFe().getNFe().getInfNFe()
				.getDetArray(0).getProd().getDetExportArray(0);
		// 3005 has no drawback field, so nDraw is absent, while the first 3007 field becomes the
		// export registration nRE.
		assertFalse(exportacao.isSetNDraw());
		assertEquals("123456789012", exportacao.getExportInd().getNRE());
	}
}
