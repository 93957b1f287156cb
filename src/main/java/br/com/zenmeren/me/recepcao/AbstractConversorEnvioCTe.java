/*
 * Supplies the CT-e details for the conversion base class: the schema path for each version and
 * mode, the rewrite of the enviCTe envelope, and the extraction of one CTe from a batch.
 * Pre-converters come from five abstract hooks that subclasses implement, one per version. The
 * versioned lookup calls one hook. The no-argument lookup joins all five in ascending version
 * order.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractConversorEnvioCTe extends AbstractConversorEnvioBase {

	protected AbstractConversorEnvioCTe(Element xconv) {
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.CTE;
	}

	@Override
	protected String getPathSchema(VERSAO_ME versao, boolean sincrono) {
		String versaoSTR = versao.getVersao();
		// {0} appears twice: version "3.00" gives cte/schemas/sefaz/motor/3.00/cte_v3.00.xsd when
		// synchronous, and enviCTe_v3.00.xsd otherwise.
		return MessageFormat.format("cte/schemas/sefaz/motor/{0}/{1}_v{0}.xsd",versaoSTR, sincrono? "cte" : "enviCTe");
	}
	
	@Override
	protected String removerNamespacesNaoPermitidos(String xml, VERSAO_ME versao) {
		// Only the first enviCTe opening tag is rewritten, and all its attributes are replaced by
		// the CT-e namespace and the given version; input without that tag comes back unchanged.
		return xml.replaceFirst("\\<enviCTe[^\\>]*\\>", "<enviCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"" + versao.getVersao() + "\">");
	}
	
	@Override
	public List<PreConversor> getPreConversores(VERSAO_ME versao) {
		List<PreConversor> list = new ArrayList<PreConversor>();
	    
		switch (versao) {
		case CTE_1_02:
			// CTE_1_02 always fails here, so no hook is ever consulted for it.
			throw new RuntimeException("versao " + versao + " nao e mais suportada pela aplicacao. Utilize as versoes \"1.02\"");
		case CTE_1_03:
			list.addAll(getPreConversores1_03());
			break;
		case CTE_1_04:
			list.addAll(getPreConversores1_04());
			break;
		case CTE_2_00:
			list.addAll(getPreConversores2_00());
			break;
		case CTE_3_00:
			list.addAll(getPreConversores3_00());
			break;
		case CTE_4_00:
			list.addAll(getPreConversores4_00());
			break;
		default:
			// Any constant without its own case above ends here.
			throw new RuntimeException("versao CT-e nao reconhecida por este conversor: " + versao);
		}
	    return list;
	}
	
	@Override
	public List<PreConversor> getPreConversores() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.addAll(getPreConversores1_03());
		list.addAll(getPreConversores1_04());
		list.addAll(getPreConversores2_00());
		list.addAll(getPreConversores3_00());
		list.addAll(getPreConversores4_00());
	    return list;
	}
	
	protected abstract List<PreConversor> getPreConversores1_03();
	protected abstract List<PreConversor> getPreConversores1_04();
	protected abstract List<PreConversor> getPreConversores2_00();
	protected abstract List<PreConversor> getPreConversores3_00();
	protected abstract List<PreConversor> getPreConversores4_00();

	@Override
	protected String getXmlMeFromXmlLote(String xmlLote) {
		int inicio = xmlLote.indexOf("<CTe");
		// The 5 is the length of "/CTe>", so the cut ends just after the first closing CTe tag.
		int fim = xmlLote.indexOf("/CTe>") + 5;
		// Attributes on the opening CTe tag are dropped in favour of the bare namespace
		// declaration.
		return xmlLote.substring(inicio, fim)
				.replaceFirst("\\<CTe[^\\>]*\\>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
	}
}
