/*
 * Supplies the fixed issuer data for an NFC-e: issuing CNPJ, nature of operation, presence
 * indicator, name, address, state and municipal registrations, CNAE, tax regime code, series and
 * cBenef, plus a flag telling whether a failed lookup should raise an exception.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

public interface INFCeFixedInfoProvider {
	UCpfCnpj getEmitCnpj();

	String getIdeNatOp();
	String getIdeIndPres();
	String getEmitXNome();
	String getEmitXFant();
	String getEmitEnderXLgr();
	String getEmitEnderNro();
	String getEmitEnderXCpl();
	String getEmitEnderXBairro();
	String getEmitEnderCMun();
	String getEmitEnderXMun();
	UF getEmitEnderUF();
	String getEmitEnderCep();
	String getEmitEnderFone();

	String getEmitIE();
	String getEmitIEST();
	String getEmitIM();
	String getEmitCNAE();

	String getEmitCRT();
	
	Integer getSerie();

	boolean isThrowExceptionWhenFixedInfoNotFound();
	String getcBenef();
}
