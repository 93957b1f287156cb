/*
 * Builds a semicolon-delimited text reply from a raw XML message. Values are pulled out by tag
 * name with plain substring searches rather than a parser. A status letter is derived from
 * `cStat`, and any validation exception message is inserted before the final field. The result is
 * returned as a single outgoing message that reuses the input's metadata.
 */
package br.com.zenmeren.me.retorno.uol;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.uol.ConversorEnvioNFeUOLDiveo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaCruaUOLDiveo implements GeradorRespostas {

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// The exact-class check excludes every subclass of `EMensagemCrua`, so typed envelopes are
		// left to other generators.
		if (env.getClass().equals(EMensagemCrua.class)) {
			return ConversorEnvioNFeUOLDiveo.getInstance(null).reconhece(env);
		}
		return false;

	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		ValidacaoException ex = env.getException();

		String xml = env.getConteudo();

		// `substringBetween` takes the first matching tag pair and yields null when it is absent;
		// the append steps below turn null into an empty field.
		String nNF = StringUtils.substringBetween(xml, "<nNF>", "</nNF>");
		String serie = StringUtils.substringBetween(xml, "<serie>", "</serie>");
		String cUF = StringUtils.substringBetween(xml, "<cUF>", "</cUF>");

		// The processing date, receipt number and print status are always written as empty fields.
		String dhProc = "";
		String cStat = StringUtils.substringBetween(xml, "<cStat>", "</cStat>");

		String modeloStr = StringUtils.substringBetween(xml, "<mod>", "</mod>");
		Integer modelo = null;
		// With no `<mod>` tag, `modelo` stays null when passed to `MODELO_ME.fromCodigo`.
		if (StringUtils.isNotEmpty(modeloStr)) {
			modelo = Integer.parseInt(modeloStr);
		}

		String statusNF = "";
		if (StringUtils.isNotBlank(cStat)) {
			// The status letter is `A` when the builder reports the code as a homologated
			// authorization, and `R` otherwise.
			boolean isAutorizada = MensagemBuilder.mensagem(Integer.valueOf(cStat), MODELO_ME.fromCodigo(modelo))
					.isAutorizacaoHomologada();
			if (isAutorizada) {
				statusNF = "A";
			} else {
				statusNF = "R";
			}
		} else {
			// When there is no `cStat`, the output carries the schema-failure rejection code and
			// `R`.
			cStat = MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj().getCodigoString();
			statusNF = "R";
		}

		String statusImp = "";

		String chave = StringUtils.substringBetween(xml, "<chNFe>", "</chNFe>");
		String nRecibo = "";
		String nProt = StringUtils.substringBetween(xml, "<nProt>", "</nProt>");
		String dhRet = StringUtils.substringBetween(xml, "<dhRecbto>", "</dhRecbto>");

		StringBuilder retorno = new StringBuilder();

		// Every field is followed by `;`. A message with `<nNF>123</nNF>` and no `<serie>` starts
		// `123;;`.
		retorno.append(StringUtils.isNotBlank(nNF) ? nNF : "").append(";");
		retorno.append(StringUtils.isNotBlank(serie) ? serie : "").append(";");
		retorno.append(StringUtils.isNotBlank(cUF) ? cUF : "").append(";");
		retorno.append(StringUtils.isNotBlank(dhProc) ? dhProc : "").append(";");
		retorno.append(StringUtils.isNotBlank(cStat) ? cStat : "").append(";");
		retorno.append(StringUtils.isNotBlank(statusNF) ? statusNF : "").append(";");
		retorno.append(StringUtils.isNotBlank(statusImp) ? statusImp : "").append(";");
		retorno.append(StringUtils.isNotBlank(chave) ? chave : "").append(";");
		retorno.append(StringUtils.isNotBlank(nRecibo) ? nRecibo : "").append(";");
		retorno.append(StringUtils.isNotBlank(nProt) ? nProt : "").append(";");
		// This optional field shifts `dhRet` one column to the right, so the line has 12 fields
		// instead of 11.
		if (ex != null) {
			retorno.append(ex.getMessage()).append(";");
		}
		retorno.append(StringUtils.isNotBlank(dhRet) ? dhRet : "").append(";");

		EMensagemCrua msg = new EMensagemCrua();
		// The same metadata object is renamed, so the input message's name changes too. The new
		// name is computed before `setNome` runs.
		msg.setMetaMensagem(env.getMetaMensagem());
		msg.getMetaMensagem().setNome(RetornoUtil.getNomeArquivoRetorno(env));
		msg.setConteudo(retorno.toString());
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);

		List<EMensagemCrua> list = new ArrayList<>();
		list.add(msg);
		return list;
	}

}
