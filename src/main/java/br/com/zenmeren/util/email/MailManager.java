package br.com.zenmeren.util.email;

import br.com.zenmeren.commons.util.DeterminadorSmtp;
import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Envia e-mails por SMTP (javax.mail). O corpo sai de um modelo StringTemplate (atributos entre '$'): o
 * modelo pronto do e-mail, senao o personalizado, senao o arquivo nomeado em /templates/email/ no
 * classpath; os atributos sao os parametros do e-mail e os dados, e o objeto do documento como
 * "entidade". O servidor e o do e-mail ({@link IEmail#getSimpleMail()}) ou o da conta nas configuracoes
 * gerais (DeterminadorSmtp.SMTP_KEYS). No modo {@link ModoEnvioEmail#ASSINCRONO_FILA} a mensagem montada
 * vai para uma fila em memoria que uma thread unica transmite; falhas de transmissao ficam no log.
 */
public class MailManager {

	private static final Logger LOG = Logger.getLogger(MailManager.class);

	private static final String PASTA_TEMPLATES = "/templates/email/";

	/**
	 * Shared by every instance and created on the first queued send. Its single daemon thread does
	 * not keep the JVM alive, so messages still queued at exit are not sent.
	 */
	private static ExecutorService fila;

	private ModoEnvioEmail modoEnvioEmail = ModoEnvioEmail.SINCRONO;

	public void setModoEnvioEmail(ModoEnvioEmail modoEnvioEmail) {
		this.modoEnvioEmail = modoEnvioEmail;
	}

	public void enviarEmail(IEmail email, String template, Object entidade, Map<String, Object> params) throws FalhaEmailException {
		enviarEmail(email, template, entidade, params, null);
	}

	/**
	 * @param template nome do arquivo de modelo padrao
	 * @param entidade objeto do documento, atributo "entidade" do modelo; pode ser null
	 * @param params atributos a mais do modelo; pode ser null
	 * @param templatePersonalizado modelo ja convertido que substitui o arquivo; vazio ou null usa o arquivo
	 * @throws FalhaEmailException modelo nao encontrado, sem servidor SMTP, endereco invalido ou, no modo
	 *         sincrono, falha na transmissao
	 */
	public void enviarEmail(IEmail email, String template, Object entidade, Map<String, Object> params, String templatePersonalizado)
			throws FalhaEmailException {
		// The body is rendered first, so a missing template fails before any SMTP lookup.
		String corpo = montarCorpo(email, template, entidade, params, templatePersonalizado);
		// The e-mail's own server wins over the account's. When neither exists,
		// FalhaEmailException is thrown.
		final Properties smtp = email.getSimpleMail() != null ? email.getSimpleMail()
				: DeterminadorSmtp.lerSimpleMailConta(ConfigFactoryDelegate.getInstance());
		if (smtp == null) {
			throw new FalhaEmailException("Servidor SMTP nao configurado (" + DeterminadorSmtp.SMTP_KEYS.EMAIL_SMTP_HOST + ")");
		}
		final MimeMessage msg;
		try {
			// In both modes the message is fully built here, on the caller's thread, so address
			// and recipient errors always reach the caller.
			msg = montarMensagem(Session.getInstance(smtp), email, corpo);
		} catch (MessagingException e) {
			throw new FalhaEmailException("Falha ao montar o e-mail '" + email.getAssunto() + "': " + e.getMessage(), e);
		}
		LOG.info("Enviando e-mail '" + email.getAssunto() + "' para " + StringUtils.join(email.getTo(), ", ") + " (origem "
				+ email.getOrigemEnvio() + ", " + modoEnvioEmail + ")");
		if (modoEnvioEmail == ModoEnvioEmail.ASSINCRONO_FILA) {
			// Only transmission is deferred. A failure there is only logged, because enviarEmail
			// has already returned normally.
			getFila().execute(new Runnable() {
				@Override
				public void run() {
					try {
						transmitir(msg, smtp);
					} catch (MessagingException e) {
						LOG.error("Falha ao transmitir o e-mail da fila: " + e.getMessage(), e);
					}
				}
			});
		} else {
			try {
				transmitir(msg, smtp);
			} catch (MessagingException e) {
				throw new FalhaEmailException("Falha ao transmitir o e-mail '" + email.getAssunto() + "': " + e.getMessage(), e);
			}
		}
	}

	private String montarCorpo(IEmail email, String template, Object entidade, Map<String, Object> params, String templatePersonalizado)
			throws FalhaEmailException {
		// Order of precedence: the ready template on the e-mail, then templatePersonalizado, then
		// the file. A blank value counts as absent.
		String texto = email.getTemplatePronto();
		if (StringUtils.isBlank(texto)) {
			texto = StringUtils.isNotBlank(templatePersonalizado) ? templatePersonalizado : lerTemplate(template);
		}
		// The e-mail's own map is copied, not changed. Call params replace e-mail params of the
		// same name, and "entidade" replaces both.
		Map<String, Object> atributos = new HashMap<String, Object>(email.getParams());
		if (params != null) {
			atributos.putAll(params);
		}
		if (entidade != null) {
			atributos.put("entidade", entidade);
		}
		StringTemplate st = new StringTemplate(texto, DefaultTemplateLexer.class);
		for (Map.Entry<String, Object> atributo : atributos.entrySet()) {
			// Attributes with a null value are skipped.
			if (atributo.getValue() != null) {
				st.setAttribute(atributo.getKey(), atributo.getValue());
			}
		}
		return st.toString();
	}

	private String lerTemplate(String template) throws FalhaEmailException {
		// The resource is read from /templates/email/<name> on the classpath. A null name is
		// reported as not found.
		InputStream in = template == null ? null : MailManager.class.getResourceAsStream(PASTA_TEMPLATES + template);
		if (in == null) {
			throw new FalhaEmailException("Template de e-mail nao encontrado: " + template);
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			throw new FalhaEmailException("Falha ao ler o template de e-mail " + template, e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private MimeMessage montarMensagem(Session session, IEmail email, String corpo) throws MessagingException, FalhaEmailException {
		String charset = StringUtils.defaultIfBlank(email.getCharset(), "UTF-8");
		MimeMessage msg = new MimeMessage(session);
		// The sender is mail.from; failing that, mail.smtp.user when it contains '@'; otherwise
		// setFrom() takes the session's local address.
		String remetente = session.getProperty("mail.from");
		if (remetente == null && StringUtils.contains(session.getProperty("mail.smtp.user"), '@')) {
			remetente = session.getProperty("mail.smtp.user");
		}
		if (remetente != null) {
			msg.setFrom(new InternetAddress(remetente));
		} else {
			msg.setFrom();
		}
		List<InternetAddress> destinatarios = new ArrayList<InternetAddress>();
		if (email.getTo() != null) {
			for (String to : email.getTo()) {
				if (StringUtils.isNotBlank(to)) {
					// Blank entries are skipped and the rest are trimmed. An invalid address
					// throws a MessagingException, which is reported as a build failure.
					destinatarios.add(new InternetAddress(to.trim()));
				}
			}
		}
		if (destinatarios.isEmpty()) {
			throw new FalhaEmailException("E-mail '" + email.getAssunto() + "' sem destinatarios");
		}
		msg.setRecipients(MimeMessage.RecipientType.TO, destinatarios.toArray(new InternetAddress[0]));
		msg.setSubject(email.getAssunto(), charset);
		if (email.getIsAutomatico()) {
			msg.setHeader("Auto-Submitted", "auto-generated");
		}

		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart texto = new MimeBodyPart();
		// The body is always the first part and always sits inside a multipart, even when there
		// are no attachments.
		texto.setText(corpo, charset, email.getTipo() == IEmail.TipoEmail.TXT ? "plain" : "html");
		multipart.addBodyPart(texto);
		if (email.getAttachments() != null) {
			for (Map<String, byte[]> anexos : email.getAttachments()) {
				if (anexos == null) {
					continue;
				}
				for (Map.Entry<String, byte[]> anexo : anexos.entrySet()) {
					if (anexo.getValue() == null) {
						continue;
					}
					// The type is guessed from the file name, e.g. "logo.png" gives image/png.
					// When nothing is known, application/octet-stream is used.
					String tipo = URLConnection.guessContentTypeFromName(anexo.getKey());
					MimeBodyPart parte = new MimeBodyPart();
					parte.setDataHandler(new DataHandler(new ByteArrayDataSource(anexo.getValue(), tipo == null ? "application/octet-stream" : tipo)));
					parte.setFileName(anexo.getKey());
					// O modelo pode mostrar o anexo (ex.: a imagem do QR Code) por cid:<nome do arquivo>.
					parte.setContentID("<" + anexo.getKey() + ">");
					multipart.addBodyPart(parte);
				}
			}
		}
		msg.setContent(multipart);
		return msg;
	}

	private static void transmitir(MimeMessage msg, Properties smtp) throws MessagingException {
		String usuario = smtp.getProperty("mail.smtp.user");
		// Authentication happens only when mail.smtp.user is non-blank. The password is read from
		// DeterminadorSmtp.PROP_SENHA in the same properties.
		if (StringUtils.isNotBlank(usuario)) {
			Transport.send(msg, usuario, smtp.getProperty(DeterminadorSmtp.PROP_SENHA));
		} else {
			Transport.send(msg);
		}
	}

	/**
	 * Synchronized, so concurrent first sends create a single executor. With one thread, queued
	 * messages go out in the order they were submitted.
	 */
	private static synchronized ExecutorService getFila() {
		if (fila == null) {
			fila = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "fila-email");
				t.setDaemon(true);
				return t;
			});
		}
		return fila;
	}
}
