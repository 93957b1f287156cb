/*
 * Builds a RecepcaoEventoCTeTemplate receptor from inline XML holding a single
 * ConversorEventoCTeTxtOobj, and checks which file names the receptor recognises.
 */
package br.com.zenmeren.me.recepcao.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.RecepcaoEventoCTeTemplate;
import br.com.zenmeren.me.recepcao.RecepcaoMain;
import br.com.zenmeren.me.recepcao.ServicoTemplate;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Receptor de eventos CT-e do config-motor.xml com o conversor de evento CT-e TXT: reconhece loteeventocte2-N.txt pelo
 * padrao proprio do conversor e deixa passar, sem erro, os nomes de outros leiautes.
 */
public class ConversorEventoCTeTxtOobjTest {

	private static EMensagemCrua mensagem(String nome) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		// Empty content is enough, since the assertions below differ only in the name.
		msg.setConteudo("");
		return msg;
	}

	@Test
	public void receptorReconheceOPadraoDoConversor() throws Exception {
		Element xrec = DocumentHelper.parseText("<receptor classe=\"" + RecepcaoEventoCTeTemplate.class.getName()
				+ "\"><conversor classe=\"" + ConversorEventoCTeTxtOobj.class.getName() + "\"/></receptor>").getRootElement();
		ServicoTemplate receptor = (ServicoTemplate) new RecepcaoMain().buildRec(xrec);
		// The receptor ends up with exactly one recogniser, the declared conversor.
		assertEquals(1, receptor.getReconhecedores().size());

		// Only loteeventocte2-N.txt is accepted. loteevento-N.txt and lote-N.txt must return false
		// without throwing.
		assertTrue(receptor.reconhece(mensagem("entrada/loteeventocte2-15.txt")));
		assertFalse(receptor.reconhece(mensagem("entrada/loteevento-15.txt")));
		assertFalse(receptor.reconhece(mensagem("entrada/lote-15.txt")));
	}
}
