package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Envio Registro de Venda Txt Sovos.
 * 
 * A mensagem vem delimitada por @**@ e *@@*; apos remover esses marcadores,
 * os campos sao separados por tabulacao, na ordem:
 * 
 * identificador, modo de treinamento, CNPJ, PDV, documento (DFe) e sessao.
 * 
 * O documento tem seus grupos separados em linhas e campos delimitados por ";" ou "|".
 */
public class EnvioRegistroVendaTxtSovos {

	private final Integer identificador;

	private final Integer modoTreinamento;

	private final String cnpj;

	private final String pdv;

	private final String documento;

	private final String sessao;

	private final LeitorTextoDelimitado leitorTextoDelimitado;

	public EnvioRegistroVendaTxtSovos(String envioVenda) throws FalhaArquivoException {
		try {
			// @**@ qualquercoisa *@@*
			final String mensagem = envioVenda.replace("@**@", "").replace("*@@*", "");
			// splitPreserveAllTokens keeps empty fields, so a blank field between two tabs does
			// not shift the positions after it.
			final String[] splited = StringUtils.splitPreserveAllTokens(mensagem, "\t");
			// Apesar de virado como string no layout, aparentemente esses dois primeiros
			// sao inteiros.
			identificador = NumberUtils.toInt(splited[0]);
			modoTreinamento = NumberUtils.toInt(splited[1]);
			cnpj = splited[2];
			pdv = splited[3];
			// Each group in the document starts on its own line before the reader parses it with
			// ";" or "|".
			documento = GRUPOS_TXTSOVOS.ajustarDocumento(splited[4]);
			// Mantem apenas digitos e pontos da sessao.
			sessao = splited[5].replaceAll("[^\\d.]", "");
			leitorTextoDelimitado = new LeitorTextoDelimitado(documento, "[;\\|]");
		} catch (final Exception e) {
			// Any failure, such as fewer than six fields or null input, is reported as
			// FalhaArquivoException with the raw content.
			throw new FalhaArquivoException(String.format("Arquivo com conteudo invalido: [%s] motivo: %s", envioVenda, e));
		}
	}

	public Integer getIdentificador() {
		return identificador;
	}

	public Integer getModoTreinamento() {
		return modoTreinamento;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getPdv() {
		return pdv;
	}

	public String getDocumento() {
		return documento;
	}

	public String getSessao() {
		return sessao;
	}

	public LeitorTextoDelimitado getLeitorTextoDelimitado() {
		return leitorTextoDelimitado;
	}

}
