/*
 * Builds the adapter that callers use and lets a configured class replace the default one. The
 * class name comes from the MOTOR_MAIL_CLASSE_ENVIO_EMAIL setting; when that setting is blank or
 * loading fails, a plain MotorEnvioEmailAdapter is returned.
 */
package br.com.zenmeren.mail;

import br.com.zenmeren.nfe.MEConfig;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 *	Factory que decide qual adaptador de envio de email sera utilizado
 *
 */
public class MotorEnvioEmailAdapterFactory {
    private final static Logger log = Logger.getLogger(MotorEnvioEmailAdapterFactory.class);

	public static MotorEnvioEmailAdapter newInstance() {
		String strclass = MEConfig.getInstance().getString(MEConfig.ME_KEYS.MOTOR_MAIL_CLASSE_ENVIO_EMAIL);
		if (StringUtils.isBlank(strclass)) {
			return new MotorEnvioEmailAdapter();
		}

		try {
			@SuppressWarnings("unchecked")
            Class<MotorEnvioEmailAdapter> classe = (Class<MotorEnvioEmailAdapter>) Class.forName(strclass.trim());
			return classe.newInstance();
		} catch (Exception e) {
		    log.error(MessageFormat.format("Erro ao instanciar classe de gerenciamento de email customizado ''{0}'', utilizarei a padrao: {1}", strclass.trim(), e.getMessage()), e);
			return new MotorEnvioEmailAdapter();
		}
	}

}
