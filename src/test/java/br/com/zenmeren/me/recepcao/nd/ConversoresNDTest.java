/*
 * Feeds hand-built ND TXT messages for kill, correction-letter event and number-voiding requests
 * to the ND converters, and checks the resulting envelopes or intermediate XML. Each test builds
 * an EMensagemCrua with mensagem, asserts that the converter recognises it, then converts it. The
 * event test also checks that an unknown group makes pre-conversion fail.
 */
package br.com.zenmeren.me.recepcao.nd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.TEvento;

import org.junit.Test;

/**
 * Arquivos TXT ND de evento, inutilizacao e kill levados ao envelope pelos conversores ND.
 */
public class ConversoresNDTest {

	/**
	 * Reuses the access key of the ND envio test, so the key expected back matches the one written
	 * into the file names and content below.
	 */
	private static final String CHAVE = ConversorEnvioNDTest.CHAVE;

	/**
	 * Builds a raw message with only the file name and the content set; the rest of the metadata
	 * stays as EMensagemCrua and EMetaMensagem create it.
	 */
	public static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	@Test
	public void killViraEnvelopeComIdDoNomeDoArquivo() throws Exception {
		// The expected id 77 is the leading number of the file name, not a value in the content.
		// The content lists the CNPJ first and the number 123 last, followed by a space before the
		// newline.
		EMensagemCrua msg = mensagem("lojas/77-ped-kill.txt", "11222333000181;2;2026;1;123 \n");
		ConversorKillNFeTxtNdd conv = ConversorKillNFeTxtNdd.getInstance(null);
		assertTrue(conv.reconhece(msg));
		EKillDFe kill = ((EEnvelopeKillDFe) conv.converter(msg)).getKillDFe();
		assertEquals("11222333000181", kill.getCnpjEmit().toString());
		assertEquals(123, kill.getNumero().intValue());
		assertEquals(77L, kill.getId().longValue());
	}

	/**
	 * Evento reconhecido e pre-convertido para o XML proprio (o passo seguinte, para o XML SEFAZ, depende do esquema
	 * proprio aceitar evento sem versao).
	 */
	@Test
	public void cartaCorrecaoViraXmlProprioDeEvento() throws Exception {
		EMensagemCrua msg = mensagem("5-ped-evt.txt", "0000;1.00;\n1000;5\n2000;1\n"
				+ "2100;1;35;2;11222333000181;" + CHAVE + ";2026-12-12T10:00:00-03:00;110110;1;1.00\n"
				+ "3000;1;Carta de Correcao;TRANSPORTADORA CORRETA E OUTRA EMPRESA");
		// Recognition is checked through ConversorEventoNfeNdd, but the conversion below stops at
		// the intermediate own-layout XML produced by the pre-converter.
		assertTrue(ConversorEventoNfeNdd.getInstance(null).reconhece(msg));
		String xml = new PreConversorEventoNfeTxtNdToXMLOobj().preConverter(msg, new EConteudoCustomizado()).getConteudo();
		TEvento.InfEvento inf = EnvEventoDocument.Factory.parse(xml).getEnvEvento().getEvento().getInfEvento();
		assertEquals(CHAVE, inf.getChNFe());
		assertEquals("TRANSPORTADORA CORRETA E OUTRA EMPRESA", inf.getDetEvento().getXCorrecao());

		// Appending the unknown group 9999 to the same message must make pre-conversion fail with
		// the layout error rather than skip the line.
		msg.setConteudo(msg.getConteudo() + "\n9999;X");
		try {
			new PreConversorEventoNfeTxtNdToXMLOobj().preConverter(msg, new EConteudoCustomizado());
			fail("grupo fora do leiaute aceito");
		} catch (ConversaoException e) {
			assertTrue(e.getMotivo(), e.getMotivo().endsWith("Conteudo do arquivo n\u00e3o respeita o layout TXT NDD"));
		}
	}

	@Test
	public void inutilizacaoViraEnvelope() throws Exception {
		EMensagemCrua msg = mensagem(CHAVE + "_20261212_101500-ped-inut.txt",
				"0000;4.00\n1100;2;;35;26;11222333000181;55;1;10;20;NUMERACAO PULADA POR FALHA NO ERP\n");
		Conversor conv = ConversorInutNfeTxtNdd.getInstance(null);
		assertTrue(conv.reconhece(msg));
		EEnvelopeInutilizacao env = (EEnvelopeInutilizacao) conv.converter(msg);
		assertEquals("11222333000181", env.getEInut().getCnpjEmitString());
		assertEquals(26, env.getEInut().getAno().intValue());
		assertEquals("55", env.getEInut().getModString());
	}
}
