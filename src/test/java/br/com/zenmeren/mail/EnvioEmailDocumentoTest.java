/*
 * Sends document e-mails through the MailManager pool of ContextoME to a GreenMail SMTP server on
 * a dynamic port, then inspects what arrives. usarConfig writes a properties file with the SMTP
 * host and port. It installs a ConfigFactoryDelegate that returns that one config for every
 * emitter. The previous delegate is saved before each test and restored after it, and the current
 * entity manager is closed. Documents, protocols and lot returns are dynamic proxies that answer
 * each getter from a map keyed by method name.
 */
package br.com.zenmeren.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

import br.com.zenmeren.commons.util.DeterminadorSmtp;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TemplateEmail;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.mail.util.TemplateEmailUtil;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.EmailsCopiaME;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.nfe.util.ContextoME;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.email.IEmailAdapter;
import br.com.zenmeren.util.email.MailManager;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;

/**
 * E-mail de documento enviado a um servidor SMTP local (GreenMail), montado como o envio do motor o monta
 * (EnvioEmailAbstractBase / MailerEventoDfe): parametros, anexo do proc, gerente do pool do ContextoME.
 */
public class EnvioEmailDocumentoTest {

	/**
	 * 44-digit access key, used as the chaveAcesso parameter and as the prefix of the attachment
	 * name.
	 */
	private static final String CHAVE = "35240112345678000190550010000000071000000070";

	/**
	 * dynamicPort lets the server pick a port; tests read the actual one from getSmtp().
	 */
	@Rule
	public final GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

	@Rule
	public final TemporaryFolder pasta = new TemporaryFolder();

	/**
	 * The delegate is global, so without this save and restore each test's usarConfig would carry
	 * over into other tests.
	 */
	private ConfigFactory<UCpfCnpj> configAnterior;

	@Before
	public void guardarConfig() {
		configAnterior = ConfigFactoryDelegate.getDelegate();
	}

	@After
	public void restaurarConfig() {
		ConfigFactoryDelegate.setDelegate(configAnterior);
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	@Test
	public void emailDoDocumentoChegaPeloSmtpDaContaComModeloEAnexo() throws Exception {
		usarConfig("127.0.0.1", smtp.getSmtp().getPort());
		IEmailAdapter iemail = emailDoDocumento("NFe 7 - Série 1 - Emitente SA");

		// The borrowed manager goes back to the pool in finally, even when sending throws, so
		// later tests can borrow again.
		MailManager mailer = ContextoME.borrowMailManager();
		try {
			// In ASSINCRONO_FILA mode the call can return before delivery, which is why the test
			// then waits up to 10 s for the message.
			mailer.setModoEnvioEmail(ModoEnvioEmail.ASSINCRONO_FILA);
			mailer.enviarEmail(iemail, TemplateEmail.ENVIO_NFE.getTemplateHtml(), documento(), new HashMap<String, Object>(), "");
		} finally {
			ContextoME.returnMailManager(mailer);
		}

		assertTrue("e-mail nao chegou", smtp.waitForIncomingEmail(10000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertEquals("NFe 7 - Série 1 - Emitente SA", msg.getSubject());
		assertEquals("cliente@destino.com.br", msg.getAllRecipients()[0].toString());
		assertEquals("auto-generated", msg.getHeader("Auto-Submitted")[0]);
		Multipart partes = (Multipart) msg.getContent();
		// Part 0 is the rendered body; part 1 is the attachment built in emailDoDocumento.
		String corpo = (String) partes.getBodyPart(0).getContent();
		assertTrue(corpo, corpo.contains("NF-e 7, série 1, emitida por Emitente SA (CNPJ 12345678000190)"));
		assertTrue(corpo, corpo.contains("Chave de acesso: " + CHAVE));
		BodyPart anexo = partes.getBodyPart(1);
		assertEquals(CHAVE + "-procNFe.xml", anexo.getFileName());
		assertEquals("<nfeProc/>", IOUtils.toString(anexo.getInputStream(), StandardCharsets.UTF_8));
	}

	@Test
	public void modeloPersonalizadoESmtpDaEmpresaVemDoBanco() throws Exception {
		// Needs a real persistence unit, since the company, its parameters and the template are
		// read from the database.
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		// An empty host in the account config means no SMTP there, so host and port have to come
		// from EParametrosEmpresa.
		usarConfig("", 0);
		// A numeric base that changes with nanoTime on each run, so rows left by earlier runs do
		// not match this company.
		String cnpjBase = String.valueOf(10000000L + System.nanoTime() % 90000000L);
		DaoService dao = new DaoServiceImpl(new JpaDaoImplJse());
		EEmpresa empresa = new EEmpresa();
		empresa.setCnpjBase(new UCpfCnpj(cnpjBase));
		empresa.setRazaoSocial("Emitente SA");
		dao.incluir(empresa);
		EParametrosEmpresa parametros = new EParametrosEmpresa();
		parametros.setEmpresa(empresa);
		parametros.setSmtpHost("127.0.0.1");
		parametros.setSmtpPorta(smtp.getSmtp().getPort());
		parametros.setSmtpRemetente("nfe@emitente.com.br");
		dao.incluir(parametros);
		EntityManager em = JpaDaoImplJse.openCurrentEntityManager();
		em.getTransaction().begin();
		// Native SQL takes the id from the sequence. Subject and body use ${...} placeholders
		// filled from the document.
		em.createNativeQuery("insert into template_email (id_template_email, tipo_template, cnpj_base, assunto, template) "
				+ "values (nextval('seq_id_template_email'), ?, ?, ?, ?)").setParameter(1, TemplateEmail.ENVIO_NFE.getCodigo())
				.setParameter(2, cnpjBase).setParameter(3, "NF-e ${numeroNota} de ${razaoSocialEmit}")
				.setParameter(4, "<p>Nota ${numeroNota}, total R$ ${valorTotal}</p>").executeUpdate();
		em.getTransaction().commit();
		JpaDaoImplJse.closeCurrentEntityManager();

		EmailsCopiaME ecopia = new EmailsCopiaME();
		ecopia.setME(documento());
		// Looks up the custom subject and body for ENVIO_NFE and this base, with the document
		// proxy supplying the values.
		Map<String, String> personalizado = TemplateEmailUtil.obterTemplateEmail(TemplateEmail.ENVIO_NFE.getCodigo(), cnpjBase, ecopia);
		IEmailAdapter iemail = emailDoDocumento(personalizado.get("assunto"));
		// Puts the SMTP server and sender saved in the company parameters onto the adapter.
		DeterminadorSmtp.buscarEmpresaEDefinirSimpleMail(new UCpfCnpj(cnpjBase), iemail);
		MailManager mailer = ContextoME.borrowMailManager();
		try {
			// The custom body goes in the last argument. With numeroNota 7 and valorTotal "10.00"
			// from the document, it renders to the asserted body.
			mailer.enviarEmail(iemail, TemplateEmail.ENVIO_NFE.getTemplateHtml(), ecopia.getME(), null, personalizado.get("template"));
		} finally {
			ContextoME.returnMailManager(mailer);
		}

		assertTrue("e-mail nao chegou", smtp.waitForIncomingEmail(10000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertEquals("NF-e 7 de Emitente SA", msg.getSubject());
		assertEquals("nfe@emitente.com.br", msg.getFrom()[0].toString());
		String corpo = (String) ((Multipart) msg.getContent()).getBodyPart(0).getContent();
		assertEquals("<p>Nota 7, total R$ 10.00</p>", corpo);
	}

	@Test
	public void falhaDeEntregaNoEnvioSincronoViraFalhaEmailException() throws Exception {
		// Binding port 0 and closing it at once yields a port with no listener, so the SMTP
		// connection is refused.
		int portaFechada;
		try (ServerSocket s = new ServerSocket(0)) {
			portaFechada = s.getLocalPort();
		}
		usarConfig("127.0.0.1", portaFechada);
		MailManager mailer = ContextoME.borrowMailManager();
		try {
			mailer.setModoEnvioEmail(ModoEnvioEmail.SINCRONO);
			// In SINCRONO mode delivery happens inside this call, so the failure surfaces here as
			// FalhaEmailException.
			mailer.enviarEmail(emailDoDocumento("NFe 7"), TemplateEmail.ENVIO_NFE.getTemplateHtml(), documento(), null, "");
			fail("envio sem servidor SMTP nao falhou");
		} catch (FalhaEmailException e) {
			// The message quotes the subject, here NFe 7.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Falha ao transmitir o e-mail 'NFe 7'"));
		} finally {
			ContextoME.returnMailManager(mailer);
		}
	}

	/** O retorno de um lote com duas notas rejeitadas manda um e-mail de rejeicao a cada nota, uma vez so. */
	@Test
	public void loteComDuasNotasRejeitadasMandaUmEmailPorNota() throws Exception {
		usarConfig("127.0.0.1", smtp.getSmtp().getPort());
		Map<String, EmailsCopiaME> copias = new HashMap<String, EmailsCopiaME>();
		final List<Prot> prots = new ArrayList<Prot>();
		// Two keys that differ in number; each gets one copy and one protocol, and copias is keyed
		// by chave so each protocol finds its note.
		for (String chave : new String[] {CHAVE, "35240112345678000190550010000000081000000081"}) {
			final Map<String, Object> nota = new HashMap<String, Object>();
			nota.put("getNumeroNota", 7L);
			nota.put("getSerie", 1);
			nota.put("getRazaoSocialEmit", "Emitente SA");
			nota.put("getCnpjEmit", new UCpfCnpj("12345678000190"));
			nota.put("getChaveAcesso", chave);
			nota.put("getModelo", MODELO_ME.NFE);
			EmailsCopiaME ecopia = new EmailsCopiaME();
			ecopia.setME((IMeEmail<?>) Proxy.newProxyInstance(IMeEmail.class.getClassLoader(), new Class<?>[] {IMeEmail.class},
					(proxy, metodo, args) -> nota.get(metodo.getName())));
			ecopia.setDestinatarios(new String[] {"cliente@destino.com.br"});
			copias.put(chave, ecopia);
			final Map<String, Object> protocolo = new HashMap<String, Object>();
			protocolo.put("getChaveAcesso", new ChaveAcesso(chave));
			// Both protocols carry status 539, so both notes count as rejected.
			protocolo.put("getCStat", MensagemBuilder.mensagem(539));
			prots.add((Prot) Proxy.newProxyInstance(Prot.class.getClassLoader(), new Class<?>[] {Prot.class},
					(proxy, metodo, args) -> protocolo.get(metodo.getName())));
		}
		RetConsReci retorno = (RetConsReci) Proxy.newProxyInstance(RetConsReci.class.getClassLoader(), new Class<?>[] {RetConsReci.class},
				(proxy, metodo, args) -> "getProtList".equals(metodo.getName()) ? prots : null);
		// obterNEmpresa is overridden to return null, so no company lookup runs.
		EnvioEmailNFe envio = new EnvioEmailNFe() {
			@Override
			EEmpresa obterNEmpresa(EEmpresa eemp) {
				return null;
			}
		};

		envio.enviarEmailsAutorizadasOuRejeitadas(retorno, copias);

		assertTrue("e-mails nao chegaram", smtp.waitForIncomingEmail(10000, 2));
		// After two messages arrive, a 2 s pause lets any late extra message land before the count
		// is checked as exactly two.
		Thread.sleep(2000);
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	/**
	 * One recipient, the parameters the default template reads, and the proc attachment keyed by
	 * its file name.
	 */
	private IEmailAdapter emailDoDocumento(String assunto) {
		IEmailAdapter iemail = new IEmailAdapter();
		iemail.setTo(new String[] {"cliente@destino.com.br"});
		iemail.setAssunto(assunto);
		iemail.addParam("numDocFiscal", 7L);
		iemail.addParam("serie", 1);
		iemail.addParam("cnpjEmitente", "12345678000190");
		iemail.addParam("chaveAcesso", CHAVE);
		iemail.addParam("nomeDestinatario", "Cliente Ltda");
		List<Map<String, byte[]>> anexos = new ArrayList<Map<String, byte[]>>();
		anexos.add(Collections.singletonMap(CHAVE + "-procNFe.xml", "<nfeProc/>".getBytes(StandardCharsets.UTF_8)));
		iemail.setAttachments(anexos);
		iemail.setCharset(StandardCharsets.UTF_8.name());
		return iemail;
	}

	/** O documento visto pelo envio: as propriedades que os modelos e o assunto leem. */
	private static IMeEmail<?> documento() {
		// Getters not in the map answer null through the proxy.
		final Map<String, Object> valores = new HashMap<String, Object>();
		valores.put("getNumeroNota", 7L);
		valores.put("getSerie", 1);
		valores.put("getRazaoSocialEmit", "Emitente SA");
		valores.put("getValorTotal", "10.00");
		valores.put("getChaveAcesso", CHAVE);
		valores.put("getModelo", MODELO_ME.NFE);
		return (IMeEmail<?>) Proxy.newProxyInstance(IMeEmail.class.getClassLoader(), new Class<?>[] {IMeEmail.class},
				(proxy, metodo, args) -> valores.get(metodo.getName()));
	}

	/** Configuracoes da conta com o servidor SMTP dado (host vazio: nenhum). */
	private void usarConfig(String host, int porta) throws Exception {
		// Each call writes a fresh file, so settings never carry over between calls.
		File arquivo = pasta.newFile();
		Properties p = new Properties();
		p.setProperty(DeterminadorSmtp.SMTP_KEYS.EMAIL_SMTP_HOST.name(), host);
		p.setProperty(DeterminadorSmtp.SMTP_KEYS.EMAIL_SMTP_PORTA.name(), String.valueOf(porta));
		try (OutputStream out = new FileOutputStream(arquivo)) {
			p.store(out, null);
		}
		// The trailing {} makes an anonymous subclass of MEConfig that wraps the file-backed
		// Config.
		final KeyedConfigAmbiente config = new MEConfig(new Config(arquivo)) {
		};
		// Every getInstance variant returns the same config whatever emitter or hierarchy is asked
		// for, and hasDatabaseAccess reports true.
		ConfigFactoryDelegate.setDelegate(new ConfigFactory<UCpfCnpj>() {
			@Override
			public KeyedConfigAmbiente getInstance() {
				return config;
			}

			@Override
			public KeyedConfigAmbiente getInstance(UCpfCnpj emitente) {
				return config;
			}

			@Override
			public KeyedConfigAmbiente getInstance(UCpfCnpj emitente, boolean hierarquica) {
				return config;
			}

			@Override
			public boolean hasDatabaseAccess() {
				return true;
			}
		});
	}
}
