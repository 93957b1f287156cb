package br.com.zenmeren.me.recepcao.json.conversor;

import static br.com.zenmeren.me.recepcao.json.conversor.ConversorNfeJsonToXmlOobj.setIfNotBlankField;

import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TIpi.IPINT;
import br.com.zenmeren.nfe.TIpi.IPITrib;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.ImpostoDevol;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS02;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS15;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS53;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS61;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.ObsItem;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.ObsItem.ObsCont;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.ObsItem.ObsFisco;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.OrigComb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndEscala;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndTot;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Maps each det element of the untreated dom4j document onto NFe Det objects. Keys are looked up
 * by the exact names used below, which are mostly lower case.
 */
public class ConversorNfeJsonOobjToXmlOobjDet {

	/**
	 * tpIntermedio code for import by account and order. Here the DI cnpj is always copied.
	 */
	private static final String IMPORTACAO_POR_CONTA_E_ORDEM = "2";

	/**
	 * tpIntermedio code for import by order. Here the DI cnpj is always copied.
	 */
	private static final String IMPORTACAO_POR_ENCOMENDA = "3";

	/**
	 * Only static methods, so the class has no instances.
	 */
	private ConversorNfeJsonOobjToXmlOobjDet() {

	}

	/**
	 * Appends one Det to inf for every det element found in documentoNaoTratado. Nothing is added
	 * when there are none.
	 */
	public static void converterParaXmlOobj(InfNFe inf, Element documentoNaoTratado) {
		converterInfNfeDet(inf, documentoNaoTratado);
	}

	private static void converterInfNfeDet(InfNFe inf, Element documentoNaoTratado) {
		// Items are added in document order. nItem is copied as text, not renumbered.
		List<Element> detNaoTratado = Dom4JUtil.getElementsByName(documentoNaoTratado, "det");
		for (int i = 0; i < detNaoTratado.size(); i++) {
			Det det = inf.addNewDet();
			det.setNItem(Dom4JUtil.getElementContent(detNaoTratado.get(i), "nItem"));
			det.setProd(setProd(detNaoTratado.get(i)));
			det.setImposto(setImpost(detNaoTratado.get(i)));
			// impostoDevol, infadprod and obsitem are optional. Each is set only when its element
			// exists.
			if (Dom4JUtil.getElementByName(detNaoTratado.get(i), "impostoDevol") != null) {
				det.setImpostoDevol(setImpostoDevol(Dom4JUtil.getElementByName(detNaoTratado.get(i), "impostoDevol")));
			}
			if (Dom4JUtil.getElementByName(detNaoTratado.get(i), "infadprod") != null) {
				det.setInfAdProd(Dom4JUtil.getElementContent(detNaoTratado.get(i), "infadprod"));
			}
			if (Dom4JUtil.getElementByName(detNaoTratado.get(i), "obsitem") != null) {
				det.setObsItem(setObsItem(Dom4JUtil.getElementByName(detNaoTratado.get(i), "obsitem")));
			}
		}

	}

	/**
	 * obsCont and obsFisco are each optional. If neither exists, an empty ObsItem is still
	 * returned and set.
	 */
	private static ObsItem setObsItem(Element obsItemNaoTratado) {
		ObsItem osItem = ObsItem.Factory.newInstance();
		if (Dom4JUtil.getElementByName(obsItemNaoTratado, "obsCont") != null) {
			ObsCont obsCont = ObsCont.Factory.newInstance();
			Element obsContNaoTratado = Dom4JUtil.getElementByName(obsItemNaoTratado, "obsCont");
			obsCont.setXTexto(Dom4JUtil.getElementContent(obsContNaoTratado, "xtexto"));
			obsCont.setXCampo(Dom4JUtil.getElementContent(obsContNaoTratado, "xcampo"));
			osItem.setObsCont(obsCont);
		}
		if (Dom4JUtil.getElementByName(obsItemNaoTratado, "obsFisco") != null) {
			ObsFisco obsFisco = ObsFisco.Factory.newInstance();
			Element obsFiscoNaoTratado = Dom4JUtil.getElementByName(obsItemNaoTratado, "obsFisco");
			obsFisco.setXTexto(Dom4JUtil.getElementContent(obsFiscoNaoTratado, "xtexto"));
			obsFisco.setXCampo(Dom4JUtil.getElementContent(obsFiscoNaoTratado, "xcampo"));
			osItem.setObsFisco(obsFisco);
		}
		return osItem;
	}

	/**
	 * The vipidevol value is read directly from impostoDevol, and an IPI child is always created.
	 */
	private static ImpostoDevol setImpostoDevol(Element impostoDevolNaoTratado) {
		ImpostoDevol impostoDevol = ImpostoDevol.Factory.newInstance();
		impostoDevol.setPDevol(Dom4JUtil.getElementContent(impostoDevolNaoTratado, "pdevol"));
		ImpostoDevol.IPI ipi = ImpostoDevol.IPI.Factory.newInstance();
		ipi.setVIPIDevol(Dom4JUtil.getElementContent(impostoDevolNaoTratado, "vipidevol"));
		impostoDevol.setIPI(ipi);
		return impostoDevol;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto setImpost(Element detNaoTratado) {
		Element impostoNaoTratado = Dom4JUtil.getElementByName(detNaoTratado, "imposto");
		// The Imposto is built inside a throwaway EnviNFeDocument tree, because these generated
		// types are created through a parent's addNew call. Only the returned node is used, and
		// setImposto then places it under the real det.
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto imposto = EnviNFeDocument.Factory.newInstance().addNewEnviNFe()
				.addNewNFe().addNewInfNFe().addNewDet().addNewImposto();

		// vtottrib is set only when it has text, so a blank value does not produce an empty
		// element.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(impostoNaoTratado, "vtottrib"))) {
			imposto.setVTotTrib(Dom4JUtil.getElementContent(impostoNaoTratado, "vtottrib"));
		}
		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ipi") != null) {
			imposto.setIPI(setIPI(Dom4JUtil.getElementByName(impostoNaoTratado, "ipi")));
		}

		// ICMS and ISSQN are exclusive. When an icms element exists, issqn is never read. II is
		// read only on the ICMS path.
		if (Dom4JUtil.getElementByName(impostoNaoTratado, "icms") != null) {
			// The whole imposto element is passed, not the icms child. setICMS looks up the
			// ICMS00…ICMSSN900 groups by name under imposto.
			imposto.setICMS(setICMS(impostoNaoTratado));
			if (Dom4JUtil.getElementByName(impostoNaoTratado, "ii") != null) {
				imposto.setII(setII(Dom4JUtil.getElementByName(impostoNaoTratado, "ii")));
			}
		} else if (Dom4JUtil.getElementByName(impostoNaoTratado, "issqn") != null) {
			imposto.setISSQN(setIssqn(Dom4JUtil.getElementByName(impostoNaoTratado, "issqn")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "pis") != null) {
			imposto.setPIS(setPIS(Dom4JUtil.getElementByName(impostoNaoTratado, "pis")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "pisst") != null) {
			imposto.setPISST(setPisst(Dom4JUtil.getElementByName(impostoNaoTratado, "pisst")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "cofins") != null) {
			imposto.setCOFINS(setCofins(Dom4JUtil.getElementByName(impostoNaoTratado, "cofins")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "cofinsst") != null) {
			imposto.setCOFINSST(setCofinsSt(Dom4JUtil.getElementByName(impostoNaoTratado, "cofinsst")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "icmsufdest") != null) {
			imposto.setICMSUFDest(setIcmsUfDest(Dom4JUtil.getElementByName(impostoNaoTratado, "icmsufdest")));
		}
		return imposto;
	}

	/**
	 * The vbcfcpufdest and pfcpufdest values are optional. The other ICMSUFDest values, including
	 * the picmsinter enum, are always set.
	 */
	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMSUFDest setIcmsUfDest(Element icmsufdestNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsufdest = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMSUFDest.Factory
				.newInstance();
		icmsufdest.setVBCUFDest(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "vbcufdest"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "vbcfcpufdest"))) {
			icmsufdest.setVBCFCPUFDest(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "vbcfcpufdest"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "pfcpufdest"))) {
			icmsufdest.setPFCPUFDest(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "pfcpufdest"));
		}
		icmsufdest.setPICMSUFDest(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "picmsufdest"));
		icmsufdest.setPICMSInter(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum
				.forString(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "picmsinter")));
		icmsufdest.setPICMSInterPart(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "picmsinterpart"));
		icmsufdest.setVFCPUFDest(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "vfcpufdest"));
		icmsufdest.setVICMSUFDest(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "vicmsufdest"));
		icmsufdest.setVICMSUFRemet(Dom4JUtil.getElementContent(icmsufdestNaoTratado, "vicmsufremet"));
		return icmsufdest;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINSST setCofinsSt(Element cofinsstNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINSST cofinsst = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINSST.Factory
				.newInstance();
		// A non-blank vbc selects the percentage form (vbc and pcofins). Otherwise the quantity
		// form (qbcprod and valiqprod) is used. vcofins is set in both cases.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(cofinsstNaoTratado, "vbc"))) {
			cofinsst.setVBC(Dom4JUtil.getElementContent(cofinsstNaoTratado, "vbc"));
			cofinsst.setPCOFINS(Dom4JUtil.getElementContent(cofinsstNaoTratado, "pcofins"));
		} else {
			cofinsst.setQBCProd(Dom4JUtil.getElementContent(cofinsstNaoTratado, "qbcprod"));
			cofinsst.setVAliqProd(Dom4JUtil.getElementContent(cofinsstNaoTratado, "valiqprod"));
		}
		cofinsst.setVCOFINS(Dom4JUtil.getElementContent(cofinsstNaoTratado, "vcofins"));
		return cofinsst;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS setCofins(Element cofinsNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS cofins = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.Factory
				.newInstance();
		// The checks run in order and the first present group wins, so only one COFINS group is
		// ever set. If cofinsaliq, cofinsqtde and cofinsnt are all missing, the code falls through
		// to cofinsoutr whether or not that element exists.
		if (Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsaliq") != null) {
			cofins.setCOFINSAliq(setCofinsAliq(Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsaliq")));
		} else if (Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsqtde") != null) {
			cofins.setCOFINSQtde(setCofinsQtde(Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsqtde")));
		} else if (Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsnt") != null) {
			cofins.setCOFINSNT(setCofinsNt(Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsnt")));
		} else {
			cofins.setCOFINSOutr(setCofinsOutr(Dom4JUtil.getElementByName(cofinsNaoTratado, "cofinsoutr")));
		}

		return cofins;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr setCofinsOutr(
			Element cofinsoutrNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.Factory
				.newInstance();

		cofinsOutr.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum
				.forString(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "cst")));
		// Same choice as COFINSST: a non-blank vbc picks percentage fields, otherwise quantity
		// fields.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "vbc"))) {
			cofinsOutr.setVBC(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "vbc"));
			cofinsOutr.setPCOFINS(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "pcofins"));
		} else {
			cofinsOutr.setQBCProd(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "qbcprod"));
			cofinsOutr.setVAliqProd(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "valiqprod"));
		}
		cofinsOutr.setVCOFINS(Dom4JUtil.getElementContent(cofinsoutrNaoTratado, "vcofins"));
		return cofinsOutr;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT setCofinsNt(Element cofinsntNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsnt = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.Factory
				.newInstance();
		cofinsnt.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum
				.forString(Dom4JUtil.getElementContent(cofinsntNaoTratado, "cst")));
		return cofinsnt;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde setCofinsQtde(Element cofinsqtdeNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.Factory
				.newInstance();
		cofinsQtde.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum
				.forString(Dom4JUtil.getElementContent(cofinsqtdeNaoTratado, "cst")));
		cofinsQtde.setQBCProd(Dom4JUtil.getElementContent(cofinsqtdeNaoTratado, "qbcprod"));
		cofinsQtde.setVAliqProd(Dom4JUtil.getElementContent(cofinsqtdeNaoTratado, "valiqprod"));
		cofinsQtde.setVCOFINS(Dom4JUtil.getElementContent(cofinsqtdeNaoTratado, "vcofins"));
		return cofinsQtde;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq setCofinsAliq(
			Element cofinsaliqNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsaliq = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.Factory
				.newInstance();
		cofinsaliq.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum
				.forString(Dom4JUtil.getElementContent(cofinsaliqNaoTratado, "cst")));
		cofinsaliq.setVBC(Dom4JUtil.getElementContent(cofinsaliqNaoTratado, "vbc"));
		cofinsaliq.setPCOFINS(Dom4JUtil.getElementContent(cofinsaliqNaoTratado, "pcofins"));
		cofinsaliq.setVCOFINS(Dom4JUtil.getElementContent(cofinsaliqNaoTratado, "vcofins"));
		return cofinsaliq;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PISST setPisst(Element pisstNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PISST pisst = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PISST.Factory
				.newInstance();
		// A non-blank vbc picks vbc and ppis, otherwise qbcprod and valiqprod. vpis is always set.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(pisstNaoTratado, "vbc"))) {
			pisst.setVBC(Dom4JUtil.getElementContent(pisstNaoTratado, "vbc"));
			pisst.setPPIS(Dom4JUtil.getElementContent(pisstNaoTratado, "ppis"));
		} else {
			pisst.setQBCProd(Dom4JUtil.getElementContent(pisstNaoTratado, "qbcprod"));
			pisst.setVAliqProd(Dom4JUtil.getElementContent(pisstNaoTratado, "valiqprod"));
		}
		pisst.setVPIS(Dom4JUtil.getElementContent(pisstNaoTratado, "vpis"));
		return pisst;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS setPIS(Element pisNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS pis = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.Factory
				.newInstance();
		// Each PIS group is checked on its own, not in an else chain. If the source carries more
		// than one group, each of them is mapped.
		if (Dom4JUtil.getElementByName(pisNaoTratado, "pisaliq") != null) {
			pis.setPISAliq(setPISAliq(Dom4JUtil.getElementByName(pisNaoTratado, "pisaliq")));
		}
		if (Dom4JUtil.getElementByName(pisNaoTratado, "pisqtde") != null) {
			pis.setPISQtde(setPISQtde(Dom4JUtil.getElementByName(pisNaoTratado, "pisqtde")));
		}
		if (Dom4JUtil.getElementByName(pisNaoTratado, "pisnt") != null) {
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISNT.Factory
					.newInstance();
			Element pisntNaoTratado = Dom4JUtil.getElementByName(pisNaoTratado, "pisnt");
			pisnt.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum
					.forString(Dom4JUtil.getElementContent(pisntNaoTratado, "cst")));
			pis.setPISNT(pisnt);
		}
		if (Dom4JUtil.getElementByName(pisNaoTratado, "pisoutr") != null) {
			pis.setPISOutr(setPISOutr(Dom4JUtil.getElementByName(pisNaoTratado, "pisoutr")));
		}
		return pis;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr setPISOutr(Element pisoutrNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisoutr = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr.Factory
				.newInstance();

		pisoutr.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum
				.forString(Dom4JUtil.getElementContent(pisoutrNaoTratado, "cst")));

		// A non-blank vbc picks the percentage pair, otherwise the quantity pair.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(pisoutrNaoTratado, "vbc"))) {
			pisoutr.setVBC(Dom4JUtil.getElementContent(pisoutrNaoTratado, "vbc"));
			pisoutr.setPPIS(Dom4JUtil.getElementContent(pisoutrNaoTratado, "ppis"));
		} else {
			pisoutr.setQBCProd(Dom4JUtil.getElementContent(pisoutrNaoTratado, "qbcprod"));
			pisoutr.setVAliqProd(Dom4JUtil.getElementContent(pisoutrNaoTratado, "valiqprod"));
		}

		pisoutr.setVPIS(Dom4JUtil.getElementContent(pisoutrNaoTratado, "vpis"));
		return pisoutr;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde setPISQtde(Element pisqtdeNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisqtde = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde.Factory
				.newInstance();
		pisqtde.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum
				.forString(Dom4JUtil.getElementContent(pisqtdeNaoTratado, "cst")));
		pisqtde.setQBCProd(Dom4JUtil.getElementContent(pisqtdeNaoTratado, "qbcprod"));
		pisqtde.setVAliqProd(Dom4JUtil.getElementContent(pisqtdeNaoTratado, "valiqprod"));
		pisqtde.setVPIS(Dom4JUtil.getElementContent(pisqtdeNaoTratado, "vpis"));
		return pisqtde;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq setPISAliq(Element cstNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisaliq = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq.Factory
				.newInstance();
		pisaliq.setCST(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum
				.forString(Dom4JUtil.getElementContent(cstNaoTratado, "cst")));
		pisaliq.setVBC(Dom4JUtil.getElementContent(cstNaoTratado, "vbc"));
		pisaliq.setPPIS(Dom4JUtil.getElementContent(cstNaoTratado, "ppis"));
		pisaliq.setVPIS(Dom4JUtil.getElementContent(cstNaoTratado, "vpis"));
		return pisaliq;
	}

	/**
	 * vbc, valiq, vissqn, cmunfg and clistserv are always set, whichever layout branch is taken
	 * below.
	 */
	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN setIssqn(Element issqnNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN issqn = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN.Factory
				.newInstance();
		issqn.setVBC(Dom4JUtil.getElementContent(issqnNaoTratado, "vbc"));
		issqn.setVAliq(Dom4JUtil.getElementContent(issqnNaoTratado, "valiq"));
		issqn.setVISSQN(Dom4JUtil.getElementContent(issqnNaoTratado, "vissqn"));
		issqn.setCMunFG(Dom4JUtil.getElementContent(issqnNaoTratado, "cmunfg"));
		issqn.setCListServ(Dom4JUtil.getElementContent(issqnNaoTratado, "clistserv"));

		// A filled csittrib selects the layout that has only the tax-situation code. None of the
		// deduction, retention, indicator or municipality fields after it are read in that case.
		// When csittrib is blank, indiss and indincentivo are always mapped, and the other fields
		// only when not blank.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqnNaoTratado, "csittrib"))) {
			issqn.setCSitTrib(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN.CSitTrib.Enum
					.forString(Dom4JUtil.getElementContent(issqnNaoTratado, "csittrib")));
		} else {
			setIfNotBlankField(valor -> issqn.setVDeducao(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "vdeducao"));
			setIfNotBlankField(valor -> issqn.setVOutro(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "voutro"));
			setIfNotBlankField(valor -> issqn.setVDescIncond(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "vdescincond"));
			setIfNotBlankField(valor -> issqn.setVDescCond(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "vdesccond"));
			setIfNotBlankField(valor -> issqn.setVISSRet(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "vissret"));
			issqn.setIndISS(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum
					.forString(Dom4JUtil.getElementContent(issqnNaoTratado, "indiss")));
			setIfNotBlankField(valor -> issqn.setCServico(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "cservico"));
			setIfNotBlankField(valor -> issqn.setCMun(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "cmun"));
			setIfNotBlankField(valor -> issqn.setCPais(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "cpais"));
			setIfNotBlankField(valor -> issqn.setNProcesso(valor), Dom4JUtil.getElementContent(issqnNaoTratado, "nprocesso"));
			issqn.setIndIncentivo(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum
					.forString(Dom4JUtil.getElementContent(issqnNaoTratado, "indincentivo")));
		}
		return issqn;
	}

	/**
	 * All four II values are always set. There is no blank check on any of them.
	 */
	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.II setII(Element iiNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.II ii = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.II.Factory
				.newInstance();
		ii.setVBC(Dom4JUtil.getElementContent(iiNaoTratado, "vbc"));
		ii.setVDespAdu(Dom4JUtil.getElementContent(iiNaoTratado, "vdespadu"));
		ii.setVII(Dom4JUtil.getElementContent(iiNaoTratado, "vii"));
		ii.setVIOF(Dom4JUtil.getElementContent(iiNaoTratado, "viof"));
		return ii;
	}

	private static TIpi setIPI(Element ipi) {
		TIpi tIpi = TIpi.Factory.newInstance();
		// The IPI header fields are optional and are only set when not blank. cenq is always set.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ipi, "clenq"))) {
			tIpi.setClEnq(Dom4JUtil.getElementContent(ipi, "clenq"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ipi, "cnpjprod"))) {
			tIpi.setCNPJProd(Dom4JUtil.getElementContent(ipi, "cnpjprod"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ipi, "cselo"))) {
			tIpi.setCSelo(Dom4JUtil.getElementContent(ipi, "cselo"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ipi, "qselo"))) {
			tIpi.setQSelo(Dom4JUtil.getElementContent(ipi, "qselo"));
		}
		tIpi.setCEnq(Dom4JUtil.getElementContent(ipi, "cenq"));

		// When ipitrib is absent, the IPINT branch is taken, with whatever ipint lookup returns.
		if (Dom4JUtil.getElementByName(ipi, "ipitrib") != null) {
			tIpi.setIPITrib(setIPITrib(Dom4JUtil.getElementByName(ipi, "ipitrib")));
		} else {
			tIpi.setIPINT(setIpint(Dom4JUtil.getElementByName(ipi, "ipint")));
		}
		return tIpi;
	}

	private static IPINT setIpint(Element ipitribNaoTratado) {
		IPINT ipitrib = IPINT.Factory.newInstance();
		ipitrib.setCST(IPINT.CST.Enum.forString(Dom4JUtil.getElementContent(ipitribNaoTratado, "cst")));
		return ipitrib;
	}

	private static IPITrib setIPITrib(Element ipitribNaoTratado) {
		IPITrib ipitrib = IPITrib.Factory.newInstance();
		ipitrib.setCST(IPITrib.CST.Enum.forString(Dom4JUtil.getElementContent(ipitribNaoTratado, "cst")));
		// vbc takes precedence over qunid. If both are blank, neither pair is set and only cst and
		// vipi are mapped.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ipitribNaoTratado, "vbc"))) {
			ipitrib.setVBC(Dom4JUtil.getElementContent(ipitribNaoTratado, "vbc"));
			ipitrib.setPIPI(Dom4JUtil.getElementContent(ipitribNaoTratado, "pipi"));
		} else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ipitribNaoTratado, "qunid"))) {
			ipitrib.setQUnid(Dom4JUtil.getElementContent(ipitribNaoTratado, "qunid"));
			ipitrib.setVUnid(Dom4JUtil.getElementContent(ipitribNaoTratado, "vunid"));
		}
		ipitrib.setVIPI(Dom4JUtil.getElementContent(ipitribNaoTratado, "vipi"));
		return ipitrib;
	}

	/**
	 * Prod is also built in a detached document and is only attached when setProd's result is
	 * passed to det.setProd.
	 */
	private static Prod setProd(Element detNaoTratado) {
		EnviNFeDocument prodNovo = EnviNFeDocument.Factory.newInstance();
		Prod prod = prodNovo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewProd();

		prod.setCProd(Dom4JUtil.getElementContent(detNaoTratado, "cprod"));
		prod.setCEAN(Dom4JUtil.getElementContent(detNaoTratado, "cean"));
		prod.setXProd(Dom4JUtil.getElementContent(detNaoTratado, "xprod"));
		prod.setNCM(Dom4JUtil.getElementContent(detNaoTratado, "ncm"));
		// Each nve element adds one NVE entry with its raw text, in document order.
		List<Element> nve = Dom4JUtil.getElementsByName(detNaoTratado, "nve");
		if (CollectionUtils.isNotEmpty(nve)) {
			for (int i = 0; i < nve.size(); i++) {
				prod.addNVE(nve.get(i).getText());
			}
		}

		setIfNotBlankField(valor -> prod.setCEST(valor), Dom4JUtil.getElementContent(detNaoTratado, "cest"));

		// indescala is parsed only when not blank.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(detNaoTratado, "indescala"))) {
			prod.setIndEscala(
					IndEscala.Enum.forString(Dom4JUtil.getElementContent(detNaoTratado, "indescala")));
		}

		setIfNotBlankField(valor -> prod.setCNPJFab(valor), Dom4JUtil.getElementContent(detNaoTratado, "cnpjfab"));

		setIfNotBlankField(valor -> prod.setCBenef(valor), Dom4JUtil.getElementContent(detNaoTratado, "cbenef"));

		// Each gcred element adds one GCred entry, in document order.
		List<Element> gcred = Dom4JUtil.getElementsByName(detNaoTratado, "gcred");

		if (CollectionUtils.isNotEmpty(gcred)) {
			for (Element gcredItem : gcred) {
				br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.GCred gCred = prod.addNewGCred();
				gCred.setCCredPresumido(Dom4JUtil.getElementContent(gcredItem, "ccredpresumido"));
				gCred.setPCredPresumido(Dom4JUtil.getElementContent(gcredItem, "pcredpresumido"));
				gCred.setVCredPresumido(Dom4JUtil.getElementContent(gcredItem, "vcredpresumido"));
			}
		}
		setIfNotBlankField(valor -> prod.setEXTIPI(valor), Dom4JUtil.getElementContent(detNaoTratado, "extipi"));
		prod.setCFOP(Dom4JUtil.getElementContent(detNaoTratado, "cfop"));
		prod.setUCom(Dom4JUtil.getElementContent(detNaoTratado, "ucom"));
		prod.setQCom(Dom4JUtil.getElementContent(detNaoTratado, "qcom"));
		prod.setVUnCom(Dom4JUtil.getElementContent(detNaoTratado, "vuncom"));
		prod.setVProd(Dom4JUtil.getElementContent(detNaoTratado, "vprod"));
		prod.setCEANTrib(Dom4JUtil.getElementContent(detNaoTratado, "ceantrib"));
		prod.setUTrib(Dom4JUtil.getElementContent(detNaoTratado, "utrib"));
		prod.setQTrib(Dom4JUtil.getElementContent(detNaoTratado, "qtrib"));
		prod.setVUnTrib(Dom4JUtil.getElementContent(detNaoTratado, "vuntrib"));

		setIfNotBlankField(valor -> prod.setVFrete(valor), Dom4JUtil.getElementContent(detNaoTratado, "vfrete"));
		setIfNotBlankField(valor -> prod.setVSeg(valor), Dom4JUtil.getElementContent(detNaoTratado, "vseg"));
		setIfNotBlankField(valor -> prod.setVDesc(valor), Dom4JUtil.getElementContent(detNaoTratado, "vdesc"));
		setIfNotBlankField(valor -> prod.setVOutro(valor), Dom4JUtil.getElementContent(detNaoTratado, "voutro"));

		// indtot is always parsed. setDI and setProdContinuacao then append the remaining optional
		// groups to the same prod.
		prod.setIndTot(IndTot.Enum.forString(Dom4JUtil.getElementContent(detNaoTratado, "indtot")));
		setDI(prod, detNaoTratado);
		setProdContinuacao(prod, detNaoTratado);

		return prod;
	}

	/**
	 * Each di element becomes a DI with its adi children. When there are none, nothing is added.
	 */
	private static void setDI(Prod prod, Element detNaoTratado) {
		List<Element> dis = Dom4JUtil.getElementsByName(detNaoTratado, "di");
		if (CollectionUtils.isNotEmpty(dis)) {
			for (Element disItem : dis) {
				DI di = prod.addNewDI();
				setDICampos(di, disItem);
				setAdiCampos(di, disItem);
			}
		} else {
			return;
		}
	}

	private static void setDICampos(DI di, Element disItem) {
		di.setNDI(Dom4JUtil.getElementContent(disItem, "ndi"));
		di.setDDI(Dom4JUtil.getElementContent(disItem, "ddi"));
		di.setXLocDesemb(Dom4JUtil.getElementContent(disItem, "xlocdesemb"));
		// ufdesemb and ufterceiro are parsed with the TUfEmi enum.
		di.setUFDesemb(br.com.zenmeren.nfe.TUfEmi.Enum.forString(Dom4JUtil.getElementContent(disItem, "ufdesemb")));
		di.setDDesemb(Dom4JUtil.getElementContent(disItem, "ddesemb"));
		di.setTpViaTransp(DI.TpViaTransp.Enum.forString(Dom4JUtil.getElementContent(disItem, "tpviatransp")));
		setIfNotBlankField(valor -> di.setVAFRMM(valor), Dom4JUtil.getElementContent(disItem, "vafrmm"));
		di.setTpIntermedio(DI.TpIntermedio.Enum.forString(Dom4JUtil.getElementContent(disItem, "tpintermedio")));
		// For tpIntermedio 2 (by account and order) or 3 (by order), cnpj is copied even when
		// blank. For any other value it is copied only when it has text.
		if (isImportacaoPorContaOuEncomenda(Dom4JUtil.getElementContent(disItem, "tpintermedio"))) {
			di.setCNPJ(Dom4JUtil.getElementContent(disItem, "cnpj"));
		} else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(disItem, "cnpj"))) {
			di.setCNPJ(Dom4JUtil.getElementContent(disItem, "cnpj"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(disItem, "ufterceiro"))) {
			di.setUFTerceiro(
					br.com.zenmeren.nfe.TUfEmi.Enum.forString(Dom4JUtil.getElementContent(disItem, "ufterceiro")));
		}
		di.setCExportador(Dom4JUtil.getElementContent(disItem, "cexportador"));	
	}

	/**
	 * The comparison is exact, so "2" or "3" surrounded by spaces, or a null value, counts as
	 * neither kind.
	 */
	private static boolean isImportacaoPorContaOuEncomenda(String tpIntermedio) {
		if (IMPORTACAO_POR_CONTA_E_ORDEM.equals(tpIntermedio) ||
				IMPORTACAO_POR_ENCOMENDA.equals(tpIntermedio)) {
			return true;
		}
		return false;
	}

	/**
	 * Adi entries are appended in source order. vdescdi and ndraw are optional.
	 */
	private static void setAdiCampos(DI di, Element disItem) {
		List<Element> adis = Dom4JUtil.getElementsByName(disItem, "adi");
		for (Element adiItem : adis) {
			Adi adi = di.addNewAdi();
			adi.setNAdicao(Dom4JUtil.getElementContent(adiItem, "nadicao"));
			adi.setNSeqAdic(Dom4JUtil.getElementContent(adiItem, "nseqadic"));
			adi.setCFabricante(Dom4JUtil.getElementContent(adiItem, "cfabricante"));
			setIfNotBlankField(valor -> adi.setVDescDI(valor), Dom4JUtil.getElementContent(adiItem, "vdescdi"));
			setIfNotBlankField(valor -> adi.setNDraw(valor), Dom4JUtil.getElementContent(adiItem, "ndraw"));
		}
	}

	/**
	 * Each detexport element yields one DetExport with one ExportInd holding nre, chnfe and
	 * qexport.
	 */
	private static void setProdContinuacao(Prod prod, Element detNaoTratado) {
		List<Element> detExports = Dom4JUtil.getElementsByName(detNaoTratado, "detexport");
		if (CollectionUtils.isNotEmpty(detExports)) {
			for (int i = 0; i < detExports.size(); i++) {
				DetExport detExport = prod.addNewDetExport();
				detExport.setNDraw(Dom4JUtil.getElementContent(detExports.get(i), "ndraw"));
				DetExport.ExportInd exportInd = detExport.addNewExportInd();
				exportInd.setNRE(Dom4JUtil.getElementContent(detExports.get(i), "nre"));
				exportInd.setChNFe(Dom4JUtil.getElementContent(detExports.get(i), "chnfe"));
				exportInd.setQExport(Dom4JUtil.getElementContent(detExports.get(i), "qexport"));
				detExport.setExportInd(exportInd);
			}
		}

		// Optional order, FCI and RECOPI references are only set when they have text.
		setIfNotBlankField(valor -> prod.setXPed(valor), Dom4JUtil.getElementContent(detNaoTratado, "xped"));
		setIfNotBlankField(valor -> prod.setNItemPed(valor), Dom4JUtil.getElementContent(detNaoTratado, "nitemped"));
		setIfNotBlankField(valor -> prod.setNFCI(valor), Dom4JUtil.getElementContent(detNaoTratado, "nfci"));

		List<Element> rastros = Dom4JUtil.getElementsByName(detNaoTratado, "rastro");
		if (CollectionUtils.isNotEmpty(rastros)) {
			for (int i = 0; i < rastros.size(); i++) {
				// Entries are appended in source order, so index i of the rastro array matches
				// rastros.get(i).
				br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Rastro rastro = prod.addNewRastro();
				Element rastroNaoTratado = rastros.get(i);
				rastro.setNLote(Dom4JUtil.getElementContent(rastros.get(i), "nlote"));
				rastro.setQLote(Dom4JUtil.getElementContent(rastros.get(i), "qlote"));
				rastro.setDFab(Dom4JUtil.getElementContent(rastros.get(i), "dfab"));
				rastro.setDVal(Dom4JUtil.getElementContent(rastros.get(i), "dval"));
				setIfNotBlankField(valor -> rastro.setCAgreg(valor), Dom4JUtil.getElementContent(rastroNaoTratado, "cagreg"));
				prod.setRastroArray(i, rastro);
			}
		}
		// veicprod and comb are single optional groups, mapped only when their elements exist.
		if (Dom4JUtil.getElementByName(detNaoTratado, "veicprod") != null) {
			prod.setVeicProd(setVeicProd(Dom4JUtil.getElementByName(detNaoTratado, "veicprod")));
		}
		List<Element> medNaoTratado = Dom4JUtil.getElementsByName(detNaoTratado, "med");
		if (CollectionUtils.isNotEmpty(medNaoTratado)) {
			for (int i = 0; i < medNaoTratado.size(); i++) {
				// Each med is appended first and then written back at the same index i. Med lot
				// and date fields are optional, while cprodanvisa and vpmc are always set.
				Med med = prod.addNewMed();
				Element medNaoTratadoItem = medNaoTratado.get(i);
				setIfNotBlankField(valor -> med.setNLote(valor), Dom4JUtil.getElementContent(medNaoTratadoItem, "nlote"));
				setIfNotBlankField(valor -> med.setQLote(valor), Dom4JUtil.getElementContent(medNaoTratadoItem, "qlote"));
				setIfNotBlankField(valor -> med.setDFab(valor), Dom4JUtil.getElementContent(medNaoTratadoItem, "dfab"));
				setIfNotBlankField(valor -> med.setDVal(valor), Dom4JUtil.getElementContent(medNaoTratadoItem, "dval"));
				med.setCProdANVISA(Dom4JUtil.getElementContent(medNaoTratadoItem, "cprodanvisa"));
				setIfNotBlankField(valor -> med.setXMotivoIsencao(valor), Dom4JUtil.getElementContent(medNaoTratadoItem, "xmotivoisencao"));
				med.setVPMC(Dom4JUtil.getElementContent(medNaoTratadoItem, "vpmc"));
				prod.setMedArray(i, med);
			}
		}
		List<Element> armaNaoTratado = Dom4JUtil.getElementsByName(detNaoTratado, "arma");
		if (CollectionUtils.isNotEmpty(armaNaoTratado)) {
			for (int i = 0; i < armaNaoTratado.size(); i++) {
				// Arma entries keep the source order through addNewArma followed by setArmaArray
				// at index i.
				br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma arma = prod.addNewArma();
				arma.setTpArma(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma.TpArma.Enum
						.forString(Dom4JUtil.getElementContent(armaNaoTratado.get(i), "tparma")));
				arma.setNSerie(Dom4JUtil.getElementContent(armaNaoTratado.get(i), "nserie"));
				arma.setNCano(Dom4JUtil.getElementContent(armaNaoTratado.get(i), "ncano"));
				arma.setDescr(Dom4JUtil.getElementContent(armaNaoTratado.get(i), "descr"));
				prod.setArmaArray(i, arma);
			}
		}
		if (Dom4JUtil.getElementByName(detNaoTratado, "comb") != null) {
			prod.setComb(setComb(Dom4JUtil.getElementByName(detNaoTratado, "comb")));
		}
		setIfNotBlankField(valor -> prod.setNRECOPI(valor), Dom4JUtil.getElementContent(detNaoTratado, "nrecopi"));
	}

	/**
	 * cprodanp and ufcons are always set. The other fuel values are optional.
	 */
	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb setComb(Element combNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb comb = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.Factory
				.newInstance();
		comb.setCProdANP(Dom4JUtil.getElementContent(combNaoTratado, "cprodanp"));
		setIfNotBlankField(valor -> comb.setPMixGN(valor), Dom4JUtil.getElementContent(combNaoTratado, "pmixgn"));
		setIfNotBlankField(valor -> comb.setDescANP(valor), Dom4JUtil.getElementContent(combNaoTratado, "descanp"));
		setIfNotBlankField(valor -> comb.setPGLP(valor), Dom4JUtil.getElementContent(combNaoTratado, "pglp"));
		setIfNotBlankField(valor -> comb.setPGNn(valor), Dom4JUtil.getElementContent(combNaoTratado, "pgnn"));
		setIfNotBlankField(valor -> comb.setPGNi(valor), Dom4JUtil.getElementContent(combNaoTratado, "pgni"));
		setIfNotBlankField(valor -> comb.setVPart(valor), Dom4JUtil.getElementContent(combNaoTratado, "vpart"));
		setIfNotBlankField(valor -> comb.setCODIF(valor), Dom4JUtil.getElementContent(combNaoTratado, "codif"));
		setIfNotBlankField(valor -> comb.setQTemp(valor), Dom4JUtil.getElementContent(combNaoTratado, "qtemp"));
		comb.setUFCons(
				br.com.zenmeren.nfe.TUf.Enum.forString(Dom4JUtil.getElementContent(combNaoTratado, "ufcons")));
		if (Dom4JUtil.getElementByName(combNaoTratado, "cide") != null) {
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE cide = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE.Factory
					.newInstance();
			// The CIDE values are read from the comb element itself, not from the cide child. The
			// child is used only to decide whether the group exists.
			cide.setQBCProd(Dom4JUtil.getElementContent(combNaoTratado, "qbcprod"));
			cide.setVAliqProd(Dom4JUtil.getElementContent(combNaoTratado, "valiqprod"));
			cide.setVCIDE(Dom4JUtil.getElementContent(combNaoTratado, "vcide"));
			comb.setCIDE(cide);
		}
		// The encerrante values are also read from comb, not from the encerrante child. The nBomba
		// key is camel-cased, unlike the other keys here.
		if (Dom4JUtil.getElementByName(combNaoTratado, "encerrante") != null) {
			br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.Encerrante encerrante = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.Encerrante.Factory
					.newInstance();
			encerrante.setNBico(Dom4JUtil.getElementContent(combNaoTratado, "nbico"));
			setIfNotBlankField(valor -> encerrante.setNBomba(valor), Dom4JUtil.getElementContent(combNaoTratado, "nBomba"));
			encerrante.setNTanque(Dom4JUtil.getElementContent(combNaoTratado, "ntanque"));
			encerrante.setVEncIni(Dom4JUtil.getElementContent(combNaoTratado, "vencini"));
			encerrante.setVEncFin(Dom4JUtil.getElementContent(combNaoTratado, "vencfin"));
			comb.setEncerrante(encerrante);
		}

		setIfNotBlankField(valor -> comb.setPBio(valor), Dom4JUtil.getElementContent(combNaoTratado, "pBio"));

		// origComb, indImport, cUFOrig and pOrig are looked up in camel case. Lookups use the name
		// exactly as written.
		List<Element> origCombList = Dom4JUtil.getElementsByName(combNaoTratado, "origComb");
		// No origComb entries means the comb is returned without that list.
		if (!CollectionUtils.isNotEmpty(origCombList)) {
			return comb;
		}
		for (int i = 0; i < origCombList.size(); i++) {
			// addNewOrigComb already appends at index i, so setOrigCombArray(i, …) stores into the
			// same position just created.
			OrigComb origComb = comb.addNewOrigComb();
			String indImport = Dom4JUtil.getElementContent(origCombList.get(i), "indImport");
			origComb.setIndImport(OrigComb.IndImport.Enum.forString(indImport));
			String cUFOrig = Dom4JUtil.getElementContent(origCombList.get(i), "cUFOrig");
			origComb.setCUFOrig(TCodUfIBGE.Enum.forString(cUFOrig));
			origComb.setPOrig(Dom4JUtil.getElementContent(origCombList.get(i), "pOrig"));
			comb.setOrigCombArray(i, origComb);
		}

		return comb;
	}

	/**
	 * Every vehicle field is copied without blank checks. tpop, vin, condveic and tprest are
	 * parsed as enums.
	 */
	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd setVeicProd(Element veicProdNaoTratado) {
		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd veicProd = br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd.Factory
				.newInstance();
		veicProd.setTpOp(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd.TpOp.Enum
				.forString(Dom4JUtil.getElementContent(veicProdNaoTratado, "tpop")));
		veicProd.setChassi(Dom4JUtil.getElementContent(veicProdNaoTratado, "chassi"));
		veicProd.setCCor(Dom4JUtil.getElementContent(veicProdNaoTratado, "ccor"));
		veicProd.setXCor(Dom4JUtil.getElementContent(veicProdNaoTratado, "xcor"));
		veicProd.setPot(Dom4JUtil.getElementContent(veicProdNaoTratado, "pot"));
		veicProd.setCilin(Dom4JUtil.getElementContent(veicProdNaoTratado, "cilin"));
		veicProd.setPesoL(Dom4JUtil.getElementContent(veicProdNaoTratado, "pesol"));
		veicProd.setPesoB(Dom4JUtil.getElementContent(veicProdNaoTratado, "pesob"));
		veicProd.setNSerie(Dom4JUtil.getElementContent(veicProdNaoTratado, "nserie"));
		veicProd.setTpComb(Dom4JUtil.getElementContent(veicProdNaoTratado, "tpcomb"));
		veicProd.setNMotor(Dom4JUtil.getElementContent(veicProdNaoTratado, "nmotor"));
		veicProd.setCMT(Dom4JUtil.getElementContent(veicProdNaoTratado, "cmt"));
		veicProd.setDist(Dom4JUtil.getElementContent(veicProdNaoTratado, "dist"));
		veicProd.setAnoMod(Dom4JUtil.getElementContent(veicProdNaoTratado, "anomod"));
		veicProd.setAnoFab(Dom4JUtil.getElementContent(veicProdNaoTratado, "anofab"));
		veicProd.setTpPint(Dom4JUtil.getElementContent(veicProdNaoTratado, "tppint"));
		veicProd.setTpVeic(Dom4JUtil.getElementContent(veicProdNaoTratado, "tpveic"));
		veicProd.setEspVeic(Dom4JUtil.getElementContent(veicProdNaoTratado, "espveic"));
		veicProd.setVIN(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd.VIN.Enum
				.forString(Dom4JUtil.getElementContent(veicProdNaoTratado, "vin")));
		veicProd.setCondVeic(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd.CondVeic.Enum
				.forString(Dom4JUtil.getElementContent(veicProdNaoTratado, "condveic")));
		veicProd.setCMod(Dom4JUtil.getElementContent(veicProdNaoTratado, "cmod"));
		veicProd.setCCorDENATRAN(Dom4JUtil.getElementContent(veicProdNaoTratado, "ccordenatran"));
		veicProd.setLota(Dom4JUtil.getElementContent(veicProdNaoTratado, "lota"));
		veicProd.setTpRest(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd.TpRest.Enum
				.forString(Dom4JUtil.getElementContent(veicProdNaoTratado, "tprest")));
		return veicProd;
	}

	private static br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS setICMS(Element impostoNaoTratado) {

		br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS icms = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS();

		// Each ICMS group is checked independently, so every group present under imposto is copied
		// onto the same ICMS node.
		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS00") != null) {
			icms.setICMS00(setICMS00(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS00")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS02") != null) {
			icms.setICMS02(setICMS02(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS02")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS10") != null) {
			icms.setICMS10(setICMS10(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS10")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS15") != null) {
			icms.setICMS15(setICMS15(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS15")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS20") != null) {
			icms.setICMS20(setICMS20(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS20")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS30") != null) {
			icms.setICMS30(setICMS30(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS30")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS40") != null) {
			icms.setICMS40(setICMS40(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS40")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS51") != null) {
			icms.setICMS51(setICMS51(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS51")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS53") != null) {
			icms.setICMS53(setICMS53(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS53")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS60") != null) {
			icms.setICMS60(setICMS60(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS60")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS61") != null) {
			icms.setICMS61(setICMS61(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS61")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS70") != null) {
			icms.setICMS70(setICMS70(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS70")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS90") != null) {
			icms.setICMS90(setICMS90(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMS90")));
		}

		setIcmsContinuacao(icms, impostoNaoTratado);
		return icms;

	}

	/**
	 * This continues setICMS for ICMSPart, ICMSST and the Simples (SN) groups, using the same
	 * look-up-and-set pattern.
	 */
	private static void setIcmsContinuacao(br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS icms, Element impostoNaoTratado) {
		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSPart") != null) {
			icms.setICMSPart(setIcmsPart(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSPart")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSST") != null) {
			icms.setICMSST(setIcmsSt(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSST")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN101") != null) {
			icms.setICMSSN101(setIcmsSn101(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN101")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN102") != null) {
			icms.setICMSSN102(setIcmsSn102(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN102")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN201") != null) {
			icms.setICMSSN201(setIcmsSn201(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN201")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN202") != null) {
			icms.setICMSSN202(setIcmsSn202(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN202")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN500") != null) {
			icms.setICMSSN500(setIcmsSn500(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN500")));
		}

		if (Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN900") != null) {
			icms.setICMSSN900(setIcmsSn900(Dom4JUtil.getElementByName(impostoNaoTratado, "ICMSSN900")));
		}
	}

	private static ICMSSN900 setIcmsSn900(Element icmssn900NaoTratado) {
		ICMSSN900 icmssn900 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSSN900();
		icmssn900.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmssn900NaoTratado, "orig")));
		icmssn900.setCSOSN(ICMSSN900.CSOSN.Enum.forString(Dom4JUtil.getElementContent(icmssn900NaoTratado, "csosn")));
		// In ICMSSN900 only orig and csosn are mandatory. All base, ST, FCP and credit fields are
		// set only when present.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmssn900NaoTratado, "modbc"))) {
			icmssn900.setModBC(ICMSSN900.ModBC.Enum.forString(Dom4JUtil.getElementContent(icmssn900NaoTratado, "modbc")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmssn900NaoTratado, "vbc"))) {
			icmssn900.setVBC(Dom4JUtil.getElementContent(icmssn900NaoTratado, "vbc"));
		}
		setIfNotBlankField(valor -> icmssn900.setPRedBC(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "predbc"));
		setIfNotBlankField(valor -> icmssn900.setPICMS(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "picms"));
		setIfNotBlankField(valor -> icmssn900.setVICMS(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "vicms"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmssn900NaoTratado, "modbcst"))) {
			icmssn900.setModBCST(ICMSSN900.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icmssn900NaoTratado, "modbcst")));
		}
		setIfNotBlankField(valor -> icmssn900.setPMVAST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icmssn900.setPRedBCST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "predbcst"));
		setIfNotBlankField(valor -> icmssn900.setVBCST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "vbcst"));
		setIfNotBlankField(valor -> icmssn900.setPICMSST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "picmsst"));
		setIfNotBlankField(valor -> icmssn900.setVICMSST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icmssn900.setVBCFCPST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icmssn900.setPFCPST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icmssn900.setVFCPST(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "vfcpst"));
		setIfNotBlankField(valor -> icmssn900.setPCredSN(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "pcredsn"));
		setIfNotBlankField(valor -> icmssn900.setVCredICMSSN(valor), Dom4JUtil.getElementContent(icmssn900NaoTratado, "vcredicmssn"));
		return icmssn900;
	}

	private static ICMSSN500 setIcmsSn500(Element icmssn500NaoTratado) {
		ICMSSN500 icmssn500 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSSN500();
		icmssn500.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmssn500NaoTratado, "orig")));
		icmssn500.setCSOSN(ICMSSN500.CSOSN.Enum.forString(Dom4JUtil.getElementContent(icmssn500NaoTratado, "csosn")));
		setIfNotBlankField(valor -> icmssn500.setVBCSTRet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vbcstret"));
		setIfNotBlankField(valor -> icmssn500.setPST(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "pst"));
		setIfNotBlankField(valor -> icmssn500.setVICMSSubstituto(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vicmssubstituto"));
		setIfNotBlankField(valor -> icmssn500.setVICMSSTRet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vicmsstret"));
		setIfNotBlankField(valor -> icmssn500.setVBCFCPSTRet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vbcfcpstret"));
		setIfNotBlankField(valor -> icmssn500.setPFCPSTRet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "pfcpstret"));
		setIfNotBlankField(valor -> icmssn500.setVFCPSTRet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vfcpstret"));
		setIfNotBlankField(valor -> icmssn500.setPRedBCEfet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "predbcefet"));
		setIfNotBlankField(valor -> icmssn500.setVBCEfet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vbcefet"));
		setIfNotBlankField(valor -> icmssn500.setPICMSEfet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "picmsefet"));
		setIfNotBlankField(valor -> icmssn500.setVICMSEfet(valor), Dom4JUtil.getElementContent(icmssn500NaoTratado, "vicmsefet"));
		return icmssn500;
	}

	private static ICMSSN202 setIcmsSn202(Element icmssn202NaoTratado) {
		ICMSSN202 icmssn202 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSSN202();
		icmssn202.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmssn202NaoTratado, "orig")));
		icmssn202.setCSOSN(ICMSSN202.CSOSN.Enum.forString(Dom4JUtil.getElementContent(icmssn202NaoTratado, "csosn")));
		// In ICMSSN202 modbcst, vbcst, picmsst and vicmsst are always set. pmvast, predbcst and
		// the FCP-ST trio are optional.
		icmssn202.setModBCST(ICMSSN202.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icmssn202NaoTratado, "modbcst")));
		setIfNotBlankField(valor -> icmssn202.setPMVAST(valor), Dom4JUtil.getElementContent(icmssn202NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icmssn202.setPRedBCST(valor), Dom4JUtil.getElementContent(icmssn202NaoTratado, "predbcst"));
		icmssn202.setVBCST(Dom4JUtil.getElementContent(icmssn202NaoTratado, "vbcst"));
		icmssn202.setPICMSST(Dom4JUtil.getElementContent(icmssn202NaoTratado, "picmsst"));
		icmssn202.setVICMSST(Dom4JUtil.getElementContent(icmssn202NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icmssn202.setVBCFCPST(valor), Dom4JUtil.getElementContent(icmssn202NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icmssn202.setPFCPST(valor), Dom4JUtil.getElementContent(icmssn202NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icmssn202.setVFCPST(valor), Dom4JUtil.getElementContent(icmssn202NaoTratado, "vfcpst"));
		return icmssn202;
	}

	private static ICMSSN201 setIcmsSn201(Element icmssn201NaoTratado) {
		ICMSSN201 icmssn201 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSSN201();
		icmssn201.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmssn201NaoTratado, "orig")));
		icmssn201.setCSOSN(ICMSSN201.CSOSN.Enum.forString(Dom4JUtil.getElementContent(icmssn201NaoTratado, "csosn")));
		icmssn201.setModBCST(ICMSSN201.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icmssn201NaoTratado, "modbcst")));
		setIfNotBlankField(valor -> icmssn201.setPMVAST(valor), Dom4JUtil.getElementContent(icmssn201NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icmssn201.setPRedBCST(valor), Dom4JUtil.getElementContent(icmssn201NaoTratado, "predbcst"));
		icmssn201.setVBCST(Dom4JUtil.getElementContent(icmssn201NaoTratado, "vbcst"));
		icmssn201.setPICMSST(Dom4JUtil.getElementContent(icmssn201NaoTratado, "picmsst"));
		icmssn201.setVICMSST(Dom4JUtil.getElementContent(icmssn201NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icmssn201.setVBCFCPST(valor), Dom4JUtil.getElementContent(icmssn201NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icmssn201.setPFCPST(valor), Dom4JUtil.getElementContent(icmssn201NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icmssn201.setVFCPST(valor), Dom4JUtil.getElementContent(icmssn201NaoTratado, "vfcpst"));
		// ICMSSN201 additionally always carries the Simples credit percentage and value.
		icmssn201.setPCredSN(Dom4JUtil.getElementContent(icmssn201NaoTratado, "pcredsn"));
		icmssn201.setVCredICMSSN(Dom4JUtil.getElementContent(icmssn201NaoTratado, "vcredicmssn"));
		return icmssn201;
	}

	private static ICMSSN102 setIcmsSn102(Element icmssn102NaoTratado) {
		ICMSSN102 icmssn102 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSSN102();
		icmssn102.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmssn102NaoTratado, "orig")));
		icmssn102.setCSOSN(ICMSSN102.CSOSN.Enum.forString(Dom4JUtil.getElementContent(icmssn102NaoTratado, "csosn")));
		return icmssn102;
	}

	private static ICMSSN101 setIcmsSn101(Element icmssn101NaoTratado) {
		ICMSSN101 icmssn101 = EnviNFeDocument.Factory.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe()
				.addNewDet().addNewImposto().addNewICMS().addNewICMSSN101();
		icmssn101.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmssn101NaoTratado, "orig")));
		icmssn101.setCSOSN(ICMSSN101.CSOSN.Enum.forString(Dom4JUtil.getElementContent(icmssn101NaoTratado, "csosn")));
		icmssn101.setPCredSN(Dom4JUtil.getElementContent(icmssn101NaoTratado, "pcredsn"));
		icmssn101.setVCredICMSSN(Dom4JUtil.getElementContent(icmssn101NaoTratado, "vcredicmssn"));
		return icmssn101;
	}

	private static ICMSST setIcmsSt(Element icmsstNaoTratado) {
		ICMSST icmsst = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSST();
		icmsst.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmsstNaoTratado, "orig")));
		icmsst.setCST(ICMSST.CST.Enum.forString(Dom4JUtil.getElementContent(icmsstNaoTratado, "cst")));
		// In ICMSST vbcstret, vicmsstret, vbcstdest and vicmsstdest are always set. The other
		// retention and effective fields are optional.
		icmsst.setVBCSTRet(Dom4JUtil.getElementContent(icmsstNaoTratado, "vbcstret"));
		setIfNotBlankField(valor -> icmsst.setPST(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "pst"));
		setIfNotBlankField(valor -> icmsst.setVICMSSubstituto(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "vicmssubstituto"));
		icmsst.setVICMSSTRet(Dom4JUtil.getElementContent(icmsstNaoTratado, "vicmsstret"));
		setIfNotBlankField(valor -> icmsst.setVBCFCPSTRet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "vbcfcpstret"));
		setIfNotBlankField(valor -> icmsst.setPFCPSTRet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "pfcpstret"));
		setIfNotBlankField(valor -> icmsst.setVFCPSTRet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "vfcpstret"));
		icmsst.setVBCSTDest(Dom4JUtil.getElementContent(icmsstNaoTratado, "vbcstdest"));
		icmsst.setVICMSSTDest(Dom4JUtil.getElementContent(icmsstNaoTratado, "vicmsstdest"));
		setIfNotBlankField(valor -> icmsst.setPRedBCEfet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "predbcefet"));
		setIfNotBlankField(valor -> icmsst.setVBCEfet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "vbcefet"));
		setIfNotBlankField(valor -> icmsst.setPICMSEfet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "picmsefet"));
		setIfNotBlankField(valor -> icmsst.setVICMSEfet(valor), Dom4JUtil.getElementContent(icmsstNaoTratado, "vicmsefet"));
		return icmsst;
	}

	private static ICMSPart setIcmsPart(Element icmsPartNaoTratado) {
		ICMSPart icmsPart = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMSPart();
		icmsPart.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icmsPartNaoTratado, "orig")));
		icmsPart.setCST(ICMSPart.CST.Enum.forString(Dom4JUtil.getElementContent(icmsPartNaoTratado, "cst")));
		icmsPart.setModBC(ICMSPart.ModBC.Enum.forString(Dom4JUtil.getElementContent(icmsPartNaoTratado, "modbc")));
		icmsPart.setVBC(Dom4JUtil.getElementContent(icmsPartNaoTratado, "vbc"));
		setIfNotBlankField(valor -> icmsPart.setPRedBC(valor), Dom4JUtil.getElementContent(icmsPartNaoTratado, "predbc"));
		icmsPart.setPICMS(Dom4JUtil.getElementContent(icmsPartNaoTratado, "picms"));
		icmsPart.setVICMS(Dom4JUtil.getElementContent(icmsPartNaoTratado, "vicms"));
		icmsPart.setModBCST(ICMSPart.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icmsPartNaoTratado, "modbcst")));
		setIfNotBlankField(valor -> icmsPart.setPMVAST(valor), Dom4JUtil.getElementContent(icmsPartNaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icmsPart.setPRedBCST(valor), Dom4JUtil.getElementContent(icmsPartNaoTratado, "predbcst"));
		icmsPart.setVBCST(Dom4JUtil.getElementContent(icmsPartNaoTratado, "vbcst"));
		icmsPart.setPICMSST(Dom4JUtil.getElementContent(icmsPartNaoTratado, "picmsst"));
		icmsPart.setVICMSST(Dom4JUtil.getElementContent(icmsPartNaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icmsPart.setVBCFCPST(valor), Dom4JUtil.getElementContent(icmsPartNaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icmsPart.setPFCPST(valor), Dom4JUtil.getElementContent(icmsPartNaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icmsPart.setVFCPST(valor), Dom4JUtil.getElementContent(icmsPartNaoTratado, "vfcpst"));
		// In ICMSPart pbcop and ufst are always set, with ufst parsed through the TUf enum.
		icmsPart.setPBCOp(Dom4JUtil.getElementContent(icmsPartNaoTratado, "pbcop"));
		icmsPart.setUFST(
				br.com.zenmeren.nfe.TUf.Enum.forString(Dom4JUtil.getElementContent(icmsPartNaoTratado, "ufst")));
		return icmsPart;
	}

	private static ICMS90 setICMS90(Element icms90NaoTratado) {
		ICMS90 icms90 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMS90();
		icms90.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms90NaoTratado, "orig")));
		icms90.setCST(ICMS90.CST.Enum.forString(Dom4JUtil.getElementContent(icms90NaoTratado, "cst")));
		// In ICMS90 every field after orig and cst is optional. Both enum modalities are guarded,
		// so a blank value is never passed to forString.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms90NaoTratado, "modbc"))) {
			icms90.setModBC(ICMS90.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms90NaoTratado, "modbc")));
		}
		setIfNotBlankField(valor -> icms90.setVBC(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vbc"));
		setIfNotBlankField(valor -> icms90.setPRedBC(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "predbc"));
		setIfNotBlankField(valor -> icms90.setPICMS(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "picms"));
		setIfNotBlankField(valor -> icms90.setVICMS(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vicms"));
		setIfNotBlankField(valor -> icms90.setVBCFCP(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vbcfcp"));
		setIfNotBlankField(valor -> icms90.setPFCP(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "pfcp"));
		setIfNotBlankField(valor -> icms90.setVFCP(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vfcp"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms90NaoTratado, "modbcst"))) {
			icms90.setModBCST(ICMS90.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icms90NaoTratado, "modbcst")));
		}
		setIfNotBlankField(valor -> icms90.setPMVAST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icms90.setPRedBCST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "predbcst"));
		setIfNotBlankField(valor -> icms90.setVBCST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vbcst"));
		setIfNotBlankField(valor -> icms90.setPICMSST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "picmsst"));
		setIfNotBlankField(valor -> icms90.setVICMSST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icms90.setVBCFCPST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icms90.setPFCPST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icms90.setVFCPST(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vfcpst"));
		setIfNotBlankField(valor -> icms90.setVICMSDeson(valor), Dom4JUtil.getElementContent(icms90NaoTratado, "vicmsdeson"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms90NaoTratado, "motdesicms"))) {
			icms90.setMotDesICMS(ICMS90.MotDesICMS.Enum.forString(Dom4JUtil.getElementContent(icms90NaoTratado, "motdesicms")));
		}
		// indDeduzDeson is read once into a local and set only when it has text. The same pattern
		// is used in ICMS70, ICMS40, ICMS30 and ICMS20.
		String indDeduzDeson = Dom4JUtil.getElementContent(icms90NaoTratado, "inddeduzdeson");
		if (StringUtils.isNotBlank(indDeduzDeson)) {
			icms90.setIndDeduzDeson(ICMS90.IndDeduzDeson.Enum.forString(indDeduzDeson));
		}
		return icms90;
	}

	private static ICMS70 setICMS70(Element icms70NaoTratado) {
		ICMS70 icms70 = EnviNFeDocument.Factory
				.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto().addNewICMS()
				.addNewICMS70();
		icms70.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms70NaoTratado, "orig")));
		icms70.setCST(ICMS70.CST.Enum.forString(Dom4JUtil.getElementContent(icms70NaoTratado, "cst")));
		icms70.setModBC(ICMS70.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms70NaoTratado, "modbc")));
		icms70.setPRedBC(Dom4JUtil.getElementContent(icms70NaoTratado, "predbc"));
		icms70.setVBC(Dom4JUtil.getElementContent(icms70NaoTratado, "vbc"));
		icms70.setPICMS(Dom4JUtil.getElementContent(icms70NaoTratado, "picms"));
		icms70.setVICMS(Dom4JUtil.getElementContent(icms70NaoTratado, "vicms"));

		setIfNotBlankField(valor -> icms70.setVBCFCP(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "vbcfcp"));
		setIfNotBlankField(valor -> icms70.setPFCP(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "pfcp"));
		setIfNotBlankField(valor -> icms70.setVFCP(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "vfcp"));
		icms70.setModBCST(ICMS70.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icms70NaoTratado, "modbcst")));
		setIfNotBlankField(valor -> icms70.setPMVAST(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icms70.setPRedBCST(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "predbcst"));
		icms70.setVBCST(Dom4JUtil.getElementContent(icms70NaoTratado, "vbcst"));
		icms70.setPICMSST(Dom4JUtil.getElementContent(icms70NaoTratado, "picmsst"));
		icms70.setVICMSST(Dom4JUtil.getElementContent(icms70NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icms70.setVBCFCPST(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icms70.setPFCPST(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icms70.setVFCPST(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "vfcpst"));
		setIfNotBlankField(valor -> icms70.setVICMSDeson(valor), Dom4JUtil.getElementContent(icms70NaoTratado, "vicmsdeson"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms70NaoTratado, "motdesicms"))) {
			icms70.setMotDesICMS(ICMS70.MotDesICMS.Enum.forString(Dom4JUtil.getElementContent(icms70NaoTratado, "motdesicms")));
		}
		String indDeduzDeson = Dom4JUtil.getElementContent(icms70NaoTratado, "inddeduzdeson");
		if (StringUtils.isNotBlank(indDeduzDeson)) {
			icms70.setIndDeduzDeson(ICMS70.IndDeduzDeson.Enum.forString(indDeduzDeson));
		}
		return icms70;
	}

	private static ICMS60 setICMS60(Element icms60NaoTratado) {
		ICMS60 icms60 = EnviNFeDocument.Factory.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe()
				.addNewDet().addNewImposto().addNewICMS().addNewICMS60();
		icms60.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms60NaoTratado, "orig")));
		icms60.setCST(ICMS60.CST.Enum.forString(Dom4JUtil.getElementContent(icms60NaoTratado, "cst")));
		// In ICMS60 every field after cst is optional. A group with only orig and cst is therefore
		// valid here.
		setIfNotBlankField(valor -> icms60.setVBCSTRet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vbcstret"));
		setIfNotBlankField(valor -> icms60.setPST(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "pst"));
		setIfNotBlankField(valor -> icms60.setVICMSSubstituto(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vicmssubstituto"));
		setIfNotBlankField(valor -> icms60.setVICMSSTRet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vicmsstret"));
		setIfNotBlankField(valor -> icms60.setVBCFCPSTRet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vbcfcpstret"));
		setIfNotBlankField(valor -> icms60.setPFCPSTRet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "pfcpstret"));
		setIfNotBlankField(valor -> icms60.setVFCPSTRet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vfcpstret"));
		setIfNotBlankField(valor -> icms60.setPRedBCEfet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "predbcefet"));
		setIfNotBlankField(valor -> icms60.setVBCEfet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vbcefet"));
		setIfNotBlankField(valor -> icms60.setPICMSEfet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "picmsefet"));
		setIfNotBlankField(valor -> icms60.setVICMSEfet(valor), Dom4JUtil.getElementContent(icms60NaoTratado, "vicmsefet"));
		return icms60;
	}

	private static ICMS51 setICMS51(Element icms51NaoTratado) {
		ICMS51 icms51 = EnviNFeDocument.Factory.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe()
				.addNewDet().addNewImposto().addNewICMS().addNewICMS51();
		icms51.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms51NaoTratado, "orig")));
		icms51.setCST(ICMS51.CST.Enum.forString(Dom4JUtil.getElementContent(icms51NaoTratado, "cst")));
		// modbc is only parsed when it has text. The remaining ICMS51 values, including the
		// deferral fields pdif and vicmsdif, are optional.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms51NaoTratado, "modbc"))) {
			icms51.setModBC(ICMS51.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms51NaoTratado, "modbc")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms51NaoTratado, "modbc"))) {
			icms51.setModBC(ICMS51.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms51NaoTratado, "modbc")));
		}
		setIfNotBlankField(valor -> icms51.setPRedBC(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "predbc"));
		setIfNotBlankField(valor -> icms51.setVBC(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "vbc"));
		setIfNotBlankField(valor -> icms51.setPICMS(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "picms"));
		setIfNotBlankField(valor -> icms51.setVICMSOp(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "vicmsop"));
		setIfNotBlankField(valor -> icms51.setPDif(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "pdif"));
		setIfNotBlankField(valor -> icms51.setVICMSDif(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "vicmsdif"));
		setIfNotBlankField(valor -> icms51.setVICMS(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "vicms"));
		setIfNotBlankField(valor -> icms51.setVBCFCP(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "vbcfcp"));
		setIfNotBlankField(valor -> icms51.setPFCP(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "pfcp"));
		setIfNotBlankField(valor -> icms51.setVFCP(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "vfcp"));
		setIfNotBlankField(valor -> icms51.setCBenefRBC(valor), Dom4JUtil.getElementContent(icms51NaoTratado, "cbenefrbc"));

		return icms51;
	}

	private static ICMS40 setICMS40(Element icms40NaoTratado) {
		ICMS40 icms40 = EnviNFeDocument.Factory.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe()
				.addNewDet().addNewImposto().addNewICMS().addNewICMS40();
		icms40.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms40NaoTratado, "orig")));
		icms40.setCST(ICMS40.CST.Enum.forString(Dom4JUtil.getElementContent(icms40NaoTratado, "cst")));
		// In ICMS40 vicms and the exemption fields are optional. motdesicms is parsed only when
		// not blank.
		setIfNotBlankField(valor -> icms40.setVICMS(valor), Dom4JUtil.getElementContent(icms40NaoTratado, "vicms"));
		setIfNotBlankField(valor -> icms40.setVICMSDeson(valor), Dom4JUtil.getElementContent(icms40NaoTratado, "vicmsdeson"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms40NaoTratado, "motdesicms"))) {
			icms40.setMotDesICMS(ICMS40.MotDesICMS.Enum.forString(Dom4JUtil.getElementContent(icms40NaoTratado, "motdesicms")));
		}
		String indDeduzDeson = Dom4JUtil.getElementContent(icms40NaoTratado, "inddeduzdeson");
		if (StringUtils.isNotBlank(indDeduzDeson)) {
			icms40.setIndDeduzDeson(ICMS40.IndDeduzDeson.Enum.forString(indDeduzDeson));
		}
		return icms40;
	}

	private static ICMS30 setICMS30(Element icms30NaoTratado) {
		ICMS30 icms30 = EnviNFeDocument.Factory.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe()
				.addNewDet().addNewImposto().addNewICMS().addNewICMS30();
		icms30.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms30NaoTratado, "orig")));
		icms30.setCST(ICMS30.CST.Enum.forString(Dom4JUtil.getElementContent(icms30NaoTratado, "cst")));
		// ICMS30 has no own-operation base. Only the ST modality, base, rate and value are always
		// set.
		icms30.setModBCST(ICMS30.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icms30NaoTratado, "modbcst")));
		setIfNotBlankField(valor -> icms30.setPMVAST(valor), Dom4JUtil.getElementContent(icms30NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icms30.setPRedBCST(valor), Dom4JUtil.getElementContent(icms30NaoTratado, "predbcst"));
		icms30.setVBCST(Dom4JUtil.getElementContent(icms30NaoTratado, "vbcst"));
		icms30.setPICMSST(Dom4JUtil.getElementContent(icms30NaoTratado, "picmsst"));
		icms30.setVICMSST(Dom4JUtil.getElementContent(icms30NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icms30.setVBCFCPST(valor), Dom4JUtil.getElementContent(icms30NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icms30.setPFCPST(valor), Dom4JUtil.getElementContent(icms30NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icms30.setVFCPST(valor), Dom4JUtil.getElementContent(icms30NaoTratado, "vfcpst"));
		setIfNotBlankField(valor -> icms30.setVICMSDeson(valor), Dom4JUtil.getElementContent(icms30NaoTratado, "vicmsdeson"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms30NaoTratado, "motdesicms"))) {
			icms30.setMotDesICMS(ICMS30.MotDesICMS.Enum.forString(Dom4JUtil.getElementContent(icms30NaoTratado, "motdesicms")));
		}
		String indDeduzDeson = Dom4JUtil.getElementContent(icms30NaoTratado, "inddeduzdeson");
		if (StringUtils.isNotBlank(indDeduzDeson)) {
			icms30.setIndDeduzDeson(ICMS30.IndDeduzDeson.Enum.forString(indDeduzDeson));
		}
		return icms30;
	}

	private static ICMS20 setICMS20(Element icms20NaoTratado) {
		ICMS20 icms20 = EnviNFeDocument.Factory.newInstance().addNewEnviNFe().addNewNFe().addNewInfNFe()
				.addNewDet().addNewImposto().addNewICMS().addNewICMS20();
		icms20.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms20NaoTratado, "orig")));
		icms20.setCST(ICMS20.CST.Enum.forString(Dom4JUtil.getElementContent(icms20NaoTratado, "cst")));
		// In ICMS20 modbc, predbc, vbc, picms and vicms are always set. The FCP and exemption
		// fields are optional.
		icms20.setModBC(ICMS20.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms20NaoTratado, "modbc")));
		icms20.setPRedBC(Dom4JUtil.getElementContent(icms20NaoTratado, "predbc"));
		icms20.setVBC(Dom4JUtil.getElementContent(icms20NaoTratado, "vbc"));
		icms20.setPICMS(Dom4JUtil.getElementContent(icms20NaoTratado, "picms"));
		icms20.setVICMS(Dom4JUtil.getElementContent(icms20NaoTratado, "vicms"));
		setIfNotBlankField(valor -> icms20.setVBCFCP(valor), Dom4JUtil.getElementContent(icms20NaoTratado, "vbcfcp"));
		setIfNotBlankField(valor -> icms20.setPFCP(valor), Dom4JUtil.getElementContent(icms20NaoTratado, "pfcp"));
		setIfNotBlankField(valor -> icms20.setVFCP(valor), Dom4JUtil.getElementContent(icms20NaoTratado, "vfcp"));
		setIfNotBlankField(valor -> icms20.setVICMSDeson(valor), Dom4JUtil.getElementContent(icms20NaoTratado, "vicmsdeson"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icms20NaoTratado, "motdesicms"))) {
			icms20.setMotDesICMS(ICMS20.MotDesICMS.Enum.forString(Dom4JUtil.getElementContent(icms20NaoTratado, "motdesicms")));
		}
		String indDeduzDeson = Dom4JUtil.getElementContent(icms20NaoTratado, "inddeduzdeson");
		if (StringUtils.isNotBlank(indDeduzDeson)) {
			icms20.setIndDeduzDeson(ICMS20.IndDeduzDeson.Enum.forString(indDeduzDeson));
		}
		return icms20;
	}

	private static ICMS10 setICMS10(Element icms10NaoTratado) {
		EnviNFeDocument iCMS10Novo = EnviNFeDocument.Factory.newInstance();
		ICMS10 icms10 = iCMS10Novo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto()
				.addNewICMS().addNewICMS10();
		icms10.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms10NaoTratado, "orig")));
		icms10.setCST(ICMS10.CST.Enum.forString(Dom4JUtil.getElementContent(icms10NaoTratado, "cst")));
		// In ICMS10 the own-operation and ST core values are always set. MVA, ST base reduction
		// and both FCP trios are optional.
		icms10.setModBC(ICMS10.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms10NaoTratado, "modbc")));
		icms10.setVBC(Dom4JUtil.getElementContent(icms10NaoTratado, "vbc"));
		icms10.setPICMS(Dom4JUtil.getElementContent(icms10NaoTratado, "picms"));
		icms10.setVICMS(Dom4JUtil.getElementContent(icms10NaoTratado, "vicms"));
		setIfNotBlankField(valor -> icms10.setVBCFCP(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "vbcfcp"));
		setIfNotBlankField(valor -> icms10.setPFCP(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "pfcp"));
		setIfNotBlankField(valor -> icms10.setVFCP(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "vfcp"));
		icms10.setModBCST(ICMS10.ModBCST.Enum.forString(Dom4JUtil.getElementContent(icms10NaoTratado, "modbcst")));
		setIfNotBlankField(valor -> icms10.setPMVAST(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "pmvast"));
		setIfNotBlankField(valor -> icms10.setPRedBCST(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "predbcst"));
		icms10.setVBCST(Dom4JUtil.getElementContent(icms10NaoTratado, "vbcst"));
		icms10.setPICMSST(Dom4JUtil.getElementContent(icms10NaoTratado, "picmsst"));
		icms10.setVICMSST(Dom4JUtil.getElementContent(icms10NaoTratado, "vicmsst"));
		setIfNotBlankField(valor -> icms10.setVBCFCPST(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "vbcfcpst"));
		setIfNotBlankField(valor -> icms10.setPFCPST(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "pfcpst"));
		setIfNotBlankField(valor -> icms10.setVFCPST(valor), Dom4JUtil.getElementContent(icms10NaoTratado, "vfcpst"));
		return icms10;

	}

	private static ICMS00 setICMS00(Element icms00NaoTratado) {
		EnviNFeDocument iCMS00Novo = EnviNFeDocument.Factory.newInstance();
		ICMS00 icms00 = iCMS00Novo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto()
				.addNewICMS()
				.addNewICMS00();

		icms00.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms00NaoTratado, "orig")));
		icms00.setCST(ICMS00.CST.Enum.forString(Dom4JUtil.getElementContent(icms00NaoTratado, "cst")));
		// In ICMS00 modbc, vbc, picms and vicms are always set. Only pfcp and vfcp are optional.
		icms00.setModBC(ICMS00.ModBC.Enum.forString(Dom4JUtil.getElementContent(icms00NaoTratado, "modbc")));
		icms00.setVBC(Dom4JUtil.getElementContent(icms00NaoTratado, "vbc"));
		icms00.setPICMS(Dom4JUtil.getElementContent(icms00NaoTratado, "picms"));
		icms00.setVICMS(Dom4JUtil.getElementContent(icms00NaoTratado, "vicms"));
		setIfNotBlankField(valor -> icms00.setPFCP(valor), Dom4JUtil.getElementContent(icms00NaoTratado, "pfcp"));
		setIfNotBlankField(valor -> icms00.setVFCP(valor), Dom4JUtil.getElementContent(icms00NaoTratado, "vfcp"));
		return icms00;
	}

	private static ICMS02 setICMS02(Element icms02NaoTratado) {
		EnviNFeDocument iCMS02Novo = EnviNFeDocument.Factory.newInstance();
		ICMS02 icms02 = iCMS02Novo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto()
				.addNewICMS().addNewICMS02();
		icms02.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms02NaoTratado, "orig")));
		// The ICMS02, ICMS15, ICMS53 and ICMS61 groups read "CST" and camel-cased keys such as
		// qBCMono. The other ICMS groups read lower-case keys like "cst".
		icms02.setCST(ICMS02.CST.Enum.forString(Dom4JUtil.getElementContent(icms02NaoTratado, "CST")));
		setIfNotBlankField(valor -> icms02.setQBCMono(valor), Dom4JUtil.getElementContent(icms02NaoTratado, "qBCMono"));
		icms02.setAdRemICMS(Dom4JUtil.getElementContent(icms02NaoTratado, "adRemICMS"));
		icms02.setVICMSMono(Dom4JUtil.getElementContent(icms02NaoTratado, "vICMSMono"));
		return icms02;

	}

	private static ICMS15 setICMS15(Element icms15NaoTratado) {
		EnviNFeDocument iCMS15Novo = EnviNFeDocument.Factory.newInstance();
		ICMS15 icms15 = iCMS15Novo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto()
				.addNewICMS().addNewICMS15();

		icms15.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms15NaoTratado, "orig")));
		icms15.setCST(ICMS15.CST.Enum.forString(Dom4JUtil.getElementContent(icms15NaoTratado, "CST")));
		setIfNotBlankField(valor -> icms15.setQBCMono(valor), Dom4JUtil.getElementContent(icms15NaoTratado, "qBCMono"));
		icms15.setAdRemICMS(Dom4JUtil.getElementContent(icms15NaoTratado, "adRemICMS"));
		icms15.setVICMSMono(Dom4JUtil.getElementContent(icms15NaoTratado, "vICMSMono"));
		setIfNotBlankField(valor -> icms15.setQBCMonoReten(valor), Dom4JUtil.getElementContent(icms15NaoTratado, "qBCMonoReten"));
		icms15.setAdRemICMSReten(Dom4JUtil.getElementContent(icms15NaoTratado, "adRemICMSReten"));
		icms15.setVICMSMonoReten(Dom4JUtil.getElementContent(icms15NaoTratado, "vICMSMonoReten"));
		setIfNotBlankField(valor -> icms15.setPRedAdRem(valor), Dom4JUtil.getElementContent(icms15NaoTratado, "pRedAdRem"));
		// The motRedAdRem enum is only set for non-blank text, so a missing reason leaves the
		// element absent instead of set from an empty string.
		String motRedAdRemString = Dom4JUtil.getElementContent(icms15NaoTratado, "motRedAdRem");
		if (StringUtils.isNotBlank(motRedAdRemString)) {
			ICMS15.MotRedAdRem.Enum motRedAdRem = ICMS15.MotRedAdRem.Enum.forString(motRedAdRemString);
			icms15.setMotRedAdRem(motRedAdRem);
		}
		return icms15;
	}

	private static ICMS53 setICMS53(Element icms53NaoTratado) {
		EnviNFeDocument iCMS53Novo = EnviNFeDocument.Factory.newInstance();
		ICMS53 icms53 = iCMS53Novo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto()
				.addNewICMS().addNewICMS53();

		icms53.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms53NaoTratado, "orig")));
		icms53.setCST(ICMS53.CST.Enum.forString(Dom4JUtil.getElementContent(icms53NaoTratado, "CST")));
		setIfNotBlankField(valor -> icms53.setQBCMono(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "qBCMono"));
		// In ICMS53 every monophasic value is optional, unlike ICMS02, ICMS15 and ICMS61, where
		// adRem and vICMSMono are always set.
		setIfNotBlankField(valor -> icms53.setAdRemICMS(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "adRemICMS"));
		setIfNotBlankField(valor -> icms53.setVICMSMonoOp(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "vICMSMonoOp"));
		setIfNotBlankField(valor -> icms53.setPDif(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "pDif"));
		setIfNotBlankField(valor -> icms53.setVICMSMonoDif(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "vICMSMonoDif"));
		setIfNotBlankField(valor -> icms53.setVICMSMono(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "vICMSMono"));
		setIfNotBlankField(valor -> icms53.setQBCMonoDif(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "qBCMonoDif"));
		setIfNotBlankField(valor -> icms53.setAdRemICMSDif(valor), Dom4JUtil.getElementContent(icms53NaoTratado, "adRemICMSDif"));
		return icms53;
	}

	private static ICMS61 setICMS61(Element icms61NaoTratado) {
		EnviNFeDocument iCMS61Novo = EnviNFeDocument.Factory.newInstance();
		ICMS61 icms61 = iCMS61Novo.addNewEnviNFe().addNewNFe().addNewInfNFe().addNewDet().addNewImposto()
				.addNewICMS().addNewICMS61();
		icms61.setOrig(Torig.Enum.forString(Dom4JUtil.getElementContent(icms61NaoTratado, "orig")));
		icms61.setCST(ICMS61.CST.Enum.forString(Dom4JUtil.getElementContent(icms61NaoTratado, "CST")));
		setIfNotBlankField(valor -> icms61.setQBCMonoRet(valor), Dom4JUtil.getElementContent(icms61NaoTratado, "qBCMonoRet"));
		icms61.setAdRemICMSRet(Dom4JUtil.getElementContent(icms61NaoTratado, "adRemICMSRet"));
		icms61.setVICMSMonoRet(Dom4JUtil.getElementContent(icms61NaoTratado, "vICMSMonoRet"));
		return icms61;
	}

}
