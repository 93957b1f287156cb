/*
 * Contract for generating a QR code for an electronic message, with flags forcing a new QR code or
 * digest value and choosing synchronous lot building.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

public interface IGeradorQRCode {

	void gerarQRCode(EMensagemEletronicaPojo eme, boolean forcarNovoQrcode,
			boolean forcarNovoDigestValue, boolean sincrono) throws ConversaoException, TokenNaoEncontradoException;

}
