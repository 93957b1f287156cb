/*
 * Rejects a raw message whose issuer document, as extracted by the injected Conversor, is not in
 * the configured branch CNPJ list. The message passes when the document is found or when it cannot
 * be extracted at all. getInstance pairs each new validator with one converter, so validar relies
 * on an instance obtained there, while the branch list is shared by all instances.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidadorInternalizacaoEmitente implements ValidadorInternalizacao<EMensagemCrua> {

    /**
     * Read once when the class is initialized and shared by every instance.
     */
    private static final List<String> CNPJS_FILIAIS = MTPConfig.getCnpjFiliais();
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidadorInternalizacaoEmitente.class);
    private Conversor conversor;

    private ValidadorInternalizacaoEmitente() {

    }

    /**
     * Each call returns a separate instance bound to the given converter, so callers do not
     * replace each other's converter.
     */
    public static ValidadorInternalizacao getInstance(Conversor conversor) {
        ValidadorInternalizacaoEmitente instancia = new ValidadorInternalizacaoEmitente();
        instancia.conversor = conversor;
        return instancia;
    }

    @Override
    public void validar(EMensagemCrua emp) throws ValidacaoException {
        String cnpjOuCpfEmit = conversor.identificarOriginador(emp);
        // A blank or null result is not a rejection: the message passes with only a warning.
        if (StringUtils.isBlank(cnpjOuCpfEmit)) {
            LOGGER.warn("Nao foi possivel identificar o CNPJ/CPF do emitente pelo conversor {}", conversor);
            return;
        }
        // The match is exact String equality against the list entries, so a formatted and an
        // unformatted document do not match.
        if (CNPJS_FILIAIS.contains(cnpjOuCpfEmit)) {
            LOGGER.debug("CNPJ/CPF: '{}' do emitente identificado pelo conversor {}", cnpjOuCpfEmit, conversor);
            return;
        }
        throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
                String.format("Nao existem configuracoes para o CNPJ/CPF '%s'. Configure-o antes de enviar arquivos.",
                        cnpjOuCpfEmit));
    }

}
