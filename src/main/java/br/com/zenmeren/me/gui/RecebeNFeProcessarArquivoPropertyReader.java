/*
 * Fills the "unidade" property with the emitter CNPJ read from the input text, without its mask,
 * falling back to the default given at construction when no CNPJ is found (null).
 */
package br.com.zenmeren.me.gui;

import br.com.zenmeren.me.reader.ReaderUtil;
import br.com.zenmeren.util.UCpfCnpj;

import gov.sefaz.util.pdes.util.ArquivoPropertyReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class RecebeNFeProcessarArquivoPropertyReader implements ArquivoPropertyReader {
	
	private final String cnpjEmitPadrao;
	
	public RecebeNFeProcessarArquivoPropertyReader(String cnpjEmitPadrao){
		this.cnpjEmitPadrao = cnpjEmitPadrao;
	}
	
	@Override
	public void readProperties(String input, File file, HashMap<String, Object> props) throws IOException {
		String cnpjEmit = cnpjEmitPadrao;
		UCpfCnpj ucnpj = ReaderUtil.getCnpjEmitFromProc(input);
		if(ucnpj != null) {
			cnpjEmit = ucnpj.getNoMask();
		}
		
		props.put("unidade", cnpjEmit);
	}
	
}
