package oobj.nfe.util;

import java.io.File;

/**
 * Localiza o certificado pelo cadastro da empresa no banco, com os arquivos dos certificados A1 na
 * pasta dada.
 */
public class BancoXmlLocalizadorCertCliente extends BancoLocalizadorCertCliente {

	/**
	 * Only makes the folder constructor public; all lookup behaviour is the parent's.
	 */
	public BancoXmlLocalizadorCertCliente(File pastaCertificados) {
		super(pastaCertificados);
	}
}
