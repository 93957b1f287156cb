/*
 * Checks an e-mail copy request and enqueues it on "oobj_nfe_email". processar validates the
 * request against the database unless it is peripheral, then enqueues its xmlBind output. The
 * static validar method can also be called on its own. It needs at least one access key, and every
 * key must share the unit's CNPJ. When consultarDb is true, it also checks that each key's
 * document exists and that its current lot is authorized.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEmailCopiaMEProcessavel;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

public class RecepcaoEmailCopiaHelper {

    /**
     * Built once per helper and reused for every message it processes.
     */
    private Enfileirador fila;

    public RecepcaoEmailCopiaHelper() throws RecepcaoException {
        this.fila = new EnfileiradorInsistente("oobj_nfe_email");
    }

    public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException {
        EEnvelopeEmailCopia email = (EEnvelopeEmailCopia) msg;

        // Peripheral envelopes skip validar entirely, including the database lookups. All other
        // envelopes get the full check with consultarDb set to true.
        if (!email.isPeriferico())
            validar(email, true);

        try {
            fila.enfileirar(email.xmlBind());
        } catch (EnfileiramentoException e) {
            throw new RecepcaoException(e);
        } catch (RuntimeException e) {
            throw new RecepcaoException(e);
        }
    }

    /**
     * Throws on the first failed rule. With consultarDb false, only the key count and the CNPJ
     * match are checked.
     */
    public static void validar(EEnvelopeEmailCopia email, boolean consultarDb) throws ValidacaoException {
        EEmailCopiaMEProcessavel ecopia = email.getEmailCopia();
        TIPO_AMBIENTE amb = ecopia.getAmbiente();
        UCpfCnpj cnpjChave = ecopia.getUnidade();

        // A null or empty key array is rejected before any key is examined.
        if (ecopia.getChavesAcesso() == null || ecopia.getChavesAcesso().length == 0) {
            throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                "Deve ser informada ao menos uma chave de acesso");
        }

        for (ChaveAcesso chaveAcesso : ecopia.getChavesAcesso()) {
            // Each key's emitter CNPJ must equal the unit's. For keys with CNPJs A, A and B under
            // unit A, the third key throws, and the first two have already been looked up when
            // consultarDb is true.
            if (!chaveAcesso.getCnpjEmitente().equals(cnpjChave)) {
                throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
                    "Num mesmo arquivo de envio de e-mail nao podem haver chaves de acesso de CNPJs diferentes");
            }

            if (consultarDb) {
                try {
                    // Runs only after the key passes the CNPJ check, so a mismatched key never
                    // reaches the database.
                    EMensagemEletronicaPojo eme = NLoteME.getInstance().consultarME(chaveAcesso, amb);
                    ELoteMensagemEletronicaPojo.STATUS_ME status = eme.getLoteMeVigente().getStatus();
                    // Any status other than authorized rejects the whole message, not just this
                    // key.
                    if (!status.isStatusAutorizada()) {
                        throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
                            String.format("%s '%s' não foi autorizada (encontra-se com status %s) e não pode ser encaminhada por e-mail",
                                eme.getModelo().getDescricao(), eme.getChaveAcessoString(), status.getDescricao()));
                    }
                } catch (NaoEncontradoException e) {
                    // A key that is not found becomes a validation failure naming the key's model,
                    // the unmasked key and the environment.
                    throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
                        String.format("%s '%s' não existe no ambiente de '%s' para que seja enviado o e-mail.",
                            chaveAcesso.getModelo().getDescricao(), chaveAcesso.getNoMask(), amb.getTexto()));
                }
            }
        }
    }

}
