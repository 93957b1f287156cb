/*
 * Starts a ServidorCentral on a local port, points MTPConfig at it, and tests the services facade
 * and the connectivity monitor against it. The first test queries an unknown key and an unused
 * series. It then watches the monitor move from CONEXAO_OK to INTERNET_FORA once the central
 * stops. The second test saves the central state to a file and restarts the central on the same
 * port. It then resets the facade singleton so the facade reads the new address and finds the
 * event sequence carried over.
 */
package br.com.zenmeren.me.controle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A fachada de servicos e o monitor de conectividade falam com o servico central local (URL_FILA_CENTRAL).
 */
public class ServicosCentralTest {

	@Test
	public void fachadaEMonitorNoCentral() throws Exception {
		MTPConfig.setPastaRaiz(Files.createTempDirectory("servicos-central").toFile());
		ServidorCentral central = new ServidorCentral(0, "/nfe-motor-bus", null, null);
		central.iniciar();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus/");
		config.setProperty(MTPConfig.MTP_KEYS.INTERVALO_MONITORAMENTO_CONECTIVIDADE, "3");

		FachadaServicosCentral fachada = FachadaServicosCentral.getInstance();
		String semDv = "3514" + "0112345678000195" + "65001000000123" + "1" + "12345678";
		// 43 digits plus the computed check digit form the 44-digit key.
		ChaveAcesso chave = new ChaveAcesso(semDv + ChaveAcesso.calculaDigitoVerificador(semDv));
		try {
			fachada.getNProtAutorizacao(chave, TIPO_AMBIENTE.HOMOLOGACAO);
			fail("documento que o central nao conhece");
		} catch (NaoEncontradoException e) {
			// esperado
		}
		// a filial nunca emitiu na serie: o ultimo numero e 0
		assertEquals(Integer.valueOf(0), fachada.getUltimoNumeroEmitido(new UCpfCnpj("12345678000195"), MODELO_ME.NFCE, 1, TIPO_AMBIENTE.HOMOLOGACAO));

		final List<STATUS_CONEXAO> mudancas = new CopyOnWriteArrayList<STATUS_CONEXAO>();
		MonitorConectividadeDaemon.addListener((anterior, novo) -> mudancas.add(novo));
		MonitorConectividadeDaemon.iniciar();
		// Gives the monitor time to probe the running central before its status is read.
		Thread.sleep(2000);
		assertEquals(STATUS_CONEXAO.CONEXAO_OK, MonitorConectividadeDaemon.getStatus());
		central.parar();
		// Polls up to 100 times at 100 ms, about 10 s, for the first change after the stop. The
		// next assertion needs start-up to have recorded no change of its own, since the first
		// recorded change must be INTERNET_FORA.
		for (int i = 0; i < 100 && mudancas.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(STATUS_CONEXAO.INTERNET_FORA, mudancas.get(0));
	}

	/**
	 * A CC-e mandada depois que a central caiu e voltou leva a sequencia seguinte a ja registrada (nSeq pedido a central
	 * pelo ConversorEventoWrapper), e nao a 1 de novo.
	 */
	@Test
	public void sequenciaDoEventoSobreviveAoReinicioDaCentral() throws Exception {
		File pasta = Files.createTempDirectory("central-reinicio").toFile();
		MTPConfig.setPastaRaiz(pasta);
		ServidorCentral central = new ServidorCentral(0, "/nfe-motor-bus", null, null);
		// The port is read before the start, so the restarted central built below binds the same
		// address and the same URL works.
		int porta = central.getPorta();
		central.getEstado().guardarEm(new File(pasta, "central-documentos.txt"));
		central.iniciar();
		String semDv = "3526" + "1211222333000181" + "55001000000301" + "1" + "06053898";
		String chave = semDv + ChaveAcesso.calculaDigitoVerificador(semDv);
		// Records sequence 1 of event 110110 for this key. Because the state file is set above,
		// this record outlasts the stop, and the facade later returns 2 for the key and event.
		central.getEstado().registrarEvento(chave, "2", "110110", 1);
		central.parar();

		central = new ServidorCentral(porta, "/nfe-motor-bus", null, null);
		central.getEstado().guardarEm(new File(pasta, "central-documentos.txt"));
		central.iniciar();
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + porta + "/nfe-motor-bus/");
		// a fachada guarda o endereco da central na primeira chamada
		Field instancia = FachadaServicosCentral.class.getDeclaredField("instance");
		instancia.setAccessible(true);
		// Clears the cached facade so getInstance builds one with the URL set just above. The
		// finally block clears it again, so later tests do not reuse a facade bound to the stopped
		// central.
		instancia.set(null, null);
		EEventoDFe cce = new EEventoNFe();
		cce.setChaveAcesso(new ChaveAcesso(chave));
		cce.setTipoEventoLong(110110L);
		try {
			assertEquals(2, FachadaServicosCentral.getInstance().getUltimoNumeroSequencial(cce, TIPO_AMBIENTE.HOMOLOGACAO));
		} finally {
			central.parar();
			instancia.set(null, null);
		}
	}
}
