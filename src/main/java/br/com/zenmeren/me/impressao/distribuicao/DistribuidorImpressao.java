/*
 * Declares the routing contract for printing electronic-message batches, CFe documents and lists
 * of messages. The distribuir overloads send a document toward a printer and report the outcome as
 * a boolean. determinarSufixoFila supplies a queue suffix, and determinarAtributosMensagem builds
 * the attribute map for a print envelope. DistribuidorImpressaoDelegate implements the same
 * contract by picking, per document model, another implementation to forward each call to.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.List;
import java.util.Map;

/**
 * Classe para ser usada por distribuidores de Danfe
 * após avaliar as regras corretas de roteamento nos impressores. (Fila, PDV, etc)
 *
 */
public interface DistribuidorImpressao {

	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar) throws EnfileiramentoException, BindingException;

	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar, boolean reimpressao) throws EnfileiramentoException, BindingException;

	/**
	 * Widest batch overload; DistribuidorImpressaoGeradorQRCode funnels its three-argument form
	 * into it with reimpressao false, a null printer and no panel request.
	 */
	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme, boolean forcar, boolean reimpressao, String impressora, boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException;

	public String determinarSufixoFila(ELoteMensagemEletronicaPojo lme);

	public String determinarSufixoFila(CFe cfe);

	public Map<String, ? extends Object> determinarAtributosMensagem(EEnvelopeImpressao env, ELoteMensagemEletronicaPojo lme, EMetaMensagem meta);

	public Map<String, ?> determinarAtributosMensagem(EEnvelopeImpressao env, CFe cfe, EMetaMensagem meta);
	
	/**
	 * List forms may mix models; the delegate splits the list per distributor and calls the
	 * three-argument form on each.
	 */
	public boolean distribuir(List<EMensagemEletronicaPojo> meList, String impressora) throws EnfileiramentoException, BindingException;
	
	public boolean distribuir(List<EMensagemEletronicaPojo> meList, String impressora, Map<String, String> map)  throws EnfileiramentoException, BindingException;

    public boolean distribuir(EMetaMensagem meta, CFe cfe, boolean forcar, String impressora,  boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException;

}
