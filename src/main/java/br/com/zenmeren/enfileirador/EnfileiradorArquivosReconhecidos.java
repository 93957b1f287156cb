/*
 * Checks each input file before it is queued. It first identifies the document type from the raw
 * text and, if that fails, from a sanitized copy of the XML. Processed DF-e, processed events,
 * inutilização records and CF-e documents are passed on to the base EnfileiradorArquivos
 * processing. Any other file is saved under a "rejeitos" folder inside the work directory and
 * logged as a warning.
 */
package br.com.zenmeren.enfileirador;

import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.xml.wrapper.XmlOptionsUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.fila.Enfileirador;

import gov.sefaz.util.pdes.RetornoProcessamento;
import gov.sefaz.util.pdes.util.ArquivoPropertyReader;
import gov.sefaz.util.pdes.util.EnfileiradorArquivos;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;

public class EnfileiradorArquivosReconhecidos extends EnfileiradorArquivos {

	private static final Logger LOGGER = Logger.getLogger(EnfileiradorArquivosReconhecidos.class);

	private File pastaRejeitos;

	public EnfileiradorArquivosReconhecidos(Enfileirador enfileirador, File dirEntrada, File dirTrabalho, FileFilter filter, ArquivoPropertyReader propReader, boolean excluirProcessados) {
		super(enfileirador, dirEntrada, dirTrabalho, filter, propReader, excluirProcessados);
		// The rejects folder is derived from the work directory, so each work directory gets its
		// own rejects folder.
		pastaRejeitos = new File(dirTrabalho, "rejeitos");
	}

	@Override
	public Collection<RetornoProcessamento> processar(String input, File file, int nivel) throws Exception {
		TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(input);
		if (tipoDocumento.isDesconhecido()) {
			// The sanitized XML is used only for this second identification attempt; the original
			// input is what gets forwarded or saved.
			tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(XmlOptionsUtil.sanitizarXml(input));
		}
		if (permiteEnfileirar(tipoDocumento)) {
			return super.processar(input, file, nivel);
		} else {
			// garantirNaoConflito with "_" picks a name that does not clash with a file already in
			// the rejects folder, so repeated rejects of the same name are not overwritten.
			File f = Arquivo.garantirNaoConflito(new File(pastaRejeitos, file.getName()), "_");
			try {
				Arquivo.salvarArquivo(f, input);
				if (tipoDocumento.isDesconhecido()) {
					LOGGER.warn(String.format("Tipo de documento nao reconhecido. Nome do arquivo: %s", file.getAbsolutePath()));
				} else {
					LOGGER.warn(String.format("Tipo de documento '%s' nao permite enfileiramento. Nome do arquivo: %s", tipoDocumento.toString(), file.getAbsolutePath()));
				}
				// Rejected files yield null rather than a collection of results.
				return null;
			} catch (IOException e1) {
				LOGGER.error(e1.getMessage(), e1);
				// The IOException is logged and then rethrown wrapped in a plain Exception, which
				// matches the signature of processar.
				throw new Exception(e1);
			}
		}
	}

	private boolean permiteEnfileirar(TIPO_DOCUMENTO tipoDocumento) {
		return tipoDocumento.isProcDFe() || tipoDocumento.isProcEventoDFe() || tipoDocumento.isProcInutilizacao() || tipoDocumento.isCfe();
	}

}
