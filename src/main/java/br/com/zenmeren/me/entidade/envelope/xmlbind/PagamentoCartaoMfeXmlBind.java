/*
 * Turns a list of card payments into an XML string and parses such a string back into a list. The
 * string has a "pagamentos" root with one "pagamento" child per item. bind writes each item's
 * fields as child tags in a fixed order. Values handed to preencherCampoOpcional are left out when
 * null, and the rest go through Dom4JUtil.createElement. unbind reads each child tag by name, so
 * tag order does not matter when reading. An empty list and an empty string map to each other, and
 * absent numeric or boolean tags come back as zero or false.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import static br.com.zenmeren.util.xml.Dom4JUtil.createElement;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import br.com.zenmeren.model.entidades.cfe.PagamentoCartaoCFe;
import br.com.zenmeren.util.exception.BindingException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PagamentoCartaoMfeXmlBind
{
	private static final Logger LOGGER = Logger.getLogger( PagamentoCartaoMfeXmlBind.class );

	private PagamentoCartaoMfeXmlBind()
	{
	}

	/**
	 * Logs a warning and returns "" for a null or empty list. Otherwise it returns root.asXML(),
	 * which serializes only the root element, without the XML declaration a Document would add.
	 */
	public static String bind( List<PagamentoCartaoCFe> pagamentosCartao )
	{
		if (CollectionUtils.isEmpty( pagamentosCartao ))
		{
			LOGGER.warn( "Não há pagamentos via cartão para serem bindados." );
			return "";
		}

		DocumentFactory factory = DocumentFactory.getInstance();

		Document doc = factory.createDocument();
		Element root = factory.createElement( "pagamentos" );
		doc.setRootElement( root );

		for ( PagamentoCartaoCFe pagamentoCartao : pagamentosCartao )
		{
			// One pagamento element per list item, in list order. unbind returns the items in this
			// same order.
			Element pagamento = createElement( root, "pagamento" );
			createElement( pagamento, "codigoAutorizacao", pagamentoCartao.getCodigoAutorizacao() );
			// Optional fields are omitted when the getter returns null and otherwise written with
			// toString. For example, 12.5 becomes "12.5" and 3 installments become "3".
			preencherCampoOpcional( pagamento, "icmsBase", pagamentoCartao.getIcmsBase() );
			preencherCampoOpcional( pagamento, "valorPagamento", pagamentoCartao.getValorPagamento() );
			createElement( pagamento, "bin", pagamentoCartao.getBin() );
			createElement( pagamento, "donoCartao", pagamentoCartao.getDonoCartao() );
			createElement( pagamento, "dataExpiracao", pagamentoCartao.getDataExpiracao() );
			createElement( pagamento, "instituicaoFinanceira", pagamentoCartao.getInstituicaoFinanceira() );
			preencherCampoOpcional( pagamento, "parcelas", pagamentoCartao.getParcelas() );
			createElement( pagamento, "codigoPagamento", pagamentoCartao.getCodigoPagamento() );
			createElement( pagamento, "idFila", pagamentoCartao.getIdFila() );
			createElement( pagamento, "tipo", pagamentoCartao.getTipo() );
			createElement( pagamento, "ultimosQuatroDigitos", pagamentoCartao.getUltimosQuatroDigitos() );
			createElement( pagamento, "idRespostaFiscal", pagamentoCartao.getIdRespostaFiscal() );
			createElement( pagamento, "serialPos", pagamentoCartao.getSerialPos() );
			createElement( pagamento, "chaveValidador", pagamentoCartao.getChaveValidador() );
			preencherCampoOpcional( pagamento, "codigoEstabelecimento", pagamentoCartao.getCodigoEstabelecimento() );
			preencherCampoOpcional( pagamento, "valorTotalVenda", pagamentoCartao.getValorTotalVenda() );
			preencherCampoOpcional( pagamento, "multiplosPagamentos", pagamentoCartao.getMultiplosPagamentos() );
			preencherCampoOpcional( pagamento, "controleAntiFraude", pagamentoCartao.getControleAntiFraude() );
			createElement( pagamento, "codigoMoeda", pagamentoCartao.getCodigoMoeda() );
			createElement( pagamento, "origemPagamento", pagamentoCartao.getOrigemPagamento() );
			createElement( pagamento, "xmlEnviarPagamento", pagamentoCartao.getXmlEnviarPagamento() );
			createElement( pagamento, "situacaoEnviarPagamento", pagamentoCartao.getSituacaoEnviarPagamento() );
			createElement( pagamento, "xmlEnviarStatusPagamento", pagamentoCartao.getXmlEnviarStatusPagamento() );
			createElement( pagamento, "xmlRetornoEnviarStatusPagamento", pagamentoCartao.getXmlRetornoEnviarStatusPagamento() );
			createElement( pagamento, "situacaoEnvioStatusPagamento", pagamentoCartao.getSituacaoEnvioStatusPagamento() );
			createElement( pagamento, "xmlVerificarStatusValidador", pagamentoCartao.getXmlVerificarStatusValidador() );
			createElement( pagamento, "situacaoVerificarStatusValidador", pagamentoCartao.getSituacaoVerificarStatusValidador() );
			createElement( pagamento, "xmlRespostaFiscal", pagamentoCartao.getXmlRespostaFiscal() );
			createElement( pagamento, "situacaoRespostaFiscal", pagamentoCartao.getSituacaoRespostaFiscal() );
			createElement( pagamento, "xmlRetornoEnviarPagamento", pagamentoCartao.getXmlRetornoEnviarPagamento() );
			createElement( pagamento, "xmlRetornoVerificarStatusValidador", pagamentoCartao.getXmlRetornoVerificarStatusValidador() );
			createElement( pagamento, "xmlRetornoRespostaFiscal", pagamentoCartao.getXmlRetornoRespostaFiscal() );
		}

		return root.asXML();
	}

	/**
	 * Returns an empty, mutable list for null or "". A whitespace-only string is not treated as
	 * empty; it goes to the parser, fails there and surfaces as BindingException.
	 */
	public static List<PagamentoCartaoCFe> unbind( String xml ) throws BindingException
	{
		List<PagamentoCartaoCFe> pagamentos = new ArrayList<>();

		if ( isEmpty( xml ) )
		{
			return pagamentos;
		}

		Document doc;
		try
		{
			// DOCTYPE recusado para impedir resolução de entidades externas
			SAXReader reader = new SAXReader();
			reader.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			// A parse failure raises DocumentException. A parser that rejects the feature raises
			// SAXException from setFeature. Both are logged and rethrown with the same fixed
			// message.
			doc = reader.read( new StringReader( xml ) );
		}
		catch ( DocumentException | SAXException e )
		{
			String msg = "Falha ao realizar parse dos pagamentos do MFe!";
			LOGGER.warn( msg );

			throw new BindingException( msg );
		}

		// The root element's name is not checked. Only its "pagamento" children are read, and any
		// other children are ignored.
		Element pagamentosXml = doc.getRootElement();

		Iterator<Element> pagamentoXml = pagamentosXml.elementIterator( "pagamento" );

		while ( pagamentoXml.hasNext() )
		{
			Element pagamentoNext = pagamentoXml.next();
			PagamentoCartaoCFe pagamento = new PagamentoCartaoCFe();

			// elementText returns null for an absent tag, so each missing text field is set to
			// null.
			pagamento.setCodigoAutorizacao( pagamentoNext.elementText( "codigoAutorizacao" ) );
			pagamento.setIcmsBase( NumberUtils.toDouble( pagamentoNext.elementText( "icmsBase" ) ) );
			pagamento.setValorPagamento( NumberUtils.toDouble( pagamentoNext.elementText( "valorPagamento" ) ) );

			pagamento.setBin( pagamentoNext.elementText( "bin" ) );
			pagamento.setDonoCartao( pagamentoNext.elementText( "donoCartao" ) );
			pagamento.setDataExpiracao( pagamentoNext.elementText( "dataExpiracao" ) );
			pagamento.setInstituicaoFinanceira( pagamentoNext.elementText( "instituicaoFinanceira" ) );

			// NumberUtils.toInt likewise yields 0 when parcelas is absent or not an integer.
			pagamento.setParcelas( NumberUtils.toInt( pagamentoNext.elementText( "parcelas" ) ) );

			pagamento.setCodigoPagamento( pagamentoNext.elementText( "codigoPagamento" ) );
			pagamento.setIdFila( pagamentoNext.elementText( "idFila" ) );
			pagamento.setTipo( pagamentoNext.elementText( "tipo" ) );
			pagamento.setUltimosQuatroDigitos( pagamentoNext.elementText( "ultimosQuatroDigitos" ) );
			pagamento.setIdRespostaFiscal( pagamentoNext.elementText( "idRespostaFiscal" ) );
			pagamento.setSerialPos( pagamentoNext.elementText( "serialPos" ) );
			pagamento.setChaveValidador( pagamentoNext.elementText( "chaveValidador" ) );

			pagamento.setCodigoEstabelecimento( pagamentoNext.elementText( "codigoEstabelecimento" ) );
			pagamento.setValorTotalVenda( NumberUtils.toDouble( pagamentoNext.elementText( "valorTotalVenda" ) ) );
			// BooleanUtils.toBoolean yields false for null, so an omitted multiplosPagamentos or
			// controleAntiFraude reads back as false. "true", "yes" and "on" give true.
			pagamento.setMultiplosPagamentos( BooleanUtils.toBoolean( pagamentoNext.elementText( "multiplosPagamentos" ) ) );
			pagamento.setControleAntiFraude( BooleanUtils.toBoolean( pagamentoNext.elementText( "controleAntiFraude" ) ) );
			pagamento.setCodigoMoeda( pagamentoNext.elementText( "codigoMoeda" ) );
			pagamento.setOrigemPagamento( pagamentoNext.elementText( "origemPagamento" ) );

			pagamento.setXmlEnviarPagamento( pagamentoNext.elementText( "xmlEnviarPagamento" ) );
			pagamento.setSituacaoEnviarPagamento( pagamentoNext.elementText( "situacaoEnviarPagamento" ) );
			pagamento.setXmlEnviarStatusPagamento( pagamentoNext.elementText( "xmlEnviarStatusPagamento" ) );
			pagamento.setXmlRetornoEnviarStatusPagamento(pagamentoNext.elementText( "xmlRetornoEnviarStatusPagamento" ));
			pagamento.setSituacaoEnvioStatusPagamento(pagamentoNext.elementText( "situacaoEnvioStatusPagamento" ));
			pagamento.setXmlVerificarStatusValidador(pagamentoNext.elementText( "xmlVerificarStatusValidador" ));
			pagamento.setSituacaoVerificarStatusValidador(pagamentoNext.elementText( "situacaoVerificarStatusValidador" ));
			pagamento.setXmlRespostaFiscal(pagamentoNext.elementText( "xmlRespostaFiscal" ));
			pagamento.setSituacaoRespostaFiscal(pagamentoNext.elementText( "situacaoRespostaFiscal" ));
			pagamento.setXmlRetornoEnviarPagamento(pagamentoNext.elementText( "xmlRetornoEnviarPagamento" ));
			pagamento.setXmlRetornoVerificarStatusValidador(pagamentoNext.elementText( "xmlRetornoVerificarStatusValidador" ));
			pagamento.setXmlRetornoRespostaFiscal(pagamentoNext.elementText( "xmlRetornoRespostaFiscal" ));

			pagamentos.add( pagamento );
		}

		return pagamentos;
	}

	/**
	 * Writes nomeCampo only when valor is non-null, using valor.toString() as the text. This lets
	 * bind pass boxed numbers and booleans that may be unset.
	 */
	private static void preencherCampoOpcional( Element pagamento, String nomeCampo, Object valor )
	{
		if ( valor != null )
		{
			createElement( pagamento, nomeCampo, valor.toString() );
		}
	}
}
