package br.com.zenmeren.me.recepcao.os;

import br.com.zenmeren.conversor.txt.ConversorTxtXmlOpenSolution;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjAdapterAntigo;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlAdapterAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.EnviNFeDocument;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

public class ConversorLoteNfeTxtOpenSolutionAdapter	extends ConversorLoteXmlOobjAdapterAntigo {
	
	private static Logger log = Logger.getLogger( ConversorLoteNfeTxtOpenSolutionAdapter.class );
	
	public static final String TIPO_CONTEUDO_CUSTOMIZADO	= "tpcustom-opensolution";
	
	public static final String 
		PADRAO_MSG_LOTE_TXT_OS = 
				 "([a-zA-Z0-9 \\-_]*[\\\\\\/])*n[0-9]{1,15}(-[0-9]{1,3})?.txt";
	
	private static ReconhecedorPadraoEntrada reconhecedorOs 
							 = new ReconhecedorPadraoEntrada( PADRAO_MSG_LOTE_TXT_OS );
	
	
	public ConversorLoteNfeTxtOpenSolutionAdapter(Element xconv) {
		super();
		
		// The constructor replaces the static recognizer shared by every instance, so the last
		// adapter built decides what s_reconhece accepts.
		reconhecedorOs = new ReconhecedorPadraoEntrada(this, xconv );
	}

	
	@Override
	protected Long getIdLote( EMensagemCrua msg, EnviNFeDocument envi )  {
		String nome = msg.getMetaMensagem().getNome();
		
		/* Extrai id a partir do nome do lote. Ex
		 * 
		 * 		n1234.txt -> 1234
		 * 		n4567-2.txt -> 4567
		 * */
		nome = FilenameUtils.getName( nome );
		int aux = nome.indexOf( '-' );
		// Index 1 skips the leading 'n'. A hyphen at index 0 or 1 is ignored and the id ends at
		// the first '.'; e.g. "n4567-2.txt" gives "4567". A directory prefix, as the pattern
		// allows, is dropped first so that only the bare name is read.
		String id = nome.substring( 1, aux > 1 ? aux : nome.indexOf( '.' ) );

		return Long.parseLong( id );
	}
	
	
	@Override
	protected String getXmlPreConvertido(EMensagemCrua msg) 
										throws ConversaoException {
		String txt = msg.getConteudo();

		String xml;
		try {
			// The envelope is not used here, so null is passed for it; the lot id comes from the
			// message name alone.
			xml = ConversorTxtXmlOpenSolution.converter( txt, getIdLote(msg, null) );
			// Runs after conversion so that the IE cleanup applies to the XML that is returned and
			// logged.
			xml = preTratar( xml );
			
			log.debug( "XML resultante do TXT-OS:" + "\n" + xml );
			
		} catch (FalhaArquivoException e) {
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
										  e.getMessage(),
										  e );
		}
		return xml;
	}
	
	
	@Override
	protected String getTipoConteudoCustomizado() {
		return ConversorLoteNfeTxtOpenSolutionAdapter.TIPO_CONTEUDO_CUSTOMIZADO;
	}

	
	/*
	 * Este metodo retira formatacoes desnecessarias da inscr. estadual do
	 * destinatario no XML-OS.
	 * Se o XML nao puder ser lido, e devolvido sem alteracao.
	 * 
	 */
	@SuppressWarnings("unused")
	private String preTratar( String xml ) {
		
		br.com.zenmeren.nfe.EnviNFeDocument envi;
		
		/*
		 * (1) pega a inscr. estadual do documento destinatario
		 * (2) se a inscr. estadual nao for vazio e nem o valor "ISENTO"
		 * 	   retira todo caracter que nao seja digito, 'P' ou 'R'
		 * 
		 */
		
		try {
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType( br.com.zenmeren.nfe.EnviNFeDocument.type );
			
			envi = br.com.zenmeren.nfe.EnviNFeDocument.Factory.parse(xml, xmlOpts );

			xmlOpts = null;
		} catch (XmlException e) {
			log.warn( "Nao consegui pre-tratar o XML-OS: " + e.getMessage() );
			// A parse failure is not fatal: the converted XML goes on unchanged.
			return xml;
		}
		
		TNFe.InfNFe inf = envi.getEnviNFe().getNFe().getInfNFe();
		
		String ie = inf.getDest().getIE(); 
		
		if (StringUtils.isNotBlank( ie )  &&  ! "ISENTO".equals( ie )) {
			// Keeps only digits and the letters 'P' and 'R'; e.g. "123.456.789-0" becomes
			// "1234567890".
			inf.getDest().setIE(ie.replaceAll( "[^PR0-9]", "" ));
		}
		
		
		return XmlBeanUtil.xmlText( envi );
	}
	
	
	@Override
	public EnviNFeDocument converter( String loteOobj ) throws XmlException {
		return super.converter( loteOobj );
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
	
	public static String getPadraoEntrada() {
		return PADRAO_MSG_LOTE_TXT_OS;
	}

	
	@Override public boolean reconhece(EMensagemCrua msg) {
		return s_reconhece(msg);
	}
	
	public static boolean s_reconhece(EMensagemCrua msg) {
		// Returns false rather than failing when no recognizer is set.
		if (reconhecedorOs == null) return false;
		
		return reconhecedorOs.reconhece(msg);
	}
	
	
	@Override public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorOs;
	}
	
	
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return ConversorLoteTxtSPXmlAdapterAntigo.s_identificarOriginador(msg);
	}
}
