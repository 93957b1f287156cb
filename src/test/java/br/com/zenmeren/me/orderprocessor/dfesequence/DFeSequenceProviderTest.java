/*
 * Checks DF-e numbering kept in the local SQLite database by DatabaseDFeSequenceCacheProvider and
 * kept in a properties file by FileDFeSequenceProvider. Each test points MTPConfig and the
 * database at a new temporary folder. proximo asks for the next number for CNPJ on series 1 in
 * homologation. The cases cover consecutive numbers, a resent order getting its earlier number
 * back, numbering that survives a reopen, contingency orders and the file-backed counter.
 */
package br.com.zenmeren.me.orderprocessor.dfesequence;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.dto.ContingenciaIncremental;
import br.com.zenmeren.localdatabase.repository.ContingenciaIncrementalRepository;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.recepcao.exception.VendaDuplicadaException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * Numeracao local de DF-e: o DFe Sequence no banco local (SQLite) e em arquivo.
 */
public class DFeSequenceProviderTest {

	private static final UCpfCnpj CNPJ = new UCpfCnpj("12345678000195");

	private File pasta;

	private DatabaseDFeSequenceCacheProvider provider;

	@Before
	public void abrirBancoLocal() throws Exception {
		pasta = Files.createTempDirectory("dfesequence").toFile();
		MTPConfig.setPastaRaiz(pasta);
		SQLiteServer.inicializarDB(pasta.getPath());
		provider = DatabaseDFeSequenceCacheProvider.getInstance(false);
	}

	private int proximo(String orderId, MODELO_ME modelo, boolean contingenciaIncremental) throws Exception {
		return provider.next(orderId, CNPJ, modelo, 1, TIPO_AMBIENTE.HOMOLOGACAO, contingenciaIncremental).getProximoNumero();
	}

	@Test
	public void pedidosRecebemNumerosSeguidosOReenvioOMesmoEOBancoReabertoContinua() throws Exception {
		// Seeds the NFC-e sequence (model 65) so that the first number handed out is 41.
		provider.inserirNovoRegistro(new DFeSequenceModel(41, 1, 65, CNPJ.getNoMask(), 2));

		assertEquals(41, proximo("PEDIDO1150324", MODELO_ME.NFCE, false));
		assertEquals(42, proximo("PEDIDO2150324", MODELO_ME.NFCE, false));
		// reenvio do mesmo pedido no dia seguinte: o id sem a data e o mesmo
		assertEquals(41, proximo("PEDIDO1160324", MODELO_ME.NFCE, false));

		// Reopening the database on the same folder keeps both the counter and the per-order
		// cache: the next order gets 43, the stored next number becomes 44, and the cache holds
		// three entries, one per distinct order id.
		SQLiteServer.inicializarDB(pasta.getPath());
		assertEquals(43, proximo("PEDIDO3150324", MODELO_ME.NFCE, false));
		assertEquals(Integer.valueOf(44), provider.allDFeSequence().get(0).getProximoNumero());
		assertEquals(3, provider.allDFeSequenceCache().size());
	}

	@Test
	public void satSemSequenceComecaEmUm() throws Exception {
		assertEquals(1, proximo("VENDA1150324", MODELO_ME.SAT_CFE, false));
	}

	@Test
	public void contingenciaIncrementalTomaNumeroNovoOuRecusaVendaJaEmitidaOff() throws Exception {
		provider.inserirNovoRegistro(new DFeSequenceModel(7, 1, 65, CNPJ.getNoMask(), 2));
		assertEquals(7, proximo("LOJA1:55150324", MODELO_ME.NFCE, false));
		// In incremental contingency, the same order, which received 7 above, gets a new number,
		// 8.
		assertEquals(8, proximo("LOJA1:55150324", MODELO_ME.NFCE, true));

		ContingenciaIncremental contingencia = new ContingenciaIncremental();
		contingencia.setId("c1");
		// The file name carries LOJA1-55150324, matching the order id LOJA1:55150324, and the OFF
		// return records the sale as already issued.
		contingencia.setNomeArquivo("nfce-json-sovos-pos-LOJA1-55150324.json");
		contingencia.setRetorno("OFF");
		ContingenciaIncrementalRepository.getInstance().salvar(contingencia);
		try {
			proximo("LOJA1:55150324", MODELO_ME.NFCE, true);
			org.junit.Assert.fail("venda ja emitida em contingencia recebeu outro numero");
		} catch (VendaDuplicadaException e) {
			// The refused request consumed no number: the counter is still 9 after handing out 7
			// and 8.
			assertEquals(Integer.valueOf(9), provider.allDFeSequence().get(0).getProximoNumero());
		}
	}

	@Test
	public void sequenceEmArquivoGuardaOProximoNumero() throws Exception {
		FileDFeSequenceProvider arquivo = FileDFeSequenceProvider.getProvider(CNPJ, MODELO_ME.NFCE, 3, pasta);
		assertEquals(1, arquivo.next());
		assertEquals(2, arquivo.next());

		// The name follows the pattern dfesequence-<cnpj>-<model value>-<series>.properties; after
		// two calls, the file stores 3 as the next number.
		File gravado = new File(pasta, "dfesequence-" + CNPJ.getNoMask() + "-" + MODELO_ME.NFCE.getValue() + "-3.properties");
		DFeSequenceModel lido = FileDFeSequenceProvider.getDFeSequenceModelFromFile(gravado);
		assertEquals(Integer.valueOf(3), lido.getProximoNumero());
		assertEquals(Integer.valueOf(3), lido.getSerie());
		assertEquals(MODELO_ME.NFCE.getCodigoModeloAsInteger(), lido.getModelo());
	}
}
