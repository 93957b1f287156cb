/*
 * Starts the peripheral once per class, assembled as its main does. It runs against a local
 * central server that requires the user and password written into the preferences. Only folders,
 * the central URL, one layout, homologation and a few flags are configured. One test drops an NFe
 * lot into the input folder and waits for the answered lot in the output folder. Another fires the
 * automatic NFCe contingency directly and checks its default duration and justification. The last
 * checks that the configured timezone becomes the JVM default. The shared static server is stopped
 * after all tests.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.me.contingencia.nfce.GerenciamentoEmissaoNFCe;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.RespostaLoteTest;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Timezone;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * O periferico como o MotorPerifericoMain o junta (getInstance), com as preferencias da receita do README: so as
 * pastas, a central, um leiaute e a homologacao; nenhuma chave de modulo, de tempo ou de justificativa de contingencia.
 */
public class MotorPerifericoMainTest
{
	private static final String CNPJ = "11222333000181";

	private static ServidorCentral central;

	private static File entrada;

	private static File saida;

	@BeforeClass
	public static void iniciar() throws Exception
	{
		File raiz = Files.createTempDirectory("motor").toFile();
		// Only the input folder is created here. The output folder is just named in the
		// preferences.
		entrada = new File(raiz, "entrada");
		saida = new File(raiz, "saida");
		entrada.mkdirs();
		// The central requires these credentials, so HTTP_USUARIO and HTTP_SENHA below carry the
		// same values.
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		String preferencias = "URL_FILA_CENTRAL=http://localhost:" + central.getPorta() + "/nfe-motor-bus\nHTTP_USUARIO=periferico\n"
				+ "HTTP_SENHA=segredo\nPASTA_ENTRADA=" + entrada.getAbsolutePath() + "\nPASTA_SAIDA=" + saida.getAbsolutePath()
				+ "\nLAYOUT_NFE_XML_OOBJ=true\nEMITIR_NFE_HOMOLOGACAO=true\nATIVAR_CONTINGENCIA_AUTOMATICAMENTE=true\nHABILITAR_GRAVAR_PROC=false\n";
		// Both preference files are written before iniciarComoOMain, so the assembly reads them
		// during startup. The default file holds the shared settings, and the file named after the
		// CNPJ identifies the client.
		Files.write(new File(raiz, "preferencias-padrao.properties").toPath(), preferencias.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(raiz, "preferencias-" + CNPJ + ".properties").toPath(), ("CNPJ_DO_CLIENTE=" + CNPJ).getBytes(StandardCharsets.UTF_8));

		iniciarComoOMain(raiz);
	}

	/**
	 * Junta o periferico como o main, com as preferencias ja gravadas na pasta: a injecao de dependencias, a pasta de
	 * configuracao com o banco local e depois o servico.
	 */
	public static void iniciarComoOMain(File raiz) throws Exception
	{
		// inicializarFactoryDI is private on the main class, so it is reached by reflection. It is
		// static, hence the null target in invoke.
		Method di = MotorPerifericoMain.class.getDeclaredMethod("inicializarFactoryDI");
		di.setAccessible(true);
		di.invoke(null);
		// The config folder and the local database are prepared before getInstance, which is the
		// last step.
		MTPConfig.garantirConfigSistema(raiz);
		SQLiteServer.inicializarDB(raiz.getPath());
		MotorPerifericoMain.getInstance();
	}

	@AfterClass
	public static void parar()
	{
		central.parar();
	}

	@Test
	public void nfeDaPastaDeEntradaVoltaRespondidaSemChaveDeModulo() throws Exception
	{
		// The resource carries a MOD placeholder. The replacement inserts model 55, series 1 and
		// number 301, and that number reappears in the expected response file name.
		String lote = IOUtils.toString(getClass().getResourceAsStream("/recepcao/lote-oobj-4.00.xml"), StandardCharsets.UTF_8)
				.replace("<mod>MOD</mod>", "<mod>55</mod><serie>1</serie><nNF>301</nNF>");
		// The file is written beside the input folder and then renamed into it. That way the input
		// folder only ever holds a complete file.
		File temp = new File(entrada.getParentFile(), "lote-301.xml");
		Files.write(temp.toPath(), lote.getBytes(StandardCharsets.UTF_8));
		assertTrue(temp.renameTo(new File(entrada, temp.getName())));

		// esperarArquivo waits for the answered lot and returns its contents for the checks below.
		String xml = RespostaLoteTest.esperarArquivo(new File(saida, "respLote-301.xml"));
		assertTrue(xml, xml.contains("<chNFe>35261211222333000181550010000003011") && xml.contains("<cStat>100</cStat>"));
	}

	@Test
	public void contingenciaAutomaticaNFCeDuraOTempoPadraoComAJustificativaPadrao() throws Exception
	{
		// The listener is a private field of the main instance. It is read by reflection so the
		// test can drive it without a real outage.
		Field campo = MotorPerifericoMain.class.getDeclaredField("acionamentoAutomaticoContingenciaListener");
		campo.setAccessible(true);
		AcionamentoAutomaticoContingencia automatica = (AcionamentoAutomaticoContingencia) campo.get(MotorPerifericoMain.getInstance());
		Logger log = Logger.getLogger(AcionamentoAutomaticoContingencia.class);
		log.setLevel(Level.INFO);
		StringWriter registro = new StringWriter();
		// Captures this class's INFO log into a string. The test later checks that log for the
		// announced duration and for the absence of any expiry message.
		log.addAppender(new WriterAppender(new SimpleLayout(), registro));

		EMensagemCrua msg = new EMensagemCrua();
		msg.setMetaMensagem(new EMetaMensagem());
		msg.getMetaMensagem().setModelo(MODELO_ME.NFCE);
		// A raw message whose metadata carries only the NFCe model is enough to switch NFCe
		// emission to OFF_NFCE.
		automatica.falhaComunicacaoDetectada(msg);
		GerenciamentoEmissaoNFCe nfce = GerenciamentoEmissaoNFCe.getInstance();
		assertEquals(TIPO_EMISSAO.OFF_NFCE, nfce.getTipoEmissaoNFCe());
		String justificativa = nfce.getJustificativa();
		// The default justification must have at least 15 non-blank characters and at most 256.
		assertTrue(justificativa, justificativa.trim().length() >= 15 && justificativa.length() <= 256);

		// a reconexao um pouco depois desliga a contingencia sem que ela tenha expirado
		Thread.sleep(200);
		// Simulates the monitor reporting recovery from INTERNET_FORA to CONEXAO_OK, which must
		// restore SEFAZ_NORMAL.
		automatica.statusChange(STATUS_CONEXAO.INTERNET_FORA, STATUS_CONEXAO.CONEXAO_OK);
		assertEquals(TIPO_EMISSAO.SEFAZ_NORMAL, nfce.getTipoEmissaoNFCe());
		// No time key is configured, so "120 min" in the log is the default duration.
		assertTrue(registro.toString(), registro.toString().contains("ativada por 120 min"));
		assertFalse(registro.toString(), registro.toString().contains("Expirado"));
	}

	@Test
	public void timezoneDaConfiguracaoValeParaOFusoDaMaquina() throws Exception
	{
		TimeZone fuso = TimeZone.getDefault();
		// America/Manaus has a fixed -04:00 offset, so the assertion below does not depend on the
		// date.
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.TIMEZONE, "America/Manaus");
		try
		{
			Method configurar = MotorPerifericoMain.class.getDeclaredMethod("timezoneConfiguration");
			configurar.setAccessible(true);
			configurar.invoke(null);
			assertEquals("-04:00", Timezone.getTimezoneSistema());
		}
		finally
		{
			// Clears the key and restores the JVM zone even if the assertion fails, so later tests
			// see the original timezone.
			MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.TIMEZONE, null);
			TimeZone.setDefault(fuso);
		}
	}
}
