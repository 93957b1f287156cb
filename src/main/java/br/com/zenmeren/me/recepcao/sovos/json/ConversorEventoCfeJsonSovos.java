/*
 * Turns a Sovos JSON CF-e cancellation into a CF-e cancellation file, then lets
 * ConversorCFeSatCanc build the SAT envelope from it. The access key is read from the JSON,
 * stripped of a leading "cfe" in any case and checked. The file is then built with a fixed PDV id.
 * Any failure during conversion surfaces as a ConversaoException with the TXT Oobj conversion
 * rejection message.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sat.ConversorCFeSatCanc;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.recepcao.sovos.json.dto.cancelamento.JsonSovosCancelamentoDTO;
import br.com.zenmeren.mensagem.MensagemBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConversorEventoCfeJsonSovos extends ConversorCFeSatCanc {

    private static final Logger LOG = Logger.getLogger(ConversorEventoCfeJsonSovos.class);

    /**
     * Eagerly built shared instance. getInstance returns it whatever xconv is passed.
     */
    private static final ConversorEventoCfeJsonSovos INSTANCE = new ConversorEventoCfeJsonSovos();

    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

    /**
     * Used for both tree parsing and DTO binding in converterJsonSovosEmXmlCancelamento.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public ConversorEventoCfeJsonSovos() {
        this(ReconhecedorJsonSovos.newReconhecedorCfeEvento());
    }

    public ConversorEventoCfeJsonSovos(final ReconhecedorMensagemCrua reconhecedor) {
        reconhecedorMensagemCrua = reconhecedor;
    }

    public static ConversorEventoCfeJsonSovos getInstance(final Element xconv) {
        return INSTANCE;
    }

    public String getPadraoEntradaDefault() {
        return "nfce-json-sovos-canc-.+\\.txt";
    }

    public String identificarOriginador(final EMensagemCrua msg) {
        return JsonSovosUtil.identificarOriginadorCancelamento(msg);
    }

    public boolean reconhece(final EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    protected boolean isTiposAceitos(final EMensagemCrua msg, final String xml) {
        // The xml argument is ignored, and acceptance depends only on the recognizer.
        return reconhece(msg);
    }

    @Override
    protected EEnvelopeSat converterParaEnvelope(final String eventoTxtSovos) throws ConversaoException {
        String xmlCFeCanc = converterJsonSovosEmXmlCancelamento(eventoTxtSovos);
        // The parent receives the generated cancellation file instead of the raw JSON.
        return super.converterParaEnvelope(xmlCFeCanc);
    }

    public String converterJsonSovosEmXmlCancelamento(final String eventoJsonSovos) throws ConversaoException {
        try {
            LOG.info("Início conversão Layout Evento JSON Sovos para XML Oobj:\n" + eventoJsonSovos);

            // The content is parsed to a tree and re-serialized before being bound to the DTO.
            final String cancelamentoString = mapper.readTree(eventoJsonSovos).toString();
            final JsonSovosCancelamentoDTO conteudoCanc = mapper.readValue(cancelamentoString, JsonSovosCancelamentoDTO.class);

            String chave = conteudoCanc.getChaveAcesso();
            // The case-insensitive check strips "CFe", "cfe" or "CFE". For example, "CFe" followed
            // by the key digits leaves just the digits.
            if (chave.toLowerCase().startsWith("cfe")) {
                chave = chave.substring(3);
            }

            IChaveAcesso chaveAcesso = IChaveAcessoFactory.createChaveAcessoValida(chave);
            if (chaveAcesso == null) {
                // A null result means the key failed validation. This exception, like a null key
                // or a JSON error, is caught below and rewrapped with the rejection message.
                throw new ConversaoException(null);
            }

            // pdv_id fixo em 001
            String pdvId = "001";

            return SovosUtil.construirArquivoCancelamentoCFe(chaveAcesso.getNoMask(), pdvId);
        } catch (final Exception e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
        }
    }
}
