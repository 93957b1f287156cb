/*
 * Answers print-request envelopes with a one-line, semicolon-separated reply, but only for
 * contingency issuance. gerarResposta returns an empty list when the emission type is
 * SEFAZ_NORMAL. Otherwise it writes the unmasked key followed by a fixed status and label, dated
 * with the print request time. reconhece requires both the envelope type and a file-name match.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.retorno.GeradorRespostas;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaImpND implements GeradorRespostas {

	/**
	 * Published through getPadraoEntrada; reconhece does not use it and matches its own pattern
	 * instead.
	 */
	public static final String PADRAO_MSG_IMP_ND = "([a-z]{0,2}[\\\\\\/])*[0-9]{44}_[0-9]{8}_[0-9]{6}_imp\\.txt";
	
	private static final Logger LOG = Logger.getLogger(GeradorRespostaImpND.class);
	private static final ReconhecedorPadraoEntrada RECONHECEDOR = new ReconhecedorPadraoEntrada("([a-zA-Z0-9 \\-_]*[\\\\\\/])*" +
			"(lotend-[0-9]{1,15}|([0-9]{9}_)?[0-9]{20}55[0-9]{22}_[0-9]{8}_[0-9]{6}_env(i)?)\\.txt");
	
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		EEnvioImpressao imp = ((EEnvelopeEnvioImpressao) env).getEnvioImpressao();
		ChaveAcesso chaveAcesso = imp.getChaveAcesso();
		if (imp.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
			LOG.debug("Mensagem de impressao ND nao eh de contingencia e nao gerara resposta: " + chaveAcesso);
			// Returns an empty list rather than null, so callers can iterate without a check.
			return new ArrayList<EMensagemCrua>();
		}
		
		StringBuilder sb = new StringBuilder(255);
		// Reply has three fields: unmasked key, status 1 and the label Impresso.
		sb.append(chaveAcesso.getNoMask()).append(";1;Impresso");
		
		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>(1);
		// Dated with the print request time rather than the current time.
		lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), sb.toString(), imp.getDhEnvioImpressao()));
		
		return lista;
	}
	
	public boolean reconhece(EMensagemCrua env) {
		// The type check guards the cast in gerarResposta, and the name pattern must also match.
		if (env instanceof EEnvelopeEnvioImpressao) {
			if (RECONHECEDOR.reconhece(env)) {
				return true;
			}
		}
		return false;
	}
	
	public static String getPadraoEntrada() {
		return PADRAO_MSG_IMP_ND;
	}
	
}
