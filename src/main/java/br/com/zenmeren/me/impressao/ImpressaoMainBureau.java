/*
 * Starts print consumers from one of two sources. In the peripheral path, configuration flags
 * decide whether to build one print configuration per CNPJ/series entry, one per obscont key, or a
 * single default one. Each configuration gets the message selector and two flags: save-PDF and
 * does-printing. It then gets one print facade shared by consumers on the regular, generic and
 * cancellation queues. In the XML path, each impressora element of an impressao section becomes a
 * ConfigImpressao from its printers, templates, logos and PDF folder, with one consumer started
 * per listed queue.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MotorUtilBureau;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ImpressaoMainBureau
{
    private static final Logger LOG = Logger.getLogger (ImpressaoMainBureau.class);
    /**
     * Read once per instance from the default configuration; every flag and list in the peripheral
     * path comes from it.
     */
    private final MTPConfig mtpConfig = MTPConfig.getInstancePadrao ();

    public void iniciarPeriferico (
        String fila,
        String filaImpressaoGenerica,
        String selector,
        String filaImpressaoCancelamento)
        throws EnfileiramentoException
    {
        // The CNPJ/series flag is checked first, so when both multi-printing flags are set the
        // obscont list is ignored.
        if (mtpConfig.getBoolean (MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE))
        {
            iniciarServicoImpressaoMultiplaPorCnpjSerie (fila,
                                                         filaImpressaoGenerica,
                                                         selector,
                                                         filaImpressaoCancelamento);
        }
        else if (mtpConfig.getBoolean (MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT))
        {
            iniciarServicoImpressaoMultiplaPorObsCont (fila,
                                                       filaImpressaoGenerica,
                                                       selector,
                                                       filaImpressaoCancelamento);
        }
        else
        {
            iniciarServicoImpressao (fila,
                                     filaImpressaoGenerica,
                                     selector,
                                     PerifericoConfigImpressao.getInstance (),
                                     filaImpressaoCancelamento);
        }
    }

    /**
     * Each list entry is split on "_". For "X_2", split gives ["X", "2"], so the document is X and
     * the series is 2, and any pieces after the second are ignored. An entry with no underscore
     * throws ArrayIndexOutOfBoundsException, and a non-numeric series throws
     * NumberFormatException. Either exception stops the entries that follow.
     */
    private void iniciarServicoImpressaoMultiplaPorCnpjSerie (
        String fila,
        String filaImpressaoGenerica,
        String selector,
        String filaImpressaoCancelamento)
    {
        List<String> cnpjSerieList = mtpConfig.getList (MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE);
        for (String cnpjSerie : cnpjSerieList)
        {
            // formato esperado: <cnpj>_<serie>
            String [] split = cnpjSerie.split ("_");

            UCpfCnpj cnpj = new UCpfCnpj (split [0]);
            int serie = Integer.parseInt (split [1]);

            iniciarServicoImpressao (fila,
                                     filaImpressaoGenerica,
                                     selector,
                                     PerifericoConfigImpressaoMultipla.getInstance (cnpj,
                                                                                    serie),
                                     filaImpressaoCancelamento);
        }
    }

    private void iniciarServicoImpressaoMultiplaPorObsCont (
        String fila,
        String filaImpressaoGenerica,
        String selector,
        String filaImpressaoCancelamento)
    {
        List<String> obsContKeys = mtpConfig.getList (MTPConfig.MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_OBSCONT);
        // One configuration and one set of consumers per key; an empty list starts nothing.
        for (String obsCons : obsContKeys)
        {
            iniciarServicoImpressao (fila,
                                     filaImpressaoGenerica,
                                     selector,
                                     PerifericoConfigImpressaoObscont.getInstance (obsCons),
                                     filaImpressaoCancelamento);
        }
    }

    private void iniciarServicoImpressao (
        String fila,
        String filaImpressaoGenerica,
        String selector,
        PerifericoConfigImpressao pci,
        String filaImpressaoCancelamento)
    {
        // The selector and flags are set on the configuration before the facade and consumers are
        // built from it.
        carregarConfiguracoesMtpServicoImpressao (pci,
                                                  selector);
        iniciarConsumidoresImpressao (fila,
                                      filaImpressaoGenerica,
                                      pci,
                                      filaImpressaoCancelamento);
    }

    private void iniciarConsumidoresImpressao (
        String fila,
        String filaImpressaoGenerica,
        PerifericoConfigImpressao pci,
        String filaImpressaoCancelamento)
    {
        // This single facade is shared by all three consumers of the configuration.
        ServicoImpressaoFacade servico = new ServicoImpressaoFacade (pci,
                                                                     false,
                                                                     false);

        new ConsumidorImpressao (fila,
                                 servico,
                                 pci);
        new ConsumidorImpressaoGenerica (filaImpressaoGenerica,
                                         servico,
                                         pci);
        new ConsumidorImpressaoComCancelamento (filaImpressaoCancelamento,
                                                servico,
                                                pci);
    }

    private void carregarConfiguracoesMtpServicoImpressao (
        PerifericoConfigImpressao pci,
        String selector)
    {
        // The same selector is applied to every configuration, including each one in the
        // multiple-printing modes.
        pci.setMessageSelector (selector);
        pci.setSalvarDame (mtpConfig.getBoolean (MTPConfig.MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS));
        pci.setServicoImpressaoInicializado (mtpConfig.getBoolean (MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO));
    }

    /**
     * One config object serves every queue. Each fila element's selector is written into it just
     * before that queue's facade and consumer are built from it.
     */
    private void iniciar (
        List<Element> filas,
        ConfigImpressao config)
        throws EnfileiramentoException
    {
        for (Element xfila : filas)
        {
            config.setMessageSelector (xfila.attributeValue ("selector"));

            String fila = ImpressaoUtil.determinarFila (xfila.attributeValue ("sufixo"));
            new ConsumidorImpressao (fila,
                                     new ServicoImpressaoFacade (config),
                                     config);
        }
    }

    public void iniciar (
        Element ximpressao)
        throws EnfileiramentoException
    {
        // Each impressora child is configured and started in document order; with none, nothing
        // starts.
        List<Element> impressoras = ximpressao.elements ("impressora");

        for (Element ximpressora : impressoras)
        {
            iniciarImpressora (ximpressora);
        }
    }

    /**
     * Passes every imp child to setImpressora in turn. The dame element is required, and so are
     * its dame and subdame attributes: a missing element, or a missing attribute passed to new
     * File, throws NullPointerException. The optional logoPadrao, dirLogos and pastaPdf attributes
     * apply only when present and not blank.
     */
    public static ConfigImpressao montarConfig (
        Element ximpressora)
    {
        ConfigImpressao config = new ConfigImpressao ();

        List<Element> lista = ximpressora.elements ("imp");
        for (Element ximp : lista)
        {
            config.setImpressora (ximp);
        }

        Element xdame = ximpressora.element ("dame");
        config.setDame (
                        null,
                        new File (xdame.attributeValue ("dame")));
        config.setSubdame (
                           null,
                           new File (xdame.attributeValue ("subdame")));

        final Attribute xlogoPadrao = xdame.attribute ("logoPadrao");
        if (xlogoPadrao != null && StringUtils.isNotBlank (xlogoPadrao.getValue ()))
        {
            config.setLogoPadrao (new File (xlogoPadrao.getValue ()));
        }

        final Attribute xdirLogos = xdame.attribute ("dirLogos");
        if (xdirLogos != null && StringUtils.isNotBlank (xdirLogos.getValue ()))
        {
            config.setDirLogos (new File (xdirLogos.getValue ()));
        }

        final Attribute xpastaPdf = xdame.attribute ("pastaPdf");
        if (xpastaPdf != null && StringUtils.isNotBlank (xpastaPdf.getValue ()))
        {
            // A PDF folder is the only thing that turns on saving here; without one, setSalvarDame
            // is never called.
            config.setSalvarDame (true);
            config.setPastaDame (new File (xpastaPdf.getValue ()));
        }

        return config;
    }

    private void iniciarImpressora (
        Element ximpressora)
        throws EnfileiramentoException
    {
        ConfigImpressao config = montarConfig (ximpressora);
        // A printer without a filas element fails here with NullPointerException.
        List<Element> filas = ximpressora.element ("filas")
            .elements ("fila");
        iniciar (
                 filas,
                 config);
    }

    public void iniciar (
        String nomeArquivoConfig)
        throws FileNotFoundException,
        DocumentException,
        EnfileiramentoException
    {
        Element ximp = MotorUtilBureau.getConfigRoot (nomeArquivoConfig,
                                                      "impressao");

        // Null when no impressao tag is found at the root or the second level; the process then
        // exits with status 1.
        if (ximp == null)
        {
            LOG.warn ("Configuracao nao possui tag <impressao> na raiz ou em segundo n\u00edvel: "
                      + nomeArquivoConfig);
            System.exit (1);
        }

        new ImpressaoMainBureau ().iniciar (ximp);
    }

    public static void main (
        String [] args)
        throws EnfileiramentoException,
        FileNotFoundException,
        DocumentException
    {
        // Default file name, used when no argument is given; otherwise only the first argument is
        // read.
        String xmlconfig = "config-impressao.xml";
        if (args != null && args.length > 0)
        {
            xmlconfig = args [0];
        }

        new ImpressaoMainBureau ().iniciar (xmlconfig);
    }
}
