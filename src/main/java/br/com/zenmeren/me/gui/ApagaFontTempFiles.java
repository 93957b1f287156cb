package br.com.zenmeren.me.gui;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes leftover temporary font files or directories created by printing.
 */
public class ApagaFontTempFiles {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApagaFontTempFiles.class);
    /**
     * Apague arquivos de fontes que podem ter sido utilizados durante impressão
     */
    void apagarArquivosTemporarios() {
        // reference to the temporal directory
        String tempDirString = System.getProperty("java.io.tmpdir");
        File tempDirFolder = new File(tempDirString);
        // The regex must match the whole file name: the font files that Font.createFont leaves, "+~JF<n>.tmp".
        File[] files = tempDirFolder.listFiles((File pathname) -> pathname.getName().matches("\\+~JF.*\\.tmp"));

        // checks if the directory has files
        if (files != null) {
            // listFiles returns null if the temp path is not a readable directory, and in that
            // case nothing is logged or deleted.
            LOGGER.info(String.format("Foram encontrados %d arquivos para serem excluídos do diretório temporário (%s).", files.length, tempDirFolder.getAbsoluteFile()));
            for (File file : files) {
                try {
                    if (file.isDirectory()) {
                        LOGGER.info("Tentando apagar diretório " + file.getAbsolutePath());
                        if (Arquivo.apagarDiretorio(file)) {
                            LOGGER.info("Diretorio apagado com sucesso");
                        }
                    } else {
                        Files.delete(file.toPath());
                    }
                } catch (IOException ioExp) {
                    LOGGER.warn(String.format("Não foi possível excluir o arquivo [%s]. Motivo: [%s].", file.getName(), ioExp.getMessage()));
                }
            }
        }
    }
}
