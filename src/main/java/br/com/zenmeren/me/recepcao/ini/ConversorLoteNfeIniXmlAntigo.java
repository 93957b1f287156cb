package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.txt.ConversorLoteTxtSPXmlAdapterAntigo;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.text.TradutorArquivoIniParaDelimitado;
import br.com.zenmeren.util.text.exception.TraducaoNaoMapeadaException;
import br.inf.portalfiscal.nfe.EnviNFeDocument;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ConversorLoteNfeIniXmlAntigo extends
		ConversorLoteTxtSPXmlAdapterAntigo{

	private static Logger log = Logger.getLogger( ConversorLoteNfeIniXmlAntigo.class );

	
	
	public static final String TIPO_CONTEUDO_CUSTOMIZADO_INI = "tpcustom-ini";
	/**
	 * The pattern matches an optional directory path, then "nota" with 1 to 12 digits, then "#"
	 * with exactly 14 digits, then ".txt". getIdLote depends on this shape.
	 */
	public static final String PADRAO_MSG_LOTE_INI =
		"([a-zA-Z0-9 \\-_]*[\\\\\\/])*nota[0-9]{1,12}#[0-9]{14}\\.txt";
	
	/**
	 * The translator is a single static instance, filled once by the static block below, and is
	 * shared by all conversions.
	 */
	private static final TradutorArquivoIniParaDelimitado tradutor = new TradutorArquivoIniParaDelimitado( "|", false );
	
	
	static {
		//header inicial do lote
		tradutor.putTraducao( "IDE", "NOTAFISCAL", "[1]" );
		tradutor.putTraducao( "IDE", "A", "###|###" );
		tradutor.putTraducao( "IDE", "B", "CUF|CNF|NATOP|INDPAG|MOD|SERIE|NNF|DEMI|DSAIENT|TPNF|CMUNFG|TPIMP|TPEMIS|CDV|TPAMB|FINNFE|PROCEMI|VERPROC" );
		tradutor.putTraducao( "NFREF", "B13", "REFNFE");
		tradutor.putTraducao( "REFNF", "B14", "CUF|AAMM|CNPJ|MOD|SERIE|NNF");
		tradutor.putTraducao( "EMAIL", "B15", "LISTAEMAILS|ENVIARDANFE|###");
		tradutor.putTraducao( "EMIT", "C", "XNOME|XFANT|IE|IEST|IM|CNAE");
		// Groups that have more than one mapping produce one delimited line per record code. The
		// final boolean argument marks the mapping differently; its effect depends on the
		// translator.
		tradutor.putTraducao( "EMIT", "C02", "CNPJ", true );
		tradutor.putTraducao( "EMIT", "C02a", "CPF", true );
		tradutor.putTraducao( "ENDEREMIT", "C05", "XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN|UF|CEP|CPAIS|XPAIS|FONE" );
		tradutor.putTraducao( "AVULSA", "D", "CNPJ|XORGAO|MATR|XAGENTE|FONE|UF|NDAR|DEMI|VDAR|REPEMI|DPAG" );
		tradutor.putTraducao( "DEST", "E", "XNOME|IE|ISUF" );
		tradutor.putTraducao( "DEST", "E02", "CNPJ" );
		tradutor.putTraducao( "DEST", "E03", "CPF", true );
		tradutor.putTraducao( "ENDERDEST", "E05", "XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN|UF|CEP|CPAIS|XPAIS|FONE" );
		tradutor.putTraducao( "ENTREGA", "F", "CNPJ|XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN|UF" );
		tradutor.putTraducao( "RETIRADA", "G", "CNPJ|XLGR|NRO|XCPL|XBAIRRO|CMUN|XMUN|UF" );
		//TODO check traducao ISSQNTOT
		tradutor.putTraducao( "ICMSTOT", "W" );
		tradutor.putTraducao( "ICMSTOT", "W02", "VBC|VICMS|VBCST|VST|VPROD|VFRETE|VSEG|VDESC|VII|VIPI|VPIS|VCOFINS|VOUTRO|VNF|VTOTTRIB" );
		tradutor.putTraducao( "ISSQNTOT", "W17", "VSERV|VBC|VISS|VPIS|VCOFINS" );
		tradutor.putTraducao( "RETTRIB", "W23", "VRETPIS|VRETCOFINS|VRETCSLL|VBCIRRF|VIRRF|VBCRETPREV|VRETPREV" );
		tradutor.putTraducao( "TRANSP", "X", "MODFRETE" );
		tradutor.putTraducao( "TRANSPORTA", "X03", "XNOME|IE|XENDER|UF|XMUN" );
		tradutor.putTraducao( "TRANSPORTA", "X04", "CNPJ", true );
		tradutor.putTraducao( "TRANSPORTA", "X05", "CPF", true );
		tradutor.putTraducao( "RETTRANSP", "X11", "VSERV|VBCRET|PICMSRET|VICMSRET|CFOP|CMUNFG" );
		tradutor.putTraducao( "VEICTRANSP", "X18", "PLACA|UF|RNTC" );
		tradutor.putTraducao( "REBOQUE", "X22", "PLACA|UF|RNTC" );
		tradutor.putTraducao( "VOL", "X26", "QVOL|ESP|MARCA|NVOL|PESOL|PESOB" );
		tradutor.putTraducao( "NLACRE", "X33", "NLACRE", true );//TODO Checar NLACRE
		tradutor.putTraducao( "FAT", "Y" );
		tradutor.putTraducao( "FAT", "Y02", "NFAT|VORIG|VDESC|VLIQ", true );//TODO usar a variável vTroco da seção A?
		tradutor.putTraducao( "DUP", "Y07", "NDUP|DVENC|VDUP" );
		tradutor.putTraducao( "INFADIC", "Z", "INFADFISCO|INFCPL" );
		tradutor.putTraducao( "OBSCONT", "Z04", "XCAMPO|XTEXTO" );
		tradutor.putTraducao( "OBSFISCO", "Z07", "XCAMPO|XTEXTO" );
		tradutor.putTraducao( "PROCREF", "Z10", "NPROC|INDPROC" );
		tradutor.putTraducao( "EXPORTA", "ZA", "UFEMBARQ|XLOCEMBARQ" );
		tradutor.putTraducao( "COMPRA", "ZB", "XNEMP|XPED|XCONT" );
		//Por iteração (produto de um lote)
		tradutor.putTraducao( "PROD", "H", "###|INFADPROD" );
		tradutor.putTraducao( "PROD", "I", "CPROD|CEAN|XPROD|NCM|EXTIPI|GENERO|CFOP|UCOM|QCOM|VUNCOM|VPROD|CEANTRIB|UTRIB|QTRIB|VUNTRIB|VFRETE|VSEG|VDESC" );
		tradutor.putTraducao( "DI", "I18", "NDI|DDI|XLOCDESEMB|UFDESEMB|DDESEMB|CEXPORTADOR" );//TODO checar localTrasposeFronteira param DI
		tradutor.putTraducao( "ADI", "I25", "NADICAO|NSEQADIC|CFABRICANTE|VDESCDI" );
		tradutor.putTraducao( "VEICPROD", "J", "TPOP|CHASSI|CCOR|XCOR|POT|CM3|PESOL|PESOB|NSERIE|TPCOMB|NMOTOR|CMKG|DIST|RENAVAM|ANOMOD|ANOFAB|TPPINT|TPVEIC|ESPVEIC|VIN|CONDVEIC|CMOD" );//TODO check altura, comprimento e largura
		tradutor.putTraducao( "MED", "K", "NLOTE|QLOTE|DFAB|DVAL|VPMC" );
		tradutor.putTraducao( "ARMA", "L", "TPARMA|NSERIE|NCANO|DESCR" );
		tradutor.putTraducao( "COMB", "L01", "CPRODANP|CODIF|QTEMP" );
		tradutor.putTraducao( "CIDE", "L105", "QBCPROD|VALIQPROD|VCIDE" );
		tradutor.putTraducao( "ICMSCOMB", "L109", "VBCICMS|VICMS|VBCICMSST|VICMSST" );
		tradutor.putTraducao( "ICMSINTER", "L114", "VBCICMSST|VICMSST" );
		tradutor.putTraducao( "ICMSCONS", "L117", "VBCICMSST|VICMSST|UFCONS" );
		// Each ICMS variant also produces the M and N lines that come before its own detail
		// record.
		tradutor.putTraducao( "ICMS00", "M" );
		tradutor.putTraducao( "ICMS00", "N" );
		tradutor.putTraducao( "ICMS00", "N02", "ORIG|CST|MODBC|VBC|PICMS|VICMS" );
		tradutor.putTraducao( "ICMS10", "M" );
		tradutor.putTraducao( "ICMS10", "N" );
		tradutor.putTraducao( "ICMS10", "N03", "ORIG|CST|MODBC|VBC|PICMS|VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST" );//TODO check PREDBCSTMNVA param ICMS10
		tradutor.putTraducao( "ICMS20", "M" );
		tradutor.putTraducao( "ICMS20", "N" );
		tradutor.putTraducao( "ICMS20", "N04", "ORIG|CST|MODBC|PREDBC|VBC|PICMS|VICMS" );
		tradutor.putTraducao( "ICMS30", "M" );
		tradutor.putTraducao( "ICMS30", "N" );
		tradutor.putTraducao( "ICMS30", "N05", "ORIG|CST|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST" );
		tradutor.putTraducao( "ICMS40", "M" );
		tradutor.putTraducao( "ICMS40", "N" );
		tradutor.putTraducao( "ICMS40", "N06", "ORIG|CST" );
		tradutor.putTraducao( "ICMS51", "M" );
		tradutor.putTraducao( "ICMS51", "N" );
		tradutor.putTraducao( "ICMS51", "N07", "ORIG|CST|MODBC|PREDBC|VBC|PICMS|VICMS" );
		tradutor.putTraducao( "ICMS60", "M" );
		tradutor.putTraducao( "ICMS60", "N" );
		tradutor.putTraducao( "ICMS60", "N08", "ORIG|CST|VBCST|VICMSST" );//TODO check PICMSSTMN param ICMS60
		tradutor.putTraducao( "ICMS70", "M" );
		tradutor.putTraducao( "ICMS70", "N" );
		tradutor.putTraducao( "ICMS70", "N09", "ORIG|CST|MODBC|PREDBC|VBC|PICMS|VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST" );
		tradutor.putTraducao( "ICMS90", "M" );
		tradutor.putTraducao( "ICMS90", "N" );
		tradutor.putTraducao( "ICMS90", "N10", "ORIG|CST|MODBC|VBC|PREDBC|PICMS|VICMS|MODBCST|PMVAST|PREDBCST|VBCST|PICMSST|VICMSST" );//TODO check PICMSSTMN param ICMS90
		tradutor.putTraducao( "IPI", "O", "CLENQ|CNPJPROD|CSELO|QSELO|CENQ" );
		tradutor.putTraducao( "IPITRIB", "O07", "CST|VIPI" );
		tradutor.putTraducao( "IPITRIB", "O10", "VBC|PIPI" );
		tradutor.putTraducao( "IPITRIB", "O11", "QUNID|VUNID" );//TODO checar diferença valor unidade de medida <-> VUNID param IPITRIB
		tradutor.putTraducao( "IPINT", "O08", "CST" );
		tradutor.putTraducao( "II", "P", "VBC|VDESPADU|VII|VIOF" );//TODO checar VIOF param II
		tradutor.putTraducao( "PISALIQ", "Q" );
		tradutor.putTraducao( "PISALIQ", "Q02", "CST|VBC|PPIS|VPIS" );
		tradutor.putTraducao( "PISQTDE", "Q" );
		tradutor.putTraducao( "PISQTDE", "Q03", "CST|QBCPROD|VALIQPROD|VPIS" );//TODO check param vAliqProd
		tradutor.putTraducao( "PISNT", "Q" );
		tradutor.putTraducao( "PISNT", "Q04", "CST" );
		tradutor.putTraducao( "PISOUTR", "Q" );
		tradutor.putTraducao( "PISOUTR", "Q05", "CST|VPIS" );
		tradutor.putTraducao( "PISOUTR", "Q07", "VBC|PPIS", true );
		tradutor.putTraducao( "PISOUTR", "Q10", "QBCPROD|VALIQPROD", true );//TODO check param vAliqProd
		tradutor.putTraducao( "PISST", "R", "VPIS" );
		tradutor.putTraducao( "PISST", "R02", "VBC|PPIS", true );//TODO check tipo resolução dos parâmetros param PISST
		tradutor.putTraducao( "PISST", "R04", "QBCPROD|VALIQPROD", true );//TODO check param vAliqProd
		tradutor.putTraducao( "COFINSALIQ", "S" );
		tradutor.putTraducao( "COFINSALIQ", "S02", "CST|VBC|PCOFINS|VCOFINS" );
		tradutor.putTraducao( "COFINSQTDE", "S" );
		tradutor.putTraducao( "COFINSQTDE", "S03", "CST|QBCPROD|VALIQPROD|VCOFINS" );
		tradutor.putTraducao( "COFINSNT", "S" );
		tradutor.putTraducao( "COFINSNT", "S04", "CST" );
		tradutor.putTraducao( "COFINSOUTR", "S" );
		tradutor.putTraducao( "COFINSOUTR", "S05", "CST|VCOFINS" );
		tradutor.putTraducao( "COFINSOUTR", "S07", "VBC|PCOFINS", true );
		tradutor.putTraducao( "COFINSOUTR", "S09", "QBCPROD|VALIQPROD", true );//TODO check param vAliqProd
		tradutor.putTraducao( "COFINSST", "T", "VCOFINS" );
		tradutor.putTraducao( "COFINSST", "T02", "VBC|PCOFINS", true );//TODO checar resolução parâmetros param COFINSST
		tradutor.putTraducao( "COFINSST", "T04", "QBCPROD|VALIQPROD" );
		tradutor.putTraducao( "ISSQN", "U", "VBC|VALIQ|VISSQN|CMUNFG|CLISTSERV" );//e se n tiver esse grupo U (codigo 0 = MP cfop>7000)?
	}
	
	private static ReconhecedorPadraoEntrada reconhecedorIni = 
		new ReconhecedorPadraoEntrada( PADRAO_MSG_LOTE_INI );
	
	/**
	 * Construtor
	 * @param xconv Elemento XML contendo informações complementares referentes
	 *  a esse conversor, sobrescrevendo informações default.
	 */
	public ConversorLoteNfeIniXmlAntigo( Element xconv ){
		// Each instance replaces the shared static recognizer. The last one constructed decides
		// what s_reconhece accepts for every caller.
		reconhecedorIni = new ReconhecedorPadraoEntrada( this, xconv );
	}

	protected String getTipoConteudoCustomizado() {
		return TIPO_CONTEUDO_CUSTOMIZADO_INI;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
	public static String getPadraoEntrada() {
		return PADRAO_MSG_LOTE_INI;
	}

	public boolean reconhece(EMensagemCrua msg) {
		return s_reconhece( msg );
	}

	public static boolean s_reconhece( EMensagemCrua msg ) {
		// This returns false when no recognizer is present instead of throwing.
		if( reconhecedorIni == null )
			return false;
		return reconhecedorIni.reconhece( msg );
	}

	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedorIni;
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg, EnviNFeDocument envi) {
		String nome = msg.getMetaMensagem().getNome();
		// The name is split on "nota" and "#". For "nota000100002#12345678000195.txt" the last
		// piece is "12345678000195.txt" and the one before it is "000100002". A name with no "#"
		// leaves too few pieces and indexing throws.
		String[] split = nome.split("(nota|#)");
		String cnpj = split[split.length -1];
		// Keeping the first 14 characters drops the ".txt" suffix. A piece shorter than 14
		// characters makes substring throw.
		cnpj = cnpj.substring( 0, 14 );
		String nnf = split[split.length -2];
		// The id is the last three digits of the 14-character CNPJ followed by the note number. In
		// the example this is "195" + "000100002", which gives 195000100002. Because the pattern
		// allows up to 12 note digits, a 15-digit string still fits in a long.
		String strid = cnpj.substring( 11, 14 ) + nnf;
		return Long.parseLong( strid );
	}

	/**
	 * Metodo que garante a ordem de grupos que aparecem multiplas vezes no
	 * INI. Como é possivel encontrar multiplos grupos como NFREF, DET e ICMSCONS
	 * no INI, esse metodo garante a ordem padrão do TXT delimitado, que na 
	 * traducao para XML, jogará o grupo múltiplo para dentro do grupo primeiro.
	 * @param txt conteudo do INI
	 * @param primeiro grupo que deve vir antes
	 * @param segundo grupo de ocorrencia multipla a ser posicionado apos o primeiro
	 * @return conteudo com os grupos reordenados
	 */
	private String garantirOrdemGruposOcorrenciaMultipla(
			String txt, String primeiro, String segundo ){
		String upper = txt.toUpperCase();
		primeiro = primeiro.toUpperCase();
		segundo = segundo.toUpperCase();
		
		//Se nao houver o grupo segundo, ja ok
		if( upper.indexOf( "[" + segundo + "]" ) < 0 )
			return txt;
		
		//tem o grupo segundo, mas nao tem o primeiro, erro
		if( upper.indexOf( "[" + primeiro + "]" ) < 0 ){
			log.debug( MessageFormat.format( 
					"Nao encontrei primeiro grupo ''{0}'' para garantir a ordem do grupo ''{1}''",
					primeiro, segundo ) );
			return txt;
		}
		
		StringBuilder sb = new StringBuilder();
		
		//copia tudo ate o fim do primeiro
		int fimPrimeiro = upper.lastIndexOf( "[" + primeiro + "]" ) + 1;
		String sub = txt.substring( fimPrimeiro );
		// Both "\n[" and "\r[" are tried, so files with LF and CR line endings are both handled.
		// If there is no later header, the cut falls one character before the end of the text.
		int i = sub.indexOf( "\n[" );
		if( i < 0 ){
			i = sub.indexOf( "\r[" );
			if( i < 0 )
				i = sub.length()-1;
		}
		int pontoFimPrimeiro = fimPrimeiro + i + 1;
		sb.append( txt.substring( 0, pontoFimPrimeiro ) );
		
		
		String padraoSegundo = 
			"(\\[" + segundo + "\\][^\\[]*)";

		Pattern p = Pattern.compile( padraoSegundo, Pattern.CASE_INSENSITIVE );
		// Matching runs on the upper-cased copy, but the slices are taken from txt. This only
		// works because both have the same length and offsets.
		Matcher m = p.matcher( upper );
		
		//copia todos os segundos para dentro do primeiro
		while( m.find() )
			sb.append( txt.substring( m.start(), m.end() ) );
		
		// Second-group blocks after the cut point were already copied above, so they are removed
		// from the tail to avoid duplicating them. Blocks before the cut point stay where they
		// are.
		Matcher mremaining = p.matcher( txt.substring( pontoFimPrimeiro ) );
		sb.append( mremaining.replaceAll( "" ) );
		
		return sb.toString();
		
	}
	
	/**
	 * XML Oobj do lote: o INI traduzido em TXT-SP e convertido pelo conversor TXT-SP.
	 */
	@Override
	protected String getXmlPreConvertido(EMensagemCrua msg) throws ConversaoException {
		EMensagemCrua msgTxt = msg.clone();
		msgTxt.setConteudo( getTxtPreConvertido( msg ) );
		return super.getXmlPreConvertido( msgTxt );
	}

	/**
	 * Pre - Conversão
	 * Esse método é responsável por corrigir eventuais erros do arquivo de 
	 * origem (ou texto advindo do txt traduzido).
	 */
	protected String getTxtPreConvertido(EMensagemCrua msg) throws ConversaoException {
		//TODO obter campos Y02cDesc e Y02cJur para NFCE (FAT)
		String txt = msg.getConteudo();
		String upper = txt.toUpperCase();
		
		//1. Separar o grupos [PROD] do restante e inserir os mesmos logo abaixo do [ICMSTOT] do arquivo INI 
		txt = txt.replaceAll("([\r\n])NLACRE=", "$1[NLACRE]\nNLACRE=");
		//2. Apagar [DET]s ocorrentes
		txt = txt.replaceAll("(?i)\\[DET\\]", "");
		//3. Atualizar separador de colunas para delimitado TXT 
		txt = txt.replaceAll("\\|", "#");
		// This index is taken from the upper-cased text before the replacements above. Removing
		// [DET], inserting [NLACRE] and swapping "|" for "#" can shift positions, so the offset
		// may not match txt exactly.
		int pontoInsercaoProdutos = upper.indexOf( "[ICMSTOT]" );
		// The products section starts after a line beginning with "--". If there is no such line,
		// the index stays -1 and the substring and setLength calls below throw, which is not a
		// ConversaoException.
		int pontoDivisaoProdutos = txt.indexOf( "\n--" );
		if( pontoDivisaoProdutos < 0 )
			pontoDivisaoProdutos = txt.indexOf( "\r--" );
		
		StringBuilder sb = new StringBuilder( txt );
		// The "+ 3" skips the line break and the two dashes. The products are then cut from the
		// tail and inserted at the [ICMSTOT] position, which comes before the end.
		String produtos = sb.substring( pontoDivisaoProdutos + 3 );
		sb.setLength( pontoDivisaoProdutos );
		sb.insert( pontoInsercaoProdutos, produtos + '\n' );
		
		upper = sb.toString().toUpperCase();
		//3. FAT e DUP deslocados para antes de info adicional
		boolean temCobranca = false;
		int indiceCobranca, pontoInsercaoCobranca;
		if( ( indiceCobranca = upper.indexOf("[FAT]") ) >= 0 )
			temCobranca = true;
		else if( ( indiceCobranca = upper.indexOf("[DUP]") ) >= 0 ){
			//DUP sem FAT  (seção de cobrança)
			temCobranca = true;
			// A [DUP] with no [FAT] gets a synthetic [FAT] header in front of it, so the
			// translator emits the Y group before Y07. The upper-cased copy is rebuilt so later
			// offsets line up again.
			txt = sb.toString().replaceFirst( "(?i)\\[DUP\\]", "[FAT]\n[DUP]" );
			sb.setLength(  0 );
			sb.append( txt );
			upper = txt.toUpperCase();
		}
		// The first of these headers that is found becomes the insertion point, checked in the
		// order listed. This assumes the billing block comes after that point. If it came before,
		// substring(ponto, indice) would throw.
		if( temCobranca &&
				( 
				( pontoInsercaoCobranca = upper.indexOf("[INFADIC]") ) >= 0 ||
				( pontoInsercaoCobranca = upper.indexOf("[OBSCONT]") ) >= 0 ||
				( pontoInsercaoCobranca = upper.indexOf("[OBSFISCO]") ) >= 0 ||
				( pontoInsercaoCobranca = upper.indexOf("[PROCREF]") ) >= 0 ||
				( pontoInsercaoCobranca = upper.indexOf("[COMPRA]") ) >= 0 ||
				( pontoInsercaoCobranca = upper.indexOf("[EXPORTA]") ) >= 0 ) ){
			// Everything from the billing header to the end is treated as billing. It is moved in
			// front of the insertion point, and the groups in between follow it.
			String cobranca = sb.substring( indiceCobranca );
			String remaining = sb.substring( pontoInsercaoCobranca, indiceCobranca );
			sb.setLength( pontoInsercaoCobranca );
			sb.append( cobranca );
			sb.append( remaining );
		}
		
		//4. Garantir ordem [IDE]-[NFREF]-[REFNF]
		txt = sb.toString();
		// NFREF and REFNF blocks are pulled up to sit right after the last IDE block. This matches
		// the delimited layout, where repeated groups nest inside their parent.
		txt = garantirOrdemGruposOcorrenciaMultipla( txt, "ide", "NFREF" );
		txt = garantirOrdemGruposOcorrenciaMultipla( txt, "ide", "REFNF" );
		
		try{
			//5. Tradução em TXT (delimitado)
			log.debug(new StringBuilder("Arquivo INI pre tratado:\n").append(txt).toString() );
			
			sb = new StringBuilder( tradutor.traduzir( txt ) );
			//numera cada item (linha H||) sequencialmente
			Pattern p = Pattern.compile( "([\\r\\n]H\\|\\|)" );
			// The matcher scans a fixed snapshot of the text, while the inserts change sb. offset
			// keeps a running total of the digits already inserted. For example, after items 1 to
			// 9 the offset is 9, and item 10 adds 2 more.
			Matcher m = p.matcher( sb.subSequence( 0, sb.length() ) );
			int i = 1, offset = 0;
			while( m.find() ){
				String nitem = Integer.toString( i++ );
				// The "+ 3" skips the line break plus "H|", so the number lands between the two
				// pipes, for example "H|1|".
				sb.insert( m.start() + offset + 3, nitem );
				offset += nitem.length();
			}

			String traducao = sb.toString();
			
			//Se houver destinatario com CPF (E03), apagar a linha E02 vazia
			if( traducao.indexOf(System.getProperty("line.separator")+"E03|") > 0 )
				traducao = traducao.replaceFirst( "[\\r\\n]+E02\\|\\|", "" );
			
			log.debug(new StringBuilder("TXT resultante do arquivo ini:\n").append(traducao).toString() );
			
			return traducao;
		}catch( TraducaoNaoMapeadaException tnme ){
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), tnme );
			
		} catch (Exception e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e );
		}
	}

	@Override
	protected void validarMensagemCrua(EMensagemCrua msg, String xml)
			throws ConversaoException {
		log.debug( new StringBuilder("XML convertido: ").append( xml ).toString() );
		super.validarMensagemCrua(msg, xml);
	}
	
	public static void main(String[] args) {
		
		ConversorLoteNfeIniXmlAntigo conv = new ConversorLoteNfeIniXmlAntigo( null );
		
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		msg.setMetaMensagem( meta );
		
		meta.setNome( "nota000100002#12345678000195.txt" );
		
		String caminhoArquivoIniExemplo = null;
		caminhoArquivoIniExemplo = "C:/Users/usuario/Desktop/CONVERSORES/arquivoIniExemplo/nota000100002#12345678000195.txt";
		msg.setConteudo(  Arquivo.getConteudos( new File(  caminhoArquivoIniExemplo ) ) );
		
		try {
			System.out.println( conv.getXmlPreConvertido( msg ) );
			System.out.println( "ID LOTE: " + conv.getIdLote( msg, null ) );
		} catch (ConversaoException e1) {
			throw new RuntimeException(e1);
		}
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		//TODO Qualquer coisa, considerar o CNPJ do XML do arquivo INI como o originador
		return null;
	}
	
}
