package br.com.zenmeren.commons.util;

import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.email.IEmailAdapter;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.dao.DaoService;
import org.utils.core.dao.DaoServiceImpl;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Escolhe o servidor SMTP de um e-mail: o cadastrado nos parametros da empresa (EParametrosEmpresa.smtp*)
 * ou, sem ele, o da conta, lido das configuracoes (chaves {@link SMTP_KEYS}, da empresa e depois as gerais).
 * O servidor vai para o e-mail como propriedades mail.smtp.* (o "SimpleMail").
 */
public final class DeterminadorSmtp {

	private static final Logger LOG = Logger.getLogger(DeterminadorSmtp.class);

	/** Propriedade com a senha do usuario SMTP (nao e chave do javax.mail). */
	public static final String PROP_SENHA = "mail.smtp.password";

	/**
	 * Servidor SMTP da conta nas configuracoes.
	 */
	public enum SMTP_KEYS implements KeyedConfig.ConfigKey {
		EMAIL_SMTP_HOST(""),
		EMAIL_SMTP_PORTA("25"),
		EMAIL_SMTP_USUARIO(""),
		EMAIL_SMTP_SENHA(""),
		EMAIL_SMTP_REMETENTE("");

		private final String valorDefault;

		private SMTP_KEYS(String valorDefault) {
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault() {
			return valorDefault;
		}
	}

	private DeterminadorSmtp() {
	}

	/**
	 * Atribui ao e-mail o SMTP da empresa ou, sem ele, o da conta da empresa; sem nenhum o e-mail fica com o
	 * servidor padrao do MailManager.
	 */
	public static void atribuirSimpleMailDaEmpresaOuConta(IEmailAdapter iemail, EEmpresa eemp) {
		// The SMTP in the company parameters wins. The account configuration, looked up by the
		// company's CNPJ base, is read only when the parameters have no host.
		Properties smtp = lerSimpleMail(eemp.getParametros());
		if (smtp == null) {
			smtp = lerSimpleMailConta(ConfigFactoryDelegate.getInstance(eemp.getCnpjBase(), true));
		}
		// With neither source, setSimpleMail is never called and the e-mail keeps the server it
		// already has.
		if (smtp != null) {
			iemail.setSimpleMail(smtp);
		}
	}

	/**
	 * Busca a empresa pela base do CNPJ e, se cadastrada com parametros, atribui o seu SMTP ao e-mail.
	 */
	public static void buscarEmpresaEDefinirSimpleMail(UCpfCnpj cpfCnpj, IEmailAdapter iemail) {
		EEmpresa eemp = new EEmpresa();
		eemp.setCnpjBase(cpfCnpj.getCnpjBase());
		DaoService dao = new DaoServiceImpl(new JpaDaoImplJse());
		eemp = dao.consultarObjeto(eemp);
		// A company without parameters never reaches the account configuration either, since the
		// method that reads it is not called.
		if (eemp != null && eemp.getParametros() != null) {
			atribuirSimpleMailDaEmpresaOuConta(iemail, eemp);
		} else {
			LOG.debug("Empresa " + cpfCnpj + " sem parametros cadastrados: o e-mail usa o SMTP padrao.");
		}
	}

	/**
	 * O SMTP cadastrado nos parametros da empresa, ou null quando nao ha host.
	 */
	static Properties lerSimpleMail(EParametrosEmpresa par) {
		if (par == null || StringUtils.isBlank(par.getSmtpHost())) {
			return null;
		}
		// A null port is passed as null, so montar falls back to port 25.
		return montar(par.getSmtpHost(), par.getSmtpPorta() == null ? null : par.getSmtpPorta().toString(), par.getSmtpUsuario(),
				par.getSmtpSenha(), par.getSmtpRemetente());
	}

	/**
	 * O SMTP das configuracoes dadas, ou null quando nao ha host configurado.
	 */
	public static Properties lerSimpleMailConta(KeyedConfig config) {
		String host = config.getString(SMTP_KEYS.EMAIL_SMTP_HOST);
		// A blank host means no account SMTP, whatever the other keys hold.
		if (StringUtils.isBlank(host)) {
			return null;
		}
		return montar(host, config.getString(SMTP_KEYS.EMAIL_SMTP_PORTA), config.getString(SMTP_KEYS.EMAIL_SMTP_USUARIO),
				config.getString(SMTP_KEYS.EMAIL_SMTP_SENHA), config.getString(SMTP_KEYS.EMAIL_SMTP_REMETENTE));
	}

	private static Properties montar(String host, String porta, String usuario, String senha, String remetente) {
		Properties p = new Properties();
		p.setProperty("mail.smtp.host", host.trim());
		// A blank port becomes "25", and others are trimmed, e.g. " 587 " becomes "587".
		p.setProperty("mail.smtp.port", StringUtils.isBlank(porta) ? "25" : porta.trim());
		// Authentication is switched on only when a user is given. The password property is then
		// always set, to "" when the password is null.
		if (StringUtils.isNotBlank(usuario)) {
			p.setProperty("mail.smtp.user", usuario.trim());
			p.setProperty("mail.smtp.auth", "true");
			p.setProperty(PROP_SENHA, StringUtils.defaultString(senha));
		}
		// mail.from is set only for a non-blank sender.
		if (StringUtils.isNotBlank(remetente)) {
			p.setProperty("mail.from", remetente.trim());
		}
		return p;
	}
}
