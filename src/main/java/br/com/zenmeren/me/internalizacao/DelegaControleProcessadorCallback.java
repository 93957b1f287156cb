/*
 * Turns the text of each input file into a raw message and hands it to ControleMotorPeriferico
 * until internalization succeeds. The unit attached to every message is fixed at construction,
 * either passed in directly or read from the unidade arg of the XML element. Between failed
 * attempts it sleeps for the configured retry interval. accept() lets only regular files through.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.controle.ControleMotorPeriferico;
import br.com.zenmeren.me.controle.ControleMotorPerifericoUtil;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import gov.sefaz.util.pdes.ProcessadorCallback;
import gov.sefaz.util.pdes.RetornoProcessamento;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Callback com implementacao que delega ao controle a responsabilidade de processar
 * a mensagem
 * 
 */
public class DelegaControleProcessadorCallback implements ProcessadorCallback {

    private static final Logger LOG = Logger.getLogger(DelegaControleProcessadorCallback.class);

    private static final int TEMPO_MINIMO_ESPERA = 0;

    private static final int UM_SEGUNDO_EM_MILLIS = 1000;

    private final ControleMotorPeriferico controle;
    private UCpfCnpj unidade;

    public DelegaControleProcessadorCallback(UCpfCnpj unidade, ControleMotorPeriferico controle) {
        this.unidade = unidade;
        this.controle = controle;
    }

    /**
     * Construtor que recebe um arg com o nome unidade (XProc)
     * 
     * @param xproc
     * @param controle
     */
    public DelegaControleProcessadorCallback(Element xproc, ControleMotorPeriferico controle) {
        this(getUnidade(xproc), controle);
    }

    /**
     * Looks only at the first arg child; if it is absent or not named unidade, the unit stays
     * null.
     */
    private static UCpfCnpj getUnidade(Element xproc) {
        Element arg = xproc.element("arg");
        UCpfCnpj unidade = null;
        if (arg != null && "unidade".equals(arg.attributeValue("name"))) {
            unidade = new UCpfCnpj(arg.attributeValue("value"));
        }
        return unidade;
    }

    @Override
    public Collection<RetornoProcessamento> processar(String input, File file, int nivel) {
        EMensagemCrua msg = ControleMotorPerifericoUtil.makeMensagemCrua(determinarNomeArquivo(file, nivel), input, unidade);
        String conteudoOriginal = msg.getConteudo();
        // Negative settings are clamped to 0, meaning retry with no pause; a setting of 5 sleeps 5
        // * 1000 = 5000 ms.
        int intervaloEsperaTentativa = MTPConfig.getInstancePadrao().getInt(
                MTPConfig.MTP_KEYS.INTERVALO_ESPERA_TENTATIVA_REENVIO_SEG);
        if (intervaloEsperaTentativa < TEMPO_MINIMO_ESPERA) {
            intervaloEsperaTentativa = TEMPO_MINIMO_ESPERA;
        }
        // Loops until internalizarMensagemCrua returns true; exceptions are logged and the message
        // is retried, and an interrupted sleep just moves on to the next attempt.
        for (;;) {
            try {
                boolean ok = controle.internalizarMensagemCrua(msg);
                if (ok) {
                    break;
                } else {
                    // o controle.internalizarMensagemCrua pode alterar o conteudo da msg,
                    // entao adota este mecanismo de garantia
                    msg.setConteudo(conteudoOriginal);
                }
            } catch (Exception ex) {
                LOG.error("Erro na internalizacao da mensagem: " + msg.getIdentificacao(), ex);
            }
            try {
                Thread.sleep(intervaloEsperaTentativa * UM_SEGUNDO_EM_MILLIS);
            } catch (InterruptedException e) {
                // segue em frente
            }
        }
        return null; // nao faz nada
    }

    /**
     * Prefixes the file name with nivel parent folder names, innermost first. For /in/a/b/x.xml
     * and nivel 2 it appends b/ then a/, giving b/a/x.xml; nivel 0 gives just x.xml. nivel must
     * not exceed the folder depth, since getParentFile() then returns null.
     */
    protected String determinarNomeArquivo(File arqOrigem, int nivel) {
        StringBuilder subdir = new StringBuilder();
        File faux = arqOrigem.getParentFile();
        for (int i = 0; i < nivel; i++) {
            subdir.append(faux.getName()).append(File.separatorChar);
            faux = faux.getParentFile();
        }
        return subdir.toString() + arqOrigem.getName();
    }

    @Override
    public boolean accept(File pathname) {
        return pathname.isFile();
    }

}
