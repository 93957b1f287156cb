/*
 * Stores DFe numbering in two local tables: a per-order cache that records the number already
 * handed to an order, and a main sequence table keyed by CNPJ, series, model and environment.
 * getProximoNumero first looks for the order's cache entry, using the order id without its last 6
 * characters, so a repeated order gets the same number back. Otherwise it reads the next number
 * from the main table and records it against the order. In incremental contingency mode it skips
 * the cache and instead throws VendaDuplicadaException if the contingency repository already holds
 * the order. The class also offers single-record create, update and delete, a bulk replace of both
 * tables, and removal of cache entries older than the configured expiry.
 */
package br.com.zenmeren.me.orderprocessor.dfesequence;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.repository.ContingenciaIncrementalRepository;
import br.com.zenmeren.localdatabase.repository.DFeSequenceCacheRepository;
import br.com.zenmeren.localdatabase.repository.DFeSequenceRepository;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceCacheModel;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.recepcao.exception.VendaDuplicadaException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class DatabaseDFeSequenceCacheProvider extends AbstractDFeSequenceCacheProvider {

    private static final Logger LOG = Logger.getLogger(DatabaseDFeSequenceCacheProvider.class);

    /**
     * The number of characters cut from the end of an order id before cache lookups and deletes.
     */
    private static final int QTD_DIGITOS_DATA_ORDER_ID = 6;
    /**
     * Created lazily; the argument of the first getInstance call decides whether the cleanup timer
     * starts, and later arguments are ignored.
     */
    private static DatabaseDFeSequenceCacheProvider instance = null;
    private DFeSequenceRepository dfeSequenceRepository;
    private DFeSequenceCacheRepository dfeSequenceCacheRepository;
    private ContingenciaIncrementalRepository contingenciaIncrementalRepository;

    private DatabaseDFeSequenceCacheProvider(boolean inicializarLimpeza) {
        super(inicializarLimpeza);
        dfeSequenceRepository = DFeSequenceRepository.getInstance();
        dfeSequenceCacheRepository = DFeSequenceCacheRepository.getInstance();
        contingenciaIncrementalRepository = ContingenciaIncrementalRepository.getInstance();
    }

    public static DatabaseDFeSequenceCacheProvider getInstance(boolean inicializarLimpeza) {
        if (instance == null) {
            instance = new DatabaseDFeSequenceCacheProvider(inicializarLimpeza);
        }
        return instance;
    }

    @Override
    public SerieNumeroHolder getProximoNumero(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, boolean acionadoContingenciaIncremental) throws NFeConversionException {

        try {
            // Lookups use the truncated id, but the cache model built below stores the full
            // orderId.
            String orderIdTruncado = truncarDataDoOrderId(orderId);

            // Can throw VendaDuplicadaException, or return null when a new number must be used.
            DFeSequenceCacheModel seqCache = getSeqCacheAnterior(cnpj, modelo, tipoAmbiente, orderIdTruncado, acionadoContingenciaIncremental);

            if (seqCache == null) {

                // Here cnpj, modelo and tipoAmbiente must be non-null; a NullPointerException ends
                // up wrapped at the generic catch.
                DFeSequenceModel seq = dfeSequenceRepository.getNext(cnpj.getNoMask(), serie, modelo.getCodigoModeloAsInteger(), tipoAmbiente.getValue());

                if (seq == null) {
                    return null;
                }

                Integer proxNumero = seq.getProximoNumero();
                String auxCnpj = cnpj.getNoMask();
                Integer auxModelo = modelo.getCodigoModeloAsInteger();
                Integer auxTipoAmbiente = tipoAmbiente.getValue();

                seqCache = new DFeSequenceCacheModel(proxNumero, orderId, serie, auxModelo, auxCnpj, auxTipoAmbiente);

                // Recording the number against this order lets a later call for the same order,
                // with the same CNPJ, model and environment, return it again.
                dfeSequenceCacheRepository.createWithRetry(seqCache);

                Integer proximoNumero = seq.getProximoNumero();
                return new SerieNumeroHolder(serie, proximoNumero);
            } else {
                // The stored series is returned, because the cache lookup does not filter by
                // series.
                return new SerieNumeroHolder(seqCache.getSerie(), seqCache.getNumeroRetornado());
            }

        } catch (VendaDuplicadaException e) {
            // Rethrown as is, so it is not wrapped in the generic NFeConversionException below.
            throw e;
        } catch (Exception ex) {
            // Any other failure, SQL or runtime, becomes an NFeConversionException with the
            // original as cause.
            throw new NFeConversionException("Ocorreu um erro ao buscar DFe Sequence no banco local para obter pr&oacute;ximo n&uacute;mero", ex);
        }
    }

    /**
     * Resgata a sequencia utilizada anteriormente pela venda se necessario e possivel.
     */
    private DFeSequenceCacheModel getSeqCacheAnterior(UCpfCnpj cnpj, MODELO_ME modelo, TIPO_AMBIENTE tipoAmbiente, String orderIdTruncado, boolean acionadoContingenciaIncremental) throws SQLException {
        // Stays null when the flag is set or in contingency mode, which sends the caller to the
        // main table for a new number.
        DFeSequenceCacheModel seqCache = null;

        LOG.info(String.format("Verificando se existe registro em cache para o ID: %s", orderIdTruncado));

        // The flag defaults to false; when true, previous results for an order are never reused.
        if (MEConfig.getInstance().getBoolean(MOTOR_KEYS.NAO_OBTER_RESULTADO_DE_OPERACAO_ANTERIOR_MC_DONALDS_SOCKET, false)) {

            LOG.info("NAO_OBTER_RESULTADO_DE_OPERACAO_ANTERIOR_MC_DONALDS_SOCKET setado como true, irei utilizar uma nova numeracao e não vou buscar numeracao anterior no banco local.");

        } else if (acionadoContingenciaIncremental) {

            // The id is checked with every ":" replaced by "-", so "AB:CD" is queried as "AB-CD".
            if (contingenciaIncrementalRepository.existeProcessamentoAnteriorContingencia(orderIdTruncado.replace(":", "-"))) {
                throw new VendaDuplicadaException("Uma venda com esse ID ja foi processada anteriormente em contingencia. Tentarei devolver a mesma reposta. ID da venda: " + orderIdTruncado);
            } else {
                LOG.info("Lote responsavel por ativar a contingencia incremental, irei utilizar uma nova numeração.");
            }
        } else {
            // The series is not part of this key, so an entry from any series can match.
            seqCache = dfeSequenceCacheRepository.find(orderIdTruncado, cnpj.getNoMask(), modelo.getCodigoModeloAsInteger(), tipoAmbiente.getValue());
        }
        return seqCache;
    }

    @Override
    public void reinicializa(List<DFeSequenceModel> listaDFeSequence, List<DFeSequenceCacheModel> listaDFeSequenceCache) throws NFeConversionException {
        try {
            // Errors are logged and rethrown to the caller. Because
            // the cache table is done first, a failure in the sequence table can leave the two
            // tables out of step.
            dfeSequenceCacheRepository.reinicializa(listaDFeSequenceCache);
            dfeSequenceRepository.reinicializa(listaDFeSequence);
        } catch (Exception ex) {
            LOG.error("Ocorreu um erro ao atualizar chaves de DFe Sequence no banco local", ex);
            throw new NFeConversionException("Ocorreu um erro ao atualizar chaves de DFe Sequence no banco local", ex);
        }
    }

    @Override
    public List<DFeSequenceModel> allDFeSequence() throws NFeConversionException {
        try {
            return dfeSequenceRepository.getAll();
        } catch (Exception ex) {
            LOG.error("Ocorreu um erro ao obter chaves de DFe Sequence Cache do banco local", ex);
            throw new NFeConversionException("Ocorreu um erro ao obter chaves de DFe Sequence Cache do banco de dados local", ex);
        }
    }

    @Override
    public List<DFeSequenceCacheModel> allDFeSequenceCache() throws NFeConversionException {
        try {
            return dfeSequenceCacheRepository.getAll();
        } catch (Exception ex) {
            LOG.error("Ocorreu um erro ao obter chaves de DFe Sequence Cache do banco local", ex);
            throw new NFeConversionException("Ocorreu um erro ao obter chaves de DFe Sequence Cache do banco de dados local", ex);
        }
    }

    /**
     * The stored order id is truncated the same way as in find, so the delete addresses entries
     * saved with the full id. SQLException propagates unwrapped.
     */
    public void deleteRegistroDFeSequenceCache(DFeSequenceCacheModel dfeSequenceCacheModel) throws SQLException {

        String orderIdTruncado = truncarDataDoOrderId(dfeSequenceCacheModel.getOrderId());
        String cnpj = dfeSequenceCacheModel.getCnpj();
        Integer modelo = dfeSequenceCacheModel.getModelo();
        Integer serie = dfeSequenceCacheModel.getSerie();
        Integer tipoAmbiente = dfeSequenceCacheModel.getTipoAmbiente();

        dfeSequenceCacheRepository.delete(orderIdTruncado, cnpj, modelo, serie, tipoAmbiente);
    }

    @Override
    protected void limparChavesAntigas() {
        try {
            // Runs on the timer thread. Errors are only logged, because an uncaught exception
            // would end the Timer thread and stop all later cleanups.
            DFeSequenceCacheRepository.getInstance().deleteWhereDataBefore(getDataLimite());
        } catch (Exception ex) {
            LOG.error("Ocorreu um erro ao limpar chaves de DFe Sequence Cache antigas do banco local", ex);
        }
    }

    @Override
    protected void inserirNovoRegistro(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente, Integer numeroJaRetornado, Integer proximoNumero) throws NFeConversionException {

        try {
            String auxCnpj = (cnpj == null ? null : cnpj.getNoMask());
            Integer auxModelo = (modelo == null ? null : modelo.getCodigoModeloAsInteger());
            Integer auxTipoAmbiente = (tipoAmbiente == null ? null : tipoAmbiente.getValue());

            dfeSequenceCacheRepository.createWithRetry(
                    new DFeSequenceCacheModel(numeroJaRetornado, orderId, serie, auxModelo, auxCnpj, auxTipoAmbiente));
            dfeSequenceRepository.create(new DFeSequenceModel(proximoNumero, serie, auxModelo, auxCnpj, auxTipoAmbiente));

        } catch (Exception ex) {
            LOG.error("Ocorreu um erro ao obter chaves de DFe Sequence Cache do banco local", ex);
            throw new NFeConversionException("Ocorreu um erro ao obter chaves de DFe Sequence Cache do banco de dados local", ex);
        }
    }

    @Override
    public void inserirNovoRegistro(DFeSequenceModel dfeSequence) throws NFeConversionException {
        try {
            // A duplicate key is rejected with an NFeConversionException thrown inside the try.
            // The catch handles only SQLException, so this exception reaches the caller directly.
            if (dfeSequenceRepository.exists(dfeSequence.getCnpj(), dfeSequence.getSerie(), dfeSequence.getModelo(), dfeSequence.getTipoAmbiente())) {
                throw new NFeConversionException("Este registro de DFe Sequence não pode ser adicionado porque já existe");
            } else {
                LOG.info("Criando novo registro de DFe Sequence...");
                dfeSequenceRepository.create(dfeSequence);
            }
        } catch (SQLException ex) {
            throw new NFeConversionException("Ocorreu um erro ao atualizar registro de Sequence", ex);
        }
    }

    @Override
    public void atualizarRegistro(DFeSequenceModel dfeSequenceFrom, DFeSequenceModel dfeSequenceTo) throws NFeConversionException {
        try {
            LOG.info("Atualizando registro de DFe Sequence...");
            // Errors other than SQLException are not caught here and propagate as they are.
            dfeSequenceRepository.update(dfeSequenceFrom, dfeSequenceTo);
        } catch (SQLException ex) {
            throw new NFeConversionException("Ocorreu um erro ao atualizar registro de Sequence", ex);
        }
    }

    @Override
    public void excluirRegistro(DFeSequenceModel dfeSequence) throws NFeConversionException {
        try {
            LOG.info("Excluindo registro de DFe Sequence, se existir...");
            // Unlike atualizarRegistro, any exception here, not only SQLException, is wrapped.
            dfeSequenceRepository.delete(
                    dfeSequence.getCnpj(),
                    dfeSequence.getModelo(),
                    dfeSequence.getSerie(),
                    dfeSequence.getTipoAmbiente());
        } catch (Exception ex) {
            throw new NFeConversionException("Ocorreu um erro ao excluir registro de Sequence", ex);
        }
    }

    /**
     * Remove os 6 ultimos digitos (data) do order id, se ele for maior que isso
     */
    private String truncarDataDoOrderId(String orderId) {
        // Example: "ABCDEF123456" (12 characters) becomes "ABCDEF", while an id of 6 or fewer
        // characters is returned unchanged. A null orderId throws NullPointerException.
        String orderIdTruncado;
        int len = orderId.length();
        if (len > QTD_DIGITOS_DATA_ORDER_ID) {
            orderIdTruncado = orderId.substring(0, (len - QTD_DIGITOS_DATA_ORDER_ID));
        } else {
            orderIdTruncado = orderId;
        }
        return orderIdTruncado;
    }
}
