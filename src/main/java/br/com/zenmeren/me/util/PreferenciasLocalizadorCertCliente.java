package br.com.zenmeren.me.util;

import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.IOException;

import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

/**
 * Classe que sabe como encontrar um certificado de cliente em uitlização no sistema. 
 * A forma de configuração dos cerficicados será através dos arquivos de
 * configuração do OOBJ.
 * 
 */
public class PreferenciasLocalizadorCertCliente implements LocalizadorCertCliente {
	/** {@inheritDoc} */
	@Override
	public DadosCertCliente localizarDadosCert(final UCpfCnpj cnpj) 
			throws CertificadoNaoLocalizadoException {
		// Configuration is looked up per emitter, using the CNPJ without mask as the key.
		final MTPConfig config = MTPConfig.getInstance(cnpj.getNoMask());
		
		// procura o certificado de cliente através das configurações ...
		final DadosCertCliente dc = new DadosCertCliente();
		
		final String tipo = config.getString(MTPConfig.MTP_KEYS.CERTIFICADO_TIPO);
		dc.setKeystoreType(tipo);
		
		// The type decides which fields are read: A3 uses a slot number and a DLL, A1 uses a file
		// path whose bytes are loaded now.
		if (TipoCertificado.isA3(tipo)) {
			this.localizarDadosCertificadoA3(config, dc);
		
		} else if (TipoCertificado.isA1(tipo)) {
			this.localizarDadosCertificadoA1(config, dc);
			
		} else if (TipoCertificado.isNuvem(tipo)) {
			// A cloud certificate is signaled through the not-found exception so callers treat it
			// as no local certificate rather than an error.
			throw new CertificadoNaoLocalizadoException("DF-e será assinado no "
							+ "servidor, pois está configurado para utilizar "
							+ "certificado na nuvem.");
		}  else {
			// Unknown types fail with an unchecked exception, not the not-found one, so callers do
			// not mistake them for a missing certificate.
			throw new RuntimeException("Tipo de certificado nao reconhecido: " + tipo);
		}
		
		// Password or PIN is set last and applies to both A1 and A3.
		dc.setKeystorePass(config.getString(MTPConfig.MTP_KEYS.CERTIFICADO_SENHA_OU_PIN));
		
		return dc;
	}

	/**
	 * Localiza o caminho para um certificado do tipo A3.
	 * 
	 * @param config
	 *            configuração onde estão os dados do certificado.
	 * @param dc
	 *            bean que receberá os dados do certificado.
	 */
	private void localizarDadosCertificadoA3(final MTPConfig config,
			final DadosCertCliente dc) {

		int slot;
		try {
			// The slot key holds either a string or an integer; a string that is not numeric, or a
			// non-string value, falls back to getInt.
			slot = Integer.parseInt(config.getString(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT));
			
		} catch (RuntimeException e) { // pode estar com o tipo integer...
			slot = config.getInt(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT);
		}
		dc.setKeySlot(slot);
		dc.setKeystoreDll(config.getString(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_DLL));
	}

	/**
	 * Localiza o caminho para um certificado do tipo A1.
	 * 
	 * @param config
	 *            configuração onde estão os dados do certificado.
	 * @param dc
	 *            bean que receberá os dados do certificado.
	 */
	private void localizarDadosCertificadoA1(final MTPConfig config, final DadosCertCliente dc) {
		final String pathCertificadoA1 = config.getString(MTPConfig.MTP_KEYS.CERTIFICADO_CAMINHO_OU_SLOT);
		dc.setKeystorePath(pathCertificadoA1);
		
		try {
			// The certificate is read eagerly, so an unreadable path fails here as not-found
			// instead of at signing time.
			dc.setKeystoreByteArray(Arquivo.toByteArray(pathCertificadoA1));
		} catch (IOException e) {
			throw new CertificadoNaoLocalizadoException(
					"Falha ao ler o conteudo do certificado em " + pathCertificadoA1, e);
		}
	}
}
