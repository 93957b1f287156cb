/*
 * Starts the peripheral the way its main assembles it, with integration switched off, and points
 * it at a local central server. It then checks that the static connectivity monitor status follows
 * that server as it goes down and comes back. The preference files are written into a temporary
 * root before startup. The test stops the server and waits for INTERNET_FORA, then starts a new
 * server on the same port and waits for CONEXAO_OK.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * O periferico sem a integracao (INSTANCIA_FAZ_INTEGRACAO=false), e portanto sem a contingencia automatica, como o
 * MotorPerifericoMain o junta: o monitor de conectividade segue a central que cai e volta.
 */
public class MonitorConectividadeSemIntegracaoTest
{
	private static final String CNPJ = "11222333000181";

	@Test
	public void monitorSegueACentralQueCaiEVolta() throws Exception
	{
		File raiz = Files.createTempDirectory("motor-sem-integracao").toFile();
		// Port 0 lets the server pick a free port, which getPorta reads back so the central URL in
		// the preferences can point at it.
		ServidorCentral central = new ServidorCentral(0, "/nfe-motor-bus", null, null);
		central.iniciar();
		int porta = central.getPorta();
		String preferencias = "URL_FILA_CENTRAL=http://localhost:" + porta + "/nfe-motor-bus\nINSTANCIA_FAZ_INTEGRACAO=false\n"
				+ "INTERVALO_MONITORAMENTO_CONECTIVIDADE=3\n";
		Files.write(new File(raiz, "preferencias-padrao.properties").toPath(), preferencias.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(raiz, "preferencias-" + CNPJ + ".properties").toPath(), ("CNPJ_DO_CLIENTE=" + CNPJ).getBytes(StandardCharsets.UTF_8));
		MotorPerifericoMainTest.iniciarComoOMain(raiz);

		central.parar();
		assertEquals(STATUS_CONEXAO.INTERNET_FORA, esperarStatus(STATUS_CONEXAO.INTERNET_FORA));
		// The new server must use the same port, because the URL written into the preferences
		// before startup still points at it.
		central = new ServidorCentral(porta, "/nfe-motor-bus", null, null);
		central.iniciar();
		try
		{
			assertEquals(STATUS_CONEXAO.CONEXAO_OK, esperarStatus(STATUS_CONEXAO.CONEXAO_OK));
		}
		finally
		{
			central.parar();
		}
	}

	/**
	 * Polls up to 100 times, 100 ms apart, so about ten seconds. It then returns the current
	 * status whether or not it matches, so a timeout appears as the assert's actual value.
	 */
	private static STATUS_CONEXAO esperarStatus(STATUS_CONEXAO esperado) throws InterruptedException
	{
		for (int i = 0; i < 100 && MonitorConectividadeDaemon.getStatus() != esperado; i++)
		{
			Thread.sleep(100);
		}
		return MonitorConectividadeDaemon.getStatus();
	}
}
