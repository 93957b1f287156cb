/*
 * Read-only view of a cancellation result: access key, status, receipt time, protocol number,
 * environment, application version, reason and the full proc XML as text.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;

import java.util.Date;

public interface ProcCanc {
    
    public ChaveAcesso getChNFe();
    public Mensagem getCStat();
    public Date getDhRecbto();
    public Long getNProt();
    public TIPO_AMBIENTE getTpAmb();
    public String getVerAplic();
    public String getXMotivo();
    
    public String getXmlProc();
    
}
