/*
 * Persists the result of a VACCINE pre-evaluation request for a received message, linked
 * one-to-one to an EMeRecebida and one-to-many to its occurrences. Persistence uses property
 * access: the enum and access-key fields are transient, and they are stored through the Int and
 * String getter/setter pairs, which turn them into column codes on write and back into objects on
 * load. The from factory copies an IVaccineReturn into a new entity, stamps the current time and
 * converts each occurrence with a reference back to this return. meRecebida and tipoAmbiente are
 * not copied by from and are set separately.
 */
package br.com.zenmeren.dfe.vaccine;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;
import br.com.zenmeren.dfe.vaccinne.model.IVaccineReturn;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_REQUEST_STATUS;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.recebe.entidade.EMeRecebida;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Index;
import org.utils.core.domain.base.TransferObject;

/**
 * Entidade responsavel pelo controle do retorno da solicitacao de pre-avaliacao
 * do XML no VACCINE.
 * 
 */
@Entity
@Table(name = "vaccine_retorno")
public class EVaccineRetorno extends TransferObject<Long> implements IVaccineReturn {

    private static final long serialVersionUID = -6559250841550193572L;
    private static final Logger LOG = Logger.getLogger(EVaccineRetorno.class);
    private static final String SEQ_ID_VACCINE_RETORNO = "seq_id_vaccine_retorno";

    private EMeRecebida meRecebida;
    private ChaveAcesso chaveAcesso;
    private VACCINE_REQUEST_STATUS requestStatus;
    private VACCINE_STATUS vaccineStatus;
    private String mensagem;
    private Long protocolo;
    private Date dataHoraRetorno;
    private Integer quantidadeSugestoes;
    private Integer quantidadeCriticas;
    private List<EVaccineOcorrencia> ocorrencias;
    private TIPO_AMBIENTE tipoAmbiente;

    /**
     * Factory para criacao a partir de {@link IVaccineReturn}
     */
    public static EVaccineRetorno from(IVaccineReturn retorno) {
        // A null retorno still yields an entity; it holds only the current time in
        // dataHoraRetorno, and every other field stays null.
        EVaccineRetorno eRetorno = new EVaccineRetorno();
        // The timestamp marks when this conversion ran, not a time taken from the source return.
        eRetorno.newDataHoraRetorno();
        if (retorno != null) {
            eRetorno.setRequestStatus(retorno.getRequestStatus());
            eRetorno.setVaccineStatus(retorno.getVaccineStatus());
            eRetorno.setChaveAcesso(retorno.getChaveAcesso());
            eRetorno.setMensagem(retorno.getMensagem());
            eRetorno.setProtocolo(retorno.getProtocolo());
            eRetorno.setQuantidadeCriticas(retorno.getQuantidadeCriticas());
            eRetorno.setQuantidadeSugestoes(retorno.getQuantidadeSugestoes());
            // A null occurrence list leaves ocorrencias null rather than empty. Each converted
            // item goes through addOcorrencia, which drops null results.
            if (retorno.getOcorrencias() != null) {                
                for (IVaccineOccurrence ocor : retorno.getOcorrencias()) {
                    eRetorno.addOcorrencia(EVaccineOcorrencia.from(ocor, eRetorno));
                }
                return eRetorno;
            }
        }
        return eRetorno;
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ_ID_VACCINE_RETORNO)
    @SequenceGenerator(name = SEQ_ID_VACCINE_RETORNO, allocationSize = 1, sequenceName = SEQ_ID_VACCINE_RETORNO)
    @Column(name = "id_vaccine_retorno")
    public Long getId() {
        // The id comes from the sequence seq_id_vaccine_retorno. With allocationSize 1, Hibernate
        // takes one sequence value per insert instead of reserving a block.
        return id;
    }

    @OneToOne
    @JoinColumn(name = "id_mensagem_recebida", nullable = false)
    public EMeRecebida getMeRecebida() {
        // The join column is non-nullable, so a return cannot be saved without its received
        // message.
        return meRecebida;
    }

    public void setMeRecebida(EMeRecebida meRecebida) {
        this.meRecebida = meRecebida;
    }

    @Transient
    @Override
    public VACCINE_REQUEST_STATUS getRequestStatus() {
        // The enum itself is not mapped; its column value is read and written through
        // getRequestStatusInt and setRequestStatusInt.
        return requestStatus;
    }

    public void setRequestStatus(VACCINE_REQUEST_STATUS requestStatus) {
        this.requestStatus = requestStatus;
    }

    @Column(name = "request_status")
    public Integer getRequestStatusInt() {
        // Stores the enum's numeric code, or null when no status is set.
        if (requestStatus != null) {
            return requestStatus.getCodigoStatus();
        }
        return null;
    }

    public void setRequestStatusInt(Integer requestStatus) {
        // Used when the row is loaded. An unrecognised code is logged as a warning and becomes a
        // null status instead of making the load fail.
        try {
            this.requestStatus = VACCINE_REQUEST_STATUS.fromCodigo(requestStatus);
        } catch (VaccineRequestStatusNaoReconhecidoException e) {
            LOG.warn("Status request vaccine nao reconhecido: " + e.getMessage(), e);
            this.requestStatus = null;
        }
    }

    @Transient
    @Override
    public VACCINE_STATUS getVaccineStatus() {
        return vaccineStatus;
    }

    public void setVaccineStatus(VACCINE_STATUS vaccineStatus) {
        this.vaccineStatus = vaccineStatus;
    }

    @Column(name = "vaccine_status")
    public Integer getVaccineStatusInt() {
        // Same code conversion as for the request status, applied to the vaccine status column.
        if (vaccineStatus != null) {
            return vaccineStatus.getCodigoStatus();
        }
        return null;
    }

    public void setVaccineStatusInt(Integer vaccineStatus) {
        // An unknown stored code is handled the same way as in setRequestStatusInt: it is logged
        // and the status becomes null.
        try {
            this.vaccineStatus = VACCINE_STATUS.fromCodigo(vaccineStatus);
        } catch (VaccineStatusNaoReconhecidoException e) {
            LOG.warn("Status vaccine nao reconhecido: " + e.getMessage(), e);
            this.vaccineStatus = null;
        }
    }

    @Transient
    public Long getNumeroDFe() {
        // Requires an access key; when chaveAcesso is null this call throws NullPointerException.
        return getChaveAcesso().getNumrDocFiscal();
    }

    @Transient
    @Override
    public ChaveAcesso getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(ChaveAcesso chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    @Column(name = "chave_acesso", nullable = false, length = 44)
    @Index(name = "chave_acesso_idx")
    public String getChaveAcessoString() {
        // Stores the unmasked key text. The column is limited to 44 characters and is
        // non-nullable, so a key must be set before the entity is persisted.
        if (getChaveAcesso() != null) {
            return getChaveAcesso().getNoMask();
        }
        return null;
    }

    public void setChaveAcessoString(String chaveAcesso) {
        // Null or blank text clears the key instead of building a ChaveAcesso from it.
        if (StringUtils.isNotBlank(chaveAcesso)) {
            this.chaveAcesso = new ChaveAcesso(chaveAcesso);
        } else {
            this.chaveAcesso = null;
        }
    }

    @Column
    @Override
    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    @Column
    @Override
    public Long getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(Long protocolo) {
        this.protocolo = protocolo;
    }

    @Column(name = "data_hora_retorno")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDataHoraRetorno() {
        return dataHoraRetorno;
    }
    
    /**
     * seta o atributo com a data atual
     */
    public void newDataHoraRetorno() {
        // Uses the JVM clock at the moment of the call.
        setDataHoraRetorno(new Date());
    }

    public void setDataHoraRetorno(Date dataHoraRetorno) {
        this.dataHoraRetorno = dataHoraRetorno;
    }

    @Column(name = "quantidade_sugestoes")
    @Override
    public Integer getQuantidadeSugestoes() {
        return quantidadeSugestoes;
    }

    public void setQuantidadeSugestoes(Integer quantidadeSugestoes) {
        this.quantidadeSugestoes = quantidadeSugestoes;
    }

    @Column(name = "quantidade_criticas")
    @Override
    public Integer getQuantidadeCriticas() {
        return quantidadeCriticas;
    }

    public void setQuantidadeCriticas(Integer quantidadeCriticas) {
        this.quantidadeCriticas = quantidadeCriticas;
    }

    @OneToMany(mappedBy = "vaccineRetorno", cascade = CascadeType.ALL)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @Override
    public List<EVaccineOcorrencia> getOcorrencias() {
        // The relation is owned by the vaccineRetorno property of EVaccineOcorrencia (mappedBy),
        // so each occurrence's own reference is what writes the foreign key. Cascade ALL persists
        // and removes occurrences together with this return. The collection is held in Hibernate's
        // second-level cache with a read-write strategy.
        return ocorrencias;
    }

    public void setOcorrencias(List<EVaccineOcorrencia> ocorrencias) {
        this.ocorrencias = ocorrencias;
    }

    @Transient
    public String getXmlRetorno() {
        return "";
    }

    @Transient
    public boolean addOcorrencia(EVaccineOcorrencia ocorrencia) {
        // A null occurrence is ignored and returns false. The list is created on the first add, so
        // ocorrencias stays null until then. This method does not set the occurrence's
        // back-reference.
        if (ocorrencia != null) {
            if (ocorrencias == null) {
                ocorrencias = new ArrayList<EVaccineOcorrencia>();
            }
            return ocorrencias.add(ocorrencia);
        } else {
            return false;
        }
    }

    @Transient
    public TIPO_AMBIENTE getTipoAmbiente() {
        return tipoAmbiente;
    }

    public void setTipoAmbiente(TIPO_AMBIENTE tipoAmbiente) {
        this.tipoAmbiente = tipoAmbiente;
    }

    @Column(name = "tipo_ambiente")
    public Integer getTipoAmbienteInt() {
        // Stores the environment's numeric value, or null when it is unset.
        if (getTipoAmbiente() != null) {
            return getTipoAmbiente().getValue();
        } else {
            return null;
        }
    }

    public void setTipoAmbienteInt(Integer tipoAmbienteInt) {
        // Unlike the status setters, a null column value leaves the current tipoAmbiente unchanged
        // instead of clearing it.
        if (tipoAmbienteInt != null) {
            setTipoAmbiente(TIPO_AMBIENTE.fromValue(tipoAmbienteInt));
        }
    }

}
