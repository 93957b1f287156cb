package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.Torig;

import org.apache.commons.lang3.StringUtils;

// Handlers that convert ICMS and IPI tax group records into the invoice model,
// working on the last item added to the invoice.
public class ConversorNDV4_00 extends AbstractConversorND {

	@Override
	protected void grupo3130(String[] campos) throws FalhaArquivoException {
		String estrutura = "3130;orig;CST;modBC;pRedBC?;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pBCOp;UFST;vBCFCPST;pFCPST;vFCPST"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		// Every group attaches to the most recently added item, so an item record must come before
		// this one; with no item the index is -1, and that is reported with the group number in
		// the message.
		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3130'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		// Each call adds a fresh ICMS child; a second ICMS record for the same item adds another
		// group next to the first instead of replacing it.
		ICMSPart icmsPart = getICMS(det).addNewICMSPart();
		// Field 0 holds the record code, so reading starts at 1 and i moves through the structure
		// string in order, one step per field, including optional ones that stay unset.
		int i = 1;
		icmsPart.setOrig(Torig.Enum.forString(campos[i++]));
		icmsPart.setCST(ICMSPart.CST.Enum.forString(campos[i++]));
		icmsPart.setModBC(ICMSPart.ModBC.Enum.forString(campos[i++]));
		icmsPart.setVBC(campos[i++]);
		// An optional field is stored only when it is non-blank, but i still advances so the later
		// positions stay aligned.
		if (StringUtils.isNotBlank(campos[i])) {
			icmsPart.setPRedBC(campos[i]);
		}
		i++;
		icmsPart.setPICMS(campos[i++]);
		icmsPart.setVICMS(campos[i++]);
		icmsPart.setModBCST(ICMSPart.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i])) {
			icmsPart.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsPart.setPRedBCST(campos[i]);
		}
		i++;
		icmsPart.setVBCST(campos[i++]);
		icmsPart.setPICMSST(campos[i++]);
		icmsPart.setVICMSST(campos[i++]);
		icmsPart.setPBCOp(campos[i++]);
		icmsPart.setUFST(TUf.Enum.forString(campos[i++]));
		icmsPart.setVBCFCPST(campos[i++]);
		icmsPart.setPFCPST(campos[i++]);
		// The last field uses i without incrementing it; at this point i is 18, the final position
		// in the structure string.
		icmsPart.setVFCPST(campos[i]);

	}

	@Override
	protected void grupo3133(String[] campos) throws FalhaArquivoException {
		String estrutura = "3133;orig;CST;vBCSTRet;vICMSSTRet;vBCSTDest;vICMSSTDest;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pST?;vICMSSubstituto?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3133'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSST icmsST = getICMS(det).addNewICMSST();
		int i = 1;
		icmsST.setOrig(Torig.Enum.forString(campos[i++]));
		icmsST.setCST(ICMSST.CST.Enum.forString(campos[i++]));
		icmsST.setVBCSTRet(campos[i++]);
		icmsST.setVICMSSTRet(campos[i++]);
		icmsST.setVBCSTDest(campos[i++]);
		icmsST.setVICMSSTDest(campos[i++]);
		// Every field from here on is optional and length-checked, so a record may end after
		// vICMSSTDest; a field that is missing or blank leaves that element unset.
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVBCFCPSTRet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPFCPSTRet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVFCPSTRet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPST(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVICMSSubstituto(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPRedBCEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVBCEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPICMSEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVICMSEfet(campos[i]);
		}

	}

	@Override
	protected void grupo3136(String[] campos) throws FalhaArquivoException {
		// Positions: 1 orig, 2 CSOSN, 3 pCredSN, 4 vCredICMSSN, all required.
		String estrutura = "3136;orig;CSOSN;pCredSN;vCredICMSSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3136'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN101 icmsSN101 = getICMS(det).addNewICMSSN101();
		int i = 1;
		icmsSN101.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN101.setCSOSN(ICMSSN101.CSOSN.Enum.forString(campos[i++]));
		icmsSN101.setPCredSN(campos[i++]);
		icmsSN101.setVCredICMSSN(campos[i]);
	}

	@Override
	protected void grupo3140(String[] campos) throws FalhaArquivoException {
		String estrutura = "3140;orig;CSOSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3140'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		// Only orig and CSOSN are carried, so this group has no values of its own.
		ICMSSN102 icmsSB102 = getICMS(det).addNewICMSSN102();
		int i = 1;
		icmsSB102.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSB102.setCSOSN(ICMSSN102.CSOSN.Enum.forString(campos[i++]));
	}

	@Override
	protected void grupo3143(String[] campos) throws FalhaArquivoException {
		String estrutura = "3143;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?;pCredSN;vCredICMSSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3143'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN201 icmsSN201 = getICMS(det).addNewICMSSN201();
		// Starting at 0 and incrementing before each read gives the same positions as starting at
		// 1 with i++: orig is at 1 and vCredICMSSN at 13.
		int i = 0;
		i++;
		icmsSN201.setOrig(Torig.Enum.forString(campos[i]));
		i++;
		icmsSN201.setCSOSN(ICMSSN201.CSOSN.Enum.forString(campos[i]));
		i++;
		icmsSN201.setModBCST(ICMSSN201.ModBCST.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setPRedBCST(campos[i]);
		}
		i++;
		icmsSN201.setVBCST(campos[i]);
		i++;
		icmsSN201.setPICMSST(campos[i]);
		i++;
		icmsSN201.setVICMSST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setVBCFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setPFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setVFCPST(campos[i]);
		}
		i++;
		// The two credit fields after the optional FCP block are required, so the record needs all
		// 14 positions.
		icmsSN201.setPCredSN(campos[i]);
		i++;
		icmsSN201.setVCredICMSSN(campos[i]);

	}

	@Override
	protected void grupo3146(String[] campos) throws FalhaArquivoException {
		String estrutura = "3146;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3146'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN202 icmsSN202 = getICMS(det).addNewICMSSN202();
		int i = 0;
		i++;
		icmsSN202.setOrig(Torig.Enum.forString(campos[i]));
		i++;
		icmsSN202.setCSOSN(ICMSSN202.CSOSN.Enum.forString(campos[i]));
		i++;
		// The same layout as 3143 without the two credit fields, so it ends at position 11.
		icmsSN202.setModBCST(ICMSSN202.ModBCST.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setPRedBCST(campos[i]);
		}
		i++;
		icmsSN202.setVBCST(campos[i]);
		i++;
		icmsSN202.setPICMSST(campos[i]);
		i++;
		icmsSN202.setVICMSST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setVBCFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setPFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setVFCPST(campos[i]);
		}

	}

	@Override
	protected void grupo3150(String[] campos) throws FalhaArquivoException {
		String estrutura = "3150;orig;CSOSN;vBCSTRet?;vICMSSTRet?;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?;vICMSSubstituto?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3150'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN500 icmsSB500 = getICMS(det).addNewICMSSN500();
		int i = 0;
		i++;
		icmsSB500.setOrig(Torig.Enum.forString(campos[i]));
		i++;
		icmsSB500.setCSOSN(ICMSSN500.CSOSN.Enum.forString(campos[i]));
		i++;
		// The setters below do not follow the structure string's order: position 4 is written to
		// pST and position 5 to vICMSSTRet, while the layout declares vICMSSTRet then vBCFCPSTRet;
		// any change to the layout must be matched against this sequence.
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVBCSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVICMSSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVBCFCPSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPFCPSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVFCPSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPRedBCEfet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVBCEfet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPICMSEfet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVICMSEfet(campos[i]);
		}
		i++;
		// Only this last optional field checks the array length, so a record may stop right after
		// vICMSEfet; each earlier field of the record must be present, even if empty, or indexing
		// it throws ArrayIndexOutOfBoundsException.
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVICMSSubstituto(campos[i]);
		}

	}

	@Override
	protected void grupo3153(String[] campos) throws FalhaArquivoException {
		String estrutura = "3153;orig;CSOSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3153'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		// This creates the ICMSSN900 group that records 3154, 3155 and 3156 require later on the
		// same item.
		ICMSSN900 icmsSN900 = getICMS(det).addNewICMSSN900();
		int i = 1;
		icmsSN900.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN900.setCSOSN(ICMSSN900.CSOSN.Enum.forString(campos[i]));

	}

	@Override
	protected void grupo3154(String[] campos) throws FalhaArquivoException {
		String estrutura = "3154;modBC;vBC;pRedBC?;pICMS;vICMS"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		// 3154, 3155 and 3156 add nothing of their own; they fill the ICMSSN900 group that a
		// preceding 3153 record created on the same item.
		InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icmssn900 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3154'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3154': obrigatória informação do grupo '3153'", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3154': obrigatória informação do grupo '3153'"); //$NON-NLS-1$
		}

		// Fields are read by position: 1 modBC, 2 vBC, 3 pRedBC (optional), 4 pICMS, 5 vICMS.
		int i = 1;
		icmssn900.setModBC(ICMSSN900.ModBC.Enum.forString(campos[i++]));
		icmssn900.setVBC(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPRedBC(campos[i]);
		}
		i++;
		icmssn900.setPICMS(campos[i++]);
		icmssn900.setVICMS(campos[i]);

	}

	@Override
	protected void grupo3155(String[] campos) throws FalhaArquivoException {
		String estrutura = "3155;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icmssn900 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3155'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3155': obrigatória informação do grupo '3153'", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3155': obrigatória informação do grupo '3153'"); //$NON-NLS-1$
		}

		// Positions: 1 modBCST, 2-3 optional pMVAST and pRedBCST, 4-6 vBCST, pICMSST and vICMSST,
		// 7-9 the optional FCP fields.
		int i = 0;
		i++;
		icmssn900.setModBCST(ICMSSN900.ModBCST.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPRedBCST(campos[i]);
		}
		i++;
		icmssn900.setVBCST(campos[i]);
		i++;
		icmssn900.setPICMSST(campos[i]);
		i++;
		icmssn900.setVICMSST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setVBCFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setVFCPST(campos[i]);
		}

	}

	@Override
	protected void grupo3156(String[] campos) throws FalhaArquivoException {
		String estrutura = "3156;pCredSN;vCredICMSSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icmssn900 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3156'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3156': obrigatória informação do grupo '3153'", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3156': obrigatória informação do grupo '3153'"); //$NON-NLS-1$
		}

		int i = 1;
		// Position 1 is pCredSN and position 2 is vCredICMSSN, both required by the structure
		// string.
		icmssn900.setPCredSN(campos[i++]);
		icmssn900.setVCredICMSSN(campos[i]);

	}

	@Override
	protected void grupo3180(String[] campos) throws FalhaArquivoException {
		String estrutura = "3180;clEnq?;CNPJProd?;cSelo?;qSelo?;cEnq"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3180'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3180': obrigatória informação de um grupo ICMS", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3180': obrigatória informação de um grupo ICMS"); //$NON-NLS-1$
		}

		// The IPI group goes into the item's tax block next to the ICMS group; each record adds
		// another IPI element.
		TIpi ipi = getImposto(det).addNewIPI();

		// The first four fields are optional and set only when non-blank; cEnq at position 5 is
		// always written.
		int i = 0;
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setClEnq(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setCNPJProd(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setCSelo(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setQSelo(campos[i]);
		}
		i++;
		ipi.setCEnq(campos[i]);

	}

}
