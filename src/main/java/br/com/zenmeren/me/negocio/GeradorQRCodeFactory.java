package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.Factory;
import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

import org.apache.log4j.Logger;

/**
 * Provedor de implementaçoes de {@link IGeradorQRCode} conforme o {@linkplain MODELO_ME}.
 * 
 * Fornece {@link GeradorQRCodeNFCe} para NFe/NFCe, {@link GeradorQRCodeCTeMDFe} para CTe, CTeOS e MDFe
 * e, para os demais modelos, um gerador que nao faz nada.
 * 
 */
public class GeradorQRCodeFactory {

	private static final Logger LOGGER = Logger
			.getLogger(GeradorQRCodeFactory.class);

	private final Factory factory;

	public GeradorQRCodeFactory() {
		// Uses the shared application factory.
		this(FactoryUtil.getFactory());
	}

	public GeradorQRCodeFactory(Factory factory) {
		this.factory = factory;
	}

	/**
	 * Never returns null: unsupported models get a generator that only logs.
	 */
	public IGeradorQRCode getGeradorQRCode(MODELO_ME modelo) {
		// NFCE
		if (modelo.isNfeNfce()) {
			// Instances come from the factory, so their lifecycle and wiring are the factory's.
			return factory.get(GeradorQRCodeNFCe.class);
		}
		// CTE, CTEOS e MDFE
		if (modelo.isCte() || modelo.isCteOs() || modelo.isMdfe()) {
			return factory.get(GeradorQRCodeCTeMDFe.class);
		}
		// A new no-op instance is created on every call for unsupported models.
		return new IGeradorQRCode() {

			@Override
			public void gerarQRCode(EMensagemEletronicaPojo eme,
					boolean forcarNovoQRCode, boolean forcarNovoDigestValue,
					boolean sincrono) throws ConversaoException,
					TokenNaoEncontradoException {
				LOGGER.info("GeradorQRCodeforDummies, não faz nada!");

			}
		};
	}

}
