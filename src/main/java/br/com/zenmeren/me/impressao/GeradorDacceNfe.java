/*
 * Builds the correction-letter report from a single prepared envelope instead of from stored
 * events. The constructor resolves the main report and subreport files under the configured
 * artifacts folder. gerarDacceNfe checks that both files exist, loads the main report, and sets
 * locale, subreport path and homologation parameters. It then turns the envelope into one data row
 * through Jackson and adaptarValoresParaJasper, and returns the filled JasperPrint rather than PDF
 * bytes.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoCartaCorrecao;
import br.com.zenmeren.nfe.util.DameUtil;
import br.com.zenmeren.util.Numero;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang3.StringUtils;

public class GeradorDacceNfe {

    /**
     * Platform separator used to join the folder path and the report file names.
     */
    private static final String BARRA = File.separator;

    private static final String DACCE_PADRAO_JASPER = "dacce_padrao.jasper";

    private static final String SUBDACCE_PADRAO_JASPER = "subdacce_padrao.jasper";

    private final String pathPastaArtefatos;

    private final File dacce;

    private final File subdacce;

    /**
     * Held by the instance, so repeated gerarDacceNfe calls reuse this map and overwrite the same
     * keys.
     */
    private Map<String, Object> parameters = new HashMap<>();

    /**
     * Fixed text placed in every row as condicaoUso, instead of a value read from event XML.
     */
    static final String CONDICAO_USO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";

    public GeradorDacceNfe(ConfigImpressao configImpressao) {
        this.pathPastaArtefatos = configImpressao.getPastaArtefatos().getAbsolutePath();

        final String pathDacce = this.pathPastaArtefatos + BARRA + DACCE_PADRAO_JASPER;
        final String pathSubDacce = this.pathPastaArtefatos + BARRA + SUBDACCE_PADRAO_JASPER;

        dacce = new File(pathDacce);
        subdacce = new File(pathSubDacce);
    }

    protected Map<String, Object> mapearVariaveis(EEnvelopeImpressaoCartaCorrecao env) {

        final ObjectMapper objectMapper = new ObjectMapper();
        // Converting to the raw Map type turns the envelope's properties into row keys, so those
        // property names must match the report's field names.
        final Map<String, Object> variables = objectMapper.convertValue(env, Map.class);
        adaptarValoresParaJasper(env, variables);

        return variables;
    }

    private void adaptarValoresParaJasper(EEnvelopeImpressaoCartaCorrecao env, final Map<String, Object> variables) {
        // Print-control keys are dropped so only report data reaches the row.
        variables.remove("copias");
        variables.remove("impressora");
        variables.remove("tipoEmissaoNfCodigo");

        //TODO: PASSAR PARA O PADRAO EM JASPER
        variables.put("condicaoUso", CONDICAO_USO);
        // The single row is always treated as current, so the report shows its correction details.
        variables.put("vigente", true);
        variables.put("codigoBarra", DameUtil.geraCodigoBarras(env.getChaveAcesso()));

        final String inscricaoEstadualDestinatario = env.getInscricaoEstadualDestinatario();
        if(StringUtils.isNotBlank(inscricaoEstadualDestinatario)) {

            // Only all-digit registrations go through the formatter; values containing other
            // characters are stored as received.
            if(StringUtils.isNumeric(inscricaoEstadualDestinatario))
                variables.put("inscricaoEstadualDestinatario", Numero.formatarInscricaoEstadual(inscricaoEstadualDestinatario));
            else
                variables.put("inscricaoEstadualDestinatario", inscricaoEstadualDestinatario);

        }

        // The envelope's value is treated as milliseconds since the epoch.
        variables.put("dataRegistroEvento", new Date(env.getDataRegistroEvento()));

        final String inscricaoEstadualEmissor = env.getInscricaoEstadualEmissor();
        if(StringUtils.isNotBlank(inscricaoEstadualEmissor)) {

            if(StringUtils.isNumeric(inscricaoEstadualEmissor))
                variables.put("inscricaoEstadualEmissor", Numero.formatarInscricaoEstadual(inscricaoEstadualEmissor));
            else
                variables.put("inscricaoEstadualEmissor", inscricaoEstadualEmissor);

        }

        if(StringUtils.isNotBlank(env.getFoneDestinatario()))
            variables.put("foneDestinatario", Numero.formatarFone(env.getFoneDestinatario()));

        final String foneEmitente = env.getFoneEmitente();
        if(StringUtils.isNotBlank(foneEmitente)) {
            variables.put("foneEmitente", Numero.formatarFone(foneEmitente));

        }

    }

    public JasperPrint gerarDacceNfe(EEnvelopeImpressaoCartaCorrecao env) throws JRException, FileNotFoundException {

        validarExistenciaDosJaspers();

        // The main report is reloaded from disk on every call.
        final JasperReport jasperReport = (JasperReport) JRLoader.loadObject(this.dacce);

        this.parameters.put("caminhoSubrelatorioDACCE", subdacce.getAbsolutePath());
        this.parameters.put("REPORT_LOCALE", new Locale("pt","BR"));
        // Type code 2 sets the homologation flag; any other code clears it.
        this.parameters.put("homologacao", env.getTipoAmbiente() == 2);

        final Collection<Map<String, ?>> col = new ArrayList<>();
        col.add(mapearVariaveis(env));
        final JRMapCollectionDataSource ds = new JRMapCollectionDataSource(col);

        return JasperFillManager.fillReport(jasperReport, this.parameters, ds);
    }

    /**
     * Checks the main report first, then the subreport, and names the missing file's absolute path
     * in the exception.
     */
    public void validarExistenciaDosJaspers() throws FileNotFoundException {

        if(!dacce.exists())
            throw new FileNotFoundException(String.format("Não foi encontrado o jasper no caminho: %s", dacce.getAbsolutePath()));

        if(!subdacce.exists())
            throw new FileNotFoundException(String.format("Não foi encontrado o jasper no caminho: %s", subdacce.getAbsolutePath()));
    }

}
