/*
 * Fills the property map for each imported file: "unidade" gets the issuer CNPJ found in the file
 * content, or the constructor default when none is found. The keys "enviarEmail" and "enviarDame"
 * are set to "true" only when the matching MEConfig flags are on, and are otherwise left
 * untouched.
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.me.reader.ReaderUtil;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;

import gov.sefaz.util.pdes.util.ArquivoPropertyReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ImportacaoArquivoPropertyReader implements ArquivoPropertyReader {

	/**
	 * Fallback CNPJ used when the input text yields no issuer.
	 */
	private final String cnpjEmitPadrao;

	public ImportacaoArquivoPropertyReader(String cnpjEmitPadrao) {
		this.cnpjEmitPadrao = cnpjEmitPadrao;
	}

	@Override
	public void readProperties(String input, File file, HashMap<String, Object> props) throws IOException {
		String cnpjEmit = cnpjEmitPadrao;
		// The unmasked CNPJ taken from the content wins over the default.
		UCpfCnpj ucnpj = ReaderUtil.getCnpjEmitFromProc(input);
		if (ucnpj != null) {
			cnpjEmit = ucnpj.getNoMask();
		}
		props.put("unidade", cnpjEmit);
		// Both flags are read from MEConfig using MTPConfig key constants; false values add
		// nothing, so they do not clear existing entries.
		if (MEConfig.getInstance().getBoolean(MTPConfig.MTP_KEYS.IMPORTACAO_ENVIAR_EMAIL)) {
			props.put("enviarEmail", "true");
		}
		if (MEConfig.getInstance().getBoolean(MTPConfig.MTP_KEYS.IMPORTACAO_ENVIAR_DAME_EMAIL)) {
			props.put("enviarDame", "true");
		}
	}

}
