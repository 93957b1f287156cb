/*
 * Rebuilds a processed lot from only the messages whose SEFAZ return code is in a
 * subclass-supplied list, and queues it for reissue. The no-arg constructor creates the list and
 * then calls iniciarCstatsASeremReemitidos, so subclasses fill it from inside the superclass
 * constructor, before their own field initializers have run. gerarResposta calls recriarLote,
 * which detaches the filtered messages into a new ELoteNFe and passes each one to
 * tratarEspecificidadeDeMensagemEletronica. The envelope is then serialized and handed to the
 * queue, and an empty list is returned. loteTemCstatASerReemitido lets subclasses test a lot with
 * the same filter.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGeradorRespostaReemissao implements GeradorRespostas {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractGeradorRespostaReemissao.class);
	/**
	 * Filled by subclasses; contains compares with equals, so boxed Integer codes match by value.
	 */
	protected final List<Integer> cstatsQueDevemSerReemitidos;
	
	/**
	 * Stays null until a constructor supplies one or getEnfileirador creates it.
	 */
	private Enfileirador enfileirador;
	private static final String FILA_REEMISSAO = "oobj_reemissao_nfce_MTP";

	public AbstractGeradorRespostaReemissao() {
		cstatsQueDevemSerReemitidos = new ArrayList<>();
		iniciarCstatsASeremReemitidos();
	}
	
	public AbstractGeradorRespostaReemissao(Enfileirador enfileiradorInsistente) {
		// this() runs first so the code list exists; a null argument keeps lazy creation.
		this();
		if (Objects.nonNull(enfileiradorInsistente)) {
			this.enfileirador = enfileiradorInsistente;
		}
	}
	
	/**
	 * Runs during superclass construction, so an implementation must not rely on subclass fields
	 * being initialized yet.
	 */
	public abstract void iniciarCstatsASeremReemitidos();

	protected boolean loteTemCstatASerReemitido(ELotePojo lotePojo){
		return !getMensagemASerReemitidas(lotePojo).isEmpty();
	}

	private List<ELoteMensagemEletronicaPojo> getMensagemASerReemitidas(ELotePojo lotePojo){
		List<ELoteMensagemEletronicaPojo> rejeitadas = new ArrayList<>();
		for (ELoteMensagemEletronicaPojo lme : lotePojo.getListLoteMensagemEletronica()) {
			// Messages without a return code are never reissued; for example, codes null, 204 and
			// 539 with the list holding 539 yield one message.
			if(lme.getCodigoRetornoProcessamentoSefaz() == null) continue;
			Integer codigoCStat = lme.getCodigoRetornoProcessamentoSefaz();
			if(cstatEstaNaListaParaReemissao(codigoCStat)){
				rejeitadas.add(lme);
			}
		}
		return rejeitadas;
	}

	private boolean cstatEstaNaListaParaReemissao(Integer codigoCStat) {
		return cstatsQueDevemSerReemitidos.contains(codigoCStat);
	}
	
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The cast requires env to be an EEnvelopeLote.
		EEnvelopeLote envelopeLote = recriarLote((EEnvelopeLote) env);
		LOG.info("Enfilerando mensagem {} para a fila local {}", env.getIdentificacao(), FILA_REEMISSAO);
		enfileirar(envelopeLote);
		// No direct responses are produced; the outcome is only the queued lot.
		return new ArrayList<>();
	}

	private EEnvelopeLote recriarLote(EEnvelopeLote envelopeLoteAntigo) {
		List<ELoteMensagemEletronicaPojo> mensagens = getMensagemASerReemitidas(envelopeLoteAntigo.getLote());
		// The new lot keeps the old modelo and ERP lot id but holds only the filtered messages.
		ELotePojo loteNovo = new ELoteNFe(envelopeLoteAntigo.getLote().getModelo());

		loteNovo.montar();
		loteNovo.setIdLoteERP(envelopeLoteAntigo.getLote().getIdLoteERP());
		loteNovo.setListLoteMensagemEletronica(mensagens);
		
		for(ELoteMensagemEletronicaPojo mensagem : mensagens){
			EMensagemEletronicaPojo mensagemEletronica = mensagem.getMensagemEletronica();
			LOG.debug("Iniciando reemissão da nota: {}", mensagemEletronica.getChaveAcessoString());
			// Clearing ids and pointing each message at loteNovo detaches it from the old lot
			// before the subclass hook adjusts it.
			mensagem.setId(null);
			mensagem.setLote(loteNovo);
			
			mensagemEletronica.setId(null);
			mensagemEletronica.ligarAoXml(true);
			tratarEspecificidadeDeMensagemEletronica(mensagemEletronica);
		}
		
		EEnvelopeLote envelopeLoteNovo = new EEnvelopeLote();
		// Marked as incoming and peripheral, carrying the old meta-message.
		envelopeLoteNovo.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
		envelopeLoteNovo.setPeriferico(true);
		envelopeLoteNovo.setLote(loteNovo);
		envelopeLoteNovo.setMetaMensagem(envelopeLoteAntigo.getMetaMensagem());
		envelopeLoteNovo.getLote().getPrimeiraME().getMeXml();
		envelopeLoteNovo.getLote().getPrimeiraME().getXmlVigente();
		
		return envelopeLoteNovo;
	}
	
	protected abstract void tratarEspecificidadeDeMensagemEletronica(EMensagemEletronicaPojo mensagemEletronica);
	
	private void enfileirar(EEnvelopeLote env){
		try {
			String envBinded = EnvelopeLoteXmlBind.bind(env, true);
			getEnfileirador().enfileirar(envBinded);
		} catch (EnfileiramentoException e) {
			LOG.error("Erro ao enfileirar para a fila local {}, descartarei a mensagem {}: {}", new Object[]{FILA_REEMISSAO, env.getIdentificacao(), e.getMessage()});
		} catch (BindingException e) {
			LOG.error("Erro ao fazer bind da mensagem {}", env.getIdentificacao());
		}
	}
	
	protected Enfileirador getEnfileirador() {
		// Created on first use with the fixed reissue queue name.
		if(Objects.isNull(enfileirador)){
			enfileirador = new EnfileiradorInsistente(FILA_REEMISSAO);
		}
		return enfileirador;
	}
}
