package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.Encerrante;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

    private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

    /**
     * Created once per converter instance, so every group handler in this class writes into the
     * same single NFe of the lot.
     */
    protected final InfNFe inf = envi.addNewNFe().addNewInfNFe();

    /** Serve para saber onde adicionar os elementos quando existe mais do que 1 item. */
    int sizeDet = -1;


    void grupoL(String[] campos) throws FalhaArquivoException {
        final String estrutura = "L|tpArma|nSerie|nCano|Descr";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // sizeDet must already point at the current item; while it is still -1 (no item read
            // yet) getDetArray fails, so group L only works after the item-opening group has run.
            final Arma arma = inf.getDetArray(sizeDet).getProd().addNewArma();
            int i = 1;

            // The type is trimmed before the enum lookup, but the serial and barrel numbers below
            // are stored exactly as read, surrounding spaces included.
            Arma.TpArma.Enum enumTpArma = Arma.TpArma.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpArma, Arma.TpArma.class, campos[i], "L", "tpArma");
            arma.setTpArma(enumTpArma);
            i++;

            arma.setNSerie(campos[i++]);
            arma.setNCano(campos[i++]);
            arma.setDescr(campos[i].trim());
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'L': obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'L': obrigatoria informacao do grupo 'I'");
        }
    }

    protected void grupo_L01_LA(String grupo, String[] campos) throws FalhaArquivoException {
        // A trailing "?" marks an optional field; it still takes a position in the line, so an
        // omitted value is written as an empty field between pipes and the indexes below stay
        // fixed.
        final String estrutura = grupo + "|cProdANP|pMixGN?|CODIF?|qTemp?|UFCons";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            final Comb comb = inf.getDetArray(sizeDet).getProd().addNewComb();
            int i = 1;

            comb.setCProdANP(campos[i++]);
            // Optional fields are set only when non-blank, so empty or whitespace-only values
            // leave the element absent instead of writing an empty element.
            if (StringUtils.isNotBlank(campos[i])) {
                comb.setPMixGN(campos[i]);
            }
            // The index advances whether or not the optional field was present, keeping the field
            // positions aligned with the structure string.
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                comb.setCODIF(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                comb.setQTemp(campos[i]);
            }
            i++;

            // UFCons is checked against the state enum; an unknown code is reported by
            // validarCampoEnumerado with group and field name instead of passing on a null.
            TUf.Enum enumUfCons = TUf.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumUfCons, TUf.class, campos[i], grupo, "UFCons");
            comb.setUFCons(enumUfCons);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'L'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo '" + grupo + "': " +
                    "obrigatoria informacao do grupo 'L'");
        }
    }

    void grupo_L105_L07(String grupo, String[] campos) throws FalhaArquivoException {
        final String estrutura = grupo + "|qBCProd|vAliqProd|vCIDE";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // getComb() returns null until a comb group has run for the current item, so this
            // group depends on the L01/LA group having been read first.
            final CIDE cide = inf.getDetArray(sizeDet).getProd().getComb().addNewCIDE();
            int i = 1;

            cide.setQBCProd(campos[i++]);
            cide.setVAliqProd(campos[i++]);
            cide.setVCIDE(campos[i++]);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'L'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo '" + grupo + "': " +
                    "obrigatoria informacao do grupo 'L'");
        }
    }

    void grupo_LA11(String grupo, String[] campos) throws FalhaArquivoException {
        final String estrutura = grupo + "|nBico|nBomba?|nTanque|vEncIni|vEncFin";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Also needs the comb element of the current item; without it the NullPointerException
            // below is raised.
            final Encerrante encerrante = inf.getDetArray(sizeDet).getProd().getComb().addNewEncerrante();
            int i = 1;

            encerrante.setNBico(campos[i++]);
            if (StringUtils.isNotBlank(campos[i])) {
                encerrante.setNBomba(campos[i]);
            }
            i++;
            encerrante.setNTanque(campos[i++]);
            encerrante.setVEncIni(campos[i++]);
            encerrante.setVEncFin(campos[i]);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'LA11'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo '" + grupo + "': " +
                    "obrigatoria informacao do grupo 'LA11'");
        }
    }

    void grupo_LB(String[] campos) throws FalhaArquivoException {
        final String estrutura = "LB|nRECOPI";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Only the product of the item at sizeDet is changed; the value is stored untrimmed.
            inf.getDetArray(sizeDet).getProd().setNRECOPI(campos[1]);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'LB': obrigatoria informacao do grupo 'L'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'LB': " +
                    "obrigatoria informacao do grupo 'L'");
        }
    }

    void grupoM(String[] campos) throws FalhaArquivoException {
        final String estrutura = "M|vTotTrib?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Each call adds a new tax element to the current item, so a repeated M line for the
            // same item adds a second one instead of replacing the first.
            final Det.Imposto imposto = inf.getDetArray(sizeDet).addNewImposto();
            int i = 1;

            // vTotTrib is optional; a blank value leaves it out.
            if (StringUtils.isNotBlank(campos[i])) {
                imposto.setVTotTrib(campos[i]);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversão do grupo 'M': obrigatória informação do grupo 'H'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo 'M': " +
                    "obrigatória informação do grupo 'H'");
        }
    }

    /**
     * The structure has no data fields; this line only creates the ICMS container that the N02 to
     * N06 groups fill.
     */
    void grupoN(String[] campos) throws FalhaArquivoException {
        final String estrutura = "N|";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Requires the tax element created by group M for the current item.
            inf.getDetArray(sizeDet).getImposto().addNewICMS();
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N': obrigatoria informacao do grupo 'M'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N': " +
                    "obrigatoria informacao do grupo 'M'");
        }
    }

    protected void grupoN02(String[] campos) throws FalhaArquivoException {
        final String estrutura = "N02|orig|CST|modBC|vBC|pICMS|vICMS";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Each N0x group adds its own ICMS variant to the same ICMS container, so more than
            // one N0x line for the same item gives more than one variant.
            final ICMS00 icms00 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS00();
            int i = 1;

            // Origin, CST and modBC are trimmed before the enum lookup, while the numeric values
            // after them are passed through untrimmed.
            Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N02", "orig");
            icms00.setOrig(enumTOrig);
            i++;

            ICMS00.CST.Enum enumCstIcms00 = ICMS00.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms00, ICMS00.CST.class, campos[i], "N02", "CST");
            icms00.setCST(enumCstIcms00);
            i++;

            ICMS00.ModBC.Enum enumModBc = ICMS00.ModBC.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, ICMS00.ModBC.class, campos[i], "N02", "modBC");
            icms00.setModBC(enumModBc);
            i++;

            icms00.setVBC(campos[i++]);
            icms00.setPICMS(campos[i++]);
            icms00.setVICMS(campos[i]);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N02': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N02': " +
                    "obrigatoria informacao do grupo 'N'");
        }
    }

    protected void grupoN03(String[] campos) throws FalhaArquivoException {
        // Fields 1 to 13 in this order; pMVAST and pRedBCST are the only optional ones, and the ST
        // modality comes right after vICMS.
        final String estrutura = "N03|orig|CST|modBC|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            ICMS10 icms10 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS10();
            int i = 1;

            Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N03", "orig");
            icms10.setOrig(enumTOrig);
            i++;

            ICMS10.CST.Enum enumCstIcms10 = ICMS10.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms10, ICMS10.CST.class, campos[i], "N03", "CST");
            icms10.setCST(enumCstIcms10);
            i++;

            ICMS10.ModBC.Enum enumModBc = ICMS10.ModBC.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, ICMS10.ModBC.class, campos[i], "N03", "modBC");
            icms10.setModBC(enumModBc);
            i++;

            icms10.setVBC(campos[i++]);
            icms10.setPICMS(campos[i++]);
            icms10.setVICMS(campos[i++]);

            // The ST modality is required and validated like the other enums, separately from
            // modBC.
            ICMS10.ModBCST.Enum enumModBcST = ICMS10.ModBCST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBcST, ICMS10.ModBCST.class, campos[i], "N03", "modBCST");
            icms10.setModBCST(enumModBcST);
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                icms10.setPMVAST(campos[i]);
            }
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                icms10.setPRedBCST(campos[i]);
            }
            i++;

            icms10.setVBCST(campos[i++]);
            icms10.setPICMSST(campos[i++]);
            icms10.setVICMSST(campos[i]);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N03': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N03': " +
                    "obrigatoria informacao do grupo 'N'");
        }
    }

    protected void grupoN04(String[] campos) throws FalhaArquivoException {
        // pRedBC comes before vBC here, unlike N02 and N03; the last two fields are optional and
        // come in pairs with N05 and N06.
        final String estrutura = "N04|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|vICMSDeson?|motDesICMS?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            ICMS20 icms20 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS20();
            int i = 1;

            Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N04", "orig");
            icms20.setOrig(enumTOrig);
            i++;

            ICMS20.CST.Enum enumCstIcms20 = ICMS20.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms20, ICMS20.CST.class, campos[i], "N04", "CST");
            icms20.setCST(enumCstIcms20);
            i++;

            ICMS20.ModBC.Enum enumModBc = ICMS20.ModBC.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBc, ICMS20.ModBC.class, campos[i], "N04", "modBC");
            icms20.setModBC(enumModBc);
            i++;

            icms20.setPRedBC(campos[i++]);
            icms20.setVBC(campos[i++]);
            icms20.setPICMS(campos[i++]);
            icms20.setVICMS(campos[i++]);

            if (StringUtils.isNotBlank(campos[i])) {
                icms20.setVICMSDeson(campos[i]);
            }
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                // Unlike the required enums, motDesICMS is looked up without trim, so a value with
                // surrounding spaces is not found and is reported as invalid.
                ICMS20.MotDesICMS.Enum enumMotDesICMS = ICMS20.MotDesICMS.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumMotDesICMS, ICMS20.MotDesICMS.class, campos[i], "N04", "motDesICMS");
                icms20.setMotDesICMS(enumMotDesICMS);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N04': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N04': " +
                    "obrigatoria informacao do grupo 'N'");
        }
    }

    protected void grupoN05(String[] campos) throws FalhaArquivoException {
        // This variant has no own modBC or vBC; the layout goes straight from CST to the ST
        // fields.
        final String estrutura = "N05|orig|CST|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|vICMSDeson?|motDesICMS?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            ICMS30 icms30 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS30();
            int i = 1;

            Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N05", "orig");
            icms30.setOrig(enumTOrig);
            i++;

            ICMS30.CST.Enum enumCstIcms30 = ICMS30.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms30, ICMS30.CST.class, campos[i], "N05", "CST");
            icms30.setCST(enumCstIcms30);
            i++;

            ICMS30.ModBCST.Enum enumModBCCst = ICMS30.ModBCST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumModBCCst, ICMS30.ModBCST.class, campos[i], "N05", "modBCST");
            icms30.setModBCST(enumModBCCst);
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                icms30.setPMVAST(campos[i]);
            }
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                icms30.setPRedBCST(campos[i]);
            }
            i++;

            icms30.setVBCST(campos[i++]);
            icms30.setPICMSST(campos[i++]);
            icms30.setVICMSST(campos[i++]);

            if (StringUtils.isNotBlank(campos[i])) {
                icms30.setVICMSDeson(campos[i]);
            }
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                // Looked up untrimmed, as in N04; it is only read when the field is not blank.
                ICMS30.MotDesICMS.Enum enumModDesICMS = ICMS30.MotDesICMS.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModDesICMS, ICMS30.MotDesICMS.class, campos[i], "N05", "motDesICMS");
                icms30.setMotDesICMS(enumModDesICMS);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N05': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N05': " +
                    "obrigatoria informacao do grupo 'N'");
        }
    }

    void grupoN06(String[] campos) throws FalhaArquivoException {
        // Only origin and CST are required; the three desoneration fields that follow are all
        // optional.
        final String estrutura = "N06|orig|CST|vICMSDeson?|motDesICMS?|indDeduzDeson?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            ICMS40 icms40 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS40();
            int i = 1;

            Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N06", "orig");
            icms40.setOrig(enumTOrig);
            i++;

            ICMS40.CST.Enum enumCstIcms40 = ICMS40.CST.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCstIcms40, ICMS40.CST.class, campos[i], "N06", "CST");
            icms40.setCST(enumCstIcms40);
            i++;

            // Each optional field is checked on its own, so any of them may be present without the
            // others.
            if (StringUtils.isNotBlank(campos[i])) {
                icms40.setVICMSDeson(campos[i]);
            }
            i++;


            if (StringUtils.isNotBlank(campos[i])) {
                ICMS40.MotDesICMS.Enum enumModDesICMS = ICMS40.MotDesICMS.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumModDesICMS, ICMS40.MotDesICMS.class, campos[i], "N06", "motDesICMS");
                icms40.setMotDesICMS(enumModDesICMS);
            }
            i++;

            // indDeduzDeson is looked up untrimmed, like motDesICMS, and checked against its enum
            // when not blank.
            if (StringUtils.isNotBlank(campos[i])) {
                ICMS40.IndDeduzDeson.Enum enumIndDeduzDeson = ICMS40.IndDeduzDeson.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumIndDeduzDeson, ICMS40.IndDeduzDeson.class, campos[i], "N06", "indDeduzDeson");
                icms40.setIndDeduzDeson(enumIndDeduzDeson);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N06': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N06': " +
                    "obrigatoria informacao do grupo 'N'");
        }
    }

}
