package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TipoDocFiscal;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.DigitoVerificadorInvalidoException;
import br.com.zenmeren.me.recepcao.exception.ParseXmlException;
import br.com.zenmeren.me.recepcao.exception.SchemaNaoEncontradoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TMod;
import br.inf.portalfiscal.nfe2_00.TNFe;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.xml.sax.SAXException;

/**
 * Realiza a conversao do XML de integracao Oobj versao 2.00 para o XML da Sefaz versao 2.00.
 *
 */
public class PreConversorEnvioNfeXmlOobjToXmlSefazV2_00 extends AbstractPreConversorEnvioBase {
	
	/**
	 * Namespace do XML Oobj, substituido pelo namespace SEFAZ
	 */
	static CharSequence namespaceOobj = "http://www.zenmeren.com.br/nfe".subSequence(0, "http://www.zenmeren.com.br/nfe".length()); 
	/**
	 * Namespace do XML SEFAZ
	 */
	static CharSequence namespaceNfe = "http://www.portalfiscal.inf.br/nfe".subSequence(0, "http://www.portalfiscal.inf.br/nfe".length());
	
	private static Logger log = Logger.getLogger( PreConversorEnvioNfeXmlOobjToXmlSefazV2_00.class );
	
	private URL urlSchemaOobj = null;
	
	public PreConversorEnvioNfeXmlOobjToXmlSefazV2_00() {
		// Validation against the Oobj schema must happen before conversion. The conversion relies
		// on the structure guaranteed by the schema, for example getNFeArray(0).
		setFazerValidacaoAntes( true );
	}	
	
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
		return VERSAO_ME.NFE_2_00;
	}
	
	
	/**
	 * Retira a indentacao do conteudo.
	 */
	@Override
	protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom) {
		emsg.setConteudo( XmlBeanUtil.trimXml( emsg.getConteudo() ) );
		return emsg;
	}

	/**
	 * Recebe a mensagem crua de origem e provoca a conversao do XMLBeans. 
	 */
	@Override
	protected String preConverterParaString( EMensagemCrua emsg, EConteudoCustomizado ecustom ) 
															throws ConversaoException {
		log.trace( "XML Oobj original:\n" + emsg.getConteudo() );
		
		EnviNFeDocument envi;
		try {
			envi = converter( emsg.getConteudo(), ecustom );
		} catch (XmlException e) {
			throw new ParseXmlException( 
					"Erro no parse do xmlbeans Oobj: " + e.getMessage(), e );
		}
		String xmlResultante = XmlBeanUtil.xmlText( envi );
		log.trace( "XML SEFAZ proveniente do XML Oobj:\n" + xmlResultante );
		
		return xmlResultante;  
	}

	@Override
	protected boolean suportaValidacao() {
		return true;
	}
	
	/**
	 * Provoca a conversao para o XMLBeans SEFAZ a partir do XMLBeans Oobj.
	 */
	private EnviNFeDocument converter( String loteOobj, EConteudoCustomizado ecustom ) 
											throws XmlException, ConversaoException {
		
		log.debug( "parseando xmlbean oobj" );
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType( br.com.zenmeren.nfe.EnviNFeDocument.type );
		
		//faz o parse Oobj
		br.com.zenmeren.nfe.EnviNFeDocument enviOobj = 
			br.com.zenmeren.nfe.EnviNFeDocument.Factory.parse( loteOobj, xmlOpts );

		TEnviNFe tEnviOobj = enviOobj.getEnviNFe();
		
		// tpAmb and tpEmis are optional attributes of the Oobj lot and have no place in the SEFAZ
		// lot. They are kept here and unset before serialization so the SEFAZ parse does not see
		// them, then copied into the ide of the first NFe.
		TAmb.Enum amb = null;
		//tratamento especial para attrs opcionais no Oobj
		if ( tEnviOobj.isSetTpAmb() ) {
			amb = TAmb.Enum.forString( tEnviOobj.getTpAmb().toString() ); 			
			tEnviOobj.unsetTpAmb();
		} 
		TNFe.InfNFe.Ide.TpEmis.Enum tpemis = null;
		if ( tEnviOobj.isSetTpEmis() ) {
			tpemis = TNFe.InfNFe.Ide.TpEmis.Enum.forString( tEnviOobj.getTpEmis().toString() );
			tEnviOobj.unsetTpEmis();
		}
		
		//preparando informacoes customizadas
		log.debug( "extraindo conteudo customizado" );
		// Must run before the namespace replacement, because it unsets emailCopia and boletos from
		// the Oobj beans. Those elements then do not reach the SEFAZ XML and only travel as custom
		// content.
		String xmlCustom = this.getConteudoCustomizado( tEnviOobj.getNFe(), loteOobj );
		// When custom content already exists it is merged with the extracted content instead of
		// being overwritten. xmlCustom may be null when there are neither e-mails nor boletos.
		if ( ecustom.getXmlConteudoCustomizado() == null ) {
			ecustom.setXmlConteudoCustomizado( xmlCustom );
		} else {
			ecustom.setXmlConteudoCustomizado( ConversorUtil.getInstance().mergeConteudoCustomizado(
					ecustom.getXmlConteudoCustomizado(), xmlCustom) );
		}
		
		//altera namespaces
		String loteNFE = XmlBeanUtil.xmlText( enviOobj );
		log.debug( "substituindo namespaces" );
		// Plain text replacement of the Oobj namespace URI with the SEFAZ one, so the same
		// document can be re-parsed with the SEFAZ 2.00 types. Any text in the document containing
		// that URI, including values, is replaced too.
		loteNFE = loteNFE.replace( namespaceOobj, namespaceNfe );
		
		//parse SEFAZ
		log.debug( "parseando xmlbean SEFAZ" );
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse( loteNFE,
				new XmlOptions().setDocumentType( EnviNFeDocument.type ) );
		
		//prepara (valores default, versao, etc...)
		envi.getEnviNFe().setVersao( getVersaoME().getVersao() );
		// Only the first NFe of the lot gets tpAmb, tpEmis, the default model and the adjustments
		// from aprumarNFE. Any other NFe in the array is left as parsed.
		TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray( 0 ).getInfNFe().getIde();
		if ( amb != null ) {
			ide.setTpAmb( amb );
		}
		if ( tpemis != null ) {
			ide.setTpEmis( tpemis );
		}
		if ( ide.getMod() == null ) {
			ide.setMod( TMod.X_55 );
		}
		
		//realiza ajustes especificos NFE 
		aprumarNFE( envi.getEnviNFe().getNFeArray(0) );
		
		return envi;
	}

	/**
	 * Gera o codigo numerico (cNF) a partir da chave de acesso parcial do InfNFe.
	 */
	protected String gerarCodigoNumerico( XmlObject xmlObject ) {
		if ( xmlObject instanceof InfNFe ) {
			InfNFe infNfe = (InfNFe) xmlObject;
			return new ChaveAcesso( ChaveAcessoUtil.montarChaveAcessoParcial( infNfe ), getVersaoME() ).gerarCodigoNumericoHash();				
		}
		// Returns null for anything other than InfNFe. definirCodigoNumerico only calls this with
		// InfNFe.
		return null;
	}

	/**
	 * Define o cNF quando ausente e valida/define o valor do CDV.
	 */
	protected void definirCodigoNumerico( XmlObject xmlObject ) throws DigitoVerificadorInvalidoException {
		if ( !(xmlObject instanceof InfNFe) ) {
			return;
		}
		InfNFe infNfe = (InfNFe) xmlObject;
		InfNFe.Ide ide = infNfe.getIde();
		
		//codigo numerico da nota. Mantem somente os 8 ultimos digitos
		String cnfOrig = ide.getCNF();
		// When cNF is missing it is generated from the partial access key. Longer values keep only
		// the last 8 characters, for example "123456789" becomes "23456789".
		if ( cnfOrig == null ) {
			ide.setCNF( gerarCodigoNumerico(infNfe) );
		} else if ( cnfOrig.length() > 8 ) {
			log.warn(  "cNF informado tem 9 digitos mas na versao 2.0 deve ter somente 8. Removendo o primeiro digito." );			
			ide.setCNF( cnfOrig.substring( cnfOrig.length()-8 ) );
		}

		//digito verificador
		String cdvOrig = ide.getCDV();
		//caso venha informado, confere com o gerado. 
		//por padrao o cdv deve ficar 0
		if ( cdvOrig == null || cnfOrig == null ) {
			ide.setCDV( String.valueOf(0) ); 
			cdvOrig = null;
		}
		//tipo de emissao (opcional na XML Oobj, preenchido obrigatoriamente no leiaute SEFAZ)
		InfNFe.Ide.TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if ( tpEmisOrig == null ) {
			ide.setTpEmis( InfNFe.Ide.TpEmis.Enum.forString( TIPO_EMISSAO.SEFAZ_NORMAL.getValueString() ) );
		}
		
		//calcula o cdv novamente
		String cdvCalculado = ChaveAcesso.calculaDigitoVerificador( ChaveAcessoUtil.montarChaveAcesso( infNfe ) );
		
		//caso veio preenchido, tem que validar
		if ( cdvOrig != null && !cdvCalculado.equals( cdvOrig ) ) {
			throw new DigitoVerificadorInvalidoException( MensagemBuilder.mensagemRejeicaoDigitoVerificadorInvalidoOobj( cdvOrig, cdvCalculado ) );
		}
		
		ide.setCDV( cdvCalculado );
	}

	/**
	 * Chamado quando identificou que 'xmlObject' eh uma NFE. Realiza todos os ajustes necessarios.
	 */
	protected void aprumarNFE( XmlObject xmlObject ) throws DigitoVerificadorInvalidoException  {
		if ( !(xmlObject instanceof TNFe) ) {
			return;
		}
		TNFe nfe = (TNFe) xmlObject;
		InfNFe infNFe = nfe.getInfNFe();

		//tratando obrigatoriedades do XSD SEFAZ (XML Oobj)
		nfe.getInfNFe().setVersao( getVersaoME().getVersao() );
	
		InfNFe.Ide ide = infNFe.getIde();
		
		//data emissao
		if ( ide.getDEmi() == null ) {
			ide.setDEmi( Data.formatar( new Date(), "yyyy-MM-dd") ); 
		}
		//tipo da nota
		if ( ide.getTpNF() == null ) {
			ide.setTpNF( InfNFe.Ide.TpNF.Enum.forString( TipoDocFiscal.SAIDA.getValue() ) );
		}
		
		//codigo numerico
		definirCodigoNumerico( infNFe ); 
		
		//campos opcionais zerados sao removidos
		removerCamposOpcionaisZerados( nfe );
	}
	
	/**
	 * Valida a string (mensagem crua) contra o schema Oobj.
	 */
	@Override
	protected void validarMensagemCrua( String xml ) throws ConversaoException {
		try {
			final boolean COMPLIANT = true; 
			JAXPValidate.getInstance().validateSchema( getUrlSchema(), xml, COMPLIANT );
		} catch ( IOException e ) {
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), 
					"Erro inesperado na validacao de schema", e );
		} catch ( SAXException e ) {
			// A SAXException is converted into a ConversaoException carrying data from the XML.
			PreConversorUtil.montarConversaoExceptionComDadosDoXml( e, xml );
		}
	}

	/**
	 * Remove dos produtos os campos opcionais informados com valor zero.
	 */
	private static void removerCamposOpcionaisZerados( TNFe nfe ) {
		//vFrete, vSeg, vOutro, vDesc
		for ( int i=0; i<nfe.getInfNFe().getDetArray().length ; i++ ) {
			TNFe.InfNFe.Det det = nfe.getInfNFe().getDetArray( i );
			TNFe.InfNFe.Det.Prod prod = det.getProd(); 
			
			preencherValorFrete(prod);
			preencherValorSeguro(prod);
			preencherValorDesconto(prod);
			preencherDespesasAcessorias(prod);
		}		
	}

	private static void preencherDespesasAcessorias(TNFe.InfNFe.Det.Prod prod) {
		if ( prod.isSetVOutro() ) {
			// Any value that parses to zero, such as "0.00", removes the optional field. A
			// non-numeric value makes parseDouble throw NumberFormatException. Non-zero values are
			// set back unchanged.
			if ( Double.parseDouble( prod.getVOutro() ) == 0 ) {
				prod.unsetVOutro();
			} else {
				prod.setVOutro( prod.getVOutro() );
			}
		}
	}

	private static void preencherValorDesconto(TNFe.InfNFe.Det.Prod prod) {
		if ( prod.isSetVDesc() ) {
			if ( Double.parseDouble( prod.getVDesc() ) == 0 ) {
				prod.unsetVDesc();
			} else {
				prod.setVDesc( prod.getVDesc() );
			}				
		}
	}

	private static void preencherValorSeguro(TNFe.InfNFe.Det.Prod prod) {
		if ( prod.isSetVSeg() ) {
			if ( Double.parseDouble( prod.getVSeg() ) == 0 ) {
				prod.unsetVSeg();
			} else {
				prod.setVSeg( prod.getVSeg() );
			}								
		}
	}

	private static void preencherValorFrete(TNFe.InfNFe.Det.Prod prod) {
		if ( prod.isSetVFrete() ) {
			if ( Double.parseDouble( prod.getVFrete() ) == 0 ) {
				prod.unsetVFrete();			
			} else {
				prod.setVFrete( prod.getVFrete() );
			}				
		}
	}
	
	/**
	 * Define os e-mails de copia e os boletos (dados Oobj de propriedade transiente) como
	 * conteudoCustomizado.
	 */
	protected String getConteudoCustomizado( br.com.zenmeren.nfe.TNFe tnfe, String xmlOobjPreConvertido )
														throws ConversaoException {
		String conteudoCustomizado = null;
		
		String strEmailCopia = extrairEmailsCopiaOobj( tnfe );
		// Boletos are taken as text from the raw incoming XML, not from the bean. The bean is
		// unset just below, so the text can only be obtained from the raw document.
		String strBoletos = XMLParseUtil.buscarPrimeiraTag( xmlOobjPreConvertido, "boletos" );
		if ( tnfe.getBoletos() != null ) {
			tnfe.unsetBoletos();
		}
		// Returns null when there are neither copy e-mails nor boletos. Otherwise both are wrapped
		// in a single conteudoCustomizado element, in that order.
		if ( strEmailCopia !=null || strBoletos != null ) {
			conteudoCustomizado = new StringBuilder( "<conteudoCustomizado>" )
												.append( strEmailCopia != null ? strEmailCopia : "" )
												.append( strBoletos != null ? strBoletos : "" )
											.append( "</conteudoCustomizado>" )
											.toString();									 
		}
		return conteudoCustomizado;
	}
	
	/**
	 * Remove o objeto da NF e o devolve em formato String. Faz a validacao da lista de e-mails.
	 * @throws ConversaoException Se algum email eh invalido
	 */
	private String extrairEmailsCopiaOobj( br.com.zenmeren.nfe.TNFe tnfe ) throws ConversaoException {
		br.com.zenmeren.nfe.TNFe.InfNFe.Ide ide = tnfe.getInfNFe().getIde();
		String strEmailCopia = null;
		if ( ide.getEmailCopia() != null ) {
			TEmailCopia emailCopia = ide.getEmailCopia();
			String separadorEmail = ",";
			// The list must use a comma as separator. One invalid address rejects the whole
			// message with a schema failure.
			if ( !Texto.validarListaEmails( emailCopia.getListaEmails(),  separadorEmail ) ) {
				throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), 
								new StringBuilder( "Um dos emails informados na lista e invalido ou nao foi " +
													"utilizado o separador '" ).
										append( separadorEmail ).append( "': " ).
										append( emailCopia.getListaEmails() ).toString() );
			}
			strEmailCopia = XmlBeanUtil.tagXmlText( emailCopia );
			ide.unsetEmailCopia();
		}
		return strEmailCopia;
	}
		
	protected URL getUrlSchema() { 
		String versao = getVersaoME().getVersao();
		// The schema URL is resolved once and cached in the instance. For version "2.00" the path
		// is nfe/schemas/oobj/2.00/enviNFe_v2.00.xsd. If it is absent from the classpath, each
		// call throws again.
		if ( urlSchemaOobj==null ) {
			String caminho = MessageFormat.format( "nfe/schemas/oobj/{0}/enviNFe_v{1}.xsd", versao, versao );
			urlSchemaOobj = Arquivo.getURLRelativaClasspath( caminho );
			if ( urlSchemaOobj==null ) {
				throw new SchemaNaoEncontradoException( "Schema Oobj nao encontrado: " + caminho );
			}
		}
		return urlSchemaOobj;
	}	
	
}
