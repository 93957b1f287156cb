/*
 * Loads a motor-calculo JSON payload through ConversorMotorCalculo into a fresh SQLite database
 * and checks the item and NCM lookups of MotorCalculoService. regra builds the text of one rule
 * object. carregar wraps the JSON in a raw message, converts it and hands the payload to
 * updateDatabase. A second load replaces the first, and two NCM rules with the same start date
 * cause the payload to be refused.
 */
package br.com.zenmeren.me.motorcalculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItem;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoNcm;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeMotorCalculo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.motorcalculo.exceptions.PayloadInvalidoException;
import br.com.zenmeren.me.recepcao.motorcalculo.ConversorMotorCalculo;

import java.math.BigDecimal;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * Payload do motor de calculo: do arquivo motor-calculo-*.json ao banco local, e as consultas de
 * impostos por item e por NCM que a conversao do JSON Sovos faz.
 */
public class MotorCalculoServiceTest {

	private MotorCalculoService service;

	@Before
	public void abrirBancoLocal() throws Exception {
		// Every test opens a database in its own temporary folder, so no rows carry over from
		// another test.
		SQLiteServer.inicializarDB(Files.createTempDirectory("motorcalculo").toFile().getPath());
		service = FactoryUtil.getFactory().get(MotorCalculoService.class);
	}

	/**
	 * Builds one rule object keyed by chave, with aliquotaIcms inserted unquoted as a JSON number;
	 * for example, regra("ncm", "2202.10.00", "2020-01-01", "18") yields
	 * {"ncm":"2202.10.00","inicioValidade":"2020-01-01",...,"aliquotaIcms":18,...}.
	 */
	private static String regra(String chave, String valor, String inicio, String aliquotaIcms) {
		return "{\"" + chave + "\":\"" + valor + "\",\"inicioValidade\":\"" + inicio + "\",\"cfop\":\"5102\",\"cstIcms\":\"00\","
				+ "\"aliquotaIcms\":" + aliquotaIcms + ",\"aliquotaPis\":0.0165,\"cBenef\":\"SP000001\"}";
	}

	private void carregar(String json) throws Exception {
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		// The hash asserted below, ab12, is the part of this name between motor-calculo- and
		// .json.
		meta.setNome("motor-calculo-ab12.json");
		msg.setMetaMensagem(meta);
		msg.setConteudo(json);
		EEnvelopeMotorCalculo env = (EEnvelopeMotorCalculo) ConversorMotorCalculo.getInstance(null).converter(msg);
		assertEquals("ab12", env.getHashPayload());
		service.updateDatabase(env.getPayloadMotorCalculo());
	}

	@Test
	public void payloadCarregadoAtendeAsConsultasEUmNovoSubstituiOAnterior() throws Exception {
		// The item rule gains ncm and descricao by replacing its closing brace, and the output of
		// regra holds only one.
		carregar("{\"cnpjEmissor\":\"12345678000195\",\"operacoes\":[{\"operacao\":\"VENDA\",\"ncms\":["
				+ regra("ncm", "2202.10.00", "2020-01-01", "18") + "," + regra("ncm", "2202.10.00", "2999-01-01", "99") + "],\"items\":["
				+ regra("codigoItem", "X1", "2020-01-01", "12").replace("}", ",\"ncm\":\"2202.10.00\",\"descricao\":\"Refri\"}") + "]}]}");

		MotorCalculoItem item = service.findByCodigoItem("X1");
		assertEquals(new BigDecimal("12"), item.getAliquotaIcms());
		assertEquals("Refri", item.getDescricao());
		assertEquals("5102", item.getCfop());
		MotorCalculoNcm ncm = service.findByNcm("2202.10.00");
		// a regra com validade futura ainda nao vale
		assertEquals(new BigDecimal("18"), ncm.getAliquotaIcms());
		assertEquals(new BigDecimal("0.0165"), ncm.getAliquotaPis());
		assertEquals("SP000001", ncm.getcBenef());

		// This payload has no items, so the assertNull below shows that a load replaces the
		// earlier data instead of merging with it.
		carregar("{\"operacoes\":[{\"operacao\":\"VENDA\",\"ncms\":[" + regra("ncm", "2202.10.00", "2020-01-01", "7") + "]}]}");
		assertEquals(new BigDecimal("7"), service.findByNcm("2202.10.00").getAliquotaIcms());
		assertNull(service.findByCodigoItem("X1"));
	}

	@Test(expected = PayloadInvalidoException.class)
	public void ncmRepetidoNaMesmaValidadeRecusaOPayload() throws Exception {
		carregar("{\"operacoes\":[{\"operacao\":\"VENDA\",\"ncms\":[" + regra("ncm", "2202.10.00", "2020-01-01", "18") + ","
				+ regra("ncm", "2202.10.00", "2020-01-01", "12") + "]}]}");
	}
}
