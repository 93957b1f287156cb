/*
 * Converts pre-print TXT requests into print envelopes. The header lines set the printer, emitter
 * document, series and route, and each block is closed by a 25000 line. The second test reuses one
 * converter instance for two messages, showing that an unclosed block in the first message adds
 * nothing to the next conversion.
 */
package br.com.zenmeren.me.recepcao.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;

import java.util.List;

import org.junit.Test;

/**
 * Pedido de impressao com pre-impressao (pre-impressao-N.txt): cada bloco fechado pelo grampeamento (25000) vira uma
 * impressao com as suas chaves e o acompanhamento em JSON; o bloco sem remessas nao e impresso.
 */
public class ConversorImpressaoComPreImpressaoTxtTest {

	private static final String CHAVE_1 = "35261211222333000181550010000001231000001238";
	private static final String CHAVE_2 = "35261211222333000181550010000001241000001243";

	@Test
	public void blocosViramImpressoesComAcompanhamento() throws Exception {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("saida/pre-impressao-7.txt");
		msg.setMetaMensagem(meta);
		// The first block has a 23000 shipment line and the second has none, so only the first is
		// expected to yield an impression.
		msg.setConteudo("IMPRESSORA;HP-EXPEDICAO\nSELECTOR;11222333000181;1;ROTA-9\n"
				+ "22000;EMPRESA TESTE\n22001;CLIENTE UM\n23000;R1;3;2;123;P-55;A;FRAGIL\n24000;" + CHAVE_1 + "\n25000;S\n"
				+ "22000;EMPRESA TESTE\n22001;CLIENTE DOIS\n24000;" + CHAVE_2 + "\n25000;S\n");

		ConversorImpressaoComPreImpressaoTxt conv = new ConversorImpressaoComPreImpressaoTxt(null);
		assertTrue(conv.reconhece(msg));
		EEnvelopeImpressaoComPreImpressao env = conv.converter(msg);
		assertEquals("HP-EXPEDICAO", env.getImpressora());
		assertEquals("11222333000181", env.getDocumentoEmitente());
		assertEquals(Integer.valueOf(1), env.getSerie());
		assertEquals("ROTA-9", env.getRota());

		List<EImpressaoComPreImpressao> impressoes = env.getImpressoesComPreImpressao();
		assertEquals(1, impressoes.size());
		assertEquals(CHAVE_1, impressoes.get(0).getChaves().iterator().next().getNoMask());
		// The JSON holds only the first block's data, such as R1 and FRAGIL from its 23000 line,
		// and nothing of CLIENTE DOIS.
		String json = impressoes.get(0).getPreImpressao().getConteudoPreImpressao();
		assertTrue(json, json.contains("CLIENTE UM") && json.contains("R1") && json.contains("FRAGIL"));
		assertFalse(json, json.contains("CLIENTE DOIS"));
	}

	/** Um arquivo com venda e sem o grampeamento (25000) nao impede a conversao do arquivo seguinte com vendas. */
	@Test
	public void vendaSemGrampeamentoNaoAfetaOProximoArquivo() throws Exception {
		ConversorImpressaoComPreImpressaoTxt conv = new ConversorImpressaoComPreImpressaoTxt(null);
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("saida/pre-impressao-8.txt");
		msg.setMetaMensagem(meta);
		// No 25000 line closes this sale, so the block is still open when the content ends.
		msg.setConteudo("IMPRESSORA;HP-EXPEDICAO\n22001;CLIENTE UM\n44000;PED-1;CLIENTE UM;123\n");
		conv.converter(msg);

		// Same converter and message object with new content. A single impression whose JSON
		// carries PED-2 shows that the earlier open block added no impression of its own.
		msg.setConteudo("IMPRESSORA;HP-EXPEDICAO\n22001;CLIENTE DOIS\n44000;PED-2;CLIENTE DOIS;124\n24000;" + CHAVE_2 + "\n25000;S\n");
		List<EImpressaoComPreImpressao> impressoes = conv.converter(msg).getImpressoesComPreImpressao();
		assertEquals(1, impressoes.size());
		String json = impressoes.get(0).getPreImpressao().getConteudoPreImpressao();
		assertTrue(json, json.contains("PED-2"));
	}
}
