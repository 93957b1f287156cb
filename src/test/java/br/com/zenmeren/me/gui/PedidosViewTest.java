/*
 * Opens the cancellation and voiding windows directly and fills their private text fields by
 * reflection. It then clicks their buttons, answers each dialog in order, and checks the request
 * file written into the input folder. Each test gets a fresh temporary config root whose
 * PASTA_ENTRADA points at a fresh temporary input folder. The configuration window test also uses
 * responder to answer its save message. All tests need a display.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * As janelas de pedido de cancelamento e de inutilizacao, abertas pelo menu do icone: gravam o pedido na
 * pasta de entrada, depois das confirmacoes (precisa de tela, ex.: Xvfb).
 */
public class PedidosViewTest {

	/**
	 * Written as-is into the NFe cancellation request file, as the assertions below check.
	 */
	private static final String CHAVE_NFE = "35260111222333000181550010000001231123456784";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File entrada;

	@Before
	public void configurar() throws Exception {
		// Assume, not assert, so every test here is skipped rather than failed without a display.
		Assume.assumeFalse("sem tela", GraphicsEnvironment.isHeadless());
		File raiz = temp.newFolder("config");
		entrada = temp.newFolder("entrada");
		MTPConfig.setPastaRaiz(raiz);
		MTPConfig.getInstancePadrao().setProperty(MTP_KEYS.PASTA_ENTRADA, entrada.getAbsolutePath());
	}

	/**
	 * Looks the field up by name on the window's own class, so renaming a field in the window
	 * breaks the test with NoSuchFieldException.
	 */
	private static void preencher(JFrame tela, String campo, String valor) throws Exception {
		Field f = tela.getClass().getDeclaredField(campo);
		f.setAccessible(true);
		((JTextComponent) f.get(tela)).setText(valor);
	}

	private static void clicar(JFrame tela, String botao) throws Exception {
		Field f = tela.getClass().getDeclaredField(botao);
		f.setAccessible(true);
		// The click runs later on the event thread, which leaves the test thread free to answer
		// the dialog the click opens.
		SwingUtilities.invokeLater(((AbstractButton) f.get(tela))::doClick);
	}

	/**
	 * Responde aos dialogos que se abrem, na ordem: um valor por dialogo (texto digitado ou opcao), e
	 * devolve as mensagens que eles mostraram.
	 */
	static List<String> responder(Object... respostas) throws Exception {
		List<String> mensagens = new ArrayList<>();
		for (Object resposta : respostas) {
			JOptionPane pane = null;
			// Each dialog gets up to 10 s to appear. Every 50 ms the code scans all windows for a
			// showing JDialog whose first content component is a JOptionPane.
			long limite = System.currentTimeMillis() + 10000;
			while (pane == null && System.currentTimeMillis() < limite) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					}
				}
			}
			final JOptionPane atual = pane;
			// The message is recorded before the dialog is answered, so callers can check what
			// each dialog showed, by position.
			mensagens.add(String.valueOf(atual.getMessage()));
			SwingUtilities.invokeAndWait(() -> {
				// A String answer is typed as the input value and confirmed with OK. Any other
				// answer is set directly as the chosen option.
				if (resposta instanceof String) {
					atual.setInputValue(resposta);
					atual.setValue(JOptionPane.OK_OPTION);
				} else {
					atual.setValue(resposta);
				}
			});
		}
		return mensagens;
	}

	@Test
	public void cancelamentoNFeGravaOEventoNaPastaDeEntradaDepoisDeConfirmadoONumero() throws Exception {
		CancelamentoView tela = new CancelamentoView();
		preencher(tela, "txtCancChave", CHAVE_NFE);
		preencher(tela, "txtCancJust", "curta");
		clicar(tela, "btnGerarCanc");
		// A five-character justification is refused with a message about the 15-character minimum,
		// and no number prompt follows.
		assertTrue(responder(JOptionPane.OK_OPTION).get(0).contains("15 caracteres"));

		preencher(tela, "txtCancJust", "Pedido cancelado pelo cliente");
		clicar(tela, "btnGerarCanc");
		// The number typed at the prompt does not match, so the second dialog reports the mismatch
		// and no event file is written.
		assertTrue(responder("124", JOptionPane.OK_OPTION).get(1).contains("não corresponde"));
		assertFalse(new File(entrada, "loteEvento-123.txt").exists());

		clicar(tela, "btnGerarCanc");
		// Typing 123 matches, so the event file named after that number is written.
		responder("123", JOptionPane.OK_OPTION);
		String evento = new String(Files.readAllBytes(new File(entrada, "loteEvento-123.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(evento, evento.startsWith("EVENTO|1|\nA|1.00|123|\nB|35|"));
		assertTrue(evento, evento.contains("|" + CHAVE_NFE + "||110111|||\nB02|11222333000181|\nC|Cancelamento|\nC03|Pedido cancelado pelo cliente|"));
		tela.dispose();
	}

	@Test
	public void cancelamentoCTeComJustificativaEmDuasLinhasGravaORegistro2000NumaLinha() throws Exception {
		CancelamentoView tela = new CancelamentoView();
		// With this key, the window writes a semicolon-separated file named with -ped-evt-cte2
		// instead of the pipe layout.
		preencher(tela, "txtCancChave", "35260111222333000181570010000001231123456781");
		// The justification spans two lines. The checks below require the 2000 record to hold it
		// on one line, giving exactly three lines in the file.
		preencher(tela, "txtCancJust", "Pedido cancelado\npelo cliente");
		clicar(tela, "btnGerarCanc");
		responder("123", JOptionPane.OK_OPTION);
		String evento = new String(Files.readAllBytes(new File(entrada, "123-ped-evt-cte2.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(evento, evento.startsWith("0000;2.00;EVENTO\n1000;ID110111"));
		assertTrue(evento, evento.endsWith("\n2000;2.00;Cancelamento;;Pedido cancelado pelo cliente\n"));
		assertEquals(evento, 3, evento.split("\n").length);
		tela.dispose();
	}

	@Test
	public void inutilizacaoGravaAFaixaNaPastaDeEntrada() throws Exception {
		InutilizacaoView tela = new InutilizacaoView();
		// The CNPJ is typed with its mask, while the written line must carry digits only.
		preencher(tela, "txtInutCnpj", "11.222.333/0001-81");
		preencher(tela, "txtInutSerie", "1");
		preencher(tela, "txtInutNumIni", "10");
		preencher(tela, "txtInutNumFin", "20");
		preencher(tela, "txtInutJust", "Numeracao pulada pelo ERP");
		clicar(tela, "btnGerarInut");
		// YES confirms the voiding, and OK dismisses the message shown after it.
		responder(JOptionPane.YES_OPTION, JOptionPane.OK_OPTION);

		File[] pedidos = entrada.listFiles();
		// Exactly one file is expected in the input folder, named after the start of the range.
		assertEquals(1, pedidos.length);
		assertEquals("inut-10.txt", pedidos[0].getName());
		String pedido = new String(Files.readAllBytes(pedidos[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(pedido, pedido.endsWith("|11222333000181|1|10|20|Numeracao pulada pelo ERP"));
		tela.dispose();
	}
}
