/*
 * Builds the pipe-delimited TXT reply for SAT sales. gerarResposta unbinds the SAT return
 * envelope, saves the CF-e when that is enabled, and picks the success or failure layout depending
 * on whether an access key was extracted. Each reply is an A line, then CRLF, then a B line,
 * produced by conteudoGrupoA and conteudoGrupoB. Messages that carry an exception or fail to
 * unbind get the failure layout with cstat set to '-'.
 */
package br.com.zenmeren.me.retorno.sat;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloSAT;
import br.com.zenmeren.me.recepcao.http.ReconhecedorCFeHTTPTXTSimplificado;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSONSAT;
import br.com.zenmeren.me.recepcao.txtsimplificado.ReconhecedorCFeTXTSimplificado;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.util.exception.BindingException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GeradorRespostaSATTXTSimpl extends GeradorRespostaSAT {
    private static final Logger LOG = Logger.getLogger(GeradorRespostaSATTXTSimpl.class);

    private static final String ERRO_INTERNO = "Erro interno, contate o suporte Exemplar: ";
    private static final String ORIGINADOR_RESPOSTA = "SAT";

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return ReconhecedorMicrosJSONSAT.getInstance().reconhece(msg) ||
                ReconhecedorPOSCieloSAT.getInstance().reconhece(msg) ||
                ReconhecedorCFeHTTPTXTSimplificado.getInstance().reconhece(msg) ||
                ReconhecedorCFeTXTSimplificado.getInstance().reconhece(msg);
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        String nomeArquivoRetorno = getNomeArquivoRetorno(env);

        // An exception attached to the message means there is nothing to parse, so its message
        // becomes the error text.
        if (env.getException() != null) {
            if (isSalvarEmPastaHabilitado() && env.getException() == null) {
                salvarCFeNaPasta(env);
            }

            StringBuilder sb = construirRespostaDeFalha(env);
            return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, sb.toString());
        }

        try {
            EEnvelopeRetornoSAT retorno = EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());
            if (isSalvarEmPastaHabilitado()) {
                salvarCFeNaPasta(env);
            }

            IChaveAcesso chaveAcesso = retorno.getChaveConsultaType();
            StringBuilder sb;

            // A null access key is treated as a rejection. Group B then leaves key, series, number
            // and emission time empty.
            if (chaveAcesso != null) {
                sb = construirRespostaDeSucesso(env, retorno, chaveAcesso);
            } else {
                sb = construirRespostaDeFalha(env, retorno);
            }

            return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, sb.toString());
        } catch (BindingException e) {
            LOG.error("Falha ao gerar resposta para a mensagem do seguinte conteudo: " + env.getConteudo());
            StringBuilder sb = construirRespostaDeFalha(env);
            return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, sb.toString());
        }
    }

    private StringBuilder construirRespostaDeSucesso(EMensagemCrua env, EEnvelopeRetornoSAT retorno, IChaveAcesso chaveAcesso) {
        StringBuilder sb = new StringBuilder();

        // idLote is the text between the first '-' and the next '.' of the identification, so
        // n12-3.txt gives 3. Without those delimiters substringBetween returns null, and the line
        // carries the text null.
        String idLote = StringUtils.substringBetween(env.getIdentificacao(), "-", ".");
        // Group A takes the SEFAZ code while group B takes the SAT code. Both carry the SAT
        // message, and the UF is the IBGE code of the emitter state read from the key.
        String conteudoGrupoA = 
                conteudoGrupoA(idLote, ORIGINADOR_RESPOSTA, retorno.getCodSefaz(), retorno.getMsgSAT(),
                        chaveAcesso.getUfEmitente().getCodIbgeString());
        sb.append(conteudoGrupoA);

        sb.append(conteudoGrupoB(chaveAcesso, retorno.getTimestamp(), retorno.getCodSAT(), retorno.getMsgSAT()));

        return sb;
    }

    private StringBuilder construirRespostaDeFalha(EMensagemCrua env, EEnvelopeRetornoSAT retorno) {
        StringBuilder sb = new StringBuilder();

        String idLote = StringUtils.substringBetween(env.getIdentificacao(), "-", ".");
        String conteudoGrupoA = 
                conteudoGrupoA(idLote, ORIGINADOR_RESPOSTA, retorno.getCodSefaz(), retorno.getMsgSAT(),
                        "");
        sb.append(conteudoGrupoA);

        sb.append(conteudoGrupoB(null, retorno.getTimestamp(), retorno.getCodSAT(), retorno.getMsgSAT()));

        return sb;
    }

    private StringBuilder construirRespostaDeFalha(EMensagemCrua env) {
        // The default text is used only when the message has no exception, which here means a
        // binding failure.
        String mensagemErro = ERRO_INTERNO + "Falha no parse de arquivo";
        if (env.getException() != null) {
            mensagemErro = env.getException().getMessage();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(conteudoGrupoA(StringUtils.substringBetween(env.getIdentificacao(), "-", "."), 
                ORIGINADOR_RESPOSTA, "-", mensagemErro, ""));
        sb.append(conteudoGrupoB(null, "", "-", mensagemErro));

        return sb;
    }

    private String conteudoGrupoB(IChaveAcesso ch, String dataHoraString, String cstat, String descricao) {
        StringBuilder sb = new StringBuilder();
        sb.append("B|");

        // Four empty slots keep the field count equal to the keyed layout. With no key, cstat c
        // and text d, the line is B|||||c|d|||||.
        if (ch == null) {
            sb.append("|||");
        } else {
            String dhEmi = extrairDataHoraEmissao(dataHoraString);
            sb.append(ch.getNoMask()).append("|").append(ch.getSerie())
                    .append("|").append(ch.getNumrDocFiscal()).append("|").append(dhEmi);
        }

        sb.append("|").append(cstat).append("|").append(descricao).append("|||||");

        return sb.toString();
    }

    /**
     * Converts the SAT timestamp from yyyyMMddHHmmss to yyyy-MM-dd'T'HH:mm:ss. Blank or
     * unparseable input gives an empty emission time instead of failing the reply.
     */
    private String extrairDataHoraEmissao(String dataHoraString) {
        if (StringUtils.isBlank(dataHoraString)) {
            return "";
        }
        try {
            Date dataHora = new SimpleDateFormat("yyyyMMddHHmmss").parse(dataHoraString);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            return df.format(dataHora);
        } catch (ParseException e) {
            LOG.error("Falha ao fazer parse de data", e);
            return "";
        }
    }

    private String conteudoGrupoA(String idLote, String origem, String cstat, String descricao, String uf) {
        StringBuilder sb = new StringBuilder();
        // With idLote 3, cstat c, text d and UF u, the line is A|3|SAT|c|d|u| followed by CRLF,
        // which separates it from group B.
        sb.append("A|").append(idLote).append("|")
                .append(origem).append("|").append(cstat).append("|")
                .append(descricao).append("|").append(uf).append("|\r\n");
        return sb.toString();
    }

}
