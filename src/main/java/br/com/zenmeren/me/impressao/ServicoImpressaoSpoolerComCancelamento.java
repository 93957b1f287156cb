package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoSpooler;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicoImpressaoSpoolerComCancelamento extends ServicoImpressaoSpooler {

    /* LOGGER -------------------------------------------------------------------------------- */
    private static final Logger LOG = LoggerFactory.getLogger(ServicoImpressaoSpoolerComCancelamento.class);

    /* METODOS ----------------------------------------------------------------------------------- */
    /**
     * Construtor padrão
     *
     * @param config            Configuração de impressão
     * @param isJPAIniciado     Indica se o JPA já foi iniciado
     * @param isMotorImpressao  Indica se o serviço roda no motor de impressão
     */
    public ServicoImpressaoSpoolerComCancelamento(ConfigImpressao config, boolean isJPAIniciado,
                                                  boolean isMotorImpressao) {
        super(config, isJPAIniciado, isMotorImpressao);
    }

    /**
     * Processamento de impressão spool do documento cancelado
     * @param env envelope do evento de cancelamento com os dados de impressão
     */
    @Override
    public void processar(final EEnvelopeEventoCancelamentoComImpressao env)
            throws ImpressaoException, BoletoComDadosInvalidosException {
        // The cancelled DAME is built first and then handed to the spooler's shared print flow
        // together with the original print envelope.
        final JasperPrint jp = gerarJasperPrintDocumentoPrincipal(env);
        final EEnvelopeImpressao envelopeImpressao = env.getEnvelopeImpressao();
        processarImpressao (jp, envelopeImpressao);
    }

    /* PRIVATE -------------------------------------------------------------------------------- */
    /**
     * Gera a instância do JasperPrint da DAME cancelada do documento principal
     *
     * @param env
     *
     * @return JasperPrint
     *
     * @throws ImpressaoException
     */
    private JasperPrint gerarJasperPrintDocumentoPrincipal(final EEnvelopeEventoCancelamentoComImpressao env)
            throws ImpressaoException {
        JasperPrint jp = new JasperPrint();
        final EEnvelopeImpressao envelopeImpressao = env.getEnvelopeImpressao();
        final EEventoDFe evento = env.getEnvelopeEventoDFe().getEvento();
        try {
            LOG.debug(new StringBuilder("Gerando DAME Cancelada da ME: ").append(envelopeImpressao.getChaveAcesso()).append(" - ").append("inicio").toString());

            // The cancellation event's protocol number and registration time are passed on so the
            // DAME can show the document as cancelled.
            jp = this.geradorDame.gerarDAME(envelopeImpressao.getXmlMensagemEletronica(), envelopeImpressao.getVersao(),
                                            envelopeImpressao.getXmlConteudoCustomizado(), envelopeImpressao.getNProt(),
                                            envelopeImpressao.getDataProt(), envelopeImpressao.getQrCode(), envelopeImpressao.getMensagemFisco(),
                                            evento.getNProt(), evento.getDhRegEvento());
            String spoolName = null;

            if (envelopeImpressao.getChaveAcesso() != null) {

                // A spool name is derived only when an access key exists. The debug lines around
                // it print the key, or null when there is none.
                spoolName = determinarPrinterJobSpoolName(envelopeImpressao, true);
            }
            // Fallback job name used when no spool name could be derived.
            jp.setName((spoolName != null) ? spoolName : "IMPRESSAO-OOBJ -Doc. Auxiliar");

            LOG.debug(new StringBuilder("Gerando DAME Cancelada da ME: ").append(envelopeImpressao.getChaveAcesso()).append(" - ").append("fim").toString());
            return jp;
        } catch (final XmlException e) {
            throw new ImpressaoException(new StringBuilder("Erro ao gerar o DAME Cancelada: ")
                    .append(e.getMessage()).toString(),e);
        }
    }

}
