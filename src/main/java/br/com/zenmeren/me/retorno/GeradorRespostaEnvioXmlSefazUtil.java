/*
 * Static helpers for building replies to submissions sent to SEFAZ. They wrap a return XML
 * document into an outgoing raw message, pick a batch's status message by falling back through its
 * possible returns, derive the receiving state's code through a caller-supplied parser, and reject
 * a batch item with no processing return. The helpers share no state apart from the logger.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.exception.RetornoProcessamentoSefazVazioException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;

public class GeradorRespostaEnvioXmlSefazUtil {
	
	private static final Logger LOG = Logger.getLogger(GeradorRespostaEnvioXmlSefazUtil.class);
	
	private GeradorRespostaEnvioXmlSefazUtil() {
	}
	
	public static List<EMensagemCrua> buildMensagemCruaList(List<? extends ELoteMensagemEletronicaPojo> lmes, EMensagemCrua env, XmlObject retDoc) {
		
		// The result always holds one message, whose content is the XML text of retDoc and whose
		// name is the return-file name derived from env; lmes only sets the list's initial
		// capacity.
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>(lmes.size());
		
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(RetornoUtil.getNomeArquivoRetorno(env));
		
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(XmlBeanUtil.xmlText(retDoc));
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);
		msg.setMetaMensagem(meta);
		
		msgs.add(msg);
		
		return msgs;
	}
	
	public static Mensagem getCstat(ELotePojo lote) {
		
		// The batch-processing return comes first, then the receipt return; when both are null the
		// uncatalogued-error rejection is used, as the log message states.
		Mensagem retorno = lote.getRetornoProcLote();
		
		if (retorno == null){
			retorno = lote.getRetornoRecebimento();
		}
		
		if (retorno == null) {
			
			LOG.error("Erro inesperado: nao consegui determinar o retorno do processamento de lote da SEFAZ, e ser\u00e1 "
					+ "assumido valor '999': " + lote.getIdentificacao());
			
			retorno = MensagemBuilder.mensagemRejeicaoErroNaoCatalogado();
		}
		
		return retorno;
	}
	
	public static <T> T getCUF(Function<String, T> parseNumeroDeUF, ELotePojo lote) {
		// The parser receives the IBGE code string of the receiving state, so the caller chooses
		// the result type, for example Integer::valueOf for a number.
		return parseNumeroDeUF.apply(lote.getUfReceptora().getCodIbgeString());
	}
	
	public static void validarRetornoProcessamentoSefaz(ELoteMensagemEletronicaPojo lme) {
		
		// Unchecked exception carrying the access key, so a missing SEFAZ return stops processing
		// of this item.
		if (lme.getRetornoProcessamentoSefaz() == null) {
			throw new RetornoProcessamentoSefazVazioException(
					"Erro inesperado: lme sem retorno de processamento da SEFAZ: " 
							+ lme.getMensagemEletronica().getChaveAcessoString());
		}
	}
}
