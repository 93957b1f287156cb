/*
 * Converts orders into NFe/NFC-e send documents by delegating to an inner
 * ConfigurableOrderToNFCeConverter built in the constructor. The constructor first resolves the
 * MTPConfig for the given CNPJ, falling back to the first registered branch. It then creates the
 * seed-file, fixed-info and sequence providers for the document model and wires them into the
 * inner converter.
 */
package br.com.zenmeren.me.orderprocessor;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.dfesequence.IDFeSequenceProvider;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.me.orderprocessor.nfeconvert.ConfigurableOrderToNFCeConverter;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeSeedFileProvider;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;

public class PerifericoOrderConverter extends ConfigurableOrderToNFCeConverter<String> {
	private static final String NFCE_NOME_ARQUIVO_SEMENTE = "nfce-orderprocessor-semente.xml";
	private static final String NFE_NOME_ARQUIVO_SEMENTE = "nfe-orderprocessor-semente.xml";
	private PerifericoFixedInfoProviderFactory fixedProvFactory;
	private IDFeSequenceProvider dfeSequenceProvider;
	private NFeSeedFileProvider seedProvider;
	protected ConfigurableOrderToNFCeConverter<String> converter;

	public PerifericoOrderConverter(UCpfCnpj cnpjEmit, MODELO_ME modeloDocumento) throws ConfigurationException, FileNotFoundException {
		MTPConfig instance = getInstanceMTPConfig(cnpjEmit);
		// Must run before the converter is built, because the three fields it fills are handed to
		// the converter below and would otherwise be null.
		carregarProviders(modeloDocumento);

		converter = new ConfigurableOrderToNFCeConverter<String>(instance);
		converter.setFixedInfoProviderFactory(fixedProvFactory);
		converter.setSeedDocumentProvider(seedProvider);
		converter.setSequenceProvider(dfeSequenceProvider);
	}

	private void carregarProviders(MODELO_ME modeloDocumento) {
		try {
			// The seed XML depends on the model: NFe uses the NFe seed and any other model the
			// NFC-e seed; an IOException is rethrown as IllegalStateException.
			this.seedProvider = new NFeSeedFileProvider(modeloDocumento.isNfe() ? NFE_NOME_ARQUIVO_SEMENTE : NFCE_NOME_ARQUIVO_SEMENTE);
		} catch (IOException e) {
			throw new IllegalStateException("Nao foi possivel carregar o arquivo de orderprocessor da memoria", e);
		}
		this.fixedProvFactory = new PerifericoFixedInfoProviderFactory();
		this.dfeSequenceProvider = DatabaseDFeSequenceCacheProvider.getInstance(true);
		
	}

	/**
	 * A null CNPJ falls back to the first registered branch; with no branches an
	 * IllegalStateException is thrown. The reassignment only changes the local variable.
	 */
	private MTPConfig getInstanceMTPConfig(UCpfCnpj cnpjEmit) {
		if (cnpjEmit != null)
			return MTPConfig.getInstance(cnpjEmit);
		else {
			UCpfCnpj[] filiais = MTPConfig.getFiliais();
			if (filiais != null && filiais.length > 0) {
				cnpjEmit = filiais[0];
				return MTPConfig.getInstance(cnpjEmit);
			} else 
				throw new IllegalStateException("Nao existem filiais cadastradas nesse periferico");
		}
	}

	@Override
	public EnviNFeDocument convertToNFe(String stationId, OrderBean<String, UCpfCnpj> order) throws NFeConversionException {
		// Conversion is done by the separately built converter, not by this instance's inherited
		// state.
		return converter.convertToNFe(stationId, order);
	}

}
