package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

public class ConversorLoteNfeIniXmlBureauAdapter extends ConversorLoteNfeIniXmlAntigo implements ConversorEnvio {
    private static final MTPConfig mtpconfig = MTPConfig.getInstancePadrao();

    public ConversorLoteNfeIniXmlBureauAdapter() {
        super(null);
    }

    /**
     * Input is always pre-processed as Oobj XML in the Bureau.
     */
    @Override
    protected boolean isPreTratarXmlOobj() {
        return true;
    }
    
    /**
     * Remove todos os tipos de acentuação do XML.
     */
    @Override
    protected boolean isRemoverAcentuacao() {
        return true;
    }
    
    /**
     * Retorna o padrão de entrada antigo definido em {@link ConversorLoteNfeIniXmlAntigo}.
     */
    public static String getPadraoEntrada() {
        return ConversorLoteNfeIniXmlAntigo.getPadraoEntrada();
    }
    
    /**
     * Access keys are kept exactly as informed, so the base adjustment step is skipped.
     */
    @Override
    protected void aprumarChavesAcesso(EnviNFeDocument envi) {
        // Não faz aprumo de chaves
    }
    
    /**
     * The numeric code is a hash of the partial access key, so the same partial key always yields
     * the same code.
     */
    @Override
    protected String gerarCodigoNumerico(TNFe.InfNFe infNFe) {
        // Gera sempre o código numérico baseado na chave de acesso corrente.
        ChaveAcesso chaveParcial = new ChaveAcesso(XmlBeanUtil.montarChaveAcessoParcial(infNFe)).getParcial();
        return XmlBeanUtil.gerarCodigoNumericoHash(chaveParcial, false);
    }
    
    /**
     * Intentionally empty, so markings are never applied.
     */
    @Override
    protected void tratarMarcacoes(ENFe enfe, TNFe.InfNFe.Ide ide) {
        // Não há tratamento de marcações no Bureau.
    }

    @Override
    protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
        return MTPConfig.getAmbiente(cnpj);
    }

    /**
     * The contingency mode is the emission type configured for the Bureau, read once from the
     * default instance held in a static field.
     */
    @Override
    protected TIPO_EMISSAO getContingenciaAtivada() {
        // usa o tipo de emissão configurado
        return mtpconfig.getTipoEmissao();
    }
}
