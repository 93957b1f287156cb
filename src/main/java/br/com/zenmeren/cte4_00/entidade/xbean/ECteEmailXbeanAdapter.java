/*
 * Presents a CT-e message as the IMeEmail data used for e-mail content. Almost every field is
 * delegated to MensagemEletronicaXmlCte, and the adapter adds the custom XML and an optional
 * cancellation process XML. Members with no CT-e counterpart, the QR code and order information,
 * throw NotImplementedException.
 */
package br.com.zenmeren.cte4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;

public class ECteEmailXbeanAdapter implements IMeEmail<XmlObject>{

	private static final String	CTE_NAO_POSSUI_INFORMACOES_PEDIDO = "CT-E não possui tag de informações do pedido";

	private final MensagemEletronicaXmlCte cte;
	private final String xmlCustom;
	/**
	 * Stays null when the two-argument constructor is used, so getProcCanc then returns null.
	 */
	private String xmlProcCanc;

	public ECteEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom){
		this.cte = cte;
		this.xmlCustom = xmlCustom;
	}

	public ECteEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom, String xmlProcCanc){
		this.cte = cte;
		this.xmlCustom = xmlCustom;
		this.xmlProcCanc = xmlProcCanc;
	}

	public String getChaveAcesso() {
		return this.cte.getChaveAcesso().getNoMask();
	}

	public UCpfCnpj getCnpjDest() {
		return this.cte.getCnpjDest();
	}

	public UCpfCnpj getCnpjEmit() {
		return this.cte.getCnpjEmit();
	}

	public UCpfCnpj getCpfDest() {
		return this.cte.getCpfDest();
	}

	public String getMunicipio() {
		return this.cte.getMunicipio();
	}

	public Long getNumeroNota() {
		// The value passes through intValue() before widening, so the result is limited to the int
		// range and any fraction is dropped.
		return (long) this.cte.getNumrDocumentoFiscal().intValue();
	}

	public String getRazaoSocialDest() {
		return this.cte.getRazaoSocialDest();
	}

	public String getRazaoSocialEmit() {
		return this.cte.getRazaoSocialEmit();
	}

	public Integer getSerie() {
		return this.cte.getSerie();
	}

	public XmlObject getTME() {
		// Returns the first child element of the message's XML object; an object with no child
		// element makes the [0] index throw ArrayIndexOutOfBoundsException.
		return this.cte.getXmlObject().selectPath("child::*")[0];
	}

	public UF getUf() {
		return this.cte.getUfReceptora();
	}

	public String getXmlCustom() {
		return this.xmlCustom;
	}

	public String getProc() {
		return this.cte.montarProcString();
	}

	public String getVersao() {
		return this.cte.getVersao();
	}

	public String getProcCanc() {
		return this.xmlProcCanc;
	}

	public TIPO_AMBIENTE getTipoAmbiente() {
		return this.cte.getAmbiente();
	}

	public String getValorTotal() {
		// Uses the JVM default locale's currency format, so the symbol and separators depend on
		// where the code runs.
		return NumberFormat.getCurrencyInstance().format(this.cte.getValorTotal());
	}

	public String getRazaoSocialTomador() {
		return this.cte.getRazaoSocialTomador();
	}

	public UCpfCnpj getCnpjTomador() {
		return this.cte.getCnpjTomador();
	}

	public UCpfCnpj getCpfTomador() {
		return this.cte.getCpfTomador();
	}

	public MODELO_ME getModelo() {
		return this.cte.getModelo();
	}

	public String getQRCode() {
		// Callers must not request a QR code for CT-e, because this always throws.
		throw new NotImplementedException("CT-e nao possui QRCode");
	}

	public String getInformacoesPedido() {
		// Always throws, since CT-e has no order-information tag.
		throw new NotImplementedException(CTE_NAO_POSSUI_INFORMACOES_PEDIDO);
	}

}
