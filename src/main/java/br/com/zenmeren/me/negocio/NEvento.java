package br.com.zenmeren.me.negocio;

import br.com.zenmeren.me.entidade.EEvento;
import br.com.zenmeren.me.entidade.EEventoMeRecebida;
import br.com.zenmeren.me.entidade.consulta.MANIFESTO_DESTINATARIO;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.recebe.entidade.EMeRecebida;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Eventos do sistema (tabela evento): o registro do que aconteceu com um documento, com o usuario
 * e a hora.
 */
public class NEvento extends ObjetoNegocio<EEvento> {

	private static final Logger LOG = Logger.getLogger(NEvento.class);
	private static final long serialVersionUID = -1519436071235437395L;

	/**
	 * Grava o evento de um documento recebido (ex.: o registro da manifestacao do destinatario).
	 */
	public EEventoMeRecebida gerarEventoMeRecebida(EEvento.NomeEvento nomeEvento, EMeRecebida mensagemRecebida,
			EUsuario usuario, Boolean automatico, MANIFESTO_DESTINATARIO manifestoDestinatario) {
		// The cast relies on newInstance returning an EEventoMeRecebida for EVENTO_RECEBE. Any
		// other type fails here with ClassCastException.
		EEventoMeRecebida evento = (EEventoMeRecebida) EEvento.newInstance(EEvento.TipoEvento.EVENTO_RECEBE);
		evento.setNome(nomeEvento.getValue());
		evento.setDataHora(new Date());
		evento.setUsuario(usuario);
		evento.setMensagemRecebida(mensagemRecebida);
		evento.setAutomatico(automatico);
		evento.setManifestoDestinatario(manifestoDestinatario);
		getDaoService().incluir(evento);
		// mensagemRecebida must be non-null, because it is dereferenced here after the event is
		// already written.
		LOG.debug("Evento " + nomeEvento + " gravado para o documento recebido " + mensagemRecebida.getId());
		return evento;
	}
}
