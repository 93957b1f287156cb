/*
 * Checks the peripheral engine's single-instance guard on a free local port. Before registration,
 * no other instance is seen. After registrarInstancia with a callback, the check finds that
 * instance and the callback runs exactly once.
 */
package br.com.zenmeren.me.controle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.util.MTPConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A verificacao de instancia unica do inicio do Motor Periferico: a segunda instancia acha a primeira pela
 * porta PORTA_REGISTRO_PERIFERICO, e a primeira e avisada.
 */
public class PerifericoSingleInstanceTest {

	@Test
	public void segundaInstanciaAchaAPrimeiraQueEAvisada() throws Exception {
		File raiz = Files.createTempDirectory("instancia").toFile();
		int porta;
		// Port 0 makes the system pick a free port. The socket closes at the end of the block, so
		// the port is free again for the registration.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("PORTA_REGISTRO_PERIFERICO", String.valueOf(porta));
		try (OutputStream out = new FileOutputStream(new File(raiz, "preferencias-padrao.properties"))) {
			props.store(out, null);
		}
		MTPConfig.setPastaRaiz(raiz);

		assertFalse(PerifericoSingleInstance.existeOutraInstancia());
		AtomicInteger avisos = new AtomicInteger();
		PerifericoSingleInstance.registrarInstancia(avisos::incrementAndGet);
		assertTrue(PerifericoSingleInstance.existeOutraInstancia());
		// Only the check made after registration counts. The check before it found no instance, so
		// the callback ran once.
		assertEquals(1, avisos.get());
	}
}
