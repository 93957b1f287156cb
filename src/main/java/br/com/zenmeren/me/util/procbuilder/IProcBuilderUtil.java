package br.com.zenmeren.me.util.procbuilder;

import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;

import org.apache.xmlbeans.XmlObject;

/**
 * Composicao usada na obtencao de retorno da SEFAZ.
 * Usada para inclusao de proc para serem impressos.
 * Nao possui componente do $OOBJ_ME_NG por ser um complemento das funcionalidades e relacao a entidade.
 *
 */
public interface IProcBuilderUtil {

	/**
	 * Monta o retConsRecibo em uma versao especifica.
	 * @param mensagemEletronica
	 * @return
	 */
	XmlObject montarRetConsReci(EMensagemEletronicaPojo mensagemEletronica);
}
