package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.Torig;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts the fuel and ICMS record groups of a layout file into the last item of the note being
 * built. Each grupo method fills the most recent Det, so the item's own record must come before
 * these groups in the file.
 */
public class ConversorNDV4_00 extends AbstractConversorND {

	@Override
	protected void grupo3040(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo combustível
		 */
		String estrutura = "3040;cProdANP;descANP;pGLP?;pGNn?;pGNi?;vPart?;CODIF?;qTemp?;UFCons;pBio?";
		// Fields are split on ';'. Names ending in '?' in the structure are optional. campos[0]
		// holds the group code itself, so data starts at index 1.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		
		// The last Det in the array is the item currently being read. Every group below attaches
		// to it, never to earlier items.
		TNFe.InfNFe.Det.Prod.Comb comb = null;
		try {
			int sizeDet = inf.getDetArray().length;
			// A NullPointerException along this chain is reported as a missing group 3000, so it
			// becomes a file failure instead of a crash.
			comb = inf.getDetArray(sizeDet - 1).getProd().addNewComb();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3040'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'");
		}
				
		// i starts at 0 and is pre-incremented, so the first read is campos[1] (cProdANP). Each
		// later read moves exactly one position, which keeps the indexes aligned with the
		// structure string.
		int i = 0;
		comb.setCProdANP(campos[++i]);
		comb.setDescANP(campos[++i]);
		// Blank optional fields are skipped, so the element is left out of the XML instead of
		// being written empty.
		if (StringUtils.isNotBlank(campos[++i])) comb.setPGLP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setPGNn(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setPGNi(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setVPart(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setCODIF(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setQTemp(campos[i]);
		
		// UFCons is required and is always read. It is converted to the TUf enum by its text.
		comb.setUFCons(TUf.Enum.forString(campos[++i]));
		
		// pBio é opcional e pode não vir no arquivo
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) comb.setPBio(campos[i]);
	}

	/**
	 * CIDE is added under the Comb of the last item. If that Comb is absent, the
	 * NullPointerException is reported as a missing group 3040.
	 */
	@Override
	protected void grupo3041(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo CIDE
		 */
		String estrutura = "3041;qBCProd;vAliqProd;vCIDE";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Prod.Comb.CIDE cide = null;
		try {
			int sizeDet = inf.getDetArray().length;
			cide = inf.getDetArray(sizeDet - 1).getProd()
					.getComb().addNewCIDE();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'");
		}
		
		// i starts at 1 with post-increment, which reads indexes 1, 2 and 3. This is the same
		// positions as the pre-increment style used elsewhere.
		int i = 1;
		cide.setQBCProd(campos[i++]);
		cide.setVAliqProd(campos[i++]);
		cide.setVCIDE(campos[i++]);
	}
	/**
	 * Encerrante is added under the Comb of the last item. nBomba is the only optional field here.
	 */
	@Override
	protected void grupo3042(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo encerrante
		 */
		String estrutura = "3042;nBico;nBomba?;nTanque;vEncIni;vEncFin";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Prod.Comb.Encerrante encerrante = null;
		try {
			int sizeDet = inf.getDetArray().length;
			encerrante = inf.getDetArray(sizeDet - 1).getProd()
					.getComb().addNewEncerrante();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'");
		}
		
		int i = 0;
		encerrante.setNBico(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) encerrante.setNBomba(campos[i]);
		encerrante.setNTanque(campos[++i]);
		encerrante.setVEncIni(campos[++i]);
		encerrante.setVEncFin(campos[++i]);
	}

	/**
	 * OrigComb is added under the Comb of the last item. indImport and cUFOrig are mapped to enums
	 * and pOrig is stored as text.
	 */
	@Override
	protected void grupo3043(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo origem do combustível
		 */
		String estrutura = "3043;indImport;cUFOrig;pOrig";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Prod.Comb.OrigComb origComb = null;
		try {
			int sizeDet = inf.getDetArray().length;
			origComb = inf.getDetArray(sizeDet - 1).getProd()
					.getComb().addNewOrigComb();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3043': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3043': obrigatória informação do grupo '3040'");
		}
		
		int i = 0;
		origComb.setIndImport(TNFe.InfNFe.Det.Prod.Comb.OrigComb.IndImport.Enum.forString(campos[++i]));
		origComb.setCUFOrig(TCodUfIBGE.Enum.forString(campos[++i]));
		origComb.setPOrig(campos[++i]);
	}

	@Override
	protected void grupo3050(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo REGULAMENTAÇÃO RECOPI
		 */
		String estrutura = "3050;nRECOPI";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// This group has no try block. The last Det must already exist when it is read.
		int sizeDet = inf.getDetArray().length;
		inf.getDetArray(sizeDet - 1).getProd().setNRECOPI(campos[1]);
	}
	
	/*
	 * Grupo TOTAL TRIBUTOS APROX
	 */
	@Override
	protected void grupo3090(String[] campos) throws FalhaArquivoException {
		// vTotTrib is optional and is only set when it is not blank.
		String estrutura = "3090;vTotTrib?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Imposto imposto = null;
		try {
			int sizeDet = inf.getDetArray().length;
			// The Imposto of the last item comes from getImposto, so every tax group shares the
			// same Imposto.
			imposto = getImposto(inf.getDetArray(sizeDet - 1));
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'");
		}
		
		int i = 1;
		// A blank vTotTrib leaves the Imposto without this field.
		if(StringUtils.isNotBlank(campos[i])) imposto.setVTotTrib(campos[i]);
	}

	/*
	 * Grupo TRIBUTOS
	 */
	@Override
	protected void grupo3100(String[] campos) throws FalhaArquivoException {
		// Each 31xx group adds its own ICMS variant under the ICMS returned by getICMS for the
		// last item. 3100 maps to ICMS00.
		String estrutura = "3100;orig;CST;modBC;vBC;pICMS;vICMS;pFCP?;vFCP?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3100'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00;
		// Each call adds a new ICMS00 element to the ICMS of this item.
		icms00 = getICMS(det).addNewICMS00();
		
		int i = 0;
		icms00.setOrig(Torig.Enum.forString(campos[++i]));
		icms00.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum.forString(campos[++i]));
		icms00.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(campos[++i]));
		icms00.setVBC(campos[++i]);
		icms00.setPICMS(campos[++i]);
		icms00.setVICMS(campos[++i]);
		// The FCP pair is optional. Each value is set only when present.
		if (StringUtils.isNotBlank(campos[++i])) icms00.setPFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms00.setVFCP(campos[i]);
	}
	
	@Override
	protected void grupo3101(String[] campos) throws FalhaArquivoException {
		// 3101 maps to ICMS02 (orig, CST, adRemICMS and vICMSMono). qBCMono is optional.
		String estrutura = "3101;orig;CST;adRemICMS;vICMSMono;qBCMono?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3101'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS02 icms02 = getICMS(det).addNewICMS02();
		int i = 0;
		icms02.setOrig(Torig.Enum.forString(campos[++i]));
		icms02.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS02.CST.Enum.forString(campos[++i]));
		icms02.setAdRemICMS(campos[++i]);
		icms02.setVICMSMono(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms02.setQBCMono(campos[i]);
	}

	@Override
	protected void grupo3103(String[] campos) throws FalhaArquivoException {
		// 3103 maps to ICMS10 with 20 data fields. Required and optional fields alternate, so
		// every position must be present in the line even when it is empty.
		String estrutura = "3103;orig;CST;modBC;vBC;pICMS;vICMS;vBCFCP?;pFCP?;vFCP?;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?;vICMSSTDeson?;motDesICMSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3103'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10;
		icms10 = getICMS(det).addNewICMS10();
		
		int i = 0;
		icms10.setOrig(Torig.Enum.forString(campos[++i]));
		icms10.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum.forString(campos[++i]));
		icms10.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(campos[++i]));
		icms10.setVBC(campos[++i]);
		icms10.setPICMS(campos[++i]);
		icms10.setVICMS(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVBCFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVFCP(campos[i]);
		// modBCST is required and is read even when the FCP fields before it are blank.
		icms10.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPMVAST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPRedBCST(campos[i]);
		icms10.setVBCST(campos[++i]);
		icms10.setPICMSST(campos[++i]);
		icms10.setVICMSST(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVBCFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVICMSSTDeson(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setMotDesICMSST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.MotDesICMSST.Enum.forString(campos[i]));		
	}
	
	@Override
	protected void grupo3105(String[] campos) throws FalhaArquivoException {
		// 3105 maps to ICMS15. Positions 1 to 6 are required, and positions 7 and 8 are optional
		// quantities.
		String estrutura = "3105;orig;CST;adRemICMS;vICMSMono;adRemICMSReten;vICMSMonoReten;qBCMono?;qBCMonoReten?;pRedAdRem?;motRedAdRem?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3105'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS15 icms15 = getICMS(det).addNewICMS15();
		
		int i = 0;
		icms15.setOrig(Torig.Enum.forString(campos[++i]));
		icms15.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.CST.Enum.forString(campos[++i]));
		icms15.setAdRemICMS(campos[++i]);
		icms15.setVICMSMono(campos[++i]);
		icms15.setAdRemICMSReten(campos[++i]);
		icms15.setVICMSMonoReten(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms15.setQBCMono(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms15.setQBCMonoReten(campos[i]);
		// pRedAdRem and motRedAdRem sit at positions 9 and 10. They are read only when the line
		// has more than nine fields, so shorter lines are still accepted.
		if (campos.length > 9){
			if (StringUtils.isNotBlank(campos[++i])) icms15.setPRedAdRem(campos[i]);
			if (StringUtils.isNotBlank(campos[++i])) icms15.setMotRedAdRem(TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.MotRedAdRem.Enum.forString(campos[i]));
		}
	}
	@Override
	protected void grupo3106(String[] campos) throws FalhaArquivoException {
		// 3106 maps to ICMS20. Positions 8 to 13 are optional, and the last two are converted to
		// enums only when not blank.
		String estrutura = "3106;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;vBCFCP?;pFCP?;vFPC?;vICMSDeson?;motDesICMS?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3106'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20;
		icms20 = getICMS(det).addNewICMS20();
		
		int i = 0;
		icms20.setOrig(Torig.Enum.forString(campos[++i]));
		icms20.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum.forString(campos[++i]));
		icms20.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(campos[++i]));
		icms20.setPRedBC(campos[++i]);
		icms20.setVBC(campos[++i]);
		icms20.setPICMS(campos[++i]);
		icms20.setVICMS(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setVBCFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setPFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setVFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setVICMSDeson(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i])) icms20.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.IndDeduzDeson.Enum.forString(campos[i]));
	}
	@Override
	protected void grupo3110(String[] campos) throws FalhaArquivoException {
		// 3110 maps to ICMS30. It carries only the ST base, so it has no modBC, vBC or own ICMS
		// value.
		String estrutura = "3110;orig;CST;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?;vICMSDeson?;motDesICMS?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3110'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = getICMS(det).addNewICMS30();
		
		int i = 0;
		icms30.setOrig(Torig.Enum.forString(campos[++i]));
		icms30.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum.forString(campos[++i]));
		icms30.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(campos[++i]));
		// pMVAST and pRedBCST are optional, but they still take up positions 4 and 5. Because of
		// that, vBCST is always read from index 6.
		if (StringUtils.isNotBlank(campos[++i])) icms30.setPMVAST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setPRedBCST(campos[i]);
		icms30.setVBCST(campos[++i]);
		icms30.setPICMSST(campos[++i]);
		icms30.setVICMSST(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setVBCFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setPFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setVFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setVICMSDeson(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i])) icms30.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.IndDeduzDeson.Enum.forString(campos[i]));
	}
}
