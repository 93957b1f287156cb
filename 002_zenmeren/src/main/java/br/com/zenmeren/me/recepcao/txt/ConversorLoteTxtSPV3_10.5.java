package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts pipe-delimited text lines into the NFe XML tree. Each grupoN* method fills one ICMS
 * variant of the current item (det).
 */
public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {
    private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);
    /**
     * All groups write into this single NFe added to envi when the converter is created. Every det
     * and every ICMS child hangs off it.
     */
    protected final TNFe.InfNFe inf = envi.addNewNFe().addNewInfNFe();
    /**
     * Index of the current item in inf's det array, starting at -1. Any grupoN* method called
     * while it is still -1 passes -1 to getDetArray.
     */
    int sizeDet = -1;

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N07|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMSOp?|pDif?|vICMSDif?|vICMS?|"
     */
    protected void grupoN07(String[] campos) throws FalhaArquivoException {
        String estrutura = "N07|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMSOp?|pDif?|vICMSDif?|vICMS?|";

        // Runs before the ICMS child is added, so a line with missing required fields fails before
        // anything is attached to the current det.
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        // Field order follows estrutura, and i advances after every field, set or not. A blank
        // optional field still uses up its position.
        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = //
                inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS51();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, br.com.zenmeren.nfe.Torig.class, campos[i], "N07", "orig");
            icms51.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum enumCstIcms51 = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms51, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.class, campos[i], "N07", "CST");
            icms51.setCST(enumCstIcms51);
            i++;

            // Optional fields are set only when non-blank. An empty field between pipes leaves the
            // element out instead of writing an empty value.
            if (StringUtils.isNotBlank(campos[i])) {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum enumModBc = //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(campos[i].trim());
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.class, campos[i], "N07", "modBC");
                icms51.setModBC(enumModBc);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setPRedBC(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setVBC(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setPICMS(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setVICMSOp(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setPDif(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setVICMSDif(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms51.setVICMS(campos[i]);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N07': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N07': obrigatoria informacao do grupo 'N'");
        }
    }

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N08|orig|CST|vBCSTRet?|vICMSSTRet?"
     */
    protected void grupoN08(String[] campos) throws FalhaArquivoException {
        String estrutura = "N08|orig|CST|vBCSTRet?|vICMSSTRet?";

        // Same precheck as N07. Only vBCSTRet and vICMSSTRet are optional here.
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = //
                inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS60();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, br.com.zenmeren.nfe.Torig.class, campos[i], "N08", "orig");
            icms60.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum enumCstIcms60 = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms60, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.class, campos[i], "N08", "CST");
            icms60.setCST(enumCstIcms60);
            i++;

            // N08 has no enum fields after CST; the two remaining values are copied only when
            // filled.
            if (StringUtils.isNotBlank(campos[i])) {
                icms60.setVBCSTRet(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms60.setVICMSSTRet(campos[i]);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N08': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N08': obrigatoria informacao do grupo 'N'");
        }
    }

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N09|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|vICMSDeson?|motDesICMS?"
     */
    protected void grupoN09(String[] campos) throws FalhaArquivoException {
        String estrutura = "N09|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|" //
            + "vICMSDeson?|motDesICMS?";

        // Every field up to modBCST is required in N09, so the code reads them without blank
        // checks.
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS70();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, //
                br.com.zenmeren.nfe.Torig.class, campos[i], "N09", "orig");
            icms70.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum enumCstIcms70 = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms70, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.class, campos[i], "N09", "CST");
            icms70.setCST(enumCstIcms70);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum enumModBc = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.class, campos[i], "N09", "modBC");
            icms70.setModBC(enumModBc);
            i++;

            // These four fields are required in estrutura and are copied as raw strings with no
            // blank check. Each post-increment moves i to the next column, so their order must
            // match estrutura.
            icms70.setPRedBC(campos[i++]);
            icms70.setVBC(campos[i++]);
            icms70.setPICMS(campos[i++]);
            icms70.setVICMS(campos[i++]);

            TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum enumModBcST = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBcST, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.class, campos[i], "N09", "modBCST");
            icms70.setModBCST(enumModBcST);
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                icms70.setPMVAST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms70.setPRedBCST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms70.setVBCST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms70.setPICMSST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms70.setVICMSST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icms70.setVICMSDeson(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum enumModDesICMS = //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModDesICMS, //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.class, campos[i], "N09", "motDesICMS");
                icms70.setMotDesICMS(enumModDesICMS);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N09': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N09': obrigatoria informacao do grupo 'N'");
        }
    }

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N10|orig|CST|modBC?|vBC?|pRedBC?|pICMS?|vICMS?|modBCST?|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|"
     * + "vICMSDeson?|motDesICMS?"
     */
    protected void grupoN10(String[] campos) throws FalhaArquivoException {
        // In this layout vBC comes before pRedBC, while in N07 and N09 pRedBC comes first. The
        // index arithmetic below follows this order.
        String estrutura = "N10|orig|CST|modBC?|vBC?|pRedBC?|pICMS?|vICMS?|modBCST?|pMVAST?|pRedBCST?|vBCST?|pICMSST?|" //
            + "vICMSST?|vICMSDeson?|motDesICMS?";

        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS90();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, //
                br.com.zenmeren.nfe.Torig.class, campos[i], "N10", "orig");
            icms90.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum enumCstIcms90 = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms90, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.class, campos[i], "N10", "CST");
            icms90.setCST(enumCstIcms90);
            i++;

            // A blank modBC decides the whole block. When it is filled, vBC, pICMS and vICMS are
            // set without a blank check, so only pRedBC may be empty. When it is blank, any values
            // in vBC..vICMS are ignored.
            if (StringUtils.isNotBlank(campos[i])) {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum enumModBc = //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum.forString(campos[i].trim());
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.class, campos[i], "N10", "modBC");
                icms90.setModBC(enumModBc);
                i++;
                icms90.setVBC(campos[i++]);
                if (StringUtils.isNotBlank(campos[i])) {
                    icms90.setPRedBC(campos[i]);
                }
                i++;
                icms90.setPICMS(campos[i++]);
                icms90.setVICMS(campos[i++]);
            } else {
                // pula modBC, vBC, pRedBC, pICMS e vICMS
                i += 5;
            }

            // The skip counts must equal the number of fields in each block. For example, the
            // first block runs i from 3 to 8 (modBC..vICMS = 5 fields), and the else branch also
            // does i += 5. This keeps vICMSDeson at index 14 and motDesICMS at 15 whichever branch
            // runs.
            if (StringUtils.isNotBlank(campos[i])) {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum enumModBcST = //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum.forString(campos[i].trim());
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModBcST, //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.class, campos[i], "N10", "modBCST");
                icms90.setModBCST(enumModBcST);
                i++;
                if (StringUtils.isNotBlank(campos[i])) {
                    icms90.setPMVAST(campos[i]);
                }
                i++;
                if (StringUtils.isNotBlank(campos[i])) {
                    icms90.setPRedBCST(campos[i]);
                }
                i++;
                icms90.setVBCST(campos[i++]);
                icms90.setPICMSST(campos[i++]);
                icms90.setVICMSST(campos[i]);
                i++;
            } else {
                // pula modBCST, pMVAST, pRedBCST, vBCST, pICMSST e vICMSST
                i += 6;
            }

            if (StringUtils.isNotBlank(campos[i])) {
                icms90.setVICMSDeson(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum enumModDesICMS = //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModDesICMS, //
                    TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.class, campos[i], "N10", "motDesICMS");
                icms90.setMotDesICMS(enumModDesICMS);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N10': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N10': obrigatoria informacao do grupo 'N'");
        }
    }

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N10a|orig|CST|modBC|vBC|pRedBC?|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|"
     * + "pBCOp|UFST|vBCFCPST?|pFCPST?|vFCPST?|"
     */
    void grupoN10a(String[] campos) throws FalhaArquivoException {
        // Most fields here are required. pRedBC, pMVAST, pRedBCST and the three FCP fields are
        // marked optional in estrutura.
        String estrutura = "N10a|orig|CST|modBC|vBC|pRedBC?|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|" //
            + "pBCOp|UFST|vBCFCPST?|pFCPST?|vFCPST?|";

        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart icmsPart = //
                inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSPart();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, //
                br.com.zenmeren.nfe.Torig.class, campos[i], "N10a", "orig");
            icmsPart.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.CST.Enum enumCstIcmsPart = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcmsPart, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.CST.class, campos[i], "N10a", "CST");
            icmsPart.setCST(enumCstIcmsPart);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBC.Enum enumModBc = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBC.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBC.class, campos[i], "N10a", "modBC");
            icmsPart.setModBC(enumModBc);
            i++;

            icmsPart.setVBC(campos[i++]);

            if (StringUtils.isNotBlank(campos[i])) {
                icmsPart.setPRedBC(campos[i]);
            }
            i++;
            icmsPart.setPICMS(campos[i++]);
            icmsPart.setVICMS(campos[i++]);

            TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBCST.Enum enumModBcST = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBCST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBcST, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart.ModBCST.class, campos[i], "N10a", "modBCST");
            icmsPart.setModBCST(enumModBcST);
            i++;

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

            // UFST is checked against the TUf enumeration after trimming, the same way orig and
            // CST are.
            br.com.zenmeren.nfe.TUf.Enum enumUFSt = br.com.zenmeren.nfe.TUf.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumUFSt, //
                br.com.zenmeren.nfe.TUf.class, campos[i], "N10a", "UFST");
            icmsPart.setUFST(enumUFSt);
            i++;

            // These three are marked optional in estrutura, yet they are set without a blank
            // check. When they are absent from the line, reading them runs past the end of campos.
            icmsPart.setVBCFCPST(campos[i++]);
            icmsPart.setPFCPST(campos[i++]);
            // The last field is read without incrementing, since nothing follows it.
            icmsPart.setVFCPST(campos[i]);

        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N10a': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N10a': obrigatoria informacao do grupo 'N'");
        }
    }

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N10b|orig|CST|vBCSTRet|vICMSSTRet|vBCSTDest|vICMSSTDest"
     */
    void grupoN10b(String[] campos) throws FalhaArquivoException {
        // Every field is required, so each value is copied directly once the two enums are
        // checked.
        String estrutura = "N10b|orig|CST|vBCSTRet|vICMSSTRet|vBCSTDest|vICMSSTDest";

        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSST icmsST = //
                inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSST();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, //
                br.com.zenmeren.nfe.Torig.class, campos[i], "N10b", "orig");
            icmsST.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum enumCstIcmsPart = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcmsPart, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.class, campos[i], "N10b", "CST");
            icmsST.setCST(enumCstIcmsPart);
            i++;

            icmsST.setVBCSTRet(campos[i++]);
            icmsST.setVICMSSTRet(campos[i++]);
            icmsST.setVBCSTDest(campos[i++]);
            // No increment after the last field, as in N10a.
            icmsST.setVICMSSTDest(campos[i]);

        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N10b': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N10b': obrigatoria informacao do grupo 'N'");
        }
    }

    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N10c|orig|CSOSN|pCredSN|vCredICMSSN"
     */
    void grupoN10c(String[] campos) throws FalhaArquivoException {
        // Fills ICMSSN101, which uses CSOSN in place of CST. The validation label passed below is
        // still "CST".
        String estrutura = "N10c|orig|CSOSN|pCredSN|vCredICMSSN";

        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101 icmsSN101 = //
                inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN101();

            int i = 1;
            br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, //
                br.com.zenmeren.nfe.Torig.class, campos[i], "N10c", "orig");
            icmsSN101.setOrig(enumTOrig);
            i++;

            TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.Enum enumCsosn = //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.class, campos[i], "N10c", "CST");
            icmsSN101.setCSOSN(enumCsosn);
            i++;

            // pCredSN and vCredICMSSN are required and copied without a blank check.
            icmsSN101.setPCredSN(campos[i++]);
            icmsSN101.setVCredICMSSN(campos[i]);

        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N10c': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N10c': obrigatoria informacao do grupo 'N'");
        }
    }

}
