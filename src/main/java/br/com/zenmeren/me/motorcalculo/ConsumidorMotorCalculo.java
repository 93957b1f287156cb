/*
 * Reads raw messages from a JMS queue and writes each payload, GZip-decompressed, to a file in an
 * input directory named after the payload hash. novaMensagem unbinds the XML and then checks, in
 * this order, that the hash property differs from the hash HashMotorConfig holds for the unit,
 * that the derived file name is a single plain name with no existing file, and that content and
 * hash are not blank. A failed check discards the message. iniciarMotorCalculo must run first,
 * because buildPath reads the directory it stores.
 */
package br.com.zenmeren.me.motorcalculo;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.DecompressBase64Exception;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;
import br.com.zenmeren.util.thread.InfinityThreadPoolExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Consumidor de mensagens cruas da fila do motor de calculo.
 * Grava o conteudo descompactado de cada payload em um arquivo no diretorio de entrada.
 */
public class ConsumidorMotorCalculo implements ConsumidorListener {

    private static final Logger LOG = Logger.getLogger(ConsumidorMotorCalculo.class);
    private static final String NOME_THREAD = "Consumidor-Mensagens-Motor-Calculo";
    private static final String HASH_NOVO_PAYLOAD = "hashNovoPayload";
    private static final String NOME_ARQUIVO_ENTRADA = "motor-calculo-%s.json";
    /**
     * Input directory, set by iniciarMotorCalculo and read by buildPath for every file written.
     */
    private String dirEntrada;

    public void iniciarMotorCalculo(String filaDestino, String dirEntrada) {
        ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(filaDestino, null, this).build();

        // The consumer is handed to InfinityThreadPoolExecutor; this object keeps no reference to
        // either of them.
        new InfinityThreadPoolExecutor(consumidor, NOME_THREAD);
        this.dirEntrada = dirEntrada;
        // Checked only when the JVM runs with assertions enabled; otherwise a blank directory is
        // accepted.
        assert StringUtils.isNotBlank(dirEntrada);
    }

    @Override
    public boolean novaMensagem(String fila, Message obj) throws ReenfileirarException {

        // Every path returns true, including validation failures, other errors and non-text
        // messages. The three validate helpers throw MotorCalculoValidacaoException, which is
        // logged as a warning; any other exception is logged as an error.
        if (obj instanceof TextMessage) {

            TextMessage textMessage = (TextMessage) obj;
            try {

                EMensagemCrua mensagemCrua = MensagemCruaXmlBind.unbind(textMessage.getText());
                UCpfCnpj unidade = mensagemCrua.getMetaMensagem().getUnidade();

                String hashPayload = validateAndGetHashPayload(textMessage, unidade);
                Path pathFile = validateAndGetPathArquivoEntrada(hashPayload);
                String encondedContent = validateAndGetConteudoMensagem(mensagemCrua, hashPayload);

                LOG.info("Payload " + hashPayload + " da unidade " + mensagemCrua.getMetaMensagem().getUnidade()
                            + " esta sendo internalizado para o Motor de Calculo.");

                // When decompression fails, decodeContent returns an empty string, and that empty
                // content is still written to the file.
                String content = decodeContent(encondedContent);
                mensagemCrua.setConteudo(content);
                salvarArquivo(pathFile, content);

            } catch (MotorCalculoValidacaoException e) {
                LOG.warn(e.getMessage());
            } catch (Exception e) {
                LOG.error("Nao foi possivel internalizar a mensagem da fila motor de calculo. Erro: " + e.getMessage() + " Mensagem sera descartada.");
            }
        } else {
            LOG.error("Mensagem enfileirada nao e uma TextMessage entao sera descartada.");
        }

        return true;
    }

    private static String validateAndGetConteudoMensagem(EMensagemCrua mensagemCrua, String hashPayload)
            throws MotorCalculoValidacaoException {
        String encondedContent = mensagemCrua.getConteudo();
        if (StringUtils.isAnyBlank(encondedContent, hashPayload)) {
            throw new MotorCalculoValidacaoException(
                    "Mensagem sera descartada pelo motivo: Conteudo ou hashPayload estao vazios ou nulos.");
        }
        return encondedContent;
    }

    private Path validateAndGetPathArquivoEntrada(String hashPayload) throws MotorCalculoValidacaoException {
        String nomeArquivoFinal = String.format(NOME_ARQUIVO_ENTRADA, hashPayload);
        Path nomeArquivo = Paths.get(nomeArquivoFinal);
        // Rejects hashes that would change the directory: hash "a/b" gives
        // "motor-calculo-a/b.json", whose Path has two name elements, so the message is discarded.
        if (nomeArquivo.getNameCount() != 1 || !nomeArquivoFinal.equals(nomeArquivo.getFileName().toString())) {
            throw new MotorCalculoValidacaoException("Nome de arquivo invalido: " + nomeArquivoFinal
                    + ", a mensagem atual será descartada.");
        }
        Path pathFile = buildPath(nomeArquivoFinal);

        // A file that already has this name means the payload is still being loaded, so the new
        // message is dropped instead of overwriting that file.
        if (pathFile.toFile().exists()) {
            throw new MotorCalculoValidacaoException("Já existe um arquivo sendo carregado: " + nomeArquivoFinal
                    + ", a mensagem atual será descartada.");
        }
        return pathFile;
    }

    private String validateAndGetHashPayload(TextMessage textMessage, UCpfCnpj unidade)
            throws JMSException, MotorCalculoValidacaoException {
        String hashPayload = textMessage.getStringProperty(HASH_NOVO_PAYLOAD);
        String hashLocal = getHashMotorCalculoCnpj(unidade);

        // Discards only when a stored hash exists and equals the property: stored "abc" with
        // property "abc" is rejected, while no stored hash or a different one passes.
        if (StringUtils.isNotEmpty(hashLocal) && StringUtils.equals(hashLocal, hashPayload)) {
            throw new MotorCalculoValidacaoException("Hash do payload recebido " + hashLocal
                    + " é igual ao carregado no motor " + " para a unidade " + unidade + ". Mensagem sera descartada.");
        }
        return hashPayload;
    }

    /**
     * Protected, like decodeContent, salvarArquivo and buildPath, so a subclass can replace each
     * step.
     */
    protected String getHashMotorCalculoCnpj(UCpfCnpj cnpj) {
        HashMotorConfig hashMotorConfig = HashMotorConfig.getInstance();
        return hashMotorConfig.getHash(cnpj);
    }

    protected String decodeContent(String encondedContent) {
        try {
            return ArquivoCompress.decompressGZip(encondedContent.getBytes());
        } catch (DecompressBase64Exception e) {
            LOG.warn("Falha ao realizar descompactação...");
            LOG.debug("Conteudo da mensagem: " + encondedContent);
            return "";
        }
    }

    protected void salvarArquivo(Path pathFile, String content) throws IOException {
        Arquivo.salvarArquivo(new File(pathFile.toString()), content);
    }

    protected Path buildPath(String nomeArquivo) {
        return Paths.get(this.dirEntrada, nomeArquivo);
    }
}
