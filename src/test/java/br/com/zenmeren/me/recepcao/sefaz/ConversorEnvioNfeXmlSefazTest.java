/*
 * Checks the SEFAZ-layout 4.00 conversion path of `ConversorEnvioNfeXmlSefaz`. The tests feed a
 * note from a test resource through the converter's pre-converter chain in order and parse the
 * result as an `enviNFe` batch. One test also runs `converter(msg)` on the untouched original to
 * check the resulting envelope. The homologation flag is set on the `MEConfig` singleton and is
 * not restored, so it stays in force for later tests in the same JVM.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.DigitoVerificadorInvalidoException;
import br.com.zenmeren.nfe.MEConfig;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.xmlbeans.XmlOptions;
import org.junit.Test;

/**
 * NF-e no leiaute oficial (nfe-N.xml, 4.00): a nota avulsa vira lote, o normalizador 4.00 trata a homologacao e leva o
 * e-mail do destinatario ao conteudo customizado; sem mod, a nota recebe o modelo do conversor; um cDV que nao confere com a
 * chave e rejeitado.
 */
public class ConversorEnvioNfeXmlSefazTest {

	/**
	 * The XML declaration is stripped so the content starts at the root element. The `cDV` and the
	 * matching digits in the key are changed together so that the check digit the chain computes
	 * is 8, which the rejection test below expects. A destinatário email is inserted after `IE`.
	 * Every replacement needs exact text in the resource; if that text is missing, the replacement
	 * silently does nothing.
	 */
	private static String nfe() throws Exception {
		try (InputStream in = ConversorEnvioNfeXmlSefazTest.class.getResourceAsStream("/dame/nfe-4.00.xml")) {
			return IOUtils.toString(in, StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "").trim()
					.replace("<cDV>6</cDV>", "<cDV>8</cDV>").replace("0000012361", "0000012381")
					.replace("<indIEDest>1</indIEDest><IE>22222222</IE>",
							"<indIEDest>1</indIEDest><IE>22222222</IE><email>compras@destino.com.br</email>");
		}
	}

	private static EMensagemCrua mensagem(String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("entrada/nfe-55.xml");
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	/**
	 * Mirrors the converter's own chain. The message is cloned so the original stays usable for
	 * `converter(msg)`. Each pre-converter receives the previous one's output plus the same
	 * `ecustom`, so custom content builds up across steps and only the last output is returned.
	 */
	private static EMensagemCrua preConverter(ConversorEnvioNfeXmlSefaz conv, EMensagemCrua msg, EConteudoCustomizado ecustom)
			throws Exception {
		EMensagemCrua aux = msg.clone();
		for (PreConversor pre : conv.getPreConversores(VERSAO_ME.NFE_4_00)) {
			aux = pre.preConverter(aux, ecustom);
		}
		return aux;
	}

	@Test
	public void notaOficialViraLoteNormalizado() throws Exception {
		// This must run before the chain does, because the homologation rewrite of the
		// destinatário name asserted below depends on it.
		MEConfig._getInstance().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		ConversorEnvioNfeXmlSefaz conv = ConversorEnvioNfeXmlSefaz.getInstance(null);
		EMensagemCrua msg = mensagem(nfe());
		// `reconhece` has to accept the message by its name and content before any conversion is
		// tried.
		assertTrue(conv.reconhece(msg));

		EConteudoCustomizado ecustom = new EConteudoCustomizado();
		EMensagemCrua lote = preConverter(conv, msg, ecustom);
		TNFe.InfNFe inf = EnviNFeDocument.Factory.parse(lote.getConteudo(),
				new XmlOptions().setDocumentType(EnviNFeDocument.type)).getEnviNFe().getNFeArray(0).getInfNFe();
		assertEquals("NFe35261211222333000181550010000001231000001238", inf.getId());
		// In homologation the destinatário name is replaced by this fixed text, while the email
		// moves into the custom content checked next.
		assertEquals("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL", inf.getDest().getXNome());
		assertTrue(ecustom.getXmlConteudoCustomizado(),
				ecustom.getXmlConteudoCustomizado().contains("<listaEmails>compras@destino.com.br</listaEmails>"));

		// A separate full conversion from the original message; the envelope's processable object
		// is the batch POJO, and its key is the same as the `Id` without the `NFe` prefix.
		ELotePojo elote = (ELotePojo) ((EEnvelopeLote) conv.converter(msg)).getProcessavel();
		assertEquals(Long.valueOf(55), elote.getIdLoteERP());
		assertEquals("35261211222333000181550010000001231000001238",
				elote.getListLoteMensagemEletronica().get(0).getMensagemEletronica().getChaveAcessoString());
	}

	@Test
	public void notaSemModeloRecebeOModeloDoConversor() throws Exception {
		// With `<mod>` removed, the `Id` comes out the same as in the previous test, so the model
		// the converter fills in agrees with the one in the key.
		EMensagemCrua lote = preConverter(ConversorEnvioNfeXmlSefaz.getInstance(null),
				mensagem(nfe().replace("<mod>55</mod>", "")), new EConteudoCustomizado());
		TNFe.InfNFe inf = EnviNFeDocument.Factory.parse(lote.getConteudo(),
				new XmlOptions().setDocumentType(EnviNFeDocument.type)).getEnviNFe().getNFeArray(0).getInfNFe();
		assertEquals("NFe35261211222333000181550010000001231000001238", inf.getId());
	}

	@Test
	public void digitoVerificadorQueNaoConfereERejeitado() throws Exception {
		ConversorEnvioNfeXmlSefaz conv = ConversorEnvioNfeXmlSefaz.getInstance(null);
		try {
			// The key is unchanged but `cDV` now disagrees with it, so the chain must throw
			// `DigitoVerificadorInvalidoException`; its message names the calculated digit 8.
			preConverter(conv, mensagem(nfe().replace("<cDV>8</cDV>", "<cDV>5</cDV>")), new EConteudoCustomizado());
			fail("cDV errado aceito");
		} catch (DigitoVerificadorInvalidoException e) {
			assertTrue(e.getMotivo(), e.getMotivo().contains("calculado 8"));
		}
	}
}
