/*
 * Checks how StorageSessaoDoDocumento keeps, per document key, the session used for a SAT or VFP-e
 * call and the reply that came back. Both tests share a SQLite database created once for the class
 * in a temporary folder. For SAT the order is: a row written before the call with no reply, then
 * the reply added, keeping the first session.
 */
package br.com.zenmeren.me.processamento.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.dto.ResultadoSat;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Respostas do SAT e do VFP-e por documento no banco local (SQLite), usadas para nao emitir de
 * novo um documento reenviado.
 */
public class StorageSessaoDoDocumentoTest {

	@BeforeClass
	public static void iniciarBancoLocal() throws Exception {
		// A fresh folder per run, so rows from earlier runs can't be found.
		File pasta = Files.createTempDirectory("satK-banco-local").toFile();
		pasta.deleteOnExit();
		SQLiteServer.inicializarDB(pasta.getPath());
	}

	@Test
	public void sessaoGravadaAntesDaChamadaEhMantidaComARespostaDoSat() {
		StorageSessaoDoDocumento storage = new StorageSessaoDoDocumento();
		assertNull(storage.getResultadoDeOperacaoAnterior("777150324"));

		// Null key and reply mark the document as pending before the device is called.
		storage.incluirResultadoDeOperacao(10, null, "777150324", null);
		ResultadoSat pendente = storage.getResultadoDeOperacaoAnterior("777150324");
		assertEquals(Integer.valueOf(10), pendente.getSessao());
		assertNull(pendente.getResposta());

		// The second write for the same document carries session 11, yet the session read back
		// stays 10, the one recorded before the call.
		storage.incluirResultadoDeOperacao(11, "CFe35", "777150324", "10|06000|0000|Emitido");
		ResultadoSat respondido = storage.getRespostaSat("777150324");
		assertEquals(Integer.valueOf(10), respondido.getSessao());
		assertEquals("10|06000|0000|Emitido", respondido.getResposta());
	}

	@Test
	public void passosDoVfpeSaoGuardadosPorEtiqueta() {
		StorageSessaoDoDocumento storage = new StorageSessaoDoDocumento();
		// Two steps under the same document and label: reads return the later queue id, ID-FILA-2,
		// while the session stays the first one, 20.
		storage.incluirResultadoDeOperacaoVPFe(20, "888", "ID-FILA-1", "EP1");
		storage.incluirResultadoDeOperacaoVPFe(21, "888", "ID-FILA-2", "EP1");

		assertEquals("ID-FILA-2", storage.getResultadoDeOperacaoVPFeAnterior("888", "EP1"));
		assertEquals(Integer.valueOf(20), storage.getRespostaVPFe("888", "EP1").getSessao());
		// A lookup only matches when both the document and the label match.
		assertNull(storage.getResultadoDeOperacaoVPFeAnterior("888", "EP2"));
		assertNull(storage.getResultadoDeOperacaoVPFeAnterior("999", "EP1"));
	}
}
