package br.com.zenmeren.impressao.impressora;

import br.com.zenmeren.GerarDameTexto;
import br.com.zenmeren.impressao.exception.FalhaNaComunicacaoException;
import br.com.zenmeren.impressao.model.ImpressaoCFeCancelamentoEmTexto;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;

import org.apache.commons.lang3.StringUtils;

/**
 * Impressora termica que imprime o documento auxiliar em texto. O documento e juntado num unico texto com
 * as marcas de GerarDameTexto e mais as de logo e codigo de barras, que cada impressora traduz.
 */
public abstract class ImpressoraPersonalizada {

	/**
	 * Markers that montarTexto writes around the logo path and the barcode content. Each printer's
	 * imprimir looks for these exact strings, so changing them means changing every printer too.
	 */
	public static final String TAG_LOGO_INICIO = "<logo>";
	public static final String TAG_LOGO_FIM = "</logo>";
	public static final String TAG_BARRAS_INICIO = "<barras>";
	public static final String TAG_BARRAS_FIM = "</barras>";

	/**
	 * Imprime o texto.
	 *
	 * @param texto texto a imprimir
	 * @param interpretarMarcas traduz as marcas de estilo, QR Code, codigo de barras e logo; sem isso o texto
	 *            sai como esta
	 * @param cortarPapel corta o papel ao final
	 */
	public abstract void imprimir(String texto, boolean interpretarMarcas, boolean cortarPapel)
			throws FalhaNaComunicacaoException;

	/**
	 * Both overloads always interpret the markers and cut the paper.
	 */
	public void imprimir(ImpressaoDFeEmTexto impressao) throws FalhaNaComunicacaoException {
		imprimir(montarTexto(impressao), true, true);
	}

	/**
	 * Overloads are chosen by the static type. Either one ends in montarTexto, which checks the
	 * runtime type, so a cancellation prints its extra part through either overload.
	 */
	public void imprimir(ImpressaoCFeCancelamentoEmTexto impressao) throws FalhaNaComunicacaoException {
		imprimir(montarTexto(impressao), true, true);
	}

	/**
	 * O documento inteiro em texto com marcas, na ordem de impressao; um cancelamento de CF-e leva ao final
	 * os dados, o codigo de barras e o QR Code do cancelamento.
	 */
	public static String montarTexto(ImpressaoDFeEmTexto impressao) {
		StringBuilder sb = new StringBuilder();
		// A blank path adds nothing, so no empty logo marker reaches the printer.
		if (StringUtils.isNotBlank(impressao.getCaminhoLogoInicial())) {
			sb.append(TAG_LOGO_INICIO).append(impressao.getCaminhoLogoInicial()).append(TAG_LOGO_FIM);
		}
		// defaultString turns a null part into "", so a missing part prints nothing instead of the
		// text "null". A blank but non-null part is still appended.
		sb.append(StringUtils.defaultString(impressao.getCabecalho()));
		sb.append(StringUtils.defaultString(impressao.getProdutos()));
		sb.append(StringUtils.defaultString(impressao.getTotalizadoresEEmissao()));
		// The barcode needs both the flag and a non-blank key. A blank key yields "" even when the
		// flag is true.
		if (impressao.isGerarCodigoDeBarrasDaChaveDeAcesso()) {
			sb.append(codigoDeBarras(impressao.getChaveAcesso()));
		}
		// There is no flag for the QR Code: it is printed whenever its content is not blank. The
		// reduced QR data follows it as plain text either way.
		sb.append(qrCode(impressao.getConteudoQrCode()));
		sb.append(StringUtils.defaultString(impressao.getDadosQrCodeReduzido()));
		sb.append(StringUtils.defaultString(impressao.getFinalizacao()));
		// The cancellation part always comes after finalizacao, in this order: text, line break,
		// barcode, QR Code.
		if (impressao instanceof ImpressaoCFeCancelamentoEmTexto) {
			ImpressaoCFeCancelamentoEmTexto cancelamento = (ImpressaoCFeCancelamentoEmTexto) impressao;
			sb.append(StringUtils.defaultString(cancelamento.getConteudoCancelamento()));
			sb.append(GerarDameTexto.QUEBRA_DE_LINHA);
			sb.append(codigoDeBarras(cancelamento.getChaveAcessoCancelamento()));
			sb.append(qrCode(cancelamento.getConteudoQrCodeCancelamento()));
		}
		return sb.toString();
	}

	private static String codigoDeBarras(String chave) {
		return StringUtils.isBlank(chave) ? "" : TAG_BARRAS_INICIO + chave + TAG_BARRAS_FIM;
	}

	private static String qrCode(String conteudo) {
		return StringUtils.isBlank(conteudo) ? ""
				: GerarDameTexto.TAG_QRCODE_INICIO + conteudo + GerarDameTexto.TAG_QRCODE_FIM;
	}
}
