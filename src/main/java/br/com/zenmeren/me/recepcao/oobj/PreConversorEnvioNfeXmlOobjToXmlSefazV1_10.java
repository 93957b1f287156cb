/*
 * Turns an NF-e sending batch in the Oobj XML form into a SEFAZ enviNFe batch string for layout
 * 1.10. preTratar trims the raw XML, validarMensagemCrua checks it against the Oobj schema, and
 * preConverterParaString runs converter. converter parses the Oobj document, lifts tpAmb, tpEmis,
 * emailCopia and boletos out, swaps the namespace by text replacement and reparses, then
 * aprumarNFE fills defaults, sets cNF, cDV and the Id, drops zero-valued optional fields and
 * rewrites numeric ones. The lifted email and boletos XML goes into the caller's
 * EConteudoCustomizado. A static method separately maps a SEFAZ receipt-query reply into
 * ERetConsReciNFe.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TipoDocFiscal;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.entidade.xml.EProtNFe;
import br.com.zenmeren.nfe.entidade.xml.ERetConsReciNFe;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TMod;
import br.inf.portalfiscal.nfe.TProcEmi;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TVeiculo;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.xml.sax.SAXException;

/**
 * Declares input format NFE_XML_OOBJ, output format NFE_LOTE_SEFAZ and version NFE_1_10. The
 * version from getVersaoME also picks the schema path in getUrlSchema and fills the versao
 * attribute of the produced batch in converter.
 */
@Deprecated
public class PreConversorEnvioNfeXmlOobjToXmlSefazV1_10 extends AbstractPreConversorEnvioBase {

	private static Logger log = Logger.getLogger(PreConversorEnvioNfeXmlOobjToXmlSefazV1_10.class);
	
	/**
	 * The subSequence over the full length yields the same text as the literal. Both values feed
	 * String.replace in converter, which swaps every literal occurrence of the first URI for the
	 * second anywhere in the serialized XML, in attribute values and text content as well as
	 * namespace declarations.
	 */
	public static CharSequence namespaceOobj = "http://www.zenmeren.com.br/nfe".subSequence(0, "http://www.zenmeren.com.br/nfe".length());
	public static CharSequence namespaceNfe = "http://www.portalfiscal.inf.br/nfe".subSequence(0, "http://www.portalfiscal.inf.br/nfe".length());

	/**
	 * Static, so it is shared by every instance. getUrlSchema fills it on first use and returns it
	 * from then on, whatever getVersaoME returns on later calls. It stays null if the lookup
	 * fails, so the next call tries again.
	 */
	private static URL URL_SCHEMA_OOBJ = null;

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}
	
	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_1_10;
	}

	@Override
	protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// Replaces the raw content in place with its trimmed XML, so the later validation and
		// conversion read the trimmed text from the same EMensagemCrua.
		emsg.setConteudo(XmlBeanUtil.trimXml(emsg.getConteudo()));
		return emsg;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		// XmlException from parsing is rethrown unchecked with the parser message appended, while
		// ConversaoException from converter (bad email list) propagates as declared. The returned
		// string is the SEFAZ batch serialized by XmlBeanUtil.xmlText.
		EnviNFeDocument envi;
		try {
			envi = converter(emsg.getConteudo(), ecustom);
		} catch (XmlException e) {
			throw new RuntimeException("Erro no parse do xmlbeans Oobj: " + e.getMessage(), e);
		}
		return XmlBeanUtil.xmlText(envi);
	}

	@Override
	protected boolean suportaValidacao() {
		return true;
	}

	/**
	 * Builds the custom-content XML from the two pieces stripped out of the Oobj NFe. With only an
	 * email element E it returns "<conteudoCustomizado>E</conteudoCustomizado>". With both, the
	 * email comes first and the boletos second. With neither it returns null, which converter then
	 * stores or merges.
	 */
	protected String getConteudoCustomizado(final TNFe tnfe, final String xmlOobjPreConvertido) throws ConversaoException {

		String conteudoCustomizado = null;

		// Runs first because it also removes emailCopia from the bean, and it can throw
		// ConversaoException on a bad address list before anything else is changed.
		String strEmailCopia = extrairEmailsCopiaOobj(tnfe, xmlOobjPreConvertido);
		// The boletos XML is taken from the raw input text, not from the bean, so it keeps the
		// form it had in the submitted document. Only a null result counts as absent.
		String strBoletos = XMLParseUtil.buscarPrimeiraTag(xmlOobjPreConvertido, "boletos");
		
		if(tnfe.getBoletos() != null){
			// Removing boletos from the bean keeps it out of the text serialized and reparsed as
			// SEFAZ XML in converter. The content itself survives only through strBoletos.
			tnfe.unsetBoletos();//retira elemento boletos do NFE, ja extraido para o conteudo customizado
		}
		

		if (strEmailCopia != null || strBoletos != null) {
			StringBuilder sb = new StringBuilder(256);
			sb.append("<conteudoCustomizado>").append(strEmailCopia != null ? strEmailCopia : "").append(strBoletos != null ? strBoletos : "").append("</conteudoCustomizado>");
			conteudoCustomizado = sb.toString();
		}
		
		return conteudoCustomizado;
	}
	
	private String extrairEmailsCopiaOobj(final TNFe tnfe, final String xmlOobjPreConvertido) throws ConversaoException{
		
		final br.com.zenmeren.nfe.TNFe.InfNFe.Ide ide = tnfe.getInfNFe().getIde();
		String strEmailCopia = null;
		
		if(ide.getEmailCopia() != null){
			
			
			final TEmailCopia emailCopia = ide.getEmailCopia();
			final String separadorEmail = ",";
			
			if(!Texto.validarListaEmails(emailCopia.getListaEmails(), separadorEmail)){
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Um dos emails informados na lista \ufffd inv\ufffdlido ou nao foi utilizado o separador '" + separadorEmail + "': " + emailCopia.getListaEmails());
			}
			
			strEmailCopia = XmlBeanUtil.tagXmlText(emailCopia);
			ide.unsetEmailCopia();
		}
		
		return strEmailCopia;
	}

	public EnviNFeDocument converter(String loteOobj, EConteudoCustomizado ecustom) throws XmlException, ConversaoException {

		log.debug("parseando xmlbean oobj");
		
		// Parses with the Oobj EnviNFeDocument type forced as document type, so the bean tree uses
		// the Oobj classes that still carry tpAmb, tpEmis, emailCopia and boletos.
		br.com.zenmeren.nfe.EnviNFeDocument enviOobj = br.com.zenmeren.nfe.EnviNFeDocument.Factory.parse(loteOobj, new XmlOptions().setDocumentType(br.com.zenmeren.nfe.EnviNFeDocument.type));

		TEnviNFe tEnviOobj = enviOobj.getEnviNFe();

		//extrai tipo de ambiente
		TAmb.Enum amb = null;
		if(tEnviOobj.getTpAmb() != null){
			// The Oobj value is carried into the SEFAZ enum through its string form, so only
			// strings that TAmb.Enum.forString accepts come through. Unsetting it removes the
			// element from the batch before serialization, and the value is put back later on the
			// ide of the first NFe.
			amb = TAmb.Enum.forString(tEnviOobj.getTpAmb().toString());
			tEnviOobj.unsetTpAmb();//suprime elemento 'tpAmb' do lote, o valor vai para a ide da NFe

		}
		
		//extrai forma de emissao
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide.TpEmis.Enum tpemis =null;
		
		if(tEnviOobj.getTpEmis() != null){
	   		 // Same move as tpAmb: the batch-level tpEmis becomes the SEFAZ Ide.TpEmis enum by
	   		 // string and is removed from the batch so it can be set on the NFe ide after
	   		 // reparsing.
	   		 tpemis = br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide.TpEmis.Enum.forString(tEnviOobj.getTpEmis().toString());
			 tEnviOobj.unsetTpEmis();
		}
		
		//extrai conteudo customizado
		log.debug("extraindo conteudo customizado");
		// Must run before the bean is serialized below, because it unsets emailCopia and boletos
		// from the Oobj NFe; calling it later would leave those elements in the SEFAZ text.
		String xmlCustom = getConteudoCustomizado(tEnviOobj.getNFe(), loteOobj);

		
		// When the caller's object holds no custom XML yet, the new value is stored as is, even
		// when it is null. Otherwise ConversorUtil merges the existing XML with the new one, and
		// the new value may be null there too.
		if(ecustom.getXmlConteudoCustomizado() == null){
			ecustom.setXmlConteudoCustomizado(xmlCustom);
		}
		else{
			final ConversorUtil conversor =  ConversorUtil.getInstance();
			ecustom.setXmlConteudoCustomizado(conversor.mergeConteudoCustomizado(ecustom.getXmlConteudoCustomizado(), xmlCustom));
		}
		

		// Serializing and reparsing is how the Oobj bean tree becomes a SEFAZ bean tree: the text
		// is rewritten to the SEFAZ namespace and then parsed with the SEFAZ document type.
		String loteNFE = XmlBeanUtil.xmlText(enviOobj);
		
		log.debug("substituindo namespaces");
		loteNFE = loteNFE.replace(namespaceOobj, namespaceNfe);//substituicao de namespace oobj pelo namespace SEFAZ

		//parseando novamente para converter namespaces

		log.debug("parseando xmlbean SEFAZ");
		
		
		
		// Parse errors in the rewritten text surface as XmlException from converter, which
		// preConverterParaString turns into a RuntimeException.
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse(loteNFE, new XmlOptions().setDocumentType(EnviNFeDocument.type));
		
		//preenche versao do schema
		envi.getEnviNFe().setVersao(getVersaoME().getVersao());
		
		// Only the NFe at index 0 receives the lifted tpAmb and tpEmis and goes through
		// aprumarNFE; other NFe entries in the batch are not touched. When tpAmb or tpEmis was
		// absent in the batch, the value parsed from the NFe itself is kept.
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde();

		if(amb != null){
			ide.setTpAmb(amb);	
		}
		if(tpemis != null){
			ide.setTpEmis(tpemis);
		}
		

		//completa e formata os campos da NFe no padrao SEFAZ
		aprumarNFE(envi.getEnviNFe().getNFeArray(0));

		return envi;
	}


	/**
	 * Builds the classpath path from the version string twice: for a version X it looks up
	 * "nfe/schemas/oobj/X/enviNFe_vX.xsd" and caches the URL in URL_SCHEMA_OOBJ. A missing
	 * resource throws RuntimeException naming the path.
	 */
	protected URL getUrlSchema() {

		String versaoSTR = getVersaoME().getVersao();


		//cache estatico da URL do schema
		if(URL_SCHEMA_OOBJ == null){
			String caminho = MessageFormat.format("nfe/schemas/oobj/{0}/enviNFe_v{1}.xsd", versaoSTR, versaoSTR);
			URL_SCHEMA_OOBJ = Arquivo.getURLRelativaClasspath(caminho);
			if(URL_SCHEMA_OOBJ == null) throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
		}

		return URL_SCHEMA_OOBJ;
	}

	@Override
	protected void validarMensagemCrua(String xml) throws ConversaoException {
		try{
			// An IOException maps to the uncatalogued-error rejection with a fixed text, while a
			// SAXException maps to the schema-failure rejection carrying the validator message, so
			// a schema error is reported with its details.
			JAXPValidate.getInstance().validateSchema(getUrlSchema(), xml, true);
		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Erro inesperado na validacao de schema", e);
		} catch (SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}
	}

	/**
	 * Converte o retorno da consulta de recibo da SEFAZ para a entidade de retorno.
	 *
	 * @param loteNFE
	 * @param idLote
	 * @param serie
	 * @param numrDocFiscal
	 * @return
	 * @throws XmlException
	 */
	public static ERetConsReciNFe converterRetornoNFe(String loteNFE, long idLote, String serie, String numrDocFiscal) throws XmlException{

		// Parses with the RetConsReciNFe document type forced; malformed XML raises XmlException
		// to the caller.
		RetConsReciNFeDocument retConsReciNFe = RetConsReciNFeDocument.Factory.parse(loteNFE, new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));

		ERetConsReciNFe eRetConsReciNFe = new ERetConsReciNFe();
		eRetConsReciNFe.setIdLote(idLote);

		// The result is always marked as a SEFAZ-originated reply here, whatever the content.
		eRetConsReciNFe.setContigencia(ERetConsReciNFe.ORIGEM_RESPOSTA.SEFAZ.getCodigoString());

		// cStat arrives as a string and is parsed to int, so a non-numeric value throws
		// NumberFormatException.
		eRetConsReciNFe.setCStat(Integer.parseInt(retConsReciNFe.getRetConsReciNFe().getCStat()));
		eRetConsReciNFe.setCUf(retConsReciNFe.getRetConsReciNFe().getCUF().intValue());
		eRetConsReciNFe.setXMotivo(retConsReciNFe.getRetConsReciNFe().getXMotivo());

		List<EProtNFe> listaProt = new ArrayList<EProtNFe>();
		// Each protNFe becomes one EProtNFe. The same serie and numrDocFiscal arguments go into
		// every entry, since the reply does not supply them.
		for(TProtNFe tProt: retConsReciNFe.getRetConsReciNFe().getProtNFeArray()){
			EProtNFe eProt = new EProtNFe();
			eProt.getInfProt().setChNFe(tProt.getInfProt().getChNFe());
			// dhRecbto is read as a calendar, turned into a Date by getTime and formatted with
			// Data.formatarDataXmlRetorno.
			eProt.getInfProt().setDhRecbto(Data.formatarDataXmlRetorno(tProt.getInfProt().getDhRecbto().getTime()));
			eProt.getInfProt().setCStat(Integer.parseInt(tProt.getInfProt().getCStat()));
			eProt.getInfProt().setXMotivo(tProt.getInfProt().getXMotivo());
			eProt.getInfProt().setSerie(serie);
			eProt.getInfProt().setNNF(numrDocFiscal);
			// A missing nProt becomes an empty string instead of null.
			eProt.getInfProt().setNProt(tProt.getInfProt().getNProt() != null ? tProt.getInfProt().getNProt() : "");
			listaProt.add(eProt);
		}
		eRetConsReciNFe.setArrayProtNFe(listaProt);

		return eRetConsReciNFe;
	}



	//gera o codigo numerico (cNF) a partir da chave de acesso parcial
	protected String gerarCodigoNumerico(br.inf.portalfiscal.nfe.TNFe.InfNFe infNFe){
		// The partial key is built from infNFe and the cNF is derived by hashing it in
		// ChaveAcesso. The version passed is the fixed NFE_1_10, not getVersaoME.
		final ChaveAcesso chaveAcesso = new ChaveAcesso(ChaveAcessoUtil.montarChaveAcessoParcial(infNFe), VERSAO_ME.NFE_1_10);
		return chaveAcesso.gerarCodigoNumericoHash();
	} 

	/**
	 * Decides cNF and cDV before the Id is built. Case 1: cNF absent, so one is generated and any
	 * supplied cDV is discarded. Case 2: cNF present, cDV absent, so cDV is computed. Case 3: both
	 * present, so the computed DV must equal the supplied one. For example, a supplied "3" against
	 * a computed "5" throws XmlException quoting both, while a matching "3" is written back
	 * unchanged.
	 */
	protected void definirCodigoNumerico(br.inf.portalfiscal.nfe.TNFe.InfNFe infNFe) throws XmlException{
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide ide = infNFe.getIde();
		//tag-chaveacesso: cNF
		String cnfOrig = ide.getCNF();
		
		if(cnfOrig == null){
			//calcula codigo numerico de chave de acesso official
			ide.setCNF(gerarCodigoNumerico(infNFe));
		}

		//tag-chaveacesso: cDV
		String cdvOrig = ide.getCDV();
		
		if(cdvOrig == null || cnfOrig == null){
			//nao informou o digito verificador, calculando
			ide.setCDV(String.valueOf(0));
			cdvOrig = null;
		}

		//DV correto
		final String dv = ChaveAcesso.calculaDigitoVerificador(ChaveAcessoUtil.montarChaveAcesso(infNFe));

		//valida digito verificador se informou
		if(cdvOrig != null && !dv.equals(cdvOrig)){
			// Thrown as XmlException, so in converter it reaches preConverterParaString and
			// becomes a RuntimeException rather than a ConversaoException.
			throw new XmlException(String.format("D\ufffdgito verificador da chave de acesso especificado no arquivo '%s' nao corresponde ao correto: '%s'. N\ufffdo informe o d\ufffdgito verificador para que o sistema calcule automaticamente.", cdvOrig, dv));
		}
		
		//de acordo com calculo padrao OOBJ | official
		ide.setCDV(dv);
	}

	/**
	 * Completa campos nao informados, define a chave de acesso e formata os campos da NFe.
	 *
	 * @param nfe
	 * @throws XmlException
	 */
	private void aprumarNFE(br.inf.portalfiscal.nfe.TNFe nfe) throws XmlException{

		// Order matters: defaults for mod, dEmi and tpNF are filled before definirCodigoNumerico
		// and montarChaveAcesso build the key from the ide. Zero-valued optional fields are
		// removed before alimentaCamposFormatados rewrites what is left, whose optional rewrites
		// are null-guarded.
		br.inf.portalfiscal.nfe.TNFe.InfNFe infNFe = nfe.getInfNFe();

		//preenche a versao atual do documento
		nfe.getInfNFe().setVersao(CtesNFE.VERSAO_ATUAL);

		br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide ide = infNFe.getIde();

		//mod (preenche com o codigo do modelo NFe caso nao tenha informado)
		if(ide.getMod() == null){
			ide.setMod(TMod.Enum.forString(MODELO_ME.NFE.getCodigoModelo()));
		}

		//dEmi (preenche com a data atual caso nao tenha informado)
		if(ide.getDEmi() == null){
			// A missing emission date becomes the current date, formatted with
			// Data.formatarPadraoSefaz.
			ide.setDEmi(Data.formatarPadraoSefaz(new Date()));
		}

		//tpNF (tipo de nota fiscal de saida caso nao informe)
		if(ide.getTpNF() == null){
			ide.setTpNF(br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide.TpNF.Enum.forString(TipoDocFiscal.SAIDA.getValue()));
		}

		//procemi
		ide.setProcEmi(TProcEmi.Enum.forString(CtesNFE.ProcEmissao.APLIC_CONTRIBUINTE.getValue()));

		definirCodigoNumerico(infNFe);

		//definir o Id de Infnfe
		final String chNFe = ChaveAcessoUtil.montarChaveAcesso(nfe);
		// The Id is the literal prefix "NFe" followed by the full access key, for example "NFe" +
		// K for key K. It is built after cDV is final, so it includes the checked DV.
		infNFe.setId(new StringBuilder("NFe").append(chNFe).toString());

		//remover tags opcionais com valor zerado. 
		removerCamposOpcionaisZerados(nfe);



		//formatacao de campos (data e numerica)
		alimentaCamposFormatados(nfe);
		
		//formatacoes de campos diversos
		tratarCamposDiversosNfe(nfe);

	}
	

	/**
	 * Normalizes the plate of the transport vehicle and of each trailer with trataPlaca. transp is
	 * read without a null check, and each plate present is passed on as read.
	 */
	private static void tratarCamposDiversosNfe(br.inf.portalfiscal.nfe.TNFe nfe) {
		
		//formatacao placa dos veiculos em geral
		final br.inf.portalfiscal.nfe.TNFe.InfNFe.Transp transp = nfe.getInfNFe().getTransp();
		if(transp.getVeicTransp() != null){
			transp.getVeicTransp().setPlaca(trataPlaca(transp.getVeicTransp().getPlaca()));
		}
		
		if(ArrayUtils.isNotEmpty(transp.getReboqueArray())){
			for(TVeiculo veic : transp.getReboqueArray()){
				veic.setPlaca(trataPlaca(veic.getPlaca()));
			}
		}
		
	}

	/**
	 * 
	 * Remove espacoes ou hifen (-) para digitos da placa e converte para maiusculas ex: PXX-XXXX --> PXXXXXX; XXX-XXXX --> XXXXXXX  
	 * 
	 * @param placa
	 * @return
	 */
	private static String trataPlaca(final String placa){
		// Removes every run of spaces and hyphens, then upper-cases. "abc-1234" becomes "ABC1234"
		// and "ab c - 12" becomes "ABC12". A null plate throws NullPointerException.
		return placa.replaceAll("[ \\-]+", "").toUpperCase();
	}

	/**
	 * Remove os campos opcionais com valor zerado e reformata os demais.
	 *
	 * @param nfe
	 */
	private static void removerCamposOpcionaisZerados(br.inf.portalfiscal.nfe.TNFe nfe) {

		// Iterates over a list copied from the det array. Each numeric string is parsed, and a
		// value equal to zero, such as "0.00" or "0", unsets the optional element. Any other value
		// is written back through its setter. A non-numeric string throws NumberFormatException.
		List<br.inf.portalfiscal.nfe.TNFe.InfNFe.Det> detList = new ArrayList<br.inf.portalfiscal.nfe.TNFe.InfNFe.Det>(Arrays.asList(nfe.getInfNFe().getDetArray()));
		for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Det det: detList){


			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod prod = det.getProd();
			if(prod.getVFrete() != null){
				// Example: vFrete "0.00" parses to 0.0 and the element is removed; "15.30" is kept
				// and set again with the same text.
				if(Double.valueOf(prod.getVFrete()) == 0){
					prod.unsetVFrete();
				}
				else{
					prod.setVFrete(prod.getVFrete());
				}
			}
			if(prod.getVSeg() != null){
				if(Double.valueOf(prod.getVSeg()) == 0){
					prod.unsetVSeg();
				}
				else{
					prod.setVSeg(prod.getVSeg());
				}
			}
			if(prod.getVDesc() != null){
				if(Double.valueOf(prod.getVDesc()) == 0){
					prod.unsetVDesc();
				}
				else{
					prod.setVDesc(prod.getVDesc());
				}
			}
			for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.DI di: prod.getDIArray()){
				for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.DI.Adi adi: di.getAdiArray()){
					// vDescDI of every addition of every import declaration is parsed as float.
					// Only zero values are removed; nonzero ones are left as read without a
					// rewrite.
					if(adi.getVDescDI() != null && Float.parseFloat(adi.getVDescDI()) == 0){
						adi.unsetVDescDI();
					}
				}
			}
			if(prod.getComb() != null){
				br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Comb comb = prod.getComb();
				if(comb.getQTemp() != null){
					if(Float.parseFloat(comb.getQTemp()) == 0){
						comb.unsetQTemp();
					}
					else{
						comb.setQTemp(comb.getQTemp());
					}
				}
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto imposto = det.getImposto();

			// For ICMS10, a zero pMVAST or pRedBCST is removed. ICMS30, ICMS70 and ICMS90 below
			// get the same treatment, and ICMS90 also drops a zero pRedBC.
			if(imposto.getICMS().getICMS10() != null){
				if(imposto.getICMS().getICMS10().getPMVAST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS10().getPMVAST()) == 0){
						imposto.getICMS().getICMS10().unsetPMVAST();
					}
					else{
						imposto.getICMS().getICMS10().setPMVAST(imposto.getICMS().getICMS10().getPMVAST());
					}
				}
				if(imposto.getICMS().getICMS10().getPRedBCST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS10().getPRedBCST()) == 0){
						imposto.getICMS().getICMS10().unsetPRedBCST();
					}
					else{
						imposto.getICMS().getICMS10().setPRedBCST(imposto.getICMS().getICMS10().getPRedBCST());
					}
				}
			}

			if(imposto.getICMS().getICMS30() != null){
				if(imposto.getICMS().getICMS30().getPMVAST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS30().getPMVAST()) == 0){
						imposto.getICMS().getICMS30().unsetPMVAST();
					}
					else{
						imposto.getICMS().getICMS30().setPMVAST(imposto.getICMS().getICMS30().getPMVAST());
					}
				}
				if(imposto.getICMS().getICMS30() != null && imposto.getICMS().getICMS30().getPRedBCST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS30().getPRedBCST()) == 0){
						imposto.getICMS().getICMS30().unsetPRedBCST();
					}
					else{
						imposto.getICMS().getICMS30().setPRedBCST(imposto.getICMS().getICMS30().getPRedBCST());
					}
				}
			}

			if((imposto.getICMS() != null) &&
					(imposto.getICMS().getICMS51() != null))
			{

				// For ICMS51 all four of pRedBC, vBC, pICMS and vICMS are optional and each is
				// removed independently when zero.
				br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = imposto.getICMS().getICMS51();

				if(icms51.getPRedBC() != null){
					if(Double.valueOf(icms51.getPRedBC()) == 0){
						icms51.unsetPRedBC();
					}
					else{
						icms51.setPRedBC(icms51.getPRedBC());
					}
				}


				if(icms51.getVBC() != null){
					if(Double.valueOf(icms51.getVBC()) == 0){
						icms51.unsetVBC();
					}
					else{
						icms51.setVBC(icms51.getVBC());
					}
				}

				if(icms51.getPICMS() != null){
					if(Double.valueOf(icms51.getPICMS()) == 0){
						icms51.unsetPICMS();
					}
					else{
						icms51.setPICMS(icms51.getPICMS());
					}
				}


				if(icms51.getVICMS() != null){
					if(Double.valueOf(icms51.getVICMS()) == 0){
						icms51.unsetVICMS();
					}
					else{
						icms51.setVICMS(icms51.getVICMS());
					}
				}

			}

			if(imposto.getICMS().getICMS70() != null){
				if(imposto.getICMS().getICMS70().getPMVAST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS70().getPMVAST()) == 0){
						imposto.getICMS().getICMS70().unsetPMVAST();
					}
					else{
						imposto.getICMS().getICMS70().setPMVAST(imposto.getICMS().getICMS70().getPMVAST());
					}
				}
				if(imposto.getICMS().getICMS70().getPRedBCST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS70().getPRedBCST()) == 0){
						imposto.getICMS().getICMS70().unsetPRedBCST();
					}
					else{
						imposto.getICMS().getICMS70().setPRedBCST(imposto.getICMS().getICMS70().getPRedBCST());
					}
				}
			}

			//ICMS90
			if(imposto.getICMS().getICMS90() != null){
				if(imposto.getICMS().getICMS90().getPRedBC() != null){
					if(Double.valueOf(imposto.getICMS().getICMS90().getPRedBC()) == 0){
						imposto.getICMS().getICMS90().unsetPRedBC();
					}
					else{
						imposto.getICMS().getICMS90().setPRedBC(imposto.getICMS().getICMS90().getPRedBC());
					}
				}
				if(imposto.getICMS().getICMS90().getPMVAST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS90().getPMVAST()) == 0){
						imposto.getICMS().getICMS90().unsetPMVAST();
					}
					else{
						imposto.getICMS().getICMS90().setPMVAST(imposto.getICMS().getICMS90().getPMVAST());
					}
				}
				if(imposto.getICMS().getICMS90().getPRedBCST() != null){
					if(Double.valueOf(imposto.getICMS().getICMS90().getPRedBCST()) == 0){
						imposto.getICMS().getICMS90().unsetPRedBCST();
					}
					else{
						imposto.getICMS().getICMS90().setPRedBCST(imposto.getICMS().getICMS90().getPRedBCST());
					}
				}
			}



			// For COFINSST, zero vBC, pCOFINS, qBCProd and vAliqProd are removed, while vCOFINS is
			// left untouched here.
			final br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINSST cofinsst = imposto.getCOFINSST();
			if(cofinsst != null){
				if(cofinsst.getVBC() != null){
					if(Double.valueOf(cofinsst.getVBC()) == 0){
						cofinsst.unsetVBC();
					}
					else{
						cofinsst.setVBC(cofinsst.getVBC());
					}
				}
				if(cofinsst.getPCOFINS() != null){
					if(Double.valueOf(cofinsst.getPCOFINS()) == 0){
						cofinsst.unsetPCOFINS();
					}
					else{
						cofinsst.setPCOFINS(cofinsst.getPCOFINS());
					}
				}
				if(cofinsst.getQBCProd() != null){
					if(Double.valueOf(cofinsst.getQBCProd()) == 0){
						cofinsst.unsetQBCProd();
					}
					else{
						cofinsst.setQBCProd(cofinsst.getQBCProd());
					}
				}
				if(cofinsst.getVAliqProd() != null){
					if(Double.valueOf(cofinsst.getVAliqProd()) == 0){
						cofinsst.unsetVAliqProd();
					}
					else{
						cofinsst.setVAliqProd(cofinsst.getVAliqProd());
					}
				}
			}
		}

		//Tag ISSQN
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Total.ISSQNtot ntot = nfe.getInfNFe().getTotal().getISSQNtot();
		// Outside the item loop, the same zero-removal runs once over the ISSQN totals, the
		// tax-withholding totals, every transport volume weight, and the invoice and duplicate
		// values under cobr.
		if(ntot != null){
			if(ntot.getVServ() != null){
				if(Double.valueOf(ntot.getVServ()) == 0){
					ntot.unsetVServ();
				}
				else{
					ntot.setVServ(ntot.getVServ());
				}
			}
			if(ntot.getVISS() != null){
				if(Double.valueOf(ntot.getVISS()) == 0){
					ntot.unsetVISS();
				}
				else{
					ntot.setVISS(ntot.getVISS());
				}
			}
			if(ntot.getVPIS() != null){
				if(Double.valueOf(ntot.getVPIS()) == 0){
					ntot.unsetVPIS();
				}
				else{
					ntot.setVPIS(ntot.getVPIS());
				}
			}
			if(ntot.getVBC() != null){
				if(Double.valueOf(ntot.getVBC()) == 0){
					ntot.unsetVBC();
				}
				else{
					ntot.setVBC(ntot.getVBC());
				}
			}
			if(ntot.getVCOFINS() != null){
				if(Double.valueOf(ntot.getVCOFINS()) == 0){
					ntot.unsetVCOFINS();
				}
				else{
					ntot.setVCOFINS(ntot.getVCOFINS());
				}
			}
		}
		//Tag Retencoes de tributos
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Total.RetTrib retTrib = nfe.getInfNFe().getTotal().getRetTrib();
		if(retTrib != null){
			if(retTrib.getVRetPIS() != null){
				if(Double.valueOf(retTrib.getVRetPIS()) == 0){
					retTrib.unsetVRetPIS();
				}
				else{
					retTrib.setVRetPIS(retTrib.getVRetPIS());
				}
			}
			if(retTrib.getVRetCOFINS() != null){
				if(Double.valueOf(retTrib.getVRetCOFINS()) == 0){
					retTrib.unsetVRetCOFINS();
				}
				else{
					retTrib.setVRetCOFINS(retTrib.getVRetCOFINS());
				}
			}
			if(retTrib.getVRetCSLL() != null){
				if(Double.valueOf(retTrib.getVRetCSLL()) == 0){
					retTrib.unsetVRetCSLL();
				}
				else{
					retTrib.setVRetCSLL(retTrib.getVRetCSLL());
				}
			}
			if(retTrib.getVIRRF() != null){
				if(Double.valueOf(retTrib.getVIRRF()) == 0){
					retTrib.unsetVIRRF();
				}
				else{
					retTrib.setVIRRF(retTrib.getVIRRF());
				}
			}
			if(retTrib.getVBCIRRF() != null){
				if(Double.valueOf(retTrib.getVBCIRRF()) == 0){
					retTrib.unsetVBCIRRF();
				}
				else{
					retTrib.setVBCIRRF(retTrib.getVBCIRRF());
				}
			}
			if(retTrib.getVBCRetPrev() != null){
				if(Double.valueOf(retTrib.getVBCRetPrev()) == 0){
					retTrib.unsetVBCRetPrev();
				}
				else{
					retTrib.setVBCRetPrev(retTrib.getVBCRetPrev());
				}
			}
			if(retTrib.getVRetPrev() != null){
				if(Double.valueOf(retTrib.getVRetPrev()) == 0){
					retTrib.unsetVRetPrev();
				}
				else{
					retTrib.setVRetPrev(retTrib.getVRetPrev());
				}
			}
		}

		// Tag Volume
		for (br.inf.portalfiscal.nfe.TNFe.InfNFe.Transp.Vol vol : nfe.getInfNFe().getTransp().getVolArray()) {
			// Both the net and gross weights of each volume are removed when they parse to zero.
			if (vol.getPesoL() != null) {
				if (Double.valueOf(vol.getPesoL()) == 0) {
					vol.unsetPesoL();
				} else {
					vol.setPesoL(vol.getPesoL());
				}
			}
			if (vol.getPesoB() != null) {
				if (Double.valueOf(vol.getPesoB()) == 0) {
					vol.unsetPesoB();
				} else {
					vol.setPesoB(vol.getPesoB());
				}
			}

		}

		// Tag Cobr
		if (nfe.getInfNFe().getCobr() != null) {
			// Dados da Fatura
			if (nfe.getInfNFe().getCobr().getFat() != null) {
				if (nfe.getInfNFe().getCobr().getFat().getVOrig() != null) {
					if (Double.valueOf(nfe.getInfNFe().getCobr().getFat().getVOrig()) == 0) {
						nfe.getInfNFe().getCobr().getFat().unsetVOrig();
					} else {
						nfe.getInfNFe().getCobr().getFat().setVOrig(nfe.getInfNFe().getCobr().getFat().getVOrig());
					}
				}
				if (nfe.getInfNFe().getCobr().getFat().getVOrig() != null) {
					if (Double.valueOf(nfe.getInfNFe().getCobr().getFat().getVOrig()) == 0) {
						nfe.getInfNFe().getCobr().getFat().unsetVOrig();
					} else {
						nfe.getInfNFe().getCobr().getFat().setVOrig(nfe.getInfNFe().getCobr().getFat().getVOrig());
					}
				}
				if (nfe.getInfNFe().getCobr().getFat().getVDesc() != null) {
					if (Double.valueOf(nfe.getInfNFe().getCobr().getFat().getVDesc()) == 0) {
						nfe.getInfNFe().getCobr().getFat().unsetVDesc();
					} else {
						nfe.getInfNFe().getCobr().getFat().setVDesc(nfe.getInfNFe().getCobr().getFat().getVDesc());
					}
				}
				if (nfe.getInfNFe().getCobr().getFat().getVLiq() != null) {
					if (Double.valueOf(nfe.getInfNFe().getCobr().getFat().getVLiq()) == 0) {
						nfe.getInfNFe().getCobr().getFat().unsetVLiq();
					} else {
						nfe.getInfNFe().getCobr().getFat().setVLiq(nfe.getInfNFe().getCobr().getFat().getVLiq());
					}
				}
			}
			// Each duplicate's vDup is removed when zero, independently of the invoice fields
			// above.
			for (br.inf.portalfiscal.nfe.TNFe.InfNFe.Cobr.Dup dup : nfe.getInfNFe().getCobr().getDupArray()) {
				if (dup.getVDup() != null) {
					if (Double.valueOf(dup.getVDup()) == 0) {
						dup.unsetVDup();
					} else {
						dup.setVDup(dup.getVDup());
					}
				}
			}
		}

	}

	/**
	 * Reatribui os campos numericos para que sejam gravados formatados.
	 *
	 * @param nfe
	 */
	private static void alimentaCamposFormatados(br.inf.portalfiscal.nfe.TNFe nfe) {

		// Every numeric field is read and written back through its own setter, so the values are
		// re-stored by the SEFAZ beans. Fields read without a null check are rewritten
		// unconditionally; the optional ones are rewritten only when present, which also keeps
		// fields removed earlier absent.
		br.inf.portalfiscal.nfe.TNFe.InfNFe infNFe = nfe.getInfNFe();


		if(infNFe.getAvulsa() != null){
			// avulsa is present only for some NF-e, so vDAR is rewritten only when that group
			// exists.
			infNFe.getAvulsa().setVDAR(infNFe.getAvulsa().getVDAR());
		}


		//item-a-item
		for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Det det: infNFe.getDetArray()){

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod prod = det.getProd();
			// The five commercial and tax quantity and value fields of each product are rewritten
			// without a null check, while freight, insurance and discount, which may have been
			// removed, are guarded.
			prod.setQCom(prod.getQCom());
			prod.setVUnCom(prod.getVUnCom());
			prod.setVProd(prod.getVProd());
			prod.setQTrib(prod.getQTrib());
			prod.setVUnTrib(prod.getVUnTrib());
			if(prod.getVFrete() != null) prod.setVFrete(prod.getVFrete());
			if(prod.getVSeg() != null) prod.setVSeg(prod.getVSeg());
			if(prod.getVDesc() != null) prod.setVDesc(prod.getVDesc());
			for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Med med: prod.getMedArray()){
				med.setQLote(med.getQLote());
				med.setVPMC(med.getVPMC());
			}
			if(prod.getComb() != null){
				br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Prod.Comb comb = prod.getComb();
				if(comb.getQTemp() != null)
				{
					comb.setQTemp(comb.getQTemp());
				}
				if(comb.getCIDE() != null){
					comb.getCIDE().setQBCProd(comb.getCIDE().getQBCProd());
					comb.getCIDE().setVAliqProd(comb.getCIDE().getVAliqProd());
					comb.getCIDE().setVCIDE(comb.getCIDE().getVCIDE());
				}
				if(comb.getICMSComb() != null){
					comb.getICMSComb().setVBCICMS(comb.getICMSComb().getVBCICMS());
					comb.getICMSComb().setVICMS(comb.getICMSComb().getVICMS());
					comb.getICMSComb().setVICMSST(comb.getICMSComb().getVICMSST());
					comb.getICMSComb().setVBCICMSST(comb.getICMSComb().getVBCICMSST());
				}
				if(comb.getICMSInter() != null){
					comb.getICMSInter().setVBCICMSSTDest(comb.getICMSInter().getVBCICMSSTDest());
					comb.getICMSInter().setVICMSSTDest(comb.getICMSInter().getVICMSSTDest());
				}
				if(comb.getICMSCons() != null){
					comb.getICMSCons().setVBCICMSSTCons(comb.getICMSCons().getVBCICMSSTCons());
					comb.getICMSCons().setVICMSSTCons(comb.getICMSCons().getVICMSSTCons());
				}
			}

		
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto imposto = det.getImposto();

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00 = imposto.getICMS().getICMS00();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10 = imposto.getICMS().getICMS10();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = imposto.getICMS().getICMS20();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = imposto.getICMS().getICMS30();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51 icms51 = imposto.getICMS().getICMS51();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = imposto.getICMS().getICMS60();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70 icms70 = imposto.getICMS().getICMS70();
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 icms90 = imposto.getICMS().getICMS90();

			// Only the first non-null ICMS group is rewritten, checked in the order 00, 10, 20,
			// 30, 51, 60, 70, 90. If an item carried two groups, the later one would be skipped.
			if(icms00 != null){
				icms00.setVBC(icms00.getVBC());
				icms00.setPICMS(icms00.getPICMS());
				icms00.setVICMS(icms00.getVICMS());
			}
			else if(icms10 != null){

				icms10.setVBC(icms10.getVBC());
				icms10.setPICMS(icms10.getPICMS());
				icms10.setVICMS(icms10.getVICMS());
				if(icms10.getPMVAST() != null) icms10.setPMVAST(icms10.getPMVAST());
				if(icms10.getPRedBCST() != null) icms10.setPRedBCST(icms10.getPRedBCST());
				icms10.setVBCST(icms10.getVBCST());
				icms10.setPICMSST(icms10.getPICMSST());
				icms10.setVICMSST(icms10.getVICMSST());
			}
			else if(icms20 != null){
				icms20.setPRedBC(icms20.getPRedBC());
				icms20.setVBC(icms20.getVBC());
				icms20.setPICMS(icms20.getPICMS());
				icms20.setVICMS(icms20.getVICMS());
			}
			else if(icms30 != null){
				if(icms30.getPMVAST() != null) icms30.setPMVAST(icms30.getPMVAST());
				if(icms30.getPRedBCST() != null) icms30.setPRedBCST(icms30.getPRedBCST());
				icms30.setVBCST(icms30.getVBCST());
				icms30.setPICMSST(icms30.getPICMSST());
				icms30.setVICMSST(icms30.getVICMSST());
			}
			else if(icms51 != null){
				if(icms51.getPRedBC() != null) icms51.setPRedBC(icms51.getPRedBC());
				if(icms51.getVBC() != null) icms51.setVBC(icms51.getVBC());
				if(icms51.getPICMS() != null) icms51.setPICMS(icms51.getPICMS());
				if(icms51.getVICMS() != null) icms51.setVICMS(icms51.getVICMS());
			}
			else if(icms60 != null){
				icms60.setVBCST(icms60.getVBCST());
				icms60.setVICMSST(icms60.getVICMSST());
			}
			else if(icms70 != null){
				icms70.setPRedBC(icms70.getPRedBC());
				icms70.setVBC(icms70.getVBC());
				icms70.setPICMS(icms70.getPICMS());
				icms70.setVICMS(icms70.getVICMS());
				if(icms70.getPMVAST() != null) icms70.setPMVAST(icms70.getPMVAST());
				if(icms70.getPRedBCST() != null) icms70.setPRedBCST(icms70.getPRedBCST());
				icms70.setVBCST(icms70.getVBCST());
				icms70.setPICMSST(icms70.getPICMSST());
				icms70.setVICMSST(icms70.getVICMSST());
			}
			else if(icms90 != null){
				if(icms90.getVBC() != null) icms90.setVBC(icms90.getVBC());
				if(icms90.getPRedBC() != null) icms90.setPRedBC(icms90.getPRedBC());
				if(icms90.getPICMS() != null) icms90.setPICMS(icms90.getPICMS());
				if(icms90.getVICMS() != null) icms90.setVICMS(icms90.getVICMS());
				if(icms90.getPMVAST() != null) icms90.setPMVAST(icms90.getPMVAST());
				if(icms90.getPRedBCST() != null) icms90.setPRedBCST(icms90.getPRedBCST());
				if(icms90.getVBCST() != null) icms90.setVBCST(icms90.getVBCST());
				if(icms90.getPICMSST() != null) icms90.setPICMSST(icms90.getPICMSST());
				if(icms90.getVICMSST() != null) icms90.setVICMSST(icms90.getVICMSST());
			}



			if(imposto.getIPI() != null){

				br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.IPI ipi = imposto.getIPI();

				if(ipi.getIPITrib() != null){

					br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.IPI.IPITrib ipitrib = ipi.getIPITrib();

					// Fields are rewritten in pairs: a present pIPI also rewrites vBC, and a
					// present qUnid also rewrites vUnid. vIPI is always rewritten.
					if(ipitrib.getPIPI() != null){
						ipitrib.setPIPI(ipitrib.getPIPI());
						ipitrib.setVBC(ipitrib.getVBC());
					}
					if(ipitrib.getQUnid() != null){
						ipitrib.setQUnid(ipitrib.getQUnid());
						ipitrib.setVUnid(ipitrib.getVUnid());
					}
					ipitrib.setVIPI(ipitrib.getVIPI());
				}
			}

			if(imposto.getII() != null){

				br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.II ii = imposto.getII();
				ii.setVBC(ii.getVBC());
				ii.setVDespAdu(ii.getVDespAdu());
				ii.setVII(ii.getVII());
				ii.setVIOF(ii.getVIOF());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PIS pis = imposto.getPIS();

			// The PISAliq, PISQtde and PISOutr groups are each checked on their own, so every one
			// present is rewritten. In PISOutr only vPIS is unconditional.
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = pis.getPISAliq();
			if(pisAliq != null){
				pisAliq.setVBC(pisAliq.getVBC());
				pisAliq.setVPIS(pisAliq.getVPIS());
				pisAliq.setPPIS(pisAliq.getPPIS());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISQtde qtde = pis.getPISQtde();
			if(qtde != null){
				qtde.setQBCProd(qtde.getQBCProd());
				qtde.setVAliqProd(qtde.getVAliqProd());
				qtde.setVPIS(qtde.getVPIS());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = pis.getPISOutr();

			if(pisOutr != null){
				if(pisOutr.getVBC() != null) pisOutr.setVBC(pisOutr.getVBC());
				if(pisOutr.getPPIS() != null) pisOutr.setPPIS(pisOutr.getPPIS());
				if(pisOutr.getQBCProd() != null) pisOutr.setQBCProd(pisOutr.getQBCProd());
				if(pisOutr.getVAliqProd() != null) pisOutr.setVAliqProd(pisOutr.getVAliqProd());
				pisOutr.setVPIS(pisOutr.getVPIS());
			}

			if(imposto.getPISST() != null){

				br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.PISST pISST = imposto.getPISST();

				// PISST uses the same pairing as IPI: vBC with pPIS and qBCProd with vAliqProd.
				// vPIS is always rewritten.
				if(pISST.getVBC() != null){
					pISST.setVBC(pISST.getVBC());
					pISST.setPPIS(pISST.getPPIS());
				}
				if(pISST.getQBCProd() != null){
					pISST.setQBCProd(pISST.getQBCProd());
					pISST.setVAliqProd(pISST.getVAliqProd());
				}
				pISST.setVPIS(pISST.getVPIS());
			}

			// The COFINS groups follow the PIS pattern: the aliquot, quantity and other groups are
			// each rewritten when present. COFINSST pairs vBC with pCOFINS and qBCProd with
			// vAliqProd.
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = imposto.getCOFINS().getCOFINSAliq();
			if(cofinsAliq != null){

				cofinsAliq.setVBC(cofinsAliq.getVBC());
				cofinsAliq.setPCOFINS(cofinsAliq.getPCOFINS());
				cofinsAliq.setVCOFINS(cofinsAliq.getVCOFINS());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = imposto.getCOFINS().getCOFINSQtde();
			if(cofinsQtde != null){

				cofinsQtde.setQBCProd(cofinsQtde.getQBCProd());
				cofinsQtde.setVAliqProd(cofinsQtde.getVAliqProd());
				cofinsQtde.setVCOFINS(cofinsQtde.getVCOFINS());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutr = imposto.getCOFINS().getCOFINSOutr();
			if(cofinsOutr != null){

				if(cofinsOutr.getVBC() != null) cofinsOutr.setVBC(cofinsOutr.getVBC());
				if(cofinsOutr.getPCOFINS() != null) cofinsOutr.setPCOFINS(cofinsOutr.getPCOFINS());
				if(cofinsOutr.getQBCProd() != null) cofinsOutr.setQBCProd(cofinsOutr.getQBCProd());
				if(cofinsOutr.getVAliqProd() != null) cofinsOutr.setVAliqProd(cofinsOutr.getVAliqProd());
				cofinsOutr.setVCOFINS(cofinsOutr.getVCOFINS());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.COFINSST cofinsst = imposto.getCOFINSST();
			if(cofinsst != null){

				if(cofinsst.getVBC() != null){
					cofinsst.setVBC(cofinsst.getVBC());
					cofinsst.setPCOFINS(cofinsst.getPCOFINS());
				}
				if(cofinsst.getQBCProd() != null){
					cofinsst.setQBCProd(cofinsst.getQBCProd());
					cofinsst.setVAliqProd(cofinsst.getVAliqProd());
				}
				cofinsst.setVCOFINS(cofinsst.getVCOFINS());
			}

			br.inf.portalfiscal.nfe.TNFe.InfNFe.Det.Imposto.ISSQN issqn = imposto.getISSQN();
			if(issqn != null){

				issqn.setVBC(issqn.getVBC());
				issqn.setVAliq(issqn.getVAliq());
				issqn.setVISSQN(issqn.getVISSQN());
			}
		}



		//totalizadores
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Total total = infNFe.getTotal();

		br.inf.portalfiscal.nfe.TNFe.InfNFe.Total.ICMSTot tot = total.getICMSTot();
		if(tot != null){

			// All fourteen ICMSTot fields are rewritten without null checks whenever the ICMSTot
			// group exists.
			tot.setVBC(tot.getVBC());
			tot.setVICMS(tot.getVICMS());
			tot.setVBCST(tot.getVBCST());
			tot.setVST(tot.getVST());
			tot.setVProd(tot.getVProd());
			tot.setVFrete(tot.getVFrete());
			tot.setVSeg(tot.getVSeg());
			tot.setVDesc(tot.getVDesc());
			tot.setVII(tot.getVII());
			tot.setVIPI(tot.getVIPI());
			tot.setVPIS(tot.getVPIS());
			tot.setVCOFINS(tot.getVCOFINS());
			tot.setVOutro(tot.getVOutro());
			tot.setVNF(tot.getVNF());
		}

		//**** Tag ISSQN
		br.inf.portalfiscal.nfe.TNFe.InfNFe.Total.ISSQNtot issqnTot = total.getISSQNtot();
		// ISSQN and withholding totals are rewritten field by field and only when present, so the
		// fields dropped by removerCamposOpcionaisZerados stay absent.
		if(issqnTot != null){
			if(issqnTot.getVServ() != null){
				issqnTot.setVServ(issqnTot.getVServ());
			}
			if(issqnTot.getVBC() != null){
				issqnTot.setVBC(issqnTot.getVBC());
			}
			if(issqnTot.getVISS() != null){
				issqnTot.setVISS(issqnTot.getVISS());
			}
			if(issqnTot.getVPIS() != null){
				issqnTot.setVPIS(issqnTot.getVPIS());
			}
			if(issqnTot.getVCOFINS() != null){
				issqnTot.setVCOFINS(issqnTot.getVCOFINS());
			}
		}

		br.inf.portalfiscal.nfe.TNFe.InfNFe.Total.RetTrib retTrib = total.getRetTrib();
		if(retTrib != null){

			if(retTrib.getVRetPIS() != null) retTrib.setVRetPIS(retTrib.getVRetPIS());
			if(retTrib.getVRetCOFINS() != null) retTrib.setVRetCOFINS(retTrib.getVRetCOFINS());
			if(retTrib.getVRetCSLL() != null) retTrib.setVRetCSLL(retTrib.getVRetCSLL());
			if(retTrib.getVBCIRRF() != null) retTrib.setVBCIRRF(retTrib.getVBCIRRF());
			if(retTrib.getVRetCOFINS() != null) retTrib.setVRetCOFINS(retTrib.getVRetCOFINS());
			if(retTrib.getVRetPrev() != null) retTrib.setVRetPrev(retTrib.getVRetPrev());
			if(retTrib.getVBCRetPrev() != null) retTrib.setVBCRetPrev(retTrib.getVBCRetPrev());
		}

		// When the transport withholding group exists, its four values are rewritten
		// unconditionally.
		if(infNFe.getTransp().getRetTransp() != null){
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Transp.RetTransp retTransp = infNFe.getTransp().getRetTransp();
			retTransp.setVServ(retTransp.getVServ());
			retTransp.setVBCRet(retTransp.getVBCRet());
			retTransp.setPICMSRet(retTransp.getPICMSRet());
			retTransp.setVICMSRet(retTransp.getVICMSRet());
		}


		for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Transp.Vol vol: infNFe.getTransp().getVolArray()){
			if(vol.getPesoL() != null) vol.setPesoL(vol.getPesoL());
			if(vol.getPesoB() != null) vol.setPesoB(vol.getPesoB());
		}


		//fatura e duplicata
		if(infNFe.getCobr() != null)
		{
			// Invoice values and duplicate values are rewritten only when present, mirroring the
			// zero-removal done earlier for the same fields.
			br.inf.portalfiscal.nfe.TNFe.InfNFe.Cobr.Fat fat = infNFe.getCobr().getFat();
			if(fat != null){
				if(fat.getVOrig() != null) fat.setVOrig(fat.getVOrig());
				if(fat.getVDesc() != null) fat.setVDesc(fat.getVDesc());
				if(fat.getVLiq() != null) fat.setVLiq(fat.getVLiq());
			}
		}

		if(infNFe.getCobr() != null)
		{
			for(br.inf.portalfiscal.nfe.TNFe.InfNFe.Cobr.Dup dup: infNFe.getCobr().getDupArray())
			{
				if(dup.getVDup() != null) dup.setVDup(dup.getVDup());
			}
		}
	}
}
