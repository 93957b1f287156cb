/*
 * Adds approximate tax text to a CFe document. preencherIbptCfe decides from the emitter's
 * configuration whether to do it, and calcularIbptCfe sums rate times item value for each item
 * with a usable NCM, writes the total into the document's total block and returns text placed
 * before any existing complementary information.
 */
package br.com.zenmeren.me.recepcao.ibpt;

import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class IbptUtils {
    private IbptUtils() {

    }

    private static final Logger LOG = Logger.getLogger(IbptUtils.class);
    private static final String MENSAGEM_TRIBUTOS_TOTAIS = "Tributos Totais Incidentes (Lei Federal 12.741/2012) ";

    public static void preencherIbptCfe(CFeDocument.CFe.InfCFe infCfe, CFeDocument.CFe.InfCFe.InfAdic infAdicCfe) {
        String cnpj = infCfe.getEmit().getCNPJ();
        KeyedConfigAmbiente config;

        try {
            // Any failure while loading the emitter-specific configuration falls back to the
            // default one, so the feature flag is still read.
            config = ConfigFactoryDelegate.getInstance(new UCpfCnpj(cnpj), true);
        } catch (Exception e) {
            LOG.warn("Erro ao obter configuracao hierarquica: " + e.getMessage());
            config = ConfigFactoryDelegate.getInstance();
        }

        // The flag counts as true when it is not set.
        if (config.getBoolean(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_CFE, true)) {
            if (Objects.isNull(infAdicCfe)) {
                // Only the local variable is reassigned; the new node is attached to infCfe
                // itself, which is what carries the change back to the caller.
                infAdicCfe = infCfe.addNewInfAdic();
            }
            String infCpl = StringUtils.isNotBlank(infAdicCfe.getInfCpl()) ? infAdicCfe.getInfCpl() : "";
            final String ibpt = calcularIbptCfe(infCfe);
            infAdicCfe.setInfCpl(MENSAGEM_TRIBUTOS_TOTAIS + ibpt + infCpl);
        }
    }

    private static String calcularIbptCfe(CFeDocument.CFe.InfCFe infCfe) {
        IbptProvider provider = IbptProvider.getInstance();
        double federal = 0;
        double estadual = 0;
        double municipal = 0;
        for (CFeDocument.CFe.InfCFe.Det det : infCfe.getDetArray()) {
            double vUncom = Double.parseDouble(det.getProd().getVUnCom());
            double quantidade = Double.parseDouble(det.getProd().getQCom());
            // Item value is unit price times quantity, e.g. 10.00 x 2 = 20.00; with a federal rate
            // of 0.1345 that adds 2.69.
            double vProd = vUncom * quantidade;
            String ncm = det.getProd().getNCM();
            // Items with no NCM or with "00" add no tax.
            if (ncm != null && !"00".equals(ncm)) {
                UF uf = UF.SAO_PAULO;
                if (infCfe.getIde().getCUF() != null) {
                    uf = UF.fromCodigo(infCfe.getIde().getCUF());
                }
                Ibpt ibpt = provider.getIbpt(ncm, uf);
                federal += ibpt.getFederal() * vProd;
                estadual += ibpt.getEstadual() * vProd;
                municipal += ibpt.getMunicipal() * vProd;
            }
        }

        final StringBuilder ibpt = new StringBuilder();
        // The pattern has no grouping, so 1234.5 prints as "1234,50" with the Brazilian decimal
        // comma.
        DecimalFormat formatoDois = new DecimalFormat("##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
        formatoDois.setMinimumFractionDigits(2);
        ibpt.append("R$").append(formatoDois.format(federal)).append(" Fed. ");
        ibpt.append("R$").append(formatoDois.format(estadual)).append(" Est. ");
        // These are escaped in the Java literal: the text gets a backslash followed by n, not a
        // line break.
        ibpt.append("R$").append(formatoDois.format(municipal)).append(" Mun.\\n");
        ibpt.append("Fonte: IBPT/FECOMERCIO \\n\\n");
        ibpt.append(" ");

        Double total = federal + estadual + municipal;
        if (infCfe.getTotal() == null) {
            infCfe.addNewTotal();
        }
        // The total field uses a dot as decimal separator, so the formatter's comma is swapped:
        // "2,69" becomes "2.69".
        infCfe.getTotal().setVCFeLei12741(formatoDois.format(total).replace(",", "."));

        return ibpt.toString();
    }


}
