/*
 * Keeps the tax calculation engine's tables in a local store as configurations, each owning
 * emitters and operations, with NCM and item rows under each operation. updateDatabase validates a
 * payload and writes it all under a fresh configuration. Only after that succeeds does it delete
 * the configurations that existed before; a failed write deletes what was written under the new
 * one and throws. Lookups by NCM or item code search the latest configuration as of today, and its
 * id is cached until an update clears it. Repositories are fetched from the factory on each use.
 */
package br.com.zenmeren.me.motorcalculo;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dto.motorcalculo.ItemDto;
import br.com.zenmeren.dto.motorcalculo.NcmDto;
import br.com.zenmeren.dto.motorcalculo.OperacaoDto;
import br.com.zenmeren.dto.motorcalculo.PayloadMotorCalculoDto;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoConfiguracao;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoEmissor;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItem;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoNcm;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoOperacao;
import br.com.zenmeren.localdatabase.repository.motorcalculo.MotorCalculoConfiguracaoRepository;
import br.com.zenmeren.localdatabase.repository.motorcalculo.MotorCalculoEmissorRepository;
import br.com.zenmeren.localdatabase.repository.motorcalculo.MotorCalculoItemRepository;
import br.com.zenmeren.localdatabase.repository.motorcalculo.MotorCalculoNcmRepository;
import br.com.zenmeren.localdatabase.repository.motorcalculo.MotorCalculoOperacaoRepository;
import br.com.zenmeren.me.motorcalculo.exceptions.FalhaAtualizacaoBancoException;
import br.com.zenmeren.me.motorcalculo.exceptions.PayloadInvalidoException;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MotorCalculoService {

	private static final Logger LOG = Logger.getLogger( MotorCalculoService.class );

	private final MotorCalculoConversor conversor;
	/**
	 * Filled lazily by getCurrentConfiguracaoId; null means the next lookup reads the latest
	 * configuration again.
	 */
	private String currentConfiguracaoId;

	public MotorCalculoService() {
		conversor = new MotorCalculoConversor();
	}

	public MotorCalculoNcm findByNcm(String ncm) {
		String configuracaoId = getCurrentConfiguracaoId();
		return this.getMcNcmRepository()
				.findCurrent(configuracaoId, ncm, LocalDate.now());
	}

	public MotorCalculoItem findByCodigoItem(String codigoItem) {
		String configuracaoId = getCurrentConfiguracaoId();
		return this.getMcItemRepository()
				.findCurrent(configuracaoId, codigoItem, LocalDate.now());
	}

	public void updateDatabase(PayloadMotorCalculoDto payload)
			throws FalhaAtualizacaoBancoException, PayloadInvalidoException {
		LOG.info("Iniciando a validacao do payload enviado.");
		validatePayload(payload);

		LOG.info("Validacao finalizada, iniciando a atualizacao.");
		// Read before the insert, so the list holds only the configurations to drop once the new
		// one is complete.
		List<MotorCalculoConfiguracao> oldConfigs = this.getMcConfiguracaoRepository().findAll();
		MotorCalculoConfiguracao newConfig = new MotorCalculoConfiguracao();
		try {
			// The new configuration is inserted first because its id is copied onto every emitter
			// and operation written below.
			this.getMcConfiguracaoRepository().insert(newConfig);

			insertAllMotorCalculoEmissor(payload, newConfig);
			insertAllMotorCalculoOperacao(payload, newConfig);

		} catch (Exception e) {
			LOG.error("Houve um erro ao atualizar os dados do motor de calculo, sera feito o rollback", e);
			// Removes only rows under the new configuration, so the old ones stay as the lookup
			// data.
			deleteAllByConfiguracaoId(newConfig.getId());
			currentConfiguracaoId = null;
			LOG.info("Rollback concluido");
			throw new FalhaAtualizacaoBancoException("Nao foi possivel atualizar base do motor de calculo.", e);
		}
		// Cleared only once the new configuration is complete, so lookups keep the old one until then.
		currentConfiguracaoId = null;

		// Old configurations are deleted one at a time. An error stops the remaining deletes but
		// is only logged, so the update still counts as done and the extra rows stay.
		try {
			if( CollectionUtils.isNotEmpty(oldConfigs) ){
				LOG.info("Novos registros adicionados, limpando antigos...");

				oldConfigs.stream()
						.map(MotorCalculoConfiguracao::getId)
						.forEach(this::deleteAllByConfiguracaoId);

				LOG.info("Registros antigos apagados");
			}
		}catch (Exception e){
			LOG.error("Falha ao apagar dados antigos, o sistema vai tratar as consultas, mas essa falha vai ocasionar um acumulo desnecessario no banco, necessario corrigir com urgencia." , e);
		}
	}

	protected MotorCalculoConfiguracaoRepository getMcConfiguracaoRepository(){
		return FactoryUtil.getFactory().get(MotorCalculoConfiguracaoRepository.class);
	}

	protected MotorCalculoEmissorRepository getMcEmissorRepository(){
		return FactoryUtil.getFactory().get(MotorCalculoEmissorRepository.class);
	}

	protected MotorCalculoOperacaoRepository getMcOperacaoRepository(){
		return FactoryUtil.getFactory().get(MotorCalculoOperacaoRepository.class);
	}

	protected MotorCalculoItemRepository getMcItemRepository(){
		return FactoryUtil.getFactory().get(MotorCalculoItemRepository.class);
	}

	protected MotorCalculoNcmRepository getMcNcmRepository(){
		return FactoryUtil.getFactory().get(MotorCalculoNcmRepository.class);
	}

	private void validatePayload(PayloadMotorCalculoDto payload) throws PayloadInvalidoException {
		// A null payload or null operation list is treated as having no operations, so validation
		// passes.
		List<OperacaoDto> operacaoDtos = Optional.ofNullable(payload)
				.map(PayloadMotorCalculoDto::getOperacoes)
				.orElseGet(ArrayList::new);

		// Both checks run before anything is written, so a rejected payload leaves the database
		// untouched.
		Set<String> ncmsDuplicate = getAllRepeated(operacaoDtos, OperacaoDto::getNcms, NcmDto::getNcm);
		Set<String> codigosItemDuplicate = getAllRepeated(operacaoDtos, OperacaoDto::getItems, ItemDto::getCodigoItem);

		if( CollectionUtils.isNotEmpty(ncmsDuplicate) || CollectionUtils.isNotEmpty(codigosItemDuplicate) ){
			StringBuilder message = new StringBuilder("Payload invalido: ");
			if( CollectionUtils.isNotEmpty(ncmsDuplicate) ){
				message.append("Valores de Operacoes->Ncms->ncm devem ser unicos por validade. ")
					.append("[Valores repetidos: ").append(String.join(",", ncmsDuplicate)).append("];");
			}

			if( CollectionUtils.isNotEmpty(codigosItemDuplicate) ){
				message.append("Valores de Operacoes->Items->codigoItem devem ser unicos por validade. ")
						.append("[Valores repetidos: ").append(String.join(",", codigosItemDuplicate)).append("];");
			}

			LOG.error(message);

			throw new PayloadInvalidoException(message.toString());
		}
	}

	/**
	 * Deletes from the bottom up: NCM and item rows by the ids of the configuration's operations,
	 * then the operations, then the emitters, and last the configuration row. With no operations,
	 * the NCM and item deletes are skipped.
	 */
	private void deleteAllByConfiguracaoId(String configuracaoId) {
		List<MotorCalculoOperacao> operacoes = this.getMcOperacaoRepository().findAllByConfiguracaoId(configuracaoId);
		if( CollectionUtils.isNotEmpty(operacoes) ){
			List<String> operacaoIds = operacoes.stream().map(MotorCalculoOperacao::getId).collect(Collectors.toList());
			this.getMcNcmRepository().deleteAllByOpercaoId(operacaoIds);
			this.getMcItemRepository().deleteAllByOpercaoId(operacaoIds);
		}
		this.getMcOperacaoRepository().deleteAllByConfiguracaoId(Collections.singletonList(configuracaoId));
		this.getMcEmissorRepository().deleteAllByConfiguracaoId(Collections.singletonList(configuracaoId));
		this.getMcConfiguracaoRepository().delete(Collections.singletonList(configuracaoId));
	}

	private String getCurrentConfiguracaoId(){
		// On first use, or after an update cleared it, the id of the last configuration is read
		// and cached.
		if( currentConfiguracaoId == null ){
			MotorCalculoConfiguracao configuracao = this.getMcConfiguracaoRepository().findLast();
			currentConfiguracaoId = configuracao.getId();
		}
		return currentConfiguracaoId;
	}

	/**
	 * Flattens the chosen lists of all operations and keys each entry by its validity start and
	 * the chosen field, joined with '|'. Example: two NCM entries with ncm 1234 and the same start
	 * give the same key twice, so that key is reported; the same ncm with different starts passes.
	 * Entries are compared across all operations, not just within one.
	 */
	private <T extends NcmDto > Set<String> getAllRepeated(
			List<OperacaoDto> operacaoDtos,
			Function<OperacaoDto, List<T>> getAllElements,
			Function<T, Object> getKey) {
		List<T> itens = operacaoDtos.stream()
				.map(getAllElements)
				.reduce(new ArrayList<T>(), (acc, item) ->{
					acc.addAll(item);
					return acc;
				});

		List<String> allKeys = itens.stream()
				.map(item -> item.getInicioValidade() + "|" + getKey.apply(item).toString())
				.collect(Collectors.toList());

		return getDuplicateElements(allKeys);
	}

	private void insertAllMotorCalculoOperacao(PayloadMotorCalculoDto payload, MotorCalculoConfiguracao newConfig) {
		// Each operation's row is inserted before its NCMs and items, since they take the
		// operation's id.
		payload.getOperacoes().forEach(operacaoDto -> {
			MotorCalculoOperacao operacaoModel = insertMotorCalculoOperacao(newConfig, operacaoDto);

			insertAllMotorCalculoNcm(operacaoDto, operacaoModel);

			insertAllMotorCalculoItem(operacaoDto, operacaoModel);
		});
	}

	private void insertAllMotorCalculoItem(OperacaoDto operacaoDto, MotorCalculoOperacao operacaoModel) {
		this.getMcItemRepository().insert(operacaoDto
				.getItems()
				.stream().map(this.conversor::convert)
				.peek(item -> item.setOperacaoId(operacaoModel.getId()))
				.collect(Collectors.toList()));
	}

	private void insertAllMotorCalculoNcm(OperacaoDto operacaoDto, MotorCalculoOperacao operacaoModel) {
		this.getMcNcmRepository().insert(operacaoDto
				.getNcms()
				.stream().map(this.conversor::convert)
				.peek(ncm -> ncm.setOperacaoId(operacaoModel.getId()))
				.collect(Collectors.toList()));
	}

	private MotorCalculoOperacao insertMotorCalculoOperacao(MotorCalculoConfiguracao newConfig, OperacaoDto operacaoDto) {
		MotorCalculoOperacao operacaoModel = conversor.convert( operacaoDto );
		operacaoModel.setConfiguracaoId(newConfig.getId());
		this.getMcOperacaoRepository().insert(operacaoModel);
		return operacaoModel;
	}

	private void insertAllMotorCalculoEmissor(PayloadMotorCalculoDto payload, MotorCalculoConfiguracao newConfig) {
		// A single cnpjEmissor and a cnpjEmissores list can both be given. Each non-empty one is
		// inserted, so the same CNPJ may end up stored twice.
		if( StringUtils.isNotBlank(payload.getCnpjEmissor()) ){
			MotorCalculoEmissor mcEmissor =
					buildMotorCalculoEmissor(payload.getCnpjEmissor(), newConfig.getId());
			this.getMcEmissorRepository().insert(mcEmissor);

		}

		if( CollectionUtils.isNotEmpty(payload.getCnpjEmissores()) ){
			this.getMcEmissorRepository().insert(payload
					.getCnpjEmissores()
					.stream().map(this.conversor::convert)
					.peek(emissor -> emissor.setConfiguracaoId( newConfig.getId() ))
					.collect(Collectors.toList()));
		}
	}

	/**
	 * Returns each value that appears more than once, listed once. Example: [a, b, a, a] gives
	 * {a}.
	 */
	private  <E> Set<E> getDuplicateElements(List<E> listWithDuplicates) {
		Set<E> aux = new HashSet<>();
		Set<E> duplicates = new HashSet<>();
		for (E item : listWithDuplicates) {
			if (!aux.add(item)) {
				duplicates.add(item);
			}
		}
		return duplicates;
	}

	private MotorCalculoEmissor buildMotorCalculoEmissor(String cnpj, String motorCalculoConfiguracaoId) {
		MotorCalculoEmissor mcEmissor = new MotorCalculoEmissor();
		mcEmissor.setCnpj(cnpj);
		// The single-CNPJ form carries no regime, so an empty string is stored.
		mcEmissor.setRegimeTributario("");
		mcEmissor.setConfiguracaoId(motorCalculoConfiguracaoId);
		return mcEmissor;
	}

}
