/*
 * Persists one correction-suggestion text for a VACCINE occurrence. Many suggestion rows may point
 * to the same EVaccineOcorrencia through the id_vaccine_retorno_ocor column, and the from factory
 * builds an unsaved instance with both fields set.
 */
package br.com.zenmeren.dfe.vaccine;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.utils.core.domain.base.TransferObject;

/**
 * Entidade responsavel pelo controle as sugestoes de acerto da ocorrencia do
 * VACCINE.
 * 
 */
@Entity
@Table(name = "vaccine_retorno_sugestao")
public class EVaccineSugestao extends TransferObject<Long> {
    
    private static final long serialVersionUID = 4937666978757255875L;
    private static final String SEQ_VACCINE_RET_SUGESTAO = "seq_id_vaccine_ret_sugestao";

    private EVaccineOcorrencia vaccineOcorrencia;
    private String sugestao;
    
    /**
     * Cria uma nova instancia setando os atributos necessarios
     * 
     * @return
     *  a instancia criada
     */
    public static EVaccineSugestao from(EVaccineOcorrencia ocorrencia, String sugestao) {
        // Neither argument is checked. A null ocorrencia leaves the join column empty, and the new
        // instance is not added to any collection on the occurrence.
        EVaccineSugestao e = new EVaccineSugestao();
        e.setVaccineOcorrencia(ocorrencia);
        e.setSugestao(sugestao);
        return e;
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ_VACCINE_RET_SUGESTAO)
    @SequenceGenerator(name = SEQ_VACCINE_RET_SUGESTAO, allocationSize = 1, sequenceName = SEQ_VACCINE_RET_SUGESTAO)
    @Column(name = "id_vaccine_retorno_sugestao")
    public Long getId() {
        // The id comes from the sequence seq_id_vaccine_ret_sugestao, with one sequence value
        // taken per insert because allocationSize is 1.
        return id;
    }

    @ManyToOne
    @JoinColumn(name = "id_vaccine_retorno_ocor")
    public EVaccineOcorrencia getVaccineOcorrencia() {
        // This side owns the foreign key, so setting vaccineOcorrencia is what links the row to
        // its occurrence when it is saved.
        return vaccineOcorrencia;
    }

    public void setVaccineOcorrencia(EVaccineOcorrencia vaccineOcorrencia) {
        this.vaccineOcorrencia = vaccineOcorrencia;
    }

    /**
     * Mapped as a large object, so the suggestion text is not held to a default column length.
     */
    @Lob
    @Column
    public String getSugestao() {
        return sugestao;
    }

    public void setSugestao(String sugestao) {
        this.sugestao = sugestao;
    }

}
