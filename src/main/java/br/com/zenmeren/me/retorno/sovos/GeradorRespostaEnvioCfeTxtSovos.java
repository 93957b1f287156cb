/*
 * Produces SOVOS text responses for CF-e SAT submissions. gerarResposta takes the session from the
 * file name and optionally saves the CF-e to a folder. It then chooses one of three builders:
 * exception when the message carries a validation exception, success when the SAT return has a
 * consultation key, and failure otherwise. An XML binding error falls back to the exception
 * builder. Recognition is delegated to an injected ReconhecedorMensagemCrua, which by default is
 * the SOVOS CF-e text recognizer.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sovos.ReconhecedorTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sat.GeradorRespostaSAT;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.exception.BindingException;

import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaEnvioCfeTxtSovos extends GeradorRespostaSAT {
    private static final Logger LOG = Logger.getLogger(GeradorRespostaEnvioCfeTxtSovos.class);

    /**
     * Decides which messages this generator answers, and is set once in the constructor.
     */
    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

    public GeradorRespostaEnvioCfeTxtSovos() {
        this(ReconhecedorTxtSovos.reconhecedorEnvioCfeTxtSovos());
    }

    public GeradorRespostaEnvioCfeTxtSovos(ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
        this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // The session is the last dash-separated part of the name without ".txt", for example
        // "cfe-77.txt" gives "77".
        String[] split = env.getMetaMensagem().getNome().split("-");
        String sessao = split[split.length - 1].replace(".txt", "");
        String nomeArquivoRetorno = getNomeArquivoRetorno(env);

        // Saving happens before any branching, so it also runs for messages that failed
        // validation.
        if (isSalvarEmPastaHabilitado()) {
            salvarCFeNaPasta(env);
        }

        ValidacaoException exception = env.getException();

        // When a validation exception is present, the content is never unbound.
        if (exception != null) {
            String resposta = construirRespostaException(sessao, exception);

            return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, resposta);
        } else {
            try {
                // The content must be SAT return XML, and a BindingException sends control to the
                // catch block below.
                EEnvelopeRetornoSAT retornoSat = EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());

                IChaveAcesso chaveAcesso = retornoSat.getChaveConsultaType();

                String resposta;
                // The presence of the consultation key alone decides between the success and
                // failure texts.
                if (chaveAcesso != null) {
                    resposta = construirRespostaDeSucesso(retornoSat, sessao);
                } else {
                    resposta = construirRespostaDeFalha(retornoSat, sessao);
                }

                return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, resposta);
            } catch (BindingException e) {
                // The full content is logged, and a response is still returned, with the
                // non-catalogued rejection status and the binding error's message.
                LOG.error("Falha ao gerar resposta para a mensagem do seguinte conteudo: " + env.getConteudo());

                return RetornoUtil.gerarListMensagemCrua(
                        nomeArquivoRetorno,
                        construirRespostaException(sessao, e)
                );
            }
        }
    }

    /**
     * The status comes from the ValidacaoException's Mensagem, or from the non-catalogued
     * rejection for any other exception. The text is always exception.getMessage() rather than the
     * Mensagem's description.
     */
    private String construirRespostaException(String sessao, Exception exception) {
        Mensagem mensagem = null;
        if (exception instanceof ValidacaoException) {
            mensagem = ((ValidacaoException)exception).getMensagem();
        } else {
            mensagem = MensagemBuilder.mensagemRejeicaoErroNaoCatalogado();
        }

        return SovosUtil.montarMensagemRetornoSovos(
                sessao,
                MensagemBuilder.mensagem(mensagem.getCStat(), exception.getMessage(), MODELO_ME.SAT_CFE),
                null,
                "",
                "",
                "",
                null
        );
    }

    /**
     * Uses the SAT code and message. The key is prefixed with "CFe" when present and is otherwise
     * passed as null.
     */
    private String construirRespostaDeFalha(EEnvelopeRetornoSAT retornoSat, String sessao) {
        return SovosUtil.montarMensagemRetornoSovos(
                sessao,
                MensagemBuilder.mensagem(retornoSat.getCodSAT(), retornoSat.getMsgSAT(), MODELO_ME.SAT_CFE),
                null,
                retornoSat.getChaveConsulta() != null
                    ? "CFe" + retornoSat.getChaveConsulta()
                    : null,
                "",
                "",
                null
        );
    }

    /**
     * Success data comes from the print XML embedded in the SAT return: the key prefixed with
     * "CFe", the QR code and the protocol number.
     */
    private String construirRespostaDeSucesso(EEnvelopeRetornoSAT retornoSat, String sessao) {
        try {
            EEnvelopeImpressao impressao = EnvelopeImpressaoXmlBind.unbind(retornoSat.getImpressao());

            return SovosUtil.montarMensagemRetornoSovos(
                    sessao,
                    MensagemBuilder.mensagem(retornoSat.getCodSAT(), retornoSat.getMsgSAT(), MODELO_ME.SAT_CFE),
                    null,
                    "CFe" + impressao.getChaveAcesso().getNoMask(),
                    impressao.getQrCode(),
                    "",
                    impressao.getNProt()
            );
        } catch (BindingException e1) {
            // If the print XML cannot be unbound, the response falls back to the failure text,
            // which still carries the SAT code and message.
            LOG.error(e1.getMessage(), e1);

            return construirRespostaDeFalha(retornoSat, sessao);
        }
    }

    /**
     * Exposes the injected recognizer to subclasses.
     */
    protected ReconhecedorMensagemCrua getReconhecedorMensagemCrua() {
        return reconhecedorMensagemCrua;
    }
}
