/*
 * Checks INI-format conversion without a database. Cancellation and inutilization receivers are
 * built from a dom4j element by RecepcaoMain.buildRec, must recognize the message by its file name
 * and must convert it into the envelope. The INI lot pre-converter must produce TXT SP with the
 * billing lines present whichever order the billing and additional-information sections arrive in.
 * Messages are plain EMensagemCrua objects carrying only a name and content.
 */
package br.com.zenmeren.me.recepcao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.ini.ConversorCancNfeIni;
import br.com.zenmeren.me.recepcao.ini.ConversorInutNfeIni;
import br.com.zenmeren.me.recepcao.ini.PreConversorEnvioNfeINIToTxtSpV2_00;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * INI (cancelN#CNPJ.txt e inutilizaN-M#CNPJ.txt) pelos receptores de cancelamento e inutilizacao montados como o RecepcaoMain faz:
 * os campos chegam ao envelope, e o campo obrigatorio ausente e rejeitado. O lote INI (notaN#CNPJ.txt) vira TXT SP com a cobranca
 * antes das informacoes adicionais, venha ela antes ou depois delas.
 */
public class ConversoresIniTest {

	/**
	 * A fixed 44-character access key, reused as input and compared back after conversion.
	 */
	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	private static ServicoTemplate receptor(Class<?> classe, Class<?> conversor) throws Exception {
		// The element mirrors a configuration entry: the receptor class as an attribute and a
		// nested conversor element naming the converter class.
		Element xrec = DocumentHelper.parseText("<receptor classe=\"" + classe.getName() + "\"><conversor classe=\""
				+ conversor.getName() + "\"/></receptor>").getRootElement();
		return (ServicoTemplate) new RecepcaoMain().buildRec(xrec);
	}

	/**
	 * Only the name and the content are set; recognition looks at the name, conversion at the
	 * content.
	 */
	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nome);
		msg.setMetaMensagem(meta);
		msg.setConteudo(conteudo);
		return msg;
	}

	private static String txtSP(String ini) throws Exception {
		// The fragment is placed between fixed IDE and ICMSTOT sections and a "--" separator line
		// followed by one product, under an INI lot file name, and only the resulting content is
		// returned.
		return new PreConversorEnvioNfeINIToTxtSpV2_00().preConverter(mensagem("entrada/nota10#11222333000181.txt", "[IDE]\nNNF=10\n"
				+ "[ICMSTOT]\nVNF=10.00\n" + ini + "--\n[PROD]\nCPROD=P1\n"), new EConteudoCustomizado()).getConteudo();
	}

	@Test
	public void loteIniComCobrancaAntesDasInformacoesAdicionais() throws Exception {
		String txt = txtSP("[FAT]\nNFAT=10\n[DUP]\nNDUP=001\nVDUP=10.00\n[INFADIC]\nINFCPL=PEDIDO 10\n");
		// The duplicate line Y07 and the additional-information line Z must both appear; the next
		// test sends the same sections in the opposite order.
		assertTrue(txt, txt.contains("Y07|001||10.00|") && txt.contains("Z||PEDIDO 10|"));
	}

	@Test
	public void loteIniComCobrancaDepoisDasInformacoesAdicionais() throws Exception {
		String txt = txtSP("[INFADIC]\nINFCPL=PEDIDO 10\n[FAT]\nNFAT=10\n[DUP]\nNDUP=001\nVDUP=10.00\n");
		assertTrue(txt, txt.contains("Y07|001||10.00|") && txt.contains("Z||PEDIDO 10|"));
	}

	@Test
	public void cancelamentoIniChegaAoEnvelope() throws Exception {
		ServicoTemplate receptor = receptor(RecepcaoCancTemplate.class, ConversorCancNfeIni.class);
		EMensagemCrua msg = mensagem("entrada/cancel123#11222333000181.txt", "[CANCELAMENTO]\nChaveNFe=" + CHAVE
				+ "\nJustificativa=Pedido cancelado pelo cliente\n");
		assertTrue(receptor.reconhece(msg));
		ECancelamento canc = ((EEnvelopeCancelamento) receptor.getConversor(msg).converter(msg)).getECanc();
		assertEquals(CHAVE, canc.getChaveAcesso().getNoMask());
		// The justification comes out upper-cased.
		assertEquals("PEDIDO CANCELADO PELO CLIENTE", canc.getJustificativa());

		try {
			// The same name but content without a justification must fail with ConversaoException
			// whose message names the missing field.
			receptor.getConversor(msg).converter(mensagem(msg.getMetaMensagem().getNome(), "CHAVENFE=" + CHAVE + "\n"));
			fail("cancelamento sem justificativa aceito");
		} catch (ConversaoException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("JUSTIFICATIVA"));
		}
	}

	@Test
	public void inutilizacaoIniChegaAoEnvelope() throws Exception {
		ServicoTemplate receptor = receptor(RecepcaoInutTemplate.class, ConversorInutNfeIni.class);
		// The name carries the range and the CNPJ, and the content repeats them with the other
		// fields the converter reads.
		EMensagemCrua msg = mensagem("entrada/inutiliza10-12#11222333000181.txt", "Ambiente=2\nCodigoUF=35\nAno=26\n"
				+ "CNPJ=11222333000181\nSerie=1\nNFeIni=10\nNFeFim=12\nJustificativa=Numeracao pulada por erro no ERP\n");
		assertTrue(receptor.reconhece(msg));
		EInutilizacao inut = ((EEnvelopeInutilizacao) receptor.getConversor(msg).converter(msg)).getEInut();
		assertEquals("11222333000181", inut.getCnpjEmitString());
		// The INI range 10-12 must reach the inutilization start and end numbers.
		assertEquals(Integer.valueOf(10), inut.getNIni());
		assertEquals(Integer.valueOf(12), inut.getNFim());
	}
}
