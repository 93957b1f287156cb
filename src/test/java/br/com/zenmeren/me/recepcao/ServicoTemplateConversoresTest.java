/*
 * Builds a cancellation receiver from inline XML as RecepcaoMain does, with one configured
 * converter, and feeds it two messages with the same SEFAZ cancNFe 1.07 content. Only the file
 * name differs between them. The first must be recognized and converted by exactly the configured
 * converter class into an ECancelamento with the key and the justification. The second must be
 * neither recognized nor processed.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.recepcao.sefaz.ConversorCancNfeSefazAntigo;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Receptor montado da configuracao como o RecepcaoMain faz: o conversor de uma subclasse que herda o getInstance do
 * pai e o da propria subclasse (o do seu leiaute) e leva o cancelamento SEFAZ ao envelope, e a mensagem que nenhum conversor reconhece e rejeitada.
 */
public class ServicoTemplateConversoresTest {

	/**
	 * The 44-digit key used both in the Id attribute and in chNFe of the content.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001236";

	private static EMensagemCrua mensagem(String nome) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		// The content is the same for every name, so recognition in the test turns on the name
		// alone.
		msg.setConteudo("<cancNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.07\"><infCanc Id=\"ID" + CHAVE
				+ "\"><tpAmb>2</tpAmb><xServ>CANCELAR</xServ><chNFe>" + CHAVE + "</chNFe><nProt>135260000000001</nProt>"
				+ "<xJust>PEDIDO CANCELADO PELO CLIENTE</xJust></infCanc></cancNFe>");
		return msg;
	}

	@Test
	public void receptorUsaOConversorDaSubclasseERejeitaMensagemNaoReconhecida() throws Exception {
		Element xrec = DocumentHelper.parseText("<receptor classe=\"" + RecepcaoCancTemplate.class.getName() + "\">"
				+ "<conversor classe=\"" + ConversorCancNfeSefazAntigo.class.getName() + "\"/></receptor>").getRootElement();
		ServicoTemplate receptor = (ServicoTemplate) new RecepcaoMain().buildRec(xrec);

		EMensagemCrua canc = mensagem(CHAVE + "-canc.xml");
		assertTrue(receptor.reconhece(canc));
		Conversor conv = receptor.getConversor(canc);
		// Compares the exact class, so a converter of the parent class would fail the assertion.
		assertEquals(ConversorCancNfeSefazAntigo.class, conv.getClass());
		ECancelamento ecanc = ((EEnvelopeCancelamento) conv.converter(canc)).getECanc();
		assertEquals(CHAVE, ecanc.getChaveAcesso().getNoMask());
		assertEquals("PEDIDO CANCELADO PELO CLIENTE", ecanc.getJustificativa());

		EMensagemCrua outra = mensagem("nota-qualquer.abc");
		// The name has neither the key prefix nor the -canc.xml ending, so no converter accepts
		// it.
		assertFalse(receptor.reconhece(outra));
		try {
			receptor.processar(outra, null);
			fail("mensagem sem conversor aceita");
		} catch (UnexpectedConversaoException e) {
			// processar raises UnexpectedConversaoException, and its motivo must say that no
			// converter was found.
			assertTrue(e.getMotivo(), e.getMotivo().contains("Nao localizei conversor"));
		}
	}
}
