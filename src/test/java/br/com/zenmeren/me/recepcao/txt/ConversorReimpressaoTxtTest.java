/*
 * Checks that the reprint converter accepts a file named impressao-N.txt but leaves
 * impressao-cfe-N.txt to ConversorReimpressaoTxtCfe. It also checks that converting the two-line
 * body puts the printer named after "IMPRESSORA|" and the key on the next line into the resulting
 * EReimpressao.
 */
package br.com.zenmeren.me.recepcao.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;

import org.junit.Test;

/**
 * Pedido de reimpressao em TXT (impressao-N.txt): a impressora e as chaves de acesso chegam ao envelope; o pedido de
 * CF-e (impressao-cfe-N.txt) fica para o conversor de CF-e.
 */
public class ConversorReimpressaoTxtTest {

	/**
	 * Builds a raw message holding only the file name in its metadata and the text body; no model,
	 * unit or date is set.
	 */
	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	@Test
	public void pedidoDeReimpressaoViraEnvelope() throws Exception {
		ConversorReimpressaoTxt conv = new ConversorReimpressaoTxt(null);
		EMensagemCrua msg = mensagem("saida/impressao-42.txt",
				"IMPRESSORA|HP-EXPEDICAO\n35261211222333000181550010000001231000001236\n");
		assertTrue(conv.reconhece(msg));
		// Both names contain impressao-, so this negative check keeps the two converters from both
		// claiming a CF-e request.
		assertFalse(conv.reconhece(mensagem("impressao-cfe-42.txt", "")));
		assertTrue(new ConversorReimpressaoTxtCfe(null).reconhece(mensagem("impressao-cfe-42.txt", "")));

		EReimpressao reimpressao = (EReimpressao) conv.converter(msg).getProcessavel();
		assertEquals("HP-EXPEDICAO", reimpressao.getImpressoraPadrao());
		// Only the first key of the returned collection is compared against the second line of the
		// body.
		assertEquals("35261211222333000181550010000001231000001236", reimpressao.getChaves().iterator().next().getNoMask());
	}
}
