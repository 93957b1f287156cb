/*
 * Answers a Datasul print message only when it was issued under DPEC (EPC) contingency, writing a
 * one-line, semicolon-separated text return next to the input file; every other emission type gets
 * an empty list.
 */
package br.com.zenmeren.me.retorno.ds;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ds.ConversorLoteDsAdapterAntigo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaImpDs implements GeradorRespostas {

	private static final Logger	LOG	= Logger.getLogger(GeradorRespostaImpDs.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The unchecked cast relies on reconhece having accepted only print envelopes.
		EEnvioImpressao imp = ((EEnvelopeEnvioImpressao) env).getEnvioImpressao();
		ChaveAcesso ch = imp.getChaveAcesso();

		if (imp.getTipoEmissao() != TIPO_EMISSAO.EPC) {
			LOG.debug("Mensagem de impressao DS nao eh DPEC e nao gerara resposta: " + ch);
			return new ArrayList<EMensagemCrua>();
		}

		Mensagem cStatDpecRecebidoSCE = MensagemBuilder.mensagemDpecRecebidoSCE();
		StringBuilder sb = new StringBuilder();
		// The fields are key, status code, description and DPEC registration number, with a
		// trailing separator; a null registration leaves that field empty, as in "K;C;D;;".
		sb.append(ch.getNoMask()).append(";").append(cStatDpecRecebidoSCE.getCodigoString()).append(";")
				.append(cStatDpecRecebidoSCE.getDescricao()).append(";")
				.append(imp.getNRegDpec() != null ? imp.getNRegDpec().toString() : "").append(";");
		// The file goes into the input's parent directory as retDpecDs-<key>.txt; when the name
		// has no parent directory, the result is the bare file name.
		String nomeRet = new File(new File(env.getMetaMensagem().getNome()).getParentFile(), String.format(
				"retDpecDs-%s.txt", ch.getNoMask())).getPath();

		return RetornoUtil.gerarListMensagemCrua(nomeRet, sb.toString());
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeEnvioImpressao && ConversorLoteDsAdapterAntigo.s_reconhece(env)) {
			return true;
		} else {
			return false;
		}
	}

}
