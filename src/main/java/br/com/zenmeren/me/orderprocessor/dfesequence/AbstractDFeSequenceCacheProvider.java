/*
 * Works out the next DFe number and series for an order. It first asks the subclass's local
 * lookup, getProximoNumero. On a miss, it either asks the central service for the last number
 * issued and adds one, or it uses 1: for SAT CF-e, and when the caller turns off the service
 * lookup. A number taken from the service is passed to inserirNovoRegistro so later calls can find
 * it locally. Subclasses own the storage and this class owns the fallback order. A daemon timer
 * started by the constructor calls limparChavesAntigas, which subclasses implement with
 * getDataLimite as the cutoff.
 */
package br.com.zenmeren.me.orderprocessor.dfesequence;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.controle.FachadaServicosCentral;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Classe abstrata que implementa uma estrategia basica de persistencia e reposta do proximo numero do DFe
 */
public abstract class AbstractDFeSequenceCacheProvider implements IDFeSequenceProvider {

    private static final Logger LOG = Logger.getLogger(AbstractDFeSequenceCacheProvider.class);
    private static final String TIME_TASK_NAME = "CLEAR_SEQUENCE_CACHE";
    /**
     * 20 minutes
     */
    private static final long INTERVALO_EXEC_LIMPEZA_MS = 20 * 60 * 1000;
    /**
     * The first cleanup runs 5 seconds after construction.
     */
    private static final long DELAY_EXEC_LIMPEZA_MS = 5000;
    /**
     * Used when nothing is stored locally and the central service is not consulted.
     */
    private static final int NUMERO_INICIAL_DEFAULT = 1;

    /**
     * Read once at construction; cached records older than now minus this many hours count as
     * expired.
     */
    private final int horasExpiracao;

    /**
     * Passing false means this instance creates no cleanup timer.
     */
    protected AbstractDFeSequenceCacheProvider(boolean inicializarLimpeza) {

        horasExpiracao = MTPConfig.getInstancePadrao().
                getInt(MEConfig.ME_KEYS.TEMPO_EXPIRACAO_CACHE_PEDIDOS_NFCE);

        if (inicializarLimpeza) {
            inicialializarTaskDeLimpeza();
            LOG.info("Limpeza de cache de sequences configurada para 20 minutos, "
                    + "serao removidas apos " + horasExpiracao + " hora(s)");
        }
    }

    /**
     * Retorna data limite onde registros incluidos antes da <b>data limite </b> serao removidos.
     */
    protected Date getDataLimite() {

        Calendar limit = Calendar.getInstance();
        // Subtracting hours lets Calendar roll back across days: with 2 hours at 01:00 the limit
        // is 23:00 of the previous day.
        limit.add(Calendar.HOUR_OF_DAY, -1 * horasExpiracao);
        return limit.getTime();
    }

    /**
     * Each call creates a new Timer with its own thread.
     */
    private void inicialializarTaskDeLimpeza() {

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LOG.info("Limpando cache de sequences expirados");
                limparChavesAntigas();
            }
        };

        // The second argument makes the timer thread a daemon, so it does not keep the JVM
        // running.
        Timer timer = new Timer(TIME_TASK_NAME, true);
        // Timer.schedule uses fixed delay: each run starts 1,200,000 ms after the previous one was
        // scheduled, adjusted if a run is late.
        timer.schedule(task, DELAY_EXEC_LIMPEZA_MS, INTERVALO_EXEC_LIMPEZA_MS);
    }

    /**
     * The interface entry point always allows the central service lookup.
     */
    @Override
    public DFeSequenceModel next(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, boolean acionadoContingenciaIncremental) throws NFeConversionException {
        return next(orderId, cnpj, modelo, serie, tipoAmbiente, true, acionadoContingenciaIncremental);
    }

    /**
     * Precedence: a local value wins, then 1 for SAT CF-e, then the service's last number plus
     * one, then 1 when consultarBus is false. Null cnpj, modelo or tipoAmbiente are tolerated here
     * when the returned model is built.
     */
    public DFeSequenceModel next(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, boolean consultarBus, boolean acionadoContingenciaIncremental) throws NFeConversionException {

        SerieNumeroHolder serieNumeroEmCache = getProximoNumero(orderId, cnpj, modelo, serie, tipoAmbiente, acionadoContingenciaIncremental);

        Integer auxModelo = (modelo == null ? null : modelo.getCodigoModeloAsInteger());
        Integer auxTipoAmbiente = (tipoAmbiente == null ? null : tipoAmbiente.getValue());
        String auxCnpj = (cnpj == null ? null : cnpj.getNoMask());

        Integer proximoNumero;
        Integer proximaSerie;
        if (serieNumeroEmCache == null) {

            proximaSerie = serie;

            // se for SAT CF-e, nao busca o numero no bus e simplesmente usa o numero inicial
            if (!deveConsultarBus(modelo)) {
                proximoNumero = NUMERO_INICIAL_DEFAULT;
                LOG.info("Nao vou consultar o bus pelo ultimo numero emitido porque o modelo eh: " + modelo + ". Dados do DFe: "
                        + "orderId '" + orderId + "', cnpj '" + cnpj + "', modelo '" + modelo + "', serie '" + serie + "', ambiente '" + tipoAmbiente);
            } else if (consultarBus) {
                LOG.info("Proximo numero nao foi encontrado no DFe Sequence para orderId '" + orderId + "', cnpj '" + cnpj + "', modelo '" + modelo + "', serie '" + serie + "', ambiente '" + tipoAmbiente + "' >>> VOU BUSCAR NO BUS PELO ULTIMO NUMERO EMITIDO para tais parametros...");
                Integer numeroRetornado = null;
                try {
                    FachadaServicosCentral fachada = FachadaServicosCentral.getInstance();
                    numeroRetornado = fachada.getUltimoNumeroEmitido(cnpj, modelo, serie, tipoAmbiente);
                } catch (FalhaComunicacaoException ex) {
                    LOG.error("Ocorreu um erro ao buscar no bus o ultimo numero emitido: " + ex.getMessage());
                    // A communication failure aborts the whole call, so no number is returned.
                    throw new NFeConversionException("Erro ao buscar no bus o ultimo numero emitido!", ex);
                }

                if (numeroRetornado == null) {
                    String msg = "Nao foi possivel carregar o proximo numero para a serie: " + serie
                            + " no DFe Sequence e no BUS com CNPJ: " + cnpj
                            + ". Preencha o campo nas configuracoes do DFe Sequence";
                    throw new NFeConversionException(msg);
                }

                // Example: if the service reports 41, this order gets 42.
                proximoNumero = numeroRetornado + 1;
                LOG.info("O numero retornado pelo bus foi '" + numeroRetornado + "', o proximo numero sera '" + proximoNumero + "'.");

                // tenta salvar localmente o numero obtido a partir do BUS: no cache, como numero retornado;
                // na tabela principal, o numero seguinte. Falhas aqui sao apenas registradas
                try {
                    // Continuing the example, the order's cache records 42 and the main table
                    // records 43. Because a failure is swallowed, the caller still receives 42
                    // even if nothing was stored.
                    inserirNovoRegistro(orderId, cnpj, modelo, serie, tipoAmbiente, proximoNumero, proximoNumero + 1);
                } catch (NFeConversionException ex) {
                    LOG.warn("Ocorreu um erro ao persistir localmente o numero retornado pelo BUS mas vou ignorar sem problemas, da proxima vez tento salvar de novo: " + ex.getMessage());
                }
            } else {
                proximoNumero = NUMERO_INICIAL_DEFAULT;
                LOG.warn(" >>> Nao foi encontrado valor no sequence para tais parametros mas nao vou consultar o BUS porque foi passado parametro 'consultarBus = false' a este metodo (isso aqui so pode acontecer em teste!)");
            }

        } else {

            // A cached entry supplies its own series, which can differ from the requested serie.
            proximoNumero = serieNumeroEmCache.numero;
            proximaSerie = serieNumeroEmCache.serie;
        }

        // The enums are stored as their numeric codes and the CNPJ without its mask.
        DFeSequenceModel ret = new DFeSequenceModel(proximoNumero, proximaSerie, auxModelo, auxCnpj, auxTipoAmbiente);

        LOG.info("DFe Sequence retornando " + ret);

        return ret;
    }

    /**
     * The constant sits on the left, so a null modelo yields true instead of throwing.
     */
    private boolean deveConsultarBus(MODELO_ME modelo) {
        return !MODELO_ME.SAT_CFE.equals(modelo);
    }

    /**
     * Returns null when no local value exists, which triggers the fallbacks in next.
     */
    protected abstract SerieNumeroHolder getProximoNumero(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, boolean acionadoContingenciaIncremental) throws NFeConversionException;

    /**
     * numeroJaRetornado is kept against the order; proximoNumero is the value the main sequence
     * should hand out next.
     */
    protected abstract void inserirNovoRegistro(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, Integer numeroJaRetornado, Integer proximoNumero) throws NFeConversionException;

    protected abstract void inserirNovoRegistro(DFeSequenceModel dfeSequence) throws NFeConversionException;

    public abstract void atualizarRegistro(DFeSequenceModel dfeSequenceFrom, DFeSequenceModel dfeSequenceTo) throws NFeConversionException;

    public abstract void excluirRegistro(DFeSequenceModel dfeSequence) throws NFeConversionException;

    /**
     * Called from the timer thread, so it can run at the same time as next.
     */
    protected abstract void limparChavesAntigas();

    /**
     * A plain mutable pair that carries a series and number from the subclass lookup back to next.
     */
    protected static class SerieNumeroHolder {

        public Integer serie;
        public Integer numero;

        public SerieNumeroHolder(Integer serie, Integer numero) {
            this.serie = serie;
            this.numero = numero;
        }
    }
}
