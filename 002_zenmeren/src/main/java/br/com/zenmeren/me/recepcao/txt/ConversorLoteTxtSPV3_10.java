package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

    //Quantidade de grupos I18 (DI) lidos no item atual
    Integer sizeDI = 0;

    private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

    /**
     * One EnviNFe holding a single NFe; every group handler writes into this same inf.
     */
    protected final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance();
    protected final TEnviNFe envi = enviDoc.addNewEnviNFe();
    protected final TNFe.InfNFe inf = envi.addNewNFe().addNewInfNFe();
    protected final TNFe.InfNFe.Emit emit = inf.addNewEmit();
    /**
     * Stays null until an E line is read; the E02, E03 and E03a branches check it.
     */
    protected TNFe.InfNFe.Dest dest = null;

    int sizeDet = -1;
	/**
	 * Counts the X26 lines read so far.
	 */
	int sizeVol = 0;//A lista começa em 0

    boolean possuiDadosDeCobranca = false;

    /**
     * Field layout used to pad each line with delimiters before it is split.
     */
    protected Config mapCampos() {
        Config mapcampos = ConfigPool.getConfig("map-campos-txtsp-V3_10");
        return mapcampos;
    }

    protected String _converterTxtNormalizado(String conteudoOriginal, String conteudoNormalizado, long idLote) throws FalhaArquivoException {
        // Splits on runs of CR and LF, so CRLF endings and blank lines never produce empty
        // records.
        String[] linhas = conteudoNormalizado.split("[\\r\\n]+");

		envi.setIdLote(Long.valueOf(idLote).toString());

		for (int i=0 ; i<linhas.length ; i++ ) {
            // Empty fields are kept so that each value stays at its fixed position: "A||x" gives
            // ["A", "", "x"], not ["A", "x"].
            String[] campos = StringUtils.splitPreserveAllTokens(linhas[i], "|");
            // The first field is the group tag that picks the handler below; an unknown tag
            // matches no branch and the line is skipped.
            String grupo = (campos[0]);

            try {

                // Header line of the file; accepted with or without the space and nothing is
                // written for it.
                if (grupo.equals("NOTA FISCAL") || grupo.equals("NOTAFISCAL")) {
                    //apenas aceitando e ignorando.

                } else if (grupo.equals("A")) {
                    grupoA(campos);

                } else if (grupo.equals("B")) {
                    grupoB(campos);

                } else if (grupo.equals("B13") || grupo.equals("BA01") || grupo.equals("BA02")  ) {
                    grupo_B13_BA01(grupo, campos);

                } else if (grupo.equals("B14") || grupo.equals("BA03")) {
                    grupo_B14_BA03(grupo, campos);

                } else if (grupo.equals("B15") ) {
                    grupoB15(campos);

                } else if (grupo.equalsIgnoreCase("B20a") || grupo.equals("BA10") ) {
                    grupo_B20a_BA10(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20d") || grupo.equals("BA13") ) {
                    grupo_B20d_BA13(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20e") || grupo.equals("BA14") ) {
                    grupo_B20e_BA14(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20i") || grupo.equals("BA19") ) {
                    grupo_B20i_BA19(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20j") || grupo.equals("BA20") ) {
                    grupo_B20j_BA20(grupo, campos);

                } else if (grupo.equals("C")) {
                    grupoC(campos);

                } else if (grupo.equals("C02") ) {
                    grupoC02(campos);

                } else if (grupo.equalsIgnoreCase("C02a")) {
                    grupoC02a(campos);

                } else if (grupo.equals("C05")) {
                    grupoC05(campos);

                } else if (grupo.equals("D")) {
                    grupoD(campos);

                } else if (grupo.equals("E")) {
                    //Adiciona o destinatario assim que tiver a primeira informacao
                    dest = inf.addNewDest();
                    grupoE(campos);

                } else if (dest != null && grupo.equals("E02") ) {
                    grupoE02(campos);

                } else if (dest != null && grupo.equals("E03") ) {
                    grupoE03(campos);

                } else if (dest != null && grupo.equalsIgnoreCase("E03a") ) {
                    grupoE03a(campos);

                } else if (grupo.equals("E05")) {
                    grupoE05(campos);

                } else if (grupo.equals("F")) {
                    grupoF(campos);

                } else if (grupo.equals("F02") ) {
                    grupoF02(campos);

                } else if (grupo.equalsIgnoreCase("F02a")) {
                    grupoF02a(campos);

                } else if (grupo.equals("G") ) {
                    grupoG(campos);

                } else if (grupo.equals("G02") ) {
                    grupoG02(campos);

                } else if (grupo.equalsIgnoreCase("G02a") ) {
                    grupoG02a(campos);

                } else if (grupo.equals("GA") ) {
                    grupoGA(campos);

                } else if (grupo.equals("GA02") ) {
                    grupoGA02(campos);

                } else if (grupo.equals("GA03") ) {
                    grupoGA03(campos);

                } else if (grupo.equals("H") ) {
                    grupoH(campos);

                } else if (grupo.equals("I") ) {
                    grupoI(campos);
                    sizeDI = 0;

                } else if (grupo.equalsIgnoreCase("I05a") || grupo.equalsIgnoreCase("105a")) {
                    grupoI05a(grupo, campos);

                } else if (grupo.equalsIgnoreCase("I05c")) {
                    grupoI05c(grupo, campos);

                } else if (grupo.equals("I18") ) {
                    grupoI18(campos);
                    // Counted after grupoI18 returns, so while it runs sizeDI still holds the
                    // number of DI groups already read for this item: 0 for the first.
                    sizeDI++;

                } else if (grupo.equals("I25") ) {
                    grupoI25(campos);

                } else if (grupo.equals("I50") ) {
                    grupoI50(campos);

                } else if (grupo.equals("I52") ) {
                    grupoI52(campos);

                } else if (grupo.equals("J") ) {
                    grupoJ(campos);

                } else if (grupo.equals("K") ) {
                    grupoK(campos);

                } else if (grupo.equals("L") ) {
                    grupoL(campos);

                } else if (grupo.equals("L01") || grupo.equals("LA") ) {
                    grupo_L01_LA(grupo, campos);

                }else if (grupo.equals("L105") || grupo.equals("LA07") ) {
                    grupo_L105_L07(grupo, campos);

                } else if (grupo.equals("LA11")) {
                    grupo_LA11(grupo, campos);

                } else if (grupo.equals("LB") ) {
                    grupo_LB(campos);

                } else if (grupo.equals("M") ) {
                    grupoM(campos);

                } else if (grupo.equals("N") ) {
                    grupoN(campos);

                } else if (grupo.equals("N02") ) {
                    grupoN02(campos);

                } else if (grupo.equals("N03") ) {
                    grupoN03(campos);

                } else if (grupo.equals("N04") ) {
                    grupoN04(campos);

                } else if (grupo.equals("N05") ) {
                    grupoN05(campos);

                } else if (grupo.equals("N06") ) {
                    grupoN06(campos);

                } else if (grupo.equals("N07") ) {
                    grupoN07(campos);

                } else if (grupo.equals("N08") ) {
                    grupoN08(campos);

                } else if (grupo.equals("N09")) {
                    grupoN09(campos);

                } else if (grupo.equals("N10")) {
                    grupoN10(campos);

                } else if (grupo.equalsIgnoreCase("N10a")) {
                    grupoN10a(campos);

                } else if (grupo.equalsIgnoreCase("N10b")) {
                    grupoN10b(campos);

                } else if (grupo.equalsIgnoreCase("N10c")) {
                    grupoN10c(campos);

                } else if (grupo.equalsIgnoreCase("N10d")) {
                    grupoN10d(campos);

                } else if (grupo.equalsIgnoreCase("N10e")) {
                    grupoN10e(campos);

                } else if (grupo.equalsIgnoreCase("N10f")) {
                    grupoN10f(campos);

                } else if (grupo.equalsIgnoreCase("N10g")) {
                    grupoN10g(campos);

                } else if (grupo.equalsIgnoreCase("N10h")) {
                    grupoN10h(campos);

                } else if (grupo.equals("NA")) {
                    grupoNA(campos);

                } else if (grupo.equals("O")) {
                    grupoO(campos);

                } else if (grupo.equals("O07")) {
                    grupoO07(campos);

                } else if (grupo.equals("O08") ) {
                    grupoO08(campos);

                } else if (grupo.equals("O10") ) {
                    grupoO10(campos);

                } else if (grupo.equals("O11") ) {
                    grupoO11(campos);

                } else if (grupo.equals("P") ) {
                    grupoP(campos);

                } else if (grupo.equals("Q") ) {
                    grupoQ(campos);

                } else if (grupo.equals("Q02") ) {
                    grupoQ02(campos);

                } else if (grupo.equals("Q03") ) {
                    grupoQ03(campos);

                } else if (grupo.equals("Q04") ) {
                    grupoQ04(campos);

                } else if (grupo.equals("Q05") ) {
                    grupoQ05(campos);

                } else if (grupo.equals("Q07") ) {
                    grupoQ07(campos);

                } else if (grupo.equals("Q10") ) {
                    grupoQ10(campos);

                } else if (grupo.equals("R") ) {
                    grupoR(campos);

                } else if (grupo.equals("R02")) {
                    grupoR02(campos);

                } else if (grupo.equals("R04")) {
                    grupoR04(campos);

                } else if (grupo.equals("S")) {
                    grupoS(campos);

                } else if (grupo.equals("S02")) {
                    grupoS02(campos);

                } else if (grupo.equals("S03")) {
                    grupoS03(campos);

                } else if (grupo.equals("S04")) {
                    grupoS04(campos);

                } else if (grupo.equals("S05")) {
                    grupoS05(campos);

                } else if (grupo.equals("S07")) {
                    grupoS07(campos);

                } else if (grupo.equals("S09")) {
                    grupoS09(campos);

                } else if (grupo.equals("T")) {
                    grupoT(campos);

                } else if (grupo.equals("T04")) {
                    grupoT02(campos);
                } else if (grupo.equals("T02")) {
                    grupoT04(campos);
                } else if (grupo.equals("U")) {
                    grupoU(campos);
                } else if (grupo.equals("UA")) {
                    grupoUA(campos);
                } else if (grupo.equals("W")) {
                    grupoW(campos);
                } else if (grupo.equals("W02")) {
                    grupoW02(campos);
                } else if (grupo.equalsIgnoreCase("W04c")) {
                    grupoW04c(grupo, campos);

                } else if (grupo.equalsIgnoreCase("W04e")) {
                    grupoW04e(grupo, campos);

                } else if (grupo.equalsIgnoreCase("W04g")) {
                    grupoW04g(grupo, campos);

                } else if (grupo.equals("W17")) {
                    grupoW17(campos);

                } else if (grupo.equals("W23")) {
                    grupoW23(campos);
                } else if (grupo.equals("X")) {
                    grupoX(campos);
                } else if (grupo.equals("X03")) {
                    grupoX03(campos);
                } else if (grupo.equals("X04")) {
                    grupoX04(campos);
                } else if (grupo.equals("X05")) {
                    grupoX05(campos);
                } else if (grupo.equals("X11")) {
                    grupoX11(campos);
                } else if (grupo.equals("X18")) {
                    grupoX18(campos);
                } else if (grupo.equals("X22")) {
                    grupoX22(campos);
                } else if (grupo.equalsIgnoreCase("X25a") || grupo.equals("OOBJTRANSP")) {
                    grupoX25a(grupo, campos);
                } else if (grupo.equals("X26")) {
                    grupoX26(campos);
					// Incremented after grupoX26, so during the call sizeVol is the zero-based
					// position of the volume being read.
					sizeVol++;
                } else if (grupo.equals("X33")) {
                    grupoX33(campos);
                } else if (grupo.equals("Y")) {
                    grupoY(campos);
                } else if (grupo.equals("Y02")) {
                    grupoY02(campos);
                } else if (grupo.equals("Y07")) {
                    grupoY07(campos);
                } else if (grupo.equals("YA")) {
                    grupoYA(campos);
                } else if (grupo.equals("Z")) {
                    grupoZ(campos);
                } else if (grupo.equals("Z04")) {
                    grupoZ04(campos);
                } else if (grupo.equals("Z07")) {
                    grupoZ07(campos);
                } else if (grupo.equals("Z10")) {
                    grupoZ10(campos);
                }  else if (grupo.equals("ZA")) {
                    grupoZA(campos);
                }  else if (grupo.equals("ZB")) {
                    grupoZB(campos);
                }  else if (grupo.equals("ZC01") || grupo.equals("ZC")) {
                    grupo_ZC01_ZC(grupo, campos);
                }  else if (grupo.equals("ZC04")) {
                    grupoZC04(campos);
                }  else if (grupo.equals("ZC10")) {
                    grupoZC10(campos);
                }  else if (grupo.equals("OOBJBOL")) {
                    grupoOOBJBOL(campos);
                } else if (grupo.equals("OOBJBOL01")) {
                    grupoOOBJBOL01(campos);
                }

            } catch(FalhaArquivoException e) {
                // Rethrown as is so its own message reaches the caller and is not wrapped a second
                // time.
                throw e;

            } catch(Exception e) {
                // Any other failure is wrapped with a line reference; i is the zero-based index in
                // linhas, so a failure on the fourth line (i = 3) reports 2.
                int linha = i - 1;
                String message = String.format("erro proximo a linha %s do arquivo. Provavelmente o grupo que deveria seguir a ela nao foi informado: %s", linha, e.getMessage());
                LOGGER.debug(message, e);
                throw new FalhaArquivoException(message, e);
            }

        }

		//tratar Ausencia do Grupo de Dados de Cobranca
        tratarAusenciaDosDadosDeCobranca();

        // All groups write into the one enviDoc tree, so the whole lote is serialized only at the
        // end.
        return XmlBeanUtil.xmlText(enviDoc);
    }

    protected String _converter(String conteudoTxt, long idLote) throws FalhaArquivoException {
        String conteudoOriginal = conteudoTxt;
        // These steps run on the raw text before it is split. The delimiter padding uses the field
        // map, so each line ends up with the field count its group expects, and the handlers can
        // read fixed indexes without going past the end of the array.
        conteudoTxt = tratarX03InvertidoSenior(conteudoTxt);
        conteudoTxt = completarDelimitadores(conteudoTxt, mapCampos());
        conteudoTxt = tratarZ04Vazios(conteudoTxt);
        // The original text is passed along with the normalized one so both are available to the
        // line loop.
        return _converterTxtNormalizado(conteudoOriginal, conteudoTxt, idLote);
    }

    public static String converter(String conteudoTxt, long idLote) throws FalhaArquivoException {
        // A new instance per call is required: the document, the counters and dest hold per-lote
        // state and are never reset.
        return new ConversorLoteTxtSPV3_10()._converter(conteudoTxt, idLote);
    }

// ---------------------------------------------
// Grupo A - identificacao

    private void grupoA(String[] campos) throws FalhaArquivoException {
        // In estrutura a trailing "?" marks an optional field; the others are required.
        String estrutura = "A|versao|id?|pk_nItem?";
        // Checked before any field is read, so a missing required value fails here instead of in a
        // later index lookup.
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        //AttXML
        envi.setVersao(TVerNFe.Enum.forString(campos[1].trim()));
}

// ---------------------------------------------
// Grupo B

    private void grupoB(String[] campos) throws FalhaArquivoException {
        // The constant indexes below follow this field order: cUF is 1, xJust is 23.
        String estrutura = "B|cUF|cNF?|natOp|indPag|mod?|serie|nNF|dhEmi?|dhSaiEnt?|tpNF?|idDest?|cMunFG|tpImp?|tpEmis?|cDV?|tpAmb?|finNFe|indFinal?|indPres?|procEmi?|verProc?|dhCont?|xJust?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        // A new ide is added on every B line, so a repeated B line adds a further ide.
        TNFe.InfNFe.Ide ide = inf.addNewIde();

        // cUF is required; it is trimmed before the enum lookup, and the untrimmed text is passed
        // on to the validation.
        final int uf = 1;
        TCodUfIBGE.Enum enumUf = TCodUfIBGE.Enum.forString(campos[uf].trim());
        ApacheXmlbeansUtil.validarCampoEnumerado(enumUf, TCodUfIBGE.class, campos[uf], "B", "cUF");
        ide.setCUF(enumUf);

        final int cNF = 2;
        // cNF is optional; when blank it is left unset, not set to an empty value.
        if(StringUtils.isNotBlank(campos[cNF])) {
            ide.setCNF(campos[cNF].trim());
        }

        final int natOp = 3;
        // natOp is stored as given, without trimming.
        ide.setNatOp(campos[natOp]);

        final int indPag = 4;
        TNFe.InfNFe.Ide.IndPag.Enum enumIndPag = TNFe.InfNFe.Ide.IndPag.Enum.forString(campos[indPag].trim());
        ide.setIndPag(enumIndPag);
        ApacheXmlbeansUtil.validarCampoEnumerado(enumIndPag, TNFe.InfNFe.Ide.IndPag.class, campos[indPag], "B", "indPag");

        // MOD
        final int mod = 5;
        // A blank mod takes the else branch and raises the exception.
        if(StringUtils.isNotBlank(campos[mod]) || (campos[mod].equals(CtesNFE.MODELO_NFE) && campos[mod].equals(CtesNFE.MODELO_NFCE))) {
            TMod.Enum enumMod = TMod.Enum.forString(campos[mod]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TMod.class, campos[mod], "B", "mod");
            ide.setMod(enumMod);
        } else {
            throw new FalhaArquivoException("Modelo invalido: " + campos[ mod ] + ". Deve ser informado '55' ou '65'");
        }

        final int serie = 6;
        ide.setSerie(campos[serie]);

        final int nNF = 7;
        // Going through Integer drops leading zeros: "000123" is stored as "123". A value that is
        // not numeric throws NumberFormatException, which the line loop wraps in
        // FalhaArquivoException.
        ide.setNNF(Integer.valueOf(campos[nNF].trim()).toString());

        final int dhEmi = 8;
        if(StringUtils.isNotBlank(campos[dhEmi])) {
            ide.setDhEmi(campos[dhEmi]);
        } else {
            // When dhEmi is blank, the current date and time is used.
            ide.setDhEmi( Data.getDataHoraAtual() );
        }

        final int saida = 9;
        if( StringUtils.isNotBlank( campos[ saida ] ) ) {
            ide.setDhSaiEnt(campos[saida]);
        }

        final int tpNF = 10;
        if( StringUtils.isNotBlank( campos[tpNF] ) ) {
            TNFe.InfNFe.Ide.TpNF.Enum enumTpNF = TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[tpNF].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpNF, TNFe.InfNFe.Ide.TpNF.class, campos[tpNF], "B", "tpNF");
            ide.setTpNF(enumTpNF);
        }

        final int idDest = 11;
        if(StringUtils.isNotBlank(campos[idDest])) {
            TNFe.InfNFe.Ide.IdDest.Enum enumIdDest = TNFe.InfNFe.Ide.IdDest.Enum.forString(campos[idDest]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumIdDest, TNFe.InfNFe.Ide.IdDest.class, campos[idDest], "B", "idDest");
            ide.setIdDest(enumIdDest);
        }

        final int munFG = 12;
        ide.setCMunFG(campos[ munFG ]);

        final int tpImp = 13;
        if( StringUtils.isNotBlank(campos[tpImp])) {
            TNFe.InfNFe.Ide.TpImp.Enum enumTpImp = TNFe.InfNFe.Ide.TpImp.Enum.forString(campos[tpImp].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpImp, TNFe.InfNFe.Ide.TpImp.class, campos[tpImp], "B", "tpImp");
            ide.setTpImp(enumTpImp);
        }

        final int tpEmis = 14;
        if( StringUtils.isNotBlank(campos[tpEmis]) ) {
            // tpEmis "3" is not set, so envi keeps no tpEmis for it. The value goes on envi, not
            // on ide.
            if( StringUtils.isNotBlank(campos[tpEmis]) && !campos[tpEmis].equals("3") ) {
                TEnviNFe.TpEmis.Enum enumTpEmis = TEnviNFe.TpEmis.Enum.forString(campos[tpEmis].trim());
                ApacheXmlbeansUtil.validarCampoEnumerado(enumTpEmis, TEnviNFe.TpEmis.class, campos[tpEmis], "B", "tpEmis");
                envi.setTpEmis(enumTpEmis);
            }
        }

        final int cdv = 15;
        if( StringUtils.isNotBlank(campos[cdv]) ) {
            ide.setCDV(campos[cdv]);
        }

        final int tpAmb = 16;
        if(StringUtils.isNotBlank(campos[tpAmb])) {
            TAmb.Enum enumTpAmb = TAmb.Enum.forString(campos[tpAmb].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpAmb, TAmb.class, campos[tpAmb], "B", "tpAmb");
            // tpAmb is also set on envi, and only when it is informed.
            envi.setTpAmb(enumTpAmb);
        }

        final int finNFe = 17;
        // finNFe is required by estrutura and is always looked up, trimmed, then validated.
        TFinNFe.Enum enumFinNFe = TFinNFe.Enum.forString(campos[finNFe].trim());
        ApacheXmlbeansUtil.validarCampoEnumerado(enumFinNFe, TFinNFe.class, campos[finNFe], "B", "finNFe");
        ide.setFinNFe(enumFinNFe);

        final int indFinal = 18;
        if(StringUtils.isNotBlank(campos[indFinal])) {
            TNFe.InfNFe.Ide.IndFinal.Enum enumIndFinal = TNFe.InfNFe.Ide.IndFinal.Enum.forString(campos[indFinal].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumIndFinal, TNFe.InfNFe.Ide.IndFinal.class, campos[indFinal], "B", "indFinal");
            ide.setIndFinal(enumIndFinal);
        }

        final int indPres = 19;
        if( StringUtils.isNotBlank(campos[indPres]) ) {
            TNFe.InfNFe.Ide.IndPres.Enum enumIndPres = TNFe.InfNFe.Ide.IndPres.Enum.forString(campos[indPres].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumIndPres, TNFe.InfNFe.Ide.IndPres.class, campos[indPres], "B", "indPres");
            ide.setIndPres(enumIndPres);
        }

        // 20 (procEmi) e 21 (verProc) nao sao lidos

        // 22 - Grupo de informações da contingência
        final int dataContigencia = 22;
        // dhCont and xJust are set independently of each other; either can be present alone.
        if( StringUtils.isNotBlank( campos[dataContigencia]) ) {
            ide.setDhCont(campos[dataContigencia]);
        }
        final int justificativa = 23;
        if( StringUtils.isNotBlank( campos[justificativa]) ) {
            // xJust is trimmed, while dhCont is stored as given.
            ide.setXJust(campos[justificativa].trim());
        }
    }


}
