/*
 * Converts an EMetaMensagem to and from a "meta" child element using dom4j. bind builds the whole
 * child from the entity's getters and appends it to the given root. unbind finds that child under
 * root and fills a new entity, setting only the fields whose tags are present. Enum fields are
 * written with name() and read back by name, so the two directions agree on the constant names.
 * Any RuntimeException in either direction is rethrown as BindingException.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.util.ConstantesME;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.exception.BindingException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public final class MetaMensagemXmlBind
{

	/**
	 * Tag names shared by bind and unbind; renaming one changes the XML format in both directions
	 * at once.
	 */
	private static final String TAG_RAIZ_META = "meta";

	private static final String TAG_NOME = "nome";

	private static final String TAG_DH_CRIACAO = "dhCriacao";

	private static final String TAG_TP_ENTREGA = "tpEntrega";

	private static final String TAG_UNIDADE = "unidade";

	private static final String TAG_ID_ORIGEM = "idOrigem";

	private static final String TAG_COM_IMPRESSAO = "entregarLoteEImpressaoJuntos";

	private static final String TAG_CONTINGENCIA_AUTOMATICA = "contingenciaAutomaticaAtiva";

	private static final String TAG_NUMERO_PEDIDO = "numeroPedido";

	private static final String TAG_MODELO = "modelo";

	private static final String TAG_SALVAR_PROC_PERIFERICO = "salvarProcPeriferico";

	private static final String TAG_NUMERO_DOCUMENTO = "numeroDocumento";

	private static final String TAG_ACIONADA_CONTINGENCIA_INCREMENTAL = "acionadaContingenciaIncremental";

	private static final String TAG_ID_CONTINGENCIA_INCREMENTAL = "idContingenciaIncremental";

	private static final String TAG_FALHA_COMUNICACAO_DETECTADA = "falhaComunicacaoDetectada";

	private static final String TAG_IMPRESSAO_DANFCE_CANCELADA = "imprimirDanfceCancelada";

	/**
	 * Single shared factory used for the meta element and every child tag that createTag builds.
	 */
	private final static DocumentFactory FACTORY = DocumentFactory.getInstance();

	private MetaMensagemXmlBind()
	{
	}

	/**
	 * Builds the complete meta element first and attaches it to root only at the end. If a getter
	 * or formatter throws partway through, root is left unchanged. A null emeta or root raises
	 * NullPointerException, which is wrapped in BindingException.
	 */
	public static void bind( EMetaMensagem emeta, Element root ) throws BindingException
	{
		try
		{
			Element xmeta = FACTORY.createElement( TAG_RAIZ_META );

			// nome and dhCriacao are always emitted; modelo, tpEntrega and unidade are emitted
			// only when set.
			createTag( xmeta, TAG_NOME, emeta.getNome() );

			if ( ( emeta.getModelo() ) != null )
			{
				createTag( xmeta, TAG_MODELO, emeta.getModelo().name() );
			}

			createTag( xmeta, TAG_DH_CRIACAO, Data.formatarDataXmlRetorno( emeta.getDataCriacao() ) );

			if ( emeta.getTipoEntrega() != null )
			{
				createTag( xmeta, TAG_TP_ENTREGA, emeta.getTipoEntrega().name() );
			}

			if ( emeta.getUnidade() != null )
			{
				// unidade is written as getNoMask text, and unbind rebuilds a UCpfCnpj from the
				// trimmed text of this tag.
				createTag( xmeta, TAG_UNIDADE, emeta.getUnidade().getNoMask() );
			}

			// idOrigem is skipped when it is null, empty or whitespace only, and is written
			// trimmed, e.g. "  A1 " becomes "A1".
			if ( StringUtils.isNotBlank( emeta.getIdOrigem() ) )
			{
				createTag( xmeta, TAG_ID_ORIGEM, (emeta.getIdOrigem()).trim() );
			}

			// Boolean.toString and BooleanUtils.toStringTrueFalse return only "true" or "false",
			// never blank, so each flag passed to createTagIfNotBlank is always written. Only the
			// string fields numeroPedido and idContingenciaIncremental can actually be skipped.
			createTagIfNotBlank( xmeta, TAG_COM_IMPRESSAO, Boolean.toString( emeta.isEntregarLoteEImpressaoJuntos() ) );

			createTagIfNotBlank( xmeta, TAG_NUMERO_PEDIDO, emeta.getNumeroPedido() );

			createTagIfNotBlank( xmeta, TAG_ACIONADA_CONTINGENCIA_INCREMENTAL,
					BooleanUtils.toStringTrueFalse( emeta.isAcionadaContingenciaIncremental() ) );

			createTagIfNotBlank( xmeta, TAG_ID_CONTINGENCIA_INCREMENTAL, emeta.getIdContingenciaIncremental() );

			createTagIfNotBlank( xmeta, TAG_FALHA_COMUNICACAO_DETECTADA, BooleanUtils.toStringTrueFalse( emeta.isFalhaComunicacaoDetectada() ) );

			createTag( xmeta, TAG_CONTINGENCIA_AUTOMATICA, Boolean.toString( emeta.isContingenciaAutomaticaAtiva() ) );

			createTag( xmeta, TAG_SALVAR_PROC_PERIFERICO, Boolean.toString( emeta.isSalvarProcEvento() ) );


			createTagIfNotBlank( xmeta, TAG_IMPRESSAO_DANFCE_CANCELADA, Boolean.toString( emeta.isImprimirDanfceCancelada() ));

			root.add( xmeta );
		}
		catch ( RuntimeException e )
		{
			throw new BindingException( e );
		}
	}

	public static EMetaMensagem unbind( Element root ) throws BindingException
	{
		try
		{
			// If root has no meta child, xmeta is null and the next call throws
			// NullPointerException, which the catch turns into BindingException.
			Element xmeta = root.element( TAG_RAIZ_META );

			EMetaMensagem emeta = new EMetaMensagem();

			// elementText returns null for an absent child, so a missing nome or idOrigem becomes
			// null. idOrigem is read untrimmed, unlike the trimmed value bind writes.
			emeta.setNome( xmeta.elementText( TAG_NOME ) );

			Element xModelo = xmeta.element( TAG_MODELO );
			if ( xModelo != null )
			{
				emeta.setModelo( MODELO_ME.fromName( xModelo.getText() ) );
			}

			emeta.setDataCriacao( Data.parseDataXml( xmeta.elementText( TAG_DH_CRIACAO ) ) );

			Element tpEntrega = xmeta.element( TAG_TP_ENTREGA );
			if ( tpEntrega != null )
			{
				// valueOf accepts only the exact constant name that bind writes with name(); any
				// other text throws IllegalArgumentException, which is wrapped as
				// BindingException.
				emeta.setTipoEntrega( ConstantesME.ENTREGA.valueOf( tpEntrega.getText() ) );
			}

			Element xun = xmeta.element( TAG_UNIDADE );
			if ( xun != null )
			{
				emeta.setUnidade( new UCpfCnpj( xun.getTextTrim() ) );
			}

			emeta.setIdOrigem( xmeta.elementText( TAG_ID_ORIGEM ) );

			// For each optional tag that is absent, the setter is never called, so the field keeps
			// the default that a new EMetaMensagem has.
			Element xComImpressao = xmeta.element( TAG_COM_IMPRESSAO );
			if ( xComImpressao != null )
			{
				// Boolean.parseBoolean is true only for "true", ignoring case and surrounding
				// spaces after getTextTrim.
				emeta.setEntregarLoteEImpressaoJuntos( Boolean.parseBoolean( xComImpressao.getTextTrim() ) );
			}

			Element xNumeroPedido = xmeta.element( TAG_NUMERO_PEDIDO );
			if ( xNumeroPedido != null )
			{
				emeta.setNumeroPedido( xNumeroPedido.getTextTrim() );
			}

			Element xContingenciaAutomatica = xmeta.element( TAG_CONTINGENCIA_AUTOMATICA );
			if ( xContingenciaAutomatica != null )
			{
				emeta.setContingenciaAutomaticaAtiva( Boolean.parseBoolean( xContingenciaAutomatica.getTextTrim() ) );
			}

			Element xSalvarProcPeriferico = xmeta.element( TAG_SALVAR_PROC_PERIFERICO );
			if ( xSalvarProcPeriferico != null )
			{
				emeta.setSalvarProcEvento( Boolean.parseBoolean( xSalvarProcPeriferico.getTextTrim() ) );
			}
			
			Element xNumeroDocumento = xmeta.element( TAG_NUMERO_DOCUMENTO );
			if (xNumeroDocumento != null )
			{
				emeta.setNumeroDocumento( xNumeroDocumento.getTextTrim() );
			}
			
			Element xAcionadaContingenciaIncremental = xmeta.element( TAG_ACIONADA_CONTINGENCIA_INCREMENTAL );
			if ( xAcionadaContingenciaIncremental != null )
			{
				// BooleanUtils.toBoolean also accepts "yes", "on", "y" and "t", ignoring case. For
				// example, "yes" is true for this flag but false for the flags read with
				// parseBoolean.
				emeta.setAcionadaContingenciaIncremental( BooleanUtils.toBoolean( xAcionadaContingenciaIncremental.getTextTrim() ) );
			}
			
			Element xIdContingenciaIncremental = xmeta.element( TAG_ID_CONTINGENCIA_INCREMENTAL );
			if ( xIdContingenciaIncremental != null )
			{
				emeta.setIdContingenciaIncremental( xIdContingenciaIncremental.getTextTrim() );
			}
			
			Element xFalhaComunicacaoDetectada = xmeta.element( TAG_FALHA_COMUNICACAO_DETECTADA );
			if ( xFalhaComunicacaoDetectada != null )
			{
				emeta.setFalhaComunicacaoDetectada( BooleanUtils.toBoolean( xFalhaComunicacaoDetectada.getTextTrim() ) );
			}

			Element xImpressaoDanfceCancelada = xmeta.element( TAG_IMPRESSAO_DANFCE_CANCELADA );
			if ( xImpressaoDanfceCancelada != null )
			{
				emeta.setImprimirDanfceCancelada( Boolean.parseBoolean( xImpressaoDanfceCancelada.getTextTrim() ) );
			}

			return emeta;
		}
		catch ( RuntimeException e )
		{
			throw new BindingException( e );
		}
	}

	/**
	 * Appends in call order, so the sequence of calls in bind fixes the order of tags in the
	 * output.
	 */
	private static void createTag( Element xmeta, String tagname, String value )
	{
		Element tag = FACTORY.createElement( tagname );
		tag.setText( value );

		xmeta.add( tag );
	}

	/**
	 * A null, empty or whitespace-only value adds no tag at all.
	 */
	private static void createTagIfNotBlank( Element xmeta, String tagname, String value )
	{
		if ( StringUtils.isNotBlank( value ) )
		{
			createTag( xmeta, tagname, value );
		}
	}
}
