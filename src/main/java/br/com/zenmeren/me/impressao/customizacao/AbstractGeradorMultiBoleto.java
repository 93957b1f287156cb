/*
 * Builds one JasperPrint that holds every boleto instead of one per invoice. Each boleto first
 * gets the common properties from the XML object. The boleto template is then filled from a single
 * data source that wraps the whole list.
 */
package br.com.zenmeren.me.impressao.customizacao;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.GeradorBoleto;
import br.com.zenmeren.me.impressao.GeradorDocumentoImpresso;
import br.com.zenmeren.me.impressao.envelopes.EnvBoletoList;
import br.com.zenmeren.relatorio.RRelatorioJasper;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlObject;

/**
 * Gerador de boletos que reune todos os boletos em um unico jasper.
 * 
 */
abstract class AbstractGeradorMultiBoleto extends GeradorBoleto {

	@Override
	protected void gerarJasperPrintBoleto(String xml, XmlObject xmlObject, Map<String, JasperPrint> jp, List<EBoleto> boletos)
		throws BoletoComDadosInvalidosException {
		for (EBoleto boleto : boletos) {
			preencherPropriedadesComunsBoleto(boleto, xmlObject);
		}
		
		JasperPrint jp2 =
			RRelatorioJasper.gerarJasperPrint(loadJasper(GeradorDocumentoImpresso.BoletoTipoResource.BOLETO_JASPER), montarParametros(),
				Collections.singletonList(new EnvBoletoList(boletos)));

		// The result goes under the single key "boletos", so the map gets one entry whatever the
		// number of boletos.
		jp.put("boletos", jp2);
	}
}
