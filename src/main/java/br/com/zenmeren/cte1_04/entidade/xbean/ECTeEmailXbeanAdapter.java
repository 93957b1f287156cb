/*
 * Exposes a parsed CT-e (MensagemEletronicaXmlCte) through the IMeEmail interface, together with a
 * caller-supplied custom XML and, optionally, a cancellation proc XML. Most getters forward to the
 * wrapped CT-e unchanged. A few reshape the value: the key without mask, the document number as a
 * long, the total as a currency string and the first child element of the XML. Values a CT-e
 * lacks, the QR code and order information, throw NotImplementedException instead of returning
 * anything.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;

public class ECTeEmailXbeanAdapter implements IMeEmail<XmlObject> {

	private static final String CTE_NAO_POSSUI_INFORMACOES_PEDIDO = "CT-E não possui tag de informações do pedido";
	private final MensagemEletronicaXmlCte cte;
	private final String xmlCustom;
	/**
	 * Stays null when the two-argument constructor is used, so getProcCanc then returns null.
	 */
	private String xmlProcCanc;

	public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom) {
		this.cte = cte;
		this.xmlCustom = xmlCustom;
	}

	public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom,
			String xmlProcCanc) {
		this.cte = cte;
		this.xmlCustom = xmlCustom;
		this.xmlProcCanc = xmlProcCanc;
	}

	@Override
	public String getChaveAcesso() {
		// getNoMask gives the key as plain digits, without the mask used for display.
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
		// Takes the int value of the document number and widens it to long.
		return (long) cte.getNumrDocumentoFiscal().intValue();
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

	/**
	 * Selects the element children of the CT-e XmlObject with the XPath child::* and takes index
	 * 0; with no child elements the array is empty and indexing it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public XmlObject getTME() {
		// Obtem o primeiro filho do XmlObject do CT-e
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
		// Builds the proc XML string on each call through the wrapped CT-e rather than returning a
		// stored value.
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
		// Formats with the currency rules of the JVM default locale, so the symbol, separators and
		// decimals change with that locale.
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
		// Every call throws, so callers must not ask this adapter for a QR code.
		throw new NotImplementedException("CT-e nao possui QRCode");
	}

	@Override
	public String getInformacoesPedido() {
		// Every call throws, with the message held in the constant above.
		throw new NotImplementedException(CTE_NAO_POSSUI_INFORMACOES_PEDIDO);
	}
}
