/*
 * Decides when a rejected NFCe lot should be emitted again in OFF_NFCE contingency. reconhece
 * accepts a lot only when four things hold: automatic contingency is switched on in MEConfig, the
 * lot's model is NFCE, its first message has a SEFAZ_NORMAL emission type, and the lot holds one
 * of the cStats registered in iniciarCstatsASeremReemitidos.
 * tratarEspecificidadeDeMensagemEletronica is the hook that switches a message to OFF_NFCE, with
 * the configured justification and the current time.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.Enfileirador;

import java.util.Arrays;
import java.util.Date;

public class GeradorRespostaReemissaoEmContingencia extends AbstractGeradorRespostaReemissao {

    /**
     * The two status codes registered below as triggers for contingency reemission.
     */
    private static final int CSTAT_SEFAZ_INSTAVEL = 109;
    private static final int CSTAT_TEMPO_PROCESSAMENTO_ATINGIDO = 5006;
    /**
     * If the key is absent, getBoolean falls back to false, so contingency stays off.
     */
    final static String CHAVE_CONTINGENCIA_AUTOMATICA = "ATIVAR_CONTINGENCIA_AUTOMATICAMENTE";

    public GeradorRespostaReemissaoEmContingencia() {
    }

    public GeradorRespostaReemissaoEmContingencia(Enfileirador enfileirador) {
        super(enfileirador);
    }

    @Override
    public void iniciarCstatsASeremReemitidos() {
        cstatsQueDevemSerReemitidos.addAll(Arrays.asList(
                CSTAT_SEFAZ_INSTAVEL,
                CSTAT_TEMPO_PROCESSAMENTO_ATINGIDO
        ));
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // instanceof is tested first, so the configuration is read only for lot envelopes.
        if (msg instanceof EEnvelopeLote && isContigenciaAutomaticaAtiva()) {
            EEnvelopeLote envelopeLote = (EEnvelopeLote) msg;
            ELotePojo lotePojo = envelopeLote.getLote();
            // Requiring SEFAZ_NORMAL means a lot that was already switched to OFF_NFCE is not
            // accepted again for contingency.
            return isNFCe(lotePojo) && isTipoEmissaoNormal(lotePojo) && loteTemCstatASerReemitido(lotePojo);
        }
        return false;
    }

    private boolean isTipoEmissaoNormal(ELotePojo lotePojo) {
        // Only the lot's first ME is inspected; the emission types of the other messages are not
        // read.
        return TIPO_EMISSAO.SEFAZ_NORMAL == lotePojo.getPrimeiraME().getLoteMeVigente().getMensagemEletronica().getTipoEmissao();
    }

    private boolean isNFCe(ELotePojo lotePojo) {
        return MODELO_ME.NFCE.equals(lotePojo.getModelo());
    }

    private boolean isContigenciaAutomaticaAtiva() {
        return MEConfig.getInstance().getBoolean(CHAVE_CONTINGENCIA_AUTOMATICA, false);
    }

    private String getJustificativaContingencia() {
        // The justification text is read from MEConfig each time a message is switched.
        return MEConfig.getInstance().getString(MEConfig.ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA);
    }

    @Override
    protected void tratarEspecificidadeDeMensagemEletronica(EMensagemEletronicaPojo mensagemEletronica) {
        mensagemEletronica.setTipoEmissao(TIPO_EMISSAO.OFF_NFCE, getJustificativaContingencia(), new Date());
    }

}
