/*
 * Variant of the older SEFAZ NF-e lote converter that is built without an xconv element.
 * Environment, emission type and pre-treatment flags are taken from MTPConfig instead.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class ConversorLoteNfeSefazBureau extends ConversorLoteNfeSefazAntigo implements ConversorEnvio {

	/**
	 * Default configuration, read once when the class loads and shared by all instances.
	 */
	private static MTPConfig mtpconfig = MTPConfig.getInstancePadrao();

	public ConversorLoteNfeSefazBureau() {
		super(null);
	}

	public static String getPadraoEntrada() {
		// The "lote" prefix is optional: "nfe-12.xml" and "dir/lotenfe-12.xml" both match.
		return "([a-zA-Z0-9 \\-_]*[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml";
	}

	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		// The environment is looked up per issuer, not from the default configuration.
		return MTPConfig.getAmbiente(cnpj);
	}

	protected TIPO_EMISSAO getContingenciaAtivada() {
		return mtpconfig.getTipoEmissao();
	}

	protected boolean isPreTratarXmlOobj() {
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.CONV_OOBJ_PRE_TRATAR);
	}

	protected boolean isRemoverAcentuacao() {
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.INTEGRACAO_REMOVER_ACENTUACAO);
	}
}
