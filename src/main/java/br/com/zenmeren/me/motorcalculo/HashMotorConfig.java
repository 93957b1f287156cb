/*
 * Keeps, per unit, the payload hash loaded into the calculation engine, in a properties file keyed
 * by the unit's unmasked CPF/CNPJ. The file lives under MTPConfig's root folder and is created
 * with only a header comment when missing; when no root folder is set, the classpath copy is used.
 * getHash and setHash reread the file on every call and are synchronized on the single lazily
 * created instance, so within this JVM a read never interleaves with a rewrite.
 */
package br.com.zenmeren.me.motorcalculo;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registra, por unidade, o hash do payload carregado no motor de calculo.
 */
public class HashMotorConfig {
    private static final Logger LOG = LoggerFactory.getLogger(HashMotorConfig.class);
    private static final String BARRA = "/";
    protected static final String HASH_MOTOR_PROPERTIES = "hash-motor.properties";

    private static HashMotorConfig instance;

    private HashMotorConfig() {
    }

    public synchronized static HashMotorConfig getInstance() {
        if (instance == null) {
            instance = new HashMotorConfig();
        }
        return instance;
    }

    private File getArquivoConfig() throws FileNotFoundException {
        // Sem pasta raiz configurada, usa o arquivo do classpath
        if (MTPConfig.getPastaRaiz() == null) {
            // Without a root folder the classpath copy is used and no default file is created.
            return Arquivo.getArquivoRelativoClasspath(HASH_MOTOR_PROPERTIES);
        }

        File arquivoConfig = getArquivoConfigAbsoluto();
        if (!arquivoConfig.exists()) {
            // If saving fails, only an error is logged; opening the missing file later throws
            // IOException, which getHash and setHash log.
            salvarArquivoConfigPadrao(arquivoConfig);
        }

        return arquivoConfig;
    }

    protected File getArquivoConfigAbsoluto() {
        return new File(MTPConfig.getPastaRaiz().getAbsolutePath() + BARRA + HASH_MOTOR_PROPERTIES);
    }

    protected void salvarArquivoConfigPadrao(File arquivoConfig) {
        try {
            Arquivo.salvarArquivo(arquivoConfig, "#CNPJ:HASH");
        } catch (IOException e) {
            LOG.error("Nao foi possivel salvar o arquivo " + HASH_MOTOR_PROPERTIES, e);
        }
    }

    public synchronized String getHash(UCpfCnpj cpfCnpj) {
        if (Objects.isNull(cpfCnpj)) {
            LOG.info("Cpf/cnpj veio vazio, não pegarei hash");
            return null;
        }

        // Any read failure is logged and yields null, the same result as a unit with no stored
        // hash.
        try (InputStream input = Files.newInputStream(getArquivoConfig().toPath())) {

            Properties prop = new Properties();

            // Carrega o arquivo properties
            prop.load(input);

            return prop.getProperty(cpfCnpj.getNoMask());
        } catch (IOException ex) {
            LOG.error("Erro ao ler arquivo para buscar hash do motor para o cnpj/cnpj [{}]", cpfCnpj.getNoMask(), ex);
        }

        return null;
    }

    public synchronized void setHash(UCpfCnpj cpfCnpj, String hash) {
        if (Objects.nonNull(cpfCnpj)) {

            try {
                File arquivoConfig = getArquivoConfig();
                Properties prop = new Properties();

                // Mantem os hashes ja gravados das demais unidades
                try (InputStream input = Files.newInputStream(arquivoConfig.toPath())) {
                    prop.load(input);
                }

                try (OutputStream output = Files.newOutputStream(arquivoConfig.toPath())) {
                    LOG.info("Inserindo novo hash [{}] para o cpf/cnpj [{}]", hash, cpfCnpj.getNoMask());

                    // Properties rejects a null value with NullPointerException, which the
                    // IOException handler does not catch, so hash must not be null.
                    prop.setProperty(cpfCnpj.getNoMask(), hash);

                    // The "#CNPJ:HASH" header is not kept, because load skips comments and store
                    // writes only its own date line.
                    prop.store(output, null);
                }
            } catch (IOException ex) {
                LOG.error("Erro ao atualizar hash do motor para o cnpj/cnpj [{}]", cpfCnpj.getNoMask(), ex);
            }
        } else {
            LOG.info("Cpf/cnpj veio vazio, não atualizarei hash [{}]", hash);
        }
    }
}
