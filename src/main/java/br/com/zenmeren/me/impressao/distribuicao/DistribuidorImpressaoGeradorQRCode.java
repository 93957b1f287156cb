/*
 * Before distributing a batch, makes sure an NFe message carries a QR code: a missing one is
 * filled through the MotorBaseQRCodeUtil obtained from FactoryUtil, and the message is saved
 * through NLoteME. Unless forced, a message whose emission type marks prior contingency printing
 * is then not distributed again. Depending on descartarImpressao, the batch either goes on to the
 * parent's metadata-based distribution or skips printing and only has a print response enqueued,
 * with the message temporarily linked to its XML.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.MotorBaseQRCodeUtil;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.utils.core.exceptions.BaseException;

public class DistribuidorImpressaoGeradorQRCode extends MetadadosMeDistribuidorImpressao {

    private static final long serialVersionUID = -8839449717347683311L;

    private static final Logger LOG = Logger.getLogger(DistribuidorImpressaoGeradorQRCode.class);

    /**
     * When true, distribuir skips the parent's distribution and only enqueues a print response.
     */
    private boolean descartarImpressao;

    public DistribuidorImpressaoGeradorQRCode() {
        this(false);
    }

    public DistribuidorImpressaoGeradorQRCode(boolean descartarImpressao) {
        this(descartarImpressao, null);
    }

    public DistribuidorImpressaoGeradorQRCode(Element xdistimp) {
        this(false, xdistimp);
    }

    public DistribuidorImpressaoGeradorQRCode(boolean descartarImpressao, Element xdistimp) {
        super(xdistimp);
        this.descartarImpressao = descartarImpressao;
    }

    @Override
    public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar) throws EnfileiramentoException, BindingException {
        return distribuir(meta, lme, forcar, false, null, false);
    }

    @Override
    public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar, boolean reimpressao, String impressora, boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException {
        EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

        try {
            // Runs before the contingency check, so a missing QR code is generated and stored even
            // when the print is then skipped; its checked failures are rethrown wrapped in
            // EnfileiramentoException.
            prepararLoteParaDistribuicao(lme);
        } catch (BaseException | ValidacaoException | TokenNaoEncontradoException e) {
            throw new EnfileiramentoException(e);
        }


        // A message flagged as previously printed in contingency returns false unless forcar is
        // set.
        if (lme.getMensagemEletronica().getTipoEmissao().isContingenciaImpressaoPrevia()
                && !forcar) {
            LOG.debug(String.format("ME %s ja foi impressa anteriormente.", lme.getMensagemEletronica().getChaveAcessoString()));
            return false;
        }

        if (!this.descartarImpressao) {
            return super.distribuir(meta, lme, forcar, reimpressao, impressora, impressaoSolicitadaPainel);
        }

        // Preparando para enfileiramento
        boolean waslinkd = eme.isXmlLinked();
        // Links the message to its XML for the enqueue if it is not already linked; afterwards
        // only a link made by this call is undone.
        if (!waslinkd) {
            eme.ligarAoXml(true);
        }

        enfileirarRespostaImpressao(meta, eme);

        if (!waslinkd) {
            eme.ligarAoXml(false);
        }

        return true;
    }

    @SuppressWarnings("rawtypes")
    protected void prepararLoteParaDistribuicao(ELoteMensagemEletronicaPojo lme) throws BaseException, ValidacaoException, TokenNaoEncontradoException {
        if (lme.getMensagemEletronica() instanceof ENFe) {
            ENFe eNFe = (ENFe) lme.getMensagemEletronica();
            // An existing QR code is kept; otherwise it is filled in and the message is saved
            // through NLoteME with the flag true.
            if (eNFe.getQRCode() == null) {
                LOG.debug(new StringBuilder("Gerando QRCode para a NFE ").append(eNFe.getChaveAcessoString()).toString());

                FactoryUtil.getFactory().get(MotorBaseQRCodeUtil.class).preencherValorNFCe(eNFe);

                NLoteME.getInstance().alterar(eNFe, true);
            }
        }
    }


}
