/*
 * Entry point for the reception process. It sets up the Hazelcast lock manager when the class
 * loads, then creates the "oobj-nfe-motor" entity manager factory in main. It then reads the
 * recepcao element from a config file and starts reception through iniciar.
 * startConsumidorRecepcao binds this subclass to raw messages by creating a
 * ConsumidorMensagemCrua.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.lock.LockManagerFacade;
import br.com.zenmeren.lock.LockProvider;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.util.MotorUtil;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

public class RecepcaoMain extends AbstractRecepcaoMain<EMensagemCrua, ServicoCallback> {

    public static Logger log = Logger.getLogger(RecepcaoMain.class);

    static {
        // The static block runs when the class is loaded, before main, so the lock manager exists
        // before any reception starts.
        LockManagerFacade.createLockManager(LockProvider.HAZELCAST);
    }

    @Override
    protected void startConsumidorRecepcao(List<ServicoCallback> callbacks, ValidacaoExceptionHandler veh, String selector, String nomeFila) {
        // The consumer gets the callbacks, handler, selector and queue name; no reference to it is
        // kept here.
        new ConsumidorMensagemCrua(callbacks, veh, selector, nomeFila);
    }

    public static void main(String[] args) throws FileNotFoundException, DocumentException {
        // Runs before the configuration is read, so a missing config file still comes after this
        // setup.
        JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");

        String arqConfig = "config-motor.xml";

        // Only the first argument is used, as the config file name. With no arguments,
        // "config-motor.xml" is read.
        if (args != null && args.length > 0)
            arqConfig = args[0];

        Element xrec = MotorUtil.getConfigRoot(arqConfig, "recepcao");

        if (xrec == null) {
            log.warn("Configuracao nao possui tag <recepcao> na raiz ou em segundo nível: " + arqConfig);
            // Exit status 1 stops the process before iniciar runs without configuration.
            System.exit(1);
        }

        new RecepcaoMain().iniciar(xrec);
    }

}
