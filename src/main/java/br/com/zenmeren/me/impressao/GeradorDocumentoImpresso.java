/*
 * Declares how a boleto XML and an informative logo are turned into JasperPrint results keyed by
 * string. The overloads differ only in how the linked document is identified: by access key, by a
 * parsed XmlObject, or by key plus digest value and optionally a cancelled boleto XML.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.impressao.exception.ImpressaoException;

import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlObject;

public interface GeradorDocumentoImpresso {
	Map<String, JasperPrint> gerarDocumentos(String xmlBoleto, String logomarcaInformativo, String chaveAcessoBoleto) throws ImpressaoException, BoletoComDadosInvalidosException;
	Map<String, JasperPrint> gerarDocumentos(String xmlBoleto, String logomarcaInformativo, XmlObject nfe) throws ImpressaoException, BoletoComDadosInvalidosException;
	Map<String, JasperPrint> gerarDocumentos(String xmlBoleto, String logomarcaInformativo, String chaveAcessoBoleto, String digestValue, String xmlCanceladoBoleto) throws ImpressaoException, BoletoComDadosInvalidosException;
	Map<String, JasperPrint> gerarDocumentos(String xmlBoleto, String logomarcaInformativo, String chaveAcessoBoleto, String digestValue) throws ImpressaoException, BoletoComDadosInvalidosException;
	
	enum BoletoTipoResource {
		BOLETO_JASPER, BOLETO_LOGO, BOLETO_JASPER_ADICIONAL, BOLETO_IMAGEM_ADICIONAL, INFORMATIVO_BOLETO;
	}
}
