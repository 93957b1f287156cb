/*
 * Maps the CT-e kind of link between a lot and an electronic message onto table ct_lote_cte,
 * joined to the inherited table through the shared key id_lote_mensagem_eletronica. Its annotated
 * getters narrow the inherited lote and mensagemEletronica fields to ELoteCTe and ECTe.
 * getRetornoProcessamentoSefazString turns the status and the SEFAZ return into display text.
 */
package br.com.zenmeren.cte.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.mensagem.MensagemBuilder;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "ct_lote_cte")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@PrimaryKeyJoinColumn(name = "id_lote_mensagem_eletronica")
public class ECTeLoteCTe extends ELoteMensagemEletronicaPojo
{
    private static final long serialVersionUID = 3568445982434239427L;
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo#getLote()
     */
    @Override
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "lote_id")
    public ELoteCTe getLote()
    {
        return (ELoteCTe) lote;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo#getMensagemEletronica()
     */
    @Override
    @ManyToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "cte_id")
    public ECTe getMensagemEletronica()
    {
        return (ECTe) mensagemEletronica;
    }
    
    @Override
    @Transient
    protected MODELO_ME getModelo()
    {
        return MODELO_ME.CTE;
    }
    
    /**
     * A cancelled status comes before any stored return: the homologated-cancellation message is
     * built for CTE and its description returned. Otherwise the stored return's description is
     * returned, or an empty string when none is set.
     */
    @Transient
    public String getRetornoProcessamentoSefazString()
    {
        if (super.getStatus().equals(STATUS_ME.CANCELADA))
        {
            return MensagemBuilder.mensagemCancelamentoHomologado(null, MODELO_ME.CTE).getDescricao();
        }
        if (super.getRetornoProcessamentoSefaz() != null)
        {
            return super.getRetornoProcessamentoSefaz().getDescricao();
        }
        
        return "";
    }
    
}
