/*
 * A mutable IEmail filled in by the sender. Its defaults are HTML, no recipients, UTF-8,
 * automatic, origin MOTOR and no SMTP server of its own. The params map is final and returned
 * live, so addParam and callers of getParams write to the same map that MailManager copies when
 * building the body.
 */
package br.com.zenmeren.util.email;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementacao simples de {@link IEmail}, preenchida por quem envia.
 */
public class IEmailAdapter implements IEmail {

	private TipoEmail tipo = TipoEmail.HTML;

	/**
	 * An empty array rather than null, so callers can iterate it; setTo still accepts null.
	 */
	private String[] to = new String[0];

	private String assunto;

	private final Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Each map pairs file names with contents; MailManager skips null maps and null contents.
	 */
	private List<Map<String, byte[]>> attachments = new ArrayList<Map<String, byte[]>>();

	private String templatePronto;

	/**
	 * MailManager uses UTF-8 when this is blank.
	 */
	private String charset = "UTF-8";

	private boolean isAutomatico = true;

	private OrigemEnvioEmail origemEnvio = OrigemEnvioEmail.MOTOR;

	/**
	 * When null, MailManager uses the account's SMTP settings.
	 */
	private Properties simpleMail;

	@Override
	public TipoEmail getTipo() {
		return tipo;
	}

	public void setTipo(TipoEmail tipo) {
		this.tipo = tipo;
	}

	@Override
	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	/** Os destinatarios separados por virgula, para o log. */
	public String getToString() {
		// {"a", "b"} gives "a, b", and a null array gives "".
		return to == null ? "" : StringUtils.join(to, ", ");
	}

	@Override
	public String getAssunto() {
		return assunto;
	}

	@Override
	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}

	public void addParam(String nome, Object valor) {
		params.put(nome, valor);
	}

	@Override
	public List<Map<String, byte[]>> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Map<String, byte[]>> attachments) {
		this.attachments = attachments;
	}

	@Override
	public String getTemplatePronto() {
		return templatePronto;
	}

	public void setTemplatePronto(String templatePronto) {
		this.templatePronto = templatePronto;
	}

	@Override
	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	@Override
	public boolean getIsAutomatico() {
		return isAutomatico;
	}

	public void setIsAutomatico(boolean isAutomatico) {
		this.isAutomatico = isAutomatico;
	}

	@Override
	public OrigemEnvioEmail getOrigemEnvio() {
		return origemEnvio;
	}

	public void setOrigemEnvio(OrigemEnvioEmail origemEnvio) {
		this.origemEnvio = origemEnvio;
	}

	@Override
	public Properties getSimpleMail() {
		return simpleMail;
	}

	public void setSimpleMail(Properties simpleMail) {
		this.simpleMail = simpleMail;
	}
}
