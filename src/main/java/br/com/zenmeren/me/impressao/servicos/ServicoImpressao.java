package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import gov.sefaz.util.Impressora;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Base for print services: holds normal and contingency printer settings and queues print-status
 * updates.
 */
public abstract class ServicoImpressao implements InterfaceImpressao {

    private static final Logger LOG = Logger.getLogger(ServicoImpressao.class);

    /**
     * A timeout of -1 means no timeout; both timeouts start at this value unless a subclass
     * changes them.
     */
    private static final long SEM_TIMEOUT = -1L;

    static final int DEFAULT_COPIAS_NORMAL = 1;
    static final int DEFAULT_COPIAS_CONTINGENCIA = 2;

    protected static final String TIPO_DOCUMENTO_PRINCIPAL = "Principal";
    protected static final String TIPO_DOCUMENTO_ADICIONAL = "Doc. Auxiliar";

    protected Enfileirador enfileiradorUpdater;

    protected Impressora impressoraNormal;
    protected String bandejaNormal;
    protected int copiasNormal;
    @SuppressWarnings("WeakerAccess")
    protected long timeoutNormal = SEM_TIMEOUT;

    protected Impressora impressoraContingencia;
    protected String bandejaContingencia;
    protected int copiasContingencia;
    @SuppressWarnings("WeakerAccess")
    protected long timeoutContingencia = SEM_TIMEOUT;

    @SuppressWarnings("WeakerAccess")
    protected boolean deveImprimirDocumentosAdicionais = true;

    /**
     * Quando habilitado, envia para a impressora somente um
     * documento contendo todos os documentos auxiliares.
     */
    protected boolean imprimirEmDocumentosUnico = false;

    /**
     * Indica se deve ou não pausar a thread entre a impressão de duas
     * mensagens-eletronicas
     */
    @SuppressWarnings("WeakerAccess")
    protected boolean mustPauseBetweenConsumption = false;

    /**
     * O quanto a Thread de impressão deve esperar do início da impressão de uma
     * NFe até a impressão da outra NFe.
     */
    protected long minTimeBetweenConsumption = 0;

    // necessário para verificar se a impressão de um determinado
    // Xml deve ser marcado como impresso ou não
    protected boolean isJPAIniciado;

    /**
     * Indica se é o serviço de impressão do motor de impressão.
     */
    protected boolean isMotorImpressao;

    /**
     * Flag que representa se o serviço de impressão deve, ou não, enfileirar a atualização do status de impressão.
     */
    protected boolean atualizarStatusImpressao;

    /**
     * Configurações que definem os parâmetros de impressão.
     */
    protected ConfigImpressao config;

    /**
     * Definições de parâmetros da impressão.
     *
     * @param config                   ConfigImpressao
     * @param isJPAIniciado            boolean
     * @param isServicoImpressaoMotor  boolean
     */
    public ServicoImpressao(ConfigImpressao config, boolean isJPAIniciado, boolean isServicoImpressaoMotor) {
        // atualizarStatusImpressao is read once here, so later changes to config are not picked
        // up.
        this.isJPAIniciado = isJPAIniciado;
        this.isMotorImpressao = isServicoImpressaoMotor;
        this.config = config;
        this.atualizarStatusImpressao = config.isAtualizarStatusImpressao();
    }

    protected void iniciarEnfileirador(ConfigImpressao config) {
        // Peripheral installs send status updates to the "motorcentral" destination; the queue
        // name is the same in both branches.
        if (config.isPeriferico()) {
            enfileiradorUpdater = new EnfileiradorInsistente("motorcentral", "oobj_nfe_impressao_lote_updater");
        } else {
            enfileiradorUpdater = new EnfileiradorInsistente("oobj_nfe_impressao_lote_updater");
        }
    }

    /**
     * Does nothing until the print service is initialised, and enfileiradorUpdater must have been
     * set by iniciarEnfileirador first.
     */
    protected void enfileirarStatusImpressao(EEnvelopeImpressao env, StatusImpressao status) {
        if (!config.isServicoImpressaoInicializado()) {
            return;
        }

        // Envelopes without a batch id never produce a status message, even when updates are
        // enabled.
        if (env.getIdLote() != null && atualizarStatusImpressao) {
            try {
                // Message format is idLote/statusCode/model/accessKey/environment, e.g.
                // "10/2/55/3519.../1"; the environment is empty when null.
                String conteudo = env.getIdLote() + "/" + status.getCodigo() + "/" + env.getChaveAcesso().getModelo() + "/" + env.getChaveAcesso().getNoMask() + "/" +
                        (env.getAmbiente() != null ? env.getAmbiente().getValueString() : "");
                LOG.debug("Conteudo da mensagem de atualizacao de status de impressao enfileirada: " + conteudo);
                // Outside the motor, and when JPA is off or the install is a bureau, only CF-e
                // status is queued, routed by the issuer CNPJ; other models are dropped silently.
                if (isMotorImpressao || (isJPAIniciado && !ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.IS_BUREAU))) {
                    enfileiradorUpdater.enfileirar(conteudo);
                } else {
                    if (env.getChaveAcesso().getModelo().isCfe()) {
                        Map<String, Object> props = new HashMap<>();
                        props.put("unidade", env.getChaveAcesso().getCnpjEmitente().getNoMask());
                        enfileiradorUpdater.enfileirar(conteudo, props);
                    }
                }
            } catch (EnfileiramentoException e) {
                LOG.error(e.getMessage(), e);
            }
        } else {
            LOG.info("Nao sera enfileirado para atualizacao de status de Impressao Solicitada para Impresso conforme configuracao no config-motor.xml");
        }
    }

    /**
     * Reprints are always limited to one copy, even when the configuration asks for 0 or more.
     */
    protected int definirQuantidadeCopias(EEnvelopeImpressao env, int copias) {
        String msg = "Configuração especificou " + copias + " cópia(s)"
                + (copias == 0 ? ", portanto não será enviado nenhum documento para impressão!" : "!");
        LOG.info(msg);

        if (env.isReimpressao()) {
            LOG.debug("É reimpressão, será limitado a apenas 1 cópia!");
            return 1;
        }
        return copias;
    }

    @Override
    public void processar(EEnvelopeImpressaoComCartaCorrecao env, boolean imprimirNfe) throws ImpressaoException, BoletoComDadosInvalidosException {
        // Only the CC-e spooler overrides this; the other services reject CC-e envelopes.
        throw new NotImplementedException("Método deve ser implementado somente para impressao com CCe");
    }

}
