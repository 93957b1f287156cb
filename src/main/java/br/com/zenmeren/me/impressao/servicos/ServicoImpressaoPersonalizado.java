/*
 * Prints electronic fiscal documents as plain text on an Epson printer, using the printer
 * configuration chosen by the envelope's emission type. The envelope overload of processar
 * resolves the printer, has the delegator render the document as text, attaches the client logo
 * and sends it to the printer. imprimir sends raw text to the normal printer. Communication and
 * XML failures become ImpressaoException, while IllegalStateException is logged and the envelope
 * is dropped. The cancellation and correction-letter overloads always throw
 * NotImplementedException.
 */
package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.impressao.configuracao.MARCA_IMPRESSORA;
import br.com.zenmeren.impressao.exception.FalhaNaComunicacaoException;
import br.com.zenmeren.impressao.impressora.ImpressoraEpson;
import br.com.zenmeren.impressao.impressora.ImpressoraPersonalizada;
import br.com.zenmeren.impressao.model.ImpressaoCFeCancelamentoEmTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressora;
import br.com.zenmeren.me.impressao.GeradorDameDelegator;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * Prove implementacoes para impressao personalizada em texto
 *
 */

public class ServicoImpressaoPersonalizado extends ServicoImpressao {

	private static final Logger LOG = Logger.getLogger(ServicoImpressaoPersonalizado.class);

	/**
	 * Built once per service through the factory, receiving the same ConfigImpressao, and shared
	 * by every processar call.
	 */
	private final GeradorDameDelegator geradorDame;

	public ServicoImpressaoPersonalizado(ConfigImpressao config, boolean isJPAIniciado, boolean isMotorImpressao) {
		super(config, isJPAIniciado, isMotorImpressao);
		this.geradorDame = FactoryUtil.getFactory().create(GeradorDameDelegator.class, new Object[] { config });
	}

	@Override
	public void processar(final EEnvelopeImpressao env)
			throws ImpressaoException {

		try {
			// An unsupported brand throws IllegalArgumentException here, which none of the catch
			// clauses below handle, so it reaches the caller.
			ImpressoraPersonalizada impressora = getImpressora(env);

			ConfigImpressora config = getConfigImpressao(env);
			LOG.debug("Iniciando a impressao personalizada da nota: "
					+ env.getChaveAcesso().getNoMask() + " na impressora "
					+ config.getNomeImpressora() + " e caminho "
					+ config.getEnderecoComunicacao());

			// The delegator returns the full text layout built from the signed XML plus protocol
			// number, protocol date, QR code and fiscal message.
			ImpressaoDFeEmTexto impressaoDFe = geradorDame.gerarImpressaoTexto(env.getXmlMensagemEletronica(), env.getVersao(), env.getXmlConteudoCustomizado(), env.getNProt(), env.getDataProt(), env.getQrCode(), env.getMensagemFisco());
			// The logo path is looked up again from the same envelope, so it comes from the same
			// normal or contingency configuration as the printer.
			impressaoDFe.setCaminhoLogoInicial(getConfigImpressao(env).getCaminhoLogoCliente());

			// A cancellation result is cast so that the printer overload specific to cancelled
			// documents is chosen at compile time.
			if (impressaoDFe instanceof ImpressaoCFeCancelamentoEmTexto)
				impressora.imprimir((ImpressaoCFeCancelamentoEmTexto) impressaoDFe);
			else
				impressora.imprimir(impressaoDFe);

			LOG.debug("Finalizada a impressao personalizada da nota: " + env.getChaveAcesso().getNoMask());

		} catch (FalhaNaComunicacaoException | XmlException e) {
			throw new ImpressaoException(e.getMessage(), e);

		} catch (IllegalStateException e) {
			if (env == null) {
				LOG.error("Impressão personalizada não suportada será descartada", e);
				return;
			}

			LOG.error("Impressão personalizada não suportada pela versão: " + env.getVersao() + " será descartada");
		}

	}

	@Override
	public void processar(final EEnvelopeEventoCancelamentoComImpressao env) throws ImpressaoException, BoletoComDadosInvalidosException {
		throw new NotImplementedException("Método deve ser apenas implementado para impressão com cancelamento via Spooler");
	}

	@Override
	public void imprimir(final String impressao) throws ImpressaoException {

		try {
			// Passing null makes getConfigImpressao fall back to the normal printer, so raw text
			// is never sent to the contingency printer.
			ImpressoraPersonalizada impressora = getImpressora(null);
			LOG.debug("Iniciando a impressao de texto personalizada, conteudo:");
			LOG.debug(impressao);
			impressora.imprimir(impressao, true, true);
			LOG.debug("Finalizada a impressao de texto personalizada.");
		} catch (FalhaNaComunicacaoException e) {
			throw new ImpressaoException(e.getMessage(), e);
		}

	}

	/**
	 * Package-private so it can be overridden within the package to supply a different printer
	 * instance.
	 */
	ImpressoraEpson newImpressoraEpson(ConfigImpressora configImpressao) {
		return new ImpressoraEpson(configImpressao.getTipoComunicacao(), configImpressao.getEnderecoComunicacao());
	}

	private ConfigImpressora getConfigImpressao(EEnvelopeImpressao env) {
		// The contingency printer is chosen only when an envelope is given and its emission type
		// is prior-print contingency, for example offline emission printed before authorization;
		// any other case, including null, uses the normal printer.
		return env != null && env.getTpEmis().isContingenciaImpressaoPrevia() ? config.getImpressoraContingencia() : config.getImpressoraNormal();
	}

	private ImpressoraPersonalizada getImpressora(EEnvelopeImpressao env)
			throws FalhaNaComunicacaoException {
		ImpressoraPersonalizada impressora;
		ConfigImpressora configImpressao = getConfigImpressao(env);
		if (MARCA_IMPRESSORA.EPSON.equals(configImpressao.getMarca())) {
			impressora = newImpressoraEpson(configImpressao);
		} else {
			throw new IllegalArgumentException("Impressora com a marca '" + configImpressao.getMarca()
					+ "' nao e suportada.");
		}
		return impressora;
	}
	@Override
	public void processar(EEnvelopeImpressaoComCartaCorrecao env, boolean imprimirNfe) throws ImpressaoException, BoletoComDadosInvalidosException {
		throw new NotImplementedException("Método deve ser implementado somente para impressao com CCe");
	}
}
