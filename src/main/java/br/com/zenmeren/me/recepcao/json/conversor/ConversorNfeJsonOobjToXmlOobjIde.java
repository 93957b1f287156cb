/*
 * Copies the ide group of a parsed source document, held as a dom4j element tree, into a generated
 * Ide object. The public entry point only delegates to the private converter. That converter finds
 * the ide child, reads each field by tag name and calls the matching setter, turning coded values
 * into generated enums through forString. Most optional fields are set only when their text is not
 * blank, so a missing or empty tag leaves the target unset. Referenced documents go through a loop
 * that fills one NFref per nfref element, helped by builders for the nested RefNF, RefNFP and
 * RefECF objects, while emailCopia has its own builder.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IdDest;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefECF;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefNF;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.NFref.RefNFP;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjIde {

	/**
	 * Private, so the class is reached only through its static entry point.
	 */
	private ConversorNfeJsonOobjToXmlOobjIde() {

	}

	/**
	 * The caller supplies the Ide to fill; documentoNaoTratado is the element whose ide child
	 * holds the source values.
	 */
	public static void converterParaXmlOobj(Ide ide, Element documentoNaoTratado) {
		converterInfNfeIde(ide, documentoNaoTratado);
	}

	private static void converterInfNfeIde(Ide ide, Element documentoNaoTratado) {
		// Every later read is relative to this element, so tags sitting directly under
		// documentoNaoTratado are not seen.
		Element ideNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "ide");
		// cuf, natOp, serie, nnf, cmunfg, tpimp and finnfe are passed to their setters whatever
		// text the lookup returns; every other field in this method is guarded by a test.
		ide.setCUF(TCodUfIBGE.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "cuf")));
		// Guarded fields are read twice, once for the test and once for the value; whitespace-only
		// text counts as blank, so a cnf of three spaces leaves CNF unset.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "cnf"))) {
			ide.setCNF(Dom4JUtil.getElementContent(ideNaoTratado, "cnf"));
		}
		ide.setNatOp(Dom4JUtil.getElementContent(ideNaoTratado, "natOp"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "indpag"))) {
			ide.setIndPag(Ide.IndPag.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "indpag")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "mod"))) {
			ide.setMod(TMod.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "mod")));
		}
		ide.setSerie(Dom4JUtil.getElementContent(ideNaoTratado, "serie"));
		ide.setNNF(Dom4JUtil.getElementContent(ideNaoTratado, "nnf"));

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "dhemi"))) {
			ide.setDhEmi(Dom4JUtil.getElementContent(ideNaoTratado, "dhemi"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "dhsaient"))) {
			ide.setDhSaiEnt(Dom4JUtil.getElementContent(ideNaoTratado, "dhsaient"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "tpnf"))) {
			ide.setTpNF(Ide.TpNF.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "tpnf")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "iddest"))) {
			ide.setIdDest(IdDest.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "iddest")));
		}
		ide.setCMunFG(Dom4JUtil.getElementContent(ideNaoTratado, "cmunfg"));
		// nfref may repeat, and the helper runs only when at least one was found, so a source
		// without it adds no NFref entries.
		List<Element> nfrefList = Dom4JUtil.getElementsByName(ideNaoTratado, "nfref");
		if (CollectionUtils.isNotEmpty(nfrefList)) {
			setNFref(ide, nfrefList);
		}
		ide.setTpImp(Ide.TpImp.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "tpimp")));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "cdv"))) {
			ide.setCDV(Dom4JUtil.getElementContent(ideNaoTratado, "cdv"));
		}
		ide.setFinNFe(TFinNFe.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "finnfe")));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "indfinal"))) {
			ide.setIndFinal(Ide.IndFinal.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "indfinal")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "indpres"))) {
			ide.setIndPres(Ide.IndPres.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "indpres")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "indIntermed"))) {
			ide.setIndIntermed(Ide.IndIntermed.Enum.forString(Dom4JUtil.getElementContent(ideNaoTratado, "indIntermed")));
		}
		// The whole emailCopia element, not its text, goes to the helper, which reads its own
		// child tags.
		if (Dom4JUtil.getElementByName(ideNaoTratado, "emailCopia") != null) {
			ide.setEmailCopia(setEmailCopia(Dom4JUtil.getElementByName(ideNaoTratado, "emailcopia")));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "dhcont"))) {
			ide.setDhCont(Dom4JUtil.getElementContent(ideNaoTratado, "dhcont"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(ideNaoTratado, "xjust"))) {
			ide.setXJust(Dom4JUtil.getElementContent(ideNaoTratado, "xjust"));
		}
	}

	/**
	 * Builds a standalone TEmailCopia from the element's children and returns it for the caller to
	 * attach; listaemails is always copied, while enviardanfe, enviarboleto and tipo are added
	 * only when not blank.
	 */
	private static TEmailCopia setEmailCopia(Element emailCopiaNaoTratado) {
		TEmailCopia emailCopia = TEmailCopia.Factory.newInstance();
		emailCopia.setListaEmails(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "listaemails"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "enviardanfe"))) {
			// addNewEnviarDanfe creates the child first and its text is then set through
			// setStringValue; enviarboleto follows the same two steps.
			emailCopia.addNewEnviarDanfe().setStringValue(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "enviardanfe"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "enviarboleto"))) {
			emailCopia.addNewEnviarBoleto().setStringValue(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "enviarboleto"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "tipo"))) {
			emailCopia.setTipo(TEmailCopia.Tipo.Enum.forString(Dom4JUtil.getElementContent(emailCopiaNaoTratado, "tipo")));
		}
		return emailCopia;
	}

	/**
	 * For each source nfref, in order, appends one NFref to ide and fills a single reference kind,
	 * tested in this order: refnfe, refNFeSig, refnf, refnfp, refcte, refecf. Only the first tag
	 * the lookup finds is used, so an element carrying both refnfe and refcte gets only RefNFe,
	 * and one carrying none of them still adds an NFref with nothing set.
	 */
	private static void setNFref(Ide ide, List<Element> nfrefListNaoTratado) {
		for (int i = 0; i < nfrefListNaoTratado.size(); i++) {
			Ide.NFref nFref = ide.addNewNFref();
			if (Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refnfe") != null) {
				nFref.setRefNFe(Dom4JUtil.getElementContent(nfrefListNaoTratado.get(i), "refnfe"));
			} else if (Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refNFeSig") != null) {
				nFref.setRefNFeSig(Dom4JUtil.getElementContent(nfrefListNaoTratado.get(i), "refNFeSig"));
			} else if (Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refnf") != null) {
				// Structured references are built by the helpers below from the child element and
				// then attached to this NFref.
				nFref.setRefNF(setRefNF(Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refnf")));
			} else if (Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refnfp") != null) {
				nFref.setRefNFP(setRefNFP(Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refnfp")));
			} else if (Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refcte") != null) {
				nFref.setRefCTe(Dom4JUtil.getElementContent(nfrefListNaoTratado.get(i), "refcte"));
			} else if (Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refecf") != null) {
				nFref.setRefECF(setRefECF(Dom4JUtil.getElementByName(nfrefListNaoTratado.get(i), "refecf")));
			}
			ide.setNFrefArray(i, nFref);
		}
	}

	/**
	 * Builds a RefECF from its element: mod is converted to its enum, and necf and ncoo are copied
	 * as text, with no blank checks.
	 */
	private static RefECF setRefECF(Element refecfNaoTratado) {
		RefECF refECF = RefECF.Factory.newInstance();
		refECF.setMod(RefECF.Mod.Enum.forString(Dom4JUtil.getElementContent(refecfNaoTratado, "mod")));
		refECF.setNECF(Dom4JUtil.getElementContent(refecfNaoTratado, "necf"));
		refECF.setNCOO(Dom4JUtil.getElementContent(refecfNaoTratado, "ncoo"));
		return refECF;
	}

	/**
	 * cpf wins over cnpj: a non-blank cpf sets CPF and cnpj is not read; otherwise CNPJ is set
	 * from cnpj whatever its content. The remaining fields are copied without checks.
	 */
	private static RefNFP setRefNFP(Element refnpfNaoTratado) {
		RefNFP refNFP = RefNFP.Factory.newInstance();
		refNFP.setCUF(TCodUfIBGE.Enum.forString(Dom4JUtil.getElementContent(refnpfNaoTratado, "cuf")));
		refNFP.setAAMM(Dom4JUtil.getElementContent(refnpfNaoTratado, "aamm"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(refnpfNaoTratado, "cpf"))) {
			refNFP.setCPF(Dom4JUtil.getElementContent(refnpfNaoTratado, "cpf"));
		} else {
			refNFP.setCNPJ(Dom4JUtil.getElementContent(refnpfNaoTratado, "cnpj"));
		}
		refNFP.setIE(Dom4JUtil.getElementContent(refnpfNaoTratado, "ie"));
		refNFP.setMod(RefNFP.Mod.Enum.forString(Dom4JUtil.getElementContent(refnpfNaoTratado, "mod")));
		refNFP.setSerie(Dom4JUtil.getElementContent(refnpfNaoTratado, "serie"));
		refNFP.setNNF(Dom4JUtil.getElementContent(refnpfNaoTratado, "nnf"));
		return refNFP;
	}

	/**
	 * Same shape as the RefNFP builder, but CNPJ is the only issuer identifier and every field is
	 * copied without a blank check.
	 */
	private static RefNF setRefNF(Element refNfNaoTratado) {
		RefNF refNF = RefNF.Factory.newInstance();
		refNF.setCUF(TCodUfIBGE.Enum.forString(Dom4JUtil.getElementContent(refNfNaoTratado, "cuf")));
		refNF.setAAMM(Dom4JUtil.getElementContent(refNfNaoTratado, "aamm"));
		refNF.setCNPJ(Dom4JUtil.getElementContent(refNfNaoTratado, "cnpj"));
		refNF.setMod(RefNF.Mod.Enum.forString(Dom4JUtil.getElementContent(refNfNaoTratado, "mod")));
		refNF.setSerie(Dom4JUtil.getElementContent(refNfNaoTratado, "serie"));
		refNF.setNNF(Dom4JUtil.getElementContent(refNfNaoTratado, "nnf"));
		return refNF;
	}

}
