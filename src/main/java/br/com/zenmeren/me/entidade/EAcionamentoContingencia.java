/*
 * JPA entity for one contingency activation record of a branch. Mapping annotations sit on the
 * getters, so persistence goes through the properties. Each enum is kept in a transient field and
 * stored as an Integer through a matching *Int getter and setter pair. Emission-type decoding
 * depends on modelo, so setting modelo before tipoEmissaoInt, or calling inicializarTipoEmissao
 * afterwards, changes which TIPO_EMISSAO lookup is used.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TipoTerminoContingencia;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.util.DFeUtil;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.utils.core.domain.base.TransferObject;

/**
 * READ_WRITE second-level Hibernate cache for this entity.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "acionamento_contingencia")
public class EAcionamentoContingencia extends TransferObject<Long> {

    private static final long serialVersionUID = 8585536221447843044L;

    /**
     * Activation kinds stored in tipo_acionamento by their integer value.
     */
    public enum TIPO_ACIONAMENTO {
        POR_FILIAL(1, "Acionamento para a filial"),
        POR_XML(2, "Acionamento por xml"),
        AUTOMATICA(3, "Acionamento automático");

        private final Integer value;
        private final String descricao;

        TIPO_ACIONAMENTO(final Integer value, String descricao) {
            this.value = value;
            this.descricao = descricao;
        }

        public Integer getValue() {
            return this.value;
        }

        public String getDescricao() {
            return descricao;
        }

        /**
         * getValue() gives an Integer, which is unboxed for the == test; an unknown code such as 4
         * gives null.
         */
        public static TIPO_ACIONAMENTO fromValue(final int value) {
            for (TIPO_ACIONAMENTO e : TIPO_ACIONAMENTO.values()) {
                if (e.getValue() == value)
                    return e;
            }
            return null;
        }

        public boolean isAutomatica() {
            if (this == AUTOMATICA) {
                return true;
            }
            return false;
        }

        public boolean isPorFilial() {
            if (this == POR_FILIAL) {
                return true;
            }
            return false;
        }

        public boolean isPorXml() {
            if (this == POR_XML) {
                return true;
            }
            return false;
        }
    }

    /**
     * These fields are not mapped directly; the annotated getters below decide what is persisted.
     */
    private Date dataInicial;
    private Date dataFinal;
    private String justificativa;
    private EFilial filial;
    private TIPO_EMISSAO tipoEmissao;
    private TIPO_ACIONAMENTO tipoAcionamento;
    private TipoTerminoContingencia tipoTermino;
    private MODELO_ME modelo;

    /**
     * Sends tipoEmissao through its own integer code so that, once modelo is set, it is resolved
     * again with fromValue(code, modelo); when tipoEmissao is null the code is null and the setter
     * changes nothing.
     */
    @PostConstruct
    public void inicializarTipoEmissao(){
        setTipoEmissaoInt(getTipoEmissaoInt());
    }

    /**
     * allocationSize 1 means each insert takes the next sequence value with no block caching; the
     * id field is inherited from TransferObject.
     */
    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_acionamento_cont")
    @SequenceGenerator(name = "seq_id_acionamento_cont", allocationSize = 1, sequenceName = "seq_id_acionamento_cont")
    @Column(name = "id_acionamento_cont")
    public Long getId(){
        return id;
    }

    /**
     * Not updatable, so the start time is written only on insert, while dataFinal can be changed
     * later.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false, updatable = false)
    public Date getDataInicial() {
        return dataInicial;
    }

    public void setDataInicial(Date dataInicial) {
        this.dataInicial = dataInicial;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDataFinal() {
        return dataFinal;
    }

    public void setDataFinal(Date dataFinal) {
        this.dataFinal = dataFinal;
    }

    /**
     * The setter and this getter both pass the text through DFeUtil.tratarTextoParaXmlDfe, so
     * persistence reads and writes the treated form; the column is limited to 255 characters.
     */
    @Column(nullable = false, length = 255, updatable = false)
    public String getJustificativa() {
        return tratarJustificativa(justificativa);
    }

    private String tratarJustificativa(String just) {
        return DFeUtil.tratarTextoParaXmlDfe(just);
    }

    public void setJustificativa(String justificativa) {
        this.justificativa = tratarJustificativa(justificativa);
    }

    @ManyToOne(optional = false)
    @JoinColumn(name = "filial_id", updatable = false)
    public EFilial getFilial() {
        return filial;
    }

    public void setFilial(EFilial filial) {
        this.filial = filial;
    }

    /**
     * Transient, so the enum is persisted only through getTipoAcionamentoInt.
     */
    @Transient
    public TIPO_ACIONAMENTO getTipoAcionamento() {
        return tipoAcionamento;
    }

    /**
     * Gives null when no type is set, but the column is not nullable, so a type must be set before
     * the entity is saved.
     */
    @Column(name = "tipo_acionamento", nullable = false)
    public Integer getTipoAcionamentoInt() {
        if (this.getTipoAcionamento() != null) {
            return this.getTipoAcionamento().getValue();
        }
        return null;
    }

    public void setTipoAcionamento(TIPO_ACIONAMENTO tipoAcionamento) {
        this.tipoAcionamento = tipoAcionamento;
    }

    /**
     * A null argument leaves the current value alone, and an unknown code sets null through
     * fromValue.
     */
    public void setTipoAcionamentoInt(Integer tipoAcionamentoInt) {
        if (tipoAcionamentoInt != null) {
            this.setTipoAcionamento(TIPO_ACIONAMENTO.fromValue(tipoAcionamentoInt));
        }
    }

    @Transient
    public TipoTerminoContingencia getTipoTermino() {
        return tipoTermino;
    }

    /**
     * Unlike the other enum columns, tipo_termino may be null and may be updated.
     */
    @Column(name = "tipo_termino")
    public Integer getTipoTerminoInt() {
        if (this.getTipoTermino() != null) {
            return this.getTipoTermino().getValue();
        }
        return null;
    }

    public void setTipoTermino(TipoTerminoContingencia tipoTermino) {
        this.tipoTermino = tipoTermino;
    }

    /**
     * Null input is ignored; other values are decoded by TipoTerminoContingencia.fromValue.
     */
    public void setTipoTerminoInt(Integer tipoTerminoInt) {
        if (tipoTerminoInt != null) {
            this.setTipoTermino(TipoTerminoContingencia.fromValue(tipoTerminoInt));
        }
    }

    @Transient
    public TIPO_EMISSAO getTipoEmissao() {
        return tipoEmissao;
    }

    @Column(name = "tipo_emissao", nullable = false, updatable = false)
    public Integer getTipoEmissaoInt() {
        if (this.getTipoEmissao() != null) {
            return this.getTipoEmissao().getValue();
        }
        return null;
    }

    public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
        this.tipoEmissao = tipoEmissao;
    }

    /**
     * If modelo is still null, the single-argument lookup is used; otherwise the code is decoded
     * against the current modelo.
     */
    public void setTipoEmissaoInt(Integer tipoEmissaoInt) {
        if (tipoEmissaoInt != null) {
            if(this.getModeloInt() == null){
                this.setTipoEmissao(TIPO_EMISSAO.fromValue(tipoEmissaoInt));
            }else{
                this.setTipoEmissao(TIPO_EMISSAO.fromValue(tipoEmissaoInt, this.getModelo()));
            }

        }
    }

    /**
     * False when tipoTermino is null, so a record with no end type does not count as open-ended.
     */
    @Transient
    public boolean isSemDataTermino() {
        if (tipoTermino != null && tipoTermino.isSemDataTermino()) {
            return true;
        }
        return false;
    }

    @Transient
    public MODELO_ME getModelo() {
        return modelo;
    }

    /**
     * Stored as the model code given by getCodigoModeloAsInteger and decoded back with
     * MODELO_ME.fromCodigo.
     */
    @Column(name = "modelo", nullable = false, updatable = false)
    public Integer getModeloInt() {
        if (this.getModelo() != null) {
            return this.getModelo().getCodigoModeloAsInteger();
        }
        return null;
    }

    public void setModelo(MODELO_ME modelo) {
        this.modelo = modelo;
    }

    /**
     * A null argument keeps the current modelo.
     */
    public void setModeloInt(Integer modeloInt) {
        if (modeloInt != null) {
            this.setModelo(MODELO_ME.fromCodigo(modeloInt));
        }
    }

    /**
     * Prints the raw justificativa field rather than the getter's result, prints filial through
     * its own toString, and leaves out modelo.
     */
    @Override
    public String toString() {
        return "EAcionamentoContingencia{" +
                "id=" + id +
                ", dataInicial=" + dataInicial +
                ", dataFinal=" + dataFinal +
                ", justificativa='" + justificativa + '\'' +
                ", filial=" + filial +
                ", tipoEmissao=" + tipoEmissao +
                ", tipoAcionamento=" + tipoAcionamento +
                ", tipoTermino=" + tipoTermino +
                '}';
    }
}
