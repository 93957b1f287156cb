/*
 * Adapts a parsed NF-e message to the e-mail contract, with the raw XML object as payload type.
 * Almost every getter reads straight from the wrapped message. The adapter itself only holds the
 * custom XML text and an optional cancellation process XML passed at construction. The destination
 * company name falls back to a fixed placeholder, the total becomes currency text, and the three
 * tomador getters always throw.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;

public class ENFeEmailXbeanAdapter implements IMeEmail<XmlObject> {

	private final MensagemEletronicaXmlNfe nfe;
	private final String xmlCustom;
	/**
	 * Not final because only the three-argument constructor assigns it; after the two-argument
	 * constructor it stays null and getProcCanc returns null.
	 */
	private String xmlProcCanc;
	
	private static final String RAZAO_SOCIAL_NAO_INFORMADA = "RAZÃO SOCIAL NÃO INFORMADA";
	private static final String NFE_NAO_POSSUI_TOMADOR = "NF-e nao possui tomador";

	public ENFeEmailXbeanAdapter(final MensagemEletronicaXmlNfe nfe, final String xmlCustom) {

		this.nfe = nfe;
		this.xmlCustom = xmlCustom;
	}

	
	public ENFeEmailXbeanAdapter(final MensagemEletronicaXmlNfe nfe, final String xmlCustom, final String xmlProcCanc) {

		this.nfe = nfe;
		this.xmlCustom = xmlCustom;
		this.xmlProcCanc = xmlProcCanc;
	}
	
	@Override
	public String getChaveAcesso() {
		return this.nfe.getChaveAcesso().getNoMask();
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		return this.nfe.getCnpjDest();
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		return this.nfe.getCnpjEmit();
	}

	@Override
	public UCpfCnpj getCpfDest() {
		return this.nfe.getCpfDest();
	}

	@Override
	public String getMunicipio() {
		return this.nfe.getMunicipio();
	}

	@Override
	public Long getNumeroNota() {
		// The fiscal document number is read through its int value and then widened to long.
		return (long) this.nfe.getNumrDocumentoFiscal().intValue();
	}

	@Override
	public String getRazaoSocialDest() {
		if (this.nfe.getRazaoSocialDest() != null) {
			return this.nfe.getRazaoSocialDest();
		}
		// A missing destination name yields the placeholder text instead of null, so callers never
		// get null here.
		return RAZAO_SOCIAL_NAO_INFORMADA;
	}

	@Override
	public String getRazaoSocialEmit() {
		return this.nfe.getRazaoSocialEmit();
	}

	@Override
	public Integer getSerie() {
		return this.nfe.getSerie();
	}

	/**
	 * Retorna o primeiro elemento filho do documento XML da NF-e.
	 */
	@Override
	public XmlObject getTME() {
		
		// Index 0 takes the first matched child element; if the path matches nothing the array is
		// empty and indexing throws ArrayIndexOutOfBoundsException.
		return this.nfe.getXmlObject().selectPath("child::*")[0];
	}

	@Override
	public UF getUf() {
		return this.nfe.getUfReceptora();
	}

	@Override
	public String getXmlCustom() {
		return this.xmlCustom;
	}

	@Override
	public String getProc() {
		return this.nfe.montarProcString();
	}

	@Override
	public String getVersao() {

		return this.nfe.getVersao();
	}

	@Override
	public String getProcCanc() {
		return this.xmlProcCanc;
	}

	@Override
	public TIPO_AMBIENTE getTipoAmbiente() {
		return this.nfe.getAmbiente();
	}

	@Override
	public String getValorTotal() {

		// Uses the JVM default locale's currency format, so the text depends on the host; under
		// Locale.US a total of 1234.5 gives $1,234.50.
		return NumberFormat.getCurrencyInstance().format(this.nfe.getValorTotal());
	}

	@Override
	public MODELO_ME getModelo() {

		return this.nfe.getModelo();
	}
	
	@Override
	public String getRazaoSocialTomador() {
		
		// All three tomador accessors throw NotImplementedException with the same message, so
		// callers must not invoke them for this model.
		throw new NotImplementedException(NFE_NAO_POSSUI_TOMADOR);
	}


	@Override
	public UCpfCnpj getCnpjTomador() {
		
		throw new NotImplementedException(NFE_NAO_POSSUI_TOMADOR);
	}

	@Override
	public UCpfCnpj getCpfTomador() {
		
		throw new NotImplementedException(NFE_NAO_POSSUI_TOMADOR);
	}

	@Override
	public String getQRCode() {
		return this.nfe.getQRCode();
	}

	@Override
	public String getInformacoesPedido() {
	
		return nfe.getXPed();
	}

	@Override
	public String getIdEstrangeiro() {

		return nfe.getIdEstrangeiro();
	}

	@Override
	public List<Duplicata> getDuplicatas() {
		
		return this.nfe.getDuplicatas();
	}

}
