/*
 * Keeps a static registry that maps a content-type key to a document generator, and routes every
 * gerarDocumentos call to the generator registered for the requested tipo. The
 * addGeradorCustomizado overloads gather class name and file paths, either from environment config
 * or from a ConfigImpressao, then load a GeradorBoleto subclass by reflection, configure it and
 * register it. When no generator exists for a tipo, a new plain GeradorBoleto handles the call.
 * Because the map is static, every instance sees the same registrations, and a later registration
 * replaces an earlier one under the same key.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.impressao.customizacao.GeradorBoletoBeiraRio;
import br.com.zenmeren.me.impressao.customizacao.GeradorBoletoRamarim;
import br.com.zenmeren.me.impressao.customizacao.GeradorMultiBoletoBeiraRio;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.recepcao.uol.GeradorBoletoBrasal310;
import br.com.zenmeren.model.entidades.support.PropertyConfiguration;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeradorCustomizadoDelegator implements GeradorDocumentoImpresso
{
    private static final Logger LOGGER;
    /**
     * Filled only by addGeradorCustomizado; keyed by tipo strings such as "tpcustom-oobj".
     */
    private static final Map<String, GeradorDocumentoImpresso> GERADORES;
    
    static {
        LOGGER = LoggerFactory.getLogger(GeradorCustomizadoDelegator.class);
        GERADORES = new HashMap<String, GeradorDocumentoImpresso>();
    }
    
    /**
     * Values come from environment config, with each PropertyConfiguration constant's value as the
     * default. Registration uses isImpressao false, so the additional image is ignored, and it
     * passes no Brasal path or informativo.
     */
    public static void addGeradorCustomizado() {
        final KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance();
        final String logo = config.getString(PropertyConfiguration.BOLETO_PATH_LOGO.name(), PropertyConfiguration.BOLETO_PATH_LOGO.getValue());
        final String jasper = config.getString(PropertyConfiguration.BOLETO_PATH_JASPER.name(), PropertyConfiguration.BOLETO_PATH_JASPER.getValue());
        final String classe = config.getString(PropertyConfiguration.BOLETO_CLASSE.name(), PropertyConfiguration.BOLETO_CLASSE.getValue());
        final String imgAdicional = config.getString(PropertyConfiguration.BOLETO_PATH_IMG_ADICIONAL.name(), PropertyConfiguration.BOLETO_PATH_IMG_ADICIONAL.getValue());
        addGeradorCustomizado(classe, jasper, logo, imgAdicional, false);
    }
    
    /**
     * Registers with isImpressao true, so the additional image and informativo paths from the
     * print config are applied when they are not blank.
     */
    public static void addGeradorCustomizado(final ConfigImpressao config) {
        final String classBoleto = config.getClassBoleto();
        final String pathLogoBoleto = config.getPathLogoBoleto();
        final String pathJasperBoleto = config.getPathJasperBoleto();
        final String imgAdicional = config.getPathImgAdicionalBoleto();
        final String pathJasperBoletoBrasal = config.getPathJasperBoletoBrasal();
        final String informativoBoleto = config.getInformativoBoleto();
        addGeradorCustomizado(classBoleto, pathJasperBoleto, pathLogoBoleto, imgAdicional, pathJasperBoletoBrasal, true, informativoBoleto);
    }
    
    public static void addGeradorCustomizado(final String classe, final String pathJasper, final String pathLogo, final String imgAdicional, final String pathJasperBoletoBrasal, final boolean isImpressao, final String informativoBoleto) {
        // A blank class name means no custom generator, and the registry is left unchanged.
        if (StringUtils.isBlank(classe)) {
            GeradorCustomizadoDelegator.LOGGER.debug("Sem gerador customizado de boletos");
            return;
        }
        GeradorCustomizadoDelegator.LOGGER.debug("Classe do GeradorBoleto: {}", classe);
        try {
            // Needs a public no-argument constructor. A missing class, a failed instantiation or a
            // class that is not a GeradorBoleto ends in the catch below, and nothing is registered
            // in that case.
            final GeradorBoleto gerador = (GeradorBoleto)Class.forName(classe).newInstance();
            // A blank path falls back to the generator's own default template; the logo is handled
            // the same way below.
            if (StringUtils.isNotBlank(pathJasper)) {
                gerador.setPathJasper(pathJasper);
            }
            else {
                gerador.setPathJasper(gerador.getJasperPadrao());
            }
            if (StringUtils.isNotBlank(pathLogo)) {
                gerador.setPathLogo(pathLogo);
            }
            else {
                gerador.setPathLogo(gerador.getLogoPadrao());
            }
            if (isImpressao && StringUtils.isNotBlank(imgAdicional)) {
                gerador.setPathImgAdicional(imgAdicional);
            }
            if (isImpressao && StringUtils.isNotBlank(informativoBoleto)) {
                gerador.setPathInformativoBoleto(informativoBoleto);
            }
            // Every generator that is built is registered under "tpcustom-oobj", which replaces
            // any earlier one, and then also under one more key chosen below.
            GeradorCustomizadoDelegator.GERADORES.put("tpcustom-oobj", gerador);
            // Checked in order. A GeradorBoletoBrasal310 also gets the Brasal template path, which
            // may be null, and the key "tpcustom-txt". The three listed customer generators get
            // "tpcustom-boleto". Any other generator uses its own getTipoConteudoCustomizado
            // value. For example, a GeradorBoletoRamarim ends up under both "tpcustom-oobj" and
            // "tpcustom-boleto".
            if (gerador instanceof GeradorBoletoBrasal310) {
                ((GeradorBoletoBrasal310)gerador).setPathJasperBoletoBrasal(pathJasperBoletoBrasal);
                GeradorCustomizadoDelegator.GERADORES.put("tpcustom-txt", gerador);
            }
            else if (isTipoCustomBoleto(gerador)) {
                GeradorCustomizadoDelegator.GERADORES.put("tpcustom-boleto", gerador);
            }
            else {
                GeradorCustomizadoDelegator.GERADORES.put(gerador.getTipoConteudoCustomizado(), gerador);
            }
        }
        catch (Exception e) {
            GeradorCustomizadoDelegator.LOGGER.error("Erro ao instanciar gerador de boleto: ", e);
        }
    }
    
    /**
     * Passes null for the Brasal template path and for the informativo.
     */
    public static void addGeradorCustomizado(final String classe, final String pathJasper, final String pathLogo, final String imgAdicional, final boolean isImpressao) {
        addGeradorCustomizado(classe, pathJasper, pathLogo, imgAdicional, null, isImpressao, null);
    }
    
    private static boolean isTipoCustomBoleto(final GeradorBoleto gerador) {
        return gerador instanceof GeradorBoletoBeiraRio || gerador instanceof GeradorBoletoRamarim || gerador instanceof GeradorMultiBoletoBeiraRio;
    }
    
    @Override
    public Map<String, JasperPrint> gerarDocumentos(final String tipo, final String xmlCustom, final String xmlMensagemEletronica) throws ImpressaoException, BoletoComDadosInvalidosException {
        // Each gerarDocumentos overload resolves its generator through getGerador, then forwards
        // its arguments unchanged.
        final GeradorDocumentoImpresso gerador = this.getGerador(tipo);
        return gerador.gerarDocumentos(tipo, xmlCustom, xmlMensagemEletronica);
    }
    
    @Override
    public Map<String, JasperPrint> gerarDocumentos(final String tipo, final String xmlCustom, final XmlObject xmlMensagemEletronica) throws ImpressaoException, BoletoComDadosInvalidosException {
        final GeradorDocumentoImpresso gerador = this.getGerador(tipo);
        return gerador.gerarDocumentos(tipo, xmlCustom, xmlMensagemEletronica);
    }
    
    @Override
    public Map<String, JasperPrint> gerarDocumentos(final String tipo, final String xmlCustom, final String emitente, final String transportador, final String chaveAcesso) throws ImpressaoException, BoletoComDadosInvalidosException {
        final GeradorDocumentoImpresso gerador = this.getGerador(tipo);
        return gerador.gerarDocumentos(tipo, xmlCustom, emitente, transportador, chaveAcesso);
    }
    
    @Override
    public Map<String, JasperPrint> gerarDocumentos(final String tipo, final String xml, final String xmlMensagemEletronica, final String dadosPix) throws ImpressaoException, BoletoComDadosInvalidosException {
        final GeradorDocumentoImpresso gerador = this.getGerador(tipo);
        return gerador.gerarDocumentos(tipo, xml, xmlMensagemEletronica, dadosPix);
    }
    
    /**
     * The fallback is a new GeradorBoleto on every call, built here with no paths set and never
     * stored in the registry.
     */
    private GeradorDocumentoImpresso getGerador(final String tipo) {
        GeradorDocumentoImpresso gerador = GeradorCustomizadoDelegator.GERADORES.get(tipo);
        if (gerador == null) {
            GeradorCustomizadoDelegator.LOGGER.debug("Nenhum gerador de documento especifico para o tipo, usarei GeradorBoleto: {}", tipo);
            gerador = new GeradorBoleto();
        }
        return gerador;
    }
}
