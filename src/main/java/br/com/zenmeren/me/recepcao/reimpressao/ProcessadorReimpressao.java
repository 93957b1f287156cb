/*
 * Reprints stored electronic documents named by the access keys of a reprint request. processar
 * walks the keys in order, builds a model-specific reprint object for each one and prints it on
 * the printer chosen for that key. All of these objects share the one print queue opened in the
 * constructor. processarLote instead loads each key's document and keeps those whose current lot
 * allows reprint. It updates and saves their status, attaches any Pix data, and hands the whole
 * list to a distributor with routing selectors. In the batch path, a missing document, a failed
 * save or a failed enqueue is logged and the run goes on.
 */
package br.com.zenmeren.me.recepcao.reimpressao;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.EReimpressaoUtil;
import br.com.zenmeren.me.impressao.distribuicao.AbstractDistribuidorImpressao;
import br.com.zenmeren.me.impressao.distribuicao.MetadadosMeDistribuidorImpressao;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoCFe;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoCTe;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoCTeOS;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoDFe;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoMDFe;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoNFCe;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoNFSe;
import br.com.zenmeren.me.recepcao.reimpressao.modelo.ReimpressaoNFe;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.utils.core.exceptions.BaseException;

/**
 * Processador que encapsula a logica de reimpressao.
 *
 */
public final class ProcessadorReimpressao {

    private static final Logger LOG = Logger.getLogger(ProcessadorReimpressao.class);

    private EReimpressaoUtil util = new EReimpressaoUtil();
    private Enfileirador filaImpressao;
    private EReimpressao reimpressao;

    /**
     * The queue is looked up once here and passed to every reprint object built later. If that
     * lookup throws EnfileiramentoException, no processor is created.
     */
    public ProcessadorReimpressao(EReimpressao reimpressao) throws EnfileiramentoException {
        super();
        filaImpressao = FilaFactory.getInstance().getEnfileirador("oobj_nfe_impressao");
        this.reimpressao = reimpressao;
    }

    public void processar() {
        // Nothing is caught in this loop, so a model without a reprint class stops the keys that
        // follow it.
        for (ChaveAcesso daVez : reimpressao.getChaves()) {
            String impressora = util.determinarImpressoraDaChaveDeAcesso(reimpressao, daVez);
            processarPorModelo(daVez, impressora);
        }
    }

    private void processarPorModelo(IChaveAcesso chAcesso, String impressora) {
        LOG.info(String.format("Imprimindo a(o) %s %s na impressora %s", chAcesso.getModelo(), chAcesso.getNoMask(),
                impressora));
        ReimpressaoDFe reimpressaoDFe = getReimpressaoDFeDoModelo(chAcesso, impressora);
        reimpressaoDFe.imprimir();
    }

    private ReimpressaoDFe getReimpressaoDFeDoModelo(IChaveAcesso chAcesso, String impressora) {
        // Each supported model maps to its own reprint class, all built with the same queue,
        // printer and key. Any other model throws NotImplementedException.
        switch (chAcesso.getModelo()) {
            case NFE:
                return new ReimpressaoNFe(filaImpressao, impressora, chAcesso);
            case CTE:
                return new ReimpressaoCTe(filaImpressao, impressora, chAcesso);
            case NFCE:
                return new ReimpressaoNFCe(filaImpressao, impressora, chAcesso);
            case CTE_OS:
                return new ReimpressaoCTeOS(filaImpressao, impressora, chAcesso);
            case MDFE:
                return new ReimpressaoMDFe(filaImpressao, impressora, chAcesso);
            case SAT_CFE:
                return new ReimpressaoCFe(filaImpressao, impressora, chAcesso);
            case NFSE:
                return new ReimpressaoNFSe(filaImpressao, impressora, chAcesso);
            default:
                throw new NotImplementedException("Reimpressao nao implementada para modelo: " + chAcesso.getModelo());
        }

    }

    public void processarLote() {
        List<EMensagemEletronicaPojo> meList = new ArrayList<EMensagemEletronicaPojo>();
        for (ChaveAcesso daVez : reimpressao.getChaves()) {
            try {
                // A key with no stored document is only logged by the catch below, and the loop
                // moves on to the next key.
                EMensagemEletronicaPojo eme = NLoteME.getInstance().consultarME(daVez, null);
                eme.ligarAoXml(true);
                eme.setAverbacoes(null);

                // Only documents whose current lot allows reprint are distributed and have their
                // status updated. The others are still loaded but left out of the list.
                if (statusDFePermiteImpressao(eme)) {
                    meList.add(eme);

                    atualizarStatusLote(eme);
                }
                // Pix data is set after the save in atualizarStatusLote. Because meList holds the
                // same object, the distributed document carries it, but it was not present when
                // that save ran.
                if (reimpressao.getDadosPix().containsKey(daVez)) {
                    eme.setDadosPix(reimpressao.getDadosPix().get(daVez));
                }

            } catch (NaoEncontradoException e) {
                LOG.error("DFe nao encontrado na base de dados Oobj: " + daVez.getNoMask());
            }
        }

        // This runs even when no document passed the reprint check, so an empty list reaches the
        // distributor.
        distribuirMensagemImpressaoEmLote(reimpressao, meList);

    }

    private boolean statusDFePermiteImpressao(EMensagemEletronicaPojo eme) {
        return NLoteME.getInstance().permiteReimpressao(eme.getLoteMeVigente());
    }

    private void atualizarStatusLote(EMensagemEletronicaPojo eme) {
        LOG.debug("Atualizando o status do DF-e " + eme.getChaveAcessoString());
        // In bureau mode the lot status is not moved to the print-request state, but the document
        // is still saved below.
        if (!ConfigFactoryDelegate.getInstance().getBoolean(MEConfig.ME_KEYS.IS_BUREAU)) {
            eme.getLoteMeVigente().atualizarStatusOnSolicitacaoImpressao();
        }
        try {
            NLoteME.getInstance().alterar(eme, true);
        } catch (BaseException | ValidacaoException e1) {
            LOG.error("Erro ao atualizar status do documento " + eme.getChaveAcessoString());
        }

    }

    private void distribuirMensagemImpressaoEmLote(EReimpressao reimpressao, List<EMensagemEletronicaPojo> meList) {
        AbstractDistribuidorImpressao distribuidor = new MetadadosMeDistribuidorImpressao(null);
        try {
            // All documents go to the request's default printer, not the per-key printer that
            // processar resolves.
            distribuidor.distribuir(meList, reimpressao.getImpressoraPadrao(),configurarSelectorImpressaoEmLote(reimpressao));
        } catch (EnfileiramentoException e) {
            LOG.error("Erro ao enfileirar", e);
        } catch (BindingException e) {
            LOG.error("Erro ao realizar bind da mensagem", e);
        }
    }

    private Map<String, String> configurarSelectorImpressaoEmLote(EReimpressao reimpressao) {
        Map<String,String> selectors = new HashMap<>();
        // The model and emitter selectors come from the first key only, so the batch is labelled
        // as if every key shared them. A request with no keys makes next() throw
        // NoSuchElementException.
        ChaveAcesso chaveAcesso = reimpressao.getChaves().iterator().next();
        
        selectors.put("impressora", reimpressao.getImpressoraPadrao());  
        selectors.put("modelo", chaveAcesso.getModelo().getCodigoModelo()); 
        selectors.put("cnpjEmit", chaveAcesso.getCnpjEmitente().getNoMask());
        // The count covers every requested key, including ones not found or not allowed to
        // reprint. For example, with 3 keys and one missing, this is still "3".
        selectors.put("qtd_documentos", String.valueOf(reimpressao.getChaves().size()));
        return selectors;
        
    }

}
