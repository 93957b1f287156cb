/*
 * Prints an NF-e and its correction letter (DACCE) through the spooler. processar first builds a
 * JasperPrint according to which documents are requested, then saves it as PDF under the access
 * key. It then takes printing options from a DTO chosen by emission type and lets the envelope
 * override the printer and copies. Finally it prints, optionally under the inherited per-printer
 * lock, pausing consumption on failure. The DACCE report comes from a GeradorDacceNfe built once
 * from the service configuration.
 */
package br.com.zenmeren.me.impressao.servicos;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.impressao.BoletoComDadosInvalidosException;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.GeradorDacceNfe;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;

import gov.sefaz.util.Impressora;

import java.io.FileNotFoundException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicoImpressaoSpoolerCCe extends ServicoImpressaoSpooler {

	private static final Logger LOG = LoggerFactory.getLogger(ServicoImpressaoSpoolerCCe.class);
	private final GeradorDacceNfe geradorDacceNfe;

	public ServicoImpressaoSpoolerCCe(ConfigImpressao config, boolean isJPAIniciado, boolean isMotorImpressao) {
		super(config, isJPAIniciado, isMotorImpressao);
		geradorDacceNfe = new GeradorDacceNfe(config);
	}

	@Override
	public void processar(EEnvelopeImpressaoComCartaCorrecao env, boolean imprimirNfe) throws ImpressaoException, BoletoComDadosInvalidosException {
		EEnvelopeImpressaoCartaCorrecao envelopeImpressaoCartaCorrecao = env.getEnvelopeImpressaoCartaCorrecao();
		// Com carta de correção
		JasperPrint jasperPrint = null;
		JasperPrint jasperPrintDacce = null;

		// Four cases. With both documents, only the first DACCE page is appended to the main
		// document's report. With only the NF-e, its report is used alone. With only the
		// correction letter, the DACCE is generated alone. With neither, the method returns
		// without saving or printing.
		if (imprimirNfe && env.possuiEnvelopeCce()) {
			jasperPrint = gerarJasperPrintDocumentoPrincipal(env.getEnvelopeImpressao());
			jasperPrintDacce = gerarJasperPrintDacce(envelopeImpressaoCartaCorrecao);
			jasperPrint.addPage(jasperPrintDacce.getPages().get(0));
		} else if (imprimirNfe) {
			jasperPrint = gerarJasperPrintDocumentoPrincipal(env.getEnvelopeImpressao());
		} else if (env.possuiEnvelopeCce()){
			// Only the correction letter was sent, so a minimal main envelope is created; the
			// print calls below read printer, key and reprint flag from
			// env.getEnvelopeImpressao().
			popularEnvelopeImpressao(env);
			jasperPrint = gerarJasperPrintDacce(envelopeImpressaoCartaCorrecao);
		} else
			return;

		salvarPdfDoDadfe(jasperPrint, env.getChaveAcesso());
		TIPO_EMISSAO tpEmis = env.getTipoEmissao();
		ServicoImpressaoSpoolerAuxiliarDto dto = getDto(tpEmis);

		// The envelope's printer name overrides the DTO only when the spooler resolves it to a
		// real printer. In that case associated documents go to the same printer and the tray is
		// cleared so the printer default applies.
		if (StringUtils.isNotBlank(env.getImpressora()) && Impressora.getImpressora(env.getImpressora()) != null) {
			dto.setImpressora(Impressora.getImpressora(env.getImpressora()));
			dto.setImpDocsAssociados(dto.getImpressora());
			dto.setBandeja(null);
		}

		// The envelope's copy count replaces the DTO default only when the correction envelope
		// itself carries a non-null copy count.
		if (envelopeImpressaoCartaCorrecao != null && envelopeImpressaoCartaCorrecao.getCopias() != null)
			dto.setCopias(env.getCopias());

		// When the print service is not initialized the PDF has already been saved but nothing is
		// printed.
		if (config.isServicoImpressaoInicializado()) {
			if (imprimirNfe) {
				// Printing with the NF-e uses the overload that also receives the printer for
				// associated documents; printing the correction letter alone uses the local
				// overload below.
				imprimirJasperPrint(env.getEnvelopeImpressao(), jasperPrint, dto.getCopias(), dto.getImpressora(), dto.getImpDocsAssociados(), dto.getBandeja(), dto.getTimeout());
			}else {
				imprimirJasperPrint(env.getEnvelopeImpressao(),jasperPrint, dto.getCopias(), dto.getImpressora(),dto.getBandeja(), dto.getTimeout());
			}
		}
	}

	private void popularEnvelopeImpressao(EEnvelopeImpressaoComCartaCorrecao env) {
		EEnvelopeImpressao envelopeImpressao = new EEnvelopeImpressao();
		envelopeImpressao.setImpressora(env.getImpressora());
		envelopeImpressao.setChaveAcesso(env.getChaveAcesso());
		envelopeImpressao.setReimpressao(false);
		env.setEnvelopeImpressao(envelopeImpressao);
	}

	/**
	 * Wraps report and missing-file errors from the generator as ImpressaoException, keeping the
	 * cause.
	 */
	private JasperPrint gerarJasperPrintDacce(EEnvelopeImpressaoCartaCorrecao env)
			throws ImpressaoException {
		JasperPrint dacceJasper = null;
		try {
			LOG.debug("Gerando DACCE da ME {} - inicio", env.getChaveAcesso());

			dacceJasper = geradorDacceNfe.gerarDacceNfe(env);

			LOG.debug("Gerando DACCE da ME {} e sua Carta de Correcao - fim", env.getChaveAcesso());
			return dacceJasper;

		} catch (JRException | FileNotFoundException e) {
			throw new ImpressaoException("Erro ao gerar o DAME: " + e.getMessage(), e);
		}
	}

	private void imprimirJasperPrint(EEnvelopeImpressao env, JasperPrint jp, int copias, Impressora impressora,
			String bandeja, long timeout) throws ImpressaoException {
		try {
			if (fazerLockPorImpressora) {
				String nomeImpressora = impressora != null ? impressora.getNome() : null;
				imprimirDocumentoFazendoLockPorImpressora(env, jp, copias, impressora, bandeja, nomeImpressora, timeout);
			} else {
				imprimirDocumentoPrincipal(env, jp, copias, impressora, bandeja, timeout);
			}
		} catch (ImpressaoException e) {
			// After a failed print, further consumption is paused according to the timeout before
			// the same exception is rethrown to the caller.
			solicitarPausaEntreConsumoEmCasoDeFalha(timeout);
			throw e;
		}
	}

	/**
	 * Imprime o documento principal dentro de um bloco sincronizado, aguardando
	 * ate que nenhuma outra impressao esteja em andamento
	 */
	protected void imprimirDocumentoFazendoLockPorImpressora(EEnvelopeImpressao env, JasperPrint jp, int copias, Impressora impressora,
			String bandeja, String nomeImpressora, long timeout) throws ImpressaoException {
		// Every caller that shares this lock object prints one at a time, so pages from concurrent
		// jobs are not interleaved on the printer.
		synchronized (lockImpressora) {
			LOG.debug("Impressao sincronizada de documento principal + docs adicionais na impressora {} - inicio",
					nomeImpressora);
			imprimirDocumentoPrincipal(env, jp, copias, impressora, bandeja, timeout);
		}
	}
}
