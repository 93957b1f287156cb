/*
 * Decides whether a raw message is an NF-e or NFC-e event lot in text form. The name must first
 * match loteevento-<1 to 15 digits>.txt through the superclass. After that the message is accepted
 * if it is an event envelope whose event model is NF-e/NFC-e, or else if the model derived from
 * the access key in its text is. The shared instance is built eagerly, and the field map is loaded
 * once when the class loads.
 */
package br.com.zenmeren.me.recepcao.txt.reconhecedor;

import br.com.zenmeren.conversor.txt.ConversorTxtUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReconhecedorEventoNFeTxtOobj extends ReconhecedorDeDocumento {

    private static final String PATTERN_ENTRADA = "loteevento-[0-9]{1,15}\\.txt";
    private static final Logger LOG = Logger.getLogger(ReconhecedorEventoNFeTxtOobj.class);
    private static final Config MAP_CAMPOS = ConfigPool.getConfig("map-campos-txteventos");

    private ReconhecedorEventoNFeTxtOobj() {
        super(PATTERN_ENTRADA);
    }

    private static final ReconhecedorEventoNFeTxtOobj INSTANCE = new ReconhecedorEventoNFeTxtOobj();

    public static ReconhecedorEventoNFeTxtOobj getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // The envelope check runs first, so the text is only normalized and parsed when the
        // envelope does not already give a positive answer.
        if (super.reconhece(msg) && (reconhecePeloEnvelope(msg) || reconhecePeloConteudo(msg))) {
            return true;
        }
        return false;
    }

    private boolean reconhecePeloEnvelope(EMensagemCrua msg) {
        if (!(msg instanceof EEnvelopeEventoDFe)) {
            return false;
        }
        EEventoDFe evento = ((EEnvelopeEventoDFe) msg).getEvento();
        if (evento != null && evento.getModelo() != null && evento.getModelo().isNfeNfce()) {
            return true;
        }
        return false;
    }

    private boolean reconhecePeloConteudo(EMensagemCrua msg) {
        String conteudoTxt = msg.getConteudo();
        if (StringUtils.isBlank(conteudoTxt)) {
            return false;
        }

        // Any exception while the key is extracted or the model is derived is logged and treated
        // as not recognized, so a malformed file makes this method return false instead of
        // throwing.
        try {
            String chAcessoString = obterChaveAcesso(conteudoTxt);
            MODELO_ME modelo = MODELO_ME.fromChaveAcesso(chAcessoString);
            if (modelo != null && modelo.isNfeNfce()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return false;
        }
    }

    static String obterChaveAcesso(String conteudoTxt) throws FalhaArquivoException {
        // The text is first normalized with the field map into pipe-separated form. The access key
        // is then field 2 of group B.
        String txtNormalizado = ConversorTxtUtil.normalizarTxt(conteudoTxt, "|", MAP_CAMPOS);
        LeitorTextoDelimitado leitor = new LeitorTextoDelimitado(txtNormalizado, "\\|");

        LeitorTextoDelimitado.Grupo grupoB = leitor.getGrupo("B");
        return grupoB.getCampo(2);
    }

}
