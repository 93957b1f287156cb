/*
 * Singleton factory that builds a new FileConfigComplementoProdutoProvider on every call. The
 * provider reads a classpath file named after the enterprise id as
 * "/complementoProdutos-<id>.txt". Nothing is cached, so each call rereads and reparses the file,
 * and a missing file is rethrown as an unchecked RuntimeException.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProdutoProvider;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProdutoProviderFactory;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.FileNotFoundException;

public class FileConfigComplementoProdutoProviderFactory implements
		IComplementoProdutoProviderFactory {

	private static FileConfigComplementoProdutoProviderFactory instance =
		new FileConfigComplementoProdutoProviderFactory();
	
	private FileConfigComplementoProdutoProviderFactory() {
	}
	
	public static FileConfigComplementoProdutoProviderFactory getInstance() {
		return instance;
	}
	
	@Override
	public IComplementoProdutoProvider getProvider(Object enterpriseId) {

		File fileLayoutCompl;
		try {
			fileLayoutCompl =
				Arquivo.getArquivoRelativoClasspath("/complementoProdutos-" + getEnterpriseIdAsString(enterpriseId) + ".txt");
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		return new FileConfigComplementoProdutoProvider(fileLayoutCompl);
	}

	private String getEnterpriseIdAsString(Object enterpriseId) {
		// A UCpfCnpj contributes its unmasked digits to the file name; any other id contributes
		// its toString(), and a null id throws NullPointerException here.
		if (enterpriseId instanceof UCpfCnpj) {
			return ((UCpfCnpj)enterpriseId).getNoMask();
		}
		
		return enterpriseId.toString();
	}
}
