/*
 * Presents a CT-e message as the IMeEmail view used when emailing a document. Almost every getter
 * passes straight through to the wrapped MensagemEletronicaXmlCte, while the custom XML and the
 * cancellation XML are kept as given. A few values are derived rather than passed through: the
 * access key without its mask, the document number boxed as a Long, the total formatted as
 * currency, and the first child element of the XML. The QR code and order information are not
 * supported for CT-e, and their getters throw NotImplementedException.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;

/**
 * Adapter da interface IMeEmail para CT-e, fornecendo os dados do documento usados no envio de emails.
 */
public class ECTeEmailXbeanAdapter implements IMeEmail<XmlObject> {
	private static final String CTE_NAO_POSSUI_INFORMACOES_PEDIDO = "CT-E não possui tag de informações do pedido";
	private final MensagemEletronicaXmlCte cte;
	private final String xmlCustom;
	/**
	 * Not final because only the three-argument constructor sets it, so with the two-argument
	 * constructor getProcCanc returns null.
	 */
	private String xmlProcCanc;
	
	public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom){
		this.cte = cte;
		this.xmlCustom = xmlCustom;
	}
	
	public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom, String xmlProcCanc){
		this.cte = cte;
		this.xmlCustom = xmlCustom;
		this.xmlProcCanc = xmlProcCanc;
    }
	
	@Override
	public String getChaveAcesso() {
		return cte.getChaveAcesso().getNoMask();
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		return cte.getCnpjDest();
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		return cte.getCnpjEmit();
	}

	@Override
	public UCpfCnpj getCpfDest() {
		return cte.getCpfDest();
	}

	@Override
	public String getMunicipio() {
		return cte.getMunicipio();
	}

	@Override
	public Long getNumeroNota() {
		// The fiscal number is taken through intValue and then boxed as a Long.
		return Long.valueOf(cte.getNumrDocumentoFiscal().intValue());
	}

	@Override
	public String getRazaoSocialDest() {
		return cte.getRazaoSocialDest();
	}

	@Override
	public String getRazaoSocialEmit() {
		return cte.getRazaoSocialEmit();
	}

	@Override
	public Integer getSerie() {
		return cte.getSerie();
	}

	@Override
	public XmlObject getTME() {
		// selectPath with child::* returns the child elements of the wrapped XML, and index 0
		// takes the first one. An XML object with no child element makes this throw
		// ArrayIndexOutOfBoundsException.
		return cte.getXmlObject().selectPath("child::*")[0];
	}

	@Override
	public UF getUf() {
		return cte.getUfReceptora();
	}

	@Override
	public String getXmlCustom() {
		return xmlCustom;
	}

	@Override
	public String getProc() {
		return cte.montarProcString();
	}

	@Override
	public String getVersao() {
		return cte.getVersao();
	}

	@Override
	public String getProcCanc() {
		return xmlProcCanc;
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return cte.getAmbiente();
	}

	@Override
	public String getValorTotal() {
		// Uses the currency format of the JVM default locale, so the symbol and separators depend
		// on the machine. For example, 1234.5 under pt-BR comes out as R$ 1.234,50.
		return NumberFormat.getCurrencyInstance().format(cte.getValorTotal());
	}

	@Override
	public String getRazaoSocialTomador() {
		return cte.getRazaoSocialTomador();
	}

	@Override
	public UCpfCnpj getCnpjTomador() {
		return cte.getCnpjTomador();
	}

	@Override
	public UCpfCnpj getCpfTomador() {
		return cte.getCpfTomador();
	}

	@Override
	public MODELO_ME getModelo() {
		return cte.getModelo();
	}

	@Override
	public String getQRCode() {
		// Callers must not ask a CT-e for a QR code, because this always throws.
		throw new NotImplementedException("CT-e nao possui QRCode");
	}

	@Override
	public String getInformacoesPedido() {
		// Like getQRCode, this always throws, using the message held in the constant.
		throw new NotImplementedException(CTE_NAO_POSSUI_INFORMACOES_PEDIDO);
	}
}
