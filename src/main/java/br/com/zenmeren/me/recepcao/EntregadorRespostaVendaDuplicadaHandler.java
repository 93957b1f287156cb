/*
 * Re-delivers an earlier response when a sale arrives duplicated. The expected response name is
 * "resp" plus the incoming message name. A file of that name, compared case-insensitively, is
 * searched for under the copy folder, read, and written again into the output folder. Each stage
 * stops quietly with a log entry when nothing is found or I/O fails, so the caller never gets an
 * exception. Example: message "nfce123.txt" gives "respnfce123.txt"; a copy named
 * "RespNFCe123.txt" matches and is delivered as "respNfce123.txt".
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.log4j.Logger;

public class EntregadorRespostaVendaDuplicadaHandler implements VendaDuplicadaExceptionHandler {

    private static final Logger LOG = Logger.getLogger(EntregadorRespostaVendaDuplicadaHandler.class);

    private String pastaSaida;

    private String pastaRetornoCopia;

    private static final String PREFIXO_ARQUIVO_RESPOSTA = "resp";

    private static final String RESP_NFCE_LOWER_CASE = "respnfce";

    private static final String RESP_NFCE_CAMEL_CASE = "respNfce";

    public EntregadorRespostaVendaDuplicadaHandler(String pastaSaida) {
        this.pastaSaida = pastaSaida;
        // The copy folder is a sibling path with "Copia" appended, for example "/saida" becomes
        // "/saidaCopia", not a subfolder of the output.
        this.pastaRetornoCopia = pastaSaida + "Copia";
    }

    @Override
    public void handle(EMensagemCrua emsg) {

        LOG.info("Buscando resposta anterior para venda duplicada");

        String nomeArquivoEntrada = obterNomeArquivoEntrada(emsg);

        Path caminhoRespostaAnterior = buscarRespostaAnterior(nomeArquivoEntrada);

        // Null covers both no matching file and a failed directory walk.
        if (caminhoRespostaAnterior == null) {
            LOG.error("Nao foi encontrada resposta anterior para venda duplicada");
            return;
        }

        String conteudoRespostaAnterior = lerConteudoArquivoResposta(caminhoRespostaAnterior);

        if (conteudoRespostaAnterior == null) {
            return;
        }

        try {
            entregarResposta(conteudoRespostaAnterior, nomeArquivoEntrada);
            LOG.info("Resposta anterior reentregue com sucesso.");
        } catch (IOException e) {
            LOG.error("Nao foi possivel reentregar resposta.", e);
        }
    }

    private String obterNomeArquivoEntrada(EMensagemCrua emsg) {
        return PREFIXO_ARQUIVO_RESPOSTA + emsg.getMetaMensagem().getNome();
    }

    private Path buscarRespostaAnterior(String nomeArquivo) {

        try {
            // The walk descends into every subfolder of the copy folder. When several files match
            // ignoring case, the first one the walk reaches is used.
            return Files.walk(Paths.get(pastaRetornoCopia))
                .filter(candidato -> Files.isRegularFile(candidato))
                .filter(path -> path.getFileName().toString().equalsIgnoreCase(nomeArquivo))
                .findFirst()
                .orElse(null);
        } catch (IOException e) {
            LOG.error("Nao foi possivel buscar o arquivo de resposta na pasta.", e);
            return null;
        }
    }

    private String lerConteudoArquivoResposta(Path caminhoRespostaAnterior) {

        List<String> lines = null;

        try {
            lines = Files.readAllLines(Paths.get(caminhoRespostaAnterior.toString()));
        } catch (IOException e) {
            LOG.error("Nao foi possivel ler o arquivo de resposta anterior.", e);
        }

        if (lines == null) {
            return null;
        }

        // Lines are rejoined with the platform line separator, so the original line endings and
        // any final line break are not kept byte for byte.
        return String.join(System.lineSeparator(), lines);
    }

    private void entregarResposta(String conteudoRespostaAnterior, String nomeArquivo) throws IOException {
        //Ajusta o prefixo do nome do arquivo de "respnfce" para "respNfce"
        nomeArquivo = nomeArquivo.replace(RESP_NFCE_LOWER_CASE, RESP_NFCE_CAMEL_CASE);

        LOG.info("Reentregando resposta obtida na pasta retornoCopia.");

        String caminhoArquivo = this.pastaSaida + File.separator + nomeArquivo;

        Path arquivo = Paths.get(caminhoArquivo);

        //Se o arquivo ja existir na pastaSaida sera excluido antes da reentrega
        if (Files.exists(arquivo)) {
            Files.delete(arquivo);
        }

        FileWriter writer = new FileWriter(caminhoArquivo);
        writer.write(conteudoRespostaAnterior);
        writer.close();
    }
}
