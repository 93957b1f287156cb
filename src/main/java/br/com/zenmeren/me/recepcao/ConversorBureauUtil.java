package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte.EnviCTeDocument;
import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

/**
 * Normalizes access keys in place, so that Id, numeric code and check digit in each document
 * always agree with the key built from it.
 */
public class ConversorBureauUtil {

	/**
	 * Verifica se a Chave de Acesso foi calculada corretamente.
	 * Trata o caso especial da Bematech, que não preenche o código numério da chave de acesso.
	 */
	public static void aprumarChavesAcesso(EnviNFeDocument envi) {
		// Every NFe in the batch is rewritten. An empty array leaves the document untouched.
		for (TNFe enfe : envi.getEnviNFe().getNFeArray()) {
			TNFe.InfNFe inf = enfe.getInfNFe();
			ChaveAcesso ch = new ChaveAcesso(XmlBeanUtil.montarChaveAcesso(inf));
			if (inf.getIde().getCNF() == null) {
				// chave vinda sem codigo numerico e dv (bematech)
				// força rotina para calcular o codigo numerico e dv
				ChaveAcesso chaveParcial = ch.getParcial();
				// A null cNF means the numeric code and check digit are missing, so a complete key
				// is generated from the partial one.
				ch = XmlBeanUtil.gerarChaveAcessoCompleta(chaveParcial);
			} else {
				// força rotina para recalcular o dv
				ch.recalculaDigitoVerificador();
			}
	
			// Id, cNF and cDV are all taken from the same key, which keeps the three consistent.
			inf.setId("NFe" + ch.getNoMask());
			inf.getIde().setCNF(ch.getCodigoNumerico());
			inf.getIde().setCDV(ch.getDv());
		}
	}
	
	/**
	 * Same normalization for CTe. Here a null cCT is what selects generating a complete key
	 * instead of only recalculating the check digit.
	 */
	public static void aprumarChavesAcesso(EnviCTeDocument envi) {
		TCTe[] ctes = envi.getEnviCTe().getCTeArray();
		for (int i = 0; i < ctes.length; i++) {
			TCTe cte = ctes[i];
			TCTe.InfCte inf = cte.getInfCte();
			ChaveAcesso ch = new ChaveAcesso(XmlBeanUtil.montarChaveAcesso(inf));
			if (inf.getIde().getCCT() == null) {
				// chave vinda sem codigo numerico e dv (bematech)
				ChaveAcesso chaveParcial = ch.getParcial();
				ch = XmlBeanUtil.gerarChaveAcessoCompleta(chaveParcial);
			} else {
				// The return value of this call is discarded. The check digit that is kept comes
				// from recalculaDigitoVerificador.
				XmlBeanUtil.calculaDigitoVerificador(ch.getNoMask());
				// forca rotina para recalcular o dv
				ch.recalculaDigitoVerificador();
			}
	
			// The Id prefix "CTe" is joined to the 44-digit key without its mask.
			inf.setId("CTe" + ch.getNoMask());
			inf.getIde().setCCT(ch.getCodigoNumerico());
			inf.getIde().setCDV(ch.getDv());
		}
	}

}
