package br.com.zenmeren.me.launch;

import br.com.zenmeren.me.compartilhamento.ProcessadorCompartilhamento;
import br.com.zenmeren.me.compartilhamento.listener.LogCompartilhamentoEntregaListener;
import br.com.zenmeren.me.entrega.EntregaBinariaMain;
import br.com.zenmeren.me.entrega.EntregaMain;
import br.com.zenmeren.me.impressao.ImpressaoMain;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.FileNotFoundException;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Partida dos modulos do lado central que o servico central do fabricante hospedava, cada um pela sua secao do
 * config-motor.xml: entrega das respostas (&lt;entrega&gt;, EntregaMain), entrega binaria (&lt;entregaBinaria&gt;,
 * EntregaBinariaMain), impressao (&lt;impressao&gt;, ImpressaoMain) e compartilhamento com os parceiros
 * (&lt;compartilhamento/&gt;, ProcessadorCompartilhamento, com o registro das entregas no banco).
 */
public class ModulosCentralMain {

	private static final Logger log = Logger.getLogger(ModulosCentralMain.class);

	public static void main(String[] args) throws FileNotFoundException, DocumentException, EnfileiramentoException {
		// a impressao (status) e o compartilhamento (registro das entregas, averbacao) usam o banco
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");

		String arqConfig = "config-motor.xml";
		// Only the first argument is read; any others are ignored.
		if (args != null && args.length > 0)
			arqConfig = args[0];

		Element xmotor = MotorUtil.getConfigRoot(arqConfig, "motor");
		// Exits with code 1 before anything has been started.
		if (xmotor == null) {
			log.warn("Configuracao nao possui tag <motor> na raiz ou em segundo nível: " + arqConfig);
			System.exit(1);
		}

		// The sections are independent. Any combination may be present, and each one present is
		// started in this order.
		boolean iniciado = false;
		Element xentrega = xmotor.element("entrega");
		if (xentrega != null) {
			new EntregaMain().iniciar(xentrega);
			iniciado = true;
		}
		Element xentregaBinaria = xmotor.element("entregaBinaria");
		if (xentregaBinaria != null) {
			new EntregaBinariaMain().iniciar(xentregaBinaria);
			iniciado = true;
		}
		Element ximpressao = xmotor.element("impressao");
		if (ximpressao != null) {
			ImpressaoMain.iniciar(ximpressao);
			iniciado = true;
		}
		// Only the presence of the element matters; its contents are not read here.
		if (xmotor.element("compartilhamento") != null) {
			ProcessadorCompartilhamento processador = new ProcessadorCompartilhamento();
			processador.addListener(new LogCompartilhamentoEntregaListener());
			// The thread inherits non-daemon status from main, so the JVM keeps running after main
			// returns.
			new Thread(processador, "ProcessadorCompartilhamento").start();
			log.info("Modulo Compartilhamento inicializado");
			iniciado = true;
		}

		// Exit 1 only when no section was found. A section whose start fails throws out of main
		// instead.
		if (!iniciado) {
			log.warn("Configuracao nao possui as secoes <entrega>, <entregaBinaria>, <impressao> nem <compartilhamento>: " + arqConfig);
			System.exit(1);
		}
	}
}
