/*
 * Turns a raw NFe message into an EnviNFeDocument lot in the SEFAZ 1.10 layout. Content without an
 * NFe root is wrapped in one first. It is then parsed either as a whole lot, or as a single NFe
 * placed into a new one-entry lot whose ID comes from the message. Access keys are rebuilt with
 * fresh check digits, and obsCont fields can yield a custom e-mail copy block. A static
 * recognizer, shared by all instances and replaced by each constructor, decides which messages
 * this converter accepts.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorLoteXmlOobjAdapterAntigo;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaCruaLoteNfeSefaz;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

/**
 * Converte um arquivo de NFe para um lote formato SEFAZ.
 * <br>
 * Esse conversor faz uma analise do arquivo de entrada para definir o tipo.
 * Se for um lote envia como lote, se for uma NFe unica gera um lote com um
 * elemento.
 */
public class ConversorLoteNfeSefazAntigo extends ConversorLoteXmlOobjAdapterAntigo {

	/**
	 * obsCont xCampo names, compared ignoring case: enviarDanfe sets the DANFE flag, listaEmails
	 * adds addresses to the copy list.
	 */
	private static final String XCAMPO_ENVIADANFE = "enviarDanfe";
	private static final String XCAMPO_LISTAEMAILS = "listaEmails";

	/**
	 * Schema locations found on the classpath by getUrlSchema on first use and then reused by
	 * every instance; null until that first lookup.
	 */
	protected static URL URL_SCHEMA_NFE_SEFAZ = null;
	protected static URL URL_SCHEMA_LOTE_SEFAZ = null;
	
	/**
	 * Optional directory segments of letters, digits, spaces, hyphens or underscores, each ending
	 * in a slash or backslash, then lotenfe- with 1 to 15 digits and .xml, e.g.
	 * dir/lotenfe-123.xml.
	 */
	public static final String PADRAO_MSG_LOTE_NFE_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfe-[0-9]{1,15}\\.xml"; 

	/**
	 * Same as above but the lote prefix is optional, so both lotenfe-123.xml and nfe-123.xml
	 * match; getPadraoEntrada returns this one.
	 */
	public static final String PADRAO_MSG_LOTE_OU_NFE_SEFAZ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*(lote)?nfe-[0-9]{1,15}\\.xml"; 

	public static final String TIPO_CONTEUDO_CUSTOMIZADO_SEFAZ = "tpcustom-nfe-sefaz";

	/**
	 * Shared by all instances and by the static s_reconhece; starts from the lote-or-NFe pattern
	 * and is replaced whenever a converter is constructed.
	 */
	private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(
			PADRAO_MSG_LOTE_OU_NFE_SEFAZ);

	// *********************************************************************************************

	/**
	 * Construtor
	 * 
	 * @param xconv regras de {@code validacao} (se houver)
	 */
	public ConversorLoteNfeSefazAntigo(Element xconv) {
		// Overwrites the static recognizer, so the rules of the most recently built instance apply
		// to every caller, static ones included.
		reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
	}

	/**
	 * The lot document is not consulted; the ID comes only from the message.
	 */
	@Override
	protected Long getIdLote(EMensagemCrua msg, EnviNFeDocument envi)
			throws IDLoteInvalidoException {
		return getIdLote_(msg);
	}

	public static Long getIdLote_(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}

	/**
	 * Rebuilds each NFe's access key from its infNFe fields and recalculates the check digit, so
	 * the Id attribute (NFe plus the unmasked key) and ide cDV match the data rather than what the
	 * sender wrote.
	 */
	@Override
	protected void aprumarChavesAcesso(EnviNFeDocument envi){
		for (TNFe enfe : envi.getEnviNFe().getNFeArray()) {
			TNFe.InfNFe inf = enfe.getInfNFe();
			ChaveAcesso ch = new ChaveAcesso( ChaveAcessoUtil.montarChaveAcesso(inf));
			ch.recalculaDigitoVerificador();
			inf.setId( new StringBuilder("NFe").append( ch.getNoMask()).toString());
			inf.getIde().setCDV(ch.getDv());
		}
	}

	/**
	 * Each <infNFe becomes <NFe xmlns=...><infNFe and each </infNFe> gains a closing </NFe>, so a
	 * bare infNFe parses as an NFeDocument; content already containing <NFe anywhere is returned
	 * unchanged.
	 */
	@Override
	protected String getXmlPreConvertido(EMensagemCrua msg)
			throws ConversaoException {

		String xml = msg.getConteudo();

		// se nao tiver tag raiz, a gera
		if( xml.indexOf("<NFe") < 0){

			// adiciona as tags
			xml = xml.replaceAll("<infNFe", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe")
					.replaceAll("</infNFe>", "</infNFe></NFe>");
		}

		return xml;
	}

	/**
	 * isLote picks the parse type: a lot is parsed directly; a single NFe is parsed alone and put
	 * into a new lot with idLote from getIdLote and versao copied from its infNFe.
	 */
	@Override
	protected EnviNFeDocument converterParaLoteSefaz(
			EMensagemCrua msg, String xml) throws ConversaoException {

		try{
			EnviNFeDocument enviDoc = null;

			// se recebeu uma lista
			if( GeradorRespostaCruaLoteNfeSefaz.isLote( msg)){

				XmlOptions xmlOpts = new XmlOptions();
				xmlOpts.setDocumentType(br.inf.portalfiscal.nfe.EnviNFeDocument.type);
				enviDoc = EnviNFeDocument.Factory.parse(xml, xmlOpts);
				xmlOpts = null;
			}
			else{
				// recebe uma NFe
				XmlOptions xmlOpts = new XmlOptions();
				xmlOpts.setDocumentType(NFeDocument.type);
				NFeDocument nfe = NFeDocument.Factory.parse(xml, xmlOpts);
				xmlOpts = null;

				enviDoc = EnviNFeDocument.Factory.newInstance();
				TEnviNFe envi = enviDoc.addNewEnviNFe();
				envi.setIdLote( getIdLote( msg, enviDoc).toString());
				envi.setVersao( nfe.getNFe().getInfNFe().getVersao() );

				TNFe[] arr = new TNFe[]{nfe.getNFe()};
				envi.setNFeArray( arr);
			}

			return enviDoc;
		}
		catch(XmlException e){
			// A parse error becomes a schema rejection with the parser's message as detail.
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e );
		} catch (IDLoteInvalidoException e) {
			// Only the single-NFe branch calls getIdLote, so only it can reach here; the rejection
			// names the offending ID.
			throw new ConversaoException( MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj( e.getIdLote()) );
		}
	}

	/**
	 * Lots use enviNFe_v1.10.xsd and single NFes nfe_v1.10.xsd; a file missing from the classpath
	 * raises RuntimeException instead of returning null.
	 */
	@Override
	protected URL getUrlSchema( EMensagemCrua msg){

		if( GeradorRespostaCruaLoteNfeSefaz.isLote( msg)){
			if( URL_SCHEMA_LOTE_SEFAZ == null){
				String caminho = "nfe/schemas/sefaz/motor/1.10/enviNFe_v1.10.xsd";
				URL_SCHEMA_LOTE_SEFAZ = Arquivo.getURLRelativaClasspath(caminho);
				if( URL_SCHEMA_LOTE_SEFAZ == null){
					throw new RuntimeException("Schema Lote NFE SEFAZ nao encontrado: " + caminho);
				}
			}
			return URL_SCHEMA_LOTE_SEFAZ;
		}
		else{
			if( URL_SCHEMA_NFE_SEFAZ == null){
				String caminho = "nfe/schemas/sefaz/motor/1.10/nfe_v1.10.xsd";
				URL_SCHEMA_NFE_SEFAZ = Arquivo.getURLRelativaClasspath(caminho);
				if( URL_SCHEMA_NFE_SEFAZ == null){
					throw new RuntimeException("Schema NFE SEFAZ nao encontrado: " + caminho);
				}
			}
			return URL_SCHEMA_NFE_SEFAZ;
		}
	}

	/**
	 * listaEmails values are joined with commas in document order, the last enviarDanfe value wins
	 * and blank field names are skipped. Returns null when there is no infAdic, no obsCont or no
	 * e-mail, so enviarDanfe alone produces nothing.
	 */
	@Override
	protected String getConteudoCustomizado(EMensagemCrua msg, ENFe enfe,
			TNFe tnfe, String xmlOobjPreConvertido) throws ConversaoException {

		if( tnfe.getInfNFe().isSetInfAdic() &&
			! ArrayUtils.isEmpty( tnfe.getInfNFe().getInfAdic().getObsContArray())){

			// trata listas de emails e flag envio de danfe

			List<TNFe.InfNFe.InfAdic.ObsCont> obs = Arrays.asList( tnfe.getInfNFe().getInfAdic().getObsContArray());

			String listaEmails = "";
			String enviarDanfe = null;
			String sepLista = "";

			for (TNFe.InfNFe.InfAdic.ObsCont obsCont : obs) {
				String campo = obsCont.getXCampo();

				if( StringUtils.isBlank( campo)){
					continue;
				}

				if( campo.equalsIgnoreCase( XCAMPO_LISTAEMAILS)){
					listaEmails += sepLista;
					listaEmails += obsCont.getXTexto();
					sepLista = ",";
				}
				else if( campo.equalsIgnoreCase( XCAMPO_ENVIADANFE)){
					enviarDanfe = obsCont.getXTexto();
				}
			}

			String conteudoCustomizado = null;

			// monta o conteudo customizado
			if( StringUtils.isNotBlank( listaEmails)){

				StringBuilder sb = new StringBuilder(256);

				// valida emails
				String separadorEmail = ",";
				// The joined list is checked with a comma separator, so one xTexto may itself hold
				// several comma-separated addresses; any invalid entry rejects the whole
				// conversion.
				if( ! Texto.validarListaEmails( listaEmails, separadorEmail)){
					throw new ConversaoException(
							MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
							"Um dos emails informados na lista \ufffd inv\ufffdlido ou nao foi utilizado o separador '" + 
							separadorEmail + "': " + listaEmails);
				}

				sb
				.append("<conteudoCustomizado><emailCopia>")

				.append("<listaEmails>")
				.append(listaEmails).append("</listaEmails>")
				;

				// Only true, yes or sim, in any letter case, add the flag; any other value leaves
				// it out.
				if( StringUtils.isNotBlank( enviarDanfe) && (

						"true".equalsIgnoreCase( enviarDanfe) || 
						"yes" .equalsIgnoreCase( enviarDanfe) || 
						"sim" .equalsIgnoreCase( enviarDanfe) ))
				{
					sb.append("<enviarDanfe/>");
				}

				sb.append("</emailCopia></conteudoCustomizado>");
				conteudoCustomizado = sb.toString();
			}

			return conteudoCustomizado;
		}

		return null;
	}

	@Override
	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO_SEFAZ;
	}

	@Override
	public String getPadraoEntradaDefault() { return getPadraoEntrada(); }
	public static String getPadraoEntrada() { return PADRAO_MSG_LOTE_OU_NFE_SEFAZ; }

	@Override
	public boolean reconhece( EMensagemCrua msg) {	
		return s_reconhece( msg);
	}

	/**
	 * False while no recognizer is set; otherwise delegates to whichever recognizer was stored
	 * last.
	 */
	public static boolean s_reconhece( EMensagemCrua msg) {	 
		if(reconhecedor == null) {
			return false;
		}
		return reconhecedor.reconhece( msg);
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() { return s_getReconhecedor(); }
	public static ReconhecedorPadraoEntrada s_getReconhecedor(){ return reconhecedor; }

}
