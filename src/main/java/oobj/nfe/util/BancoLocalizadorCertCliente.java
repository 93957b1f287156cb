package oobj.nfe.util;

import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.File;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

/**
 * Localiza o certificado pelo cadastro da empresa no banco (EParametrosEmpresa): no A3, o slot e o
 * PIN, com a biblioteca PKCS#11 da configuracao CERTIFICADO_CAMINHO_DLL; no A1, o arquivo
 * &lt;CNPJ&gt;.pfx ou .p12 (o CNPJ completo ou a raiz) da pasta de certificados
 * (CAMINHO_PASTA_CERTIFICADOS), com o PIN como senha.
 */
public class BancoLocalizadorCertCliente implements LocalizadorCertCliente {

	private final File pastaCertificados;

	public BancoLocalizadorCertCliente() {
		// A missing setting becomes the folder "null" through String.valueOf, and it fails only
		// when a file is looked up.
		this(new File(String.valueOf(MEConfig.getInstance().getString("CAMINHO_PASTA_CERTIFICADOS"))));
	}

	/**
	 * Lets a subclass point at another certificate folder.
	 */
	protected BancoLocalizadorCertCliente(File pastaCertificados) {
		this.pastaCertificados = pastaCertificados;
	}

	@Override
	public DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) throws CertificadoNaoLocalizadoException {
		EParametrosEmpresa parametros;
		try {
			parametros = NEmpresa.getInstance().consultar(cnpj).getParametros();
		} catch (NaoEncontradoException e) {
			// An unknown company is reported as a missing certificate, and the cause is kept.
			throw new CertificadoNaoLocalizadoException(e.getMessage(), e);
		}
		// Null parameters or no type fall to the last branch and throw, so tipo is non-null after
		// the if chain.
		TipoCertificado tipo = parametros != null ? parametros.getTipoCertificado() : null;
		DadosCertCliente dc = new DadosCertCliente();
		if (tipo == TipoCertificado.A3) {
			// For A3, the slot must be set; a null slot fails on unboxing.
			dc.setKeySlot(parametros.getSlot().intValue());
			dc.setKeystoreDll(MEConfig.getInstance().getString("CERTIFICADO_CAMINHO_DLL"));
		} else if (tipo == TipoCertificado.A1) {
			dc.setKeystorePath(localizarArquivo(cnpj).getAbsolutePath());
		} else {
			throw new CertificadoNaoLocalizadoException("Empresa " + cnpj.getNoMask() + " sem certificado local (" + tipo
					+ "): o DF-e sera assinado no servidor.");
		}
		dc.setKeystoreType(tipo.getKeystore());
		// The PIN serves as the keystore password for both A1 and A3.
		dc.setKeystorePass(parametros.getPin());
		return dc;
	}

	private File localizarArquivo(UCpfCnpj cnpj) {
		// Tries the full CNPJ before the root, and .pfx before .p12; the first existing file wins.
		// The order is 11222333000181.pfx, 11222333000181.p12, then the root with each extension.
		for (String nome : new String[] { cnpj.getNoMask(), cnpj.getCnpjBase().getNoMask() }) {
			for (String extensao : new String[] { ".pfx", ".p12" }) {
				File arquivo = new File(pastaCertificados, nome + extensao);
				if (arquivo.isFile()) {
					return arquivo;
				}
			}
		}
		// Unchecked, so it needs no throws clause here.
		throw new CertificadoNaoLocalizadoException("Certificado A1 de " + cnpj.getNoMask() + " nao encontrado em " + pastaCertificados);
	}
}
