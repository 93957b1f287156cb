/*
 * Supplies the CSC token from configuration: a fixed KeyedConfigAmbiente if one is given,
 * otherwise the emitter's configuration from ConfigFactoryDelegate. getToken parses the
 * TOKENS_QRCODE list and returns the first token that is valid now for the receiving state and
 * environment. No match, or a list that fails to parse, ends in TokenNaoEncontradoException.
 */
package br.com.zenmeren.me.util.qrcode;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.TokenModel;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * QR Code da NFC-e com os tokens (CSC) lidos da configuracao do emitente (chave TOKENS_QRCODE, na forma de
 * {@link TokenModel}).
 */
public class CommonsQRCodeUtil extends AbstractQRCodeUtil {

	private static final Logger LOG = Logger.getLogger(CommonsQRCodeUtil.class);

	private final NEmpresa nEmpresa;

	private final KeyedConfigAmbiente keyedConfigAmbiente;

	public CommonsQRCodeUtil() {
		// No company and no fixed configuration, so lookups use the emitter's configuration.
		this(null, null);
	}

	/**
	 * @param keyedConfigAmbiente configuracao fixa de onde ler os tokens; nula: a configuracao do emitente.
	 */
	public CommonsQRCodeUtil(NEmpresa nEmpresa, KeyedConfigAmbiente keyedConfigAmbiente) {
		this.nEmpresa = nEmpresa;
		this.keyedConfigAmbiente = keyedConfigAmbiente;
	}

	@Override
	public TokenModel getToken(UCpfCnpj cnpjEmit, UF ufReceptora, int anoEmissao, TIPO_AMBIENTE ambiente)
			throws TokenNaoEncontradoException {
		KeyedConfigAmbiente config = keyedConfigAmbiente != null ? keyedConfigAmbiente : ConfigFactoryDelegate.getInstance(cnpjEmit, true);
		try {
			// Validity is checked against the current time, and the first matching token in list
			// order wins.
			for (TokenModel token : TokenModel.parse(config.getList(MTPConfig.MTP_KEYS.TOKENS_QRCODE))) {
				if (token.isVigente(ufReceptora, ambiente)) {
					return token;
				}
			}
		} catch (ParseException e) {
			// A parse error drops the whole list, even entries read before the bad one, and leads
			// to the exception below.
			LOG.warn("Lista de tokens invalida do emissor " + cnpjEmit.getWithMask() + ": " + e.getMessage());
		}
		throw new TokenNaoEncontradoException(cnpjEmit);
	}

	protected NEmpresa getNEmpresa() {
		return nEmpresa;
	}
}
