/*
 * Rejects an EEnvelopeInutilizacao whose EInutilizacao justification has fewer than 15 characters;
 * the one shared instance holds no state.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.commons.lang3.StringUtils;

public class ValidadorInternalizacaoInut implements ValidadorInternalizacao<EMensagemProcessavel> {

    private static ValidadorInternalizacaoInut instance = new ValidadorInternalizacaoInut();

    private ValidadorInternalizacaoInut() {

    }

    public static ValidadorInternalizacaoInut getInstance() {
        return instance;
    }

    @Override
    public void validar(EMensagemProcessavel emp) throws ValidacaoException {
        // The cast assumes only EEnvelopeInutilizacao messages reach this validator; any other
        // EMensagemProcessavel raises ClassCastException.
        EEnvelopeInutilizacao env = (EEnvelopeInutilizacao) emp;
        EInutilizacao einut = env.getEInut();
        // StringUtils.length counts null as 0, so a missing justification is rejected too; 14
        // characters fail and 15 pass.
        if (StringUtils.length(einut.getJustificativa()) < 15) {
            throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Justificativa deve ter no mínimo 15 caracteres.");
        }
    }
}
