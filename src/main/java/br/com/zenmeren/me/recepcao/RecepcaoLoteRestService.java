package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.separacao.SeparadorLoteFromRestService;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Receptor de lotes vindos do RestService. Este receptor não persiste o documento, que será persistido
 * posteriormente pelo receptor bureau.
 */
public class RecepcaoLoteRestService extends ServicoLoteTemplate {

    private static final Logger LOG = Logger.getLogger(RecepcaoLoteRestService.class);

    public RecepcaoLoteRestService(SeparadorLoteFromRestService separador, Collection<Conversor> conversores) {
        super(separador, conversores);
    }

    /**
     * Overridden as a no-op so that the lot is never persisted by this receptor.
     */
    @Override
    protected void incluirLote(ELotePojo lote) throws ValidacaoException {
        LOG.debug("ignorando persistencia do documento pois este sera persistido posteriormente pelo receptor bureau");
    }
}
