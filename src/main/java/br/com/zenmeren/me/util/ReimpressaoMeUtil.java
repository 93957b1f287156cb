/*
 * Reprints electronic messages whose access keys are listed in the classpath file chaves.txt. main
 * binds the datasource and creates the entity manager factory before any lookup, then builds the
 * print configuration from config-motor.xml. If a first argument is given, main uses it as the
 * printer name. It then calls reimprimirMEsDiretamente for the production environment. That method
 * looks up each key, prints only when the current lot status allows release, and retries failed
 * prints until they succeed or the boleto data is invalid.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressora;
import br.com.zenmeren.me.impressao.ImpressaoMain;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

public class ReimpressaoMeUtil {

    private static final Logger LOG = Logger.getLogger(ReimpressaoMeUtil.class);

    /**
     * Taken once when the class loads, so every call uses this same instance.
     */
    private static NLoteME nlote = NLoteME.getInstance();

    public static void reimprimirMEsDiretamente(String[] chaves, TIPO_AMBIENTE amb, ConfigImpressao config) {

        ServicoImpressaoFacade servico = new ServicoImpressaoFacade(config);

        // Keys are handled one after another; a key that is not found is logged and the loop moves
        // on to the next key.
        for (String chave : chaves) {
            try {
                
                EMensagemEletronicaPojo eme = nlote.consultarME(new ChaveAcesso(chave), amb);
                ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
                ELoteMensagemEletronicaPojo.STATUS_ME status = lme.getStatus();

                // Keys with any other status are logged with the status description and are not
                // printed.
                if (status.isStatusDameLiberado()) {
                   
                    eme.ligarAoXml(true);
                    EEnvelopeImpressao env = EEnvelopeImpressao.newEEnvelopeImpressao(eme, false);

                    // tenta imprimir de novo enquanto houver falha de impressao
                    while (true) {
                        // Only a successful print or a BoletoComDadosInvalidosException ends the
                        // loop. Any other ImpressaoException waits 2000 ms and retries the same
                        // envelope with no limit on attempts.
                        try {
                            servico.processar(env);
                            LOG.debug("ME impressa: " + chave);
                            break;
                        } catch (BoletoComDadosInvalidosException e) {
                            LOG.warn(String.format("Vou descartar essa impressao porque o boleto possui dados invalidos: %s. ME:\n%s ", e.getMessage(), env.getChaveAcesso()), e);
                            break;
                        } catch (ImpressaoException e) {
                            LOG.error(e.getMessage(), e);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                LOG.error(e.getMessage(), e);
                                // Sets the interrupt flag again after the interrupted sleep; the
                                // retry loop itself keeps going.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                
                } else {
                    LOG.warn("Status da ME nao permite impressao: " + chave + " - " + status.getDescricao());
                }
            } catch (NaoEncontradoException e) {
                LOG.warn("ME nao encontrada para reimprimir: " + chave + " - " + amb.getTexto(), e);
            }
        }
    }

    public static void main(String[] args) throws DocumentException, IOException {
        MotorUtil.bindDatasourceJndi(ReimpressaoMeUtil.class.getSimpleName());
        JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");

        String nomeImpressora = null;
        // With no argument the name stays null and the printer names from the XML configuration
        // are kept.
        if(args != null && args.length > 0) {
        	nomeImpressora = args[0];
        }
         
        ConfigImpressora cin = new ConfigImpressora();
        cin.setNomeImpressora(nomeImpressora);
        cin.setTipo("normal");
        cin.setCopias(1);
        cin.setBandeja(null);
        
        ConfigImpressora cic = new ConfigImpressora();
        cic.setNomeImpressora(nomeImpressora);
        cic.setTipo("contingencia");
        cic.setCopias(1);
        cic.setBandeja(null);
         
    	Element xmotor = MotorUtil.getConfigRoot("config-motor.xml", "motor");
    	ConfigImpressao config = ImpressaoMain.montarConfig(xmotor.element("impressao").element("impressora"));
    	
    	// isNotBlank also treats an empty or whitespace-only argument as absent, so such an
    	// argument does not override either printer.
    	if (StringUtils.isNotBlank(nomeImpressora)) {
    		config.getImpressoraNormal().setNomeImpressora(nomeImpressora);
    		config.getImpressoraContingencia().setNomeImpressora(nomeImpressora);
		}

        // Each line of the file is read as one access key.
        String[] chaves = Arquivo.readLines(Arquivo.getArquivoRelativoClasspath("chaves.txt"));
        reimprimirMEsDiretamente(chaves, TIPO_AMBIENTE.PRODUCAO, config);
    }
}
