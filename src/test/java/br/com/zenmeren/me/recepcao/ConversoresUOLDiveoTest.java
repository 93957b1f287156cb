/*
 * Builds an inutilização receiver from an inline XML configuration, as RecepcaoMain does, and runs
 * one text message through the receiver's recognition and conversion. Before that it registers a
 * branch with a fresh CNPJ in the database. The assertions then check the resulting EInutilizacao
 * for the state, the emitter CNPJ and the final number.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.uol.ConversorInutNFeUOLDiveo;
import br.com.zenmeren.util.UF;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Inutilizacao UOL Diveo (INUT_..._UF.txt) pelo receptor de inutilizacao: a UF vem da filial do CNPJ no banco.
 */
public class ConversoresUOLDiveoTest {

	@Test
	public void inutilizacaoUolTomaAUfDaFilial() throws Exception {
		// A time-derived base gives a new CNPJ on each run, so registering the branch does not
		// meet rows left by earlier runs; for example, base 12345678 gives CNPJ 12345678000199.
		String cnpjBase = String.valueOf(10000000L + System.nanoTime() % 90000000L);
		String cnpj = cnpjBase + "000199";
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		CadastroFilialTeste.cadastrar(cnpj, "Empresa " + cnpjBase, "Rio de Janeiro", "RJ");
		// The branch is registered through the test thread's entity manager, which is closed here
		// before the converter does its own lookup.
		JpaDaoImplJse.closeCurrentEntityManager();

		Element xrec = DocumentHelper.parseText("<receptor classe=\"" + RecepcaoInutTemplate.class.getName()
				+ "\"><conversor classe=\"" + ConversorInutNFeUOLDiveo.class.getName() + "\"/></receptor>").getRootElement();
		ServicoTemplate receptor = (ServicoTemplate) new RecepcaoMain().buildRec(xrec);
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("entrada/INUT_000000123_2026_12_12_10_00_00_RJ.txt");
		msg.setMetaMensagem(meta);
		// The fields are separated by semicolons and start with the CNPJ; the fifth field, 12, is
		// the one asserted as the final number.
		msg.setConteudo(cnpj + ";26;1;10;12;NUMERACAO PULADA POR ERRO NO ERP");
		assertTrue(receptor.reconhece(msg));

		EInutilizacao inut = ((EEnvelopeInutilizacao) receptor.getConversor(msg).converter(msg)).getEInut();
		assertEquals(UF.fromSigla("RJ"), inut.getUf());
		assertEquals(cnpj, inut.getCnpjEmitString());
		assertEquals(Integer.valueOf(12), inut.getNFim());
	}
}
