package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.senior.ConversorCancNfeTxtSenior;
import br.com.zenmeren.me.recepcao.senior.ConversorInutNfeTxtSenior;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * TXT Senior (can-*.txt e inu-N.txt) pelos receptores de cancelamento e inutilizacao montados como o RecepcaoMain faz:
 * os campos chegam ao envelope, e a justificativa curta e rejeitada.
 */
public class ConversoresSeniorTest {

	/**
	 * A 44-digit access key: characters 6 to 19 are the emitter CNPJ, which the rejection test
	 * expects as the message's unit.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	/**
	 * Builds the receiver from a receptor element the way RecepcaoMain builds those of the
	 * configuration, so the converter is wired as in production.
	 */
	private static ServicoTemplate receptor(Class<?> classe, Class<?> conversor) throws Exception {
		Element xrec = DocumentHelper.parseText("<receptor classe=\"" + classe.getName() + "\"><conversor classe=\""
				+ conversor.getName() + "\"/></receptor>").getRootElement();
		return (ServicoTemplate) new RecepcaoMain().buildRec(xrec);
	}

	/**
	 * Only name and content are set; the unit stays empty until the receiver derives it from the
	 * key.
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
	public void cancelamentoSeniorChegaAoEnvelope() throws Exception {
		ServicoTemplate receptor = receptor(RecepcaoCancTemplate.class, ConversorCancNfeTxtSenior.class);
		// The "NFe" before the key is part of the file format; the converter has to strip it, as
		// the getNoMask assertion shows.
		EMensagemCrua msg = mensagem("entrada/can-123.txt", "A|2.00|NFe" + CHAVE + "|\nD|PEDIDO CANCELADO PELO CLIENTE|\n");
		assertTrue(receptor.reconhece(msg));
		ECancelamento canc = ((EEnvelopeCancelamento) receptor.getConversor(msg).converter(msg)).getECanc();
		assertEquals(CHAVE, canc.getChaveAcesso().getNoMask());
		assertEquals("PEDIDO CANCELADO PELO CLIENTE", canc.getJustificativa());

		try {
			// "CURTA" has five characters, below the fifteen the converter demands, and the
			// exception text must state that limit.
			receptor.getConversor(msg).converter(mensagem("can-123.txt", "A|2.00|NFe" + CHAVE + "|\nD|CURTA|\n"));
			fail("justificativa curta aceita");
		} catch (ConversaoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("15 caracteres"));
		}
	}

	/**
	 * O cancelamento recusado pelo receptor (como o RecepcaoMain o chama) sai como rejeicao com o emitente da chave
	 * "NFe..." do arquivo; antes, a chave com o prefixo derrubava a identificacao e a mensagem voltava a fila sem fim.
	 */
	@Test
	public void cancelamentoSeniorRecusadoLevaOEmitente() throws Exception {
		ServicoTemplate receptor = receptor(RecepcaoCancTemplate.class, ConversorCancNfeTxtSenior.class);
		EMensagemCrua msg = mensagem("entrada/can-124.txt", "A|2.00|NFe" + CHAVE + "|\nD|CURTA|\n");
		try {
			// Even with a null second argument and a failing conversion, processar must have
			// filled the unit from the key.
			receptor.processar(msg, null);
			fail("justificativa curta aceita");
		} catch (ConversaoException e) {
			assertEquals("11222333000181", msg.getMetaMensagem().getUnidade().getNoMask());
		}
	}

	@Test
	public void inutilizacaoSeniorChegaAoEnvelope() throws Exception {
		ServicoTemplate receptor = receptor(RecepcaoInutTemplate.class, ConversorInutNfeTxtSenior.class);
		// A file named inu-N.txt with one field per lettered record.
		EMensagemCrua msg = mensagem("entrada/inu-9.txt", "A|2.00|NFe" + CHAVE + "|\nC|35|\nD|26|\nE|11222333000181|\n"
				+ "G|1|\nH|10|\nI|12|\nJ|NUMERACAO PULADA POR ERRO NO ERP|\n");
		assertTrue(receptor.reconhece(msg));
		EInutilizacao inut = ((EEnvelopeInutilizacao) receptor.getConversor(msg).converter(msg)).getEInut();
		assertEquals("11222333000181", inut.getCnpjEmitString());
		assertEquals(Integer.valueOf(10), inut.getNIni());
		assertEquals(Integer.valueOf(12), inut.getNFim());
		assertEquals("NUMERACAO PULADA POR ERRO NO ERP", inut.getJustificativa());
		// a inutilizacao propria antiga nao traz o mod: o do conversor (NF-e), sem o qual o envelope nao se grava
		assertEquals("55", inut.getModString());
	}
}
