/*
 * Rebuilds an HSBC boleto in place. The trimmed incoming barcode value becomes the tail of a full
 * barcode, and the formatted line is derived from that barcode. The nosso numero then gets a
 * rebuilt second check digit, and the document number is recomputed from it. Several steps read
 * fields that earlier steps overwrite, so the order matters.
 */
package br.com.zenmeren.me.recepcao.uol.boletos;

import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.util.Boleto;
import br.com.zenmeren.util.Texto;

import org.apache.commons.lang3.StringUtils;

public class CalculadorBoletoHSBC implements CalculadorBoleto {

	@Override
	public void calcularInformacoesBoleto(EBoleto eBoleto) {
		
		String ultimos25 = StringUtils.trim(eBoleto.getCodigoBarras());

		eBoleto.setCodigoBarras(
				Boleto.montaCodBarras(
						eBoleto.getCodigoBanco(), null,
						eBoleto.getDataVencimento().replaceAll("\\-", ""),
						Double.parseDouble(eBoleto.getValorDuplicata()),
						ultimos25));
		
		eBoleto.setCodigoBarrasFormatado(Boleto.montaRepresentacaoNumericaHSBC(eBoleto.getCodigoBarras()));
		String primeiroDVNossoNumero = eBoleto.getNossoNumero().substring(eBoleto.getNossoNumero().length()-1);
		
		String tipoIdentificador = "4";
		// The appended 7 lands in the part after "/" that the next call reads; for example,
		// "1234-5/678" becomes "12345/6787".
		eBoleto.setAgenciaCodigoCedente(eBoleto.getAgenciaCodigoCedente().replaceAll("-", "")+"7");

		// Reads numeroDocumento before it is replaced below, and reads the due date with its
		// hyphens still in place.
		long segundoDVNossoNumero = Boleto.calculaSegundoDVNossoNumeroHSBC(eBoleto.getNumeroDocumento()
				, eBoleto.getAgenciaCodigoCedente().split("/")[1]
				, eBoleto.getDataVencimento()
				, primeiroDVNossoNumero
				, tipoIdentificador);
		 

		
		String nossoNumero = 
				Texto.alinhaDireitaTruncado(
						eBoleto.getNossoNumero().substring(1)+tipoIdentificador+segundoDVNossoNumero, 16, "0");
		eBoleto.setNossoNumero(nossoNumero);
		// The document number is the new nosso numero without its last three characters,
		// zero-padded to 13. Long.valueOf drops any leading zeros before padding.
		eBoleto.setNumeroDocumento(
				StringUtils.leftPad(
						Long.valueOf(eBoleto.getNossoNumero().substring(0, eBoleto.getNossoNumero().length()-3)).toString(), 13, "0"));
	}

}
