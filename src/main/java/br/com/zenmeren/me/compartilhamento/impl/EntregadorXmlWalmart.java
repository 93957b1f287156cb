/*
 * Sends authorized NF-e XML to one or more SOAP endpoints through the pontsystems Axis client, but
 * only when the recipient's CNPJ base is in a fixed set. Loading the class sets the SOAP character
 * encoding to UTF-8 and removes 3DES_EDE_CBC from the JVM's disabled TLS algorithms, and both
 * changes affect the whole process. For each authorization, the issuer's CNPJ or CPF and a
 * person-type flag are taken from the XML. The note is then uploaded to every URL in
 * MOTOR_KEYS.getEntregadoresWalmart, in list order, with retries on remote failures. Cancellations
 * and events are only logged.
 */
package br.com.zenmeren.me.compartilhamento.impl;

import br.com.zenmeren.me.compartilhamento.AbstractEntregadorDFe;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.pontsystems.www.Cls_403_nfe_xmlLocator;
import br.com.pontsystems.www.Cls_403_nfe_xmlSoap;
import br.com.pontsystems.www.SqlExecutionRetn;

import com.googlecode.xmlzen.XmlSlicer;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.Security;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

public class EntregadorXmlWalmart extends AbstractEntregadorDFe {

    private static final long serialVersionUID = -1916364374210555812L;

    private static final Logger LOGGER = Logger
            .getLogger(EntregadorXmlWalmart.class);

    private static final String CIPHER_3DES_EDE_CBC = "3DES_EDE_CBC";
    private static final String JDK_TLS_DISABLED_ALGORITHMS = "jdk.tls.disabledAlgorithms";

    private static final int RETRIES = 3;
    private static final int TIMEOUT = 10000;

    /**
     * Built during class initialization, before the static block runs, and compared against the
     * base returned by UCpfCnpj.getCnpjBaseString.
     */
    private static Set<String> cnpjsWalmart = carregarCnpjsWalmart();

    static {
        // Runs once when the class loads, and the settings stay in effect for the rest of the
        // JVM's life.
        System.setProperty("javax.xml.soap.character-set-encoding", "UTF-8");

        // remove 3DES_EDE_CBC da lista de algoritmos TLS desabilitados
        String value = Security.getProperty(JDK_TLS_DISABLED_ALGORITHMS);
        LOGGER.info(JDK_TLS_DISABLED_ALGORITHMS + " VALOR ORIGINAL: " + value);
        // Normalizes the separators so that removing the name does not leave empty entries. For
        // example, "SSLv3, 3DES_EDE_CBC, RC4" becomes "SSLv3,3DES_EDE_CBC,RC4", then "SSLv3,,RC4",
        // then "SSLv3,RC4", and finally "SSLv3, RC4".
        value = value.replaceAll(", ", ",").replaceAll(CIPHER_3DES_EDE_CBC, "").replaceAll(",,", ",").replaceAll(",", ", ");
        Security.setProperty(JDK_TLS_DISABLED_ALGORITHMS, value);
        value = Security.getProperty(JDK_TLS_DISABLED_ALGORITHMS);
        LOGGER.info(JDK_TLS_DISABLED_ALGORITHMS + " VALOR ALTERADO: " + value);
    }

    @Override
    public boolean suportaRenomeio() {
        return false;
    }

    @Override
    public boolean suportaConversao() {
        return false;
    }

    /**
     * Standalone entry point: binds the datasource and creates the JPA factory that the delivery
     * path may rely on, then delivers one XML file read from disk.
     */
    public static void main(String args[]) throws FalhaEntregaException {
        MotorUtil.bindDatasourceJndi(EntregadorXmlWalmart.class.getSimpleName());
        JpaDaoImplJse.createEntityManagerFactory("oobj-dfe-persistence-unit");
        EntregadorXmlWalmart entregadorXmlWalmart = new EntregadorXmlWalmart();
        String xml = Arquivo.getConteudos(new File("C:\\Users\\usuario\\Downloads\\procNFe00000000000000000000000000000000000000000000.xml"));
        entregadorXmlWalmart.entregarAutorizacaoImpl(xml, "procNFe00000000000000000000000000000000000000000000.xml");
    }

    @Override
    protected void entregarAutorizacaoImpl(String xmlAutorizacao,
            String nomeArquivoRenomeado) throws FalhaEntregaException {
        XmlSlicer xmlSlicer = XmlSlicer.cut(xmlAutorizacao);
        String cnpjDestString = null;

        XmlSlicer xmlSlicerDest = xmlSlicer.get("dest");
        if (xmlSlicerDest != null) {
            xmlSlicerDest = xmlSlicerDest.get("CNPJ");
        }
        if (xmlSlicerDest != null) {
            cnpjDestString = xmlSlicerDest.toString();
        }
        // Notes whose recipient base is not in the set, including those with no dest CNPJ, are
        // skipped with a warning and no exception.
        if (!cnpjsWalmart.contains(UCpfCnpj.getCnpjBaseString(cnpjDestString))) {
            LOGGER.warn("CNPJ nulo, possivelmente de nota para o Exterior, nao previsto pelo entregador Walmart.");
            return;
        }

        String tipoUsuario = null;
        UCpfCnpj cnpjEmit = null;
        String cnpjEmitString = null;

        XmlSlicer xmlSlicerEmit = xmlSlicer.get("emit");
        if (xmlSlicerEmit != null) {
            xmlSlicerEmit = xmlSlicerEmit.get("CNPJ");
        }
        if (xmlSlicerEmit != null) {
            cnpjEmitString = xmlSlicerEmit.toString();
        }

        // An issuer with a CNPJ is sent as type "J". Otherwise the emit CPF is read and the type
        // is "F".
        if (StringUtils.isNotBlank(cnpjEmitString)) {
            cnpjEmit = new UCpfCnpj(cnpjEmitString);
            tipoUsuario = "J";
        } else {
            cnpjEmitString = xmlSlicer.get("emit").get("CPF").toString();
            cnpjEmit = new UCpfCnpj(cnpjEmitString);
            tipoUsuario = "F";
        }

        List<MOTOR_KEYS> entregadores = MOTOR_KEYS.getEntregadoresWalmart();

        // Endpoints are called one after another. A FalhaEntregaException from one stops the loop,
        // so the later endpoints are not called.
        for (MOTOR_KEYS entregador : entregadores) {
            enviarAutorizacaoParaWebservice(xmlAutorizacao, tipoUsuario,
                    cnpjEmit, entregador.getValor());
        }
    }

    /**
     * Sends one note to one endpoint URL, with at most three attempts and the shared timeout. The
     * first non-null reply ends the method, whatever its return code.
     */
    private void enviarAutorizacaoParaWebservice(String xml,
            String tipoUsuario,
            UCpfCnpj cnpjEmit,
            String urlEntregador) throws FalhaEntregaException {
        try {
            URL url = new URL(urlEntregador);
            LOGGER.info("URL: " + url.toString());
            Cls_403_nfe_xmlLocator locator = new Cls_403_nfe_xmlLocator();
            Stub stub = (Stub) locator.getcls_403_nfe_xmlSoap(url);
            stub.setTimeout(TIMEOUT);

            for (int i = 0; i < RETRIES; i++) {
                try {
                    LOGGER.debug("XML ENVIADO:\n" + xml);
                    // The document number without its mask is sent as a BigDecimal. A null reply
                    // falls through to the next attempt.
                    SqlExecutionRetn retorno = ((Cls_403_nfe_xmlSoap) stub).fu_upld(tipoUsuario, new BigDecimal(cnpjEmit.getNoMask()), xml);
                    if (retorno != null) {
                        LOGGER.info("C\u00f3d ret: " + retorno.getReturn_code());
                        LOGGER.info("Des ret: " + retorno.getReturn_chav());
                        return;
                    }
                } catch (RemoteException e) {
                    // Remote failures on the first two attempts are logged and retried. The third
                    // is rethrown to the outer catch below.
                    if (i == (RETRIES - 1)) {
                        throw e;
                    }
                    LOGGER.warn(
                            "Falha na chamada ao webservice na tentativa "
                            + (i + 1) + " de " + RETRIES + ": "
                            + e.getMessage(), e);
                }
            }
        } catch (MalformedURLException e) {
            // Each failure kind is logged and then wrapped in FalhaEntregaException with its own
            // message.
            LOGGER.error("Url Está incorreta!", e);
            throw new FalhaEntregaException("Url Está incorreta!", e);
        } catch (ServiceException e) {
            LOGGER.error("Falha ao obter objeto SOAP!", e);
            throw new FalhaEntregaException("Falha ao obter objeto SOAP!", e);
        } catch (RemoteException e) {
            LOGGER.error("Falha na chamada ao webservice!", e);
            throw new FalhaEntregaException("Falha na chamada ao WEB-SERVICE!", e);
        }
    }

    @Override
    protected void entregarCancelamentoImpl(String xmlCancelamento,
            String nomeArquivoRenomeado) throws FalhaEntregaException {
        LOGGER.info("Cancelamento não implementado nos serviços Wal-Mart");
    }

    @Override
    protected void entregarEventoImpl(String xmlEvento,
            String nomeArquivoRenomeado) throws FalhaEntregaException {
        LOGGER.info("Eventos de DFe não implementados nos serviços Wal-Mart");
    }

    @Override
    public String getNomeAmigavel() {
        return "Webservice Walmart";
    }

    private static Set<String> carregarCnpjsWalmart() {
        // The entries are CNPJ base strings matched exactly against getCnpjBaseString, so their
        // length and format must match what that method returns.
        Set<String> cnpjs = new HashSet<>();

        cnpjs.add("99999999");
        cnpjs.add("00063960");
        cnpjs.add("93209765");
        cnpjs.add("97422620");
        cnpjs.add("13004510");
        cnpjs.add("14314050");

        return cnpjs;
    }
}
