/*
 * Turns a DFe event and its related document data into read-only values for an event email.
 * Missing amounts, municipality and company names are replaced with fixed placeholder text. The
 * constructor is the only place values are set. Issuer details (state, CNPJ, number, series) are
 * not stored but read on demand from the access key, so they come back empty or null when the
 * event has none.
 */
package br.com.zenmeren.me.processamento.evento.mailer.dto;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.UCpfCnpj;

import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;

public class MailerEventoDfeDto {
	private static final String MUNICIPIO_NAO_INFORMADO = "MUNICÍPIO NÃO INFORMADO";
	private static final String RAZAO_SOCIAL_NAO_INFORMADA = "RAZÃO SOCIAL NÃO INFORMADA";
	private static final String VALOR_DOCUMENTO_NAO_INFORMADO = "VALOR DOCUMENTO NÃO INFORMADO";
	
	private final ChaveAcesso chaveAcesso;
	private final String descCorrecao;
	private final TIPO_EVENTO_DFE tipoEvento;
	private final Integer sequencial;
	
	private final String valorTotal;
	private final String municipio;
	private final String razaoSocialEmit;
	private final String razaoSocialDest;
	private final UCpfCnpj cnpjDest;


	/**
	 * Requires a non-null event. The other arguments may be null, and cnpjCpfDest is stored as
	 * given, with no placeholder.
	 */
	public MailerEventoDfeDto(EEventoDFe evento,
								Double valorTotal,
								String municipio, 
								String razaoSocialEmit, 
								String razaoSocialDest, 
								UCpfCnpj cnpjCpfDest) {
		if(evento == null){
			throw new IllegalArgumentException("Evento não pode estar null");
		}
		this.chaveAcesso = evento.getChaveAcesso();
		this.descCorrecao = evento.getJustificativa();
		this.tipoEvento = evento.getTipoEvento();
		this.sequencial = evento.getNumSeqEvento();
		
		// Formats with the JVM default locale's currency format, so the symbol and separators
		// depend on the host. A null amount gives the placeholder text instead of a number.
		this.valorTotal = valorTotal != null ? NumberFormat.getCurrencyInstance().format(valorTotal) : VALOR_DOCUMENTO_NAO_INFORMADO;
		// defaultIfBlank also treats whitespace-only input as missing, so "  " becomes the
		// municipality placeholder.
		this.municipio = StringUtils.defaultIfBlank(municipio, MUNICIPIO_NAO_INFORMADO);
		this.razaoSocialEmit = StringUtils.defaultIfBlank(razaoSocialEmit, RAZAO_SOCIAL_NAO_INFORMADA);
		this.razaoSocialDest = StringUtils.defaultIfBlank(razaoSocialDest, RAZAO_SOCIAL_NAO_INFORMADA);
		this.cnpjDest = cnpjCpfDest;
	}


	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}


	public String getDescCorrecao() {
		return descCorrecao;
	}


	public TIPO_EVENTO_DFE getTipoEvento() {
		return tipoEvento;
	}


	public Integer getSequencial() {
		return sequencial;
	}


	public String getValorTotal() {
		return valorTotal;
	}


	public String getMunicipio() {
		return municipio;
	}


	public String getRazaoSocialEmit() {
		return razaoSocialEmit;
	}


	public String getRazaoSocialDest() {
		return razaoSocialDest;
	}


	public UCpfCnpj getCnpjDest() {
		return cnpjDest;
	}


	/**
	 * Returns an empty string, not null, when there is no access key, unlike the three getters
	 * below, which return null.
	 */
	public String getUfSigla() {
		if(chaveAcesso != null){
			return chaveAcesso.getUfEmitente().getSigla();
		}
		return "";
	}
	
	public UCpfCnpj getCnpjEmit() {
		if(chaveAcesso != null){
			return chaveAcesso.getCnpjEmitente();
		}
		return null;
	}
	
	public Long getNumeroNota() {
		if(chaveAcesso != null){
			return chaveAcesso.getNumrDocFiscal();
		}
		return null;
	}


	public Integer getSerie() {
		if(chaveAcesso != null){
			return chaveAcesso.getSerie();
		}
		return null;
	}
	
}
