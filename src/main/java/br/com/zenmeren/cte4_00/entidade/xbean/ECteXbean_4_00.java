/*
 * Wraps one CT-e 4.00 document held as XmlBeans objects and exposes it through the ECTe getters
 * and setters. Every getter and setter reads or edits the TCTe tree that lives inside cteDoc, so
 * later serializations carry those edits. The party getters resolve the service taker through the
 * code returned by getTomador. getXml and montarXmlLote turn the document into text, and getXml
 * swaps tpEmis only for that call. montarRetCte and montarProc build a SEFAZ return and a cteProc
 * from the current lot held by eme, while montarLoteFromProc goes the other way and turns a
 * cteProc XML into a new CT-e lot.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.cte.entidade.ECTeLoteCTe;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.me.negocio.XbeanParseRuntimeException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.DataFormato;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.cte4_00.CTeDocument;
import br.inf.portalfiscal.cte4_00.CteProcDocument;
import br.inf.portalfiscal.cte4_00.RetCTeDocument;
import br.inf.portalfiscal.cte4_00.TAmb;
import br.inf.portalfiscal.cte4_00.TCTe;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte.Compl;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte.Compl.ObsCont;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte.Dest;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte.Emit;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte.Ide;
import br.inf.portalfiscal.cte4_00.TCTe.InfCte.Ide.TpEmis;
import br.inf.portalfiscal.cte4_00.TCodUfIBGE;
import br.inf.portalfiscal.cte4_00.TEndereco;
import br.inf.portalfiscal.cte4_00.TImp;
import br.inf.portalfiscal.cte4_00.TProtCTe;
import br.inf.portalfiscal.cte4_00.TRetCTe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

/**
 * Entidade que contem o CTe via XmlBeans.
 * Mantemos um atributo que é do tipo TCTe e outro que é do tipo CTeDocument
 * @see XmlBeanUtil#xmlText(org.apache.xmlbeans.XmlObject)
 */
public class ECteXbean_4_00 extends ECTe implements MensagemEletronicaXmlCte
{
	private static final long serialVersionUID = 5117332904838714257L;
	private static final Logger LOGGER = Logger.getLogger( ECteXbean_4_00.class );
	/**
	 * tCTe and cteDoc are transient, so Java serialization skips them. On a deserialized instance
	 * they are null, and isValid returns false.
	 */
	private final transient TCTe tCTe;
	private final transient CTeDocument cteDoc;
	/**
	 * This is the message entity whose current lot, access key, receiving UF and digest feed
	 * montarRetCte. No other method reads it.
	 */
	private final EMensagemEletronicaPojo eme;
	
	/**
	 * The conditional has type CTeDocument, so the call goes to the CTeDocument constructor. A
	 * null xml therefore gives an instance with no document and no TCTe.
	 */
	private ECteXbean_4_00( String xml, EMensagemEletronicaPojo eme ) throws XmlException
	{
		// setDocumentType makes XmlBeans load the text as a CTeDocument. A parse error leaves here
		// as XmlException.
		this( xml != null ? CTeDocument.Factory.parse( xml, new XmlOptions().setDocumentType( CTeDocument.type ) ) : null, eme );
	}
	
	private ECteXbean_4_00( TCTe tCTe, EMensagemEletronicaPojo eme )
	{
		super();
		this.eme = eme;
		// The given TCTe is placed in a fresh CTeDocument. With XmlBeans, setCTe stores a copy, so
		// tCTe refers to that copy inside cteDoc and later changes show in its serialization.
		this.cteDoc = CTeDocument.Factory.newInstance( new XmlOptions().setDocumentType( CTeDocument.type ) );
		this.cteDoc.setCTe( tCTe );
		this.tCTe = this.cteDoc.getCTe();
	}
	
	private ECteXbean_4_00( CTeDocument cteDoc, EMensagemEletronicaPojo eme )
	{
		super();
		this.cteDoc = cteDoc;
		this.eme = eme;
		this.tCTe = cteDoc != null ? cteDoc.getCTe() : null;
	}
	
	/**
	 * Converts the checked XmlException into XbeanParseException, so callers handle one parsing
	 * exception type.
	 */
	public static ECteXbean_4_00 newInstance( String xml, EMensagemEletronicaPojo eme ) throws XbeanParseException
	{
		try
		{
			return new ECteXbean_4_00( xml, eme );
		}
		catch( XmlException e )
		{
			throw new XbeanParseException( e );
		}
	}
	
	public static ECteXbean_4_00 newInstance( TCTe tCTe, EMensagemEletronicaPojo eme )
	{
		return new ECteXbean_4_00( tCTe, eme );
	}
	
	/**
	 * The given document is kept as is, not copied, so edits made here and edits made by the
	 * caller show up in the same tree.
	 */
	public static ECteXbean_4_00 newInstance( CTeDocument cteDoc, EMensagemEletronicaPojo eme )
	{
		return new ECteXbean_4_00( cteDoc, eme );
	}
	
	/**
	 * Equality and hashing come entirely from ECTe. The XML trees play no part in them.
	 */
	@Override
	public boolean equals( Object obj )
	{
		return super.equals( obj );
	}
	
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
	
	@Override
	public String getJustificativa()
	{
		return tCTe.getInfCte().getIde().getXJust();
	}
	
	@Override
	public void setJustificativa( String justificativa )
	{
		// A blank value (null, empty or whitespace only) removes the xJust element instead of
		// writing empty text.
		if ( StringUtils.isBlank( justificativa ) )
		{
			tCTe.getInfCte().getIde().setXJust( null );
			tCTe.getInfCte().getIde().unsetXJust();
		}
		else
		{
			tCTe.getInfCte().getIde().setXJust( justificativa );
		}
	}
	
	@Override
	public Date getDataHoraEntradaContingencia()
	{
		String dh = tCTe.getInfCte().getIde().getDhCont();
		
		// A missing or blank dhCont reads as no contingency entry time.
		if ( StringUtils.isBlank( dh ) )
		{
			return null;
		}
		else
		{
			// The text is parsed with a pattern that has no zone field. The setter below writes
			// the value with an offset through _YYYY_MM_DD_T_HH_MM_SS_XXX.
			return Data.toDate( dh, "yyyy-MM-dd'T'HH:mm:ss" );
		}
	}
	
	@Override
	public void setDataHoraEntradaContingencia( Date dh )
	{
		// A null date removes dhCont so that no empty element is left behind.
		if ( dh == null )
		{
			tCTe.getInfCte().getIde().setDhCont( null );
			tCTe.getInfCte().getIde().unsetDhCont();
		}
		else
		{
			tCTe.getInfCte().getIde().setDhCont( DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX.format( dh ) );
		}
	}
	
	@Override
	public ChaveAcesso getChaveAcesso()
	{
		// ChaveAcessoUtil builds the key text from the TCTe fields, and it is paired with this
		// message's getVersaoMe.
		return new ChaveAcesso( ChaveAcessoUtil.montarChaveAcesso( tCTe ), this.getVersaoMe() );
	}
	
	@Override
	public UCpfCnpj getCnpjDest()
	{
		// Each step of the chain is checked, so an invalid instance or a CT-e without a
		// destinatário gives null. A blank CNPJ also gives null.
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null || StringUtils.isBlank( tCTe.getInfCte().getDest().getCNPJ() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getDest().getCNPJ() );
		}
	}
	
	@Override
	public UCpfCnpj getCpfDest()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null || StringUtils.isBlank( tCTe.getInfCte().getDest().getCPF() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getDest().getCPF() );
		}
	}
	
	@Override
	public UCpfCnpj getCnpjTomador()
	{
		// Maps the taker code to a party: 0 remetente, 1 expedidor, 2 recebedor, 3 destinatário, 4
		// the party in ide/toma4. A null code from getTomador is unboxed by the switch and throws
		// NullPointerException, so toma3 or toma4 must be set.
		switch( this.getTomador() )
		{
			case 0:
				return this.getCnpjRem();
			case 1:
				return this.getCnpjExped();
			case 2:
				return this.getCnpjReceb();
			case 3:
				return this.getCnpjDest();
			case 4:
				{
					// Only a missing CNPJ gives null here. A present but blank value is still
					// wrapped, unlike the blank checks in the per-party getters.
					if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getIde().getToma4() == null || tCTe.getInfCte().getIde().getToma4().getCNPJ() == null )
					{
						return null;
					}
					else
					{
						return new UCpfCnpj( tCTe.getInfCte().getIde().getToma4().getCNPJ() );
					}
				}
			default:
				return null;
		}
	}
	
	@Override
	public UCpfCnpj getCpfTomador()
	{
		// Uses the same taker-code mapping as getCnpjTomador, but reads CPF.
		switch( this.getTomador() )
		{
			case 0:
				return this.getCpfRem();
			case 1:
				return this.getCpfExped();
			case 2:
				return this.getCpfReceb();
			case 3:
				return this.getCpfDest();
			case 4:
				{
					if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getIde().getToma4() == null || tCTe.getInfCte().getIde().getToma4().getCPF() == null )
					{
						return null;
					}
					else
					{
						return new UCpfCnpj( tCTe.getInfCte().getIde().getToma4().getCPF() );
					}
				}
			default:
				return null;
		}
	}
	
	/**
	 * These accessors return the live XmlBeans elements, or null when the element is absent. Edits
	 * made through them change this document.
	 */
	public InfCte.Rem getRemetente()
	{
		return this.tCTe.getInfCte().getRem();
	}
	
	public InfCte.Exped getExpedidor()
	{
		return this.tCTe.getInfCte().getExped();
	}
	
	public InfCte.Receb getRecebedor()
	{
		return this.tCTe.getInfCte().getReceb();
	}
	
	public InfCte.Dest getDestinatario()
	{
		return this.tCTe.getInfCte().getDest();
	}
	
	public InfCte.Ide.Toma4 getToma4()
	{
		return this.tCTe.getInfCte().getIde().getToma4();
	}
	
	@Override
	public String getTomadorIE()
	{
		// Returns the IE of whichever party the taker code selects, and null when that party's
		// element is absent.
		switch( this.getTomador() )
		{
			case 0:
				return this.getRemetente() != null ? this.getRemetente().getIE() : null;
			case 1:
				return this.getExpedidor() != null ? this.getExpedidor().getIE() : null;
			case 2:
				return this.getRecebedor() != null ? this.getRecebedor().getIE() : null;
			case 3:
				return this.getDestinatario() != null ? this.getDestinatario().getIE() : null;
			case 4:
				return this.getToma4() != null ? this.getToma4().getIE() : null;
			default:
				return null;
		}
	}
	
	@Override
	public UF getTomadorUF()
	{
		// Only the party's presence is checked. Its address element and UF are assumed present,
		// and the UF enum's text (the state abbreviation) is looked up with UF.fromSigla.
		switch( this.getTomador() )
		{
			case 0:
				return this.getRemetente() != null ? UF.fromSigla( this.getRemetente().getEnderReme().getUF().toString() ) : null;
			case 1:
				return this.getExpedidor() != null ? UF.fromSigla( this.getExpedidor().getEnderExped().getUF().toString() ) : null;
			case 2:
				return this.getRecebedor() != null ? UF.fromSigla( this.getRecebedor().getEnderReceb().getUF().toString() ) : null;
			case 3:
				return this.getDestinatario() != null ? UF.fromSigla( this.getDestinatario().getEnderDest().getUF().toString() ) : null;
			case 4:
				return this.getToma4() != null ? UF.fromSigla( this.getToma4().getEnderToma().getUF().toString() ) : null;
			default:
				return null;
		}
	}
	
	@Override
	public UCpfCnpj getCnpjRem()
	{
		// The rem, exped and receb CNPJ/CPF getters return null when the party is absent or the
		// number is blank.
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getRem() == null || StringUtils.isBlank( tCTe.getInfCte().getRem().getCNPJ() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getRem().getCNPJ() );
		}
	}
		
	@Override
	public UCpfCnpj getCpfRem()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getRem() == null || StringUtils.isBlank( tCTe.getInfCte().getRem().getCPF() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getRem().getCPF() );
		}
	}
	
	@Override
	public UCpfCnpj getCnpjExped()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getExped() == null || StringUtils.isBlank( tCTe.getInfCte().getExped().getCNPJ() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getExped().getCNPJ() );
		}
	}
		
	@Override
	public UCpfCnpj getCpfExped()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getExped() == null || StringUtils.isBlank( tCTe.getInfCte().getExped().getCPF() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getExped().getCPF() );
		}
	}
	
	@Override
	public UCpfCnpj getCnpjReceb()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getReceb() == null || StringUtils.isBlank( tCTe.getInfCte().getReceb().getCNPJ() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getReceb().getCNPJ() );
		}
	}
		
	@Override
	public UCpfCnpj getCpfReceb()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getReceb() == null || StringUtils.isBlank( tCTe.getInfCte().getReceb().getCPF() ) )
		{
			return null;
		}
		else
		{
			return new UCpfCnpj( tCTe.getInfCte().getReceb().getCPF() );
		}
	}
	
	@Override
	public UF getUfInicioServico()
	{
		// The start, end and sending UFs are stored as abbreviation enums and are resolved by
		// their text.
		return UF.fromSigla( tCTe.getInfCte().getIde().getUFIni().toString() );
	}
	
	@Override
	public UF getUfFimServico()
	{
		return UF.fromSigla( tCTe.getInfCte().getIde().getUFFim().toString() );
	}
	
	@Override
	public UF getUfEmitenteServico()
	{
		return UF.fromSigla( tCTe.getInfCte().getIde().getUFEnv().toString() );
	}
	
	@Override
	public Date getDataEmissao()
	{
		// dhEmi is parsed without its timezone. getDataEmissaoString returns the raw text instead.
		return Data.parseDataXmlWithNoTimezone( tCTe.getInfCte().getIde().getDhEmi() );
	}
	
	@Override
	public Integer getNumrDocumentoFiscal()
	{
		// nCT and serie are stored as text. A value that is not numeric throws
		// NumberFormatException.
		return Integer.parseInt( tCTe.getInfCte().getIde().getNCT() );
	}
	
	@Override
	public Integer getSerie()
	{
		return Integer.parseInt( tCTe.getInfCte().getIde().getSerie() );
	}
	
	@Override
	public void setChaveAcesso( ChaveAcesso chave )
	{
		InfCte inf = tCTe.getInfCte();
		// The Id is "CTe" followed by the unmasked key. cCT and cDV are copied from the same key
		// so that the Id and ide agree.
		inf.setId( new StringBuilder("CTe").append( chave.getNoMask() ).toString() );
		inf.getIde().setCCT( chave.getCodigoNumerico() );
		inf.getIde().setCDV( chave.getDv() );
	}
	
	@Override
	public void setCnpjDest( UCpfCnpj cnpjDest )
	{
		// With no destinatário nothing is written. CPF is removed first because the destinatário
		// carries either CNPJ or CPF, never both. cnpjDest must not be null.
		Dest dest = tCTe.getInfCte().getDest();
		
		if ( dest != null )
		{
			if ( dest.isSetCPF() )
			{
				dest.unsetCPF();
			}
			
			dest.setCNPJ( cnpjDest.getNoMask() );
		}
	}
	
	@Override
	public void setCpfDest( UCpfCnpj cpfDest )
	{
		// This mirrors setCnpjDest: any CNPJ is removed before CPF is written.
		Dest dest = tCTe.getInfCte().getDest();
		
		if ( dest != null )
		{
			if ( dest.isSetCNPJ() )
			{
				dest.unsetCNPJ();
			}
			
			dest.setCPF( cpfDest.getNoMask() );
		}
	}
	
	@Override
	public void setDataEmissao( Date dataEmissao )
	{
		// dhEmi is written with its offset, and only then is ECTe told through xmlModificado with
		// the current emission type.
		tCTe.getInfCte().getIde().setDhEmi( DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX.format( dataEmissao ) );
		this.xmlModificado( this.getTipoEmissao() );
	}
	
	@Override
	public void setNumrDocumentoFiscal( Integer numrDocFiscal )
	{
		tCTe.getInfCte().getIde().setNCT( numrDocFiscal.toString() );
	}
	
	@Override
	public void setSerie( Integer serie )
	{
		tCTe.getInfCte().getIde().setSerie( serie.toString() );
	}
	
	@Override
	public UF getUfReceptora()
	{
		// cUF holds the IBGE numeric state code, so it is resolved with fromCodigo. setUfReceptora
		// writes it back from UF.getCodIbgeString.
		return UF.fromCodigo( tCTe.getInfCte().getIde().getCUF().toString() );
	}
	
	@Override
	public void setUfReceptora( UF uf )
	{
		tCTe.getInfCte().getIde().setCUF( TCodUfIBGE.Enum.forString( uf.getCodIbgeString() ) );
	}
	
	@Override
	public TIPO_AMBIENTE getAmbiente()
	{
		TAmb.Enum tamb = tCTe.getInfCte().getIde().getTpAmb();
		// A missing tpAmb gives null instead of failing in fromValue.
		return tamb != null ? TIPO_AMBIENTE.fromValue( tamb.toString() ) : null;
	}
	
	@Override
	public void setAmbiente( TIPO_AMBIENTE ambiente )
	{
		tCTe.getInfCte().getIde().setTpAmb( TAmb.Enum.forString( ambiente.getValueString() ) );
	}
	
	@Override
	public UCpfCnpj getCnpjEmit()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getEmit() == null )
		{
			return null;
		}
		else
		{
			// CPF wins when it is set. Otherwise whatever getCNPJ returns is wrapped.
			if ( tCTe.getInfCte().getEmit().isSetCPF() )
			{
				return new UCpfCnpj( tCTe.getInfCte().getEmit().getCPF() );
			}
			else
			{
				return new UCpfCnpj( tCTe.getInfCte().getEmit().getCNPJ() );
			}
		}
	}
	
	@Override
	public void setCnpjEmit( UCpfCnpj cnpjEmit )
	{
		// The field that is not chosen is unset, so the emitente keeps a single identifier.
		Emit emit = tCTe.getInfCte().getEmit();
		// An 11-digit value is written to CPF; any other value is written to CNPJ.
		if ( cnpjEmit.isCpf() )
		{
			if ( emit.isSetCNPJ() )
			{
				emit.unsetCNPJ();
			}
			emit.setCPF( cnpjEmit.getNoMask() );
		}
		else
		{
			if ( emit.isSetCPF() )
			{
				emit.unsetCPF();
			}
			emit.setCNPJ( cnpjEmit.getNoMask() );
		}
	}
	
	@Override
	public String getRazaoSocialDest()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null )
		{
			return null;
		}
		else
		{
			return tCTe.getInfCte().getDest().getXNome();
		}
	}
	
	@Override
	public Integer getTomador()
	{
		// toma3 is checked before toma4, so toma3 decides when both are present. The code's text,
		// for example "3", becomes Integer 3, and null means neither is present.
		boolean hasToma3 = tCTe.getInfCte().getIde().getToma3() != null && tCTe.getInfCte().getIde().getToma3().getToma() != null;
		boolean hasToma4 = tCTe.getInfCte().getIde().getToma4() != null && tCTe.getInfCte().getIde().getToma4().getToma() != null;
		
		if ( hasToma3 )
		{
			return Integer.valueOf( tCTe.getInfCte().getIde().getToma3().getToma().toString() );
		}
		else if ( hasToma4 )
		{
			return Integer.valueOf( tCTe.getInfCte().getIde().getToma4().getToma().toString() );
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public String getRazaoSocialTomador()
	{
		switch( this.getTomador() )
		{
			case 0:
				return this.getRazaoSocialRem();
			case 1:
				return this.getRazaoSocialExped();
			case 2:
				return this.getRazaoSocialReceb();
			case 3:
				return this.getRazaoSocialDest();
			case 4:
				// In case 4 the name comes straight from toma4, without the null checks used by
				// the other parties.
				return tCTe.getInfCte().getIde().getToma4().getXNome();
			default:
				return null;
		}
	}
	
	@Override
	public String getRazaoSocialRem()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getRem() == null )
		{
			return null;
		}
		else
		{
			return tCTe.getInfCte().getRem().getXNome();
		}
	}
	
	@Override
	public String getRazaoSocialExped()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getExped() == null )
		{
			return null;
		}
		else
		{
			return tCTe.getInfCte().getExped().getXNome();
		}
	}
	
	@Override
	public String getRazaoSocialReceb()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getReceb() == null )
		{
			return null;
		}
		else
		{
			return tCTe.getInfCte().getReceb().getXNome();
		}
	}
	
	@Override
	public String getRazaoSocialEmit()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getEmit() == null )
		{
			return null;
		}
		else
		{
			return tCTe.getInfCte().getEmit().getXNome();
		}
	}

	@Override
	public void setRazaoSocialDest( String razaoSocialDest )
	{
		// A null name is ignored and any other value is trimmed. A destinatário element must
		// exist.
		if ( razaoSocialDest != null )
		{
			tCTe.getInfCte().getDest().setXNome( razaoSocialDest.trim() );
		}
	}

	@Override
	public void setRazaoSocialEmit( String razaoSocialEmit )
	{
		if ( razaoSocialEmit == null )
		{
			// A null emitente name is rejected with IllegalArgumentException, and its message is
			// null.
			throw new IllegalArgumentException( razaoSocialEmit );
		}
		else
		{
			tCTe.getInfCte().getEmit().setXNome( razaoSocialEmit.trim() );
		}
	}
	
	@Override
	public String getMunicipioEmitente()
	{
		// The emitente municipality is read from ide/xMunEnv, the sending municipality.
		return this.getMunicipio();
	}
	
	@Override
	public String getMunicipio()
	{
		return tCTe.getInfCte().getIde().getXMunEnv();
	}
	
	@Override
	public String getCFOP()
	{
		return tCTe.getInfCte().getIde().getCFOP();
	}
	
	@Override
	public String getMunicipioFim()
	{
		return tCTe.getInfCte().getIde().getXMunFim();
	}
	
	@Override
	public String getMunicipioInicio()
	{
		return tCTe.getInfCte().getIde().getXMunIni();
	}
	
	@Override
	public void setMunicipio( String municipio )
	{
		if ( municipio == null )
		{
			throw new IllegalArgumentException( municipio );
		}
		else
		{
			// The value is written to the emitente address xMun, which is a different element from
			// the ide/xMunEnv read by getMunicipio.
			tCTe.getInfCte().getEmit().getEnderEmit().setXMun( municipio.trim() );
		}
	}
	
	@Override
	public String getDigestValue()
	{
		// The digest comes from the signature's SignedInfo reference. An unsigned CT-e gives null.
		SignatureType sig = tCTe.getSignature();
		
		if ( sig == null )
		{
			return null;
		}
		else
		{
			return XmlBeanUtil.getDigestValue( sig.getSignedInfo().getReference().getDigestValue() );
		}
	}
	
	@Override
	public void setDigestValue( String digestValue )
	{
		// Every call throws, so the digest can only change by changing the signature.
		throw new IllegalArgumentException( "Propriedade nao deve ser setada por aqui" );
	}
	
	@Override
	public String getXmlContingenciaString()
	{
		// Contingency types are serialized with their tpEmis code: FSDA as 5, SVC_RS as 7, SVC_SP
		// as 8. Any other type keeps the current tpEmis, so the text is unchanged.
		switch( this.getTipoEmissao() )
		{
			case FSDA:
				return this.getXml( TpEmis.X_5 );
			
			case SVC_RS:
				return this.getXml( TpEmis.X_7 );
			
			case SVC_SP:
				return this.getXml( TpEmis.X_8 );
			
			default:
				return this.getXml( tCTe.getInfCte().getIde().getTpEmis() );
		}
	}
	
	@Override
	public String getXmlNormalString()
	{
		// Serializes as if the emission were normal (tpEmis 1), whatever the stored value is.
		return this.getXml( TpEmis.X_1 );
	}
	
	// Serializa o documento com o tpEmis informado, restaurando o original em seguida
	private String getXml( TpEmis.Enum pTpEmis )
	{
		// Example: with tpEmis 1 and a call from getXmlContingenciaString for FSDA, the text is
		// produced with 5, and then 1 is written back so later readers see the original value.
		Ide ide = tCTe.getInfCte().getIde();
		TpEmis.Enum tpEmis = ide.getTpEmis();		
		ide.setTpEmis( pTpEmis );
		String xml = XmlBeanUtil.xmlText( cteDoc );		
		ide.setTpEmis( tpEmis );
		return xml;
	}
	
	@Override
	public TIPO_EMISSAO getTipoEmissao()
	{
		// TIPO_EMISSAO needs the model as well as the code to resolve the type.
		return TIPO_EMISSAO.fromValue( tCTe.getInfCte().getIde().getTpEmis().toString(), this.getModelo() );
	}
	
	@Override
	public void setTipoEmissao( TIPO_EMISSAO tipoEmissao )
	{
		tCTe.getInfCte().getIde().setTpEmis( TpEmis.Enum.forString( tipoEmissao.getValueString() ) );
	}
	
	@Override
	public CTeDocument getXmlObject()
	{
		// Returns the live document, not a copy, so changes through it affect this instance.
		return cteDoc;
	}
	
	@Override
	public TCTe getTDFeXmlObject()
	{
		return tCTe;
	}
	
	@Override
	public String getVersao()
	{
		return tCTe.getInfCte().getVersao();	
	}
	
	@Override
	public String getEnderecoDestUmaLinha()
	{
		return getEnderecoUmaLinha( tCTe.getInfCte().getDest().getEnderDest() );
	}
	
	public static String getEnderecoUmaLinha( TEndereco ender ) 
	{
		// Builds "xLgr, nro[, xCpl], xBairro, xMun-UF[, CEP]", skipping the optional complement
		// and CEP when they are not set. Example: "Rua A", "10", no complement, "Centro",
		// "Cidade", SP, "12345678" gives "Rua A, 10, Centro, Cidade-SP, 12345678".
		StringBuilder sb = new StringBuilder( 256 );
		sb.append( ender.getXLgr() ).append( ", " ).append( ender.getNro() );
		
		if ( ender.isSetXCpl() )
		{
			sb.append( ", " ).append( ender.getXCpl() );
		}
		
		sb.append( ", " ).append( ender.getXBairro() ).append( ", " ).append( ender.getXMun() ).append( "-" ).append( ender.getUF() );
		
		if ( ender.isSetCEP() )
		{
			sb.append( ", " ).append( ender.getCEP() );
		}

		return sb.toString();
	}
	
	@Override	
	public String getTelefoneDest()
	{
		Dest dest = tCTe.getInfCte().getDest();
		return dest.getFone();
	}
	
	@Override
	public boolean isValid()
	{
		// Only the presence of both references is checked. The XML content is not validated here.
		if ( tCTe != null && cteDoc != null )
		{	
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String getInscricaoEstadualEmit()
	{
		if ( tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getEmit() == null )
		{
			return null;
		}
		else
		{
			return tCTe.getInfCte().getEmit().getIE();
		}
	}
	
	@Override
		public UF getUfDestinatario()
	{
		// The destination UF is the UF where the service ends (UFFim), not the state in the
		// destinatário address.
		return UF.fromSigla( tCTe.getInfCte().getIde().getUFFim().toString() );
	}

	@Override
	public String getObsCont( String xCampo )
	{
		// Returns the xTexto of the first ObsCont whose xCampo matches ignoring case. The result
		// is null when there is no compl, no ObsCont entry, or no match.
		if ( tCTe.getInfCte().isSetCompl() )
		{
			Compl compl = tCTe.getInfCte().getCompl();
			
			if ( compl.getObsContArray() != null && compl.getObsContArray().length > 0 )
			{
				for( ObsCont obs : compl.getObsContArray() )
				{
					if ( obs.getXCampo().equalsIgnoreCase( xCampo ) )
					{
						return obs.getXTexto();
					}
				}
			}
			else
			{
				return null;
			}
			
			return null;
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public List<Map<String, String>> getObsContList()
	{
		// Each ObsCont becomes its own one-entry map, in document order, so repeated xCampo names
		// are all kept. The list is empty rather than null when there is nothing to add.
		List<Map<String, String>> lista = new ArrayList<Map<String, String>>();
		
		if ( tCTe.getInfCte().isSetCompl() )
		{
			Compl adic = tCTe.getInfCte().getCompl();
			
			if ( adic.getObsContArray() != null && adic.getObsContArray().length > 0 )
			{
				for( ObsCont obs : adic.getObsContArray() )
				{
					HashMap<String,String> map = new HashMap<String, String>();
					map.put( obs.getXCampo(), obs.getXTexto() );
					lista.add( map );
				}
				
				return lista;
			}
			else
			{
				return lista;
			}
		}
		else
		{
			return lista;
		}
	}
		
	@Override
	public Double getValorTotal()
	{
		if ( tCTe != null )
		{
			// vTPrest is decimal text parsed with Double.parseDouble. Only an instance without
			// TCTe gives null.
			return Double.parseDouble( tCTe.getInfCte().getVPrest().getVTPrest() );
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail()
	{
		// The destinatário CNPJ, or its CPF when there is no CNPJ, comes first, followed by the
		// remetente's and recebedor's numbers. Duplicates are kept, and expedidor and toma4 are
		// not included.
		ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();
		UCpfCnpj dest = this.getCnpjDest();
		
		if ( dest != null )
		{
			cnpjs.add( dest );
		}
		else
		{
			dest = this.getCpfDest();
			if ( dest != null )
			{
				cnpjs.add( dest );
			}
		}
		
		this.fillCnpjsFromInfCte( cnpjs );
		
		return cnpjs;
	}
	
	private void fillCnpjsFromInfCte( ArrayList<UCpfCnpj> cnpjs )
	{
		InfCte inf = tCTe.getInfCte();
		
		if ( inf.isSetRem() )
		{
			InfCte.Rem rem = inf.getRem();
			
			// For each party CNPJ is preferred over CPF. A value counts only when the element is
			// set and not blank.
			if ( rem.isSetCNPJ() && StringUtils.isNotBlank( rem.getCNPJ() ) )
			{
				cnpjs.add( new UCpfCnpj( rem.getCNPJ() ) );
			}
			else if ( rem.isSetCPF() && StringUtils.isNotBlank( rem.getCPF() ) )
			{
				cnpjs.add( new UCpfCnpj( rem.getCPF() ) );
			}
		}
		
		if ( inf.isSetReceb() )
		{
			InfCte.Receb receb = inf.getReceb();
			
			if ( receb.isSetCNPJ() && StringUtils.isNotBlank( receb.getCNPJ() ) )
			{
				cnpjs.add( new UCpfCnpj( receb.getCNPJ() ) );
			}
			else if ( receb.isSetCPF() && StringUtils.isNotBlank( receb.getCPF() ) )
			{
				cnpjs.add( new UCpfCnpj( receb.getCPF() ) );
			}
		}
	}

	@Override
	public void setVersaoAplicativoProcessador( String versao )
	{
		tCTe.getInfCte().getIde().setVerProc( versao );
	}

	@Override
	public Integer getCodigoMunicipioFG()
	{
		// cMunEnv, the sending municipality code, is parsed as the municipality of the taxable
		// event. A value that is not numeric throws.
		return Integer.parseInt( tCTe.getInfCte().getIde().getCMunEnv() );
	}

	@Override
	public Integer getFinalidade()
	{
		// tpCTe, tpServ and modal are enums whose text is a digit, so Integer.parseInt reads their
		// codes.
		return Integer.parseInt( tCTe.getInfCte().getIde().getTpCTe().toString() );
	}

	@Override
	public Integer getFormaPagamento()
	{
		// CT-e has no payment-form field here, so this getter returns null.
		return null;
	}

	@Override
	public String getNaturezaOperacao()
	{
		return tCTe.getInfCte().getIde().getNatOp();
	}
	
	@Override
	public Integer getTipoOperacao()
	{
		return Integer.parseInt( tCTe.getInfCte().getIde().getTpServ().toString() );
	}
	
	@Override
	public Integer getModal()
	{
		return Integer.parseInt( tCTe.getInfCte().getIde().getModal().toString() );
	}

	@Override
	public String montarXmlLote( Long idLote )
	{
		// Delegates with sincrono set to true.
		return this.montarXmlLote( idLote, true );
	}
	
	@Override
	public String montarXmlLote( Long idLote, boolean sincrono )
	{
		// Only a start tag written exactly as "<CTe>", with no attributes or prefix, is rewritten.
		// Each such occurrence gets the CT-e default namespace.
		return XmlBeanUtil.xmlText( cteDoc ).replaceAll( "<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">" );
	}

	private CteProcDocument montarProcCte( TProtCTe prot )
	{
		// The cteProc gets the version from infCte, the CT-e and the given protocol. With XmlBeans
		// these setters store copies, so later edits to tCTe do not reach the returned proc.
		CteProcDocument procDoc = CteProcDocument.Factory.newInstance();
		br.inf.portalfiscal.cte4_00.CteProcDocument.CteProc proc = procDoc.addNewCteProc();
		proc.setVersao( tCTe.getInfCte().getVersao() );
		proc.setCTe( tCTe );
		proc.setProtCTe( prot );
		return procDoc;
	}
	
	@Override
	public XmlObject montarProc()
	{
		// A full retCTe is built only so that its protCTe can be taken out and joined to the CT-e.
		RetCTeDocument ret = this.montarRetCte();
		return this.montarProcCte( ret.getRetCTe().getProtCTe() );
	}
	
	public RetCTeDocument montarRetCte()
	{
		// eme must have a current lot that points to a lot. Otherwise this method throws
		// NullPointerException before building anything.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();
		RetCTeDocument retDoc = RetCTeDocument.Factory.newInstance();
		TRetCTe ret = retDoc.addNewRetCTe();
		
		// Tag CStat
		if ( elote.getRetornoProcLote() != null )
		{
			ret.setCStat( elote.getRetornoProcLote().getCodigoString() );
			ret.setXMotivo( elote.getRetornoProcLote().getDescricao() );
		}
		
		// cUF comes from eme's receiving UF, not from the CT-e XML.
		ret.setCUF( TCodUfIBGE.Enum.forString( eme.getUfReceptora().getCodIbgeString() ) );
		ret.setTpAmb( XmlBeanUtilCte.getAmbiente4( elote.getAmbiente() ) );
		ret.setVerAplic( elote.getVersaoAplicativoSefaz() );
		ret.setVersao( elote.getVersao() );
		TProtCTe prot = ret.addNewProtCTe();
		prot.setVersao( elote.getVersao() ); //elote.getVersao() em ambos os caso
		TProtCTe.InfProt inf = prot.addNewInfProt();
		// The protocol's access key is taken from eme, so it matches the message record rather
		// than being rebuilt from the XML.
		inf.setChCTe( eme.getChaveAcessoString() );
		
		// Tag retornoProcessamentoSefaz
		if ( lme.getRetornoProcessamentoSefaz() != null )
		{
			inf.setCStat( lme.getRetornoProcessamentoSefaz().getCodigoString() );
			inf.setXMotivo( lme.getRetornoProcessamentoSefaz().getDescricao() );
		}
		
		if ( elote.getDataHoraProcessamento() != null )
		{
			// The processing time is formatted in the receiving UF's timezone.
			inf.setDhRecbto( Data.formatarDataXmlRetornoWithTimezone( elote.getDataHoraProcessamento() , eme.getUfReceptora().getTimezone() ) );
		}
		
		// The digest string held by eme is turned into the bytes that digVal expects.
		inf.setDigVal( XmlBeanUtil.getBytesDigestValue( eme.getDigestValue() ) );
			
		// An authorization number wins over a denial number. For example, authorization 123 gives
		// Id "ID123" and nProt "123". With neither number, Id and nProt are left unset.
		if ( lme.getNProtAutorizacao() != null )
		{
			inf.setId( new StringBuilder("ID").append( lme.getNProtAutorizacao().toString() ).toString() );
			inf.setNProt( lme.getNProtAutorizacao().toString() );
		}
		else if ( lme.getNProtDenegacao() != null )
		{
			inf.setId( new StringBuilder("ID").append( lme.getNProtDenegacao().toString() ).toString() );
			inf.setNProt( lme.getNProtDenegacao().toString() );
		}
		
		// tpAmb is set here directly from the environment's value string, while the retCTe level
		// above goes through XmlBeanUtilCte.getAmbiente4.
		inf.setTpAmb( TAmb.Enum.forString( elote.getAmbiente().getValueString() ) );
		inf.setVerAplic( elote.getVersaoAplicativoSefaz() );
		return retDoc;
	}

	@Override
	public String montarProcString()
	{
		// The proc is built and serialized, so the same preconditions on eme's current lot apply.
		return XmlBeanUtil.procToString( this.montarProc() );
	}

	@Override
	public ELotePojo montarLoteFromProc( String xml ) throws ValidacaoException
	{
		CteProcDocument proc = null;
		
		try
		{
			// A malformed proc throws the unchecked XbeanParseRuntimeException, not
			// ValidacaoException.
			proc = CteProcDocument.Factory.parse( xml, new XmlOptions().setDocumentType( CteProcDocument.type ) );
		} 
		catch ( XmlException e1 )
		{
			throw new XbeanParseRuntimeException( new StringBuilder( "Erro inesperado: " ).append( e1.getMessage() ).toString(), e1 );
		}

		TCTe cteDoProc = proc.getCteProc().getCTe();
		ELoteCTe elote = new ELoteCTe();
		// montar prepares the new lot, and the code then uses its first entry. The lot's ERP id is
		// fixed at 1.
		elote.montar();
		List<ECTeLoteCTe> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP( 1L );	
		ECTeLoteCTe lme = lmes.get( 0 );
		EMensagemEletronicaPojo emePojo = lme.getMensagemEletronica();
		// The message entity is bound to the CT-e taken from the proc, not to this instance's
		// document.
		emePojo.setXmlObject( cteDoProc );
		emePojo.ligarAoXml( true );
		
		// A destinatário e-mail becomes custom content tied to the CTE model. Without one, the
		// custom content is set to an empty string.
		if ( cteDoProc.getInfCte().getDest() != null && cteDoProc.getInfCte().getDest().getEmail() != null  )
		{
			EConteudoCustomizado custom = new EConteudoCustomizado(); 
			custom.addEmailComModelo( cteDoProc.getInfCte().getDest().getEmail(), MODELO_ME.CTE );
			emePojo.setXmlConteudoCustomizado( custom.getXmlConteudoCustomizado() );
		}
		else
		{
			emePojo.setXmlConteudoCustomizado( "" );
		}
		
		TProtCTe.InfProt infProt = proc.getCteProc().getProtCTe().getInfProt();
		// cStat is parsed into the lot entry first, because getRetornoProcessamentoSefaz is read
		// from that code right after.
		lme.setCodigoRetornoProcessamentoSefaz( Integer.parseInt( infProt.getCStat() ) );
		elote.setVersaoAplicativoSefaz( infProt.getVerAplic() );
		Mensagem cstat = lme.getRetornoProcessamentoSefaz();

		// A proc that is not authorized is rejected with its key and the status description. An
		// authorized proc without nProt is only logged.
		if ( !cstat.isAutorizacaoHomologada() )
		{
			String msg = String.format( "O documento '%s' esta com status diferente de autorizado: %s", emePojo.getChaveAcessoString(), cstat.getDescricao() );
			throw new ValidacaoException( msg );
		}
		else
		{
			if ( infProt.isSetNProt() )
			{
				lme.setNProtAutorizacao( Long.parseLong( infProt.getNProt() ) );
			}
			else
			{
				LOGGER.warn( new StringBuilder("O numero do protocolo da ME nao veio no proc: ").append( emePojo.getChaveAcessoString() ).toString() );
			}
		}
		
		// One dhRecbto, parsed without its timezone, fills all five processing, sending and
		// receipt times of the lot.
		Date time = Data.parseDataXmlWithNoTimezone( infProt.getDhRecbto() );
		elote.setDataHoraProcessamento( time );
		elote.setDataHoraProcessamentoLocal( time );
		elote.setDataHoraEnvio( time );
		elote.setDataHoraRecibo( time );
		elote.setDataHoraReciboLocal( time );
		emePojo.setTipoConteudoCustomizado( "tpcustom-cte-xmlsefaz" );
		return elote;		
	}

	@Override
	public ELotePojo montarLoteFromProcCanc( String xml ) throws ValidacaoException
	{
		// Every call throws NotImplementedException.
		throw new NotImplementedException( "Cancelamento de CTe 2 nao implementado" );
	}

	@Override
	public String getVicms()
	{
		// Checks ICMS00, ICMS20, ICMS60 (its retained ST value), ICMS90 and then ICMSOutraUF, and
		// returns the first non-blank amount. For example, with only ICMS20 holding "12.50", the
		// result is "12.50". It is null when none matches.
		TImp icms = tCTe.getInfCte().getImp().getICMS();
		
		if ( icms.getICMS00() != null && StringUtils.isNotBlank( icms.getICMS00().getVICMS() ) )
		{
			return icms.getICMS00().getVICMS();
		}
		else if ( icms.getICMS20() != null && StringUtils.isNotBlank( icms.getICMS20().getVICMS() ) )
		{
			return icms.getICMS20().getVICMS();
		}
		else if ( icms.getICMS60() != null && StringUtils.isNotBlank( icms.getICMS60().getVICMSSTRet() ) )
		{
			return icms.getICMS60().getVICMSSTRet();
		}
		else if ( icms.getICMS90() != null && StringUtils.isNotBlank( icms.getICMS90().getVICMS() ) )
		{
			return icms.getICMS90().getVICMS();
		}
		else if ( icms.getICMSOutraUF() != null && StringUtils.isNotBlank( icms.getICMSOutraUF().getVICMSOutraUF() ) )
		{
			return icms.getICMSOutraUF().getVICMSOutraUF();
		}
		
		return null;
	}
	
	@Override
	public String getVCarga()
	{
		// Assumes a normal CT-e, because infCTeNorm and infCarga are read without checks.
		return tCTe.getInfCte().getInfCTeNorm().getInfCarga().getVCarga();
	}
	
	@Override
	public String getVTPrest()
	{
		return tCTe.getInfCte().getVPrest().getVTPrest();
	}
	
	@Override
	public String getEmailDest()
	{
		// Returns null when there is no destinatário, or when the destinatário has no e-mail.
		if ( tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null )
		{
			return tCTe.getInfCte().getDest().getEmail();
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public String getDataEmissaoString()
	{
		return tCTe.getInfCte().getIde().getDhEmi();
	}
	
	@Override
	public String getTimeDataEmissaoString()
	{
		// The raw dhEmi text and the sending UF go to Timezone.getTimezone.
		return Timezone.getTimezone( this.getDataEmissaoString(), this.getUfEmitenteServico() );
	}
}
