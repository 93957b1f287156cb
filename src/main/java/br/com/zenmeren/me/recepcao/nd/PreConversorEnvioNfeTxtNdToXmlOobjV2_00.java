/*
 * Converts a raw message holding an NF-e in the NDD TXT layout into XML for NF-e 2.00, and checks
 * that the XML parses with XMLBeans as an EnviNFeDocument. It also builds an optional
 * customized-content XML from four parts (boleto, product customization, additional info lines and
 * copy e-mails) and stores it in the EConteudoCustomizado passed in. The converted XML string is
 * returned. A FalhaArquivoException from the converter becomes a ConversaoException; any other
 * exception from the conversion, the parse or the customized content becomes an
 * UnexpectedConversaoException.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EBoleto;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.recepcao.nd.exception.ConversaoBoletoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.danfe.ECustomizacaoProdutoND;
import br.com.zenmeren.util.exception.BindingException;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class PreConversorEnvioNfeTxtNdToXmlOobjV2_00 extends AbstractPreConversorEnvioBase {

	private static Logger log = Logger.getLogger(PreConversorEnvioNfeTxtNdToXmlOobjV2_00.class);
	/**
	 * One instance is kept per converter and used only by getConteudoCustomizado, to read the
	 * emitter CPF/CNPJ from the TXT and build the copy e-mail element.
	 */
	private ConversorNDUtil convUtil = new ConversorNDUtil(); 

	public PreConversorEnvioNfeTxtNdToXmlOobjV2_00(){
		super();
	}

	public FORMATO_INTEGRACAO getFormatoEntrada(){
		return FORMATO_INTEGRACAO.NFE_NDD;
	}

	public FORMATO_INTEGRACAO getFormatoSaida(){
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_2_00;
	}

	/**
	 * Returning false tells the base class that this converter does not support validation.
	 */
	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	public String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {

		// recuperando o conteúdo da mensagem
		String txt = emsg.getConteudo();
		try {
			// conversão de TXT para XML
			String xmlOobj = ConversorNDV2_00.converter(txt);
			log.debug("XML resultante do TXT-NDD V. 2.00:\n" + xmlOobj);
			// Verificando se o XML é válido através do XMLBeans
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(EnviNFeDocument.type);
			// Setting the document type makes XMLBeans fail with an XmlException when the XML does
			// not match EnviNFeDocument. That failure ends up in the generic handler. The parsed
			// object is used only to feed getConteudoCustomizado.
			EnviNFeDocument nfe = EnviNFeDocument.Factory.parse(xmlOobj, xmlOpts);
			xmlOpts = null;

			String xmlCustom = getConteudoCustomizado(emsg, nfe);
			// ecustom is filled as a side effect. It receives null when none of the four
			// customized parts was produced.
			ecustom.setXmlConteudoCustomizado(xmlCustom);
			
			return xmlOobj;

		} catch (FalhaArquivoException e) {
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e );

		} catch (Exception e) {
			throw new UnexpectedConversaoException( MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e );
		}

	}


	/**
	 * Implemente este metodo se for necessario gerar o conteudo customizado com boleto e produto
	 * 
	 * @param emsg - mensagem crua recebida
	 * @param nfe - documento
	 * @return conteudo customizado gerado
	 * @throws ConversaoException
	 */
	protected String getConteudoCustomizado(EMensagemCrua emsg, EnviNFeDocument nfe) throws ConversaoException {
		// Each part is optional. Failures in the boleto or product conversion are only logged and
		// leave that part's document null, but a BindingException aborts with a
		// ConversaoException.
		ConversorBoletoND convbol = new ConversorBoletoND();
		Document docBol = null;

		try {
			convbol.popularBoleto(emsg.getConteudo(), nfe);
			docBol = EBoleto.xmlBind(convbol.getBoletos());
		} catch (ConversaoBoletoException e) {
			//Não é uma ConversaoException porque não é impeditivo.
			log.warn( String.format("Falha na conversao do boleto da nota %s: %s", nfe.getEnviNFe().getNFe().getInfNFe().getIde().getNNF(), e.getMessage()), e);
		} catch (BindingException e) {
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e);
		}

		Document xmlProd = null;
		Document xmlLinhas = null;
		try {
			// A RuntimeException raised after xmlProd is bound keeps xmlProd and leaves xmlLinhas
			// null, so products can appear without the additional info lines.
			ConversorCustomizacaoProdutoND conv = new ConversorCustomizacaoProdutoND(emsg.getConteudo());
			List<ECustomizacaoProdutoND> listaCustom = conv.getListaCustomizacaoProduto();
			xmlProd = ECustomizacaoProdutoND.xmlBind(listaCustom);
			
			xmlLinhas = conv.xmlBindInfoAdicionais();
		} catch (RuntimeException e) {
			//Não é uma ConversaoException porque não é impeditivo
			log.warn( String.format("Falha na conversao dos produtos da nota %s: %s", nfe.getEnviNFe().getNFe().getInfNFe().getIde().getNNF(), e.getMessage()), e);
		} catch (BindingException e) {
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e);
		}
		
		// This step is outside any try block, so an exception here propagates to the caller
		// instead of being logged.
		Element xmlEmail = convUtil.getListaXmlEmailCopia(emsg, convUtil.getCpfCnpjEmitente(emsg.getConteudo()));
		
		String conteudoCustomizado = null;
		// The conteudoCustomizado root is created only when at least one part exists. Otherwise
		// the method returns null.
		if (docBol != null || xmlProd != null || xmlLinhas != null || xmlEmail != null){
			DocumentFactory factory = DocumentFactory.getInstance();
			Document doc = factory.createDocument();
			Element root = factory.createElement("conteudoCustomizado");
			doc.setRootElement(root);

			
			if ( docBol != null ) {
				Element elbol = docBol.getRootElement();
				// dom4j refuses to add an element that still has a parent, so each part's root is
				// detached from its source document first. Children end up in the order boleto,
				// products, info lines, e-mail.
				elbol.detach();
				root.add(elbol);
			}
			
			if ( xmlProd != null ) {
				Element elprod = xmlProd.getRootElement();
				elprod.detach();
				root.add(elprod);
			}
			
			if ( xmlLinhas != null ) {
				Element xinfoAdic = xmlLinhas.getRootElement();
				xinfoAdic.detach();
				root.add(xinfoAdic);
			}
			
			if ( xmlEmail != null ) {	
				root.add(xmlEmail);
			}
			
			conteudoCustomizado = doc.asXML();
		}
		return conteudoCustomizado;
	}
	
}
