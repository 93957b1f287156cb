/*
 * Fills in the total vICMSDeson of a version 3.10 NF-e when the ICMSTot group lacks it. It adds up
 * the per-item vICMSDeson values found in the ICMS20, ICMS30, ICMS40, ICMS70 or ICMS90 groups. The
 * constructor captures infNFe and its ICMSTot. autoCompleteICMSTot then walks every Det, and each
 * handler adds to the shared accumulator vICMSDesonAux. The handlers read the current item's ICMS
 * through the icms field. The sum is formatted to two decimals with HALF_UP and written back.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.util.Numero;
import br.inf.portalfiscal.nfe3_10.TNFe;

import java.math.RoundingMode;

import org.apache.log4j.Logger;

/**
 * Responsável por somar o total do vICMSDeson dos detalhes e setar no ICMSTotal
 *
 */
public class AutoCompleteICMSTotNFeV3_10 {
	
	private static final Logger LOG = Logger.getLogger(AutoCompleteICMSTotNFeV3_10.class);
	
	private TNFe.InfNFe infNFe;
	private TNFe.InfNFe.Total.ICMSTot icmsTot;
	private TNFe.InfNFe.Det.Imposto.ICMS icms;
	/**
	 * Running sum shared by all handler methods. It starts at zero for each instance and is
	 * returned unboxed as the total.
	 */
	private Double vICMSDesonAux = new Double(0.0D);
	
	public AutoCompleteICMSTotNFeV3_10(TNFe.InfNFe infNFe) {
		this.infNFe = infNFe;
		// getTotal() is dereferenced directly, so infNFe must carry a Total element. ICMSTot
		// itself may be null and is checked later.
		this.icmsTot = infNFe.getTotal().getICMSTot();		
	}
	
	public void autoCompleteICMSTot() {
		// Runs only when ICMSTot exists and has no vICMSDeson, so a value already sent is kept as
		// is.
		if(icmsTot != null && icmsTot.getVICMSDeson() == null) {
			icmsTot.setVICMSDeson(calcularSomatorioICMSTotVICMSDeson());
		}
	}
	
	private String calcularSomatorioICMSTotVICMSDeson() {		
		TNFe.InfNFe.Det[] dets = infNFe.getDetArray();
		double vICMSDesonTotal = obterSomatorioDaListaDeProdutos(dets);
		// For items with vICMSDeson 1.5 and 2, the sum 3.5 is formatted with scale 2, rounding
		// HALF_UP.
		String vICMSDesonTotalStr = Numero.formatarSemMilharComPonto(vICMSDesonTotal, 2, RoundingMode.HALF_UP);
		LOG.debug("vICMSDeson total calculado: " + vICMSDesonTotalStr);
		return vICMSDesonTotalStr;
	}
	
	private double obterSomatorioDaListaDeProdutos(TNFe.InfNFe.Det[] dets) {
		for(int i = 0; i < dets.length; i++) {
			TNFe.InfNFe.Det det = dets[i];
			TNFe.InfNFe.Det.Imposto imp = det.getImposto();
			
			// The handlers read this field, so it must be assigned before any tratarIcms call.
			icms = imp.getICMS();
			
			if(icms != null) {
				
				// At most one group per item is counted, checked in the order 20, 30, 40, 70, 90.
				// Items with no ICMS or with any other group add nothing.
				if(icms.isSetICMS20()) {					
					tratarIcms20();
					continue;
				}
				
				if(icms.isSetICMS30()) {
					tratarIcms30();
					continue;
				}
				
				if(icms.isSetICMS40()) {
					tratarIcms40();
					continue;
				}
				
				if(icms.isSetICMS70()) {
					tratarIcms70();
					continue;
				}
				
				if(icms.isSetICMS90()) {
					tratarIcms90();
					continue;
				}				
			}
			
		}
		return vICMSDesonAux;
	}

	private void tratarIcms20() {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = icms.getICMS20();
		String vicmsDeson20 = icms20.getVICMSDeson();
		
		// The value counts only when it is both marked set and non-null. Non-numeric text makes
		// Double.parseDouble throw NumberFormatException, which escapes autoCompleteICMSTot. The
		// other handlers follow the same rule.
		if(icms20.isSetVICMSDeson() && vicmsDeson20 != null) {
			vICMSDesonAux = vICMSDesonAux + Double.parseDouble(vicmsDeson20);
		}
	}

	private void tratarIcms30() {		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = icms.getICMS30();
		String vicmsDeson30 = icms30.getVICMSDeson();
		
		if(icms30.isSetVICMSDeson() && vicmsDeson30 != null) {
			vICMSDesonAux = vICMSDesonAux + Double.parseDouble(vicmsDeson30);
		}
	}
	
	private void tratarIcms40() {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 icms40 = icms.getICMS40();
		String vicmsDeson40 = icms40.getVICMSDeson();
		
		if(icms40.isSetVICMSDeson() && vicmsDeson40 != null) {
			vICMSDesonAux = vICMSDesonAux + Double.parseDouble(vicmsDeson40);
		}
	}

	private void tratarIcms70() {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = icms.getICMS70();
		String vicmsDeson70 = icms70.getVICMSDeson();
		
		if(icms70.isSetVICMSDeson() && vicmsDeson70 != null) {
			vICMSDesonAux = vICMSDesonAux + Double.parseDouble(vicmsDeson70);
		}		
	}
	
	private void tratarIcms90() {
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = icms.getICMS90();
		String vicmsDeson90 = icms90.getVICMSDeson();
		
		if(icms90.isSetVICMSDeson() && vicmsDeson90 != null) {
			vICMSDesonAux = vICMSDesonAux + Double.parseDouble(vicmsDeson90);
		}
	}	
}
