/*
 * Copies the infAdic groups of a dom4j source tree into a generated InfNFe, adding one InfAdic per
 * source element. For each item the two free-text fields go through setIfNotBlankField, and
 * obscont entries are added here. The continuation method then receives the same InfAdic and
 * source item to add obsfisco and procref entries. Every repeated child becomes one new entry,
 * appended in source order.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsCont;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsFisco;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ProcRef;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjInfAdic {

	private ConversorNfeJsonOobjToXmlOobjInfAdic() {

	}

	public static void converterParaXmlOobj(InfNFe inf, Element documentoNaoTratado) {
		converterInfNfeInfAdic(inf, documentoNaoTratado);
	}

	private static void converterInfNfeInfAdic(InfNFe inf, Element documentoNaoTratado) {
		// infAdic is matched under documentoNaoTratado itself; two matching elements yield two
		// InfAdic entries on inf.
		List<Element> infAdicListNaoTratado = Dom4JUtil.getElementsByName(documentoNaoTratado, "infAdic");
		for (int i = 0; i < infAdicListNaoTratado.size(); i++) {
			InfAdic infAdic = inf.addNewInfAdic();
			Element infAdicNaoTratadoItem = infAdicListNaoTratado.get(i);
			// Each free-text value is handed to setIfNotBlankField together with a lambda that
			// calls the matching setter on this item's InfAdic.
			ConversorNfeJsonToXmlOobj
					.setIfNotBlankField(valor -> infAdic.setInfAdFisco(valor),
							Dom4JUtil.getElementContent(infAdicNaoTratadoItem, "infadfisco"));
			ConversorNfeJsonToXmlOobj
					.setIfNotBlankField(valor -> infAdic.setInfCpl(valor),
							Dom4JUtil.getElementContent(infAdicNaoTratadoItem, "infCpl"));
			if (Dom4JUtil.getElementsByName(infAdicNaoTratadoItem, "obscont") != null) {
				List<Element> obsconts = Dom4JUtil.getElementsByName(infAdicNaoTratadoItem, "obscont");
				// Each obscont becomes a new ObsCont whose xcampo and xtexto are copied without
				// blank checks.
				for (int j = 0; j < obsconts.size(); j++) {
					ObsCont obscont = infAdic.addNewObsCont();
					obscont.setXCampo(Dom4JUtil.getElementContent(obsconts.get(j), "xcampo"));
					obscont.setXTexto(Dom4JUtil.getElementContent(obsconts.get(j), "xtexto"));
				}
			}
			converterInfNfeInfAdicContinuacao(infAdic, infAdicNaoTratadoItem);

		}
	}

	/**
	 * Works on the InfAdic already created for this item, so its entries land beside the obscont
	 * ones.
	 */
	private static void converterInfNfeInfAdicContinuacao(InfAdic infAdic, Element infAdicNaoTratadoItem) {
		if (Dom4JUtil.getElementsByName(infAdicNaoTratadoItem, "obsfisco") != null) {
			List<Element> obsfiscos = Dom4JUtil.getElementsByName(infAdicNaoTratadoItem, "obsfisco");
			for (int j = 0; j < obsfiscos.size(); j++) {
				ObsFisco obsfisco = infAdic.addNewObsFisco();
				obsfisco.setXCampo(Dom4JUtil.getElementContent(obsfiscos.get(j), "xcampo"));
				obsfisco.setXTexto(Dom4JUtil.getElementContent(obsfiscos.get(j), "xtexto"));
			}
		}
		if (Dom4JUtil.getElementsByName(infAdicNaoTratadoItem, "procref") != null) {
			List<Element> procrefs = Dom4JUtil.getElementsByName(infAdicNaoTratadoItem, "procref");
			for (int j = 0; j < procrefs.size(); j++) {
				ProcRef procref = infAdic.addNewProcRef();
				procref.setNProc(Dom4JUtil.getElementContent(procrefs.get(j), "nproc"));
				// indproc is always converted to its enum, while tpato is converted only when not
				// blank.
				procref.setIndProc(ProcRef.IndProc.Enum
						.forString(Dom4JUtil.getElementContent(procrefs.get(j), "indproc")));
				if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(procrefs.get(j), "tpato"))) {
					procref.setTpAto(ProcRef.TpAto.Enum
							.forString(Dom4JUtil.getElementContent(procrefs.get(j), "tpato")));
				}
			}
		}
	}

}
