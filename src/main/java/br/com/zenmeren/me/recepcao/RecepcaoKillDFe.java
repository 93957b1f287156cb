/*
 * Receives a kill request for a DFe and enqueues it on "oobj_kill_dfe". It reads the request's
 * identifier first and logs the start and the success around binding and enqueuing. Each failure
 * is logged and rethrown as a RecepcaoException whose message carries the identifier.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeKillDFeXmlBind;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecepcaoKillDFe extends ServicoTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(RecepcaoKillDFe.class);
    /**
     * Assigned once in the constructor and used by every call to processar.
     */
    private Enfileirador filaKill;

    public RecepcaoKillDFe(Element xReceptor) {
        super(xReceptor);

        this.filaKill = new EnfileiradorInsistente("oobj_kill_dfe");
    }

    @Override
    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
        EEnvelopeKillDFe kill = (EEnvelopeKillDFe) msg;
        // Read before the try so that every log line and every exception message can cite it. A
        // message that is not an EEnvelopeKillDFe fails at the cast just above.
        String identificacao = kill.getKillDFe().getIdentificacao();

        LOG.info("Iniciando recepcao do kill: {}", identificacao);

        // Binding and queueing failures are logged and reported to the caller, and the success
        // log line is skipped.
        try {
            filaKill.enfileirar(EnvelopeKillDFeXmlBind.bind(kill));
            LOG.info("Kill {} enfileirado para processamento!", identificacao);
        } catch (BindingException e) {
            // Binding failures are logged with an empty message. The exception text says
            // "processar" where the queueing case says "enfileirar", so callers can tell the two
            // failures apart.
            LOG.error("", e);
            throw new RecepcaoException("Falha ao processar mensagem 'kill' DFe: " + identificacao, e);
        } catch (EnfileiramentoException e) {
            // Logged with its own message so queue failures are easy to find in the logs.
            LOG.error("Falha ao enfileirar mensagem 'kill' DFe: ", e);
            throw new RecepcaoException("Falha ao enfileirar mensagem 'kill' DFe: " + identificacao, e);
        }
    }
}
