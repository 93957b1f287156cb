/*
 * Records in a local database whether the return of an NFC-e sent in normal emission arrived
 * before an offline copy replaced it, and uses that record to decide which return gets delivered.
 * registrarInicioTransmissao creates an AGUARDANDO record and writes its id into the message
 * metadata. validarRetornoEntregue polls that record and marks it AGUARDANDO_OFF on timeout.
 * registrarEmissaoContingenciaIncremental marks it OFF and enqueues a kill,
 * registrarEntregaDoRetorno marks it NORMAL, and deveGerarRetorno reads it to hold back returns.
 * The id carried in the metadata is the only link between these calls, and each of them returns
 * early when the feature flag is off.
 */
package br.com.zenmeren.me.contingencia.nfce;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.localdatabase.dto.ContingenciaIncremental;
import br.com.zenmeren.localdatabase.repository.ContingenciaIncrementalRepository;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeKillDFeXmlBind;
import br.com.zenmeren.me.retorno.exception.TimeoutRetornoExeption;
import br.com.zenmeren.me.util.LockByKey;
import br.com.zenmeren.me.util.LockByKeyImpl;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;

import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControleContingenciaIncremental {

	private static final Logger LOG = LoggerFactory.getLogger(ControleContingenciaIncremental.class);

	/**
	 * Configuration source for the feature flag, the polling attempt count and the instance id
	 * sent with kills.
	 */
	private static final KeyedConfigAmbiente INSTANCE_PADRAO = MEConfig.getInstance();
	/**
	 * Pause between polling attempts, so the configured attempt count is roughly a number of
	 * seconds.
	 */
	private static final int MIL_MS = 1000;
	private static final String PROP_UNIDADE = "unidade";
	private static final String PROP_ORIGEM = "origem";

	/**
	 * Obtained once in the constructor, which propagates EnfileiramentoException if the factory
	 * cannot supply the queue.
	 */
	private final Enfileirador filaKillNfce;
	/**
	 * Keyed by message name; validarRetornoEntregue holds it only while reading the record.
	 */
	private final LockByKey lockByKey = LockByKeyImpl.getInstance();

	public ControleContingenciaIncremental() throws EnfileiramentoException {
		this.filaKillNfce = FilaFactory.getInstance().getEnfileirador("oobj_kill_nfce_MTP");
	}

	/**
	 * Registra no banco local que a NFC-e emitida em normal esta aguardando
	 * retorno.
	 * 
	 * @param emsg
	 *            . Mensagem crua para atualizar com o ID da contingencia
	 *            incremental.
	 * @param emp
	 *            . Para atualizar o ID da contingencia incremental.
	 */
	public void registrarInicioTransmissao(EMensagemCrua emsg, EMensagemProcessavel emp) {
		if (isContingenciaIncrementalDesativada()) {
			return;
		}
		// Only lot envelopes get a record; other envelope types leave the metadata id unset.
		if (emp instanceof EEnvelopeLote) {
			final EEnvelopeLote lote = (EEnvelopeLote) emp;
			ContingenciaIncrementalRepository repository = ContingenciaIncrementalRepository.getInstance();
			// Optional.map stops quietly if the lot or its first ME is null, and only the first ME
			// of the lot is examined.
			Optional.of(lote).map(EEnvelopeLote::getLote).map(ELotePojo::getPrimeiraME).ifPresent(me -> {
				TIPO_EMISSAO tipoEmissao = me.getTipoEmissao();
				// Only normal emissions are tracked; lots already in contingency get no record.
				if (TIPO_EMISSAO.SEFAZ_NORMAL.equals(tipoEmissao)) {
					final ContingenciaIncremental contingencia = new ContingenciaIncremental();
					// A random UUID becomes the record key and is copied into both metadata
					// objects so later stages can find the record.
					contingencia.setId(UUID.randomUUID().toString());
					contingencia.setChaveNormal(me.getChaveAcessoString());
					contingencia.setNomeArquivo(emp.getMetaMensagem().getNome());
					contingencia.setAmbiente(me.getCodigoAmbiente());
					contingencia.setSerie(me.getSerie());
					contingencia.setEmitente(me.getCnpjEmitString());
					// Initial status; other methods later move it to AGUARDANDO_OFF, OFF or
					// NORMAL.
					contingencia.setRetorno("AGUARDANDO");

					emsg.getMetaMensagem().setIdContingenciaIncremental(contingencia.getId());
					emp.getMetaMensagem().setIdContingenciaIncremental(contingencia.getId());

					LOG.info("Registrando que NFCe está aguardando retorno.");
					repository.salvar(contingencia);
				}
			});

		}

	}

	/**
	 * Handles a re-emitted lot. Only when the stored record is still waiting and the metadata says
	 * this lot triggered incremental contingency does it store the lot's key as the offline key,
	 * enqueue a kill and mark the record OFF.
	 */
	public void registrarEmissaoContingenciaIncremental(EEnvelopeLote env) {
		if (isContingenciaIncrementalDesativada()) {
			return;
		}
		EMensagemEletronicaPojo mensagemEletronica = env.getLote().getPrimeiraME();
		final ContingenciaIncrementalRepository repository = ContingenciaIncrementalRepository.getInstance();
		final String idContingenciaIncremental = env.getMetaMensagem().getIdContingenciaIncremental();
		// A missing record (unknown id) makes the method do nothing.
		final ContingenciaIncremental contingencia = repository.find(idContingenciaIncremental);

		final ChaveAcesso chaveAcessoOffNfce = mensagemEletronica.getChaveAcesso();
		if (contingencia != null && contingencia.isAguardando()
				&& env.getMetaMensagem().isAcionadaContingenciaIncremental()) {
			LOG.warn(
					"NFC-e em contingencia responsavel por startar a contingencia incremental, "
							+ "retorno ainda não foi entregue. Isso deve acontecer agorinha.");
			LOG.warn("Chave emitida em Normal: {}", contingencia.getChaveNormal());
			LOG.warn("Chave emitida em OFF-NFCE: {}", chaveAcessoOffNfce);
			LOG.warn("Vou atualizar o retorno no banco local para: 'OFF'.");
			LOG.warn("Vou enfileirar a solicitação do kill do documento.");

			// Set on the in-memory record before enfileirarKill so the kill envelope bound from it
			// carries the offline key.
			contingencia.setChaveOff(chaveAcessoOffNfce.getNoMask());

			this.enfileirarKill(contingencia);
			// The status is written only after the kill has been enqueued, since enfileirarKill
			// throws when it cannot enqueue.
			repository.atualizarStatusAndChaveAcessoOff(idContingenciaIncremental, "OFF",
					chaveAcessoOffNfce.getNoMask());
		}

	}

	/**
	 * Reads the record up to N times (config, default 20), one second apart. It returns as soon as
	 * the return is delivered, or marks AGUARDANDO_OFF and throws on the last attempt. With 20
	 * attempts that means at most 19 sleeps. With N ≤ 0 the loop never runs and the method returns
	 * without marking anything.
	 */
	public void validarRetornoEntregue(EEnvelopeLote env)
			throws TimeoutRetornoExeption {
		final MODELO_ME modelo = env.getLote().getModelo();
		final UF uf = env.getLote().getUfReceptora();
		// Models or UFs for which permiteEmissaoOffNfce is false never wait.
		if (isContingenciaIncrementalDesativada() || !TIPO_EMISSAO.permiteEmissaoOffNfce(modelo, uf)) {
			return;
		}
		int attemps = INSTANCE_PADRAO.getInt("INTERVALO_SEGUNDOS_ACIONAR_CONTINGENCIA_INCREMENTAL", 20);
		final String idContingenciaIncremental = env.getMetaMensagem().getIdContingenciaIncremental();

		for (int attemp = 1; attemp <= attemps; attemp++) {
			try {
				LOG.info("Verificando se o retorno do lote foi entregue... Tentativa: ({}/{})", attemp, attemps);
				// Released in the finally block before sleep is called, so the lock is never held
				// during the one-second pause.
				lockByKey.lock(env.getMetaMensagem().getNome());
				final ContingenciaIncremental contingencia = ContingenciaIncrementalRepository.getInstance()
						.find(idContingenciaIncremental);

				if (contingencia != null && contingencia.isRetornoEntregue()) {
					LOG.info("Retorno entregue...");
					return;
				}
				// The timeout path marks the record while still holding the lock, and the throw
				// skips the final sleep.
				if (attemp == attemps) {
					LOG.warn(
							"Não detectei o retorno do lote, mensagem vai voltar para a fila e contigencia será ativada.");
					this.registrarAguardandoOff(env);
					throw new TimeoutRetornoExeption("Retorno não encontrado.");
				}
			} finally {
				lockByKey.unlock(env.getMetaMensagem().getNome());
			}
			sleep(attemps, attemp);
		}
	}

	public void registrarAguardandoOff(EEnvelopeLote env) {
		if (isContingenciaIncrementalDesativada()) {
			return;
		}
		LOG.warn("Vou registrar que não posso receber um retorno de emissão normal para esse documento.");
		final String idContingenciaIncremental = env.getMetaMensagem().getIdContingenciaIncremental();
		ContingenciaIncrementalRepository.getInstance().atualizarStatus(idContingenciaIncremental, "AGUARDANDO_OFF");
	}

	/**
	 * Checks run in this order. Flag off returns true. The substitution-not-permitted rejection on
	 * the exception or on the first ME's SEFAZ result returns false. Non-lot envelopes and
	 * OFF-NFCE emissions return true. A record reporting isRetornoEntregue returns false. Anything
	 * else returns true.
	 */
	public boolean deveGerarRetorno(EMensagemCrua env) {
		if (isContingenciaIncrementalDesativada()) {
			return true;
		}

		// This check comes before the instanceof test, so it applies to any envelope type.
		if (env.getException() != null && env.getException().getMensagem() != null
				&& env.getException().getMensagem().isRejeicaoSubstituicaoNaoPermitidaOobj()) {
			LOG.info("Retorno não deve ser entregue porque houve a rejeição: {}-{} e indica lote em processamento",
					env.getException().getMensagem().getCodigo(), env.getException().getMensagem().getDescricao());
			return false;
		}

		if (!(env instanceof EEnvelopeLote)) {
			LOG.info("Retorno {} deve ser entregue normalmente.", env.getClass().getName());
			return true;
		}

		EMensagemEletronicaPojo mensagemEletronica = ((EEnvelopeLote) env).getLote().getPrimeiraME();
		Mensagem cstat = mensagemEletronica.getLoteMeVigente().getRetornoProcessamentoSefaz();
		LOG.info("Cstat da mensagem: {}", cstat);

		if (cstat != null && cstat.isRejeicaoSubstituicaoNaoPermitidaOobj()) {
			LOG.info("Retorno: {}-{} nao sera entregue, porque indica nota em processamento.", cstat.getCodigo(),
					cstat.getDescricao());
			return false;
		}

		if (TIPO_EMISSAO.OFF_NFCE.equals(mensagemEletronica.getTipoEmissao())) {
			LOG.info("Retorno de OFF-NFCE deve ser entregue.");
			return true;
		}
		final ContingenciaIncremental retorno = ContingenciaIncrementalRepository.getInstance()
				.find(env.getMetaMensagem().getIdContingenciaIncremental());
		// A null record (id absent or not found) falls through to normal delivery.
		if (retorno != null && retorno.isRetornoEntregue()) {
			LOG.info(
					"Lote responsavel por ativar contingencia incremental e tipo de emissão normal, não vou gerar o retorno dessa nota!!");
			LOG.info("Vou assumir que o retorno em OFF-NFCE já foi ou vai ser entregue!");
			LOG.info("Chave emitida em normal: {}", retorno.getChaveNormal());
			// getDigits strips non-digits, so a key that is null, blank or digit-free counts as
			// not yet known.
			if (StringUtils.isNotBlank(StringUtils.getDigits(retorno.getChaveOff()))) {
				LOG.info("Chave emitida em OFF-NFCE: {}", retorno.getChaveOff());
			} else {
				LOG.info(
						"Ainda não sei qual a chave de acesso foi emitida off, provavelmente esse retorno veio durante conversão do lote, "
								+ "ou houve alguma falha ao salva-lo no banco local.");
			}
			return false;
		}

		LOG.info("Retorno de {} com tipo de emissão: {} deve ser entregue normalmente.",
				mensagemEletronica.getModelo(), mensagemEletronica.getTipoEmissao().getDescricao());

		return true;
	}

	/**
	 * Marks NORMAL only when the lot's first ME used normal emission; other lots leave the record
	 * unchanged.
	 */
	public void registrarEntregaDoRetorno(EMensagemCrua env) {
		if (isContingenciaIncrementalDesativada()) {
			return;
		}
		if (env instanceof EEnvelopeLote) {
			EMensagemEletronicaPojo mensagemEletronica = ((EEnvelopeLote) env).getLote().getPrimeiraME();
			final TIPO_EMISSAO tipoEmissao = mensagemEletronica.getTipoEmissao();
			if (TIPO_EMISSAO.SEFAZ_NORMAL.equals(tipoEmissao)) {
				LOG.info("Persistindo no banco local que acabei de receber a resposta!");
				ContingenciaIncrementalRepository.getInstance()
						.atualizarStatus(env.getMetaMensagem().getIdContingenciaIncremental(), "NORMAL");
			}
		}
	}

	/**
	 * The attempt numbers are only logged; every call sleeps exactly MIL_MS.
	 */
	private void sleep(int attemps, int attemp) {
		try {
			LOG.info(
					"Contingencia incremental - Resposta ainda não encontrada. Tentativa: ({}/{}). Aguardando {} milisegundos.",
					attemp, attemps, MIL_MS);
			Thread.sleep(MIL_MS);
		} catch (InterruptedException e) {
			LOG.warn("Interrupted!", e);
			// Restoring the interrupt flag makes later Thread.sleep calls throw at once, so any
			// remaining attempts run without pausing.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sends the emitter as unidade and the instance id as both origem and idPeriferico. Any
	 * failure while reading config, binding or enqueuing becomes an IllegalStateException for the
	 * caller.
	 */
	private void enfileirarKill(ContingenciaIncremental contingencia) {
		try {
			final String idPeriferico = INSTANCE_PADRAO.getString("INSTANCIA_IDENTIFICACAO_UNICA");
			final HashMap<String, String> props = new HashMap<>();
			props.put(PROP_UNIDADE, contingencia.getEmitente());
			props.put(PROP_ORIGEM, idPeriferico);
			props.put("idPeriferico", idPeriferico);
			LOG.info("Tentando enfileirar kill para a fila local. Nome arquivo: {}", contingencia.getNomeArquivo());
			filaKillNfce.enfileirar(EnvelopeKillDFeXmlBind.bind(contingencia), props);
			LOG.info("Kill enfileirado para a fila local. Nome arquivo: {}", contingencia.getNomeArquivo());
		} catch (Exception e) {
			LOG.error("Falha ao enfileirar kill para a fila local!!", e);
			throw new IllegalStateException("Falha ao enfileirar kill para a fila local.", e);
		}
	}

	/**
	 * Protected so subclasses can change the flag source; it is read from config on every call,
	 * not cached here.
	 */
	protected boolean isContingenciaIncrementalAtivada() {
		return INSTANCE_PADRAO.getBoolean(MOTOR_KEYS.ATIVAR_CONTINGENCIA_INCREMENTAL);
	}

	protected boolean isContingenciaIncrementalDesativada() {
		return !isContingenciaIncrementalAtivada();
	}
}
