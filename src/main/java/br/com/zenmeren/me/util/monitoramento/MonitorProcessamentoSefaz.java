package br.com.zenmeren.me.util.monitoramento;

import br.com.zenmeren.dfe.facade.MEFacade;
import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.ErroNaoCatalogadoException;
import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.FalhaTransmissaoException;
import oobj.nfe.negocio.envionfe.LoteRejeitadoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;
import oobj.nfe.negocio.envionfe.TimeoutProcessamentoLoteException;

import org.apache.log4j.Logger;

/**
 * Realiza verificacoes nas condicoes de processamento do ambiente da SEFAZ
 *
 */
public class MonitorProcessamentoSefaz {

	public static enum STATUS_SEFAZ {
		OK_AVANCADO,	// esta respondendo corretamente e o teste integrado foi concluido com lote sendo tratado
		OK_SIMPLES,		// retorno de servico disponivel, sem teste integrado
		LENTO,			// tempo de resposta consideravel mas dentro do timeout
		TEMPO_EXCEDIDO,	// timeout, possivel queda de servidor ou do canal de comunicacao
		INSTAVEL,		// respostas inesperadas de tratamento
		SEM_COMUNICACAO // caso falhe a conexao TCP/HTTP/Serialização
	}

	private static Logger log = Logger.getLogger(MonitorProcessamentoSefaz.class);

	/**
	 * Shared mutable static; every instance uses this DAO source to look up the bait message.
	 */
	public static NLoteME nlote = NLoteME.getInstance();

	/**
	 * Verifica se eh possivel realizar o monitoramento usando o metodo mais robusto, testando o lote.
	 *
	 * @param amb
	 * @param uf
	 * @param versao
	 * @return
	 */
	public boolean isPossivelMonitoramentoAvancado(TIPO_AMBIENTE amb, UF uf, VERSAO_ME versao) {
		// Any IllegalArgumentException from parameter validation propagates; only a missing bait
		// message yields false.
		try {
			// obtem a ME isca - isolando essa parte como verificação deste metodo
			getMEIsca(amb, uf, versao);
			return true;

		} catch (MEIscaIndisponivelException e) {
			return false;
		}
	}

	/**
	 * Obtem uma ME isca para o monitoramento avancado do ambiente.
	 *
	 * @param amb
	 * @param uf
	 * @param versao
	 * @return
	 * @throws MEIscaIndisponivelException
	 */
	private EMensagemEletronicaPojo getMEIsca(TIPO_AMBIENTE amb, UF uf, VERSAO_ME versao)
			throws MEIscaIndisponivelException {
		// Null arguments fail here with IllegalArgumentException, which is unchecked and escapes
		// both callers instead of being mapped to a status.
		validarParametros(amb, uf, versao);

		// define o filtro
		EMensagemEletronicaPojo emefiltro = EMensagemEletronicaPojo.newMensagemEletronica(versao.getModelo());
		emefiltro.setAmbiente(amb);
		emefiltro.setUfReceptora(uf);
		emefiltro.setVersao(versao.getVersao());

		// procura no banco
		EMensagemEletronicaPojo emeisca = nlote.getDaoService().consultarObjeto(emefiltro);
		if (emeisca == null) {
			// sem mensagemeletronica isca para teste
			throw new MEIscaIndisponivelException();
		}

		return emeisca;
	}

	/**
	 * Realiza o monitoramento das condicoes do servico para a UF especificada, sem validar se eh possivel realizar o monitoramento avancado.
	 * O monitoramento avancado verifica tambem os recibos/protocolos das mensagens, verificando se a SEFAZ esta respondendo corretamente.
	 *
	 * @param amb
	 * @param uf
	 * @param versao
	 * @param tempoLentoMs desempenho normal
	 * @param timeoutMs tempo maximo para considerar abandonado/timeout
	 * @return
	 */
	public STATUS_SEFAZ monitorar(
			TIPO_AMBIENTE amb,
			UF uf,
			VERSAO_ME versao,
			long tempoLentoMs,
			long timeoutMs) {

		// define a nfefacade
		MEFacade facade = MEFacadeFactory.getFacade(versao, uf, amb, 1);

		// Without a bait message the catch below falls back to the simple service status query, so
		// advanced and simple checks share one entry point.
		try {

			// obtem a ME isca
			EMensagemEletronicaPojo eme = getMEIsca(amb, uf, versao);

			// envia lote usando a xml isca
			RetEnvi reci = facade.enviarLote(eme.getXmlVigente());

			// define o momento de inicio da espera validando timeout
			long start = System.currentTimeMillis();

		    // loop para buscar resposta. Encerra em caso de resposta ou ao atingir o timeout.
			while ((System.currentTimeMillis() - start) < timeoutMs) {
				try {
					// busca o resultado do processamento
					// timeout temporario vem como excecao, realizando um loop de verificacao novamente
					RetConsReci resp = facade.buscarRespostaLote(reci.getNumrRecibo());

					// retorno inesperado de processamento nao possibilita avaliar/monitorar
					Mensagem cStat = resp.getCStat();
					if (!cStat.isLoteProcessado()) {
						log.debug(String.format("Monitoramento - retorno de processamento inesperado: %s",
								cStat.toString()));
						return STATUS_SEFAZ.INSTAVEL;
					}

					// outro retorno inesperado
					if (resp.getProtList() == null || resp.getProtList().size() == 0) {
						log.debug("Monitoramento - retorno de processamento sem prot");
						return STATUS_SEFAZ.INSTAVEL;
					}

					// retorno de processamento invalido
					// statusretorno inesperado nao possibilita avaliar/monitorar
					Prot prot = resp.getProtList().get(0);
					// A duplicate rejection counts as success because the same bait XML is resent
					// on every run.
					if (prot.getCStat().isRejeicaoDuplicidade() || prot.getCStat().isAutorizacaoHomologada()) {
						long elapsed = System.currentTimeMillis() - start;
						// Slow only when strictly greater; with tempoLentoMs 2000, an elapsed 2000
						// ms is still OK_AVANCADO.
						if (elapsed > tempoLentoMs) {
							// retorno de processamento OK mas demorado
							log.debug("Monitoramento - SEFAZ lenta (ms):" + elapsed);
							return STATUS_SEFAZ.LENTO;
						} else {
							log.debug("Monitoramento - OK avancado");
							// retorno de processamento OK
							return STATUS_SEFAZ.OK_AVANCADO;
						}
					} else {
						log.debug(String.format("Monitoramento - retorno de processamento de ME inesperado: %s", prot.getCStat().toString()));
						return STATUS_SEFAZ.INSTAVEL;
					}

				} catch (TimeoutProcessamentoLoteException e) {
					// realiza novo loop para realizar nova tentativa de consulta
					log.debug("Monitoramento - timeout temporario");
				}
			}

			// sem retorno em tempo habil
			log.debug("Monitoramento - timeout definitivo");
			return STATUS_SEFAZ.TEMPO_EXCEDIDO;

		} catch (MEIscaIndisponivelException e) {
			try {
				// sem mensagemeletronica isca para teste - efetua um teste simples, buscando status do servico
				RetConsStatServ ret = facade.consultarStatusServico(uf);
				if (!ret.getCStat().isServicoEmOperacao()) {
					// situacao nao esperada, com resposta nao padronizada
					log.debug(String.format("Monitoramento simples - servico nao esta em operacao: %s",
							ret.getCStat().toString()));
					return STATUS_SEFAZ.INSTAVEL;

				} else if (ret.getTempoMedio() != null && ((ret.getTempoMedio() * 1000L) >= tempoLentoMs)) {
					log.debug("Monitoramento simples - SEFAZ lenta (seg):" + ret.getTempoMedio());
					return STATUS_SEFAZ.LENTO;

				} else {
					log.debug("Monitoramento simples - OK simples");
					return STATUS_SEFAZ.OK_SIMPLES;
				}
			} catch (FalhaComunicacaoException ex) {
				log.debug("Monitoramento simples: falha de comunicacao: " + ex.getMessage(), ex);
				return STATUS_SEFAZ.SEM_COMUNICACAO;

			} catch (RespostaInvalidaException ex) {
				log.debug("Monitoramento simples: resposta invalida: " + ex.getMessage(), ex);
				return STATUS_SEFAZ.INSTAVEL;
			}

		} catch (LoteRejeitadoException e) {
			log.debug("Monitoramento: lote rejeitado: " + e.getMotivo(), e);
			return STATUS_SEFAZ.INSTAVEL;

		} catch (ErroNaoCatalogadoException e) {
			log.debug("Monitoramento: erro nao catalogado: " + e.getMessage(), e);
			return STATUS_SEFAZ.INSTAVEL;

		} catch (FalhaComunicacaoException | FalhaTransmissaoException e) {
			// erro de comunicação
			log.debug("Monitoramento: falha de comunicacao: " + e.getMessage(), e);
			return STATUS_SEFAZ.SEM_COMUNICACAO;

		} catch (RespostaInvalidaException e) {
			// erro de deserializacao
			log.debug("Monitoramento: resposta invalida: " + e.getMessage(), e);
			return STATUS_SEFAZ.INSTAVEL;
		}
	}

	private void validarParametros(TIPO_AMBIENTE amb, UF uf, VERSAO_ME versao) {
		if (amb == null) {
			throw new IllegalArgumentException("Ambiente eh obrigatorio");
		}
		if (uf == null) {
			throw new IllegalArgumentException("UF eh obrigatoria");
		}
		if (versao == null) {
			throw new IllegalArgumentException("Versao eh obrigatoria");
		}
	}
}
