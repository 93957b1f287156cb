/*
 * Chooses which print service handles each request from three delegates built in the constructors.
 * Plain envelopes and raw XML go to the customised or the spooler service, depending on the
 * isPersonalizada flag of the printer configuration. That configuration is the contingency printer
 * when the envelope's emission type prints ahead in contingency, and the normal printer otherwise.
 * Cancellation events always go to the cancellation spooler, and correction-letter requests always
 * go to the spooler slot, whichever variant the constructor put there.
 */
package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressora;
import br.com.zenmeren.me.impressao.ServicoImpressaoSpoolerComCancelamento;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see ServicoImpressao
 */
public class ServicoImpressaoFacade implements InterfaceImpressao {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServicoImpressaoFacade.class);

    private ConfigImpressao config;

    private InterfaceImpressao impressaoSpooler;

    private InterfaceImpressao impressaoPersonalizada;

    private InterfaceImpressao impressaoSpoolerComCancelamento;

    /**
     * Builds the spooler, customised and cancellation print services.
     */
    public ServicoImpressaoFacade(ConfigImpressao config, boolean isJPAIniciado, boolean isServicoImpressaoMotor) {
        this.config = config;
        this.impressaoSpooler = new ServicoImpressaoSpooler(config, isJPAIniciado, isServicoImpressaoMotor);
        this.impressaoPersonalizada = new ServicoImpressaoPersonalizado(config, isJPAIniciado, isServicoImpressaoMotor);
        this.impressaoSpoolerComCancelamento = new ServicoImpressaoSpoolerComCancelamento(config, isJPAIniciado, isServicoImpressaoMotor);
    }

    /**
     * With isImpressaoCCe true the spooler slot holds ServicoImpressaoSpoolerCCe, which is the
     * service the correction-letter processar reaches; the other two delegates are built as in the
     * three-argument constructor.
     */
    public ServicoImpressaoFacade(ConfigImpressao config, boolean isJPAIniciado, boolean isServicoImpressaoMotor, boolean isImpressaoCCe) {
        this.config = config;

        if (isImpressaoCCe) {
            this.impressaoSpooler = new ServicoImpressaoSpoolerCCe(config, isJPAIniciado, isServicoImpressaoMotor);
        } else {
            this.impressaoSpooler = new ServicoImpressaoSpooler(config, isJPAIniciado, isServicoImpressaoMotor);
        }

        this.impressaoPersonalizada = new ServicoImpressaoPersonalizado(config, isJPAIniciado, isServicoImpressaoMotor);
        this.impressaoSpoolerComCancelamento = new ServicoImpressaoSpoolerComCancelamento(config, isJPAIniciado, isServicoImpressaoMotor);
    }

    /**
     * Assumes JPA is started and that this is not the print-engine service.
     */
    public ServicoImpressaoFacade(ConfigImpressao config) {
        this(config, true, false);
    }

    @Override
    public void processar(EEnvelopeImpressao env) throws ImpressaoException, BoletoComDadosInvalidosException {
        // The envelope's emission type selects which printer configuration is consulted, so a
        // normal envelope and a contingency envelope can reach different services.
        InterfaceImpressao interfaceImpressao = getInterfaceImpressao(env);
        if (Objects.nonNull(interfaceImpressao)) {
            interfaceImpressao.processar(env);
        }else{
            LOGGER.error("Não foi encontrado o servico de impressao para o envelope {}",EEnvelopeImpressao.class);
        }

    }

    @Override
    public void processar(EEnvelopeEventoCancelamentoComImpressao env) throws ImpressaoException, BoletoComDadosInvalidosException {
        // Bypasses the printer-configuration lookup entirely.
        impressaoSpoolerComCancelamento.processar(env);
    }

    @Override
    public void imprimir(String impressao) throws ImpressaoException {
        // No envelope is available here, so the normal printer configuration alone decides between
        // the customised and the spooler service.
        getInterfaceImpressao().imprimir(impressao);
    }

    private InterfaceImpressao getInterfaceImpressao() {
        return getInterfaceImpressao(null);
    }

    private InterfaceImpressao getInterfaceImpressao(EEnvelopeImpressao env) {
        TIPO_EMISSAO tipoEmissao = Objects.isNull(env) ? null : env.getTpEmis();
        if (getConfigImpressao(tipoEmissao).isPersonalizada()) {
            return impressaoPersonalizada;
        } else {
            return impressaoSpooler;
        }
    }

    private ConfigImpressora getConfigImpressao(TIPO_EMISSAO tipoEmissao) {
        // A null emission type, as passed for raw XML, falls through to the normal printer.
        if (tipoEmissao != null && tipoEmissao.isContingenciaImpressaoPrevia()) {
            return config.getImpressoraContingencia();
        } else {
            return config.getImpressoraNormal();
        }
    }

    @Override
    public void processar(EEnvelopeImpressaoComCartaCorrecao env, boolean imprimirNfe) throws ImpressaoException, BoletoComDadosInvalidosException {
        // Ignores the customised setting: correction letters are always sent to the spooler slot.
        impressaoSpooler.processar(env, imprimirNfe);
    }

}
