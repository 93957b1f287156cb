/*
 * Turns a pipe-delimited text batch into an NF-e submission document built with XMLBeans, and
 * returns that document as XML text. converter makes a fresh instance, _converter normalizes the
 * text, and _converterTxtNormalizado reads it one line at a time, sending each line to a grupo
 * method chosen by its first field. Those methods fill one shared tree (enviDoc, envi, inf, emit,
 * dest). They use the counters sizeDet, sizeDI, sizeVol, sizeRefNF and detExportIndex to reach the
 * item, import declaration, volume or reference added by an earlier line, so a parent line must
 * come before its children. gerarTxtRetornoEnvio goes the other way and writes a receipt result as
 * text lines.
 */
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

import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import static br.com.zenmeren.me.recepcao.ConversorUtil.getInstance;
import static java.lang.Integer.valueOf;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isWhitespace;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.AutXML;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport.ExportInd;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.Encerrante;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TVeiculo;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;
import java.util.Arrays;
import java.util.List;

/**
 * Conversor de arquivo texto de lote para o modelo XML da NF-e.
 */
public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

    //Quantidade de grupos I18 (DI) lidos no item atual
    Integer sizeDI = 0;

    private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

    /**
     * The root document and the chain below it are built once, when the instance is created, so
     * one instance holds a single lote with a single NFe. converter therefore makes a new instance
     * for every call, and an instance should not be fed a second text, because groups such as B, H
     * or X would append to the tree left by the first text.
     */
    protected final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance();
    /**
     * envi receives the lote-level values: idLote from the caller, versao from group A, and tpEmis
     * and tpAmb from group B.
     */
    protected final TEnviNFe envi = enviDoc.addNewEnviNFe();
    /**
     * inf is the InfNFe that nearly every grupo method writes into. Its optional children, such as
     * Ide, Retirada, Entrega, Transp and Cobr, exist only after the group that adds them has run.
     * Until then the XMLBeans getters return null, and the NullPointerException handlers turn that
     * null into a message naming the parent group that was missing.
     */
    protected final TNFe.InfNFe inf = envi.addNewNFe().addNewInfNFe();
    /**
     * emit is added up front, so groups C, C02, C02a and C05 can write to it in any order and need
     * no null check.
     */
    protected final TNFe.InfNFe.Emit emit = inf.addNewEmit();
    /**
     * Stays null until the first E line. The dispatcher sends E02, E03 and E03a only while it is
     * non-null, so those lines are dropped silently if they come before any E. Each E line
     * reassigns it to a new Dest, and later destination lines write to the newest one.
     */
    protected TNFe.InfNFe.Dest dest = null;

    int sizeDet = -1;
	/**
	 * Number of X26 volumes read so far. The dispatcher increments it after each grupoX26 returns,
	 * and grupoX33 attaches seals to getVolArray(sizeVol - 1). For example, after two X26 lines
	 * sizeVol is 2, so a following X33 adds its seal to the volume at index 1.
	 */
	int sizeVol = 0;//A lista começa em 0

    /**
     * Set to true only by grupoY02 and grupoY07 after they fill a Fat or Dup. After the last line,
     * tratarAusenciaDosDadosDeCobranca reads it to decide whether the Cobr added by a Y line
     * should be removed again.
     */
    boolean possuiDadosDeCobranca = false;

    /**
     * Names the field-count configuration that _converter passes to completarDelimitadores.
     * Because the method is protected, a subclass can return a different Config and keep the rest
     * of the parsing.
     */
    protected Config mapCampos() {
        return ConfigPool.getConfig("map-campos-txtsp-V3_10");
    }

    /**
     * Expects text that _converter has already normalized. It writes idLote before reading any
     * line, then builds the whole document line by line, so any failure stops the conversion and
     * no partial XML is returned.
     */
    protected String _converterTxtNormalizado(String conteudoOriginal, String conteudoNormalizado, long idLote) throws FalhaArquivoException {
        // Splitting on runs of CR and LF accepts CRLF or LF line ends and drops the blank lines
        // between records, so the index i counts only non-empty lines.
        String[] linhas = conteudoNormalizado.split("[\\r\\n]+");

		// The numeric lote id is stored as its decimal text. For example, 42 becomes "42".
		envi.setIdLote(Long.valueOf(idLote).toString());

		// The lines are processed strictly in file order, because handlers read structures that
		// earlier lines created (ide, the current Det, the current DI, the last Vol).
		for (int i=0 ; i<linhas.length ; i++ ) {
            // splitPreserveAllTokens keeps empty fields, so "Z||texto" yields ["Z", "", "texto"].
            // Each index therefore stays lined up with the field names in the estrutura templates
            // even when optional fields are blank.
            String[] campos = StringUtils.splitPreserveAllTokens(linhas[i], "|");
            // The group code is the first field. Most codes are compared case-sensitively; the
            // ones tested with equalsIgnoreCase also accept other casings, such as "b20a" or
            // "N10A".
            String grupo = (campos[0]);

            try {

                // Header lines of either spelling are accepted and produce nothing.
                if (grupo.equals("NOTA FISCAL") || grupo.equals("NOTAFISCAL")) {
                    //apenas aceitando e ignorando.

                } else if (grupo.equals("A")) {
                    // Group A only sets the envi version. It can appear anywhere, but each later A
                    // line overwrites the value.
                    grupoA(campos);

                } else if (grupo.equals("B")) {
                    // Group B creates Ide. B13 to B20j and B15 all call inf.getIde(), so they must
                    // come after B or they fail with the "obrigatoria informacao do grupo 'B'"
                    // messages.
                    grupoB(campos);

                } else if (grupo.equals("B13") || grupo.equals("BA01") || grupo.equals("BA02")  ) {
                    // Three codes share one handler. The code actually read is passed along so
                    // that the estrutura template matches the line's first field.
                    grupo_B13_BA01(grupo, campos);

                } else if (grupo.equals("B14") || grupo.equals("BA03")) {
                    // Adds a NF reference and advances sizeRefNF, like B13.
                    grupo_B14_BA03(grupo, campos);

                } else if (grupo.equals("B15") ) {
                    // Attaches the e-mail copy list to Ide. Group E may later put the destination
                    // e-mail in front of this list.
                    grupoB15(campos);

                } else if (grupo.equalsIgnoreCase("B20a") || grupo.equals("BA10") ) {
                    // BA10 sets sizeRefNF to the index of the NFref it appends, which is the index
                    // the following BA13 or BA14 line writes into.
                    grupo_B20a_BA10(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20d") || grupo.equals("BA13") ) {
                    // Writes the CNPJ into the NFref at sizeRefNF and advances the counter.
                    grupo_B20d_BA13(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20e") || grupo.equals("BA14") ) {
                    // Writes the CPF into the NFref at sizeRefNF and advances the counter.
                    grupo_B20e_BA14(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20i") || grupo.equals("BA19") ) {
                    // Appends a CT-e reference without touching sizeRefNF.
                    grupo_B20i_BA19(grupo, campos);

                } else if (grupo.equalsIgnoreCase("B20j") || grupo.equals("BA20") ) {
                    // Appends a cupom reference without touching sizeRefNF.
                    grupo_B20j_BA20(grupo, campos);

                } else if (grupo.equals("C")) {
                    // C, C02, C02a and C05 all fill the emit created at construction, so their
                    // relative order does not matter.
                    grupoC(campos);

                } else if (grupo.equals("C02") ) {
                    grupoC02(campos);

                } else if (grupo.equalsIgnoreCase("C02a")) {
                    grupoC02a(campos);

                } else if (grupo.equals("C05")) {
                    grupoC05(campos);

                } else if (grupo.equals("D")) {
                    // Group D adds the Avulsa block; nothing else in the file reads it.
                    grupoD(campos);

                } else if (grupo.equals("E")) {
                    //Adiciona o destinatario assim que tiver a primeira informacao
                    dest = inf.addNewDest();
                    // grupoE writes into the dest just created on the line above, and may also
                    // create or extend the Ide e-mail copy list.
                    grupoE(campos);

                } else if (dest != null && grupo.equals("E02") ) {
                    // With dest still null this condition is false and the chain goes on. No other
                    // branch matches "E02", so the line is skipped silently instead of failing.
                    grupoE02(campos);

                } else if (dest != null && grupo.equals("E03") ) {
                    grupoE03(campos);

                } else if (dest != null && grupo.equalsIgnoreCase("E03a") ) {
                    grupoE03a(campos);

                } else if (grupo.equals("E05")) {
                    // E05 has no dest guard. An E05 before any E reaches grupoE05 with dest null;
                    // the NullPointerException there is not caught by the method, so the outer
                    // catch below wraps it.
                    grupoE05(campos);

                } else if (grupo.equals("F")) {
                    // F adds Retirada. F02 and F02a write into it and report a missing F when it
                    // is absent.
                    grupoF(campos);

                } else if (grupo.equals("F02") ) {
                    grupoF02(campos);

                } else if (grupo.equalsIgnoreCase("F02a")) {
                    grupoF02a(campos);

                } else if (grupo.equals("G") ) {
                    // G adds Entrega, which G02 and G02a then fill.
                    grupoG(campos);

                } else if (grupo.equals("G02") ) {
                    grupoG02(campos);

                } else if (grupo.equalsIgnoreCase("G02a") ) {
                    grupoG02a(campos);

                } else if (grupo.equals("GA") ) {
                    // GA only validates its fields. GA02 and GA03 each append their own AutXML, so
                    // GA is not required for them.
                    grupoGA(campos);

                } else if (grupo.equals("GA02") ) {
                    grupoGA02(campos);

                } else if (grupo.equals("GA03") ) {
                    grupoGA03(campos);

                } else if (grupo.equals("H") ) {
                    // H opens a new item and increments sizeDet, so every per-item line below
                    // writes into this item until the next H.
                    grupoH(campos);

                } else if (grupo.equals("I") ) {
                    grupoI(campos);
                    // Both counters are per item. sizeDI numbers the DI groups (I18) of this
                    // item's Prod, and detExportIndex chooses which DetExport the next I52 fills.
                    // Without the reset, the second item's I25 or I52 would look for an index
                    // carried over from the first item.
                    sizeDI = 0;
                    detExportIndex = 0;

                } else if (grupo.equalsIgnoreCase("I05a") || grupo.equalsIgnoreCase("105a")) {
                    // The spelling 105a is also accepted and handled exactly like I05a.
                    grupoI05a(grupo, campos);

                } else if (grupo.equalsIgnoreCase("I05c")) {
                    grupoI05c(grupo, campos);

                } else if (grupo.equals("I18") ) {
                    // grupoI18 appends a DI to the current Prod.
                    grupoI18(campos);
                    // The counter grows only after grupoI18 returns normally. For example, the
                    // sequence I18, I25, I18, I25 sends the first adicao to DI 0 (sizeDI 1) and
                    // the second to DI 1 (sizeDI 2).
                    sizeDI++;

                } else if (grupo.equals("I25") ) {
                    // I25 relies on sizeDI - 1. An I25 with no preceding I18 in the item asks for
                    // index -1; the resulting exception is not a NullPointerException, so the
                    // outer catch wraps it.
                    grupoI25(campos);

                } else if (grupo.equals("I50") ) {
                    // Each I50 appends one DetExport to the current Prod.
                    grupoI50(campos);

                } else if (grupo.equals("I52") ) {
                    // Each I52 fills the DetExport at detExportIndex and moves the index on by
                    // one. With I50, I50, I52, I52 the first I52 goes to DetExport 0 and the
                    // second to DetExport 1.
                    grupoI52(campos);

                } else if (grupo.equals("J") ) {
                    // J, K and L attach vehicle, medicine and weapon details to the Prod created
                    // by I.
                    grupoJ(campos);

                } else if (grupo.equals("K") ) {
                    grupoK(campos);

                } else if (grupo.equals("L") ) {
                    grupoL(campos);

                } else if (grupo.equals("L01") || grupo.equals("LA") ) {
                    // L01 and LA add the Comb block, which L105, LA07 and LA11 need.
                    grupo_L01_LA(grupo, campos);

                }else if (grupo.equals("L105") || grupo.equals("LA07") ) {
                    grupo_L105_L07(grupo, campos);

                } else if (grupo.equals("LA11")) {
                    grupo_LA11(grupo, campos);

                } else if (grupo.equals("LB") ) {
                    grupo_LB(campos);

                } else if (grupo.equals("M") ) {
                    // M adds Imposto to the current item. N, O, P, Q, R, S, T, U and NA all reach
                    // it through getImposto() and report a missing M when it is absent.
                    grupoM(campos);

                } else if (grupo.equals("N") ) {
                    // N adds the ICMS container. Each N02 to N10h line then adds one concrete ICMS
                    // variant inside it.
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
                    // NA adds the ICMSUFDest block directly under Imposto; it needs M but not N.
                    grupoNA(campos);

                } else if (grupo.equals("O")) {
                    // O adds IPI. O07 or O08 then add the taxed or non-taxed variant, and O10 and
                    // O11 fill the taxed one.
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
                    // Q adds PIS. Q02 to Q05 pick the variant, and Q07 and Q10 fill PISOutr from
                    // Q05.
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
                    // R adds PISST, which R02 and R04 fill.
                    grupoR(campos);

                } else if (grupo.equals("R02")) {
                    grupoR02(campos);

                } else if (grupo.equals("R04")) {
                    grupoR04(campos);

                } else if (grupo.equals("S")) {
                    // S adds COFINS. S02 to S05 pick the variant, and S07 and S09 fill COFINSOutr
                    // from S05.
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
                    // T adds COFINSST, which T02 and T04 fill.
                    grupoT(campos);

                } else if (grupo.equals("T04")) {
                    grupoT04(campos);
                } else if (grupo.equals("T02")) {
                    grupoT02(campos);
                } else if (grupo.equals("U")) {
                    // U adds the ISSQN block to the current item's Imposto.
                    grupoU(campos);
                } else if (grupo.equals("UA")) {
                    grupoUA(campos);
                } else if (grupo.equals("W")) {
                    // W adds Total. W02 adds ICMSTot, which W04c, W04e and W04g then complete; W17
                    // and W23 add their own sub-blocks.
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
                    // X adds Transp. X03 to X33 all write into it.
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
                    // The OOBJTRANSP code is handled the same way as X25a.
                    grupoX25a(grupo, campos);
                } else if (grupo.equals("X26")) {
                    grupoX26(campos);
					// Incremented only after grupoX26 returns normally, so sizeVol - 1 in grupoX33
					// is always the newest volume.
					sizeVol++;
                } else if (grupo.equals("X33")) {
                    grupoX33(campos);
                } else if (grupo.equals("Y")) {
                    // Y adds Cobr; it is removed again at the end if no Y02 or Y07 line follows.
                    grupoY(campos);
                } else if (grupo.equals("Y02")) {
                    grupoY02(campos);
                } else if (grupo.equals("Y07")) {
                    grupoY07(campos);
                } else if (grupo.equals("YA")) {
                    // Each YA line appends its own Pag entry.
                    grupoYA(campos);
                } else if (grupo.equals("Z")) {
                    // Z adds InfAdic. Z04, Z07 and Z10 add it themselves when Z is absent.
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
                    // ZC01 and ZC add the Cana block, which ZC04 and ZC10 fill.
                    grupo_ZC01_ZC(grupo, campos);
                }  else if (grupo.equals("ZC04")) {
                    grupoZC04(campos);
                }  else if (grupo.equals("ZC10")) {
                    grupoZC10(campos);
                }  else if (grupo.equals("OOBJBOL")) {
                    // The boleto groups hang under the NFe element itself, envi.getNFe(), not
                    // under inf.
                    grupoOOBJBOL(campos);
                } else if (grupo.equals("OOBJBOL01")) {
                    // A code that matches no branch falls through the whole chain, and its line is
                    // skipped without error.
                    grupoOOBJBOL01(campos);
                }

            } catch(FalhaArquivoException e) {
                // Handler errors already carry a group-specific message, so they are passed on
                // unchanged instead of being wrapped again.
                throw e;

            } catch(Exception e) {
                int linha = i - 1;
                String message = String.format("erro proximo a linha %s do arquivo. Provavelmente o grupo que deveria seguir a ela nao foi informado: %s", linha, e.getMessage());
                LOGGER.debug(message, e);
                // Any other runtime failure (NullPointerException outside a handler's try,
                // IndexOutOfBoundsException, NumberFormatException, and so on) ends the conversion
                // as a FalhaArquivoException with the original as its cause.
                throw new FalhaArquivoException(message, e);
            }

        }

		//tratar Ausencia do Grupo de Dados de Cobranca
        tratarAusenciaDosDadosDeCobranca();

        // Serializes the whole submission document only after every line has been applied and the
        // empty Cobr check has run.
        return XmlBeanUtil.xmlText(enviDoc);
    }

    /**
     * The three rewrites run in a fixed order before any line is parsed. completarDelimitadores
     * receives the field map from mapCampos(), and tratarZ04Vazios runs last, on the text after
     * completarDelimitadores.
     */
    protected String _converter(String conteudoTxt, long idLote) throws FalhaArquivoException {
        String conteudoOriginal = conteudoTxt;
        // The untouched input is kept before the first rewrite, so conteudoOriginal always holds
        // the caller's text.
        conteudoTxt = tratarX03InvertidoSenior(conteudoTxt);
        conteudoTxt = completarDelimitadores(conteudoTxt, mapCampos());
        conteudoTxt = tratarZ04Vazios(conteudoTxt);
        return _converterTxtNormalizado(conteudoOriginal, conteudoTxt, idLote);
    }

    /**
     * Entry point. Since all parsing state lives in instance fields, a new converter is built on
     * every call, and concurrent calls do not share state.
     */
    public static String converter(String conteudoTxt, long idLote) throws FalhaArquivoException {
        return new ConversorLoteTxtSPV3_10()._converter(conteudoTxt, idLote);
    }

// ---------------------------------------------
// Grupo A - identificacao

    private void grupoA(String[] campos) throws FalhaArquivoException {
        // Only versao, field 1, is used. The optional id and pk_nItem fields are accepted by the
        // template but not read.
        String estrutura = "A|versao|id?|pk_nItem?";
        // Every handler validates its line against an estrutura template before reading fields.
        // The template names the fields in order after the group code, and a trailing "?" marks a
        // field as optional.
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        //AttXML
        envi.setVersao(TVerNFe.Enum.forString(campos[1].trim()));
}

// ---------------------------------------------
// Grupo B

    private void grupoB(String[] campos) throws FalhaArquivoException {
        // The field positions used below follow this template: campos[1] is cUF, campos[8] is
        // dhEmi, campos[17] is finNFe, campos[23] is xJust.
        String estrutura = "B|cUF|cNF?|natOp|indPag|mod?|serie|nNF|dhEmi?|dhSaiEnt?|tpNF?|idDest?|cMunFG|tpImp?|tpEmis?|cDV?|tpAmb?|finNFe|indFinal?|indPres?|procEmi?|verProc?|dhCont?|xJust?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        // A new Ide is added for every B line, so a second B line adds another Ide instead of
        // updating the first.
        TNFe.InfNFe.Ide ide = inf.addNewIde();

        final int uf = 1;
        // The value is trimmed before the enum lookup, but the untrimmed text goes to
        // validarCampoEnumerado, so a reported value shows exactly what the file held.
        TCodUfIBGE.Enum enumUf = TCodUfIBGE.Enum.forString(campos[uf].trim());
        ApacheXmlbeansUtil.validarCampoEnumerado(enumUf, TCodUfIBGE.class, campos[uf], "B", "cUF");
        ide.setCUF(enumUf);

        final int cNF = 2;
        // cNF is optional; when blank, the Ide is left without it.
        if(StringUtils.isNotBlank(campos[cNF])) {
            ide.setCNF(campos[cNF].trim());
        }

        final int natOp = 3;
        // natOp is copied as read, without trimming, unlike the enumerated fields.
        ide.setNatOp(campos[natOp]);

        final int indPag = 4;
        TNFe.InfNFe.Ide.IndPag.Enum enumIndPag = TNFe.InfNFe.Ide.IndPag.Enum.forString(campos[indPag].trim());
        // Here the constant is set before validarCampoEnumerado runs; the other enumerated fields
        // of this method validate first and then set.
        ide.setIndPag(enumIndPag);
        ApacheXmlbeansUtil.validarCampoEnumerado(enumIndPag, TNFe.InfNFe.Ide.IndPag.class, campos[indPag], "B", "indPag");

        // MOD
        final int mod = 5;
        // A non-blank mod is looked up in TMod and validated. A blank mod goes to the else branch
        // and stops the conversion with the message that names the accepted models.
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
        // nNF goes through Integer.valueOf and back to text, which removes leading zeros: "000123"
        // is stored as "123". A non-numeric value throws NumberFormatException, which the outer
        // catch in _converterTxtNormalizado wraps.
        ide.setNNF(Integer.valueOf(campos[nNF].trim()).toString());

        final int dhEmi = 8;
        // When dhEmi is blank, the current date and time from Data.getDataHoraAtual() are used, so
        // every Ide gets an emission time.
        if(StringUtils.isNotBlank(campos[dhEmi])) {
            ide.setDhEmi(campos[dhEmi]);
        } else {
            ide.setDhEmi( Data.getDataHoraAtual() );
        }

        final int saida = 9;
        if( StringUtils.isNotBlank( campos[ saida ] ) ) {
            ide.setDhSaiEnt(campos[saida]);
        }

        final int tpNF = 10;
        // tpNF, idDest, tpImp, indFinal and indPres are optional enums: they are looked up,
        // validated and set only when the field is not blank.
        if( StringUtils.isNotBlank( campos[tpNF] ) ) {
            TNFe.InfNFe.Ide.TpNF.Enum enumTpNF = TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[tpNF].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpNF, TNFe.InfNFe.Ide.TpNF.class, campos[tpNF], "B", "tpNF");
            ide.setTpNF(enumTpNF);
        }

        final int idDest = 11;
        if(StringUtils.isNotBlank(campos[idDest])) {
            // idDest is looked up without trimming, so surrounding spaces make the lookup differ
            // from that of the trimmed fields.
            TNFe.InfNFe.Ide.IdDest.Enum enumIdDest = TNFe.InfNFe.Ide.IdDest.Enum.forString(campos[idDest]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumIdDest, TNFe.InfNFe.Ide.IdDest.class, campos[idDest], "B", "idDest");
            ide.setIdDest(enumIdDest);
        }

        final int munFG = 12;
        // cMunFG is mandatory in the template and is copied untrimmed.
        ide.setCMunFG(campos[ munFG ]);

        final int tpImp = 13;
        if( StringUtils.isNotBlank(campos[tpImp])) {
            TNFe.InfNFe.Ide.TpImp.Enum enumTpImp = TNFe.InfNFe.Ide.TpImp.Enum.forString(campos[tpImp].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpImp, TNFe.InfNFe.Ide.TpImp.class, campos[tpImp], "B", "tpImp");
            ide.setTpImp(enumTpImp);
        }

        final int tpEmis = 14;
        // tpEmis goes to envi, not to ide. A value of exactly "3" is skipped, which leaves
        // envi.tpEmis unset.
        if( StringUtils.isNotBlank(campos[tpEmis]) ) {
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
        // tpAmb also goes to envi. When the field is blank, envi keeps no environment value from
        // this file.
        if(StringUtils.isNotBlank(campos[tpAmb])) {
            TAmb.Enum enumTpAmb = TAmb.Enum.forString(campos[tpAmb].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpAmb, TAmb.class, campos[tpAmb], "B", "tpAmb");
            envi.setTpAmb(enumTpAmb);
        }

        final int finNFe = 17;
        // finNFe is mandatory and validated like the other enumerated fields.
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
        final int dataContingencia = 22;
        // The contingency time (field 22) and its justification (field 23) are set independently,
        // each only when not blank; xJust is trimmed and dhCont is not.
        if( StringUtils.isNotBlank( campos[dataContingencia]) ) {
            ide.setDhCont(campos[dataContingencia]);
        }
        final int justificativa = 23;
        if( StringUtils.isNotBlank( campos[justificativa]) ) {
            ide.setXJust(campos[justificativa].trim());
        }
    }

	/** Quantidade de NF referenciadas. */
	int sizeRefNF = 0;

	/**
	 * Processa o grupo 'B13: BA01'.
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA01'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B13_BA01(final String grupo, final String[] campos) throws FalhaArquivoException {
		// The template is built from the code actually read, so BA01 and BA02 lines are validated
		// under their own names.
		final String estrutura = grupo + "|refNFe";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// inf.getIde() is null until a B line has run. That null is caught below and reported
			// as a missing B.
			inf.getIde().addNewNFref().setRefNFe(campos[1]);
			// Counting here keeps sizeRefNF equal to the number of NFref entries added through B13
			// and B14.
			sizeRefNF++;
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'B13': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B14: BA03'. (NFR ref a NF(modelo 1/1A))
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA03'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B14_BA03(final String grupo, final String[] campos) throws FalhaArquivoException {
		// All six reference fields are mandatory; they are read in the order the template lists
		// them.
		final String estrutura = grupo + "|cUF|AAMM|CNPJ|mod|serie|nNF";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// The NFref and its RefNF are created before any field is read, so an enum failure
			// below aborts the run with a half-filled reference in the tree.
			final TNFe.InfNFe.Ide.NFref.RefNF refNF = inf.getIde().addNewNFref().addNewRefNF();

			// i walks the fields in template order: cUF, AAMM, CNPJ, mod, serie, nNF.
			int i = 1; // comeca a ler do segundo campo

			TCodUfIBGE.Enum enumCodUf = TCodUfIBGE.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCodUf, TCodUfIBGE.class, campos[i], grupo, "cUF");
			refNF.setCUF(enumCodUf);
			i++;

			// AAMM and CNPJ are copied as read; only the enumerated fields are trimmed.
			refNF.setAAMM(campos[i++]);
			refNF.setCNPJ(campos[i++]);

			TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum enumMod = TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TNFe.InfNFe.Ide.NFref.RefNF.Mod.class, campos[i], grupo, "mod");
			refNF.setMod(enumMod);
			i++;

			refNF.setSerie(campos[i++]);
			// nNF is stored as text here, without the leading-zero trimming grupoB applies to its
			// own nNF.
			refNF.setNNF(campos[i]);

			// Counting here keeps sizeRefNF equal to the number of NFref entries added through B13
			// and B14.
			sizeRefNF++;
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA03': obrigatoria informacao do grupo 'BA03'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA03': obrigatoria informacao do grupo 'BA03'");
		}
	}

	/**
	 * Processa o grupo 'B15'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'B15'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoB15(final String[] campos) throws FalhaArquivoException {
		// listaEmails is mandatory; enviarDanfe and tipo are optional.
		final String estrutura = "B15|listaEmails|enviarDanfe?|tipo?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// The EmailCopia is added before the list is checked, so a rejected list stops the
			// conversion with a FalhaArquivoException.
			final TEmailCopia email = inf.getIde().addNewEmailCopia();

			int i = 1; // comeca a ler do segundo campo

			final String listaEmails = campos[i++];
			try {
				// The trimmed list is what gets validated, but the untrimmed text is what gets
				// stored.
				ConversorUtil.getInstance().validarListaEmailTXT(listaEmails.trim());
			} catch (FalhaArquivoException e) {
				// The inner exception is replaced by one that quotes the list and names group B15
				// and field listaEmails.
				throw new FalhaArquivoException(String.format("Lista de emails '%s' do campo 'listaEmails' no grupo 'B15' nao e valida", listaEmails));
			}
			email.setListaEmails(listaEmails);

			// Any non-blank value in enviarDanfe only adds an empty EnviarDanfe element; the value
			// itself is not stored.
			if (StringUtils.isNotBlank(campos[i])) {
				email.addNewEnviarDanfe();
			}
			i++;

			if (StringUtils.isNotBlank(campos[i])) {
				// tipo is optional and validated only when present.
				final TEmailCopia.Tipo.Enum tipoEnum = TEmailCopia.Tipo.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(tipoEnum, TEmailCopia.Tipo.class, campos[i], "B15", "tipo");
				email.setTipo(tipoEnum);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'B15': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'B15': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B20a: BA10'. NFP referenciada
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA10'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20a_BA10(final String grupo, final String[] campos) throws FalhaArquivoException {
		// refCTe is optional; the other fields are mandatory.
		final String estrutura = grupo + "|cUF|AAMM|IE|mod|serie|nNF|refCTe?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// The count of existing NFref entries is the index the new entry will take. For
			// example, after one B13 the size is 1, so this BA10 becomes NFref 1 and a following
			// BA13 or BA14 writes into index 1.
			sizeRefNF = inf.getIde().sizeOfNFrefArray();
			final TNFe.InfNFe.Ide.NFref.RefNFP refNFP = inf.getIde().addNewNFref().addNewRefNFP();

			int i = 1; // comeca a ler do segundo campo

			// i walks cUF, AAMM, IE, mod, serie and nNF in template order, then the optional
			// refCTe.
			TCodUfIBGE.Enum enumCodUf = TCodUfIBGE.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCodUf, TCodUfIBGE.class, campos[i], grupo, "cUF");
			refNFP.setCUF(enumCodUf);
			i++;

			refNFP.setAAMM(campos[i++]);
			refNFP.setIE(campos[i++]);

			TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum enumMod = TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TNFe.InfNFe.Ide.NFref.RefNFP.Mod.class, campos[i], grupo, "mod");
			refNFP.setMod(enumMod);
			i++;

			refNFP.setSerie(campos[i++]);
			refNFP.setNNF(campos[i++]);

			// A non-blank refCTe is appended as a separate NFref after the RefNFP entry, so it
			// takes index sizeRefNF + 1.
			if (StringUtils.isNotBlank(campos[i])) {
				TNFe.InfNFe.Ide.NFref refCte = inf.getIde().addNewNFref();
				refCte.setRefCTe(campos[i]);
			}

		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA10': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA10': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B20d: BA13'. CNPJ da NFP referenciada
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA13'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20d_BA13(final String grupo, final String[] campos) throws FalhaArquivoException {
		// The single CNPJ field is mandatory in the template; a blank value is still skipped
		// below.
		final String estrutura = grupo + "|CNPJ";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {

			// Each BA13 or BA14 uses one index. The first one after a BA10 writes into that BA10's
			// RefNFP and moves sizeRefNF past it. An index beyond the array ends up in the outer
			// catch of _converterTxtNormalizado; an NFref without RefNFP ends up in the handler
			// below.
			if (StringUtils.isNotBlank(campos[1])) {
				inf.getIde().getNFrefArray(sizeRefNF++).getRefNFP().setCNPJ(campos[1]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA13': obrigatoria informacao do grupo 'BA10'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA13': obrigatoria informacao do grupo 'BA10'");
		}
	}

	/**
	 * Processa o grupo 'B20e: BA14'.
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA14'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20e_BA14(final String grupo, final String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|CPF";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// Same index rule as BA13: the CPF goes into the RefNFP at sizeRefNF, and the counter
			// then advances by one.
			if (StringUtils.isNotBlank(campos[1])) {
				inf.getIde().getNFrefArray(sizeRefNF++).getRefNFP().setCPF(campos[1]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'BA14': obrigatoria informacaoo do grupo 'BA10'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA14': obrigatoria informacaoo do grupo 'BA10'");
		}
	}

	/**
	 * Processa o grupo 'B20i: BA19'. CT-e referenciado
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA19'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20i_BA19(final String grupo, final String[] campos) throws FalhaArquivoException {
		// refCTe is optional in the template but is written even when blank.
		final String estrutura = grupo + "|refCTe?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// A CT-e reference is its own NFref entry and does not move sizeRefNF.
			final TNFe.InfNFe.Ide.NFref nfRef = inf.getIde().addNewNFref();
			nfRef.setRefCTe(campos[1]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'B20i': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'B20i': obrigatoria informacao do grupo 'B'");
		}
	}

	/**
	 * Processa o grupo 'B20j: BA20'. Cupom fiscal referenciado
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'BA20'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupo_B20j_BA20(final String grupo, final String[] campos) throws FalhaArquivoException {
		// All three cupom fields are mandatory.
		final String estrutura = grupo + "|mod|nECF|nCOO";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {

			// The NFref and its RefECF are created first; the fields below fill them in template
			// order.
			final TNFe.InfNFe.Ide.NFref.RefECF refECF = inf.getIde().addNewNFref().addNewRefECF();

			int i = 1; // comeca a ler do segundo campo

			TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum enumMod = TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum.forString(campos[i].trim());
			// mod is validated against the RefECF-specific enum, not against TMod.
			ApacheXmlbeansUtil.validarCampoEnumerado(enumMod, TNFe.InfNFe.Ide.NFref.RefECF.Mod.class, campos[i], grupo, "mod");
			refECF.setMod(enumMod);
			i++;

			refECF.setNECF(campos[i++]);
			refECF.setNCOO(campos[i]);

		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo '" + grupo +"': obrigatoria informacao do grupo 'BA10'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'BA20': obrigatoria informacao do grupo 'BA10'");
		}
	}

	/**
	 * Processa o grupo 'C'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */

	void grupoC(final String[] campos) throws FalhaArquivoException {
		// xNome, IE and CRT are mandatory; the other four fields are optional.
		final String estrutura = "C|xNome|xFant?|IE|IEST?|IM?|CNAE?|CRT";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		// i moves through the fields in template order: xNome, xFant, IE, IEST, IM, CNAE, CRT.
		int i = 1;

		// Nome do Emitente
		emit.setXNome(campos[i++]);

		// Fantasia do Emitente
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setXFant(campos[i]);
		}
		i++;

		// Inscricao Estadual
		if (StringUtils.isWhitespace(campos[i])) {
			// isWhitespace is also true for an empty string, so a blank or all-space IE is written
			// as an empty IE element rather than left out.
			emit.setIE("");
		} else {
			emit.setIE(campos[i]);
		}
		i++;

		// Inscricao Estadual Subst Trib
		if (StringUtils.isNotBlank(campos[i])) {
			// IEST, IM and CNAE are set only when not blank, so blank values leave the element
			// out.
			emit.setIEST(campos[i]);
		}
		i++;

		// Incricao Municipal
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setIM(campos[i]);
		}
		i++;

		// Cadigo Nacional de Atividade Economica
		if (StringUtils.isNotBlank(campos[i])) {
			emit.setCNAE(campos[i]);
		}
		i++;

		// Codigo de Regime Tributario
		final TNFe.InfNFe.Emit.CRT.Enum enumCRT = TNFe.InfNFe.Emit.CRT.Enum.forString(campos[i].trim());
		// CRT is trimmed for the lookup and validated before it is set.
		ApacheXmlbeansUtil.validarCampoEnumerado(enumCRT, TNFe.InfNFe.Emit.CRT.class, campos[i], "C", "CRT");
		emit.setCRT(enumCRT);
	}

	/**
	 * Processa o grupo 'C02'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C02'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoC02(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "C02|CNPJ";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// A blank CNPJ is skipped, which lets a C02a line carry the identification instead.
		if (StringUtils.isNotBlank(campos[1])) {
			emit.setCNPJ(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'C02a'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C02a'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoC02a(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "C02a|CPF";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// A blank CPF is skipped, which lets a C02 line carry the identification instead.
		if (StringUtils.isNotBlank(campos[1])) {
			emit.setCPF(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'C05'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'C05'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */

	void grupoC05(final String[] campos) throws FalhaArquivoException {

		// cPais, xPais, xCpl and fone are optional; CEP is mandatory in the template but is still
		// set only when not blank.
		final String estrutura = "C05|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|CEP|cPais?|xPais?|fone?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// Each C05 line adds a new enderEmit to emit.
		final TEnderEmi ender = emit.addNewEnderEmit();

		int i = 1;

		// Logradouro
		ender.setXLgr(campos[i++]);

		// Numero
		ender.setNro(campos[i++]);

		// Complemento
		if (StringUtils.isNotBlank(campos[i])) {
			// Optional fields are trimmed before storing; the mandatory text fields above are
			// copied as read.
			ender.setXCpl(campos[i].trim());
		}
		i++;

		// Bairro
		ender.setXBairro(campos[i++]);

		// Codigo do Municipio
		ender.setCMun(campos[i++]);

		// Nome do Municipio
		ender.setXMun(campos[i++]);

		// Sigla da UF Emitente
		final TUfEmi.Enum enumUfEmi = TUfEmi.Enum.forString(campos[i].trim());
		// The issuer state uses the TUfEmi enum, which grupoE05 does not use for the destination
		// address.
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi, TUfEmi.class, campos[i], "C05", "UF");
		ender.setUF(enumUfEmi);
		i++;

		// CEP
		if (StringUtils.isNotBlank(campos[i])) {
			// CEP is trimmed and set only when present, even though the template marks it
			// mandatory.
			ender.setCEP(campos[i].trim());
		}
		i++;

		// Codigo do Pais
		if (StringUtils.isNotBlank(campos[i])) {
			// Here cPais goes through an enum lookup; grupoE05 stores the destination's cPais as
			// plain text instead.
			final TEnderEmi.CPais.Enum enumCPais = TEnderEmi.CPais.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCPais, TEnderEmi.CPais.class, campos[i], "C05", "cPais");
			ender.setCPais(enumCPais);
		}
		i++;

		// Descricao do Pais
		if (StringUtils.isNotBlank(campos[i])) {
			// xPais is also an enum lookup here, validated before it is set.
			final TEnderEmi.XPais.Enum enumXPais = TEnderEmi.XPais.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumXPais, TEnderEmi.XPais.class, campos[i], "C05", "xPais");
			ender.setXPais(enumXPais);
		}
		i++;

		// Telefone
		if (StringUtils.isNotBlank(campos[i])) {
			ender.setFone(campos[i].trim());
		}
	}

	/**
	 * Processa o grupo 'D' [Dados NF Avulsa]
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'D'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoD(final String[] campos) throws FalhaArquivoException {
		// CNPJ, xOrgao, matr, xAgente, UF and repEmi are mandatory; repEmi is copied as read,
		// after the optional vDAR.
		final String estrutura = "D|CNPJ|xOrgao|matr|xAgente|fone?|UF|nDAR?|dEmi?|vDAR?|repEmi|dPag?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		// Each D line adds a new Avulsa block to inf.
		final TNFe.InfNFe.Avulsa avulsa = inf.addNewAvulsa();

		// CNPJ Emitente NF Avulsa
		avulsa.setCNPJ(campos[i++]);

		// Orgao Emitente NF Avulsa
		avulsa.setXOrgao(campos[i++]);

		// Matricula Agente
		avulsa.setMatr(campos[i++]);

		// Nome Agente
		avulsa.setXAgente(campos[i++]);

		// Fone
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setFone(campos[i].trim());
		}
		i++;

		// Sigla UF Emitente
		final TUfEmi.Enum enumUfEmi = TUfEmi.Enum.forString(campos[i].trim());
		// UF is checked against TUfEmi, the same enum used for the issuer address.
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi, TUfEmi.class, campos[i], "D", "UF");
		avulsa.setUF(enumUfEmi);
		i++;

		// Numero do DAR
		if (StringUtils.isNotBlank(campos[i])) {
			// nDAR, dEmi, vDAR and dPag are set only when not blank.
			avulsa.setNDAR(campos[i]);
		}
		i++;

		// Data Emissao do DAR
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setDEmi(campos[i]);
		}
		i++;

		// Valor Total DAR
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setVDAR(campos[i]);
		}
		i++;

		// Representacao Numerica DAR
		avulsa.setRepEmi(campos[i++]);

		// Data Pagamento
		if (StringUtils.isNotBlank(campos[i])) {
			avulsa.setDPag(campos[i]);
		}
	}

	/**
	 * Processa o grupo 'E' 'Identificacao do Destinatario' 
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE(final String[] campos) throws FalhaArquivoException {
		// Every field is optional, so an "E" line with nothing else still creates the empty Dest.
		final String estrutura = "E|xNome?|indIEDest?|IE?|ISUF?|IM?|email?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		// i moves through xNome, indIEDest, IE, ISUF, IM and email in template order.
		int i = 1;

		// Nome do Destinatario
		if (StringUtils.isNotBlank(campos[i])) {
			// dest is never null here, because the dispatcher assigns it just before calling this
			// method.
			dest.setXNome(campos[i]);
		}
		i++;

		// Indicador de Regime IE
		if (StringUtils.isNotBlank(campos[i])) {
			// indIEDest is looked up without trimming; a value with spaces around it goes to
			// validarCampoEnumerado as it is.
			final TNFe.InfNFe.Dest.IndIEDest.Enum enumIndIEDest = TNFe.InfNFe.Dest.IndIEDest.Enum.forString(campos[i]);
			ApacheXmlbeansUtil.validarCampoEnumerado(enumIndIEDest,
					TNFe.InfNFe.Dest.IndIEDest.class, campos[i], "E", "indIEDest");
			dest.setIndIEDest(enumIndIEDest);
		}
		i++;

		// Inscricao Estadual
		if (StringUtils.isNotBlank(campos[i])) {
			// IE, ISUF and IM are copied untrimmed and only when not blank.
			dest.setIE(campos[i]);
		}
		i++;

		// Inscricao na Suframa
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setISUF(campos[i]);
		}
		i++;

		// Inscricao Municipal
		if (StringUtils.isNotBlank(campos[i])) {
			dest.setIM(campos[i]);
		}
		i++;

		// E-mail do Destinatario
		if (StringUtils.isNotBlank(campos[i])) {
			//primeiro verificar se já existe uma lista de emails em copia
			//se sim, então acrescenta o email recebido no inicio da lista
			if(inf.getIde().getEmailCopia() != null){
				// If B15 left the list L, an e-mail value V turns it into "V, L". The destination
				// address is always placed first, and the copy list keeps every address B15 gave.
				String emailOobj = (inf.getIde().getEmailCopia().getListaEmails());
				inf.getIde().getEmailCopia().setListaEmails((campos[i]) + ", " + (emailOobj));
				dest.setEmail((campos[i]));

				// The EnviarDanfe flag is left as it is when B15 already added it, and added
				// otherwise. After an E line with an e-mail, the copy list always has the flag.
				if(inf.getIde().getEmailCopia().getEnviarDanfe() != null){
					inf.getIde().getEmailCopia().getEnviarDanfe();
				} else{
					inf.getIde().getEmailCopia().addNewEnviarDanfe();
				}

			} else{ //senão cria e seta o email
				// With no B15 before, the copy list is created here holding only the destination
				// e-mail, with EnviarDanfe set. An inf.getIde() that is still null here fails and
				// is wrapped by the outer catch.
				TEmailCopia email = inf.getIde().addNewEmailCopia();
				dest.setEmail(campos[i]);

				email.setListaEmails(campos[i]);
				email.addNewEnviarDanfe();
			}
		}
	}

	/**
	 * Processa o grupo 'E02'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E02'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE02(final String[] campos) throws FalhaArquivoException {
		// CNPJ is optional in the template, but the element is always written.
		final String estrutura = "E02|CNPJ?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// A blank or all-space CNPJ becomes an empty CNPJ element instead of being skipped.
		if (StringUtils.isWhitespace(campos[1])) {
			dest.setCNPJ("");
		} else {
			dest.setCNPJ(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'E03'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E03'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE03(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "E03|CPF?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// Same rule as E02: blank becomes an empty CPF element.
		if (StringUtils.isWhitespace(campos[1])) {
			dest.setCPF("");
		} else {
			dest.setCPF(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'E03a'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E03a'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE03a(final String[] campos) throws FalhaArquivoException {
		final String estrutura = "E03a|idEstrangeiro?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// Same rule as E02: blank becomes an empty idEstrangeiro element.
		if (StringUtils.isWhitespace(campos[1])) {
			dest.setIdEstrangeiro("");
		} else {
			dest.setIdEstrangeiro(campos[1]);
		}
	}

	/**
	 * Processa o grupo 'E05'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'E05'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoE05(final String[] campos) throws FalhaArquivoException {

		// CEP, cPais, xPais, xCpl and fone are optional here.
		final String estrutura = "E05|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|CEP?|cPais?|xPais?|fone?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		// There is no try block in this method: a null dest makes addNewEnderDest throw, and the
		// outer catch of _converterTxtNormalizado reports it.
		final TEndereco enderDest = dest.addNewEnderDest();

		int i = 1;

		// Logradouro
		enderDest.setXLgr(campos[i++]);

		// Numero
		enderDest.setNro(campos[i++]);

		// Complemento
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setXCpl(campos[i].trim());
		}
		i++;

		// Bairro
		enderDest.setXBairro(campos[i++]);

		// Codigo do Municipio
		enderDest.setCMun(campos[i++].trim());

		// Nome do Municipio
		enderDest.setXMun(campos[i++].trim());

		// Sigla da UF Destinatario
		final TUf.Enum enumUfEmi = TUf.Enum.forString(campos[i].trim());
		// The destination state is checked against TUf, not the TUfEmi used for the issuer
		// address.
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi, TUf.class, campos[i], "E05", "UF");
		enderDest.setUF(enumUfEmi);
		i++;

		// CEP
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setCEP(campos[i].trim());
		}
		i++;

		// Codigo Pais
		if (StringUtils.isNotBlank(campos[i])) {
			// cPais and xPais are stored as trimmed text, with no enum lookup, unlike in grupoC05.
			enderDest.setCPais(campos[i].trim());
		}
		i++;

		// Descricao Pais
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setXPais(campos[i].trim());
		}
		i++;

		// Telefone
		if (StringUtils.isNotBlank(campos[i])) {
			enderDest.setFone(campos[i].trim());
		}
	}

	/**
	 * Processa o grupo 'F'
	 * 
	 * @param campos
	 *            Campos a serem processados no grupo 'F'
	 * @throws FalhaArquivoException
	 *             Se ocorrer algum problema
	 */
	void grupoF(final String[] campos) throws FalhaArquivoException {
		// retirada is added before the line is validated, so a line that fails validation still
		// leaves an empty Retirada, and the conversion stops.
		final TLocal retirada = inf.addNewRetirada();

		//o segundo campo pode ser o CNPJ (14 digitos ou vazio) ou ja o logradouro
		int i = 1;
		// The template is picked from the second field. Fourteen digits or a blank value mean the
		// line starts with CNPJ; any other text means it starts straight with xLgr. For example,
		// "F|Rua A|10|..." uses the template without CNPJ, and "F||Rua A|10|..." the one with it.
		if (!(campos[i].matches("[0-9]{14}")) && !StringUtils.isBlank((campos[i]))) {
			// In this layout the fields shift one place to the left, and a trailing optional
			// "none" field keeps the field count equal to the CNPJ layout.
			final String estrutura = "F|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|none?";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		} else {
			final String estrutura = "F|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF";
			ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

			// A blank CNPJ is not set; i still moves past it, so the address fields start at index
			// 2 in both branches.
			if (StringUtils.isNotBlank(campos[i])) {
				retirada.setCNPJ(campos[i]);
			}
			i++;
		}

		// Logradouro
		retirada.setXLgr(campos[i++].trim());

		// Numero
		retirada.setNro(campos[i++]);

		// Complemento
		if (StringUtils.isNotBlank(campos[i])) {
			retirada.setXCpl(campos[i].trim());
		}
		i++;

		// Bairro
		retirada.setXBairro(campos[i++].trim());

		// Codigo do Municipio
		retirada.setCMun(campos[i++].trim());

		// Nome Municipio
		retirada.setXMun(campos[i++].trim());

		// Sigla UF
		final TUf.Enum enumUf = TUf.Enum.forString(campos[i].trim());
		// UF is the last field read, so the trailing "none" field of the other layout is never
		// looked at.
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUf, TUf.class, campos[i], "F", "UF");
		retirada.setUF(enumUf);
	}

    void grupoF02(String[] campos) throws FalhaArquivoException {
        String estrutura = "F02|CNPJ";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// inf.getRetirada() is null without an F line before; that null is caught and reported
        	// as a missing F.
        	if (isWhitespace(campos[1])) {
        		inf.getRetirada().setCNPJ("");
			} else {
				inf.getRetirada().setCNPJ(campos[1]);
			}
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'F02':" +
                    " obrigatoria informacao do grupo 'F'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'F02':" +
                    " obrigatoria informacao do grupo 'F'");
        }
    }

    void grupoF02a(String[] campos) throws FalhaArquivoException {
        String estrutura = "F02a|CPF";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// Unlike F02, there is no blank check: the CPF is written exactly as read, even when
        	// empty.
        	inf.getRetirada().setCPF(campos[1]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'F02a':" +
                    " obrigatoria informacao do grupo 'F'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'F02a':" +
                    " obrigatoria informacao do grupo 'F'");
        }
    }

    void grupoG(String[] campos) throws FalhaArquivoException {
        // entrega is created before the layout is chosen or validated, the same order grupoF uses.
        TLocal entrega = inf.addNewEntrega();
        String estrutura;
        int i = 1;
        // Same layout rule as grupoF: fourteen digits or blank in the second field means the CNPJ
        // layout, anything else means the line starts at xLgr.
        if (campos[i].matches("[0-9]{14}") || isBlank(campos[i])) {
			estrutura = "G|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF";
		} else {
			estrutura = "G|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|none?";
		}
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        // o campo CNPJ existe na linha quando vem preenchido com 14 digitos ou em branco
        if (campos[i].matches("[0-9]{14}") || isBlank(campos[i])) {
			// The same test is repeated to decide whether to consume the CNPJ field; a blank CNPJ
			// is skipped but still counted.
			if (isNotBlank(campos[i])) {
				entrega.setCNPJ(campos[i]);
			}
			i++;
		}
        entrega.setXLgr(campos[i++].trim());
        entrega.setNro(campos[i++]);
        if (isNotBlank(campos[i])) {
			entrega.setXCpl(campos[i].trim());
		}
        i++;
        entrega.setXBairro(campos[i++].trim());
        // cMun and xMun are stored untrimmed here, while grupoF trims them.
        entrega.setCMun(campos[i++]);
        entrega.setXMun(campos[i++]);

        	// UF is trimmed for the lookup and validated before it is set.
        	TUf.Enum enumUf = TUf.Enum.forString(campos[i].trim());
        	ApacheXmlbeansUtil.validarCampoEnumerado(enumUf,
                    TUf.class, campos[i], "G", "UF");
        	entrega.setUF(enumUf);

    }

    void grupoG02(String[] campos) throws FalhaArquivoException {
        String estrutura = "G02|CNPJ";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// inf.getEntrega() is null without a G line before; that null is reported as a missing
        	// G.
        	if (isWhitespace(campos[1]))
        		inf.getEntrega().setCNPJ("");
			else
				inf.getEntrega().setCNPJ(campos[1]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'G02':" +
                    " obrigatoria informacao do grupo 'G'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'G02':" +
                    " obrigatoria informacao do grupo 'G'");
        }
    }

    void grupoG02a(String[] campos) throws FalhaArquivoException {
        String estrutura = "G02a|CPF";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// The CPF is written as read, with no blank check.
        	inf.getEntrega().setCPF(campos[1]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'G02a':" +
                    " obrigatoria informacao do grupo 'G'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'G02a':" +
                    " obrigatoria informacao do grupo 'G'");
        }
    }

    void grupoGA(String[] campos) throws FalhaArquivoException {
        // GA carries no data; the line is only validated and adds nothing to the tree.
        String estrutura = "GA|";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

    }

	void grupoGA02(String[] campos) throws FalhaArquivoException {
        String estrutura = "GA02|CNPJ";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        // Each GA02 line appends a new AutXML, so several authorized parties can be listed, one
        // per line.
        AutXML autXML = inf.addNewAutXML();
        autXML.setCNPJ(campos[1]);
    }

    void grupoGA03(String[] campos) throws FalhaArquivoException {
        String estrutura = "GA02|CPF";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        // Each GA03 line also appends its own AutXML, with only the CPF set.
        AutXML autXML = inf.addNewAutXML();
        autXML.setCPF(campos[1]);
    }

    void grupoH(String campos[]) throws FalhaArquivoException {
        // nItem is mandatory; infAdProd is optional and trimmed when present.
        String estrutura = "H|nItem|infAdProd?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        // A new Det is appended for every H, and sizeDet below points at it.
        Det det = inf.addNewDet();
        int i = 1;

        // controla o size do array Det para evitar substiutir um novo valor
        sizeDet++;

        // nItem goes through Integer.valueOf, so "007" is stored as "7", and a non-numeric value
        // throws NumberFormatException, which the outer catch wraps.
        det.setNItem(valueOf(campos[i++].trim()).toString());
        if (isNotBlank(campos[i])) {
			det.setInfAdProd(campos[i].trim());
		}
    }

    protected void grupoI(String[] campos) throws FalhaArquivoException {
        // The fields after the code follow this template; for example, campos[6] is CFOP and
        // campos[20] is indTot.
        String estrutura = "I|cProd|cEAN?|xProd|NCM|EXTIPI?|CFOP|uCom|qCom|vUnCom|" +
        		"vProd|cEANTrib?|uTrib|qTrib|vUnTrib?|vFrete?|vSeg?|vDesc?|vOutro?|" +
        		"indTot|xPed?|nItemPed?|nFCI?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// This probe only checks whether the current index exists; its result is not kept.
        	this.inf.getDetArray(sizeDet);
        } catch (IndexOutOfBoundsException e) {
        	LOGGER.debug("Adicionando novo Det");
        	// The fallback runs only when sizeDet is past the end of the Det array. It appends a
        	// Det numbered with sizeDet as text, for example "2" when sizeDet is 2.
        	Det det = inf.addNewDet();
        	det.setNItem(valueOf(sizeDet).toString());
        }

        try {
            Prod produto = this.inf.getDetArray(sizeDet).addNewProd();
            int i = 1;

            produto.setCProd(campos[i++]);
            // isWhitespace also matches "", so a missing cEAN becomes an empty cEAN element, which
            // keeps the element present. cEANTrib below follows the same rule.
            if (isWhitespace(campos[i])) {
				produto.setCEAN("");
			} else {
				produto.setCEAN(campos[i]);
			}
            i++;
            produto.setXProd(campos[i++]);
            produto.setNCM(campos[i++]);
            if (isNotBlank(campos[i])) {
				produto.setEXTIPI(campos[i]);
			}
            i++;
            // CFOP is trimmed; the other mandatory text fields are copied as read.
            produto.setCFOP(campos[i].trim());
            i++;
            produto.setUCom(campos[i++]);
            // qCom, vUnCom, vProd and qTrib are stored as text, exactly as written in the file,
            // without parsing numbers.
            produto.setQCom(campos[i++]);
            produto.setVUnCom(campos[i++]);
            produto.setVProd(campos[i++]);
            if (isWhitespace(campos[i])) {
				produto.setCEANTrib("");
			} else {
				produto.setCEANTrib(campos[i]);
			}
            i++;
            produto.setUTrib(campos[i++]);
            produto.setQTrib(campos[i++]);
            if (isNotBlank(campos[i])) {
				produto.setVUnTrib(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVFrete(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVSeg(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVDesc(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setVOutro(campos[i]);
			}
            i++;

            // indTot is mandatory and validated before it is set.
            Prod.IndTot.Enum enumIndTot = Prod.IndTot.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumIndTot,
            		Prod.IndTot.class, campos[i], "I", "indTot");
            produto.setIndTot(enumIndTot);
            i++;
            if (isNotBlank(campos[i])) {
				produto.setXPed(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setNItemPed(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
				produto.setNFCI(campos[i]);
			}

        } catch (RuntimeException e) {
        	LOGGER.error("Erro na conversao do grupo 'I':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("obrigatoria informacao do grupo 'I'");
        }
    }

    // NVE do grupo I05a
    void grupoI05a(String grupo, String[] campos)  throws FalhaArquivoException {

        String estrutura = grupo + "|NVE?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // NVE is optional. Each non-blank I05a line appends one more NVE value to the current
            // Prod, so several lines give several codes.
            Prod produto = this.inf.getDetArray(sizeDet).getProd();
            if (isNotBlank(campos[1])) {
				produto.addNewNVE().setStringValue(campos[1]);
			}

        } catch (RuntimeException e) {
        	LOGGER.error("Erro na conversao do grupo '" + grupo +
                    "': informacao opcional do grupo 'I'", e);
            throw new FalhaArquivoException("informacao opcional "+
                    " do grupo 'I'");
        }
    }

    // CEST do grupo I05c
    protected void grupoI05c(String grupo, String[] campos)  throws FalhaArquivoException {

        String estrutura = grupo + "|CEST?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        int i = 1;
        try {
            // A missing Det or Prod throws here, and the catch turns it into the generic message
            // about group I.
            Prod produto = this.inf.getDetArray(sizeDet).getProd();
            if (isNotBlank(campos[i])) {
				produto.setCEST(campos[i]);
			}

        } catch (RuntimeException e) {
        	LOGGER.error("Erro na conversao do grupo '" + grupo +
                    "': informacao opcional do grupo 'I'", e);
            throw new FalhaArquivoException("informacao opcional "+
                    " do grupo 'I'");
        }
    }

    //Grupo I18
	void grupoI18(String[] campos) throws FalhaArquivoException {
        // vAFRMM, CNPJ, UFTerceiro and CPF are optional; the remaining eight fields are mandatory.
        String estrutura = "I18|nDI|dDI|xLocDesemb|UFDesemb|dDesemb|tpViaTransp|" +
        		"vAFRMM?|tpIntermedio|CNPJ?|UFTerceiro?|cExportador|CPF?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // Each I18 appends a DI to the current Prod. The dispatcher then increments sizeDI so
            // that I25 can find this DI at sizeDI - 1.
            DI di = this.inf.getDetArray(sizeDet).getProd().addNewDI();
            int i = 1;

            di.setNDI(campos[i++]);
            di.setDDI(campos[i++]);
            di.setXLocDesemb(campos[i++].trim());
            // The clearance state is checked against TUfEmi.
            TUfEmi.Enum enumUfEmi = TUfEmi.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumUfEmi,
                    TUfEmi.class, campos[i], "I18", "UFDesemb");
            di.setUFDesemb(enumUfEmi);
            i++;
            di.setDDesemb(campos[i++].trim());

            // tpViaTransp and tpIntermedio are looked up without trimming, unlike UFDesemb.
            DI.TpViaTransp.Enum enumTpViaTransp = DI.TpViaTransp.Enum.forString(campos[i]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpViaTransp,
            		DI.TpViaTransp.class, campos[i], "I18", "tpViaTransp");
            di.setTpViaTransp(enumTpViaTransp);

            i++;
            if (isNotBlank(campos[i])) {
				di.setVAFRMM(campos[i]);
			}
            i++;

            DI.TpIntermedio.Enum enumTpIntermedio = DI.TpIntermedio.Enum.forString(campos[i]);
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpIntermedio,
            		DI.TpIntermedio.class, campos[i], "I18", "tpIntermedio");
            di.setTpIntermedio(enumTpIntermedio);

            i++;
            if (isNotBlank(campos[i])) {
            	di.setCNPJ(campos[i]);
			}
            i++;
            if (isNotBlank(campos[i])) {
                // UFTerceiro is checked against TUfEmi only when it is given.
                TUfEmi.Enum enumUfDi = TUfEmi.Enum.forString(campos[i]);
                ApacheXmlbeansUtil.validarCampoEnumerado(enumUfDi, TUfEmi.class, campos[i], "I18", "UFTerceiro");
                di.setUFTerceiro(enumUfDi);
            }
            i++;
            // cExportador is mandatory and copied as read.
            di.setCExportador(campos[i++]);
            if (isNotBlank(campos[i])) {
            	di.setCPF(campos[i]);
			}

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo '':" +
                    " obrigatoria informacao do grupo ''", e);
            throw new FalhaArquivoException("obrigatoria informacao do grupo 'I'");
        }
    }
	
	//Adicao I25.
	void grupoI25(String[] campos) throws FalhaArquivoException {
        String estrutura = "I25|nAdicao|nSeqAdic|cFabricante|vDescDI?|nDraw?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // sizeDI - 1 is the last DI added for this item, so each adicao attaches to the most
            // recent I18. With sizeDI 0, the index -1 throws IndexOutOfBoundsException, which this
            // catch does not handle, and the outer catch wraps it.
            Adi adicao = this.inf.getDetArray(sizeDet).getProd().getDIArray(sizeDI-1).addNewAdi();
            int i = 1;
            adicao.setNAdicao(campos[i++]);
            adicao.setNSeqAdic(campos[i++]);
            adicao.setCFabricante(campos[i++]);
            // vDescDI is trimmed; nDraw is copied as read.
            if (isNotBlank(campos[i])) {
				adicao.setVDescDI(campos[i].trim());
			}
            i++;
            if (isNotBlank(campos[i])) {
				adicao.setNDraw(campos[i]);
			}

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'I25':" +
                    " obrigatoria informacao do grupo 'I18'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'I25':" +
                    " obrigatoria informacao do grupo 'I18'");
        }
    }

	int detExportIndex = 0;

	// detExport I50
    void grupoI50(String[] campos) throws FalhaArquivoException {

        String estrutura = "I50|nDraw?";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            // Each I50 appends a DetExport whose drawback number is set only when not blank.
            DetExport detExport = this.inf.getDetArray(sizeDet).getProd().addNewDetExport();
            if (isNotBlank(campos[1])) {
				detExport.setNDraw(campos[1]);
			}

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'I50':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'I50':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }

    // Registro I52
    void grupoI52(String campos[]) throws FalhaArquivoException {

        String estrutura = "I52|nRE|chNFe|qExport";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// The index comes from detExportIndex, not from the last DetExport added, so the nth
        	// I52 of an item fills the nth I50. An index past the last DetExport throws
        	// IndexOutOfBoundsException, which the outer catch wraps.
        	DetExport detExport = this.inf.getDetArray(sizeDet).getProd().
        			getDetExportArray(detExportIndex);
            ExportInd exportInd = detExport.addNewExportInd();
            int i = 1;
            exportInd.setNRE(campos[i++]);
            exportInd.setChNFe(campos[i++]);
            exportInd.setQExport(campos[i]);
            // The index advances only after all three fields have been set.
            detExportIndex++;
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'I52':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'I52':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }

	
    void grupoJ(String[] campos) throws FalhaArquivoException {

        // Every one of the 24 vehicle fields is mandatory; four of them (tpOp, VIN, condVeic,
        // tpRest) are enum lookups and the rest are stored as text.
        String estrutura = "J|tpOp|chassi|cCor|xCor|pot|cilin|pesoL|pesoB|nSerie|" +
        		"tpComb|nMotor|CMT|dist|anoMod|anoFab|tpPint|tpVeic|espVeic|VIN|"+
        		"condVeic|cMod|cCorDENATRAN|lota|tpRest";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
            VeicProd veiculo  =  this.inf.getDetArray(sizeDet).getProd().addNewVeicProd();
            int i = 1;

            VeicProd.TpOp.Enum enumTpOp = VeicProd.TpOp.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpOp,
                    VeicProd.TpOp.class, campos[i], "J", "tpOp");
            veiculo.setTpOp(enumTpOp);
            i++;

            veiculo.setChassi(campos[i++]);
            veiculo.setCCor(campos[i++]);
            veiculo.setXCor(campos[i++]);
            veiculo.setPot(campos[i++]);
            veiculo.setCilin(campos[i++]);
            veiculo.setPesoL(campos[i++]);
            veiculo.setPesoB(campos[i++]);
            veiculo.setNSerie(campos[i++]);
            veiculo.setTpComb(campos[i++]);
            veiculo.setNMotor(campos[i++]);
            veiculo.setCMT(campos[i++]);
            veiculo.setDist(campos[i++]);
            veiculo.setAnoMod(campos[i++]);
            veiculo.setAnoFab(campos[i++]);
            veiculo.setTpPint(campos[i++]);
            veiculo.setTpVeic(campos[i++]);
            veiculo.setEspVeic(campos[i++]);

            // VIN, condVeic and tpRest are trimmed, looked up, validated and then set, in that
            // order.
            VeicProd.VIN.Enum enumVIN = VeicProd.VIN.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumVIN,
            		VeicProd.VIN.class, campos[i], "J", "VIN");
            veiculo.setVIN(enumVIN);
            i++;

            VeicProd.CondVeic.Enum enumCondVeic = VeicProd.CondVeic.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCondVeic,
            		VeicProd.CondVeic.class, campos[i], "J", "condVeic");
            veiculo.setCondVeic(enumCondVeic);
            i++;

            veiculo.setCMod(campos[i++]);
            veiculo.setCCorDENATRAN(campos[i++]);
            veiculo.setLota(campos[i++]);

            VeicProd.TpRest.Enum enumTpRest = VeicProd.TpRest.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpRest,
            		VeicProd.TpRest.class, campos[i], "J", "tpRest");
            veiculo.setTpRest(enumTpRest);

        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'J':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'J':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }

    protected void grupoK(String[] campos) throws FalhaArquivoException {

        // All five medicine fields are mandatory.
        String estrutura = "K|nLote|qLote|DFab|DVal|vPMC";
        getInstance().validarCamposObrigatorios(campos, estrutura,"\\|");

        try {
        	// Each K line appends a Med block, so one item can list several batches.
        	Med med  =  this.inf.getDetArray(sizeDet).getProd().addNewMed();
            int i = 1;

            med.setNLote(campos[i++]);
            med.setQLote(campos[i++]);
            med.setDFab(campos[i++]);
            med.setDVal(campos[i++]);
            med.setVPMC(campos[i]);
        } catch (NullPointerException e) {
        	LOGGER.error("Erro na conversao do grupo 'K':" +
                    " obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'K':" +
                    " obrigatoria informacao do grupo 'I'");
        }
    }


    void grupoL(String[] campos) throws FalhaArquivoException {
        final String estrutura = "L|tpArma|nSerie|nCano|Descr";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Each L line appends an Arma block to the current Prod.
            final Arma arma = inf.getDetArray(sizeDet).getProd().addNewArma();
            int i = 1;

            Arma.TpArma.Enum enumTpArma = Arma.TpArma.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumTpArma, Arma.TpArma.class, campos[i], "L", "tpArma");
            arma.setTpArma(enumTpArma);
            i++;

            arma.setNSerie(campos[i++]);
            arma.setNCano(campos[i++]);
            // Descr is trimmed; nSerie and nCano are copied as read.
            arma.setDescr(campos[i].trim());
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'L': obrigatoria informacao do grupo 'I'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'L': obrigatoria informacao do grupo 'I'");
        }
    }

    protected void grupo_L01_LA(String grupo, String[] campos) throws FalhaArquivoException {
        // cProdANP and UFCons are mandatory; pMixGN, CODIF and qTemp are optional.
        final String estrutura = grupo + "|cProdANP|pMixGN?|CODIF?|qTemp?|UFCons";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Comb is added under the current Prod. L105, LA07 and LA11 read it back with
            // getComb().
            final Comb comb = inf.getDetArray(sizeDet).getProd().addNewComb();
            int i = 1;

            comb.setCProdANP(campos[i++]);
            if (StringUtils.isNotBlank(campos[i])) {
                comb.setPMixGN(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                comb.setCODIF(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                comb.setQTemp(campos[i]);
            }
            i++;

            // UFCons is the fifth field and is checked against TUf.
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
            // getComb() is null without an L01 or LA before it in the item, and the
            // NullPointerException becomes the message about group L.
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
        // nBomba is the only optional field here.
        final String estrutura = grupo + "|nBico|nBomba?|nTanque|vEncIni|vEncFin";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Each LA11 appends an Encerrante to the Comb of the current item.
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
            // nRECOPI is set directly on the Prod; a missing Prod for the current Det is reported
            // as a missing group.
            inf.getDetArray(sizeDet).getProd().setNRECOPI(campos[1]);
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'LB': obrigatoria informacao do grupo 'L'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'LB': " +
                    "obrigatoria informacao do grupo 'L'");
        }
    }

    void grupoM(String[] campos) throws FalhaArquivoException {
        // vTotTrib is optional; an "M|" line with an empty field still adds the Imposto block.
        final String estrutura = "M|vTotTrib?";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Imposto must exist before any tax group of the item; those groups read it with
            // getImposto().
            final Det.Imposto imposto = inf.getDetArray(sizeDet).addNewImposto();
            int i = 1;

            if (StringUtils.isNotBlank(campos[i])) {
                imposto.setVTotTrib(campos[i]);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversão do grupo 'M': obrigatória informação do grupo 'H'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo 'M': " +
                    "obrigatória informação do grupo 'H'");
        }
    }

    void grupoN(String[] campos) throws FalhaArquivoException {
        final String estrutura = "N|";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // Only the ICMS container is added; the variant comes from the next N0x line.
            inf.getDetArray(sizeDet).getImposto().addNewICMS();
        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N': obrigatoria informacao do grupo 'M'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N': " +
                    "obrigatoria informacao do grupo 'M'");
        }
    }

    protected void grupoN02(String[] campos) throws FalhaArquivoException {
        // All six fields of this variant are mandatory.
        final String estrutura = "N02|orig|CST|modBC|vBC|pICMS|vICMS";
        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
        try {
            // getICMS() is null without a preceding N line, and that null is reported as a missing
            // N.
            final ICMS00 icms00 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS00();
            int i = 1;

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

            // vBC, pICMS and vICMS are stored as text, exactly as read.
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
        // pMVAST and pRedBCST are the only optional fields of this variant.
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

            // modBCST is the seventh field; it is trimmed, looked up and validated before it is
            // set.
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

            // After the two optional fields, the three ST values are mandatory and copied as read.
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
        // pRedBC is mandatory in this variant; vICMSDeson and motDesICMS are optional.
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

            // The four values following modBC are read in template order without blank checks.
            icms20.setPRedBC(campos[i++]);
            icms20.setVBC(campos[i++]);
            icms20.setPICMS(campos[i++]);
            icms20.setVICMS(campos[i++]);

            if (StringUtils.isNotBlank(campos[i])) {
                icms20.setVICMSDeson(campos[i]);
            }
            i++;

            if (StringUtils.isNotBlank(campos[i])) {
                // motDesICMS is looked up without trimming, unlike orig, CST and modBC.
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
        // This variant has no own-operation base; it starts the ST part right after CST.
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

            // modBCST is the third field here, since this template has no modBC.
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
        // vICMSDeson, motDesICMS and indDeduzDeson are all optional and set only when not blank.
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

            if (StringUtils.isNotBlank(campos[i])) {
                // indDeduzDeson is looked up without trimming and validated only when given.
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


    /**
     * Grupo N<br />
     * Informacoes referentes ao ICMS<br />
     * <br />
     * Estrutura: "N07|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMSOp?|pDif?|vICMSDif?|vICMS?|"
     */
    protected void grupoN07(String[] campos) throws FalhaArquivoException {
        // After CST every field is optional, and each is set only when not blank.
        String estrutura = "N07|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMSOp?|pDif?|vICMSDif?|vICMS?|";

        ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

        try {
            // ICMS51 is added under the ICMS container from the N line.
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

            // modBC is looked up and validated only when present, so a blank modBC leaves the
            // element out instead of failing validation.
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
        // vBCSTRet and vICMSSTRet are optional and set only when not blank.
        String estrutura = "N08|orig|CST|vBCSTRet?|vICMSSTRet?";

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
        // The own-operation part is mandatory; the ST part from pMVAST onwards, and the relief
        // fields, are optional.
        String estrutura = "N09|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|modBCST|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|" //
            + "vICMSDeson?|motDesICMS?";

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

            // pRedBC, vBC, pICMS and vICMS are copied as read.
            icms70.setPRedBC(campos[i++]);
            icms70.setVBC(campos[i++]);
            icms70.setPICMS(campos[i++]);
            icms70.setVICMS(campos[i++]);

            // modBCST is mandatory in this template and validated before it is set.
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
        // After orig and CST every field is optional, but the code reads them in two blocks that
        // are taken or skipped as a whole.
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

            // A non-blank modBC opens the own-operation block, and vBC, pICMS and vICMS are then
            // written even if blank. A blank modBC skips five fields: i goes from 3 to 8, which is
            // modBCST.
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

            // The same rule for the ST block: a non-blank modBCST makes the code write the six
            // fields, ending with i at 14; a blank one adds 6 to i, from 8 to 14, which is
            // vICMSDeson.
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

            // Whatever the two blocks did, i is 14 here, so the relief fields are always read from
            // the same positions.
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
        // pRedBC, pMVAST, pRedBCST and the three FCP ST fields are optional; all others, including
        // pBCOp and UFST, are mandatory.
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

            // vBC is read before pRedBC in this template, the opposite order of grupoN04.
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
            // pBCOp is the fourteenth field and is copied as read.
            icmsPart.setPBCOp(campos[i++]);

            // UFST is trimmed for the lookup and validated against TUf.
            br.com.zenmeren.nfe.TUf.Enum enumUFSt = br.com.zenmeren.nfe.TUf.Enum.forString(campos[i].trim());
            ApacheXmlbeansUtil.validarCampoEnumerado(enumUFSt, //
                br.com.zenmeren.nfe.TUf.class, campos[i], "N10a", "UFST");
            icmsPart.setUFST(enumUFSt);
            i++;

            // These three are marked optional in estrutura and are set only when not blank.
            if (StringUtils.isNotBlank(campos[i])) {
                icmsPart.setVBCFCPST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icmsPart.setPFCPST(campos[i]);
            }
            i++;
            if (StringUtils.isNotBlank(campos[i])) {
                icmsPart.setVFCPST(campos[i]);
            }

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
        // All six fields are mandatory.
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

            // The four values are copied as read, in template order.
            icmsST.setVBCSTRet(campos[i++]);
            icmsST.setVICMSSTRet(campos[i++]);
            icmsST.setVBCSTDest(campos[i++]);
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
        // All four fields are mandatory.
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
            // The CSOSN value is passed to validarCampoEnumerado with the field name "CST".
            ApacheXmlbeansUtil.validarCampoEnumerado(enumCsosn, //
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101.CSOSN.class, campos[i], "N10c", "CST");
            icmsSN101.setCSOSN(enumCsosn);
            i++;

            // pCredSN and vCredICMSSN are copied as read.
            icmsSN101.setPCredSN(campos[i++]);
            icmsSN101.setVCredICMSSN(campos[i]);

        } catch (NullPointerException e) {
            LOGGER.error("Erro na conversao do grupo 'N10c': obrigatoria informacao do grupo 'N'", e);
            throw new FalhaArquivoException("Erro na conversao do grupo 'N10c': obrigatoria informacao do grupo 'N'");
        }
    }

	void grupoN10d(final String[] campos) throws FalhaArquivoException {
		// Only orig and CSOSN exist in this variant, and both are mandatory.
		final String estrutura = "N10d|orig|CSOSN";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try {
			// ICMSSN102 is added under the ICMS container from the N line.
			TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 icmsSB102 = (inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN102());

			int i = 1;
			final Torig.Enum enumTOrig = Torig.Enum.forString(campos[i].trim());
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
		// pMVAST and pRedBCST are optional; the ST values and the credit fields are mandatory.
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

			
			// modBCST is the third field here, since this variant has no own-operation part.
			final TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum enumModBCST = TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.class, campos[i], "N10e", "modBCST");
			icmsSN201.setModBCST(enumModBCST);
			++i;
			
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN201.setPMVAST(campos[i]);
			}
			++i;
			
			if (StringUtils.isNotBlank(campos[i])) {
				icmsSN201.setPRedBCST(campos[i]);
			}
			++i;

			
			// The three ST values, followed by pCredSN and vCredICMSSN, are copied as read.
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
		// The same layout as N10e without the two credit fields.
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

			
			// The three ST values are copied as read, and vICMSST is the last field.
			icmsSN202.setVBCST(campos[i++]);
			icmsSN202.setPICMSST(campos[i++]);
			icmsSN202.setVICMSST(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10f': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10f': obrigatoria informacao do grupo 'N'");
		}
	}

	protected void grupoN10g(final String[] campos) throws FalhaArquivoException {
		// The two retained-ST values are optional and set only when not blank.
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
		// After orig and CSOSN every field is optional; the code reads them in three blocks.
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

			// A non-blank modBC opens the own-operation block. A blank one skips five fields, from
			// index 3 to index 8, which is modBCST.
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

			// The ST block opens on a non-blank modBCST and ends with i at 14; when it is blank,
			// adding 6 to i also reaches 14.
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

			
			// The credit pair is all or nothing: vCredICMSSN is written only when pCredSN at index
			// 14 is not blank.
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
		// All eight fields are mandatory and copied as read. There is no try block, so a missing
		// Det or Imposto fails with an exception that the outer catch wraps.
		final String estrutura = "NA|vBCUFDest|pFCPUFDest|pICMSUFDest|pICMSInter|pICMSInterPart|vFCPUFDest|vICMSUFDest|vICMSFRemet"
;

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUFDest = (inf.getDetArray(sizeDet).getImposto().addNewICMSUFDest());
		int i = 1;
		icmsUFDest.setVBCUFDest(campos[i++]);
		icmsUFDest.setPFCPUFDest(campos[i++]);
		icmsUFDest.setPICMSUFDest(campos[i++]);
		// pICMSInter goes through an enum lookup, while the other fields are plain text.
		icmsUFDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(campos[i++]));
		icmsUFDest.setPICMSInterPart(campos[i++]);
		icmsUFDest.setVFCPUFDest(campos[i++]);
		icmsUFDest.setVICMSUFDest(campos[i++]);
		// The last field of the template is stored as VICMSUFRemet.
		icmsUFDest.setVICMSUFRemet(campos[i]);
	}

	void grupoO(final String[] campos) throws FalhaArquivoException {
		// cEnq is the only mandatory field; the four before it are optional.
		final String estrutura = "O|clEnq?|CNPJProd?|cSelo?|qSelo?|cEnq";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// IPI is added under the current item's Imposto; O07 and O08 read it back with
			// getIPI().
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

			// cEnq is the fifth field and is copied as read.
			ipi.setCEnq(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O': obrigatoria informacao do grupo 'M'");
		}
	}

	void grupoO07(final String[] campos) throws FalhaArquivoException {
		// Both fields are mandatory; vIPI may later be overwritten by O11.
		final String estrutura = "O07|CST|vIPI";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// IPITrib is added to the IPI from the O line; O10 and O11 write into it through
			// getIPITrib().
			final TIpi.IPITrib ipiTrib = (inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPITrib());

			int i = 1;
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

			// vBC and pIPI are set together, and only when vBC is not blank; a blank vBC leaves
			// both out.
			if (StringUtils.isNotBlank(campos[i])) {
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
			// qUnid and vUnid are set together when qUnid is not blank. Then vIPI, when given,
			// replaces the value O07 stored.
			if (StringUtils.isNotBlank(campos[i])) {
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setQUnid(campos[i++]);
				inf.getDetArray(sizeDet).getImposto().getIPI().getIPITrib().setVUnid(campos[i++]);
			}
			// If qUnid is blank, i is still 1 here, so this check tests qUnid again and vIPI is
			// not read.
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
			// The CST is looked up and validated before the IPINT block is added, so an invalid
			// CST adds nothing.
			final TIpi.IPINT.CST.Enum enumCst = TIpi.IPINT.CST.Enum.forString(campos[1].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TIpi.IPINT.CST.class, campos[1], "O08", "CST");
			inf.getDetArray(sizeDet).getImposto().getIPI().addNewIPINT().setCST(enumCst);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O08': obrigatoria informacao do grupo 'O'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O08': obrigatoria informacao do grupo 'O'");
		}
	}

	void grupoP(final String[] campos) throws FalhaArquivoException {
		// All four import-tax fields are mandatory and copied as read.
		final String estrutura = "P|vBC|vDespAdu|vII|vIOF";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// II is added under the current item's Imposto.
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
			// Only the PIS container is added; Q02 to Q05 add the variant.
			inf.getDetArray(sizeDet).getImposto().addNewPIS();
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'Q': obrigatoria informacao do grupo 'M'");
		}
	}


	void grupoQ02(String[] campos) throws FalhaArquivoException {

		// All four fields are mandatory.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q02|CST|vBC|pPIS|vPIS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISAliq();

			int i = 1;
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum enumCstPisAliq = TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCstPisAliq, TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.class, campos[i],
					"Q02", "CST");
			pisAliq.setCST(enumCstPisAliq);
			// The pre-increments read indexes 2, 3 and 4: vBC, pPIS and vPIS.
			pisAliq.setVBC(campos[++i]);
			pisAliq.setPPIS(campos[++i]);
			pisAliq.setVPIS(campos[++i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q02': obrigatoria informacao do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'Q02': obrigatoria informacao do grupo 'Q'");
		}
	}

	void grupoQ03(String[] campos) throws FalhaArquivoException {

		// All four fields are mandatory.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q03|CST|qBCProd|vAliqProd|vPIS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISQtde();

			int i = 1;
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum enumCstPisQtde = TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCstPisQtde, TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.class, campos[i],
					"Q03", "CST");
			pisQtde.setCST(enumCstPisQtde);
			// The pre-increments read qBCProd, vAliqProd and vPIS at indexes 2 to 4.
			pisQtde.setQBCProd(campos[++i]);
			pisQtde.setVAliqProd(campos[++i]);
			pisQtde.setVPIS(campos[++i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q03': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q03': obrigatoria informacao do grupo 'Q'");
		}
	}

	void grupoQ04(String[] campos) throws FalhaArquivoException {

		// The single CST field is mandatory.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q04|CST", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNT = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISNT();

			// CST
			TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum enumCst = TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(campos[1]
					.trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.class, campos[1], "Q04",
					"CST");
			// The CST is set only after validarCampoEnumerado has checked it.
			pisNT.setCST(enumCst);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q04': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q04': obrigatoria informacao do grupo 'Q'");
		}
	}

	void grupoQ05(String[] campos) throws FalhaArquivoException {

		// Only CST and vPIS are read here; Q07 or Q10 then add either the base and rate or the
		// quantity and unit rate.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q05|CST|vPIS", "\\|");
		try {
			// PISOutr is added to the PIS from the Q line; Q07 and Q10 write into it through
			// getPISOutr().
			TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISOutr();

			int i = 1;
			TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum enumPisOutrCst = TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumPisOutrCst, TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.class, campos[i],
					"Q05", "CST");
			pisOutr.setCST(enumPisOutrCst);
			pisOutr.setVPIS(campos[++i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q05': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q05': obrigatoria informacao do grupo 'Q'");
		}
	}

	void grupoQ07(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q07|vBC|pPIS", "\\|");

		try {
			int i = 1;
			// vBC and pPIS are set as a pair, and only when vBC is not blank.
			if (StringUtils.isNotBlank(campos[i])) {
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setVBC(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setPPIS(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q07': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q07': obrigatoria informacao do grupo 'Q'");
		}
	}

	void grupoQ10(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q10|qBCProd|vAliqProd", "\\|");

		try {
			int i = 1;
			// qBCProd and vAliqProd are set as a pair, and only when qBCProd is not blank.
			if (StringUtils.isNotBlank(campos[i])) {
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setQBCProd(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setVAliqProd(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q10': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q10': obrigatoria informacao do grupo 'Q'");
		}
	}

	void grupoR(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "R|vPIS", "\\|");
		try {
			// PISST is added under the current item's Imposto; R02 and R04 fill it.
			TNFe.InfNFe.Det.Imposto.PISST pisST = this.inf.getDetArray(sizeDet).getImposto().addNewPISST();

			// VPIS
			pisST.setVPIS(campos[1]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'R': obrigatoria informacao do grupo 'M'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'R': obrigatoria informacao do grupo 'M'");
		}
	}

	void grupoR02(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "R02|vBC|pPIS", "\\|");

		try {
			int i = 1;
			// vBC and pPIS are set together, and only when vBC is not blank.
			if (StringUtils.isNotBlank(campos[i])) {
				this.inf.getDetArray(sizeDet).getImposto().getPISST().setVBC(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getPISST().setPPIS(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'R02': obrigatoria informacao do grupo 'R'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'R02': obrigatoria informacao do grupo 'R'");
		}
	}

	void grupoR04(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "R04|qBCProd|vAliqProd", "\\|");

		try {
			int i = 1;
			// qBCProd and vAliqProd are set together, and only when qBCProd is not blank.
			if (StringUtils.isNotBlank(campos[i])) {
				// QBCProd
				this.inf.getDetArray(sizeDet).getImposto().getPISST().setQBCProd(campos[i++]);

				// vAliqProd
				this.inf.getDetArray(sizeDet).getImposto().getPISST().setVAliqProd(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'R04': obrigatoria informacao do grupo 'R'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'R04': obrigatoria informacao do grupo 'R'");
		}
	}

	void grupoS(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S|", "\\|");
		try {
			// Only the COFINS container is added; S02 to S05 add the variant.
			this.inf.getDetArray(sizeDet).getImposto().addNewCOFINS();
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S': obrigatoria informacao do grupo 'M'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S': obrigatoria informacao do grupo 'M'");
		}
	}

	void grupoS02(String[] campos) throws FalhaArquivoException {

		// All four fields are mandatory.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S02|CST|vBC|pCOFINS|vCOFINS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = this.inf.getDetArray(sizeDet).getImposto().getCOFINS()
					.addNewCOFINSAliq();

			// CST
			int i = 1;
			// The CST is trimmed for the lookup and validated before it is set.
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum enumCst = TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.class, campos[i],
					"S02", "CST");
			cofinsAliq.setCST(enumCst);
			i++;

			// VBC
			cofinsAliq.setVBC(campos[i++]);

			// PCOFINS
			cofinsAliq.setPCOFINS(campos[i++]);

			// VCOFINS
			cofinsAliq.setVCOFINS(campos[i++]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S02': obrigatoria informacao do grupo 'S'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S02': obrigatoria informacao do grupo 'S'");
		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao, um dos grupos foi tambem informado: S03, S04 ou S05.", e);

			throw new FalhaArquivoException("Erro na conversao, um dos grupos foi tambem informado: S03, S04 ou S05.");
		}

	}

	void grupoS03(String[] campos) throws FalhaArquivoException {

		// All four fields are mandatory.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S03|CST|qBCProd|vAliqProd|vCOFINS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = this.inf.getDetArray(sizeDet).getImposto().getCOFINS()
					.addNewCOFINSQtde();

			// CST
			int i = 1;
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum enumCst = TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.class, campos[i],
					"S03", "CST");
			// The CST is set only after validarCampoEnumerado has checked it.
			cofinsQtde.setCST(enumCst);
			i++;

			// QBCProd
			cofinsQtde.setQBCProd(campos[i++]);

			// VAliqProd
			cofinsQtde.setVAliqProd(campos[i++]);

			// VCOFINS
			cofinsQtde.setVCOFINS(campos[i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S03': obrigatoria informacao do grupo 'S'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S03': obrigatoria informacao do grupo 'S'");
		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao, um dos grupos foi tambem informado: S02, S04 ou S05.", e);

			throw new FalhaArquivoException("Erro na conversao, um dos grupos foi tambem informado: S02, S04 ou S05.");
		}

	}

	void grupoS04(String[] campos) throws FalhaArquivoException {

		// The single CST field is mandatory.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S04|CST", "\\|");

		try {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNT = this.inf.getDetArray(sizeDet).getImposto().getCOFINS()
					.addNewCOFINSNT();

			// CST
			cofinsNT.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(campos[1].trim()));
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S04': obrigatoria informacao do grupo 'S'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S04': obrigatoria informacao do grupo 'S'");
		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao, um dos grupos foi tambem informado: S02, S03 ou S05.", e);

			throw new FalhaArquivoException("Erro na conversao, um dos grupos foi tambem informado: S02, S03 ou S05.");
		}
	}

	void grupoS05(String[] campos) throws FalhaArquivoException {

		// Only CST and vCOFINS are read; S07 or S09 then complete COFINSOutr.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S05|CST|vCOFINS", "\\|");
		try {
			// COFINSOutr is added to the COFINS from the S line; S07 and S09 write into it through
			// getCOFINSOutr().
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = this.inf.getDetArray(sizeDet).getImposto().getCOFINS()
					.addNewCOFINSOutr();

			int i = 1;
			// CST
			cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(campos[i++].trim()));

			// VCOFINS
			cofinsOutros.setVCOFINS(campos[i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S05': obrigatoria informacao do grupo 'S'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S05': obrigatoria informacao do grupo 'S'");
		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao, um dos grupos foi tambem informado: S02, S03 ou S04.", e);

			throw new FalhaArquivoException("Erro na conversao, um dos grupos foi tambem informado: S02, S03 ou S04.");
		}
	}

	void grupoS07(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S07|vBC|pCOFINS", "\\|");

		try {
			int i = 1;
			// vBC and pCOFINS are set as a pair, and only when vBC is not blank.
			if (StringUtils.isNotBlank(campos[i])) {
				this.inf.getDetArray(sizeDet).getImposto().getCOFINS().getCOFINSOutr().setVBC(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getCOFINS().getCOFINSOutr().setPCOFINS(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S07': obrigatoria informacao do grupo 'S05'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S07': obrigatoria informacao do grupo 'S05'");
		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao: grupo S09 foi tambem Informado.", e);

			throw new FalhaArquivoException("Erro na conversao: grupo S09 foi tambem Informado.");
		}

	}

	void grupoS09(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S09|qBCProd|vAliqProd", "\\|");

		try {
			int i = 1;
			// qBCProd and vAliqProd are set as a pair, and only when qBCProd is not blank.
			if (StringUtils.isNotBlank(campos[i])) {
				this.inf.getDetArray(sizeDet).getImposto().getCOFINS().getCOFINSOutr().setQBCProd(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getCOFINS().getCOFINSOutr().setVAliqProd(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S09': obrigatoria informacao do grupo 'S05'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S09': obrigatoria informacao do grupo 'S05'");
		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao: grupo S07 foi tambem Informado.", e);

			throw new FalhaArquivoException("Erro na conversao: grupo S07 foi tambem Informado.");
		}

	}

	void grupoT(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "T|vCOFINS", "\\|");
		try {

			// COFINSST is added with vCOFINS in one step; T02 and T04 then fill its base fields.
			this.inf.getDetArray(sizeDet).getImposto().addNewCOFINSST().setVCOFINS(campos[1]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'T': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'T': obrigatoria informacao do grupo 'M'");
		}
	}

	void grupoT02(String[] campos) throws FalhaArquivoException {
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "T02|vBC|pCOFINS", "\\|");
		int i = 1;
		try {
			// vBC and pCOFINS are set as a pair, and only when vBC is not blank.
			if (StringUtils.isNotBlank(campos[i])) {

				// VBC
				this.inf.getDetArray(sizeDet).getImposto().getCOFINSST().setVBC(campos[i++]);

				// PCOFINS
				this.inf.getDetArray(sizeDet).getImposto().getCOFINSST().setPCOFINS(campos[i]);
			}

		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao: grupo T04 foi tambem Informado.", e);

			throw new FalhaArquivoException("Erro na conversao: grupo T04 foi tambem Informado.");

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'T02': obrigatoria informacao do grupo 'T'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'T02': obrigatoria informacao do grupo 'T'");
		}
	}

	void grupoT04(String[] campos) throws FalhaArquivoException {
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "T04|qBCProd|vAliqProd", "\\|");
		int i = 1;
		try {
			// qBCProd and vAliqProd are set as a pair, and only when qBCProd is not blank.
			if (StringUtils.isNotBlank(campos[i])) {

				TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = this.inf.getDetArray(sizeDet).getImposto().getCOFINSST();

				// QBCProd
				cofinsST.setQBCProd(campos[i++]);

				// vAliqProd
				cofinsST.setVAliqProd(campos[i]);
			}

		} catch (IndexOutOfBoundsException e) {
			LOGGER.error("Erro na conversao: grupo T02 foi tambem Informado.", e);

			throw new FalhaArquivoException("Erro na conversao: grupo T02 foi tambem Informado.");
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'T04': obrigatoria informacao do grupo 'T'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'T04': obrigatoria informacao do grupo 'T'");
		}
	}

	/**
	 * Cria o grupo ISSQN no imposto do item atual.
	 * 
	 * @param campos
	 *            Os campos no padrão do registro.
	 * @throws FalhaArquivoException
	 */
	void grupoU(String[] campos) throws FalhaArquivoException
	{

		// vBC, vAliq, vISSQN, cMunFG, cListServ, indISS and indIncentivo are mandatory; the other
		// nine fields are optional.
		String estrutura = "U|vBC|vAliq|vISSQN|cMunFG|cListServ|vDeducao?|vOutro?|vDescIncond?|vDescCond?|vISSRet?|indISS|cServico?|cMun?|cPais?|nProcesso?|indIncentivo";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// ISSQN is added under the current item's Imposto.
			TNFe.InfNFe.Det.Imposto.ISSQN issqn =  inf.getDetArray(sizeDet).getImposto().addNewISSQN();

			int i = 1;

			issqn.setVBC(campos[i++]);
			issqn.setVAliq(campos[i++]);
			issqn.setVISSQN(campos[i++]);
			issqn.setCMunFG(campos[i++]);
			// cListServ is trimmed; the four mandatory fields before it are copied as read.
			issqn.setCListServ(campos[i++].trim());

			// The five optional deduction and retention values are each set only when not blank,
			// and i moves on either way.
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVDeducao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVOutro(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVDescIncond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVDescCond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setVISSRet(campos[i]);

			i++;

			// indISS is the eleventh field and is looked up without trimming.
			TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum enumIndISS =
				TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(campos[i]);

			ApacheXmlbeansUtil.validarCampoEnumerado(enumIndISS, TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.class,
					campos[i], "U", "indISS");

			issqn.setIndISS(enumIndISS);

			i++;
			// cServico, cMun, cPais and nProcesso are optional and set only when not blank.
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setCServico(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setCMun(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setCPais(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqn.setNProcesso(campos[i]);

			i++;

			// indIncentivo is the last field; it is looked up without trimming and validated.
			TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum enumIndIncentivo = TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(campos[i]);

			ApacheXmlbeansUtil.validarCampoEnumerado(enumIndIncentivo, TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.class,
					campos[i], "U", "indIncentivo");

			issqn.setIndIncentivo(enumIndIncentivo);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'U': obrigatoria informacao do grupo 'M'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'U': obrigatoria informacao do grupo 'M'");
		}
		catch(IndexOutOfBoundsException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'U': o grupo 'N' tambem foi informado", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'U': o grupo 'N' tambem foi informado");
		}
	}

	/**
	 * Cria o grupo Impostos Devolvidos no item atual.
	 * 
	 * @param campos
	 *            Os campos no padrão do registro.
	 * @throws FalhaArquivoException
	 */
	void grupoUA(String[] campos) throws FalhaArquivoException
	{

		// impostoDevol and IPI are marker fields with no value of their own; pDevol and vIPIDevol
		// carry the data.
		String estrutura = "UA|impostoDevol?|pDevol|IPI?|vIPIDevol";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{

			// ImpostoDevol hangs directly under the current Det, not under Imposto, so no M line
			// is needed before it.
			TNFe.InfNFe.Det.ImpostoDevol impostoDevol = inf.getDetArray(sizeDet).addNewImpostoDevol();

			// i starts at the group code and is moved twice: past the code and past the
			// impostoDevol marker, to pDevol at index 2.
			int i = 0;

			i++;
			i++;

			// pDevol is mandatory and copied as read, leaving i at 3, the IPI marker.
			impostoDevol.setPDevol(campos[i++]);

			// campo IPI sem valor proprio
			i++;
			// vIPIDevol at index 4 is read only when not blank; the IPI sub-block is created only
			// then.
			if(StringUtils.isNotBlank(campos[i]))
				impostoDevol.addNewIPI().setVIPIDevol(campos[i]);


		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'UA': obrigatoria informacao do grupo 'M'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'UA': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * Cria o grupo de totais da nota.
	 * 
	 * @param campos
	 *            Os campos no padrão do registro.
	 * @throws FalhaArquivoException
	 */
	void grupoW(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "W|";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		
		// Total is added; W02 and the other total groups read it back with getTotal().
		inf.addNewTotal();

	}

	protected void grupoW02(String[] campos) throws FalhaArquivoException
	{

		// vICMSDeson, vSeg and vTotTrib are optional; the remaining thirteen totals are mandatory.
		String estrutura = "W02|vBC|vICMS|vICMSDeson?|vBCST|vST|vProd|vFrete|vSeg?|vDesc|vII|vIPI|vPIS|vCOFINS|vOutro|vNF|vTotTrib?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// ICMSTot is added under Total; W04c, W04e and W04g later read it with getICMSTot().
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().addNewICMSTot(); 


			int i = 1;

			icmsTot.setVBC(campos[i++]);
			icmsTot.setVICMS(campos[i++]);
			// vICMSDeson is left out when blank.
			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVICMSDeson(campos[i]);
			i++;

			icmsTot.setVBCST(campos[i++]);
			icmsTot.setVST(campos[i++]);
			icmsTot.setVProd(campos[i++]);
			icmsTot.setVFrete(campos[i++]);

			// A blank vSeg is written as "0.00" instead of being left out, so ICMSTot always has
			// vSeg.
			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVSeg(campos[i]);
			else
				icmsTot.setVSeg("0.00");

			i++;

			// The eight mandatory totals from vDesc to vNF are copied as read, in template order.
			icmsTot.setVDesc(campos[i++]);
			icmsTot.setVII(campos[i++]);
			icmsTot.setVIPI(campos[i++]);
			icmsTot.setVPIS(campos[i++]);
			icmsTot.setVCOFINS(campos[i++]);
			icmsTot.setVOutro(campos[i++]);
			icmsTot.setVNF(campos[i++]);

			// vTotTrib, the last field, is set only when present.
			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVTotTrib(campos[i]);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'W02': obrigatoria informacao do grupo 'W'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W02': obrigatoria informacao do grupo 'W'");
		}
	}

	private void grupoW04c(String grupo, String[] campos) throws FalhaArquivoException
	{
		// The template uses the code actually read, so any casing accepted by equalsIgnoreCase
		// also passes validation.
		String estrutura = grupo + "|vFCPUFDest?"; 

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		try
		{
			// Total or ICMSTot missing throws here; the catch turns any runtime failure into the
			// message about W02.
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().getICMSTot();

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVFCPUFDest(campos[i]);

		}
		catch(RuntimeException ex)
		{
			LOGGER.error("Erro na conversao do grupo '"+ grupo +"': informacao opcional do grupo 'W02'", ex);
			throw new FalhaArquivoException("informacao opcional  do grupo 'W02'");
		}
	}

	private void grupoW04e(String grupo, String[] campos) throws FalhaArquivoException
	{
		// Same pattern as W04c, for vICMSUFDest.
		String estrutura = grupo + "|vICMSUFDest?"; 

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		try
		{
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().getICMSTot();

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVICMSUFDest(campos[i]);

		}
		catch(RuntimeException ex)
		{
			LOGGER.error("Erro na conversao do grupo '"+ grupo +"': informacao opcional do grupo 'W02'", ex);
			throw new FalhaArquivoException("informacao opcional  do grupo 'W02'");
		}		
	}

	private void grupoW04g(String grupo, String[] campos) throws FalhaArquivoException
	{
		// Same pattern as W04c, for vICMSUFRemet.
		String estrutura = grupo + "|vICMSUFRemet?"; 

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		int i = 1;

		try
		{
			TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().getICMSTot();

			if(StringUtils.isNotBlank(campos[i]))
				icmsTot.setVICMSUFRemet(campos[i]);

		}
		catch(RuntimeException ex)
		{
			LOGGER.error("Erro na conversao do grupo '"+ grupo +"': informacao opcional do grupo 'W02'", ex);
			throw new FalhaArquivoException("informacao opcional  do grupo 'W02'");
		}
	}	

	protected void grupoW17(String[] campos) throws FalhaArquivoException
	{

		// dCompet is the only mandatory field; everything else is optional.
		String estrutura = "W17|vServ?|vBC?|vISS?|vPIS?|vCOFINS?|dCompet|vDeducao?|vOutro?|vDescIncond?|vDescCond?|vISSRet?|cRegTrib?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// ISSQNtot is added under Total, so a W line must come first.
			TNFe.InfNFe.Total.ISSQNtot issqnTot = inf.getTotal().addNewISSQNtot();

			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVServ(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVBC(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVISS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVPIS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVCOFINS(campos[i]);

			i++;
			// dCompet, the sixth field, is copied as read even if blank.
			issqnTot.setDCompet(campos[i++]);

			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVDeducao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVOutro(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVDescIncond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVDescCond(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				issqnTot.setVISSRet(campos[i]);

			i++;

			// cRegTrib is looked up without trimming and validated only when given.
			if(StringUtils.isNotBlank(campos[i]))
			{
				TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum enumCRegTrib = 
					TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(campos[i]);

				ApacheXmlbeansUtil.validarCampoEnumerado(enumCRegTrib, TNFe.InfNFe.Total.ISSQNtot.CRegTrib.class,
						campos[i], "W17", "cRegTrib");
				issqnTot.setCRegTrib(enumCRegTrib);
			}
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'W17': obrigatoria informacao do grupo 'W'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W17': obrigatoria informacao do grupo 'W'");
		}
	}

	void grupoW23(String[] campos) throws FalhaArquivoException
	{

		// All seven retention values are optional and set only when not blank.
		String estrutura =
			"W23|vRetPIS?|vRetCOFINS?|vRetCSLL?|vBCIRRF?|vIRRF?|vBCRetPrev?|vRetPrev?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// RetTrib is added under Total, so a W line must come first.
			TNFe.InfNFe.Total.RetTrib retTrib = inf.getTotal().addNewRetTrib();


			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetPIS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetCOFINS(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetCSLL(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVBCIRRF(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVIRRF(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVBCRetPrev(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				retTrib.setVRetPrev(campos[i]);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'W23': obrigatoria informacao do grupo 'W'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W23': obrigatoria informacao do grupo 'W'");
		}
	}

	void grupoX(String[] campos) throws FalhaArquivoException
	{

		// modFrete is mandatory.
		String estrutura = "X|modFrete";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");


		TNFe.InfNFe.Transp.ModFrete.Enum enumModFrete =
			TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[1].trim());

		ApacheXmlbeansUtil.validarCampoEnumerado(enumModFrete, TNFe.InfNFe.Transp.ModFrete.class,
				campos[1], "X", "modFrete");

		// Transp is created here with its modFrete; all other X groups read it with getTransp().
		inf.addNewTransp().setModFrete(enumModFrete);
	}

	void grupoX03(String[] campos) throws FalhaArquivoException
	{

		// All five carrier fields are optional.
		String estrutura = "X03|xNome?|IE?|xEnder?|xMun?|UF?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// Transporta is added under Transp; X04 and X05 read it back with getTransporta().
			TNFe.InfNFe.Transp.Transporta transporta =  inf.getTransp().addNewTransporta();

			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				transporta.setXNome(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				transporta.setIE(campos[i]);

			i++;
			// xEnder is trimmed; xNome and IE are copied as read.
			if(StringUtils.isNotBlank(campos[i]))
				transporta.setXEnder(campos[i].trim());

			i++;

			// xMun e UF podem vir em qualquer ordem: UF tem 2 caracteres
			TUf.Enum uf = null;
			// xMun and UF may come in either order, so both fields 4 and 5 are examined. For
			// example, "SP|Campinas" and "Campinas|SP" both give UF SP and municipality Campinas.
			String municipio = null;

			// UF is taken from the first of the two fields whose trimmed length is exactly 2.
			if(campos[i].trim().length() == 2)
			{
				uf = TUf.Enum.forString(campos[i].trim());
			}
			else if(campos[i+1].trim().length() == 2)
			{
				uf = TUf.Enum.forString(campos[i+1].trim());
			}

			// The municipality is taken from the first of the two fields longer than 2 characters,
			// so a municipality name of 2 characters or fewer is never picked up.
			if(campos[i].trim().length() > 2)
			{
				municipio = campos[i].trim();
			}
			else if(campos[i+1].trim().length() > 2)
			{
				municipio = campos[i+1].trim();
			}

			// UF is set only when a two-character field was found and the lookup gave a constant;
			// no validarCampoEnumerado call is made for it.
			if(uf != null)
				transporta.setUF(uf);

			if(StringUtils.isNotBlank(municipio))
				transporta.setXMun(municipio);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X03': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X03': obrigatoria informacao do grupo 'X'");
		}
	}

	void grupoX04(String[] campos) throws FalhaArquivoException
	{

		// CNPJ is optional and set only when not blank.
		String estrutura = "X04|CNPJ?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			if(StringUtils.isNotBlank(campos[1]))
			{
				// getTransporta() is null without an X03 before it, which is reported as a missing
				// X03.
				inf.getTransp().getTransporta().setCNPJ(campos[1]);
			}
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X04': obrigatoria informacao do grupo 'X03'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X04': obrigatoria informacao do grupo 'X03'");
		}
	}

	void grupoX05(String[] campos) throws FalhaArquivoException
	{

		String estrutura = "X05|CPF?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			if(StringUtils.isNotBlank(campos[1]))
			{
				// The same rule as X04, for the carrier's CPF.
				inf.getTransp().getTransporta().setCPF(campos[1]);
			}
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X05': obrigatoria informacao do grupo 'X03'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X05': obrigatoria informacao do grupo 'X03'");
		}
	}
	
	void grupoX11(String[] campos) throws FalhaArquivoException
	{

		// All six retention fields are mandatory and copied as read.
		String estrutura = "X11|vServ|vBCRet|pICMSRet|vICMSRet|CFOP|cMunFG";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// RetTransp is added under Transp.
			TNFe.InfNFe.Transp.RetTransp retTransp = inf.getTransp().addNewRetTransp();

			int i = 1;

			retTransp.setVServ(campos[i++]);
			retTransp.setVBCRet(campos[i++]);
			retTransp.setPICMSRet(campos[i++]);
			retTransp.setVICMSRet(campos[i++]);
			retTransp.setCFOP(campos[i++]);
			retTransp.setCMunFG(campos[i]);
		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X11': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X11': obrigatoria informacao do grupo 'X'");
		}
	}

	void grupoX18(String[] campos) throws FalhaArquivoException
	{

		// placa is mandatory; UF and RNTC are optional.
		String estrutura = "X18|placa|UF?|RNTC?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// Each X18 adds a VeicTransp to Transp.
			TVeiculo veicTransp = inf.getTransp().addNewVeicTransp();

			int i = 1;

			veicTransp.setPlaca(campos[i++]);

			if(StringUtils.isNotBlank(campos[i]))
			{
				// UF is trimmed for the lookup and validated only when given.
				TUf.Enum enumUFSt = TUf.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(enumUFSt,TUf.class,campos[i], "X18", "UF");
				veicTransp.setUF(enumUFSt);
			}

			i++;
			if(StringUtils.isNotBlank(campos[i]))
			{
				veicTransp.setRNTC(campos[i]);
			}

		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X18': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X18': obrigatoria informacao do grupo 'X'");
		}
	}

	void grupoX22(String[] campos) throws FalhaArquivoException
	{

		// Every field is optional. The trailer values go to the Reboque, while vagao and balsa go
		// to Transp itself.
		String estrutura = "X22|placa?|UF?|RNTC?|vagao?|balsa?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			// Each X22 appends a Reboque, so several trailers take one line each.
			TVeiculo reboque = inf.getTransp().addNewReboque();

			int i = 1;

			if(StringUtils.isNotBlank(campos[i]))
				reboque.setPlaca(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
			{
				TUf.Enum enumUFSt = TUf.Enum.forString(campos[i].trim());
				ApacheXmlbeansUtil.validarCampoEnumerado(enumUFSt,TUf.class,campos[i], "X22", "UF");
				reboque.setUF(enumUFSt);
			}

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				reboque.setRNTC(campos[i]);

			i++;
			// vagao and balsa are written on Transp, the same fields that X25a and OOBJTRANSP set,
			// so whichever line comes last wins.
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setVagao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setBalsa(campos[i]);

		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'X22': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'X22': obrigatoria informacao do grupo 'X'");
		}
	}



	void grupoX25a(String grupo, String[] campos) throws FalhaArquivoException
	{
		// The template is built from the code actually read, X25a or OOBJTRANSP.
		String estrutura = grupo + "|vagao?|balsa?";

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		try
		{
			int i = 1;

			// vagao and balsa are set on Transp only when not blank.
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setVagao(campos[i]);

			i++;
			if(StringUtils.isNotBlank(campos[i]))
				inf.getTransp().setBalsa(campos[i]);

		}
		catch(NullPointerException ex)
		{
			LOGGER.error("Erro na conversao do grupo 'OOBJTRANSP': obrigatoria informacao do grupo 'X'", ex);
			throw new FalhaArquivoException("Erro na conversao do grupo 'OOBJTRANSP': obrigatoria informacao do grupo 'X'");
		}
	}

	//
	// ############################ G R U P O S #############################
	//

	//
	// PROCESSAR GRUPO X26
	//
	void grupoX26(String[] campos) throws FalhaArquivoException {
		// Every volume field is optional.
		final String estrutura = "X26|qVol?|esp?|marca?|nVol?|pesoL?|pesoB?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// Each X26 appends a Vol. The dispatcher then increments sizeVol, and X33 uses sizeVol
			// - 1 to reach this volume.
			TNFe.InfNFe.Transp.Vol vol = inf.getTransp().addNewVol();
			int i = 1;
			// Each of the six values is set only when not blank, and i moves on either way.
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setQVol(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setEsp(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setMarca(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setNVol(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setPesoL(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				vol.setPesoB(campos[i]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'X26': obrigatoria informacao do grupo 'X'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'X26': obrigatoria informacao do grupo 'X'");
		}
	}

	//
	// PROCESSAR GRUPO X33
	//
	void grupoX33(String[] campos) throws FalhaArquivoException {
		// nLacre is mandatory.
		final String estrutura = "X33|nLacre";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// sizeVol - 1 is the newest volume. With no X26 before, it is -1 and getVolArray
			// throws IndexOutOfBoundsException, which the outer catch of _converterTxtNormalizado
			// wraps.
			TNFe.InfNFe.Transp.Vol volume = inf.getTransp().getVolArray(sizeVol - 1);
			// Each X33 appends another seal, so one volume can carry several seals on consecutive
			// lines.
			TNFe.InfNFe.Transp.Vol.Lacres lacres = volume.addNewLacres();
			lacres.setNLacre(campos[1]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'X33': obrigatoria informacao do grupo 'X26'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'X33': obrigatoria informacao do grupo 'X26'");
		}
	}

	//
	// ##################################################################
	// ############################ GRUPO Y #############################
	// ##################################################################
	//

	//
	// PROCESSAR GRUPO Y
	//
	void grupoY(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Y|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Cobr is added right away. If no Y02 or Y07 follows, tratarAusenciaDosDadosDeCobranca
		// removes it after the last line.
		inf.addNewCobr();
	}

	//
	// PROCESSAR GRUPO Y02
	//
	void grupoY02(String[] campos) throws FalhaArquivoException {
		// All four invoice fields are optional.
		final String estrutura = "Y02|nFat?|vOrig?|vDesc?|vLiq?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// Fat is added under Cobr, so a Y line must come first.
			TNFe.InfNFe.Cobr.Fat fatura = inf.getCobr().addNewFat();
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setNFat(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setVOrig(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setVDesc(campos[i]);
			i++;
			if (StringUtils.isNotBlank(campos[i])) 
				fatura.setVLiq(campos[i]);
			
			// The flag is set even when every field was blank, because the Fat element itself now
			// exists.
			possuiDadosDeCobranca = true;
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Y02': obrigatoria informacao do grupo 'Y'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Y02': obrigatoria informacao do grupo 'Y'");
		}
	}

	//
	// PROCESSAR GRUPO Y07
	//
	void grupoY07(String[] campos) throws FalhaArquivoException {
		// vDup is the only mandatory field, though it is still set only when not blank.
		final String estrutura = "Y07|nDup?|dVenc?|vDup";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// Each Y07 appends a Dup, one per installment.
			TNFe.InfNFe.Cobr.Dup duplicatas = inf.getCobr().addNewDup();
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) 
				duplicatas.setNDup(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				duplicatas.setDVenc(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				duplicatas.setVDup(campos[i]);
			
			// Any successful Y07 marks cobrança data as present, so Cobr is kept.
			possuiDadosDeCobranca = true;
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Y07': obrigatoria informacao do grupo 'Y'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Y07': obrigatoria informacao do grupo 'Y'");
		}
	}

	//
	// ##################################################################
	// ############################ GRUPO YA #############################
	// ##################################################################
	//

	/**
	 * processamento do grupo YA.
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	protected void grupoYA(String[] campos) throws FalhaArquivoException {
		// tPag and vPag are mandatory; the card fields are optional.
		final String estrutura = "YA|tPag|vPag|card?|tpIntegra?|CNPJ?|tBand?|cAut?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Each YA line appends its own Pag.
		TNFe.InfNFe.Pag pag = inf.addNewPag();
		int i = 1;
		// tPag is looked up without trimming and validated before it is set.
		TNFe.InfNFe.Pag.TPag.Enum enumTpag = TNFe.InfNFe.Pag.TPag.Enum.forString(campos[i]);
		ApacheXmlbeansUtil.validarCampoEnumerado(enumTpag,
				TNFe.InfNFe.Pag.TPag.class, campos[i], "YA", "tPag");
		pag.setTPag(enumTpag);
		i++;
		// vPag is copied as read, and then i passes over the card marker field at index 3.
		pag.setVPag(campos[i++]);
		// pula o campo "card"
		i++;
		// A Card block is created only when tpIntegra is given. CNPJ, tBand and cAut are read only
		// inside this branch, so without tpIntegra they are ignored.
		if (StringUtils.isNotBlank(campos[i])) {
			TNFe.InfNFe.Pag.Card card = pag.addNewCard();
			TNFe.InfNFe.Pag.Card.TpIntegra.Enum enumTpIntegra = TNFe.InfNFe.Pag.Card.TpIntegra.Enum
					.forString(campos[i]);
			ApacheXmlbeansUtil.validarCampoEnumerado(enumTpIntegra,
							TNFe.InfNFe.Pag.Card.TpIntegra.class, campos[i],
							"YA", "tpIntegra");
			card.setTpIntegra(enumTpIntegra);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				card.setCNPJ(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) {
				// tBand is looked up without trimming and validated only when given.
				TNFe.InfNFe.Pag.Card.TBand.Enum enumTBand = TNFe.InfNFe.Pag.Card.TBand.Enum
						.forString(campos[i]);
				ApacheXmlbeansUtil.validarCampoEnumerado(enumTBand,
						TNFe.InfNFe.Pag.Card.TBand.class, campos[i], "YA",
						"tBand");
				card.setTBand(enumTBand);
			}
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				card.setCAut(campos[i]);
		}
	}

	//
	// ##################################################################
	// ############################ GRUPO Z #############################
	// ##################################################################
	//

	//
	// PROCESSAR GRUPO Z
	//
	void grupoZ(String[] campos) throws FalhaArquivoException {
		// Both texts are optional and trimmed when present.
		final String estrutura = "Z|infAdFisco?|infCpl?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Each Z line adds an InfAdic to inf.
		TNFe.InfNFe.InfAdic infAdic = inf.addNewInfAdic();
		int i = 1;
		if (StringUtils.isNotBlank(campos[i])) 
			infAdic.setInfAdFisco(campos[i].trim());	
		i++; 
		if (StringUtils.isNotBlank(campos[i]))  
			infAdic.setInfCpl(campos[i].trim());
	}

	//
	// PROCESSAR GRUPO Z04
	//
	void grupoZ04(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Z04|xCampo|xTexto";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Z04 does not need a Z line: an InfAdic is added on demand, so the observation always has
		// a parent.
		if (inf.getInfAdic() == null)
			inf.addNewInfAdic();
		try {
			TNFe.InfNFe.InfAdic.ObsCont obsCont = inf.getInfAdic().addNewObsCont();
			int i = 1;
			// xCampo and xTexto are both trimmed before they are stored.
			obsCont.setXCampo(campos[i++].trim()); 
			obsCont.setXTexto(campos[i ].trim());
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Z04': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Z04': obrigatoria informacao do grupo 'Z'");
		}
	}

	//
	// PROCESSAR GRUPO Z07
	//
	void grupoZ07(String[] campos) throws FalhaArquivoException {
		final String estrutura = "Z07|xCampo|xTexto";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Same on-demand InfAdic as in Z04.
		if (inf.getInfAdic() == null)
			inf.addNewInfAdic();

		try {
			TNFe.InfNFe.InfAdic.ObsFisco obsFisco = inf.getInfAdic().addNewObsFisco();
			int i = 1;
			obsFisco.setXCampo(campos[i++].trim());
			obsFisco.setXTexto(campos[i].trim());
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Z07': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Z07': obrigatoria informacao do grupo 'Z'");
		}
	}

	//
	// PROCESSAR GRUPO Z10
	//
	void grupoZ10(String[] campos) throws FalhaArquivoException {
		// nProc and indProc are mandatory; tpAto is optional.
		final String estrutura = "Z10|nProc|indProc|tpAto?|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Same on-demand InfAdic as in Z04.
		if (inf.getInfAdic() == null)
			inf.addNewInfAdic();

		try {
			TNFe.InfNFe.InfAdic.ProcRef infProcNFe = inf.getInfAdic().addNewProcRef();
			int i = 1;
			infProcNFe.setNProc(campos[i++]);
			// indProc is trimmed for the lookup and validated before it is set.
			TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum indProc = TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(indProc,
					TNFe.InfNFe.InfAdic.ProcRef.IndProc.class, campos[i],
					"Z10", "indProc");
			infProcNFe.setIndProc(indProc);
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				// tpAto is set from the lookup without a validarCampoEnumerado call.
				TNFe.InfNFe.InfAdic.ProcRef.TpAto.Enum enumTpAto = TNFe.InfNFe.InfAdic.ProcRef.TpAto.Enum.forString(campos[i].trim());
				infProcNFe.setTpAto(enumTpAto);
			}
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Z10': obrigatoria informacao do grupo 'Z'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'Z10': obrigatoria informacao do grupo 'Z'");
		}
	}

	//
	// PROCESSAR GRUPO ZA
	//
	void grupoZA(String[] campos) throws FalhaArquivoException {
		// UFSaidaPais and xLocExporta are mandatory; xLocDespacho is optional.
		final String estrutura = "ZA|UFSaidaPais|xLocExporta|xLocDespacho?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		TNFe.InfNFe.Exporta exporta = inf.addNewExporta();
		int i = 1;
		// UFSaidaPais is looked up without trimming and checked against TUfEmi.
		TUfEmi.Enum enumUfSaidaPais = TUfEmi.Enum.forString(campos[i]);
		ApacheXmlbeansUtil.validarCampoEnumerado(enumUfSaidaPais, TUfEmi.class,
				campos[i], "ZA", "UFSaidaPais");
		exporta.setUFSaidaPais(enumUfSaidaPais);
		i++; 
		// Both location texts are trimmed.
		exporta.setXLocExporta(campos[i++].trim());
		if (StringUtils.isNotBlank(campos[i])) 
			exporta.setXLocDespacho(campos[i].trim());			
	}

	//
	// PROCESSAR GRUPO ZB
	//
	void grupoZB(String[] campos) throws FalhaArquivoException {
		// All three purchase fields are optional.
		final String estrutura = "ZB|xNEmp?|xPed?|xCont?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Each ZB adds a Compra to inf.
		TNFe.InfNFe.Compra compra = inf.addNewCompra();
		int i = 1;
		
		if (StringUtils.isNotBlank(campos[i])) 
			compra.setXNEmp(campos[i]);
		i++; 
		if (StringUtils.isNotBlank(campos[i])) 
			compra.setXPed(campos[i]);
		i++; 
		if (StringUtils.isNotBlank(campos[i])) 
			compra.setXCont(campos[i]);
	}

	//
	// PROCESSAR GRUPO ZC e ZC01
	//
	void grupo_ZC01_ZC(String grupo, String[] campos) throws FalhaArquivoException {
		// All eight fields are mandatory.
		final String estrutura = grupo
				+ "|safra|ref|qTotMes|qTotAnt|qTotGer|vFor|vTotDed|vLiqFor";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		// Each ZC or ZC01 line adds a Cana block; ZC04 and ZC10 use getCana() to reach it.
		TNFe.InfNFe.Cana regAqCana = inf.addNewCana();
		int i = 1;
		regAqCana.setSafra(campos[i++]);
		regAqCana.setRef(campos[i++]);
		regAqCana.setQTotMes(campos[i++]);
		regAqCana.setQTotAnt(campos[i++]);
		regAqCana.setQTotGer(campos[i++]);
		regAqCana.setVFor(campos[i++]);
		regAqCana.setVTotDed(campos[i++]);
		regAqCana.setVLiqFor(campos[i++]);
	}

	//
	// PROCESSAR GRUPO ZC04
	//
	void grupoZC04(String[] campos) throws FalhaArquivoException {
		// Both fields are mandatory.
		final String estrutura = "ZC04|dia|qtde";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// getCana() is null without a ZC or ZC01 before it, which is reported as a missing
			// ZC01.
			TNFe.InfNFe.Cana.ForDia dias = inf.getCana().addNewForDia();
			int i = 1;
			dias.setDia(campos[i++]);
			dias.setQtde(campos[i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'ZC04': obrigatoria informacao do grupo 'ZC01'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'ZC04': obrigatoria informacao do grupo 'ZC01'");
		}
	}

	//
	// PROCESSAR GRUPO ZC10
	//
	void grupoZC10(String[] campos) throws FalhaArquivoException {
		// Both fields are mandatory.
		final String estrutura = "ZC10|xDed|vDed";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// Each ZC10 appends a Deduc to the Cana block.
			TNFe.InfNFe.Cana.Deduc deducoes = inf.getCana().addNewDeduc();
			int i = 1;
			deducoes.setXDed(campos[i++]);
			deducoes.setVDed(campos[i]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'ZC10': obrigatoria informacao do grupo 'ZC01'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'ZC10': obrigatoria informacao do grupo 'ZC01'");
		}
	}

	/**
	 * processa o grupo OOBJBOL. Informações referentes ao boleto
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	void grupoOOBJBOL(String[] campos) throws FalhaArquivoException {
		// OOBJBOL carries no data; it only creates the Boletos container.
		final String estrutura = "OOBJBOL|";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");
		// The container is added under the NFe element, so OOBJBOL01 must follow it.
		envi.getNFe().addNewBoletos();
	}
	
	/**
	 * processa o grupo OOBJBOL01. Informações referentes ao boleto
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	void grupoOOBJBOL01(String[] campos) throws FalhaArquivoException {
		// The template has 32 fields after the code; fields are read in this order, with the
		// optional ones set only when not blank.
		final String estrutura = "OOBJBOL01|nomeBanco|codigoBanco|codigoBarras|codigoBarrasFormatado|localPgto?|dataVencimento|cedente|agenciaCodigoCedente|numeroDocumento|especie?|aceite?|dataProcessamento?|nossoNumero?|cip?|carteira|moeda?|valorDuplicata|cndRepresentante?|cdCliente?|nnfe?| instrucao1?|instrucao2?|instrucao3?|instrucao4?|instrucao5?|instrucao6?|instrucao7?|instrucao8?|sacadoIdentificacao|sacadoEndereco?|sacadoTelefone?|descontoAbatimento?";
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura,
				"\\|");

		try {
			// getBoletos() is null without an OOBJBOL before it, which is reported as a missing
			// OOBJBOL.
			TNFe.Boletos.Boleto informacoesBoleto = envi.getNFe().getBoletos().addNewBoleto();
			int i = 1;
			informacoesBoleto.setNomeBanco(campos[i++]);
			informacoesBoleto.setCodigoBanco(campos[i++]);
			informacoesBoleto.setCodigoBarras(campos[i++]);
			informacoesBoleto.setCodigoBarrasFormatado(campos[i++]);
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setLocalPgto(campos[i]);
			i++;
			// dataVencimento, cedente, agenciaCodigoCedente and numeroDocumento are mandatory and
			// copied as read.
			informacoesBoleto.setDataVencimento(campos[i++]); 
			informacoesBoleto.setCedente(campos[i++]); 
			informacoesBoleto.setAgenciaCodigoCedente(campos[i++]);
			informacoesBoleto.setNumeroDocumento(campos[i++]); 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setEspecie(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setAceite(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setDataProcessamento(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setNossoNumero(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setCip(campos[i]);
			i++; 
			// carteira and, two fields later, valorDuplicata are mandatory and copied as read.
			informacoesBoleto.setCarteira(campos[i++]);
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setMoeda(campos[i]);
			i++;
			informacoesBoleto.setValorDuplicata(campos[i++]);
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setCndRepresentante(campos[i]); 
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setCdCliente(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setNnfe(campos[i]);
			i++; 
			// The eight instruction lines are each optional and set only when present.
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao1(campos[i]);		
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao2(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao3(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao4(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao5(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao6(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao7(campos[i]);
			i++;
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setInstrucao8(campos[i]);
			i++; 
			// sacadoIdentificacao is mandatory; sacadoEndereco, sacadoTelefone and
			// descontoAbatimento follow as optional fields.
			informacoesBoleto.setSacadoIdentificacao(campos[i++]); 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setSacadoEndereco(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setSacadoTelefone(campos[i]);
			i++; 
			if (StringUtils.isNotBlank(campos[i])) 
				informacoesBoleto.setDescontoAbatimento(campos[i]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'OOBJBOL01': obrigatoria informacao do grupo 'OOBJBOL'", e);
			throw new FalhaArquivoException(
					"Erro na conversao do grupo 'OOBJBOL01': obrigatoria informacao do grupo 'OOBJBOL'");
		}
	}
	
	/**
	 * gera o texto de retorno a partir do recibo do lote.
	 * 
	 * @param retDoc
	 * @return
	 */
	public static String gerarTxtRetornoEnvio(RetConsReciNFeDocument retDoc) {
		// Builds a pipe-delimited text from a receipt query result: one "A" line for the lote,
		// then one "B" record for each protocol.
		TRetConsReciNFe ret = (TRetConsReciNFe) retDoc.getRetConsReciNFe();
		// The builder starts with 2 KB (2048 characters) and grows if needed.
		StringBuilder sb = new StringBuilder(2 * 1024);
		sb.append("A|");
		sb.append(ret.getIdLote()).append("|");
		sb.append(ret.getOrigemResp().toString()).append("|");
		// Null optional values, such as nRec, xMotivo and cUF, are written as empty fields, so the
		// field positions stay fixed.
		sb.append(ret.getNRec() != null ? ret.getNRec() : "").append("|");
		sb.append(ret.getCStat()).append("|");
		// Any "|" inside the message is replaced with "(ou)", so the text cannot create an extra
		// field. For example, "A|B" becomes "A(ou)B".
		sb.append(
				ret.getXMotivo() != null ? ret.getXMotivo().replaceAll("\\|",
						"(ou)") : "").append("|");
		sb.append(ret.getCUF() != null ? ret.getCUF().toString() : "")
				.append("|");
		// The "A" line ends with CRLF.
		sb.append("\r\n");

		// Every protocol in the result gives one "B" record, in the order of the array.
		List<TProtNFe> protlist = Arrays.asList(ret.getProtNFeArray());
		for (TProtNFe prot : protlist) {
			// This local inf holds the protocol info and hides the class field of the same name
			// inside the loop.
			TProtNFe.InfProt inf = prot.getInfProt();
			sb.append("B|");
			sb.append(inf.getChNFe()).append("|");
			sb.append(inf.getSerie()).append("|");
			sb.append(inf.getNNF()).append("|");
			sb.append(inf.getDhRecbto()).append("|");
			// nProt and digVal are written as empty fields when null.
			sb.append(inf.getNProt() != null ? inf.getNProt() : "").append("|");
			sb.append(inf.getDigVal() != null ? (Object) inf.getDigVal() : "").append(
					"|");
			sb.append(inf.getCStat()).append("|");
			// The protocol message gets the same "|" to "(ou)" replacement as the lote message.
			sb
					.append(
							inf.getXMotivo() != null ? inf.getXMotivo()
									.replaceAll("\\|", "(ou)") : "").append(
							"|");
		}
		return sb.toString();

	}

	// remove o grupo de cobranca quando nenhuma fatura ou duplicata foi informada
	private void tratarAusenciaDosDadosDeCobranca() {
		// Runs once, after the last line. Cobr is removed only when it exists and no Y02 or Y07
		// added data to it.
		if (!possuiDadosDeCobranca) {
			if(inf.isSetCobr())					
				inf.unsetCobr();				
		}
	}


}
