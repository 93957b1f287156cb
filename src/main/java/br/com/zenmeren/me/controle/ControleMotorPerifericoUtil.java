/*
 * Builds an incoming raw message for a file received from a peripheral. The content is cut at a
 * legacy EOF character. The metadata is filled with the file name, unit and output-folder
 * delivery, plus three flags read from the default MTPConfig instance, each defaulting to false
 * when not set.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.util.ConstantesME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

public class ControleMotorPerifericoUtil {

	/**
	 * Character code 26 (Ctrl-Z), which older systems append as an end-of-file marker.
	 */
	private static final int EOF_SISTEMAS_ANTIGOS = 26;

	public static EMensagemCrua makeMensagemCrua(String nomeArquivo, String conteudo, UCpfCnpj unidade) {
		conteudo = compatibilizarConteudoParaSistemasAntigos(conteudo);
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(conteudo);
		msg.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(nomeArquivo);
		meta.setTipoEntrega(ConstantesME.ENTREGA.PASTA_SAIDA);
		meta.setUnidade(unidade);
		meta.setEntregarLoteEImpressaoJuntos(MTPConfig.getInstancePadrao().getBoolean(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO,false));
		meta.setContingenciaAutomaticaAtiva(MTPConfig.getInstancePadrao().getBoolean(MTPConfig.MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE,false));
		meta.setImprimirDanfceCancelada(MTPConfig.getInstancePadrao().getBoolean(MTPConfig.MTP_KEYS.IMPRESSAO_DANFCE_CANCELADA, false));
		msg.setMetaMensagem(meta);
		msg.setPeriferico(true);
		return msg;
	}

	private static String compatibilizarConteudoParaSistemasAntigos(String conteudo) {
		// Descarta o conteudo a partir do caractere EOF enviado por sistemas antigos.
		int i = conteudo.indexOf(EOF_SISTEMAS_ANTIGOS);
		// Only a marker after the first character is cut, for example "ABC" followed by char 26
		// becomes "ABC". A marker at index 0 or no marker at all leaves the content unchanged.
		if (i > 0) {
			conteudo = conteudo.substring(0, i);
		}
		return conteudo;
	}

}
