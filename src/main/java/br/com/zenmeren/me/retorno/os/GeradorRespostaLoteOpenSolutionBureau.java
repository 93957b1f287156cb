/*
 * Handles lot envelopes named like the numbered n-files and answers each authorization with the
 * NF-e processed document, built offline and serialized as XML.
 */
package br.com.zenmeren.me.retorno.os;

import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.NfeProcDocument;

import org.apache.xmlbeans.XmlException;

public class GeradorRespostaLoteOpenSolutionBureau extends GeradorRespostaLoteOpenSolution {

	@Override
	protected EMensagemCrua gerarMsgAutorizacao(EMensagemCrua env, ENFe eme) {
		NfeProcDocument proc;
		try {
			// A conversion failure is not rethrown. It becomes an .err reply carrying the
			// exception text, while a successful conversion gives an .xml reply.
			proc = NLoteME.converterProcOffline(eme);
		}catch (XmlException e) {
			return montarMsg(env, "Ocorreu um erro: " + e.getMessage(), ".err");
		}
		return montarMsg(env, XmlBeanUtil.xmlText(proc), ".xml");
	}
	
	@Override
	public boolean reconhece(EMensagemCrua env) {
		String nome = env.getMetaMensagem().getNome().toLowerCase();
		
		boolean matches = nome.matches(
				"([a-zA-Z0-9 \\-_]*[\\\\\\/])*n[0-9]{1,15}(-[0-9]{1,3})?.txt");
		
		return (env instanceof EEnvelopeLote) && matches;
	}
	
}
