/*
 * Looks up approximate tax rates for a product code and state by scanning a semicolon-separated
 * classpath file chosen by the current IBPT version, and caches each result per state and code.
 * getIbpt checks the cache, then falls back to encontrarIbpt, which hands the first matching line
 * to parsearIbpt and stores what comes back.
 */
package br.com.zenmeren.me.recepcao.ibpt;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UF;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.util.Precision;
import org.apache.log4j.Logger;

public class IbptProvider {

    private static final Logger LOG = Logger.getLogger(IbptProvider.class);
    private static final int COLUNA_CODIGO = 0;
    private static final int COLUNA_FEDERAL = 2;
    private static final int COLUNA_ESTADUAL = 3;
    private static final int COLUNA_MUNICIPAL = 4;
    private static final int CASAS_DECIMAIS = 4;
    private static final String SPLIT_CSV = ";";
    private static final IbptProvider INSTANCE = new IbptProvider();
    /**
     * Static map reached through the single instance, keyed first by state, then by code.
     */
    private static Map<UF, Map<String, Ibpt>> cache;


    private IbptProvider() {
        if (cache == null) {
            cache = new HashMap<>();
        }
    }

    public static IbptProvider getInstance() {
        return INSTANCE;
    }

    Map<UF, Map<String, Ibpt>> getCache() {
        return cache;
    }

    /**
     * Misses are cached too, including the zero-rate object returned when nothing matches or the
     * read fails, so a later call for the same code and state returns the stored object instead of
     * reading the file again.
     */
    public Ibpt getIbpt(String codigo, UF uf) {
        Map<String, Ibpt> cacheUF = cache.get(uf);
        if (cacheUF == null) {
            cacheUF = new HashMap<>();
        } else if (cacheUF.containsKey(codigo)) {
            return cacheUF.get(codigo);
        }

        Ibpt ibpt = encontrarIbpt(codigo, uf);
        cacheUF.put(codigo, ibpt);
        cache.put(uf, cacheUF);
        return ibpt;
    }

    private Ibpt encontrarIbpt(String codigo, UF uf) {
        final VERSAO_IBPT versaoAtual = VERSAO_IBPT.getVersaoAtual();
        final String nomeArquivo = versaoAtual.getNomeArquivo(uf);

        try (BufferedReader leitor = new BufferedReader(
                new InputStreamReader(Arquivo.getInputStreamRelativoClasspath(nomeArquivo)))) {
            String linha;
            while ((linha = leitor.readLine()) != null) {
                // Prefix match on the whole line: the first line that begins with the code wins
                // and the scan stops there.
                if (linha.startsWith(codigo)) {
                    return parsearIbpt(linha, versaoAtual.isTributoEmPorcentagem());
                }
            }
        } catch (IOException e) {
            LOG.error("Falha ao ler arquivo de ibpt: " + nomeArquivo, e);
        }
        return new IbptNullObject(codigo);
    }

    private Ibpt parsearIbpt(String linha, boolean tributoEmPorcentagem) {
        // Column 0 holds the code and columns 2 to 4 the federal, state and municipal values;
        // column 1 is not read.
        String[] colunas = linha.split(SPLIT_CSV);
        String codigo = colunas[COLUNA_CODIGO];
        double federal = valorTributo(colunas[COLUNA_FEDERAL], tributoEmPorcentagem);
        double estadual = valorTributo(colunas[COLUNA_ESTADUAL], tributoEmPorcentagem);
        double municipal = valorTributo(colunas[COLUNA_MUNICIPAL], tributoEmPorcentagem);

        Ibpt ibpt = new Ibpt();
        ibpt.setCodigo(codigo);
        ibpt.setFederal(federal);
        ibpt.setEstadual(estadual);
        ibpt.setMunicipal(municipal);

        return ibpt;
    }

    private double parseDouble(String valor) {
        return Double.parseDouble(valor.replace(",", "."));
    }

    private double valorTributo(String valor, boolean tributoEmPorcentagem) {
        // Decimal commas become dots first; in percentage files "13,45" becomes 13.45 / 100 =
        // 0.1345, rounded to four places, otherwise the value is used as written.
        return tributoEmPorcentagem ? Precision.round(parseDouble(valor) / 100, CASAS_DECIMAIS)
                : parseDouble(valor);
    }
}
