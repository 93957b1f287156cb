/*
 * Fills the caller's Total object in place from the 'total' child of a dom4j element. The ICMS
 * totals part is always built. The ISSQN and withheld-tax parts are built only when their child
 * elements exist. Each part is created fresh through its generated Factory, filled field by field
 * from child-element text, then attached to Total through its setter. Optional fields are set only
 * for non-blank text, while the mandatory ICMS amounts are copied as read.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjTotal {

	private ConversorNfeJsonOobjToXmlOobjTotal() {
	}

	/**
	 * The total argument is filled in place. The documentoNaoTratado argument is the parent
	 * expected to hold the 'total' child.
	 */
	public static void converterParaXmlOobj(TNFe.InfNFe.Total total, Element documentoNaoTratado) {
		converterInfNfeTotal(total, documentoNaoTratado);
	}

	private static void converterInfNfeTotal(TNFe.InfNFe.Total total, Element documentoNaoTratado) {
		Element totalNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "total");
		// ICMSTot is built and attached with no null check on the 'icmstot' element, unlike the
		// two optional blocks that follow.
		total.setICMSTot(setIcmsTot(Dom4JUtil.getElementByName(totalNaoTratado, "icmstot")));
		// The element is looked up once for the test and again for the conversion. When 'issqntot'
		// is absent, no ISSQNtot is created and total keeps none.
		if(Dom4JUtil.getElementByName(totalNaoTratado,"issqntot") != null){
			total.setISSQNtot(setIssqNtot(Dom4JUtil.getElementByName(totalNaoTratado, "issqntot")));
		}
		// Likewise, RetTrib is created and attached only when a 'rettrib' child exists.
		if(Dom4JUtil.getElementByName(totalNaoTratado,"rettrib") != null){
			total.setRetTrib(setRetTrib(Dom4JUtil.getElementByName(totalNaoTratado, "rettrib")));
		}
	}

	/**
	 * Hands each of the seven withheld amounts to ConversorNfeJsonToXmlOobj.setIfNotBlankField as
	 * a setter lambda plus the raw text read here. That shared helper decides whether each setter
	 * runs. The lambdas capture retTrib, which is returned after all seven calls.
	 */
	private static TNFe.InfNFe.Total.RetTrib setRetTrib(Element rettribNaoTratado) {
		final TNFe.InfNFe.Total.RetTrib retTrib = TNFe.InfNFe.Total.RetTrib.Factory.newInstance();
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVRetPIS(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "vretpis"));
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVRetCOFINS(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "vretcofins"));
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVRetCSLL(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "vretcsll"));
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVBCIRRF(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "vbcirrf"));
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVIRRF(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "virrf"));
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVBCRetPrev(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "vbcretprev"));
		ConversorNfeJsonToXmlOobj.setIfNotBlankField( valor -> retTrib.setVRetPrev(valor), Dom4JUtil.getElementContent(rettribNaoTratado, "vretprev"));
		return retTrib;
	}

	/**
	 * Creates an empty ISSQNtot and sets each of its twelve fields only when the matching child
	 * text is non-blank. An 'issqntot' element with no filled children therefore still yields an
	 * object that gets attached, just with no fields set.
	 */
	private static TNFe.InfNFe.Total.ISSQNtot setIssqNtot(Element issqntotNaoTratado) {
		final TNFe.InfNFe.Total.ISSQNtot issqNtot = TNFe.InfNFe.Total.ISSQNtot.Factory.newInstance();
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vserv"))) {
			issqNtot.setVServ(Dom4JUtil.getElementContent(issqntotNaoTratado, "vserv"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vbc"))) {
			issqNtot.setVBC(Dom4JUtil.getElementContent(issqntotNaoTratado, "vbc"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "viss"))) {
			issqNtot.setVISS(Dom4JUtil.getElementContent(issqntotNaoTratado, "viss"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vpis"))) {
			issqNtot.setVPIS(Dom4JUtil.getElementContent(issqntotNaoTratado, "vpis"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vcofins"))) {
			issqNtot.setVCOFINS(Dom4JUtil.getElementContent(issqntotNaoTratado, "vcofins"));
		}

		// dcompet is passed on as the raw string, with no date parsing in this method.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "dcompet"))) {
			issqNtot.setDCompet(Dom4JUtil.getElementContent(issqntotNaoTratado, "dcompet"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vdeducao"))) {
			issqNtot.setVDeducao(Dom4JUtil.getElementContent(issqntotNaoTratado, "vdeducao"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "voutro"))) {
			issqNtot.setVOutro(Dom4JUtil.getElementContent(issqntotNaoTratado, "voutro"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vdescincond"))) {
			issqNtot.setVDescIncond(Dom4JUtil.getElementContent(issqntotNaoTratado, "vdescincond"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vdesccond"))) {
			issqNtot.setVDescCond(Dom4JUtil.getElementContent(issqntotNaoTratado, "vdesccond"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "vissret"))) {
			issqNtot.setVISSRet(Dom4JUtil.getElementContent(issqntotNaoTratado, "vissret"));
		}
		// cregtrib is mapped through the generated CRegTrib enum's forString. Because of the
		// guard, blank text never reaches forString.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(issqntotNaoTratado, "cregtrib"))) {
			issqNtot.setCRegTrib(TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(Dom4JUtil.getElementContent(issqntotNaoTratado, "cregtrib")));
		}
		return issqNtot;
	}

	/**
	 * Fourteen amounts are set unconditionally as read: vbc, vicms, vbcst, vst, vprod, vfrete,
	 * vseg, vdesc, vii, vipi, vpis, vcofins, voutro and vnf. Every other field is set only when
	 * its text is non-blank.
	 */
	private static TNFe.InfNFe.Total.ICMSTot setIcmsTot(Element icmstotNaoTratado) {
		final TNFe.InfNFe.Total.ICMSTot icmsTot = TNFe.InfNFe.Total.ICMSTot.Factory.newInstance();
		icmsTot.setVBC(Dom4JUtil.getElementContent(icmstotNaoTratado, "vbc"));
		icmsTot.setVICMS(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicms"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicmsdeson"))) {
			icmsTot.setVICMSDeson(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicmsdeson"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcpufdest"))) {
			icmsTot.setVFCPUFDest(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcpufdest"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicmsufdest"))) {
			icmsTot.setVICMSUFDest(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicmsufdest"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicmsufremet"))) {
			icmsTot.setVICMSUFRemet(Dom4JUtil.getElementContent(icmstotNaoTratado, "vicmsufremet"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcp"))) {
			icmsTot.setVFCP(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcp"));
		}
		// vbcst and vst are set even when their text is blank, between two runs of guarded fields.
		icmsTot.setVBCST(Dom4JUtil.getElementContent(icmstotNaoTratado, "vbcst"));
		icmsTot.setVST(Dom4JUtil.getElementContent(icmstotNaoTratado, "vst"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcpst"))) {
			icmsTot.setVFCPST(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcpst"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcpstret"))) {
			icmsTot.setVFCPSTRet(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfcpstret"));
		}
		// The six keys from qBCMono through vICMSMonoRet are passed in mixed case, unlike the
		// lowercase keys elsewhere in this method, and reach getElementContent exactly as written.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "qBCMono"))) {
			icmsTot.setQBCMono(Dom4JUtil.getElementContent(icmstotNaoTratado, "qBCMono"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vICMSMono"))) {
			icmsTot.setVICMSMono(Dom4JUtil.getElementContent(icmstotNaoTratado, "vICMSMono"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "qBCMonoReten"))) {
			icmsTot.setQBCMonoReten(Dom4JUtil.getElementContent(icmstotNaoTratado, "qBCMonoReten"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vICMSMonoReten"))) {
			icmsTot.setVICMSMonoReten(Dom4JUtil.getElementContent(icmstotNaoTratado, "vICMSMonoReten"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "qBCMonoRet"))) {
			icmsTot.setQBCMonoRet(Dom4JUtil.getElementContent(icmstotNaoTratado, "qBCMonoRet"));
		}
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vICMSMonoRet"))) {
			icmsTot.setVICMSMonoRet(Dom4JUtil.getElementContent(icmstotNaoTratado, "vICMSMonoRet"));
		}
		// From vprod through vnf, every field except vipidevol is copied without a blank check.
		icmsTot.setVProd(Dom4JUtil.getElementContent(icmstotNaoTratado, "vprod"));
		icmsTot.setVFrete(Dom4JUtil.getElementContent(icmstotNaoTratado, "vfrete"));
		icmsTot.setVSeg(Dom4JUtil.getElementContent(icmstotNaoTratado, "vseg"));
		icmsTot.setVDesc(Dom4JUtil.getElementContent(icmstotNaoTratado, "vdesc"));
		icmsTot.setVII(Dom4JUtil.getElementContent(icmstotNaoTratado, "vii"));
		icmsTot.setVIPI(Dom4JUtil.getElementContent(icmstotNaoTratado, "vipi"));
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vipidevol"))) {
			icmsTot.setVIPIDevol(Dom4JUtil.getElementContent(icmstotNaoTratado, "vipidevol"));
		}
		icmsTot.setVPIS(Dom4JUtil.getElementContent(icmstotNaoTratado, "vpis"));
		icmsTot.setVCOFINS(Dom4JUtil.getElementContent(icmstotNaoTratado, "vcofins"));
		icmsTot.setVOutro(Dom4JUtil.getElementContent(icmstotNaoTratado, "voutro"));
		icmsTot.setVNF(Dom4JUtil.getElementContent(icmstotNaoTratado, "vnf"));
		// vtottrib is the last optional field. The finished object is returned so that
		// converterInfNfeTotal can hand it to setICMSTot.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(icmstotNaoTratado, "vtottrib"))) {
			icmsTot.setVTotTrib(Dom4JUtil.getElementContent(icmstotNaoTratado, "vtottrib"));
		}
		return icmsTot;
	}
}
