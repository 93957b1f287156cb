/*
 * Binds the JMS admin property holder to the default MTPConfig, so both the key naming the JMS
 * admin class of the central queue and the property source come from that single configuration.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.fila.jms.admin.JmsAdminReadablePropertyHolder;

public class JmsAdminMTPConfig extends JmsAdminReadablePropertyHolder {

    public JmsAdminMTPConfig() {
        super();
    }

    public JmsAdminMTPConfig(String idMecanismo) {
        super(idMecanismo);
    }

    @Override
    public String getKeyClasseJmsAdmin() {
        return MTPConfig.MTP_KEYS.MECANISMO_JMS_JMSADMIN_FILA_CENTRAL.toString();
    }

    @Override
    public ReadablePropertyHolder getPropertyHolder() {
        return MTPConfig.getInstancePadrao();
    }
}
