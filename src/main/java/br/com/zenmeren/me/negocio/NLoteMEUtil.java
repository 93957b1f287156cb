package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.consulta.ConsultarException;
import br.com.zenmeren.me.consulta.XmlConsultarImpl;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.text.MessageFormat;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

/**
 * Stateless helper held as a single shared instance; the static methods need no instance, only
 * gravarProcPasta does.
 */
public class NLoteMEUtil {

	private static Logger log = Logger.getLogger( NLoteMEUtil.class);
	private static NLoteMEUtil instance = new NLoteMEUtil();  
	
	// ------------------------------------------------------------------

	private NLoteMEUtil() {
	}

	// ------------------------------------------------------------------

	public static NLoteMEUtil getInstance() {
		return instance;
	}

	
	// ------------------------------------------------------------------
	
	/**
	 * Efetua os ajustes necessarios no POJO do {@link ELoteMensagemEletronicaPojo} 
	 * para PERSISTIR uma ME no DB como AUTORIZADA. <br>
	 * Caso o par&acirc;metro 'nProt' n&atilde;o seja nulo, o mesmo ser&aacute; 
	 * populado no POJO da ME. Sen&atilde;o, o campo 'nProt' que j&aacute; est&aacute;
	 * populado ser&aacute; utilizado. 
	 */
	public static void popularStatusProtLmeAutorizada(ELoteMensagemEletronicaPojo lme, Long nProt ) {
		// The old status is captured before the update so the log line can show the transition.
		ELoteMensagemEletronicaPojo.STATUS_ME old = lme.getStatus(); 
		lme.atualizarStatusOnAutorizacao();
		log.info( String.format( "Status '%s' alterado para %s da %s", old, lme.getStatus(), lme.getLote().getIdentificacao() ) );
		// A null nProt keeps the protocol number already present on the POJO instead of clearing
		// it.
		if( nProt != null ) {
			lme.setNProtAutorizacao( nProt );
		}
	}
	
	// ------------------------------------------------------------------

	@Deprecated
	public static RetConsSit getRetConsSit(EMensagemEletronicaPojo eme) throws ConsultarException {
		return XmlConsultarImpl.getInstance().consultar( eme.getChaveAcesso(), eme.getVersaoMe(), eme.getAmbiente(), eme.getUfReceptora() );
	}
	
	// ------------------------------------------------------------------

	/**
	 * Obt&eacute;m o proc de envio, a partir do xml base de uma ME, mas 
	 * realizando uma consulta na SEFAZ para sua valida&ccedil;&atilde;o.
	 * 
	 * @throws FalhaComunicacaoException
	 * @throws RespostaInvalidaException 
	 */
	public static XmlObject montarProcFromDfeConsultando(String xmlDfe) throws FalhaComunicacaoException, RespostaInvalidaException {
		// The model is read from the XML itself, so the lote type always matches the document
		// given.
		MODELO_ME modelo = MODELO_ME.determinarModelo( xmlDfe );
		ELotePojo lote = ELotePojo.newInstance( modelo );
		lote.montar();
		EMensagemEletronicaPojo me = lote.getPrimeiraME();
		me.setXmlVigente( xmlDfe );
		// Binds the ME fields to the XML just set, which is what lets the facade below read the
		// access key, series, environment and emission type.
		me.ligarAoXml( true );
		ELoteMensagemEletronicaPojo lme = me.getLoteMeVigente();
		MEFacade facade = MEFacadeFactory.getFacade( me.getVersaoMe(), me.getUfReceptora(), me.getAmbiente(), me.getSerie(), me.getTipoEmissao() );
		RetConsSit ret = facade.consultar( me.getChaveAcesso() );
		// Only a homologated authorization is accepted; any other status aborts before the POJOs
		// are touched.
		if( ! ret.getCStat().isAutorizacaoHomologada() ) {
			throw new RespostaInvalidaException( MessageFormat.format( "DFE nao esta autorizado: {0}-{1}", ret.getCStat(), ret.getXMotivo() ) );
		}
		// confere o digest val do xml vigente da a resposta
		if( ret.getDigVal() == null || ! ret.getDigVal().equals( me.getDigestValue() ) ) {
			throw new RespostaInvalidaException( MessageFormat.format( "O digest value do XML ''{0}'' diverge do digest value retornado pela SEFAZ ''{1}''", me.getDigestValue(), ret.getDigVal() ) );
		}
		// From here the POJOs are filled from the query response, since montarProc builds the proc
		// from these fields.
		lme.setRetornoProcessamentoSefaz( MensagemBuilder.mensagemAutorizacaoHomologada() );
		lote.setDataHoraProcessamento( ret.getDhRecbto() );
		// Both the processing time and the local processing time take the receipt time returned by
		// the query.
		lote.setDataHoraProcessamentoLocal( ret.getDhRecbto() );
		lme.setNProtAutorizacao( ret.getNProt() );
		lme.setMensagemFisco( ret.getMensagemFisco() );
		lme.setCodigoMensagemFisco( ret.getCodigoMensagemFisco() );
		lote.setVersaoAplicativoSefaz( ret.getVerAplic() );
		
		return me.montarProc();
	}

	// -------------------------------------------------------------------------
	
	/**
	 * Grava o proc XML da primeira ME do lote. <br>
	 * O xml ser&aacute; gravado em uma subpasta, baseada no CNPJ do emissor da ME,
	 * da pasta cujo caminho deve estar cadastrado nas 
	 * configura&ccedil;&otilde;es das propriedades do motor.<br>
	 * Dependendo da configura&ccedil;&atilde;o, o CNPJ ou CPF do destinat&aacute;rio
	 * far&aacute; parte do nome do arquivo proc gravado no disco.
	 * 
	 * @see MEConfig.ME_KEYS#GRAVAR_PROC_MES_AUTORIZADAS_PASTA
	 * @see MEConfig.ME_KEYS#GRAVAR_PROC_MES_AUTORIZADAS_NOME_COM_CNPJ_DEST
	 * 
	 */
	@Metric
	public void gravarProcPasta(ELotePojo lote) {
		// Configuration is looked up per issuer CNPJ, so each issuer can enable or disable the
		// disk copy separately.
		KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance( lote.getPrimeiraME().getCnpjEmit(), true );
		boolean gravarProcPastaMesAutorizadas = config.getBoolean( MEConfig.ME_KEYS.GRAVAR_PROC_MES_AUTORIZADAS_PASTA );
		if( gravarProcPastaMesAutorizadas ) {
			log.info( "Propriedade GRAVAR_PROC_MES_AUTORIZADAS_PASTA habilitada" );
			EMensagemEletronicaPojo me = lote.getPrimeiraME();

			// The base folder comes from the engine-wide configuration, not from the per-issuer
			// one.
			File pastaProcsBase = Arquivo.getFileSensivelAmbiente( MEConfig.getInstance().getString( MOTOR_KEYS.PASTA_GRAVACAO_PROC_AUTORIZADAS ) );
			// subpasta baseada no cnpj do emissor
			File dir = new File( pastaProcsBase, me.getCnpjEmitString() );
			String chAcesso = me.getChaveAcessoString();
			try {
				log.debug( "Diretorio a ser salvo procs autorizados: " + dir.getAbsolutePath() );
				// The proc is built before the folder is created, so a build failure leaves no
				// empty folder behind.
				String procString = me.montarProcString(); 
				Arquivo.garantirExistencia( dir, true );
				
				// verifica se eh para gerar o nome com baseada no CNPJ do destinatario
				boolean gravarProcPastaMesAutorizadaCNPJDestinatario = config.getBoolean( MEConfig.ME_KEYS.GRAVAR_PROC_MES_AUTORIZADAS_NOME_COM_CNPJ_DEST );
				String mod = me.getModelo().toString();
				File dest;
				if( gravarProcPastaMesAutorizadaCNPJDestinatario ) {
					// A blank destination CNPJ falls back to the CPF; when both are missing
					// defaultString turns null into an empty text, so the name ends in a bare
					// hyphen.
					String cnpjOuCpfDest = StringUtils.defaultIfBlank( me.getCnpjDestString(), me.getCpfDestString() );
					cnpjOuCpfDest = StringUtils.defaultString( cnpjOuCpfDest );
					dest = new File( dir, String.format( "proc%s%s-%s.xml", mod, chAcesso, cnpjOuCpfDest ) );// proc55xxxxxxxx-cpfOuCnpjDest.xml
				} else {
					dest = new File( dir, String.format( "proc%s%s.xml", mod, chAcesso ) );  // proc55xxxxxxxx.xml
				}
				Arquivo.salvarArquivo( dest, procString );
				log.debug( String.format( "Arquivo proc salvo em %s com o seguinte conteudo:%n%s", dest.getAbsolutePath(), procString ) );
			} catch (Exception e) {
				log.error( String.format( "Falha ao gravar proc da ME '%s' na pasta '%s': %s", chAcesso, dir.getAbsolutePath(), e.getMessage() ), e );
			}
		}
	}

}
