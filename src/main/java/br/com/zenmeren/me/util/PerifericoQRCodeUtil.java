package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.ParseException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Motor - Periférico - Token QRCodeUtil
 * -------------------------------------
 * Utilitário para trabalhar com o QRCode do motor do periférico.
 */
public class PerifericoQRCodeUtil extends MotorBaseQRCodeUtil {
	
	private static final Logger LOG = Logger.getLogger(PerifericoQRCodeUtil.class);
	
	public PerifericoQRCodeUtil() {
		super();
	}
	
	/**
	 * Recupera o token necessario para assinar a URL do QR-Code.
	 * @param cnpjEmit CNPJ do Emitente.
	 * @param ufReceptora UF Receptora da NFe.
	 * @param anoEmissao Ano de emissão.
	 * @param ambiente Ambiente do token.
	 * @return Token necessario pra gerar o QR Code.
	 * @throws TokenNaoEncontradoException Exception lançada caso nenhum token correspondente seja encontrado.
	 */
	public TokenModel getToken(final UCpfCnpj cnpjEmit, final UF ufReceptora, final int anoEmissao,
			TIPO_AMBIENTE ambiente) throws TokenNaoEncontradoException {
		try {
			final MTPConfig config = MTPConfig.getInstance(cnpjEmit);
			
			// Tokens are scanned in configured order and the first one valid for the receiving UF
			// and environment wins, so list order decides between overlapping tokens.
			final List<TokenModel> tokens = TokenModel.parse(config.getList(MTPConfig.MTP_KEYS.TOKENS_QRCODE));
			for (final TokenModel tk : tokens) {
				if (tk.isVigente(ufReceptora, ambiente)) {
					return tk;
				}
			}
			
		} catch (ParseException e) {
			final String errorMessage = "Erro ao recuperar a lista de tokens do emissor " + cnpjEmit.getWithMask();
			LOG.warn(errorMessage);
			throw new TokenNaoEncontradoException(errorMessage);
		}
		
		throw new TokenNaoEncontradoException(cnpjEmit);
	}
}
