/*
 * Exposes a stored EEventoDFe through the EventoDFeHolder interface by forwarding each getter to
 * the wrapped event, with no conversion or caching. Some holder values share one source: both the
 * emission date and the SEFAZ processing time come from dhRegEvento, while the time obtained comes
 * from dhEvento.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.EventoDFeHolder;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;

public class EEventoDFeHolderAdapter implements EventoDFeHolder {

	/**
	 * Set once by the constructor; with a null event every getter throws a NullPointerException.
	 */
	private EEventoDFe evento;
	
	public EEventoDFeHolderAdapter(EEventoDFe evento) {
		this.evento = evento;
	}
	
	public String getXmlProc() {
		return evento.getXmlEvento();
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		return evento.getChaveAcesso();
	}

	/**
	 * The issuer's CPF/CNPJ is taken from the event author's CNPJ.
	 */
	public UCpfCnpj getCpfCnpjEmitente() {
		return evento.getCnpjAutor();
	}

	public Date getDataEmissao() {
		return evento.getDhRegEvento();
	}

	public TIPO_AMBIENTE getTipoAmbiente() {
		return evento.getTpAmb();
	}

	public VERSAO_ME getVersao() {
		return evento.getVersaoEvento();
	}

	public STATUS_ARQUIVO getStatusArquivo() {
		return evento.getStatusArquivo();
	}

	public ORIGEM_ARQUIVO getOrigemArquivo() {
		return evento.getOrigemArquivo();
	}

	public Date getDataHoraObtencao() {
		return evento.getDhEvento();
	}

	public Date getDataHoraProcessamentoSefaz() {
		return evento.getDhRegEvento();
	}

	public TIPO_EVENTO_DFE getTipoEvento() {
		return evento.getTipoEvento();
	}

	public STATUS_EVENTO getStatusEvento() {
		return evento.getStatus();
	}

	public Integer getNumSeqEvento() {
		return evento.getNumSeqEvento();
	}

	public UF getCodOrgao() {
		return evento.getCodOrgao();
	}

}
