package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import java.util.Date;

/**
 * Interface de retorno que encapsula as diferenças entre nfe, nfce, cte ..
 * 
 */
public interface RetEnvi {

	Mensagem getCStat();

	String getVersaoAplicativoSefaz();

	String getVersaoSchema();

	String getXMotivo();

	UF getUf();

	TIPO_AMBIENTE getTipoAmbiente();

	Long getNumrRecibo();

	Integer getTempoMedioSeg();

	/**
	 * Data e hora da autorização (uso a SEFAZ Autorizadora)
	 */
	Date getDhRecebimento();

	/**
	 * Marca a operação como SINCRONA, ou seja, não necessita de consulta de código recibo. Indicando
	 * que a proprio retorno da operação já contem o Protocolo Autorizado.
	 */
	default boolean isSincrono() {
		return false;
	}

	String getTimeZoneDhRecebimento();

	/**
	 * Mapeia para a entidade ELote
	 */
	default void mapear(ELotePojo lote) {
		// Copies only receipt fields onto the lot; the protocol and receipt query result are not
		// mapped here.
		lote.setRetornoRecebimento(getCStat());
		lote.setDataHoraRecibo(getDhRecebimento());
		lote.setTimeZoneDataHoraRecibo(getTimeZoneDhRecebimento());
		// The local receipt time is taken at mapping time, not from the response, so it differs
		// from the authority's timestamp.
		lote.setDataHoraReciboLocal(new Date());
		lote.setNumrRecibo(getNumrRecibo());
		lote.setVersaoAplicativoSefaz(getVersaoAplicativoSefaz());
	}

	/**
	 * Returns null unless overridden; only synchronous returns carry the protocol directly.
	 */
	default Prot getProt() {
		return null;
	}

	default RetConsReci getRetConsReci() {
		return null;
	}
}
