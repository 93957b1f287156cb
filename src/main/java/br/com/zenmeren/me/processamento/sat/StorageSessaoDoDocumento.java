package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.localdatabase.dto.ResultadoSat;
import br.com.zenmeren.localdatabase.repository.ResultadoSATRepository;
import br.com.zenmeren.localdatabase.repository.ResultadoVfpeRepository;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Classe para manipular o storage de respostas do SAT. As respostas do SAT e do VFP-e são salvas
 * separadamente
 *
 */
public class StorageSessaoDoDocumento {
    private static final Logger LOG = Logger.getLogger(StorageSessaoDoDocumento.class);

    // De 12 em 12 horas limpa a cache de documento
    private static final String TIME_TASK_NAME = "Limpador_Respostas_SAT";
    /**
     * The arithmetic stays in int range: 43200000 fits before widening to long.
     */
    private static final long DURACAO_12_HORAS = 12 * 60 * 60 * 1000; // 12 horas em ms

    private ResultadoSATRepository repositorio;
    private ResultadoVfpeRepository repositorioVfpe;

    public StorageSessaoDoDocumento() {
        repositorio = ResultadoSATRepository.getInstance();
        repositorioVfpe = ResultadoVfpeRepository.getInstance();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LOG.info("Limpando respostas de SAT expiradas");
                limparSessoesExpiradas();
            }
        };

        // A daemon timer does not keep the JVM alive. Each instance starts its own timer thread,
        // which is never cancelled.
        Timer timer = new Timer(TIME_TASK_NAME, true);
        // The first cleanup runs only after 12 hours, not at construction.
        timer.schedule(task, DURACAO_12_HORAS, DURACAO_12_HORAS);
        LOG.info("Limpeza de respostas de SAT configurada para 12 horas.");
    }

    /**
     * SAT responses are cleared before VFP-e responses; if the first call throws, the second does
     * not run for that cycle.
     */
    protected void limparSessoesExpiradas() {
        repositorio.deletarRespostasExpiradas();
        repositorioVfpe.deletarRespostasExpiradas();
    }

    /**
     * Obtem o resultado de operacoes anteriores da cache
     * 
     * @param idDocumento
     *            é o número da chave que faz referência à nota na cache
     * @return resultado
     */
    public ResultadoSat getResultadoDeOperacaoAnterior(String idDocumento) {
        return repositorio.get(idDocumento);
    }

    /**
     * Obtem o resultado de operacoes anteriores da cache
     * 
     * @param idDocumento
     *            é o número da chave que faz referência à nota na cache
     * @return resultado
     */
    public String getResultadoDeOperacaoVPFeAnterior(String idDocumento, String tag) {
        return repositorioVfpe.getResultadoOperacao(idDocumento, tag);
    }

    public ResultadoSat getRespostaSat(String idDocumento) {
        return repositorio.get(idDocumento);
    }

    public ResultadoSat getRespostaVPFe(String idDocumento, String tag) {
        return repositorioVfpe.get(idDocumento, tag);
    }

    /**
     * Checking first and then choosing update or insert is not atomic; two concurrent calls for a
     * new idDocumento can both insert. On update, sessao and chaveAcesso are not rewritten.
     */
    public void incluirResultadoDeOperacao(Integer sessao, String chaveAcesso, String idDocumento, String resultado) {
        if (repositorio.temRegistroDesteIdDocumento(idDocumento)) {
            repositorio.atualizarResultadoDeOperacao(idDocumento, resultado);
        }
        else {
            repositorio.inserirResultadoOperacao(sessao, chaveAcesso, idDocumento, resultado);
        }
    }

    /**
     * VFP-e records are keyed by the idDocumento and tag pair, so the same document may hold one
     * result per tag.
     */
    public void incluirResultadoDeOperacaoVPFe(Integer sessao, String idDocumento, String resultado, String tag) {
        if (repositorioVfpe.temResultadoDeOperacaoAnterior(idDocumento, tag)) {
            repositorioVfpe.atualizarResultadoDeOperacao(idDocumento, resultado, tag);
        }
        else {
            repositorioVfpe.inserirResultadoOperacao(sessao, idDocumento, resultado, tag);
        }
    }

}
