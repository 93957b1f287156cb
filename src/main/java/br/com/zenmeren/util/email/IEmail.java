package br.com.zenmeren.util.email;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Um e-mail a enviar pelo {@link MailManager}: destinatarios, assunto, parametros do modelo de texto,
 * anexos (nome do arquivo -> conteudo) e, quando houver, o servidor SMTP proprio (ver
 * br.com.zenmeren.commons.util.DeterminadorSmtp).
 */
public interface IEmail {

	/** Formato do corpo do e-mail. */
	enum TipoEmail {
		/**
		 * MailManager sends TXT as text/plain and anything else as text/html.
		 */
		HTML, TXT
	}

	TipoEmail getTipo();

	String[] getTo();

	String getAssunto();

	void setAssunto(String assunto);

	/** Parametros do modelo de texto. */
	Map<String, Object> getParams();

	List<Map<String, byte[]>> getAttachments();

	/** Modelo de texto ja pronto, que substitui o modelo nomeado no envio; null quando nao ha. */
	String getTemplatePronto();

	String getCharset();

	boolean getIsAutomatico();

	OrigemEnvioEmail getOrigemEnvio();

	/** Propriedades do servidor SMTP deste e-mail (chaves mail.smtp.*); null usa o servidor padrao. */
	Properties getSimpleMail();
}
