/*
 * Turns NF-e and CT-e XML, given either as text or as parsed XMLBeans objects, into
 * MensagemEletronicaXml wrappers, and turns lot-receipt query responses into RetConsReci wrappers.
 * The text entry point asks XmlBeanUtil for the preferred version and TIPO_DOCUMENTO for the
 * document kind. It then parses with the matching generated schema class and passes the parsed
 * object to the static XmlObject overload. That overload picks a wrapper by runtime type,
 * unwrapping proc and envi envelopes down to the single NF-e or CT-e inside. Parse failures
 * surface as XbeanParseException; unsupported kinds, versions or types surface as
 * IllegalArgumentException.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.cte1_02.entidade.xbean.ECTeXbean_1_02;
import br.com.zenmeren.cte1_02.entidade.xbean.ERetConsReciCTe_1_02;
import br.com.zenmeren.cte1_04.entidade.xbean.ERetConsReciCTe_1_04;
import br.com.zenmeren.cte2_00.entidade.xbean.ERetConsReciCTe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.ERetConsReciMDFe_1_00;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.ENFeXbean_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.ERetConsReciNFe_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.nfe2.entidade.xbean.ENFeXbean_2_00;
import br.com.zenmeren.nfe2.entidade.xbean.ERetConsReciNFe_2_00;
import br.com.zenmeren.nfe3.entidade.xbean.ENFeXbean_3_00;
import br.com.zenmeren.nfe3.entidade.xbean.ERetConsReciNFe_3_00;
import br.com.zenmeren.nfe3_10.entidade.xbean.ERetConsReciNFe_3_10;
import br.com.zenmeren.nfe4_00.entidade.xbean.ERetConsReciNFe_4_00;
import br.inf.portalfiscal.cte.CTeDocument;
import br.inf.portalfiscal.cte.CteProcDocument;
import br.inf.portalfiscal.cte.EnviCTeDocument;
import br.inf.portalfiscal.cte.TCTe;
import br.inf.portalfiscal.cte1_04.RetConsReciCTeDocument;
import br.inf.portalfiscal.mdfe.RetConsReciMDFeDocument;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.NfeProcDocument;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class MensagemEletronicaXmlFactory {
	
	/**
	 * Set once per factory instance from FactoryUtil's shared factory; only the String overload of
	 * newMeXml uses it, so the static methods work without an instance.
	 */
	private XmlBeanUtil xmlBeanUtil = FactoryUtil.getFactory().get(XmlBeanUtil.class);
	
	/**
	 * Version and kind are both worked out from the raw string before any parsing. The version
	 * only picks a schema for the three NF-e kinds; the CT-e kinds always parse with the
	 * unversioned cte classes, whatever version was detected.
	 */
	public MensagemEletronicaXml newMeXml(String xml, EMensagemEletronicaPojo eme) throws XbeanParseException {
		VERSAO_ME versao = xmlBeanUtil.determinarVersaoPreferidaFromXml(xml);
		TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		try {
			switch (tipo) {
				case PROC_NFE: 
					switch(versao) {
						case NFE_1_10:
							// setDocumentType makes XMLBeans build the root as this version's
							// document type. The XmlObject overload below then finds the matching
							// wrapper by instanceof.
							return newMeXml(NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NfeProcDocument.type)), eme);
						case NFE_2_00:
							return newMeXml(br.inf.portalfiscal.nfe2_00.NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe2_00.NfeProcDocument.type)), eme);
						case NFE_3_00:
							return newMeXml(br.inf.portalfiscal.nfe3_00.NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_00.NfeProcDocument.type)), eme);
						// Only 1.10, 2.00 and 3.00 are parsed for NF-e kinds, so an NF-e of any
						// other detected version is rejected here without being parsed.
						default:
							throw new IllegalArgumentException("Documento XML nao reconhecido");
					}
				case ENVI_NFE: 
					switch(versao) {
						case NFE_1_10:
							return newMeXml(EnviNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(EnviNFeDocument.type)), eme);
						case NFE_2_00:
							return newMeXml(br.inf.portalfiscal.nfe2_00.EnviNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe2_00.EnviNFeDocument.type)), eme);
						case NFE_3_00:
							return newMeXml(br.inf.portalfiscal.nfe3_00.EnviNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_00.EnviNFeDocument.type)), eme);
						default:
							throw new IllegalArgumentException("Documento XML nao reconhecido");
					}
				case NFE: 
					switch(versao) {
						case NFE_1_10:
							return newMeXml(NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type)), eme);
						case NFE_2_00:
							return newMeXml(br.inf.portalfiscal.nfe2_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe2_00.NFeDocument.type)), eme);
						case NFE_3_00:
							return newMeXml(br.inf.portalfiscal.nfe3_00.NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe3_00.NFeDocument.type)), eme);
						default:
							throw new IllegalArgumentException("Documento XML nao reconhecido");
					}
				case PROC_CTE: 
					// No document type is forced for CT-e, so XMLBeans picks the type from the
					// root element. The overload only accepts the unversioned cte document
					// classes.
					return newMeXml(CteProcDocument.Factory.parse(xml), eme);
				case ENVI_CTE: 
					return newMeXml(EnviCTeDocument.Factory.parse(xml), eme);
				case CTE: 
					return newMeXml(CTeDocument.Factory.parse(xml), eme);
				default:
					throw new IllegalArgumentException("Documento XML nao reconhecido");
			}
		} catch (XmlException e) {
			// Only XmlException is wrapped; an IllegalArgumentException from an unrecognised kind
			// or version leaves this method unchanged.
			throw new XbeanParseException(e);
		}
	}
	
	/**
	 * The lower-cased simple name of the runtime class is a coarse first filter: a name containing
	 * "nfe" goes to the NF-e checks and one containing "cte" goes to the CT-e checks. Within each
	 * group the exact type is then matched with instanceof.
	 */
	public static MensagemEletronicaXml newMeXml(XmlObject xmlObject, EMensagemEletronicaPojo eme) {
		String nome = xmlObject.getClass().getSimpleName();
		if (nome.toLowerCase().contains("nfe")) {
			if (xmlObject instanceof NFeDocument) {
				return ENFeXbean_1_10.newInstance((NFeDocument)xmlObject, eme);
			} else if (xmlObject instanceof TNFe) {
				return ENFeXbean_1_10.newInstance((TNFe)xmlObject, eme);
			} else if (xmlObject instanceof NfeProcDocument) {
				// Only the NFe element inside nfeProc reaches the wrapper; nothing else from the
				// proc envelope is passed on.
				return ENFeXbean_1_10.newInstance(((NfeProcDocument) xmlObject).getNfeProc().getNFe(), eme);
			} else if (xmlObject instanceof EnviNFeDocument) {
				// Only the first NF-e of the batch is wrapped; any further entries in enviNFe are
				// ignored.
				return ENFeXbean_1_10.newInstance(((EnviNFeDocument) xmlObject).getEnviNFe().getNFeArray(0), eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe2_00.NFeDocument) {
				return ENFeXbean_2_00.newInstance((br.inf.portalfiscal.nfe2_00.NFeDocument)xmlObject, eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe2_00.TNFe) {
				return ENFeXbean_2_00.newInstance((br.inf.portalfiscal.nfe2_00.TNFe)xmlObject, eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe2_00.NfeProcDocument) {
				return ENFeXbean_2_00.newInstance(((br.inf.portalfiscal.nfe2_00.NfeProcDocument) xmlObject).getNfeProc().getNFe(), eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe2_00.EnviNFeDocument) {
				return ENFeXbean_2_00.newInstance(((br.inf.portalfiscal.nfe2_00.EnviNFeDocument) xmlObject).getEnviNFe().getNFeArray(0), eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe3_00.NFeDocument) {
				// Each 3.00 wrapper type (document, proc and envi) recurses with its inner TNFe,
				// so every 3.00 path ends in the TNFe branch that reads the model.
				return newMeXml(((br.inf.portalfiscal.nfe3_00.NFeDocument) xmlObject).getNFe(), eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe3_00.TNFe) {
				// A 3.00 serve NF-e e NFC-e: o modelo vem do ide
				br.inf.portalfiscal.nfe3_00.TNFe tnfe = (br.inf.portalfiscal.nfe3_00.TNFe) xmlObject;
				// The mod value from ide goes first, as a string, into ENFeXbean_3_00.newInstance
				// alongside the TNFe itself.
				return ENFeXbean_3_00.newInstance(tnfe.getInfNFe().getIde().getMod().toString(), tnfe, eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe3_00.NfeProcDocument) {
				return newMeXml(((br.inf.portalfiscal.nfe3_00.NfeProcDocument) xmlObject).getNfeProc().getNFe(), eme);
			} else if (xmlObject instanceof br.inf.portalfiscal.nfe3_00.EnviNFeDocument) {
				return newMeXml(((br.inf.portalfiscal.nfe3_00.EnviNFeDocument) xmlObject).getEnviNFe().getNFeArray(0), eme);
			} else {
				// Reached by any object whose class name contains "nfe" but which is not one of
				// the 1.10, 2.00 or 3.00 types listed above.
				throw new IllegalArgumentException("XmlObject nao reconhecido: " + xmlObject.getClass().getName());
			}
		} else if (nome.toLowerCase().contains("cte")) {
			// Every accepted CT-e type, whether document, bare TCTe, proc or envi, ends in the
			// 1.02 wrapper.
			if (xmlObject instanceof CTeDocument) {
				return ECTeXbean_1_02.newInstance((CTeDocument)xmlObject, eme);
			} else if (xmlObject instanceof TCTe) {
				return ECTeXbean_1_02.newInstance((TCTe)xmlObject, eme);
			} else if (xmlObject instanceof CteProcDocument) {
				return ECTeXbean_1_02.newInstance(((CteProcDocument) xmlObject).getCteProc().getCTe(), eme);
			} else if (xmlObject instanceof EnviCTeDocument) {
				// As with enviNFe, only the first CT-e of the batch is wrapped.
				return ECTeXbean_1_02.newInstance(((EnviCTeDocument) xmlObject).getEnviCTe().getCTeArray(0), eme);
			} else {
				throw new IllegalArgumentException("XmlObject nao reconhecido: " + xmlObject.getClass().getName());
			}
		} else {
			// Objects whose class name contains neither "nfe" nor "cte" never reach an instanceof
			// check.
			throw new IllegalArgumentException("XmlObject nao reconhecido: " + xmlObject.getClass().getName());
		}
	}
	
	/**
	 * Unlike newMeXml, there is no name filter here: each supported response type is checked
	 * directly, and the first match picks the wrapper.
	 */
	public static RetConsReci newRetConsReci(XmlObject xml) {
		if (xml instanceof RetConsReciNFeDocument) {
			// The unqualified RetConsReciNFeDocument is the nfe4_00 import, not the unversioned
			// nfe class checked next, which maps to the 1.10 wrapper.
			return new ERetConsReciNFe_4_00((RetConsReciNFeDocument)xml);
		} else if (xml instanceof br.inf.portalfiscal.nfe.RetConsReciNFeDocument) {
			return new ERetConsReciNFe_1_10((br.inf.portalfiscal.nfe.RetConsReciNFeDocument)xml);
		} else if (xml instanceof br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument) {
			return new ERetConsReciNFe_3_10((br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument)xml);
		} else if (xml instanceof br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument) {
			return new ERetConsReciNFe_3_00((br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument)xml);
		} else if (xml instanceof br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument) {
			return new ERetConsReciNFe_2_00((br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument)xml);
		} else if (xml instanceof RetConsReciCTeDocument) {
			// The unqualified RetConsReciCTeDocument is the cte1_04 import. The unversioned cte
			// class is a different type, handled two checks below by the 1.02 wrapper.
			return new ERetConsReciCTe_1_04((RetConsReciCTeDocument)xml);
		} else if (xml instanceof br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument) {
			return new ERetConsReciCTe((br.inf.portalfiscal.cte2_00.RetConsReciCTeDocument)xml);
		} else if (xml instanceof br.inf.portalfiscal.cte.RetConsReciCTeDocument) {
			return new ERetConsReciCTe_1_02((br.inf.portalfiscal.cte.RetConsReciCTeDocument)xml);
		} else if (xml instanceof RetConsReciMDFeDocument) {
			// MDF-e is handled only here, for receipt responses; newMeXml has no MDF-e branch.
			return new ERetConsReciMDFe_1_00((RetConsReciMDFeDocument)xml);
		} else {
			// A null argument fails every instanceof check and then throws NullPointerException
			// here, when getClass is called to build the message.
			throw new IllegalArgumentException("XmlObject nao é retorno de consulta de lote reconhecido: " + xml.getClass().getName());
		}
	}
	
}
