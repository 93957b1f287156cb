/*
 * Carries the printable data of a correction-letter event: emitter and recipient identification,
 * the corrected document's key, model, series, number and issue month, and the event's sequence,
 * justification, registration time, protocol and status. It also carries print settings: copies,
 * printer and environment. It is bound to XML through JAXB field access. Equality compares every
 * field, while the hash depends only on the access key. EEnvelopeImpressaoComCartaCorrecao reads
 * this envelope's key, copies, printer, emission code and number whenever one is attached.
 */
package br.com.zenmeren.me.entidade.envelope;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With FIELD access JAXB binds each of these instance fields directly under the CCe root element.
 * Renaming or adding a field therefore changes the XML, and the accessors take no part in
 * marshalling.
 */
@XmlRootElement(name="CCe")
@XmlAccessorType (XmlAccessType.FIELD)
public class EEnvelopeImpressaoCartaCorrecao {
	
	private String cnpjEmitente;	
	private String razaoSocialEmitente;	
	private String enderecoEmitente;	
	private String municipioEmitente;
	private String ufEmitente;
	private String cepEmitente;	
	private String foneEmitente;	
	// Named with Emissor rather than Emitente, unlike the other emitter fields; with field binding
	// this name is also the XML element name.
	private String inscricaoEstadualEmissor;	
	// The recipient block begins here; bairro exists only for the recipient, and the emitter has
	// no such field.
	private String razaoSocialDestinatario;	
	private String cnpjDestinatario;	
	private String enderecoDestinatario;	
	private String municipioDestinatario;	
	private String bairroDestinatario;	
	private String ufDestinatario; 
	private String cepDestinatario;	
	private String foneDestinatario;	
	private String inscricaoEstadualDestinatario;	
	private String descricaoEvento;	
	// Kept as text; EEnvelopeImpressaoComCartaCorrecao turns it into an IChaveAcesso with
	// ChaveAcesso.tryParse. It is also the only field hashCode uses.
	private String chaveAcesso;	
	private String modelo;	
	private Integer serie;
	// Returned by EEnvelopeImpressaoComCartaCorrecao.getNumero, which gives null when no
	// correction envelope is attached.
	private Integer numeroNfe;	
	private String mesEmissao;
	private Integer sequenciaEvento;
	private String justificativaEvento;	
	// Stored as a Long rather than a Date, so equality compares the raw number.
	private Long dataRegistroEvento;	
	private Long numeroProtocoloEvento;	
	private String statusEvento;
	// Numeric emission-type code that EEnvelopeImpressaoComCartaCorrecao.getTipoEmissao converts
	// to TIPO_EMISSAO, always reading it with the NFE model.
	private Integer tipoEmissaoNfCodigo;
	// Must be set before EEnvelopeImpressaoComCartaCorrecao.getCopias reads it, because that
	// method unboxes the Integer to int.
	private Integer copias;
	// Included in equals, so two otherwise identical envelopes bound for different printers are
	// not equal.
	private String impressora;
	// An Integer code, unlike the TIPO_AMBIENTE enum that EEnvelopeImpressao uses.
	private Integer tipoAmbiente;
	
	
	
		
	// JAXB ignores these accessors under field access. However, equals reads the other object
	// through its getters and this object through its fields, so a subclass that overrides a
	// getter changes how it compares.
	public String getChaveAcesso() {
		return chaveAcesso;
	}
	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}
	public String getModelo() {
		return modelo;
	}
	public void setModelo(String modelo) {
		this.modelo = modelo;
	}
	public Integer getSerie() {
		return serie;
	}
	public void setSerie(Integer serie) {
		this.serie = serie;
	}
	public Integer getNumeroNfe() {
		return numeroNfe;
	}
	public void setNumeroNfe(Integer numeroNfe) {
		this.numeroNfe = numeroNfe;
	}
	public String getMesEmissao() {
		return mesEmissao;
	}
	public void setMesEmissao(String mesEmissao) {
		this.mesEmissao = mesEmissao;
	}
	public Integer getSequenciaEvento() {
		return sequenciaEvento;
	}
	public void setSequenciaEvento(Integer sequenciaEvento) {
		this.sequenciaEvento = sequenciaEvento;
	}
	public String getJustificativaEvento() {
		return justificativaEvento;
	}
	public void setJustificativaEvento(String justificativaEvento) {
		this.justificativaEvento = justificativaEvento;
	}
	public Long getDataRegistroEvento() {
		return dataRegistroEvento;
	}
	public void setDataRegistroEvento(Long dataRegistroEvento) {
		this.dataRegistroEvento = dataRegistroEvento;
	}
	public Long getNumeroProtocoloEvento() {
		return numeroProtocoloEvento;
	}
	public void setNumeroProtocoloEvento(Long numeroProtocoloEvento) {
		this.numeroProtocoloEvento = numeroProtocoloEvento;
	}
	public String getCnpjEmitente() {
		return cnpjEmitente;
	}
	public void setCnpjEmitente(String cnpjEmitente) {
		this.cnpjEmitente = cnpjEmitente;
	}
	public String getRazaoSocialEmitente() {
		return razaoSocialEmitente;
	}
	public void setRazaoSocialEmitente(String razaoSocialEmitente) {
		this.razaoSocialEmitente = razaoSocialEmitente;
	}
	public String getEnderecoEmitente() {
		return enderecoEmitente;
	}
	public void setEnderecoEmitente(String enderecoEmitente) {
		this.enderecoEmitente = enderecoEmitente;
	}
	public String getMunicipioEmitente() {
		return municipioEmitente;
	}
	public void setMunicipioEmitente(String municipioEmitente) {
		this.municipioEmitente = municipioEmitente;
	}
	public String getUfEmitente() {
		return ufEmitente;
	}
	public void setUfEmitente(String ufEmitente) {
		this.ufEmitente = ufEmitente;
	}
	public String getCepEmitente() {
		return cepEmitente;
	}
	public void setCepEmitente(String cepEmitente) {
		this.cepEmitente = cepEmitente;
	}
	public String getFoneEmitente() {
		return foneEmitente;
	}
	public void setFoneEmitente(String foneEmitente) {
		this.foneEmitente = foneEmitente;
	}
	public String getInscricaoEstadualEmissor() {
		return inscricaoEstadualEmissor;
	}
	public void setInscricaoEstadualEmissor(String inscricaoEstadualEmissor) {
		this.inscricaoEstadualEmissor = inscricaoEstadualEmissor;
	}
	public String getRazaoSocialDestinatario() {
		return razaoSocialDestinatario;
	}
	public void setRazaoSocialDestinatario(String razaoSocialDestinatario) {
		this.razaoSocialDestinatario = razaoSocialDestinatario;
	}
	public String getCnpjDestinatario() {
		return cnpjDestinatario;
	}
	public void setCnpjDestinatario(String cnpjDestinatario) {
		this.cnpjDestinatario = cnpjDestinatario;
	}
	public String getEnderecoDestinatario() {
		return enderecoDestinatario;
	}
	public void setEnderecoDestinatario(String enderecoDestinatario) {
		this.enderecoDestinatario = enderecoDestinatario;
	}
	public String getMunicipioDestinatario() {
		return municipioDestinatario;
	}
	public void setMunicipioDestinatario(String municipioDestinatario) {
		this.municipioDestinatario = municipioDestinatario;
	}
	public String getBairroDestinatario() {
		return bairroDestinatario;
	}
	public void setBairroDestinatario(String bairroDestinatario) {
		this.bairroDestinatario = bairroDestinatario;
	}
	public String getUfDestinatario() {
		return ufDestinatario;
	}
	public void setUfDestinatario(String ufDestinatario) {
		this.ufDestinatario = ufDestinatario;
	}
	public String getCepDestinatario() {
		return cepDestinatario;
	}
	public void setCepDestinatario(String cepDestinatario) {
		this.cepDestinatario = cepDestinatario;
	}
	public String getFoneDestinatario() {
		return foneDestinatario;
	}
	public void setFoneDestinatario(String foneDestinatario) {
		this.foneDestinatario = foneDestinatario;
	}
	public String getInscricaoEstadualDestinatario() {
		return inscricaoEstadualDestinatario;
	}
	public void setInscricaoEstadualDestinatario(String inscricaoEstadualDestinatario) {
		this.inscricaoEstadualDestinatario = inscricaoEstadualDestinatario;
	}
	public String getDescricaoEvento() {
		return descricaoEvento;
	}
	public void setDescricaoEvento(String descricaoEvento) {
		this.descricaoEvento = descricaoEvento;
	}
	public String getStatusEvento() {
		return statusEvento;
	}
	public void setStatusEvento(String statusEvento) {
		this.statusEvento = statusEvento;
	}
	public Integer getTipoEmissaoNfCodigo() {
		return tipoEmissaoNfCodigo;
	}
	public void setTipoEmissaoNfCodigo(Integer tipoEmissaoNfCodigo) {
		this.tipoEmissaoNfCodigo = tipoEmissaoNfCodigo;
	}
	public Integer getCopias() {
		return copias;
	}
	public void setCopias(Integer copias) {
		this.copias = copias;
	}
	public String getImpressora() {
		return impressora;
	}
	public void setImpressora(String impressora) {
		this.impressora = impressora;
	}
	public Integer getTipoAmbiente() {
		return tipoAmbiente;
	}
	public void setTipoAmbiente(Integer tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}


	// Compares all 32 fields with Objects.equals. Two nulls in the same field count as equal, and
	// any single differing field, including copias or impressora, makes the result false. A null
	// argument or a non-envelope fails the instanceof test and returns false, while a subclass
	// instance passes it.
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof EEnvelopeImpressaoCartaCorrecao) {
			EEnvelopeImpressaoCartaCorrecao env = (EEnvelopeImpressaoCartaCorrecao) obj;
			if(Objects.equals(env.getChaveAcesso(),this.chaveAcesso)
					&& Objects.equals(env.getCepDestinatario(),this.cepDestinatario)
					&& Objects.equals(env.getCepEmitente(),this.cepEmitente)
					&& Objects.equals(env.getCopias(),this.copias)
					&& Objects.equals(env.getBairroDestinatario(),this.bairroDestinatario)
					&& Objects.equals(env.getCnpjDestinatario(),this.cnpjDestinatario)
					&& Objects.equals(env.getCnpjEmitente(),this.cnpjEmitente)
					&& Objects.equals(env.getDataRegistroEvento(),this.dataRegistroEvento)
					&& Objects.equals(env.getDescricaoEvento(),this.descricaoEvento)
					&& Objects.equals(env.getEnderecoDestinatario(),this.enderecoDestinatario)
					&& Objects.equals(env.getEnderecoEmitente(),this.enderecoEmitente)
					&& Objects.equals(env.getFoneDestinatario(),this.foneDestinatario)
					&& Objects.equals(env.getFoneEmitente(),this.foneEmitente)
					&& Objects.equals(env.getImpressora(),this.impressora)
					&& Objects.equals(env.getInscricaoEstadualDestinatario(),this.inscricaoEstadualDestinatario)
					&& Objects.equals(env.getInscricaoEstadualEmissor(),this.inscricaoEstadualEmissor)
					&& Objects.equals(env.getJustificativaEvento(),this.justificativaEvento)
					&& Objects.equals(env.getMesEmissao(),this.mesEmissao)
					&& Objects.equals(env.getModelo(),this.modelo)
					&& Objects.equals(env.getMunicipioDestinatario(),this.municipioDestinatario)
					&& Objects.equals(env.getMunicipioEmitente(),this.municipioEmitente)
					&& Objects.equals(env.getRazaoSocialEmitente(),this.razaoSocialEmitente)
					&& Objects.equals(env.getUfEmitente(),this.ufEmitente)
					&& Objects.equals(env.getUfDestinatario(),this.ufDestinatario)
					&& Objects.equals(env.getTipoEmissaoNfCodigo(),this.tipoEmissaoNfCodigo)
					&& Objects.equals(env.getStatusEvento(),this.statusEvento)
					&& Objects.equals(env.getSerie(),this.serie)
					&& Objects.equals(env.getSequenciaEvento(),this.sequenciaEvento)
					&& Objects.equals(env.getNumeroProtocoloEvento(),this.numeroProtocoloEvento)
					&& Objects.equals(env.getRazaoSocialDestinatario(),this.razaoSocialDestinatario)
					&& Objects.equals(env.getNumeroNfe(),this.numeroNfe)
					&& Objects.equals(env.getTipoAmbiente(),this.tipoAmbiente)) {
				return true;
			}			
		}
		return false;
	}
	// Hashes only chaveAcesso. This keeps the equals contract, because equal envelopes always
	// share that key. Envelopes for different events of one document land in the same hash bucket
	// but stay distinct through equals, and a null key hashes to 0.
	@Override
	public int hashCode() {
		return Objects.hashCode(this.chaveAcesso);
	}
}
