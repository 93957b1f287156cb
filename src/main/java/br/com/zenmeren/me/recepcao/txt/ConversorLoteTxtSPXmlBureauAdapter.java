/*
 * Adapts the older SP lot text-to-XML converter for bureau use. Oobj XML pre-treatment is always
 * on, accent removal and tipo de emissão follow the default MTPConfig instance, and ambiente is
 * resolved per CNPJ. The parent's access-key adjustment and marcações hooks are replaced with
 * no-ops.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.recepcao.ConversorBureau;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

public class ConversorLoteTxtSPXmlBureauAdapter extends ConversorLoteTxtSPXmlAdapterAntigo
		implements ConversorBureau, ConversorEnvio {
	
	/**
	 * Shared by all instances; the two config-driven overrides read their values from it on every
	 * call, not at construction.
	 */
	private static final MTPConfig mtpconfig = MTPConfig.getInstancePadrao();

	public ConversorLoteTxtSPXmlBureauAdapter() {
		super(null);
	}

	@Override
	protected boolean isPreTratarXmlOobj() {
		return true;
	}
	
	@Override
	protected boolean isRemoverAcentuacao() {
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.INTEGRACAO_REMOVER_ACENTUACAO);
	}

	public static String getPadraoEntrada() {
		return ConversorLoteTxtSPXmlAdapterAntigo.getPadraoEntrada();
	}

	/**
	 * Empty on purpose: access keys in the lot are left exactly as they arrive.
	 */
	@Override
	protected void aprumarChavesAcesso(EnviNFeDocument envi) {}
	
	@Override
	protected String gerarCodigoNumerico(TNFe.InfNFe infNFe) {
		// The partial access key is built from infNFe fields, and the numeric code is a hash of
		// it, computed with the false option.
		ChaveAcesso chaveParcial = new ChaveAcesso(XmlBeanUtil.montarChaveAcessoParcial(infNFe)).getParcial();
		return XmlBeanUtil.gerarCodigoNumericoHash(chaveParcial, false);
	}

	@Override
	protected void tratarMarcacoes(ENFe enfe, TNFe.InfNFe.Ide ide) {}
	
	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		return MTPConfig.getAmbiente(cnpj);
	}

	@Override
	protected TIPO_EMISSAO getContingenciaAtivada() {
		return mtpconfig.getTipoEmissao();
	}
}
