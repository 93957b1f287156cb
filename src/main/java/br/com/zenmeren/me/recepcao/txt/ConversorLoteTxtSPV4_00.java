/*
 * Turns a pipe-delimited text layout into a TEnviNFe XMLBeans document and returns it as XML text.
 * _converterTxtNormalizado splits the text into lines and each line into fields, then sends the
 * line, by its first field, to one grupo handler. Most handlers shown here check the line against
 * a layout string, walk the fields with a running index and copy them onto nodes under the shared
 * inf node. Handlers depend on earlier lines having created their parent nodes, and item-level
 * handlers reach the current item through the inherited sizeDet index. Any handler failure ends
 * the conversion with a FalhaArquivoException; after the last line the cobr node is dropped when
 * no billing data was seen, and enviDoc is serialized.
 */
package br.com.zenmeren.me.recepcao.txt;

import static br.com.zenmeren.me.recepcao.ConversorUtil.getInstance;
import static br.com.zenmeren.xml.ApacheXmlbeansUtil.validarCampoEnumerado;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isWhitespace;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TInfRespTec;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.DataFormato;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds on ConversorLoteTxtSPV3_10: the handlers here either override inherited ones or are new,
 * and all of them share its document fields (envi, enviDoc, inf, dest) and its counters. converter
 * creates a new instance for each call.
 */
public class ConversorLoteTxtSPV4_00 extends ConversorLoteTxtSPV3_10 {

	/**
	 * Handlers log their own failures at error level before throwing; the dispatch loop logs
	 * wrapped failures at debug level.
	 */
	private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV4_00.class);
	/**
	 * Number of positions skipped in a YB line when tpIntegra is blank. It moves the index from
	 * tpIntegra (5) to idTermPag (10), the same place the card branch ends, so the shared step
	 * that follows lands on dPag (11) either way.
	 */
	private static final int QUANT_CAMPOS_GRUPO_CARD = 5;
	/**
	 * Created in the field initializer, which Java runs after the superclass constructor, so inf
	 * must already exist by then. Every instance therefore adds a pag node whether or not the text
	 * has YA or YB lines, and both of those handlers write into this one node.
	 */
	private final TNFe.InfNFe.Pag pag = inf.addNewPag();

	/**
	 * Names the field-map configuration for this layout version; the key is a fixed string, looked
	 * up in ConfigPool on every call.
	 */
	@Override
	protected Config mapCampos() {
		return ConfigPool.getConfig("map-campos-txtsp-V4_00");
	}

	@Override
	protected String _converterTxtNormalizado(String txtCompleto, String txt, long idLote) throws FalhaArquivoException {

		// Splits on any run of CR and LF characters, so CRLF endings and blank lines between data
		// lines give no empty entries in between, and trailing line breaks add nothing.
		final String[] linhas = txt.split("[\\r\\n]+");
		// The batch id is the decimal text of idLote; for example, 42 becomes "42".
		envi.setIdLote(Long.valueOf(idLote).toString());
		for (int i = 0; i < linhas.length; i++) {
			// splitPreserveAllTokens keeps empty fields, which lets every handler address a field
			// by fixed position: "A|4.00||" gives four entries, "A", "4.00", "" and "", where
			// StringUtils.split would give only two.
			final String[] campos = StringUtils.splitPreserveAllTokens(linhas[i], "|");
			final String grupo = campos[0];

			try {
				// Lines whose code is NOTA FISCAL or NOTAFISCAL produce nothing. Every other code
				// is matched against the chain below, and a code that matches no branch is ignored
				// without error.
				if (!grupo.equals("NOTA FISCAL") && !grupo.equals("NOTAFISCAL")) {
					// Most codes are compared case-sensitively. The ones compared with
					// equalsIgnoreCase, such as B20a, C02a or N10a, also accept other cases, so
					// "b20A" reaches the same handler as "B20a".
					if (grupo.equals("A")) {
						grupoA(campos);
					} else if (grupo.equals("B")) {
						grupoB(campos);
					} else if (grupo.equals("B13") || grupo.equals("BA01") || grupo.equals("BA02")) {
						grupo_B13_BA01(grupo, campos);
					} else if (grupo.equals("BA02a")) {
						grupo_BA02a(grupo, campos);
					} else if (grupo.equals("B14") || grupo.equals("BA03")) {
						grupo_B14_BA03(grupo, campos);
					} else if (grupo.equals("B15")) {
						grupoB15(campos);
					} else if (grupo.equalsIgnoreCase("B20a") || grupo.equals("BA10")) {
						grupo_B20a_BA10(grupo, campos);
					} else if (grupo.equalsIgnoreCase("B20d") || grupo.equals("BA13")) {
						grupo_B20d_BA13(grupo, campos);
					} else if (grupo.equalsIgnoreCase("B20e") || grupo.equals("BA14")) {
						grupo_B20e_BA14(grupo, campos);
					} else if (grupo.equalsIgnoreCase("B20i") || grupo.equals("BA19")) {
						grupo_B20i_BA19(grupo, campos);
					} else if (grupo.equalsIgnoreCase("B20j") || grupo.equals("BA20")) {
						grupo_B20j_BA20(grupo, campos);
					} else if (grupo.equals("C")) {
						grupoC(campos);
					} else if (grupo.equals("C02")) {
						grupoC02(campos);
					} else if (grupo.equalsIgnoreCase("C02a")) {
						grupoC02a(campos);
					} else if (grupo.equals("C05")) {
						grupoC05(campos);
					} else if (grupo.equals("D")) {
						grupoD(campos);
					} else if (grupo.equals("E")) {
						// An E line first creates a new dest node and stores it in the inherited
						// dest field, which the next three branches test.
						dest = inf.addNewDest();
						grupoE(campos);
					} else if (dest != null && grupo.equals("E02")) {
						grupoE02(campos);
					} else if (dest != null && grupo.equals("E03")) {
						grupoE03(campos);
					} else if (dest != null && grupo.equalsIgnoreCase("E03a")) {
						grupoE03a(campos);
					} else if (grupo.equals("E05")) {
						grupoE05(campos);
					} else if (grupo.equals("F")) {
						grupoF(campos);
					} else if (grupo.equals("F02")) {
						grupoF02(campos);
					} else if (grupo.equalsIgnoreCase("F02a")) {
						grupoF02a(campos);
					} else if (grupo.equals("G")) {
						grupoG(campos);
					} else if (grupo.equals("G02")) {
						grupoG02(campos);
					} else if (grupo.equalsIgnoreCase("G02a")) {
						grupoG02a(campos);
					} else if (grupo.equals("GA")) {
						grupoGA(campos);
					} else if (grupo.equals("GA02")) {
						grupoGA02(campos);
					} else if (grupo.equals("GA03")) {
						grupoGA03(campos);
					} else if (grupo.equals("H")) {
						grupoH(campos);
					} else if (grupo.equals("H01")) {
						grupoH01(campos);
					} else if (grupo.equals("H02")) {
						grupoH02(campos);
					} else if (grupo.equals("I")) {
						grupoI(campos);
						sizeDI = 0;
						detExportIndex = 0;
					} else if (grupo.equalsIgnoreCase("I05a") || grupo.equalsIgnoreCase("105a")) {
						grupoI05a(grupo, campos);
					} else if (grupo.equalsIgnoreCase("I05c")) {
						grupoI05c(grupo, campos);
					} else if (grupo.equalsIgnoreCase("I05g")) {
						grupoI05g(campos);
					} else if (grupo.equals("I18")) {
						grupoI18(campos);
						// sizeDI counts the I18 lines of the current item. It is raised only after
						// grupoI18 returns without an exception.
						sizeDI++;
					} else if (grupo.equals("I25")) {
						grupoI25(campos);
					} else if (grupo.equals("I50")) {
						grupoI50(campos);
					} else if (grupo.equals("I52")) {
						grupoI52(campos);
					} else if (grupo.equals("I80")) {
						grupoI80(campos);
					} else if (grupo.equals("J")) {
						grupoJ(campos);
					} else if (grupo.equals("K")) {
						grupoK(campos);
					} else if (grupo.equals("L")) {
						grupoL(campos);
					} else if (grupo.equals("L01") || grupo.equals("LA")) {
						grupo_L01_LA(grupo, campos);
					} else if (grupo.equals("L105") || grupo.equals("LA07")) {
						grupo_L105_L07(grupo, campos);
					} else if (grupo.equals("LA11")) {
						grupo_LA11(grupo, campos);
					} else if (grupo.equals("LA18")) {
						grupoLA18(campos);
					} else if (grupo.equals("LB")) {
						grupo_LB(campos);
					} else if (grupo.equals("M")) {
						grupoM(campos);
					} else if (grupo.equals("N")) {
						grupoN(campos);
					} else if (grupo.equals("N02")) {
						grupoN02(campos);
					} else if (grupo.equals("N02a")) {
						grupoN02a(campos);
					} else if (grupo.equals("N03")) {
						grupoN03(campos);
					} else if (grupo.equals("N03a")) {
						grupoN03a(campos);
					} else if (grupo.equals("N04")) {
						grupoN04(campos);
					} else if (grupo.equals("N05")) {
						grupoN05(campos);
					} else if (grupo.equals("N06")) {
						grupoN06(campos);
					} else if (grupo.equals("N07")) {
						grupoN07(campos);
					} else if (grupo.equals("N07a")) {
						grupoN07a(campos);
					} else if (grupo.equals("N08")) {
						grupoN08(campos);
					} else if (grupo.equals("N08a")) {
						grupoN08a(campos);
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
					} else if (grupo.equals("O08")) {
						grupoO08(campos);
					} else if (grupo.equals("O10")) {
						grupoO10(campos);
					} else if (grupo.equals("O11")) {
						grupoO11(campos);
					} else if (grupo.equals("P")) {
						grupoP(campos);
					} else if (grupo.equals("Q")) {
						grupoQ(campos);
					} else if (grupo.equals("Q02")) {
						grupoQ02(campos);
					} else if (grupo.equals("Q03")) {
						grupoQ03(campos);
					} else if (grupo.equals("Q04")) {
						grupoQ04(campos);
					} else if (grupo.equals("Q05")) {
						grupoQ05(campos);
					} else if (grupo.equals("Q07")) {
						grupoQ07(campos);
					} else if (grupo.equals("Q10")) {
						grupoQ10(campos);
					} else if (grupo.equals("R")) {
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
						grupoT04(campos);
					} else if (grupo.equals("T02")) {
						grupoT02(campos);
					} else if (grupo.equals("U")) {
						grupoU(campos);
					} else if (grupo.equals("UA")) {
						grupoUA(campos);
					} else if (grupo.equals("W")) {
						grupoW(campos);
					} else if (grupo.equals("W02")) {
						grupoW02(campos);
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
					} else if (grupo.equals("YB")) {
						grupoYB(campos);
					} else if (grupo.equals("Z")) {
						grupoZ(campos);
					} else if (grupo.equals("Z04")) {
						grupoZ04(campos);
					} else if (grupo.equals("Z07")) {
						grupoZ07(campos);
					} else if (grupo.equals("Z10")) {
						grupoZ10(campos);
					} else if (grupo.equals("ZA")) {
						grupoZA(campos);
					} else if (grupo.equals("ZB")) {
						grupoZB(campos);
					} else if (grupo.equals("ZC01") || grupo.equals("ZC")) {
						grupo_ZC01_ZC(grupo, campos);
					} else if (grupo.equals("ZC04")) {
						grupoZC04(campos);
					} else if (grupo.equals("ZC10")) {
						grupoZC10(campos);
					} else if (grupo.equals("ZD")) {
						grupoZD(campos);
					} else if (grupo.equals("ZE")) {
						grupoZE(campos);
					} else if (grupo.equals("OOBJBOL")) {
						grupoOOBJBOL(campos);
					} else if (grupo.equals("OOBJBOL01")) {
						grupoOOBJBOL01(campos);
					}
				}
			} catch (final FalhaArquivoException e) {
				// A FalhaArquivoException already carries a specific message, so it propagates
				// unchanged instead of being wrapped a second time.
				throw e;
			} catch (final Exception e) {
				// Any other exception, such as an index error from a line with too few fields or a
				// NumberFormatException, is reported with i - 1, the zero-based index of the line
				// before the failing one. A failure on the fourth line (i = 3) reports 2, which
				// fits the message's guess that a group expected after that line was not given.
				final int linha = i - 1;
				final String message = String.format("erro proximo a linha %s do arquivo. Provavelmente o grupo que deveria seguir a ela nao foi informado: %s", linha,
						e.getMessage());
				// Logged only at debug level; the caller still gets the original exception as the
				// cause of the new one.
				LOGGER.debug(message, e);
				throw new FalhaArquivoException(message, e);
			}
		}

		// Runs once, after all lines, so billing data from any line of the text counts before cobr
		// is removed.
		tratarAusenciaDosDadosDeCobranca();

		// Serializes the whole envelope, not just inf, so the batch id, version and flags set on
		// envi are part of the output.
		return XmlBeanUtil.xmlText(enviDoc);
	}

	/**
	 * Entry point: each call uses a new instance, so the pag node, the counters and the document
	 * of one conversion are never shared with another call.
	 */
	public static String converter(String txt, long idLote) throws FalhaArquivoException {
		return new ConversorLoteTxtSPV4_00()._converter(txt, idLote);
	}

	/**
	 * Reads the A line. Field 1 is the version, trimmed before the lookup; field 2 is not read;
	 * field 3, when not blank, becomes envi's indSinc. A line A|4.00||1 sets version 4.00 and
	 * indSinc 1.
	 */
	private void grupoA(String[] campos) throws FalhaArquivoException {
		final String estrutura = "A|versao|id?|pk_nItem?";
		// The layout string names each position and marks optional ones with a trailing ?. The
		// last argument is the regular expression for a literal pipe, used to split that layout.
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		envi.setVersao(TVerNFe.Enum.forString(campos[1].trim()));
		if (isNotBlank(campos[3])) {
			envi.setIndSinc(TEnviNFe.IndSinc.Enum.forString(campos[3]));
		}
	}

	/**
	 * Fills a new ide node, plus tpEmis and tpAmb on envi, from the B line. One index i walks the
	 * fields and is raised after every position, whether read or not, so each field stays aligned
	 * with its name in the layout.
	 */
	private void grupoB(String[] campos) throws FalhaArquivoException {

		final String estrutura = "B|cUF|cNF?|natOp|mod?|serie|nNF|dhEmi?|dhSaiEnt?|tpNF?|idDest?|cMunFG|tpImp?|tpEmis?|cDV?|tpAmb?|finNFe|indFinal?|indPres?|procEmi?|verProc?|dhCont?|xJust?|indIntermed?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		// The B line creates ide; handlers that call inf.getIde(), such as grupo_BA02a, need it to
		// exist first.
		final TNFe.InfNFe.Ide ide = inf.addNewIde();
		int i = 1;
		// cUF is trimmed for the lookup, but the raw text goes to validarCampoEnumerado, so its
		// message shows what the line actually held.
		final TCodUfIBGE.Enum enumUf = TCodUfIBGE.Enum.forString(campos[i].trim());
		validarCampoEnumerado(enumUf, TCodUfIBGE.class, campos[i], "B", "cUF");
		ide.setCUF(enumUf);
		i++;
		// cNF is optional; when it is blank, no cNF element is set.
		if (isNotBlank(campos[i])) {
			ide.setCNF(campos[i].trim());
		}
		i++;
		// natOp is copied as given, without trimming.
		ide.setNatOp(campos[i++]);

		if (!isNotBlank(campos[i]) && (!campos[i].equals(MODELO_ME.NFE.getCodigoModelo()) || !campos[i].equals(MODELO_ME.NFCE.getCodigoModelo()))) {
			throw new FalhaArquivoException("Modelo invalido: " + campos[i] + ". Deve ser informado '55' ou '65'");
		}

		// mod is looked up without trimming, unlike cUF.
		final TMod.Enum enumMod = TMod.Enum.forString(campos[i]);
		validarCampoEnumerado(enumMod, TMod.class, campos[i], "B", "mod");
		ide.setMod(enumMod);
		i++;

		ide.setSerie(campos[i++]);
		// Parsing through Integer drops leading zeros and surrounding spaces, so " 000123 "
		// becomes "123". Blank or non-numeric text throws NumberFormatException, which the
		// dispatch loop wraps into a FalhaArquivoException with a line number.
		ide.setNNF(Integer.valueOf(campos[i++].trim()).toString());

		// A dhEmi that is given must be in a format DataFormato recognizes; a blank one is
		// replaced by the current date and time from Data.getDataHoraAtual.
		final String dhEmi = campos[i];
		if (isNotBlank(dhEmi)) {
			validarFormatoDhEmi(dhEmi);
			ide.setDhEmi(dhEmi);
		} else {
			ide.setDhEmi(Data.getDataHoraAtual());
		}
		i++;
		// dhSaiEnt is copied without any format check, unlike dhEmi.
		if (isNotBlank(campos[i])) {
			ide.setDhSaiEnt(campos[i]);
		}
		i++; // DHSAIENT

		// The optional enumerated fields below share one pattern: skip when blank; otherwise trim
		// (idDest is not trimmed), look up, validate with the group and field name, and set.
		if (isNotBlank(campos[i])) {
			final TNFe.InfNFe.Ide.TpNF.Enum enumTpNF = br.com.zenmeren.nfe.TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumTpNF, TNFe.InfNFe.Ide.TpNF.class, campos[i], "B", "tpNF");
			ide.setTpNF(enumTpNF);
		}
		i++; // CAMPO TPNF
		if (isNotBlank(campos[i])) {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IdDest.Enum enumIdDest = br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IdDest.Enum.forString(campos[i]);
			validarCampoEnumerado(enumIdDest, TNFe.InfNFe.Ide.IdDest.class, campos[i], "B", "idDest");
			ide.setIdDest(enumIdDest);
		}
		i++; // CAMPO IDDEST

		// cMunFG is read by position and copied as given.
		ide.setCMunFG(campos[i++]);
		if (isNotBlank(campos[i])) {
			final TNFe.InfNFe.Ide.TpImp.Enum enumTpImp = br.com.zenmeren.nfe.TNFe.InfNFe.Ide.TpImp.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumTpImp, TNFe.InfNFe.Ide.TpImp.class, campos[i], "B", "tpImp");
			ide.setTpImp(enumTpImp);
		}
		i++; // CAMPO_TPIMP
		// tpEmis is set on envi only when it is present and different from 3; a value of 3 leaves
		// envi's tpEmis untouched.
		if (isNotBlank(campos[i]) && isNotBlank(campos[i]) && !campos[i].equals("3")) {
			{
				final TEnviNFe.TpEmis.Enum enumTpEmis = TEnviNFe.TpEmis.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTpEmis, TEnviNFe.TpEmis.class, campos[i], "B", "tpEmis");
				envi.setTpEmis(enumTpEmis);
			}
		}
		i++;
		if (isNotBlank(campos[i])) {
			ide.setCDV(campos[i]); // CAMPO_CDV
		}

		i++;
		// tpAmb goes onto envi, not ide, like tpEmis.
		if (isNotBlank(campos[i])) {
			// ENUM TIPO DE AMBIENTE
			final TAmb.Enum enumTpAmb = TAmb.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumTpAmb, TAmb.class, campos[i], "B", "tpAmb");
			envi.setTpAmb(enumTpAmb); // CAMPO TB_AMB
		}

		i++;
		// finNFe is read unconditionally, so a blank value is looked up as well and handed to
		// validarCampoEnumerado.
		final TFinNFe.Enum enumFinNFe = TFinNFe.Enum.forString(campos[i].trim());
		validarCampoEnumerado(enumFinNFe, TFinNFe.class, campos[i], "B", "finNFe");
		ide.setFinNFe(enumFinNFe);

		i++; // CAMPO_FINNFE
		if (isNotBlank(campos[i])) {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndFinal.Enum enumIndFinal = br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndFinal.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumIndFinal, TNFe.InfNFe.Ide.IndFinal.class, campos[i], "B", "indFinal");
			ide.setIndFinal(enumIndFinal); // CAMPO_INDFINAL
		}
		i++;
		if (isNotBlank(campos[i])) {
			// ENUM TIPO DE PRESENCA
			final br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndPres.Enum enumIndPres = br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndPres.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumIndPres, TNFe.InfNFe.Ide.IndPres.class, campos[i], "B", "indPres");
			ide.setIndPres(enumIndPres); // CAMPO TB_INDPRES
		}
		i++; // CAMPO_INDPRES
		// The procEmi position is stepped over without being read; verProc is the next field.
		i++; // procEmi ignorado
		if (isNotBlank(campos[i])) {
			ide.setVerProc(campos[i]);
		}
		i++;
		if (isNotBlank(campos[i])) {
			ide.setDhCont(campos[i]);
		}
		i++;
		if (isNotBlank(campos[i])) {
			ide.setXJust(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndIntermed.Enum enumInterd = br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndIntermed.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumInterd, TNFe.InfNFe.Ide.IndIntermed.class, campos[i], "B", "indIntermed");
			ide.setIndIntermed(enumInterd);
		}

	}

	/**
	 * When determinarDataFormato yields null, this throws a FalhaArquivoException with message
	 * 5300 from MensagemBuilder, which the dispatch loop passes on unchanged.
	 */
	private void validarFormatoDhEmi(String dhEmi) throws FalhaArquivoException {
		final DataFormato dataFormato = DataFormato.determinarDataFormato(dhEmi);
		if (dataFormato == null) {
			throw new FalhaArquivoException(MensagemBuilder.mensagem(5300));
		}
	}

	/**
	 * Appends the product of the current item. The det at index sizeDet is created on first use;
	 * field positions follow the layout string, from cProd at 1 to cBarraTrib at 25.
	 */
	@Override
	protected void grupoI(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"I|cProd|cEAN?|xProd|NCM|cBenef?|EXTIPI?|CFOP|uCom|qCom|vUnCom|vProd|cEANTrib?|uTrib|qTrib|vUnTrib?|vFrete?|vSeg?|vDesc?|vOutro?|indTot|xPed?|nItemPed?|nFCI?|cBarra?|cBarraTrib?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// getDetArray throws IndexOutOfBoundsException when there is no det at sizeDet yet;
			// that is the signal to append one.
			inf.getDetArray(sizeDet);
		} catch (final IndexOutOfBoundsException e) {
			LOGGER.debug("Adicionando novo Det");
			final TNFe.InfNFe.Det det = inf.addNewDet();
			// nItem is sizeDet as text, so sizeDet 3 gives "3". The addNewProd below reads index
			// sizeDet again, which finds this det only when sizeDet equals the number of dets that
			// existed before it.
			det.setNItem(Integer.valueOf(sizeDet).toString());
		}

		try {
			final TNFe.InfNFe.Det.Prod produto = inf.getDetArray(sizeDet).addNewProd();
			int i = 1;

			produto.setCProd(campos[i++]);

			// isWhitespace is true for an empty or all-space field, which becomes an explicit
			// empty cEAN; any other text is copied as given.
			if (isWhitespace(campos[i])) {
				produto.setCEAN("");
			} else {
				produto.setCEAN(campos[i]);
			}
			i++;

			produto.setXProd(campos[i++]);
			produto.setNCM(campos[i++]);

			if (isNotBlank(campos[i])) {
				produto.setCBenef(campos[i]);
			}
			i++;

			if (isNotBlank(campos[i])) {
				produto.setEXTIPI(campos[i]);
			}
			i++;

			// Of the text fields copied in this method, only CFOP is trimmed.
			produto.setCFOP(campos[i++].trim());
			produto.setUCom(campos[i++]);
			produto.setQCom(campos[i++]);
			produto.setVUnCom(campos[i++]);
			produto.setVProd(campos[i++]);

			// cEANTrib follows the same empty-or-value rule as cEAN.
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

			// indTot is required: it is looked up even when blank.
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndTot.Enum enumIndTot = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndTot.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumIndTot, TNFe.InfNFe.Det.Prod.IndTot.class, campos[i], "I", "indTot");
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
			i++;

			if (isNotBlank(campos[i])) {
				produto.setCBarra(campos[i]);
			}
			i++;

			if (isNotBlank(campos[i])) {
				produto.setCBarraTrib(campos[i]);
			}

		} catch (final RuntimeException e) {
			// Any runtime failure in the block, including an index error from a short line, a
			// missing det or a NullPointerException, is replaced by a fixed message naming group
			// I. The cause is logged but not attached to the new exception.
			LOGGER.error("Erro na conversao do grupo 'I': obrigatoria informacao do grupo 'I'", e);
			throw new FalhaArquivoException("obrigatoria informacao do grupo 'I'");
		}
	}

	/**
	 * Adds CEST, indEscala and CNPJFab to the product of the current item. Every field is
	 * optional, and a blank one leaves its element unset.
	 */
	@Override
	protected void grupoI05c(String grupo, String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|CEST?|indEscala?|CNPJFab?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		int i = 1;
		try {
			// When the current item has no det or no prod, the IndexOutOfBoundsException or
			// NullPointerException raised here is caught below as a RuntimeException.
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod produto = inf.getDetArray(sizeDet).getProd();

			// CEST
			if (isNotBlank(campos[i])) {
				produto.setCEST(campos[i]);
			}
			i++;
			// indEscala is looked up untrimmed.
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndEscala.Enum enumIndscala = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndEscala.Enum.forString(campos[i]);
				validarCampoEnumerado(enumIndscala, TNFe.InfNFe.Det.Prod.IndEscala.class, campos[i], "I05c", "indEscala");
				produto.setIndEscala(enumIndscala);
			}
			i++;

			if (isNotBlank(campos[i])) {
				produto.setCNPJFab(campos[i]);
			}
		} catch (final RuntimeException e) {
			// The message calls the group optional, and the cause goes only to the log.
			LOGGER.error("Erro na conversao do grupo '" + grupo + "': informacao opcional do grupo 'I'", e);
			throw new FalhaArquivoException("informacao opcional  do grupo 'I'");
		}
	}

	/**
	 * Appends one gCred to the current product for each I05g line; all three fields are copied as
	 * given, with no blank check.
	 */
	private void grupoI05g(String[] campos) throws FalhaArquivoException {
		final String estrutura = "I05g|cCredPresumido|pCredPresumido|vCredPresumido|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		int i = 1;
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.GCred gCred = inf.getDetArray(sizeDet).getProd().addNewGCred();
			gCred.setCCredPresumido(campos[i++]);
			gCred.setPCredPresumido(campos[i++]);
			gCred.setVCredPresumido(campos[i]);
		} catch (final RuntimeException e) {
			LOGGER.error("Erro na conversao do grupo 'I05g': informacao opcional do grupo 'I'", e);
			throw new FalhaArquivoException("informacao opcional  do grupo 'I'");
		}
	}

	/**
	 * Appends one rastro for each I80 line. nLote, qLote, dFab and dVal are copied as given, and
	 * cAgreg only when it is not blank.
	 */
	private void grupoI80(String[] campos) throws FalhaArquivoException {
		final String estrutura = "I80|nLote|qLote|dFab|dVal|cAgreg?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		int i = 1;
		try {
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Rastro rastro = inf.getDetArray(sizeDet).getProd().addNewRastro();
			rastro.setNLote(campos[i++]);
			rastro.setQLote(campos[i++]);
			rastro.setDFab(campos[i++]);
			rastro.setDVal(campos[i++]);
			if (isNotBlank(campos[i])) {
				rastro.setCAgreg(campos[i]);
			}
		} catch (final NullPointerException e) {
			// Only a NullPointerException, from getProd returning null, is translated here. An
			// IndexOutOfBoundsException from getDetArray reaches the dispatch loop and is reported
			// there with a line number; the same split holds in the handlers below that catch only
			// NullPointerException.
			LOGGER.error("Erro na conversao do grupo 'I80': obrigatoria informacao do grupo 'I'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'I80': obrigatoria informacao do grupo 'I'");
		}
	}

	/**
	 * Adds the med node to the current product: cProdANVISA and vPMC are copied as given, and
	 * xMotivoIsencao only when it is present.
	 */
	@Override
	protected void grupoK(String[] campos) throws FalhaArquivoException {
		final String estrutura = "K|cProdANVISA|vPMC|xMotivoIsencao?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med med = inf.getDetArray(sizeDet).getProd().addNewMed();
			int i = 1;
			med.setCProdANVISA(campos[i++]);
			med.setVPMC(campos[i++]);
			if (isNotBlank(campos[i])) {
				med.setXMotivoIsencao(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'K': obrigatoria informacao do grupo 'I'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'K': obrigatoria informacao do grupo 'I'");
		}
	}

	/**
	 * Adds comb to the current product from an L01 or LA line; both codes share positions 1 to 10.
	 * UFCons at 9 is required and checked against TUf, while the other optional values are skipped
	 * when blank.
	 */
	@Override
	protected void grupo_L01_LA(String grupo, String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|cProdANP|descANP|pGLP?|pGNn?|pGNi?|vPart?|CODIF?|qTemp?|UFCons|pBio?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb comb = inf.getDetArray(sizeDet).getProd().addNewComb();
			int i = 1;
			comb.setCProdANP(campos[i]);
			i++;
			comb.setDescANP(campos[i]);
			i++;
			if (isNotBlank(campos[i])) {
				comb.setPGLP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				comb.setPGNn(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				comb.setPGNi(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				comb.setVPart(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				comb.setCODIF(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				comb.setQTemp(campos[i]);
			}
			i++;
			{
				// UFCons is trimmed and validated like cUF in B, with grupo passed so that the
				// message names the code actually used.
				final TUf.Enum enumUfCons = TUf.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumUfCons, TUf.class, campos[i], grupo, "UFCons");
				comb.setUFCons(enumUfCons);
				i++;
			}
			if (isNotBlank(campos[i])) {
				comb.setPBio(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'L'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'L'");
		}
	}

	/**
	 * Adds origComb under the comb of the current item, so an L01 or LA line for that item must
	 * come first.
	 */
	private void grupoLA18(String[] campos) throws FalhaArquivoException {
		final String estrutura = "LA18|indImport|cUFOrig|pOrig";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// Reaches infNFe through enviDoc rather than the inf field, as N02a, N03a, N07a and
			// N08a also do.
			final br.com.zenmeren.nfe.TNFe.InfNFe infNFe = enviDoc.getEnviNFe().getNFe().getInfNFe();
			// getComb returns null when no comb exists; the resulting NullPointerException becomes
			// the message that names LA01.
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.OrigComb origComb = infNFe.getDetArray(sizeDet).getProd().getComb().addNewOrigComb();
			int i = 1;

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.OrigComb.IndImport.Enum enumIndImport = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.OrigComb.IndImport.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumIndImport, TNFe.InfNFe.Det.Prod.Comb.OrigComb.IndImport.class, campos[i], "LA18", "indImport");
				origComb.setIndImport(enumIndImport);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TCodUfIBGE.Enum enumTCodUfIbge = br.com.zenmeren.nfe.TCodUfIBGE.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTCodUfIbge, TCodUfIBGE.class, campos[i], "LA18", "ufOrig");
				origComb.setCUFOrig(enumTCodUfIbge);
				i++;
			}
			// pOrig is copied as given.
			origComb.setPOrig(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'LA18': obrigatoria informacao do grupo 'LA01'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'LA18': obrigatoria informacao do grupo 'LA01'");
		}
	}

	/**
	 * Only delegates to the inherited grupoN; the behaviour is the superclass's.
	 */
	@Override
	void grupoN(String[] campos) throws FalhaArquivoException {
		super.grupoN(campos);
	}

	/**
	 * Builds ICMS00 for the current item: orig 1, CST 2, modBC 3, vBC 4, pICMS 5, vICMS 6, pFCP 7,
	 * vFCP 8. For N02|0|00|3|100.00|18.00|18.00||, the three codes go through lookup and
	 * validation, the three values are copied, and both FCP fields stay unset.
	 */
	@Override
	protected void grupoN02(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N02|orig|CST|modBC|vBC|pICMS|vICMS|pFCP?|vFCP?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// getImposto and getICMS must already return nodes, which this method does not create;
			// a null at either step ends in the NullPointerException caught below.
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS00();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N02", "orig");
				icms00.setOrig(enumTOrig);
				i++;
			}

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum enumCstIcms00 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms00, TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.class, campos[i], "N02", "CST");
				icms00.setCST(enumCstIcms00);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum enumModBc = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBc, TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.class, campos[i], "N02", "modBC");
				icms00.setModBC(enumModBc);
				i++;
			}
			// vBC, pICMS and vICMS are copied without a blank check, so blank text reaches the
			// setters as it is.
			icms00.setVBC(campos[i++]);
			icms00.setPICMS(campos[i++]);
			icms00.setVICMS(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms00.setPFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms00.setVFCP(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N02': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N02': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS02: after orig and CST, qBCMono is optional, while adRemICMS and vICMSMono are
	 * copied without a blank check.
	 */
	private void grupoN02a(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N02a|orig|CST|qBCMono?|adRemICMS|vICMSMono";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe infNFe = enviDoc.getEnviNFe().getNFe().getInfNFe();
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS02 icms02 = infNFe.getDetArray(sizeDet).getImposto().getICMS().addNewICMS02();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N02a", "orig");
				icms02.setOrig(enumTOrig);
				i++;
			}

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS02.CST.Enum enumCstIcms02 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS02.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms02, TNFe.InfNFe.Det.Imposto.ICMS.ICMS02.CST.class, campos[i], "N02a", "CST");
				icms02.setCST(enumCstIcms02);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icms02.setQBCMono(campos[i]);
			}
			i++;
			icms02.setAdRemICMS(campos[i++]);
			icms02.setVICMSMono(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N02a': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N02a': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS10, which adds an ST part to the ICMS00 fields. modBCST at 10 is required, pMVAST
	 * and pRedBCST at 11 and 12 are optional, vBCST, pICMSST and vICMSST at 13 to 15 are copied as
	 * given, and the FCP-ST and exemption fields up to motDesICMSST at 20 are optional.
	 */
	@Override
	protected void grupoN03(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N03|orig|CST|modBC|vBC|pICMS|vICMS|vBCFCP?|pFCP?|vFCP?|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|vBCFCPST?|pFCPST?|vFCPST?|vICMSSTDeson?|motDesICMSST?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS10();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N03", "orig");
				icms10.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum enumCstIcms10 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms10, TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.class, campos[i], "N03", "CST");
				icms10.setCST(enumCstIcms10);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum enumModBc = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBc, TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.class, campos[i], "N03", "modBC");
				icms10.setModBC(enumModBc);
				i++;
			}
			icms10.setVBC(campos[i++]);
			icms10.setPICMS(campos[i++]);
			icms10.setVICMS(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms10.setVBCFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setPFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setVFCP(campos[i]);
			}
			i++;
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum enumModBcST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBcST, TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.class, campos[i], "N03", "modBCST");
				icms10.setModBCST(enumModBcST);
			}
			// Unlike the other enum blocks, this one takes the step past modBCST after the block;
			// the index still reaches 11 for pMVAST.
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setPMVAST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setPRedBCST(campos[i]);
			}
			i++;
			icms10.setVBCST(campos[i++]);
			icms10.setPICMSST(campos[i++]);
			icms10.setVICMSST(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms10.setVBCFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setPFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setVFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms10.setVICMSSTDeson(campos[i]);
			}

			i++;
			// motDesICMSST is looked up without trimming.
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.MotDesICMSST.Enum enumMotDesIcmsST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.MotDesICMSST.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumMotDesIcmsST, TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.MotDesICMSST.class, campos[i], "N03", "motDesICMSST");
				icms10.setMotDesICMSST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.MotDesICMSST.Enum.forString(campos[i]));
			}

		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N03': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N03': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS15 from an own part and a retained part. Each has an optional quantity at 3 or 6,
	 * followed by adRem and value fields copied without a blank check; pRedAdRem and motRedAdRem
	 * at 9 and 10 are optional.
	 */
	private void grupoN03a(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N03a|orig|CST|qBCMono?|adRemICMS|vICMSMono|qBCMonoReten?|adRemICMSReten|vICMSMonoReten|pRedAdRem?|motRedAdRem?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe infNFe = enviDoc.getEnviNFe().getNFe().getInfNFe();
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS15 icms15 = infNFe.getDetArray(sizeDet).getImposto().getICMS().addNewICMS15();
			int i = 1;

			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N03a", "orig");
				icms15.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.CST.Enum enumCstIcms15 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms15, TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.CST.class, campos[i], "N03a", "CST");
				icms15.setCST(enumCstIcms15);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icms15.setQBCMono(campos[i]);
			}
			i++;
			icms15.setAdRemICMS(campos[i++]);
			icms15.setVICMSMono(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms15.setQBCMonoReten(campos[i]);
			}
			i++;
			icms15.setAdRemICMSReten(campos[i++]);
			icms15.setVICMSMonoReten(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms15.setPRedAdRem(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.MotRedAdRem.Enum enumMotRedAdRem = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.MotRedAdRem.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumMotRedAdRem, TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.MotRedAdRem.class, campos[i], "N03a", "motRedAdRem");
				icms15.setMotRedAdRem(TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.MotRedAdRem.Enum.forString(campos[i]));
			}
		} catch (NullPointerException | FalhaArquivoException e) {
			// A FalhaArquivoException raised anywhere in the block is caught here too and replaced
			// by the generic message; the original is kept only in the log.
			LOGGER.error("Erro na conversao do grupo 'N03a': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N03a': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS20: like N02, but with pRedBC at 4 before vBC. It adds optional FCP fields at 8
	 * to 10, vICMSDeson at 11, and the enumerated motDesICMS and indDeduzDeson at 12 and 13, which
	 * are looked up untrimmed.
	 */
	@Override
	protected void grupoN04(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N04|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|vBCFCP?|pFCP?|vFCP?|vICMSDeson?|motDesICMS?|indDeduzDeson?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS20();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N04", "orig");
				icms20.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum enumCstIcms20 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms20, TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.class, campos[i], "N04", "CST");
				icms20.setCST(enumCstIcms20);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum enumModBc = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBc, TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.class, campos[i], "N04", "modBC");
				icms20.setModBC(enumModBc);
				i++;
			}
			// pRedBC, vBC, pICMS and vICMS at 4 to 7 are copied without a blank check.
			icms20.setPRedBC(campos[i++]);
			icms20.setVBC(campos[i++]);
			icms20.setPICMS(campos[i++]);
			icms20.setVICMS(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms20.setVBCFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms20.setPFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms20.setVFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms20.setVICMSDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum enumMotDesICMS = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumMotDesICMS, TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.class, campos[i], "N04", "motDesICMS");
				icms20.setMotDesICMS(enumMotDesICMS);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.IndDeduzDeson.Enum enumIndDeduzDeson = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.IndDeduzDeson.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumIndDeduzDeson, TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.IndDeduzDeson.class, campos[i], "N04", "indDeduzDeson");
				icms20.setIndDeduzDeson(enumIndDeduzDeson);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N04': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N04': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS30, which has no own-ICMS base. After orig and CST come modBCST at 3, optional
	 * pMVAST and pRedBCST, then vBCST, pICMSST and vICMSST at 6 to 8, then optional FCP-ST and
	 * exemption fields ending with indDeduzDeson at 14.
	 */
	@Override
	protected void grupoN05(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N05|orig|CST|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|vBCFCPST?|pFCPST?|vFCPST?|vICMSDeson?|motDesICMS?|indDeduzDeson?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS30();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N05", "orig");
				icms30.setOrig(enumTOrig);
				i++;
			}

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum enumCstIcms30 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms30, TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.class, campos[i], "N05", "CST");
				icms30.setCST(enumCstIcms30);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum enumModBCCst = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBCCst, TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.class, campos[i], "N05", "modBCST");
				icms30.setModBCST(enumModBCCst);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icms30.setPMVAST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms30.setPRedBCST(campos[i]);
			}
			i++;
			// vBCST, pICMSST and vICMSST are copied without a blank check.
			icms30.setVBCST(campos[i++]);
			icms30.setPICMSST(campos[i++]);
			icms30.setVICMSST(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms30.setVBCFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms30.setPFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms30.setVFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms30.setVICMSDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum enumModDesICMS = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumModDesICMS, TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.class, campos[i], "N05", "motDesICMS");
				icms30.setMotDesICMS(enumModDesICMS);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.IndDeduzDeson.Enum enumIndDeduzDeson = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.IndDeduzDeson.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumIndDeduzDeson, TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.IndDeduzDeson.class, campos[i], "N05", "indDeduzDeson");
				icms30.setIndDeduzDeson(enumIndDeduzDeson);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N05': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N05': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS51. Every field after CST is optional and set only when not blank, so a line with
	 * orig, CST and fifteen empty positions yields a node holding only orig and CST.
	 */
	@Override
	protected void grupoN07(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N07|orig|CST|modBC?|pRedBC?|vBC?|pICMS?|vICMSOp?|pDif?|vICMSDif?|vICMS?|vBCFCP?|pFCP?|vFCP?|pFCPDif?|vFCPDif?|vFCPEfet?|cBenefRBC?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS51();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N07", "orig");
				icms51.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum enumCstIcms51 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms51, TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.CST.class, campos[i], "N07", "CST");
				icms51.setCST(enumCstIcms51);
				i++;
			}
			// modBC is optional here, unlike in N02 to N05; when present it is trimmed and
			// validated.
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum enumModBc = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBc, TNFe.InfNFe.Det.Imposto.ICMS.ICMS51.ModBC.class, campos[i], "N07", "modBC");
				icms51.setModBC(enumModBc);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setPRedBC(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVBC(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setPICMS(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVICMSOp(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setPDif(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVICMSDif(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVICMS(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVBCFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setPFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setPFCPDif(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVFCPDif(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setVFCPEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms51.setCBenefRBC(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N07': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N07': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS53; all fields after CST are optional and set only when not blank.
	 */
	private void grupoN07a(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N07a|orig|CST|qBCMono?|adRemICMS?|vICMSMonoOp?|pDif?|vICMSMonoDif?|vICMSMono?|qBCMonoDif?|adRemICMSDif?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe infNFe = enviDoc.getEnviNFe().getNFe().getInfNFe();
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS53 icms53 = infNFe.getDetArray(sizeDet).getImposto().getICMS().addNewICMS53();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N07a", "orig");
				icms53.setOrig(enumTOrig);
				i++;
			}

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS53.CST.Enum enumCstIcms53 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS53.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms53, TNFe.InfNFe.Det.Imposto.ICMS.ICMS53.CST.class, campos[i], "N07a", "CST");
				icms53.setCST(enumCstIcms53);
				i++;
			}
			// The length guard lets a line that stops right after CST leave qBCMono unset instead
			// of failing with an index error; the same guard repeats on most fields below.
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setQBCMono(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setAdRemICMS(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setVICMSMonoOp(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setPDif(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms53.setVICMSMonoDif(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setVICMSMono(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setQBCMonoDif(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icms53.setAdRemICMSDif(campos[i]);
			}
		} catch (NullPointerException | FalhaArquivoException e) {
			LOGGER.error("Erro na conversao do grupo 'N07a': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N07a': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS60 with retained-ST and effective-value fields, all optional after orig and CST;
	 * positions run from vBCSTRet at 3 to vICMSSubstituto at 13.
	 */
	@Override
	protected void grupoN08(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N08|orig|CST|vBCSTRet?|pST?|vICMSSTRet?|vBCFCPSTRet?|pFCPSTRet?|vFCPSTRet?|pRedBCEfet?|vBCEfet?|pICMSEfet?|vICMSEfet?|vICMSSubstituto?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS60();
			// Starting at 0 and stepping once skips the group code, the same as starting at 1.
			int i = 0;
			i++;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N08", "orig");
				icms60.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum enumCstIcms60 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms60, TNFe.InfNFe.Det.Imposto.ICMS.ICMS60.CST.class, campos[i], "N08", "CST");
				icms60.setCST(enumCstIcms60);
				i++;
			}

			if (isNotBlank(campos[i])) {
				icms60.setVBCSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setVICMSSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setVBCFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setPFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setVFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setPRedBCEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setVBCEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setPICMSEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setVICMSEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms60.setVICMSSubstituto(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N08': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N08': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS61: qBCMonoRet is optional, while adRemICMSRet and vICMSMonoRet are copied
	 * without a blank check.
	 */
	private void grupoN08a(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N08a|orig|CST|qBCMonoRet?|adRemICMSRet|vICMSMonoRet";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe infNFe = enviDoc.getEnviNFe().getNFe().getInfNFe();
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS61 icms61 = infNFe.getDetArray(sizeDet).getImposto().getICMS().addNewICMS61();
			int i = 0;
			i++;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N08a", "orig");
				icms61.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS61.CST.Enum enumCstIcms61 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS61.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms61, TNFe.InfNFe.Det.Imposto.ICMS.ICMS61.CST.class, campos[i], "N08a", "CST");
				icms61.setCST(enumCstIcms61);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icms61.setQBCMonoRet(campos[i]);
			}
			i++;
			icms61.setAdRemICMSRet(campos[i++]);
			icms61.setVICMSMonoRet(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N08a': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N08a': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS70. In the own-ICMS part, which ends with vFCP at 10, modBC, pRedBC, vBC, pICMS
	 * and vICMS are copied unconditionally; modBCST at 11 is required; everything from pMVAST at
	 * 12 to indDeduzDeson at 24 is optional.
	 */
	@Override
	protected void grupoN09(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N09|orig|CST|modBC|pRedBC|vBC|pICMS|vICMS|vBCFCP?|pFCP?|vFCP?|modBCST|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|vBCFCPST?|pFCPST?|vFCPST?|vICMSDeson?|motDesICMS?|vICMSSTDeson?|motDesICMSST?|indDeduzDeson?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS70();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N09", "orig");
				icms70.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum enumCstIcms70 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms70, TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.CST.class, campos[i], "N09", "CST");
				icms70.setCST(enumCstIcms70);
				i++;
			}

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum enumModBc = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBc, TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBC.class, campos[i], "N09", "modBC");
				icms70.setModBC(enumModBc);
				i++;
			}
			// pRedBC comes before vBC here, matching the layout string.
			icms70.setPRedBC(campos[i++]);
			icms70.setVBC(campos[i++]);
			icms70.setPICMS(campos[i++]);
			icms70.setVICMS(campos[i++]);
			if (isNotBlank(campos[i])) {
				icms70.setVBCFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setPFCP(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setVFCP(campos[i]);
			}
			i++;
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum enumModBcST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBcST, TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.ModBCST.class, campos[i], "N09", "modBCST");
				icms70.setModBCST(enumModBcST);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icms70.setPMVAST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setPRedBCST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setVBCST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setPICMSST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setVICMSST(campos[i]);
			}
			i++;

			if (isNotBlank(campos[i])) {
				icms70.setVBCFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setPFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setVFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setVICMSDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum enumModDesICMS = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumModDesICMS, TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMS.class, campos[i], "N09", "motDesICMS");
				icms70.setMotDesICMS(enumModDesICMS);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms70.setVICMSSTDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMSST.Enum enumMotDesIcmsST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMSST.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumMotDesIcmsST, TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMSST.class, campos[i], "N09", "motDesICMSST");
				icms70.setMotDesICMSST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.MotDesICMSST.Enum.forString(campos[i]));
			}
			i++;
			if (isNotBlank(campos[i])) {
				final TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.IndDeduzDeson.Enum enumIndDeduzDeson = TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.IndDeduzDeson.Enum.forString(campos[i]);
				validarCampoEnumerado(enumIndDeduzDeson, TNFe.InfNFe.Det.Imposto.ICMS.ICMS70.IndDeduzDeson.class, campos[i], "N09", "indDeduzDeson");
				icms70.setIndDeduzDeson(enumIndDeduzDeson);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N09': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N09': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMS90, where the own-ICMS part and the ST part are each all-or-nothing: a blank
	 * modBC skips the first block and a blank modBCST skips the second. The exemption fields from
	 * 20 to 24 are read either way.
	 */
	@Override
	protected void grupoN10(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N10|orig|CST|modBC?|vBC?|pRedBC?|pICMS?|vICMS?|vBCFCP?|pFCP?|vFCP?|modBCST?|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|vBCFCPST?|pFCPST?|vFCPST?|vICMSDeson?|motDesICMS?|vICMSSTDeson?|motDesICMSST?|indDeduzDeson?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMS90();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10", "orig");
				icms90.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum enumCstIcms90 = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcms90, TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.CST.class, campos[i], "N10", "CST");
				icms90.setCST(enumCstIcms90);
				i++;
			}
			// Once modBC is present, vBC, pICMS and vICMS are copied without a blank check, so
			// they act as required inside this block.
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum enumModBc = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBc, TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBC.class, campos[i], "N10", "modBC");
				icms90.setModBC(enumModBc);
				i++;
				icms90.setVBC(campos[i++]);
				if (isNotBlank(campos[i])) {
					icms90.setPRedBC(campos[i]);
				}
				i++;
				icms90.setPICMS(campos[i++]);
				icms90.setVICMS(campos[i++]);
				if (isNotBlank(campos[i])) {
					icms90.setVBCFCP(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setPFCP(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setVFCP(campos[i]);
				}
				i++;
			} else {
				// Skips the eight positions the block would read, modBC at 3 through vFCP at 10.
				// The block itself ends at 3 + 8 = 11 after eight single steps, so i lands on
				// modBCST at 11 either way.
				i += 8;
			}
			// Same rule for the ST part: when modBCST is present, vBCST, pICMSST and vICMSST are
			// copied without a blank check.
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum enumModBcST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBcST, TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.ModBCST.class, campos[i], "N10", "modBCST");
				icms90.setModBCST(enumModBcST);
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setPMVAST(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setPRedBCST(campos[i]);
				}
				i++;
				icms90.setVBCST(campos[i++]);
				icms90.setPICMSST(campos[i++]);
				icms90.setVICMSST(campos[i]);
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setVBCFCPST(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setPFCPST(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icms90.setVFCPST(campos[i]);
				}
				i++;
			} else {
				// Skips the nine positions from modBCST at 11 through vFCPST at 19, so i reaches
				// vICMSDeson at 20, as the read branch does.
				i += 9;
			}
			if (isNotBlank(campos[i])) {
				icms90.setVICMSDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum enumModDesICMS = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumModDesICMS, TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMS.class, campos[i], "N10", "motDesICMS");
				icms90.setMotDesICMS(enumModDesICMS);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icms90.setVICMSSTDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMSST.Enum enumMotDesIcmsST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMSST.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumMotDesIcmsST, TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMSST.class, campos[i], "N10", "motDesICMSST");
				icms90.setMotDesICMSST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.MotDesICMSST.Enum.forString(campos[i]));
			}
			i++;
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.IndDeduzDeson.Enum enumIndDeduzDeson = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90.IndDeduzDeson.Enum
						.forString(campos[i]);
				validarCampoEnumerado(enumIndDeduzDeson, TNFe.InfNFe.Det.Imposto.ICMS.ICMS40.IndDeduzDeson.class, campos[i], "N10", "indDeduzDeson");
				icms90.setIndDeduzDeson(enumIndDeduzDeson);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMSSN201 with CSOSN instead of CST. A required ST part runs from modBCST at 3 to
	 * vICMSST at 8, with pMVAST and pRedBCST optional, followed by optional FCP-ST fields at 9 to
	 * 11.
	 */
	@Override
	protected void grupoN10e(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N10e|orig|CSOSN|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|vBCFCPST?|pFCPST?|vFCPST?|pCredSN|vCredICMSSN";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201 icmsSN201 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN201();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10e", "orig");
				icmsSN201.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum enumCsosn = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.CSOSN.class, campos[i], "N10e", "CSOSN");
				icmsSN201.setCSOSN(enumCsosn);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum enumModBCST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201.ModBCST.class, campos[i], "N10e", "modBCST");
				icmsSN201.setModBCST(enumModBCST);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icmsSN201.setPMVAST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSN201.setPRedBCST(campos[i]);
			}
			i++;
			icmsSN201.setVBCST(campos[i++]);
			icmsSN201.setPICMSST(campos[i++]);
			icmsSN201.setVICMSST(campos[i++]);
			if (isNotBlank(campos[i])) {
				icmsSN201.setVBCFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSN201.setPFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSN201.setVFCPST(campos[i]);
			}
			i++;
			// The credit pair pCredSN and vCredICMSSN at 12 and 13 closes the line; both are
			// copied as given.
			icmsSN201.setPCredSN(campos[i++]);
			icmsSN201.setVCredICMSSN(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10e': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10e': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMSSN202 with the same ST layout as N10e, ending with vFCPST at 11 and without the
	 * credit fields.
	 */
	@Override
	protected void grupoN10f(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N10f|orig|CSOSN|modBCST|pMVAST?|pRedBCST?|vBCST|pICMSST|vICMSST|vBCFCPST?|pFCPST?|vFCPST?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202 icmsSN202 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN202();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10f", "orig");
				icmsSN202.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum enumCsosn = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.CSOSN.class, campos[i], "N10f", "CSOSN");
				icmsSN202.setCSOSN(enumCsosn);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum enumModBCST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202.ModBCST.class, campos[i], "N10f", "modBCST");
				icmsSN202.setModBCST(enumModBCST);
				i++;
			}
			if (isNotBlank(campos[i])) {
				icmsSN202.setPMVAST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSN202.setPRedBCST(campos[i]);
			}
			i++;
			icmsSN202.setVBCST(campos[i++]);
			icmsSN202.setPICMSST(campos[i++]);
			icmsSN202.setVICMSST(campos[i++]);
			if (isNotBlank(campos[i])) {
				icmsSN202.setVBCFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSN202.setPFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSN202.setVFCPST(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10f': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10f': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMSSN500 from the same optional retained and effective fields, in the same order,
	 * that N08 uses for ICMS60, but with CSOSN at 2.
	 */
	@Override
	protected void grupoN10g(String[] campos) throws FalhaArquivoException { // ICMSSN500
		final String estrutura =
				"N10g|orig|CSOSN|vBCSTRet?|pST?|vICMSSTRet?|vBCFCPSTRet?|pFCPSTRet?|vFCPSTRet?|pRedBCEfet?|vBCEfet?|pICMSEfet?|vICMSEfet?|vICMSSubstituto?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 icmsSB500 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN500();
			int i = 0;
			i++;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10g", "orig");
				icmsSB500.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum enumCsosn = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500.CSOSN.class, campos[i], "N10g", "CSOSN");
				icmsSB500.setCSOSN(enumCsosn);
				i++;
			}

			if (isNotBlank(campos[i])) {
				icmsSB500.setVBCSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setVICMSSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setVBCFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setPFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setVFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setPRedBCEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setVBCEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setPICMSEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setVICMSEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsSB500.setVICMSSubstituto(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10g': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10g': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Builds ICMSSN900 from three optional parts: own ICMS from modBC at 3, ST from modBCST at 8,
	 * and credit from pCredSN at 17. Each part is read only when its first field is not blank.
	 */
	@Override
	protected void grupoN10h(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"N10h|orig|CSOSN|modBC?|vBC?|pRedBC?|pICMS?|vICMS?|modBCST?|pMVAST?|pRedBCST?|vBCST?|pICMSST?|vICMSST?|vBCFCPST?|pFCPST?|vFCPST?|pCredSN?|vCredICMSSN?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 icmsSN900 = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSSN900();
			int i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10h", "orig");
				icmsSN900.setOrig(enumTOrig);
				i++;
			}
			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum enumCsosn = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCsosn, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.CSOSN.class, campos[i], "N10h", "CSOSN");
				icmsSN900.setCSOSN(enumCsosn);
				i++;
			}
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum enumModBC = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBC, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBC.class, campos[i], "N10h", "modBC");
				icmsSN900.setModBC(enumModBC);
				i++;
				icmsSN900.setVBC(campos[i++]);
				if (isNotBlank(campos[i])) {
					icmsSN900.setPRedBC(campos[i]);
				}
				i++;
				icmsSN900.setPICMS(campos[i++]);
				icmsSN900.setVICMS(campos[i++]);
			} else {
				// Skips modBC, vBC, pRedBC, pICMS and vICMS, so i is 8 whether the block ran (3 +
				// 5 reads) or not.
				i += 5;
			}
			if (isNotBlank(campos[i])) {
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum enumModBCST = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumModBCST, TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900.ModBCST.class, campos[i], "N10h", "modBCST");
				icmsSN900.setModBCST(enumModBCST);
				i++;
				if (isNotBlank(campos[i])) {
					icmsSN900.setPMVAST(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icmsSN900.setPRedBCST(campos[i]);
				}
				i++;
				icmsSN900.setVBCST(campos[i++]);
				icmsSN900.setPICMSST(campos[i++]);
				icmsSN900.setVICMSST(campos[i++]);
				if (isNotBlank(campos[i])) {
					icmsSN900.setVBCFCPST(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icmsSN900.setPFCPST(campos[i]);
				}
				i++;
				if (isNotBlank(campos[i])) {
					icmsSN900.setVFCPST(campos[i]);
				}
				i++;
			} else {
				// Skips the nine ST positions, 8 to 16, so i reaches pCredSN at 17.
				i += 9;
			}
			// pCredSN decides for both credit fields: when it is present, vCredICMSSN is copied as
			// given; when it is blank, vCredICMSSN is ignored even if filled.
			if (isNotBlank(campos[i])) {
				icmsSN900.setPCredSN(campos[i++]);
				icmsSN900.setVCredICMSSN(campos[i]);
			}

		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10h': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10h': obrigatoria informacao do grupo 'N'");
		}
	}

	/**
	 * Adds IPI to the current item's imposto: CNPJProd, cSelo and qSelo are optional, and cEnq at
	 * 4 is copied as given.
	 */
	@Override
	void grupoO(String[] campos) throws FalhaArquivoException {
		final String estrutura = "O|CNPJProd?|cSelo?|qSelo?|cEnq|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// getImposto returns null when the item has no imposto node, and the resulting
			// NullPointerException is reported with the message that names group M.
			final TIpi ipi = inf.getDetArray(sizeDet).getImposto().addNewIPI();
			int i = 1;
			if (isNotBlank(campos[i])) {
				ipi.setCNPJProd(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				ipi.setCSelo(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				ipi.setQSelo(campos[i]);
			}
			i++;
			ipi.setCEnq(campos[i]);
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'O': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'O': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * Delegates unchanged to the superclass.
	 */
	@Override
	protected String _converter(String txtCompleto, long idLote) throws FalhaArquivoException {
		return super._converter(txtCompleto, idLote);
	}

	/**
	 * Only delegates to the inherited grupoY.
	 */
	@Override
	void grupoY(String[] campos) throws FalhaArquivoException {
		super.grupoY(campos);
	}

	/**
	 * Adds ICMSUFDest to the current item. There is no catch here, so a missing imposto or a short
	 * line fails through the dispatch loop and is reported with a line number.
	 */
	@Override
	protected void grupoNA(String[] campos) throws FalhaArquivoException {
		final String estrutura = "NA|vBCUFDest|vBCFCPUFDest?|pFCPUFDest?|pICMSUFDest|pICMSInter|pICMSInterPart|vFCPUFDest?|vICMSUFDest?|vICMSFRemet";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");

		final TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUFDest = inf.getDetArray(sizeDet).getImposto().addNewICMSUFDest();
		int i = 0;
		i++;

		icmsUFDest.setVBCUFDest(campos[i]);
		i++;

		if (isNotBlank(campos[i])) {
			icmsUFDest.setVBCFCPUFDest(campos[i]);
		}
		i++;

		if (isNotBlank(campos[i])) {
			icmsUFDest.setPFCPUFDest(campos[i]);
		}
		i++;

		icmsUFDest.setPICMSUFDest(campos[i]);
		i++;

		// pICMSInter is the only enumerated field here; it is looked up untrimmed and validated,
		// while the rest are copied as given.
		final TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum pICMSInterEnum = TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(campos[i]);
		validarCampoEnumerado(pICMSInterEnum, TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.class, campos[i], "NA", "pICMSInter");
		icmsUFDest.setPICMSInter(pICMSInterEnum);
		i++;

		icmsUFDest.setPICMSInterPart(campos[i]);
		i++;

		if (isNotBlank(campos[i])) {
			icmsUFDest.setVFCPUFDest(campos[i]);
		}
		i++;

		icmsUFDest.setVICMSUFDest(campos[i]);
		i++;

		icmsUFDest.setVICMSUFRemet(campos[i]);
	}

	/**
	 * Adds ICMSTot under total from a W02 line. Positions 1 to 23 run from vBC to vTotTrib, and 24
	 * to 29 hold the six qBCMono and vICMSMono totals, which may be left off the end of the line.
	 */
	@Override
	protected void grupoW02(String[] campos) throws FalhaArquivoException {
		final String estrutura =
				"W02|vBC|vICMS|vICMSDeson?|vFCPUFDest?|vICMSUFDest?|vICMSUFRemet?|vFCP?|vBCST|vST|vFCPST?|vFCPSTRet?|vProd|vFrete|vSeg?|vDesc|vII|vIPI|vIPIDevol?|vPIS|vCOFINS|vOutro|vNF|vTotTrib?|"
				+ "qBCMono?|vICMSMono?|qBCMonoReten?|vICMSMonoReten?|qBCMonoRet?|vICMSMonoRet?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// getTotal returns null until a total node exists, which this method does not create;
			// the NullPointerException then gets the message that names group W.
			final br.com.zenmeren.nfe.TNFe.InfNFe.Total.ICMSTot icmsTot = inf.getTotal().addNewICMSTot();
			int i = 1;
			icmsTot.setVBC(campos[i++]);
			icmsTot.setVICMS(campos[i++]);
			if (isNotBlank(campos[i])) {
				icmsTot.setVICMSDeson(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsTot.setVFCPUFDest(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsTot.setVICMSUFDest(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsTot.setVICMSUFRemet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsTot.setVFCP(campos[i]);
			}
			i++;
			icmsTot.setVBCST(campos[i++]);
			icmsTot.setVST(campos[i++]);
			if (isNotBlank(campos[i])) {
				icmsTot.setVFCPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsTot.setVFCPSTRet(campos[i]);
			}
			i++;
			icmsTot.setVProd(campos[i++]);
			icmsTot.setVFrete(campos[i++]);
			// A blank vSeg is written as 0.00 rather than left out, so the written total carries
			// vSeg even when the line leaves it blank.
			if (isNotBlank(campos[i])) {
				icmsTot.setVSeg(campos[i]);
			} else {
				icmsTot.setVSeg("0.00");
			}
			i++;
			icmsTot.setVDesc(campos[i++]);
			icmsTot.setVII(campos[i++]);
			icmsTot.setVIPI(campos[i++]);
			if (isNotBlank(campos[i])) {
				icmsTot.setVIPIDevol(campos[i]);
			}
			i++;
			icmsTot.setVPIS(campos[i++]);
			icmsTot.setVCOFINS(campos[i++]);
			icmsTot.setVOutro(campos[i++]);
			icmsTot.setVNF(campos[i++]);
			if (isNotBlank(campos[i])) {
				icmsTot.setVTotTrib(campos[i]);
			}
			// From qBCMono at 24 on, each field checks the line length first, so a W02 line of
			// exactly 24 entries, ending at vTotTrib, leaves all six unset without an index error.
			i++;
			/* Monofásica */
			if (campos.length > i && isNotBlank(campos[i])) {
				icmsTot.setQBCMono(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icmsTot.setVICMSMono(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icmsTot.setQBCMonoReten(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icmsTot.setVICMSMonoReten(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icmsTot.setQBCMonoRet(campos[i]);
			}
			i++;
			if (campos.length > i && isNotBlank(campos[i])) {
				icmsTot.setVICMSMonoRet(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'W02': obrigatoria informacao do grupo 'W'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'W02': obrigatoria informacao do grupo 'W'");
		}
	}

	/**
	 * Sets vTroco on the pag node the instance created when it was built, so a YA line needs no
	 * earlier group; a blank value leaves vTroco unset.
	 */
	@Override
	protected void grupoYA(String[] campos) throws FalhaArquivoException {
		final String estrutura = "YA|vTroco?";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		final int i = 1;
		if (isNotBlank(campos[i])) {
			pag.setVTroco(campos[1]);
		}
	}

	/**
	 * Appends one detPag to the shared pag node for each YB line. Positions: tPag 1, xPag 2, vPag
	 * 3, indPag 4, card fields 5 to 10, dPag 11, CNPJPag 12, UFPag 13.
	 */
	private void grupoYB(String[] campos) throws FalhaArquivoException {
		final String estrutura = "YB|tPag|xPag?|vPag?|indPag?|tpIntegra?|CNPJ?|tBand?|cAut?|CNPJReceb?|idTermPag?|dPag?|CNPJPag?|UFPag?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		int i = 0;
		// The detPag is appended before tPag is checked.
		final TNFe.InfNFe.Pag.DetPag detPag = pag.addNewDetPag();
		i++;
		// tPag is required and looked up untrimmed.
		final TNFe.InfNFe.Pag.DetPag.TPag.Enum enumTpag = br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString(campos[i]);
		validarCampoEnumerado(enumTpag, TNFe.InfNFe.Pag.DetPag.TPag.class, campos[i], "YB", "tPag");
		detPag.setTPag(enumTpag);
		i++;
		if (isNotBlank(campos[i])) {
			detPag.setXPag(campos[i]);
		}
		i++;
		// A blank vPag is written as 0.00, so every detPag carries a value.
		if (isNotBlank(campos[i])) {
			detPag.setVPag(campos[i]);
		} else {
			detPag.setVPag("0.00");
		}
		i++;
		if (isNotBlank(campos[i])) {
			// indPag is looked up but not passed through validarCampoEnumerado.
			final TNFe.InfNFe.Pag.DetPag.IndPag.Enum indPag = TNFe.InfNFe.Pag.DetPag.IndPag.Enum.forString(campos[i]);
			detPag.setIndPag(indPag);
		}
		i++;
		// A non-blank tpIntegra creates the card node and reads CNPJ, tBand, cAut, CNPJReceb and
		// idTermPag. A blank one means no card node at all, even if later card positions hold
		// text.
		if (isNotBlank(campos[i])) {
			final TNFe.InfNFe.Pag.DetPag.Card card = detPag.addNewCard();
			final TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.Enum enumTpIntegra = TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.Enum.forString(campos[i]);
			validarCampoEnumerado(enumTpIntegra, TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.class, campos[i], "YB", "tpIntegra");
			card.setTpIntegra(enumTpIntegra);
			i++;
			if (isNotBlank(campos[i])) {
				card.setCNPJ(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				final TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum enumTBand = TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum.forString(campos[i]);
				validarCampoEnumerado(enumTBand, TNFe.InfNFe.Pag.DetPag.Card.TBand.class, campos[i], "YB", "tBand");
				card.setTBand(enumTBand);
			}
			i++;
			if (isNotBlank(campos[i])) {
				card.setCAut(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				card.setCNPJReceb(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				card.setIdTermPag(campos[i]);
			}
		} else {
			// Trace: the card branch leaves i at 10 (idTermPag), and the skip gives 5 + 5 = 10 as
			// well, so the shared step below moves to dPag at 11 either way.
			i += QUANT_CAMPOS_GRUPO_CARD;
		}
		i++;
		if (isNotBlank(campos[i])) {
			detPag.setDPag(campos[i]);
		}
		i++;
		if (isNotBlank(campos[i])) {
			detPag.setCNPJPag(campos[i]);
		}
		i++;
		if (isNotBlank(campos[i])) {
			// UFPag is trimmed and checked against TUfEmi, not TUf as the F and G addresses are.
			final TUfEmi.Enum enumUFPag = TUfEmi.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumUFPag, TUfEmi.class, campos[i], "YB", "UFPag");
			detPag.setUFPag(enumUFPag);
		}
	}

	/**
	 * Removes cobr after all lines when possuiDadosDeCobranca is false, so a cobr node with no
	 * billing data behind it does not reach the output.
	 */
	private void tratarAusenciaDosDadosDeCobranca() {
		if (!possuiDadosDeCobranca && inf.isSetCobr()) {
			inf.unsetCobr();
		}
	}

	/**
	 * Fills the retirada address. Field 1 decides the layout: fourteen digits or a blank mean it
	 * holds the CNPJ and the address starts at 2; anything else means there is no CNPJ position
	 * and the address starts at 1.
	 */
	@Override
	void grupoF(String[] campos) throws FalhaArquivoException {
		// The retirada node is appended before the layout is checked.
		final TLocal tLocal = inf.addNewRetirada();
		int i = 1;
		// F|11111111111111|Rua A|... takes the CNPJ layout, and F|Rua A|10|... takes the shorter
		// one. An eleven-digit number also falls into the shorter layout and is read as xLgr.
		if (!campos[i].matches("[0-9]{14}") && !isBlank(campos[i])) {
			final String estrutura = "F|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|xNome?|CEP?|cPais?|xPais?|fone?|email?|IE?|";
			getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		} else {
			final String estrutura = "F|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|xNome?|CEP?|cPais?|xPais?|fone?|email?|IE?|";
			getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
			// A blank first field is consumed as an absent CNPJ and stepped over, not read as
			// xLgr.
			if (isNotBlank(campos[i])) {
				tLocal.setCNPJ(campos[i]);
			}
			i++;
		}
		// i is 1 or 2 here, pointing at xLgr in whichever layout matched.
		setDadosEntregaRetirada(campos, tLocal, i, "F");
	}

	/**
	 * Shared by F and G: copies the address starting at index i onto tLocal, trimming every text
	 * field except nro; grupo only labels the UF validation message.
	 */
	private void setDadosEntregaRetirada(String[] campos, TLocal tLocal, int i, String grupo) throws FalhaArquivoException {
		// xLgr, nro, xBairro, cMun and xMun are copied without a blank check; xCpl and the fields
		// after UF are copied only when not blank.
		tLocal.setXLgr(campos[i++].trim());
		tLocal.setNro(campos[i++]);
		if (isNotBlank(campos[i])) {
			tLocal.setXCpl(campos[i].trim());
		}
		i++;
		tLocal.setXBairro(campos[i++].trim());
		tLocal.setCMun(campos[i++].trim());
		tLocal.setXMun(campos[i++].trim());
		{
			// UF is required and validated against TUf.
			final TUf.Enum enumUf = TUf.Enum.forString(campos[i].trim());
			validarCampoEnumerado(enumUf, TUf.class, campos[i], grupo, "UF");
			tLocal.setUF(enumUf);
			i++;
		}
		if (isNotBlank(campos[i])) {
			tLocal.setXNome(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			tLocal.setCEP(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			tLocal.setCPais(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			tLocal.setXPais(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			tLocal.setFone(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			tLocal.setEmail(campos[i].trim());
		}
		i++;
		if (isNotBlank(campos[i])) {
			tLocal.setIE(campos[i].trim());
		}
		i++;
	}

	/**
	 * Same as grupoF, but for the entrega node, with G in the layout and messages.
	 */
	@Override
	void grupoG(String[] campos) throws FalhaArquivoException {
		final TLocal tLocal = inf.addNewEntrega();
		int i = 1;
		// Same fourteen-digit test as in grupoF.
		if (!campos[i].matches("[0-9]{14}") && !isBlank(campos[i])) {
			final String estrutura = "G|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|xNome?|CEP?|cPais?|xPais?|fone?|email?|IE?|";
			getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		} else {
			final String estrutura = "G|CNPJ?|xLgr|nro|xCpl?|xBairro|cMun|xMun|UF|xNome?|CEP?|cPais?|xPais?|fone?|email?|IE?|";
			getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
			if (isNotBlank(campos[i])) {
				tLocal.setCNPJ(campos[i]);
			}
			i++;
		}
		setDadosEntregaRetirada(campos, tLocal, i, "G");
	}

	/**
	 * Builds ICMSST: after orig and CST, vBCSTRet, vICMSSTRet, vBCSTDest and vICMSSTDest at 3 to 6
	 * are copied as given, and the nine fields from pST at 7 to vICMSEfet at 15 are optional.
	 */
	@Override
	void grupoN10b(String[] campos) throws FalhaArquivoException {
		final String estrutura = "N10b|orig|CST|vBCSTRet|vICMSSTRet|vBCSTDest|vICMSSTDest|pST?|vICMSSubstituto?|vBCFCPSTRet?|pFCPSTRet?|vFCPSTRet?|pRedBCEfet?|vBCEfet?|pICMSEfet?|vICMSEfet?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		int i;
		try {
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST icmsST = inf.getDetArray(sizeDet).getImposto().getICMS().addNewICMSST();
			i = 1;
			{
				final br.com.zenmeren.nfe.Torig.Enum enumTOrig = br.com.zenmeren.nfe.Torig.Enum.forString(campos[i].trim());
				validarCampoEnumerado(enumTOrig, Torig.class, campos[i], "N10b", "orig");
				icmsST.setOrig(enumTOrig);
				i++;
			}

			{
				final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum enumCstIcmsPart = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.Enum
						.forString(campos[i].trim());
				validarCampoEnumerado(enumCstIcmsPart, TNFe.InfNFe.Det.Imposto.ICMS.ICMSST.CST.class, campos[i], "N10b", "CST");
				icmsST.setCST(enumCstIcmsPart);
				i++;
			}

			// The four retained and destination values are copied without a blank check.
			icmsST.setVBCSTRet(campos[i++]); //  vBCSTRet
			icmsST.setVICMSSTRet(campos[i++]); //  vICMSSTRet
			icmsST.setVBCSTDest(campos[i++]);//  vBCSTDest
			icmsST.setVICMSSTDest(campos[i++]);//  vICMSSTDest

			// OPCIONAIS
			if (isNotBlank(campos[i])) {
				icmsST.setPST(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setVICMSSubstituto(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setVBCFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setPFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setVFCPSTRet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setPRedBCEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setVBCEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setPICMSEfet(campos[i]);
			}
			i++;
			if (isNotBlank(campos[i])) {
				icmsST.setVICMSEfet(campos[i]);
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'N10b': obrigatoria informacao do grupo 'N'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'N10b': obrigatoria informacao do grupo 'N'");
		}
		i++;
	}

	/**
	 * Adds infRespTec from a ZE line; CNPJ, XCONTATO, EMAIL and FONE at 1 to 4 are copied
	 * untrimmed and without a blank check.
	 */
	void grupoZE(String[] campos) throws FalhaArquivoException {
		final String estrutura = "ZE|CNPJ|XCONTATO|EMAIL|FONE";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		final TInfRespTec responsavelTecnico = inf.addNewInfRespTec();
		int i = 1;
		responsavelTecnico.setCNPJ(campos[i]);
		i++;
		responsavelTecnico.setXContato(campos[i]);
		i++;
		responsavelTecnico.setEmail(campos[i]);
		i++;
		responsavelTecnico.setFone(campos[i]);
	}

	// INFORMACOES DE INTERMEDIARIO
	void grupoZD(String[] campo) throws FalhaArquivoException {
		// Adds infIntermed from a ZD line; CNPJ at 1 and idCadIntTran at 2 are copied as given.
		final String estrutura = "ZD|CNPJ|idCadIntTran";
		getInstance().validarCamposObrigatorios(campo, estrutura, "\\|");
		final TNFe.InfNFe.InfIntermed intermed = inf.addNewInfIntermed();
		int i = 1;
		intermed.setCNPJ(campo[i++]);
		intermed.setIdCadIntTran(campo[i]);
	}

	/**
	 * Adds an obsCont to the current item. The item's obsItem is created on its first H01 or H02
	 * line and reused after that, so both kinds of observation collect under one obsItem.
	 */
	void grupoH01(String[] campo) throws FalhaArquivoException {
		final String estrutura = "H01|obsContXCampo|obsContXTexto|";
		getInstance().validarCamposObrigatorios(campo, estrutura, "\\|");
		// There is no try here: a missing det raises IndexOutOfBoundsException, which the dispatch
		// loop reports with a line number.
		final TNFe.InfNFe.Det det = inf.getDetArray(sizeDet);
		TNFe.InfNFe.Det.ObsItem obsItem = det.getObsItem();
		if (obsItem == null) {
			obsItem = det.addNewObsItem(); // H|
		}
		// addNewObsCont appends, so several H01 lines for one item each add their own entry.
		final TNFe.InfNFe.Det.ObsItem.ObsCont obsCont = obsItem.addNewObsCont(); // H01|
		obsCont.setXCampo(campo[1]);
		obsCont.setXTexto(campo[2]);
	}

	/**
	 * Same as grupoH01, but appends an obsFisco.
	 */
	void grupoH02(String[] campos) throws FalhaArquivoException {
		//	H02|obsFiscoXCampo|obsFiscoXTexto|
		final String estrutura = "H02|obsFiscoXCampo|obsFiscoXTexto|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		final TNFe.InfNFe.Det det = inf.getDetArray(sizeDet);
		TNFe.InfNFe.Det.ObsItem obsItem = det.getObsItem();
		if (obsItem == null) {
			obsItem = det.addNewObsItem(); // H|
		}
		final TNFe.InfNFe.Det.ObsItem.ObsFisco obsFisco = obsItem.addNewObsFisco(); // H02|
		obsFisco.setXCampo(campos[1]);
		obsFisco.setXTexto(campos[2]);
	}

	/**
	 * Adds PISST to the current item's imposto. vPIS is copied as given, and indSomaPISST is
	 * looked up only when present, without validarCampoEnumerado.
	 */
	@Override
	void grupoR(String[] campos) throws FalhaArquivoException {
		//	R|vPIS|indSomaPISST?|	
		final String estrutura = "R|vPIS|indSomaPISST?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final TNFe.InfNFe.Det.Imposto.PISST pisST = inf.getDetArray(sizeDet).getImposto().addNewPISST();
			pisST.setVPIS(campos[1]);
			if (isNotBlank(campos[2])) {
				pisST.setIndSomaPISST(TNFe.InfNFe.Det.Imposto.PISST.IndSomaPISST.Enum.forString(campos[2]));
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'R': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'R': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * Adds COFINSST in the same way grupoR adds PISST.
	 */
	@Override
	void grupoT(String[] campos) throws FalhaArquivoException {
		//	T|vCOFINS|indSomaCOFINSST?|
		final String estrutura = "T|vCOFINS|indSomaCOFINSST?|";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINSST cofinsSt = inf.getDetArray(sizeDet).getImposto().addNewCOFINSST();
			cofinsSt.setVCOFINS(campos[1]);
			if (isNotBlank(campos[2])) {
				cofinsSt.setIndSomaCOFINSST(TNFe.InfNFe.Det.Imposto.COFINSST.IndSomaCOFINSST.Enum.forString(campos[2]));
			}
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'T': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'T': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * Appends an NFref holding refNFeSig to ide and counts it in sizeRefNF; ide must exist, so the
	 * B line has to come first.
	 */
	public void grupo_BA02a(String grupo, String[] campos) throws FalhaArquivoException {
		final String estrutura = grupo + "|refNFeSig";
		getInstance().validarCamposObrigatorios(campos, estrutura, "\\|");
		try {
			// getIde returns null before a B line has been read, which turns into the message that
			// names group B.
			final br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref refNF = inf.getIde().addNewNFref();
			refNF.setRefNFeSig(campos[1]);
			// Counted only after the node is filled, so a failure above leaves sizeRefNF
			// unchanged.
			sizeRefNF++;
		} catch (final NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'B'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo '" + grupo + "': obrigatoria informacao do grupo 'B'");
		}
	}

}
