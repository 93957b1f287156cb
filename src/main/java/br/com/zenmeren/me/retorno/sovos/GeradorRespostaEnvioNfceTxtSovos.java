/*
 * Answers processed SOVOS NFC-e batch envelopes with a SOVOS return text. gerarResposta resolves a
 * status code in a fixed order: first the current batch link of the batch's first message, then
 * the batch return code, and finally the non-catalogued rejection. montarRetornoSovos then adds
 * the session from the file name, the QR code data parsed from the current NF-e XML, the access
 * key and the authorization protocol.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.ConversorEnvioNfceTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.inf.portalfiscal.nfe4_00.NFeDocument;
import br.inf.portalfiscal.nfe4_00.TNFe;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostaEnvioNfceTxtSovos extends GeradorRespostaLoteOobj {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaEnvioNfceTxtSovos.class);

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        // reconhece accepts only EEnvelopeLote, so the cast holds for messages it accepted.
        ELotePojo lote = ((EEnvelopeLote)env).getLote();
        EEnvelopeLote envLote = (EEnvelopeLote)env;
        // Only the first electronic message of the batch is answered.
        EMensagemEletronicaPojo eme = envLote.getLote().getPrimeiraME();
        ELoteMensagemEletronicaPojo loteVigente = eme.getLoteMeVigente();
        Mensagem cStat = loteVigente.getRetornoProcessamentoSefaz();
        MODELO_ME modelo = lote.getModelo();

        // Falls back to the batch return code, mapped with the batch model, when the current link
        // has no SEFAZ result.
        if (cStat == null && lote.getRetorno() != null) {
            cStat = MensagemBuilder.mensagem(lote.getRetorno().getCodigo(), modelo);
        }

        // With neither source available, the non-catalogued rejection is used and the batch
        // identification is logged.
        if (cStat == null) {
            LOG.error("Erro inesperado: nao foi possivel determinar o retorno do processamento do lote SOVOS, sera assumido o valor '999': " + envLote.getIdentificacao());

            cStat = MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(modelo);
        }

        // Only the code string is passed on, and the description is rebuilt from that code and the
        // message's model.
        String retorno = montarRetornoSovos(env, eme, loteVigente, cStat.getCodigoString());

        return RetornoUtil.gerarListMensagemCrua(getNomeArqRetorno(envLote), retorno);
    }

    @Override
    public boolean reconhece(EMensagemCrua env) {
        return env instanceof EEnvelopeLote && ConversorEnvioNfceTxtSovos.getInstance().reconhece(env);
    }

    private String montarRetornoSovos(EMensagemCrua env, EMensagemEletronicaPojo eme, ELoteMensagemEletronicaPojo loteVigente,
                                      String retSefaz) {

        // The QR code fields start empty, so a parse failure or a missing infNFeSupl leaves them
        // blank.
        String qrCode = "";
        String urlQrCode = "";
        TNFe nfe = null;

        try {
            // If parsing throws, nfe stays null and null is handed to the SOVOS builder.
            nfe = NFeDocument.Factory.parse(eme.getXmlVigente(), new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();

            TNFe.InfNFeSupl infNFeSupl = nfe.getInfNFeSupl();

            if (infNFeSupl != null) {
                qrCode = infNFeSupl.getQrCode();
                urlQrCode = infNFeSupl.getUrlChave();
            }
        } catch (Exception ignored) {
            LOG.warn(ignored.getMessage() + ": Falha ao obter dados do QRCode para geração da resposta", ignored);
        }

        // The session is the last dash-separated part of the name without ".txt", for example
        // "lote-9.txt" gives "9".
        String[] split = env.getMetaMensagem().getNome().split("-");
        String sessao = split[split.length - 1];
        
        sessao = sessao.replace(".txt", "");

        return SovosUtil.montarMensagemRetornoSovos(
                sessao, MensagemBuilder.mensagem(retSefaz, eme.getModelo()), nfe, eme.getChaveAcessoString(),
                qrCode, urlQrCode, loteVigente.getNProtAutorizacao()
        );
    }

}
