package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.conversor.txt.ConversorTxtXml;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.xml.ApacheXmlbeansUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Converts the pipe-separated PIS (Q, R) and COFINS (S, T) tax records of one item into the TNFe
 * XMLBeans tree. Every handler works on the item at index sizeDet, so sizeDet must point at the
 * current det before any of these records is read.
 */
public class ConversorLoteTxtSPV3_10 extends ConversorTxtXml {

	private static final Logger LOGGER = Logger.getLogger(ConversorLoteTxtSPV3_10.class);

	// Grupo infNFe da NF-e incluida no lote
	protected final TNFe.InfNFe inf = this.envi.addNewNFe().addNewInfNFe();

	/**
	 * Index of the current det inside inf. It starts at -1, so a tax record read before any det is
	 * created goes to getDetArray(-1), which fails with an index error rather than a
	 * NullPointerException.
	 */
	int sizeDet = -1;

	/**
	 * Q02 adds a PISAliq to the current item. It relies on the PIS element already existing; if it
	 * is absent, getPIS() yields null, and the NullPointerException is reported as a missing group
	 * Q.
	 */
	void grupoQ02(String[] campos) throws FalhaArquivoException {

		// The field layout is checked first, so the fixed positions 1 to 4 read below exist.
		// Example: "Q02|01|100.00|1.65|1.65" gives CST 01, vBC 100.00, pPIS 1.65, vPIS 1.65.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q02|CST|vBC|pPIS|vPIS", "\\|");
		try {
			// The child is added before the CST is validated, so a rejected CST still leaves an
			// empty PISAliq in the tree.
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISAliq();

			int i = 1;
			// forString gives null for an unknown code, so validarCampoEnumerado must run before
			// setCST. The untrimmed raw value is passed on to it for the message.
			TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum enumCstPisAliq = TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCstPisAliq, TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.class, campos[i],
					"Q02", "CST");
			pisAliq.setCST(enumCstPisAliq);
			// The pre-increment reads the fields in order 2, 3 and 4. Do not change it to
			// post-increment, or every value shifts back by one field.
			pisAliq.setVBC(campos[++i]);
			pisAliq.setPPIS(campos[++i]);
			pisAliq.setVPIS(campos[++i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q02': obrigatoria informacao do grupo 'Q'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'Q02': obrigatoria informacao do grupo 'Q'");
		}
	}

	/**
	 * Q03 has the same structure as Q02, but it takes a quantity base (qBCProd) and a per-unit
	 * rate (vAliqProd) in place of a value base and a percentage.
	 */
	void grupoQ03(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q03|CST|qBCProd|vAliqProd|vPIS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISQtde();

			int i = 1;
			TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum enumCstPisQtde = TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCstPisQtde, TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.class, campos[i],
					"Q03", "CST");
			pisQtde.setCST(enumCstPisQtde);
			pisQtde.setQBCProd(campos[++i]);
			pisQtde.setVAliqProd(campos[++i]);
			pisQtde.setVPIS(campos[++i]);

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q03': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q03': obrigatoria informacao do grupo 'Q'");
		}
	}

	/**
	 * Q04 only carries a CST. It creates PISNT and sets no amounts.
	 */
	void grupoQ04(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q04|CST", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNT = this.inf.getDetArray(sizeDet).getImposto().getPIS().addNewPISNT();

			// CST
			TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum enumCst = TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(campos[1]
					.trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.class, campos[1], "Q04",
					"CST");
			pisNT.setCST(enumCst);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q04': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q04': obrigatoria informacao do grupo 'Q'");
		}
	}

	/**
	 * Q05 creates PISOutr. Its base and rate are filled later by Q07 or Q10, which both look up
	 * this PISOutr, so Q05 must come before them.
	 */
	void grupoQ05(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q05|CST|vPIS", "\\|");
		try {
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

	/**
	 * Q07 is applied only when vBC is not blank. A blank vBC makes pPIS be ignored too. If no Q05
	 * came first, getPISOutr() is null and the error is raised.
	 */
	void grupoQ07(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q07|vBC|pPIS", "\\|");

		try {
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) {
				// i++ is post-increment, so vBC comes from field 1 and pPIS from field 2.
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setVBC(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setPPIS(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q07': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q07': obrigatoria informacao do grupo 'Q'");
		}
	}

	/**
	 * Q10 is the quantity form of Q07 and follows the same blank-check and PISOutr rules.
	 */
	void grupoQ10(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "Q10|qBCProd|vAliqProd", "\\|");

		try {
			int i = 1;
			if (StringUtils.isNotBlank(campos[i])) {
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setQBCProd(campos[i++]);
				this.inf.getDetArray(sizeDet).getImposto().getPIS().getPISOutr().setVAliqProd(campos[i]);
			}

		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'Q10': obrigatoria informacao do grupo 'Q'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'Q10': obrigatoria informacao do grupo 'Q'");
		}
	}

	/**
	 * R opens a PISST with the vPIS in field 1. R02 and R04 then complete it, so R has to come
	 * first. The message points to group M, because a missing imposto is what causes the null
	 * here.
	 */
	void grupoR(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "R|vPIS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.PISST pisST = this.inf.getDetArray(sizeDet).getImposto().addNewPISST();

			// VPIS
			pisST.setVPIS(campos[1]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'R': obrigatoria informacao do grupo 'M'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'R': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * R02 is skipped when vBC is blank. Without a prior R, getPISST() is null.
	 */
	void grupoR02(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "R02|vBC|pPIS", "\\|");

		try {
			int i = 1;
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

	/**
	 * S only creates the empty COFINS container. S02 to S05 then add exactly one child to it, so S
	 * must come before them.
	 */
	void grupoS(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S|", "\\|");
		try {
			this.inf.getDetArray(sizeDet).getImposto().addNewCOFINS();
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'S': obrigatoria informacao do grupo 'M'", e);

			throw new FalhaArquivoException("Erro na conversao do grupo 'S': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * Unlike the Q handlers, the S handlers also catch IndexOutOfBoundsException. The XMLBeans
	 * layer may raise it when a second COFINS choice is added, and it is reported as a clash with
	 * a sibling group.
	 */
	void grupoS02(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S02|CST|vBC|pCOFINS|vCOFINS", "\\|");
		try {
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = this.inf.getDetArray(sizeDet).getImposto().getCOFINS()
					.addNewCOFINSAliq();

			// CST
			int i = 1;
			TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum enumCst = TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum
					.forString(campos[i].trim());
			ApacheXmlbeansUtil.validarCampoEnumerado(enumCst, TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.class, campos[i],
					"S02", "CST");
			cofinsAliq.setCST(enumCst);
			// The post-increments advance after each read, so CST, vBC, pCOFINS and vCOFINS come
			// from fields 1 to 4.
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

	/**
	 * S03 has the same layout as S02, but it takes a quantity base and a per-unit rate.
	 */
	void grupoS03(String[] campos) throws FalhaArquivoException {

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

	/**
	 * S04 sets the CST directly, without calling validarCampoEnumerado, unlike S02 and S03.
	 */
	void grupoS04(String[] campos) throws FalhaArquivoException {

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

	/**
	 * S05 creates COFINSOutr, which S07 or S09 then complete. Its CST is also set without enum
	 * validation.
	 */
	void grupoS05(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S05|CST|vCOFINS", "\\|");
		try {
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

	/**
	 * S07 is applied only when vBC is not blank. If S05 did not come first, the message names S05
	 * as the missing group.
	 */
	void grupoS07(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S07|vBC|pCOFINS", "\\|");

		try {
			int i = 1;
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

	/**
	 * S09 is the quantity form of S07. An index error here is reported as a clash with S07.
	 */
	void grupoS09(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "S09|qBCProd|vAliqProd", "\\|");

		try {
			int i = 1;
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

	/**
	 * T creates COFINSST with the vCOFINS in field 1. T02 and T04 depend on it.
	 */
	void grupoT(String[] campos) throws FalhaArquivoException {

		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "T|vCOFINS", "\\|");
		try {

			this.inf.getDetArray(sizeDet).getImposto().addNewCOFINSST().setVCOFINS(campos[1]);
		} catch (NullPointerException e) {
			LOGGER.error("Erro na conversao do grupo 'T': obrigatoria informacao do grupo 'M'", e);
			throw new FalhaArquivoException("Erro na conversao do grupo 'T': obrigatoria informacao do grupo 'M'");
		}
	}

	/**
	 * T02 and T04 exclude each other; an index error is reported as the other one also being
	 * present. A blank vBC skips the record.
	 */
	void grupoT02(String[] campos) throws FalhaArquivoException {
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "T02|vBC|pCOFINS", "\\|");
		int i = 1;
		try {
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

	/**
	 * The COFINSST is fetched only inside the blank check, so a blank qBCProd never touches the
	 * tree, even when T is missing.
	 */
	void grupoT04(String[] campos) throws FalhaArquivoException {
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, "T04|qBCProd|vAliqProd", "\\|");
		int i = 1;
		try {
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

}
