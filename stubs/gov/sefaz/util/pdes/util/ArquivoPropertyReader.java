/*
 * Substituto da biblioteca externa gov.sefaz.util.pdes (sem artefato em registro publico): le as
 * propriedades de fila de um arquivo antes de ele ser enfileirado pelo EnfileiradorArquivos.
 */
package gov.sefaz.util.pdes.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public interface ArquivoPropertyReader {

	void readProperties(String input, File file, HashMap<String, Object> props) throws IOException;
}
