/*
 * Read-only contract for a processed fiscal document event. It exposes the emitter document,
 * access key and model, the status message and organ, event and registration times, event type,
 * sequence, protocol, environment, application version, reason text, and the full XML.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

public interface ProcEventoDFe {
    
    UCpfCnpj getDocEmissor();
    IChaveAcesso getChaveAcesso();
    MODELO_ME getModelo();
    Mensagem getCStat();
    UF getCOrgao();
    Date getDhEvento();
    Date getDhRegEvento();
    String getDhRegEventoString();
    TIPO_EVENTO_DFE getTpEvento();
    Integer getNSeqEvento();
    Long getNProt();
    TIPO_AMBIENTE getTpAmb();
    String getVerAplic();
    String getXMotivo();
    String getXmlProc();
    
}
