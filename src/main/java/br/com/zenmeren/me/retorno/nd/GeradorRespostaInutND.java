/*
 * Builds the semicolon-separated text reply for an inutilization request and returns it as a
 * one-item list of raw messages, named after the incoming file. The public gerarResposta on a raw
 * message sends parsed envelopes to the entity-based builder and anything else to
 * gerarRespostaCrua, which re-reads the fields from the original text. Both paths take the status
 * from the request when one is set and otherwise report the homologated inutilization message.
 * Both emit the same field layout through RespostaNDUtil, and recognition is left to
 * ConversorInutNDAntigo.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.nd.ConversorInutNDAntigo;
import br.com.zenmeren.me.recepcao.nd.NomeArquivoND;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.wrapper.WrapperTxtNddInutilizacaoNfe400;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Verifica e gera a confirmação (txt da legada) da inutilização
 */
public class GeradorRespostaInutND implements GeradorRespostas {

	private static Logger log = Logger.getLogger(GeradorRespostaInutND.class);

	public List<EMensagemCrua> gerarResposta(EEnvelopeInutilizacao env) {

		EInutilizacao einut = env.getEInut();

		NomeArquivoND nome = new NomeArquivoND(env.getMetaMensagem().getNome());

		Mensagem mensagem;
		// A status already stored on the entity wins, so rejections set earlier are echoed back
		// instead of the default homologation.
		if (einut.getCStat() != null) {
			mensagem = einut.getCStat();
		} else {
			mensagem = MensagemBuilder.mensagemInutilizacaoHomologada();
		}

		String cStat = mensagem.getCodigoString();
		String motivo = mensagem.getDescricao();
		// The access key comes from the incoming file name, not from the entity, and its unmasked
		// form becomes the reply ID.
		ChaveAcesso chave = nome.getChaveAcesso();

		log.debug("Chave: " + chave);

		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>(1);

		String id = chave.getNoMask();
		String tpAmb = einut.getTpAmb().getValueString();
		// The version is right-padded with spaces to 20 characters, so a 5-character version gets
		// 15 trailing spaces.
		String verProc = StringUtils.rightPad(einut.getVersaoAplicativoSefaz(), 20);
		String uf = einut.getUf().getCodIbgeString();
		// Missing optional values become empty strings, so every field and its separator is still
		// written and the column positions stay fixed.
		String ano = einut.getAnoString() != null ? einut.getAnoString() : "";
		String cnpj = einut.getCnpjEmitString() != null ? einut.getCnpjEmitString() : "";
		String mod = einut.getModString() != null ? einut.getModString() : "";
		String serie = einut.getSerie() != null ? einut.getSerie().toString() : "";
		// Range numbers are left-padded with zeros to 9 digits, so 123 becomes "000000123".
		String nNFIni = einut.getNIni() != null ? StringUtils.leftPad(einut.getNIni().toString(), 9, "0") : "";
		String nNFFim = einut.getNFim() != null ? StringUtils.leftPad(einut.getNFim().toString(), 9, "0") : "";
		// The reception date is formatted for the entity's UF and left empty when no date was
		// recorded.
		String dhRecbto = einut.getDhRecebimento() != null ? Data
				.formatarDataXmlRetorno(einut.getDhRecebimento() != null ? einut.getDhRecebimento() : new Date(),
						einut.getUf())
				: "";

		String nProt = einut.getNProt() != null ? einut.getNProt().toString() : "";

		// Fourteen fields are written in a fixed order from the "ID" key to the protocol, and each
		// one, the last included, ends with ';'.
		String retorno = "ID" + id + ";" + tpAmb + ";" + verProc + ";" + cStat + ";" + motivo + ";" + uf + ";" + ano
				+ ";" + cnpj + ";" + mod + ";" + serie + ";" + nNFIni + ";" + nNFFim + ";" + dhRecbto + ";" + nProt
				+ ";";

		// The reply reuses the incoming file name and is stamped with the current time.
		lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), retorno, new Date()));

		return lista;
	}

	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

		// Only envelopes carrying a parsed inutilization use the entity fields; other raw messages
		// fall back to parsing the original text.
		if (env instanceof EEnvelopeInutilizacao) {
			return gerarResposta((EEnvelopeInutilizacao) env);
		} else {
			return gerarRespostaCrua(env);
		}

	}

	// Monta a resposta a partir do txt original, sem envelope de inutilização
	private List<EMensagemCrua> gerarRespostaCrua(EMensagemCrua env) {

		NomeArquivoND nome = new NomeArquivoND(env.getMetaMensagem().getNome());

		Mensagem mensagem;
		// The status comes from the exception attached to the raw message, with the homologated
		// message as the default.
		if (env.getException().getMensagem() != null) {
			mensagem = env.getException().getMensagem();
		} else {
			mensagem = MensagemBuilder.mensagemInutilizacaoHomologada();
		}

		String cStat = mensagem.getCodigoString();
		String motivo = mensagem.getDescricao();
		ChaveAcesso chave = nome.getChaveAcesso();

		log.debug("Chave: " + chave);

		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>(1);

		// Values are copied as read from the text, without the padding used in the entity path;
		// version and protocol stay empty and the date is the current time with timezone.
		WrapperTxtNddInutilizacaoNfe400 txtNdd = new WrapperTxtNddInutilizacaoNfe400(env.getConteudo());
		String id = txtNdd.getId();
		String tpAmb = txtNdd.getTpAmb();
		String verProc = "";
		String uf = txtNdd.getUf();
		String ano = txtNdd.getAno();
		String cnpj = txtNdd.getCnpj();
		String mod = txtNdd.getModelo();
		String serie = txtNdd.getSerie();
		String nNFIni = txtNdd.getNumIni();
		String nNFFim = txtNdd.getNumFim();

		String dhRecbto = Data.formatarDataXmlRetornoWithTimezone(new Date());

		String nProt = "";

		String retorno = "ID" + id + ";" + tpAmb + ";" + verProc + ";" + cStat + ";" + motivo + ";" + uf + ";" + ano
				+ ";" + cnpj + ";" + mod + ";" + serie + ";" + nNFIni + ";" + nNFFim + ";" + dhRecbto + ";" + nProt
				+ ";";

		lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), retorno, new Date()));

		return lista;
	}

	public boolean reconhece(EMensagemCrua env) {
		return ConversorInutNDAntigo.s_reconhece(env);

	}

}
