package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

	private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

	/**
	 * All groups fill this single infNFe, created in the envelope when the converter is built.
	 */
	protected final TNFe.InfNFe        inf        = envi.addNewNFe().addNewInfNFe();

	/**
	 * This is the index of the item that every group method writes into through
	 * getDetArray(sizeDet). It must already point at an existing det before any of these records
	 * is processed.
	 */
	int sizeDet   = -1;

	void grupoN10d(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "N10d|orig|CSOSN";

		// Field checking against the layout string runs before anything is added to the XML, so a
		// record that fails here leaves the item unchanged. A trailing '?' in the layout marks an
		// optional field.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// A new ICMSSN102 choice is added under the current item's ICMS. A
			// NullPointerException on this chain means the item has no ICMS yet, which is why it
			// is reported as a missing 'N' group.
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmsSB102 = (inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN102());

			// Index 0 holds the record tag ("N10d"), so data fields start at 1 and follow the
			// order of the layout string.
			int i = 1;
			final Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
			// forString returns null for a code outside the enumeration. The check runs before
			// setOrig so that an unknown code is rejected by name instead of being stored as null.
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10d", "orig");
			icmsSB102.setOrig(enumTOrig);
			++i;


			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102.CSOSN.Enum enumCsosn = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102.CSOSN.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102.CSOSN.class, campos[i], "N10d", "CSOSN");
			icmsSB102.setCSOSN(enumCsosn);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10d': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10d': obrigatoria informacao do grupo 'N'");
		}
	}

	protected void grupoN10e(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "N10e|orig|CSOSN|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|pCredSN|vCredICMSSN";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icmsSN201 = (inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN201());

			int i = 1;
			final Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10e", "orig");
			icmsSN201.setOrig(enumTOrig);
			++i;


			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum enumCsosn = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.class, campos[i], "N10e", "CSOSN");
			icmsSN201.setCSOSN(enumCsosn);
			++i;

			
			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum enumModBCST = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.class, campos[i], "N10e", "modBCST");
			icmsSN201.setModBCST(enumModBCST);
			++i;
			
			// An optional percentage is set only when it is non-blank. The index still advances,
			// so later fields keep their fixed positions.
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN201.setPMVAST(campos[i]);
			}
			++i;
			
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN201.setPRedBCST(campos[i]);
			}
			++i;

			
			// From this point every field is mandatory and is read in layout order. Reordering
			// these setters would shift the values into the wrong elements.
			icmsSN201.setVBCST(campos[i++]);
			icmsSN201.setPICMSST(campos[i++]);
			icmsSN201.setVICMSST(campos[i++]);
			icmsSN201.setPCredSN(campos[i++]);
			icmsSN201.setVCredICMSSN(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10e': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10e': obrigatoria informacao do grupo 'N'");
		}
	}

	protected void grupoN10f(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "N10f|orig|CSOSN|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icmsSN202 = (inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN202());

			int i = 1;
			final Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10f", "orig");
			icmsSN202.setOrig(enumTOrig);
			++i;
			
			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum enumCsosn = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.class, campos[i], "N10f", "CSOSN");
			icmsSN202.setCSOSN(enumCsosn);
			++i;

			
			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum enumModBCST = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.class, campos[i], "N10f", "modBCST");
			icmsSN202.setModBCST(enumModBCST);
			++i;
			
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN202.setPMVAST(campos[i]);
			}
			++i;
			
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN202.setPRedBCST(campos[i]);
			}
			++i;

			
			icmsSN202.setVBCST(campos[i++]);
			icmsSN202.setPICMSST(campos[i++]);
			icmsSN202.setVICMSST(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10f': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10f': obrigatoria informacao do grupo 'N'");
		}
	}

	protected void grupoN10g(final String[] campos) throws FalhaArquivoException {
		// Both ST-retained values are optional and are written independently of each other.
		final String estrutura = "N10g|orig|CSOSN|vBCSTRet?|vICMSSTRet?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icmsSB500 = (inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN500());

			int i = 1;
			final Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10g", "orig");
			icmsSB500.setOrig(enumTOrig);
			++i;
			
			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum enumCsosn = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.class, campos[i], "N10g", "CSOSN");
			icmsSB500.setCSOSN(enumCsosn);
			++i;

			
			// Each of vBCSTRet and vICMSSTRet is checked for blank on its own.
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSB500.setVBCSTRet(campos[i]);
			}
			++i;
			
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSB500.setVICMSSTRet(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10g': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10g': obrigatoria informacao do grupo 'N'");
		}
	}

	protected void grupoN10h(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "N10h|orig|CSOSN|modBC?|vBC?|pRedBC?|pICMS?|vICMS?|modBCST?|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|pCredSN?|vCredICMSSN?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmsSN900 = (inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN900());

			
			int i = 1;
			final Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10h", "orig");
			icmsSN900.setOrig(enumTOrig);
			++i;
			
			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum enumCsosn = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.class, campos[i], "N10h", "CSOSN");
			icmsSN900.setCSOSN(enumCsosn);
			++i;

			// A blank modBC means the whole own-ICMS block is left out. When modBC is present,
			// vBC, pICMS and vICMS are written without a blank check.
			if (StringUtils.isNotBlank(campos[i])) {
				final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum enumModBC = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(enumModBC, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.class, campos[i], "N10h", "modBC");
				icmsSN900.setModBC(enumModBC);
				++i;

				icmsSN900.setVBC(campos[i++]);

				if (StringUtils.isNotBlank(campos[i])) {
					icmsSN900.setPRedBC(campos[i]);
				}
				++i;
				
				icmsSN900.setPICMS(campos[i++]);
				icmsSN900.setVICMS(campos[i++]);
			} else {
				// skip modBC, vBC, pRedBC, pICMS and vICMS
				i += 5;
			}

			if (StringUtils.isNotBlank(campos[i])) {
				final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum enumModBCST = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.class, campos[i], "N10h", "modBCST");
				icmsSN900.setModBCST(enumModBCST);
				++i;
				
				if (StringUtils.isNotBlank(campos[i])) {
					icmsSN900.setPMVAST(campos[i]);
				}
				++i;
				
				if (StringUtils.isNotBlank(campos[i])) {
					icmsSN900.setPRedBCST(campos[i]);
				}
				++i;

				
				icmsSN900.setVBCST(campos[i++]);
				icmsSN900.setPICMSST(campos[i++]);
				icmsSN900.setVICMSST(campos[i++]);
			} else {
				// skip modBCST, pMVAST, pRedBCST, vBCST, pICMSST and vICMSST
				i += 6;
			}

			
			// When pCredSN is blank, vCredICMSSN is not read, so both credit fields are written
			// together or not at all.
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN900.setPCredSN(campos[i++]);
				icmsSN900.setVCredICMSSN(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10h': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10h': obrigatoria informacao do grupo 'N'");
		}
	}

	protected void grupoNA(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "NA|vBCUFDest|pFCPUFDest|pICMSUFDest|pICMSInter|pICMSInterPart|vFCPUFDest|vICMSUFDest|vICMSFRemet"
;

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// This group has no NullPointerException handler, so a missing Imposto on the current item
		// propagates unwrapped to the caller.
		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUFDest = (inf.getDetArray(sizeDet).getImposto().addNewICMSUFDest());
		int i = 1;
		icmsUFDest.setVBCUFDest(campos[i++]);
		icmsUFDest.setPFCPUFDest(campos[i++]);
		icmsUFDest.setPICMSUFDest(campos[i++]);
		// pICMSInter is passed to forString untrimmed and without the enumeration check used for
		// the other coded fields.
		icmsUFDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(campos[i++]));
		icmsUFDest.setPICMSInterPart(campos[i++]);
		icmsUFDest.setVFCPUFDest(campos[i++]);
		icmsUFDest.setVICMSUFDest(campos[i++]);
		// The value from the layout field vICMSFRemet is stored with setVICMSUFRemet.
		icmsUFDest.setVICMSUFRemet(campos[i]);
	}

	void grupoO(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "O|clEnq?|CNPJProd?|cSelo?|qSelo?|cEnq";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// A new IPI element is added to the current item. Child groups O07, O08, O10 and O11
			// read it later through getIPI().
			final TIpi ipi = (inf.getDetArray(sizeDet).getImposto().addNewIPI());

			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) {
				ipi.setClEnq(campos[i]);
			}
			++i;

			if (StringUtils.isNotBlank(campos[i])) {
				ipi.setCNPJProd(campos[i]);
			}
			++i;

			if (StringUtils.isNotBlank(campos[i])) {
				ipi.setCSelo(campos[i]);
			}
			++i;

			if (StringUtils.isNotBlank(campos[i])) {
				ipi.setQSelo(campos[i]);
			}
			++i;

			// cEnq is the only mandatory field of this record and is always set. The four optional
			// fields before it are skipped when blank.
			ipi.setCEnq(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O': obrigatoria informacao do grupo 'M'");
		}
	}

	void grupoO07(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "O07|CST|vIPI";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// getIPI() returns null when no 'O' record has run for this item. The
			// NullPointerException that follows is reported as a missing 'O' group.
			final TIpi.IPITrib ipiTrib = (inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPITrib());

			int i = 1;
			// The CST code is trimmed before lookup, but the untrimmed text is passed to the
			// validator, so the error message shows the value exactly as it appeared in the file.
			final TIpi.IPITrib.CST.Enum enumIpiTribCST = TIpi.IPITrib.CST.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumIpiTribCST, TIpi.IPITrib.CST.class, campos[i], "O07", "CST");
			ipiTrib.setCST(enumIpiTribCST);
			++i;
			ipiTrib.setVIPI(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O07': obrigatoria informacao do grupo 'O'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O07': obrigatoria informacao do grupo 'O'");
		}
	}

	void grupoO10(final String[] campos) throws FalhaArquivoException  {
		final String estrutura = "O10|vBC|pIPI";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			int i = 1;

			// vBC and pIPI go in or stay out together. When vBC is blank, pIPI is ignored even if
			// it is filled in.
			if (StringUtils.isNotBlank(campos[i])) {
				// getIPITrib() is null unless an 'O07' record came first, which is why the error
				// message names 'O07'.
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setVBC(campos[i++]);
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setPIPI(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O10': obrigatoria informacao do grupo 'O07'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O10': obrigatoria informacao do grupo 'O07'");
		}
	}

	void grupoO11(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "O11|qUnid|vUnid|vIPI?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			int i = 1;
			// qUnid and vUnid are written together, and only when qUnid is non-blank.
			if (StringUtils.isNotBlank(campos[i])) {
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setQUnid(campos[i++]);
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setVUnid(campos[i++]);
			}
			if (StringUtils.isNotBlank(campos[i])) {
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setVIPI(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O11': obrigatoria informacao do grupo 'O07'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O11': obrigatoria informacao do grupo 'O07'");
		}
	}

	void grupoO08(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "O08|CST";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final TIpi.IPINT.CST.Enum enumCst = TIpi.IPINT.CST.Enum.forString(campos[1].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TIpi.IPINT.CST.class, campos[1], "O08", "CST");
			// IPINT is added under the IPI created by record 'O'. If no 'O' record exists,
			// getIPI() is null.
			inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPINT().setCST(enumCst);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O08': obrigatoria informacao do grupo 'O'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O08': obrigatoria informacao do grupo 'O'");
		}
	}

	void grupoP(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "P|vBC|vDespAdu|vII|vIOF";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// A new II element is created for the current item, and all four import fields are
			// mandatory.
			final TNFe.InfNFe.Det.Imposto.II impImport = inf.getDetArray(sizeDet).getImposto().addNewII();
			int i = 1;
			impImport.setVBC(campos[i++]);
			impImport.setVDespAdu(campos[i++]);
			impImport.setVII(campos[i++]);
			impImport.setVIOF(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'P': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'P': obrigatoria informacao do grupo 'M'");
		}
	}

	void grupoQ(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "Q|";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// Only an empty PIS element is added here. Its content is filled by later records for
			// the same item.
			inf.getDetArray(sizeDet).getImposto().addNewPIS();
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'Q': obrigatoria informacao do grupo 'M'");
		}
	}

}
