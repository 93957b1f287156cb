/*
 * Converts Micros TXT to simplified TXT for layout 4.00 of NFC-e or NF-e. It extends the 3.10
 * converter by adding fields to the end of its IDE line. obterLinhaIde takes the parent's line,
 * appends the change value from group T, and then appends the presence and intermediary indicators
 * from group G, each after a pipe. Subclasses override those getters to change the output. The
 * version is fixed at construction and is the only one isCompativel accepts.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.io.File;

import static br.com.zenmeren.me.recepcao.micros.ConstantesPosicionaisTxtMicros.*;

public class PreConversorEnvioNFCeTxtMicrosToTxtSimplV4_00 extends PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10 {

    private static final String GRUPO_T = "T";
    private static final String GRUPO_G = "G";
    private static final String SEPARADOR = "|";

    private final VERSAO_ME versao;

    PreConversorEnvioNFCeTxtMicrosToTxtSimplV4_00(boolean fazerValidacao) {
        // Without a model, the NFC-e model is assumed.
        this(MODELO_ME.NFCE, fazerValidacao);
    }

    PreConversorEnvioNFCeTxtMicrosToTxtSimplV4_00(MODELO_ME modelo, boolean fazerValidacao) {
        super(modelo, fazerValidacao);
        this.versao = modelo.isNfe() ? VERSAO_ME.NFE_4_00 : VERSAO_ME.NFCE_4_00;
        setFazerValidacaoAntes(fazerValidacao);
    }

    PreConversorEnvioNFCeTxtMicrosToTxtSimplV4_00(File file) {
        super(file);
        // The file-based constructor always uses NFCE_4_00, whatever the file holds.
        this.versao = VERSAO_ME.NFCE_4_00;
    }


    @Override
    public VERSAO_ME getVersaoME() {
        return versao;
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == this.versao;
    }
    
    @Override
    String obterLinhaIde(LeitorTextoDelimitado leitor, String infCpl) throws ConversaoException {
        
        // Example: a parent line "L", troco "5.00", indPres "1" and indIntermed "0" give
        // "L5.00|1|0". The change value gets no pipe before it. Without group T the result is
        // "L|1|0", and without group G it is "L5.00".
        String ide = super.obterLinhaIde(leitor, infCpl);
        StringBuilder sb = new StringBuilder(ide);
        
        LeitorTextoDelimitado.Grupo t = leitor.getGrupo(GRUPO_T);
        if(t != null) {
            sb.append(getVTroco(t));
        }
        
        LeitorTextoDelimitado.Grupo g = leitor.getGrupo(GRUPO_G);
        if(g != null) {
            sb.append(SEPARADOR);
            sb.append(getIndPres(g));
            sb.append(SEPARADOR);
            sb.append(getIndIntermed(g));
        }
        
        return sb.toString();
    }

    /**
     * A missing field gives an empty string rather than null, so the appended line never contains
     * the text "null".
     */
    String getVTroco(LeitorTextoDelimitado.Grupo t) {
        return t.getCampo(GRUPO_T_VALOR_TROCO) != null ? t.getCampo(GRUPO_T_VALOR_TROCO) : "";
    }

    String getIndPres(LeitorTextoDelimitado.Grupo g) {
        return g.getCampo(GRUPO_G_IND_PRES) != null ? g.getCampo(GRUPO_G_IND_PRES) : "";
    }

    /**
     * A group G without this field still gets its pipe, which leaves a trailing empty field, for
     * example "L5.00|1|".
     */
    String getIndIntermed(LeitorTextoDelimitado.Grupo g) {
        return g.getCampo(GRUPO_G_IND_INTERMED) != null ? g.getCampo(GRUPO_G_IND_INTERMED) : "";
    }

 }
