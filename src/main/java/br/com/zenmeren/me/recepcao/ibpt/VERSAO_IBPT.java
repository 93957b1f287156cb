/*
 * Lists the IBPT table versions in release order, each with a number, an expiry date and whether
 * its file holds percentages. getVersaoAtual picks the version whose files IbptProvider reads, and
 * getNomeArquivo builds the classpath path for a state.
 */
package br.com.zenmeren.me.recepcao.ibpt;

import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VERSAO_IBPT {

    V1(1, "31/12/2016", false),
    V2(2, "30/06/2018", false),
    V3(3, "30/04/2019", true),
    V4(4, "31/07/2019", true),
    V5(5, "31/10/2019", true),
    V6(6, "31/07/2020", true),
    V7(7, "31/10/2020", true),
    V8(8, "18/03/2021", true),
    V9(9, "30/04/2021", true),
    V10(10, "30/04/2021", true),
    V11(11, "31/05/2021", true),
    V12(12, "30/09/2021", true),
    V13(13, "31/01/2022", true),
    V14(14, "30/04/2022", true),
    V15(15, "31/07/2022", true),
    V16(16, "31/08/2022", true),
    V17(17, "31/10/2022", true),
    V18(18, "31/01/2023", true),
    V19(19, "30/04/2023", true),
    V20(20, "31/05/2023", true),
    V21(21, "30/06/2023", true),
    V22(22, "31/07/2023", true),
    V23(23, "31/08/2023", true),
    V24(24, "30/09/2023", true),
    V25(25, "30/09/2023", true),
    V26(26, "31/10/2023", true)
    ;


    private static final Logger LOG = LoggerFactory.getLogger(VERSAO_IBPT.class);

    /**
     * Depends on declaration order: a constant added at the end becomes the one getVersaoAtual
     * returns.
     */
    private static final int POSICAO_ULTIMA_VERSAO = values().length - 1;


    private final int numero;
    private final Date dataLimite;
    private final boolean tributoEmPorcentagem;

    VERSAO_IBPT(int numero, String dataLimiteString, boolean tributoEmPorcentagem) {
        this.numero = numero;
        this.dataLimite = Data.asDate(dataLimiteString);
        this.tributoEmPorcentagem = tributoEmPorcentagem;
    }

    public boolean isTributoEmPorcentagem() {
        return tributoEmPorcentagem;
    }

    public String getNomeArquivo(UF uf) {
        // For V26 and a state whose sigla is "SP" this gives "ibpt/v26/ibpt_sp.csv".
        return "ibpt/v"+numero+"/ibpt_"+uf.getSigla().toLowerCase()+".csv";
    }

    public static VERSAO_IBPT getVersaoAtual() {
        Date dataAtual = new Date();
        VERSAO_IBPT primeiraVersao = values()[0];
        // Before the first expiry date V1 is used; otherwise the last declared constant is
        // returned whether or not its date has passed, so intermediate constants are never chosen
        // here.
        if (dataAtual.before(primeiraVersao.dataLimite)) {
            return primeiraVersao;
        }

        VERSAO_IBPT versaoIBPTMaisRecente = values()[VERSAO_IBPT.POSICAO_ULTIMA_VERSAO];
        if (dataAtual.after(versaoIBPTMaisRecente.dataLimite)) {
            // The guard skips formatting the date when warnings are turned off.
            if (LOG.isWarnEnabled()) {
                LOG.warn("A tabela de IBPT esta desatualizada, a ultima expirou em {}. Será utilizada a mais recente.",
                        Data.formatar(versaoIBPTMaisRecente.dataLimite, "dd/MM/yyyy") );
            }
        }
        return versaoIBPTMaisRecente;
    }
}
