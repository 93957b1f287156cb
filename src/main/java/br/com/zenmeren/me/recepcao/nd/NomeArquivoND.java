/*
 * Parses an ND file name, possibly with directories, to get the access key, the suffix, the kill
 * id and the directory part, and builds the matching output name. Two layouts are handled: the key
 * at position 0, or the key after a 9-character prefix and an underscore, which
 * hasPrefixoPanarello detects through the underscore at index 9. The output name joins the
 * directories, a 3-digit series, a separator and "prefix_key_yyyyMMdd_HHmmss" plus the suffix,
 * with backslashes turned into slashes. Names without a key fall back to RetornoUtil.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class NomeArquivoND {

    private final static Logger LOG = Logger.getLogger(NomeArquivoND.class);
    private final static char UNDERSCORE = '_';
    /**
     * A 44-character key followed by "_" plus 8 digits and "_" plus 6 digits ends at 60. The
     * 9-character prefix and its underscore shift that end to 70.
     */
    private final static int POSICAO_SUFIXO_PADRAO = 60;
    private final static int POSICAO_SUFIXO_PADRAO_PANARELLO = 70;
    private final static int TAMANHO_PREFIXO_PANARELLO = 9;

    private final String nome;
    private final String nomeSemDiretorios;
    private final String diretorios;

    public NomeArquivoND(String nome) {
        this.nome = nome;
        this.nomeSemDiretorios = FilenameUtils.getName(nome);
        // For example, "in/a.txt" gives nomeSemDiretorios "a.txt" and diretorios "in/".
        this.diretorios = nome.replace(nomeSemDiretorios, "");
    }

    public ChaveAcesso getChaveAcesso() {
        String nomeSemDiretorios = getNomeSemDiretorios();
        LOG.debug("nome sem diretorios: " + nomeSemDiretorios);
        // The name must be strictly longer than the key length. A prefixed name takes characters
        // 10 to 53, skipping "123456789_". Any RuntimeException from building the key is logged
        // and returns null, so isPadraoChaveAcesso then reports false.
        if (nomeSemDiretorios.length() > ChaveAcesso.TAMANHO) {
            try {
                String chAcessoString = nomeSemDiretorios.substring(0, ChaveAcesso.TAMANHO);

                if (hasPrefixoPanarello(nomeSemDiretorios)) {
                    chAcessoString = nomeSemDiretorios.substring(
                            TAMANHO_PREFIXO_PANARELLO + 1, 54);
                }
                LOG.debug("Chave de acesso obtida a partir do nome do arquivo: "
                        + chAcessoString);
                return new ChaveAcesso(chAcessoString);
            } catch (RuntimeException e) {
                LOG.warn(e);
                return null;
            }
        } else {
            return null;
        }
    }

    public String getSufixo() {
        String n = getNomeSemDiretorios();
        // For a 44-digit key followed by "_" plus 8 digits, "_" plus 6 digits and "-inu.txt", this
        // returns "-inu.txt".
        if (n.length() > POSICAO_SUFIXO_PADRAO) {
            if (hasPrefixoPanarello(n)) {
                return n.substring(POSICAO_SUFIXO_PADRAO_PANARELLO);
            } else {
                return n.substring(POSICAO_SUFIXO_PADRAO);
            }
        } else {
            return null;
        }
    }

    public String getSeparador() {
        // A backslash is reported when both kinds of separator appear. A bare name gives null.
        if (nome.indexOf('\\') >= 0) {
            return "\\";
        }
        if ((nome.indexOf('/') >= 0)) {
            return "/";
        }
        return null;
    }

    public String getNomeSemDiretorios() {
        return nomeSemDiretorios;
    }

    public String getDiretorios() {
        return diretorios;
    }
    
    /**
     * "12345-ped-kill.txt" gives 12345. A name without a hyphen makes substring throw, and
     * non-digits make Long.valueOf throw.
     */
    public Long getIdKill(){
        String nomeAux = getNomeSemDiretorios();
        int indexOfPrimeiroHifen = nomeAux.indexOf('-');
        String idKill = nomeAux.substring(0, indexOfPrimeiroHifen);
        return Long.valueOf(idKill);
    }

    public boolean isPadraoChaveAcesso() {
        if (getChaveAcesso() != null) return true;
        else return false;
    }

    /**
     * For "out\\123456789_KEY_..._inu.txt" with series 1, the result is
     * "out/001/123456789_KEY_<yyyyMMdd>_<HHmmss>_inu.txt".
     */
    public String getNomeSaida(Date dataHora) {

        ChaveAcesso chNFe = getChaveAcesso();

        if (chNFe != null) {
            int posicaoSeparadorUltimoDiretorio = FilenameUtils
                    .indexOfLastSeparator(nome);
            char separador = determinarSeparador(posicaoSeparadorUltimoDiretorio);
            String prefixoNumerico = determinarPrefixoNumericoPanarello(posicaoSeparadorUltimoDiretorio);

            String sufixo = getSufixo();
            String nomeSaida = String.format("%s%03d%s%s",
                    getDiretorios(),
                    chNFe.getSerie(), separador,
                    getNomePadraoIdChaveAcessoDataHora(prefixoNumerico, chNFe, dataHora,
                            sufixo != null ? sufixo : ""));

            return nomeSaida.replaceAll("\\\\", "/");
        }

        return RetornoUtil.getNomeArquivoRetorno(nome);
    }

    private char determinarSeparador(int posicaoSeparadorUltimoDiretorio) {
        // With no directory, the platform separator is used between the series folder and the file
        // name.
        return posicaoSeparadorUltimoDiretorio < 0
                ? File.separatorChar
                : nome.charAt(posicaoSeparadorUltimoDiretorio);
    }

    private String determinarPrefixoNumericoPanarello(
            int posicaoSeparadorUltimoDiretorio) {
        // A separator at index 0 is treated like no separator, so the prefix check then runs on
        // the full name.
        if (posicaoSeparadorUltimoDiretorio > 0) {
            String nomeArquivo = nome.substring(
                    posicaoSeparadorUltimoDiretorio + 1, nome.length());
            if (checaPresencaPrefixoPanarello(nomeArquivo)) {
                return nomeArquivo.substring(0, TAMANHO_PREFIXO_PANARELLO);
            }
        } else {
            if (checaPresencaPrefixoPanarello(nome)) {
                return nome.substring(0, TAMANHO_PREFIXO_PANARELLO);
            }
        }
        return null;
    }

    public boolean hasPrefixoPanarello(String nomeSemDiretorios) {
        String chAcessoString = nomeSemDiretorios.substring(0, ChaveAcesso.TAMANHO);
        return checaPresencaPrefixoPanarello(chAcessoString);
    }

    private boolean checaPresencaPrefixoPanarello(String nome) {
        if (nome.charAt(TAMANHO_PREFIXO_PANARELLO) == UNDERSCORE) return true;
        return false;
    }

    public static String getNomePadraoIdChaveAcessoDataHora(String prefixoNumerico,
                                                            ChaveAcesso chaveAcesso,
                                                            Date dataHora,
                                                            String sufixoPersonalizado) {
        if ((chaveAcesso == null) || (dataHora == null) || (sufixoPersonalizado == null))
        	return null;

        StringBuilder sb = new StringBuilder();

        if (prefixoNumerico != null) {
            // A prefix of any other length goes through Texto.alinhaDireitaTruncado with width 9
            // and fill "0".
            if (prefixoNumerico.length() != TAMANHO_PREFIXO_PANARELLO) {
                sb.append(Texto.alinhaDireitaTruncado(prefixoNumerico
                        , TAMANHO_PREFIXO_PANARELLO
                        , "0"));
            } else {
                sb.append(prefixoNumerico);
            }
            sb.append(UNDERSCORE);
        }

        sb.append(chaveAcesso.getNoMask()).append(UNDERSCORE)
                .append(Data.formatar(dataHora, "yyyyMMdd")).append(UNDERSCORE)
                .append(Data.formatar(dataHora, "HHmmss")).append(sufixoPersonalizado);

        return sb.toString();
    }

}
