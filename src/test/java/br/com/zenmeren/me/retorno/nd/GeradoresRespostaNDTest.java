/*
 * Exercises two ND reply generators. An ND TXT inutilization request is converted to an envelope,
 * and GeradorRespostaInutND must write one semicolon-separated reply under 001/ named after the
 * key. A send TXT rejected by the 4.00 pre-converter gets its ConversaoException stored on the
 * message. GeradorRespostaCruaND must then recognise that message and report the error code in its
 * reply.
 */
package br.com.zenmeren.me.retorno.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.nd.ConversorInutNfeTxtNdd;
import br.com.zenmeren.me.recepcao.nd.PreConversorEnvioNfeTxtNdToXmlOobjV4_00;

import java.util.List;

import org.junit.Test;

/**
 * Respostas ND geradas dos envelopes de resposta: a da inutilizacao convertida de um TXT ND e a da mensagem crua
 * rejeitada na conversao, com o nome de saida na pasta da serie.
 */
public class GeradoresRespostaNDTest {

	/**
	 * Key used both as the prefix of the input file names and as the value expected in the reply
	 * names and fields.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		meta.setModelo(MODELO_ME.NFE);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	@Test
	public void respostaDaInutilizacaoConvertida() throws Exception {
		// Record 1100 carries the CNPJ, the range 10 to 20 and the justification, which reappear
		// in the reply fields checked below.
		EMensagemCrua msg = mensagem(CHAVE + "_20261212_101500-ped-inut.txt",
				"0000;4.00\n1100;2;;35;26;11222333000181;55;1;10;20;NUMERACAO PULADA POR FALHA NO ERP\n");
		EEnvelopeInutilizacao env = (EEnvelopeInutilizacao) ConversorInutNfeTxtNdd.getInstance(null).converter(msg);
		env.getEInut().setVersaoAplicativoSefaz("SP_NFE_PL_009");

		// The reply is generated straight from the converted envelope, with no central processing
		// in between.
		List<EMensagemCrua> respostas = new GeradorRespostaInutND().gerarResposta(env);
		assertEquals(1, respostas.size());
		EMensagemCrua resp = respostas.get(0);
		// The reply name is the series folder 001/ followed by the key taken from the input name.
		assertTrue(resp.getMetaMensagem().getNome(), resp.getMetaMensagem().getNome().startsWith("001/" + CHAVE + "_"));
		// Splitting with limit -1 keeps trailing empty fields, so the fixed indexes below stay
		// valid even when the last fields are blank.
		String[] campos = resp.getConteudo().split(";", -1);
		assertEquals("ID" + CHAVE, campos[0]);
		assertEquals("102", campos[3]);
		assertEquals("11222333000181", campos[7]);
		// Range bounds come back zero-padded to nine digits: 10 becomes 000000010 and 20 becomes
		// 000000020.
		assertEquals("000000010", campos[10]);
		assertEquals("000000020", campos[11]);
	}

	@Test
	public void respostaDaMensagemCruaRejeitadaNaConversao() throws Exception {
		EMensagemCrua msg = mensagem(CHAVE + "_20261212_101500_env.txt",
				"0000;4.00\n1000;1\n2100;35;00000123;VENDA;55;1;123\n");
		try {
			new PreConversorEnvioNfeTxtNdToXmlOobjV4_00().preConverter(msg, new EConteudoCustomizado());
			fail("TXT incompleto aceito");
		} catch (ConversaoException e) {
			// The exception is stored before reconhece is asserted, so recognition is checked on a
			// message that carries a conversion error.
			msg.setException(e);
		}

		GeradorRespostaCruaND gerador = new GeradorRespostaCruaND();
		assertTrue(gerador.reconhece(msg));
		EMensagemCrua resp = gerador.gerarResposta(msg).get(0);
		assertTrue(resp.getMetaMensagem().getNome(), resp.getMetaMensagem().getNome().startsWith("001/" + CHAVE + "_"));
		String[] campos = resp.getConteudo().split(";", -1);
		assertEquals("middleware", campos[2]);
		assertEquals(CHAVE, campos[3]);
		// Index 7 must hold the code string of the exception's message, linking the reply to the
		// failure caught above.
		assertEquals(msg.getException().getMensagem().getCodigoString(), campos[7]);
	}
}
