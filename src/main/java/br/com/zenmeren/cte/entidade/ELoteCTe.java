/*
 * Maps a CT-e lot onto table ct_lote, joined to the inherited lot table by id_lote. The two
 * factory methods let inherited lot code create ECTe messages and ECTeLoteCTe links without
 * knowing the model. The link list is mapped back through each link's lote property.
 */
package br.com.zenmeren.cte.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "ct_lote")
@PrimaryKeyJoinColumn(name = "id_lote")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ELoteCTe extends ELotePojo
{
    private static final long serialVersionUID = -2257989281632447147L;
    
    /**
     * mappedBy points at ECTeLoteCTe.getLote, so persistence fills this list from ct_lote_cte rows
     * whose lote_id matches this lot.
     */
    @Override
    @OneToMany(mappedBy = "lote", targetEntity = ECTeLoteCTe.class, cascade = CascadeType.ALL)
    public List<ECTeLoteCTe> getListLoteMensagemEletronica()
    {
        return (List<ECTeLoteCTe>) listLoteMensagemEletronica;
    }
    
    @Override
    public EMensagemEletronicaPojo newMensagemEletronica()
    {
        return new ECTe();
    }
    
    @Override
    public ELoteMensagemEletronicaPojo newLoteMensagemEletronica()
    {
        return new ECTeLoteCTe();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ELotePojo#getModelo()
     */
    @Override
    @Transient
    public MODELO_ME getModelo()
    {
        return MODELO_ME.CTE;
    }
    
}
