/*
 * Registers the PKCS#11 tokens of every company whose certificate type is A3 with the shared
 * SimplePKCS11Manager wrapper, then checks each token's certificate against the company's base
 * CNPJ. Per-company failures are logged and never stop the loop, so startup continues with
 * whatever tokens loaded. A static flag makes inicializar run once, and reinicializar removes the
 * slots and runs it again.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.nfe.entidade.EParametrosEmpresa;
import br.com.zenmeren.nfe.entidade.TipoCertificado;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.ca.Extrator;
import br.com.zenmeren.util.ca.PKCS11Wrapper;
import br.com.zenmeren.util.ca.SimplePKCS11Manager;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>Inicializa os tokens PKCS11 (certificados A3) das empresas, usando o slot e o PIN parametrizados,
 * e valida se o CNPJ do certificado de cada token corresponde ao da empresa.</p>
 */
public final class InicializaCertificadosEmpresasPKCS11 {
	private static final Logger LOGGER = Logger.getLogger(InicializaCertificadosEmpresasPKCS11.class);
	/**
	 * Set only at the end of inicializar, even when every token failed, so later calls do nothing
	 * until reinicializar clears it.
	 */
	private static boolean inited=false;

	private InicializaCertificadosEmpresasPKCS11() {
		super();
	}
	
	public static void inicializar(){
		if(inited){
			//ja inicializado
			return;
		}
		
		EParametrosEmpresa eparfiltro=new EParametrosEmpresa();
		eparfiltro.setTipoCertificado(TipoCertificado.A3);
		
		List<EParametrosEmpresa> list=
				new NEmpresa().getDaoService().listar(eparfiltro, null).getList();

		SimplePKCS11Manager manager = SimplePKCS11Manager.getInstance();
		PKCS11Wrapper wrapper = manager.getWrapper();

		for (EParametrosEmpresa epar : list) {
			Integer slot=null;
			String nomeExibicao=null;
			try{
				slot=epar.getSlot();
				nomeExibicao=epar.getEmpresa().getNomeExibicao();
				
				PKCS11Wrapper.PKCS11Params param = new PKCS11Wrapper.PKCS11Params();
				
				param.setSlot(slot);
				param.setPin(epar.getPin());

				wrapper.add(param);
				LOGGER.debug(String.format("Inicializado token da empresa '%s' no slot '%s'", nomeExibicao, slot));
			}catch(Exception e){
				LOGGER.error(String.format("Falha ao inicializar token da empresa '%s' no slot '%s': %s", nomeExibicao, slot, e.getMessage()), e);
			}
		}
		
		
		// aguarda um segundo antes de validar os tokens
		try {
			// A one-second pause separates registration from validation; an interrupt ends the
			// pause early and restores the thread's interrupt flag.
			Thread.sleep(1000);
		}catch (InterruptedException e) {
			LOGGER.trace("Thread interrompida: ", e);
			Thread.currentThread().interrupt();
		}
		
		for (EParametrosEmpresa epar : list) {
			try{
				Integer slot=epar.getSlot();
				
				KeyStore ks = wrapper.getPKCS11KeyStore(slot);
		
				// Only the first alias of the token is checked; an empty token makes nextElement
				// throw, which the catch below logs.
				String alias = ks.aliases().nextElement();
		 		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				
		 		Extrator extrator = new Extrator(cert);
		 		String cnpj = extrator.getEDadosCertificado().getCnpj();
		 		// The full CNPJ in the certificate must start with the company's base CNPJ; a
		 		// mismatch is logged, but the token stays registered.
		 		if (!cnpj.startsWith(epar.getEmpresa().getCnpjBaseString())) {
		 			LOGGER.error(String.format("O provider PKCS11 com nome %s contem o certificado com cnpj %s", slot, cnpj));
		 		}
			}catch(Exception e){
				LOGGER.error(String.format("Falha ao validar CNPJ do token da empresa '%s' no slot '%s': %s", epar.getEmpresa().getNomeExibicao(), epar.getSlot(), e.getMessage()), e);
			}
		}
		
		inited=true;
	}
	
	/**
	 * Pode ser utilizado para reinicializar os providers, caso tenha expirado
	 * os certificados jah carregados
	 */
	public synchronized static void reinicializar() {
		if (inited) {
			EParametrosEmpresa eparfiltro = new EParametrosEmpresa();
			eparfiltro.setTipoCertificado(TipoCertificado.A3);
			
			List<EParametrosEmpresa> list = new NEmpresa().getDaoService()
					.listar(eparfiltro, null).getList();
			
			SimplePKCS11Manager manager = SimplePKCS11Manager.getInstance();
			PKCS11Wrapper wrapper = manager.getWrapper();

			for (EParametrosEmpresa epar : list) {
				// Companies without a slot are skipped, since there is nothing to remove.
				if(epar.getSlot()!=null){
					try {
						wrapper.remove(epar.getSlot());
					}catch(Exception e){
						LOGGER.error(String.format("Falha ao inicializar token da empresa '%s' no slot '%s': %s", epar.getEmpresa().getNomeExibicao(), epar.getSlot(), e.getMessage()), e);
					}
				}
			}

			inited=false;
		}
		
		inicializar();
		
		
	}

}
