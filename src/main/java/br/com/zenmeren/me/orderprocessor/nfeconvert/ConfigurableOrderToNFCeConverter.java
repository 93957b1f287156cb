/*
 * Adapts the abstract NFC-e converter so that its seed document, fixed-info lookup and number
 * sequence come from collaborators injected through setters, with the enterprise id type fixed to
 * UCpfCnpj. Each of the three overridden hooks throws IllegalStateException when its collaborator
 * is still null, so setSeedDocumentProvider, setFixedInfoProviderFactory and setSequenceProvider
 * must all be called before a conversion reaches them.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.me.orderprocessor.dfesequence.IDFeSequenceProvider;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.FileNotFoundException;

import org.apache.commons.configuration.ConfigurationException;

public class ConfigurableOrderToNFCeConverter<RO> extends AbstractOrderToNFCeConverter<RO, UCpfCnpj> {

	private NFeSeedFileProvider seedProvider;
	private INFCeFixedInfoProviderFactory infoProviderFactory;
	private IDFeSequenceProvider sequenceProvider;

	public ConfigurableOrderToNFCeConverter() throws ConfigurationException, FileNotFoundException {
		super();
	}
	public ConfigurableOrderToNFCeConverter(KeyedConfig config) {
		super(config);
	}

	public void setSeedDocumentProvider(NFeSeedFileProvider seedProvider) {
		this.seedProvider = seedProvider;
	}

	@Override
	protected EnviNFeDocument getSeedDocument() {
		if (seedProvider == null)
			throw new IllegalStateException("O seedProvider deve ser setado antes de usar este converter");
		
		return seedProvider.getSeedDocument();
	}

	@Override
	public INFCeFixedInfoProvider getFixedInfoProvider(UCpfCnpj cnpjEmit, Integer serie) {
		if (infoProviderFactory == null)
			throw new IllegalStateException("O fixedInfoProviderFactory deve ser setado antes de usar este converter");
		
		return infoProviderFactory.getProvider(cnpjEmit, serie);
	}

	public void setFixedInfoProviderFactory(INFCeFixedInfoProviderFactory factory) {
		// The given factory is wrapped in a cache, so repeated lookups for the same CNPJ and
		// series reuse the first non-null provider it returned; calling this setter again starts a
		// fresh, empty cache.
		this.infoProviderFactory = new NFCeFixedInfoProviderFactoryCache(factory);
	}

	@Override
	protected IDFeSequenceProvider getSequenceProvider(OrderBean<RO, UCpfCnpj> orderBean) {
		if (sequenceProvider == null)
			throw new IllegalStateException("O sequenceProvider deve ser setado antes de usar este converter");
		
		return sequenceProvider;
	}

	public void setSequenceProvider(IDFeSequenceProvider provider) {
		this.sequenceProvider = provider;
	}

	@Override
	protected UCpfCnpj getCnpjEmit(UCpfCnpj cnpjEmit) {
		// The enterprise id is already the issuer CNPJ, so it is returned unchanged.
		return cnpjEmit;
	}

}
