/*
 * Configures the Open Solution TXT NF-e batch converter for bureau use. The parent is built with a
 * null element, and environment, emission type, Oobj XML pre-treatment and accent removal are read
 * from the default MTPConfig instance. Access keys are kept exactly as they arrive.
 */
package br.com.zenmeren.me.recepcao.os;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;

public class ConversorLoteNfeTxtOpenSolutionBureauAdapter extends ConversorLoteNfeTxtOpenSolutionAdapter
	implements ConversorEnvio {
	
	/**
	 * One static config reference shared by every instance of this adapter.
	 */
	private static MTPConfig mtpconfig = MTPConfig.getInstancePadrao();
	
	public ConversorLoteNfeTxtOpenSolutionBureauAdapter() {
		// No conversion element is passed, so the overrides below take their settings from
		// MTPConfig instead.
		super(null);
	}
	
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		// The environment is looked up per emitter CNPJ through the static MTPConfig method, not
		// through the shared instance field.
		return MTPConfig.getAmbiente(cnpj);
	}
	
	@Override
	protected TIPO_EMISSAO getContingenciaAtivada() {
		return mtpconfig.getTipoEmissao();
	}
	
	@Override
	protected boolean isPreTratarXmlOobj() {
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.CONV_OOBJ_PRE_TRATAR);
	}
	
	@Override
	protected boolean isRemoverAcentuacao() {
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.INTEGRACAO_REMOVER_ACENTUACAO);
	}
	
	@Override
	protected void aprumarChavesAcesso(EnviNFeDocument envi) {
		// NAO faz nada: as chaves de acesso sao mantidas como vieram
	}
}
