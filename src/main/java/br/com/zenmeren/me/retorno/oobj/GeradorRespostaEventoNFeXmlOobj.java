/*
 * Takes the Sefaz event reply built by the parent class and converts its RetEnvEvento (nfe2_00
 * schema) into a single TRetEvento in this application's schema before serializing. It answers XML
 * event messages in the Oobj layout for both NF-e and NFC-e. The return file name comes straight
 * from RetornoUtil.
 */
package br.com.zenmeren.me.retorno.oobj;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.ConversorEventoNFCeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.ConversorEventoNFeXmlOobj;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.RetEventoDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TRetEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.inf.portalfiscal.nfe2_00.eventos.RetEnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEnvEvento;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostaEventoNFeXmlOobj extends GeradorRespostaEventoNFeSefaz {


	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if (ConversorEventoNFeXmlOobj.getInstance(null).reconhece(msg) ||
			ConversorEventoNFCeXmlOobj.getInstance(null).reconhece(msg)) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected String getNomeArquivoRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}

	@Override
	protected String converterRespostaString(
			RetEnvEventoDocument retEnvEventoDoc) {
		
		TRetEnvEvento tRetEnv = retEnvEventoDoc.getRetEnvEvento();
		
		TRetEvento retEventoOobj = TRetEvento.Factory
				.newInstance(new XmlOptions().setDocumentType(TRetEvento.type));
		TRetEvento.InfEvento infEventoOobj = retEventoOobj.addNewInfEvento();
		
		// The lot id serves both as the Id attribute and as idLote.
		infEventoOobj.setId(tRetEnv.getIdLote());
		infEventoOobj.setIdLote(tRetEnv.getIdLote());
		
		// The environment is mapped through its string form, and null is passed when the lot has
		// no tpAmb.
		infEventoOobj.setTpAmb(TAmb.Enum.forString(tRetEnv.getTpAmb() != null ? tRetEnv
				.getTpAmb().toString() : null));
		infEventoOobj.setCStat(tRetEnv.getCStat());
		infEventoOobj.setXMotivo(tRetEnv.getXMotivo());
		
		// Only the first per-event return is copied. Without any, the reply carries only the
		// lot-level fields.
		if (ArrayUtils.isNotEmpty(tRetEnv.getRetEventoArray())) {
		
			br.inf.portalfiscal.nfe2_00.eventos.TRetEvento retEventoSefaz = tRetEnv
					.getRetEventoArray()[0];
			retEventoSefaz.getVersao();
			br.inf.portalfiscal.nfe2_00.eventos.TRetEvento.InfEvento infEventoSefaz = retEventoSefaz
					.getInfEvento();
			
			// tpEvento is set only when non-blank, since it must map to an enum value.
			if (StringUtils.isNotBlank(infEventoSefaz.getTpEvento())) {
				infEventoOobj.setTpEvento(TTpEvento.Enum.forString(infEventoSefaz.getTpEvento()));
			}
			// defaultIfBlank passes blank source values on as null instead of empty strings.
			infEventoOobj.setVerAplic(StringUtils.defaultIfBlank(infEventoSefaz.getVerAplic(), null));
			// cOrgao is converted between the two schemas' enums through its string form.
			infEventoOobj.setCOrgao(TCOrgaoIBGE.Enum.forString(infEventoSefaz.getCOrgao().toString()));
			infEventoOobj.setChNFe(StringUtils.defaultIfBlank(infEventoSefaz.getChNFe(), null));
		
			infEventoOobj.setXEvento(StringUtils.defaultIfBlank(infEventoSefaz.getXEvento(), null));
			infEventoOobj.setNSeqEvento(StringUtils.defaultIfBlank(infEventoSefaz.getNSeqEvento(), null));
			infEventoOobj.setCNPJDest(StringUtils.defaultIfBlank(infEventoSefaz.getCNPJDest(), null));
			infEventoOobj.setCPFDest(StringUtils.defaultIfBlank(infEventoSefaz.getCPFDest(), null));
			infEventoOobj.setEmailDest(StringUtils.defaultIfBlank(infEventoSefaz.getEmailDest(), null));
			infEventoOobj.setDhRegEvento(StringUtils.defaultIfBlank(infEventoSefaz.getDhRegEvento(), null));
			infEventoOobj.setNProt(StringUtils.defaultIfBlank(infEventoSefaz.getNProt(), null));
			
		}
		RetEventoDocument retEventoOobjDocumento = RetEventoDocument.Factory.newInstance();
		retEventoOobjDocumento.setRetEvento(retEventoOobj);
		
		return XmlBeanUtil.xmlText(retEventoOobjDocumento, true, true);
	}

}
