/*
 * Converts orders into NFC-e documents from a seed EnviNFe template, with the issuer CNPJ, series
 * and TEF directories read from KeyedConfig by readConfig. For payment it looks for the order's
 * own TEF XML file, falls back to the newest TEF file in the directory, maps its coded fields into
 * a single OrderPaymentBean and then moves that file to a processed directory. convertToNFe stamps
 * the configured series on the order before the base class runs.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.me.orderprocessor.dfesequence.FileDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.dfesequence.IDFeSequenceProvider;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.me.orderprocessor.model.OrderPaymentBean;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.SimplePropertiesKeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class OrderToNFCeFromSeedConverter<RO, EID> extends AbstractOrderToNFCeConverter<RO, EID> {

	private final static Logger LOGGER = Logger.getLogger(OrderToNFCeFromSeedConverter.class);
	
	/**
	 * Obtained once per converter instance and returned for every order.
	 */
	private IDFeSequenceProvider sequenceProvider = FileDFeSequenceCacheProvider.getInstance(true);

	private File tefDir;
	private File tefDirProcessados; 
	private UCpfCnpj cnpjEmit; 
	private int serie;
	
	private NFeSeedFileProvider seedProvider;
	
	public OrderToNFCeFromSeedConverter(String seedFileRelativeName, KeyedConfig config) throws IOException {
		super(config);
		seedProvider = new NFeSeedFileProvider(seedFileRelativeName);
		readConfig();
	}
	
	public OrderToNFCeFromSeedConverter(File seedFile, KeyedConfig config) {
		super(config);
		seedProvider = new NFeSeedFileProvider(seedFile);
		readConfig();
	}
	
	public OrderToNFCeFromSeedConverter(File seedFile) throws ConfigurationException, FileNotFoundException {
		this(seedFile, new SimplePropertiesKeyedConfig("orderprocessor.properties"));
	}

	public OrderToNFCeFromSeedConverter(String seedFileRelativeName) throws ConfigurationException, IOException {
		this(seedFileRelativeName, new SimplePropertiesKeyedConfig("orderprocessor.properties"));
	}

	@Override
	protected EnviNFeDocument getSeedDocument() {
		return seedProvider.getSeedDocument();
	}

	@Override
	protected INFCeFixedInfoProvider getFixedInfoProvider(UCpfCnpj cnpjEmit,
			Integer serie) {
		return null;
	}

	@Override
	protected IDFeSequenceProvider getSequenceProvider(OrderBean<RO, EID> orderBean) {
		return sequenceProvider;
	}

	@Override
	protected UCpfCnpj getCnpjEmit(EID enterpriseId) {
		// The enterprise id is ignored: every order uses the CNPJ from EMIT_CNPJ.
		return cnpjEmit;
	}

	protected void loadFixedInfo(EnviNFeDocument envi) {
	}

	
	private File getFilePagamento(final OrderBean<RO, EID> orderBean) {
		final File[] files = tefDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return 
					pathname.isFile() && 
					pathname.getName().toLowerCase().matches("tef-" + orderBean.getOrderId() + "-.*\\.xml");
			}
		});
		
		// listFiles returns null when tefDir is not a readable directory, which is treated the
		// same as no match.
		if(files == null || files.length == 0) {
			LOGGER.warn("Nao encontrei o arquivo de tef do pedido: " + orderBean.getOrderId());
			return null;
		}
		
		if(files.length > 1) {
			LOGGER.warn("Encontrei mais de um tef para o pedido " + orderBean.getOrderId() +
				". Considerarei apenas o primeiro.");
		}
		
		// listFiles gives no ordering guarantee, so with several matches the file chosen is
		// arbitrary.
		return files[0];
	}

	private File getLastFilePagamento() {
		File[] files = tefDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName().toLowerCase();
				return 
					pathname.isFile() && 
					name.startsWith("tef-") &&
					name.endsWith(".xml");
			}
		});
		
		if(files == null || files.length == 0) {
			LOGGER.warn("Nao encontrei nenhum arquivo de TEF! (assumirei pagamento em dinheiro)");
			return null;
		}
		
		if(files.length > 1) {
			LOGGER.warn("Encontrei mais de um tef. Considerarei o mais recente.");
		}

		File mostRecent = files[0];
		// Keeps the file with the greatest lastModified; on a tie the earlier file in the array
		// stays.
		for(int i = 1; i < files.length ; ++i) {
			if(files[i].lastModified() > mostRecent.lastModified()) {
				mostRecent = files[i];
			}
		}
		
		return mostRecent;
	}
	
	@Override
	protected List<OrderPaymentBean> getPaymentBeanList(final TNFe.InfNFe infNFe, final OrderBean<RO, EID> orderBean) {
		
		// With no file for this order, the newest TEF file of any order is used and then moved
		// away in the finally block.
		File filePagamento = getFilePagamento(orderBean);
		if(filePagamento == null) {
			filePagamento = getLastFilePagamento();
		}
		
		if(filePagamento == null) {
			LOGGER.warn("Nao encontrei o arquivo de tef do pedido (assumirei pagamento em dinheiro): " + orderBean.getOrderId());
			// No payment list is returned as null, not as an empty list.
			return null;
		}
		
		try {
			
			Document doc = XMLParseUtil.dom4jParseDocument(filePagamento);
			
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			
			// Each <campo codigo="N">text</campo> under the root goes into the map by its code,
			// and a repeated code keeps the last text. A non-numeric codigo throws
			// NumberFormatException, which the catch below does not handle.
			List<Element> campos = doc.getRootElement().elements("campo");
			for (Element element : campos) {
				int codigo = Integer.parseInt(element.attributeValue("codigo"));
				map.put(codigo, element.getText());
			}
			
			OrderPaymentBean pag = new OrderPaymentBean();
			
			int tpag;
			String campo100 = map.get(100);
			// Reads only the second character of field 100: for "01..." the digit is 1, giving
			// tPag 4, and any other digit gives 3. A missing field throws NullPointerException,
			// and text shorter than two characters throws StringIndexOutOfBoundsException.
			int tpagSitef = Integer.parseInt(campo100.substring(1, 1+1));
			switch (tpagSitef) {
			case 1:
				tpag = 4;
				break;

			default:
				tpag = 3;
				break;
			}
			pag.settPag(tpag);
			// The single payment is given the whole invoice total vNF as its value.
			pag.setvPag(Double.parseDouble(infNFe.getTotal().getICMSTot().getVNF()));
			pag.setTpIntegra(1);
			pag.setCnpjCartao(new UCpfCnpj("01027058000191"));
			
			String campo132 = map.get(132);
			// Field 132 maps 1 to 1, 2 to 2 and 4 to 3, and any other number to 4. If the field is
			// missing, parseInt(null) throws NumberFormatException.
			int tBandeiraSitef = Integer.parseInt(campo132);
			switch (tBandeiraSitef) {
			case 1:
				pag.settBand(1);
				break;

			case 2:
				pag.settBand(2);
				break;
				
			case 4:
				pag.settBand(3);
				break;
				
			default:
				pag.settBand(4);
				break;
			}
			
			String cAut = map.get(135);
			// Only an all-digit code is kept, and Long.valueOf drops leading zeros, so "000123" is
			// stored as "123".
			if(cAut != null && cAut.matches("[0-9]+")) {
				pag.setcAut(Long.valueOf(cAut.trim()).toString());
			}
			
			List<OrderPaymentBean> list = new ArrayList<OrderPaymentBean>();
			list.add(pag);
			return list;
		} catch (IOException | DocumentException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalStateException("Falha ao ler o arquivo de tef: " + filePagamento.getName(), e);
		}
		finally {
			// The move runs on every outcome, including exceptions, so a TEF file that failed to
			// parse is not picked up again.
			Arquivo.mover(filePagamento, new File(tefDirProcessados, filePagamento.getName()));
		}
	}

	/**
	 * Configuration keys for this converter; each defaults to the empty string.
	 */
	public enum KEYS implements br.com.zenmeren.util.KeyedConfig.ConfigKey {
		EMIT_CNPJ ("")
		, SERIE ("")
		, TEF_INPUT_DIR ("")
		, TEF_DIR_PROCESSADOS ("")
		;
		
	    private String defaultValue;
	    
	    KEYS(String defaultValue) {
	    	this.defaultValue = defaultValue;
	    }
	     
	    @Override
	    public String getValorDefault() {
	        return defaultValue;
	    }
	}

	protected void readConfig() {
		tefDir = new File(getOrderProcessorConfig().getString(KEYS.TEF_INPUT_DIR));
		// When TEF_DIR_PROCESSADOS is blank, processed files go to a sibling "tefprocessados"
		// directory, e.g. /data/tef gives /data/tefprocessados.
		String defaultProcessados = new File(tefDir.getParentFile(), "tefprocessados").getAbsolutePath();
		String processados = getOrderProcessorConfig().getString(KEYS.TEF_DIR_PROCESSADOS);
		tefDirProcessados = new File(StringUtils.isBlank(processados) ? defaultProcessados : processados);
		cnpjEmit = new UCpfCnpj(getOrderProcessorConfig().getString(KEYS.EMIT_CNPJ));
		serie = getOrderProcessorConfig().getInt(KEYS.SERIE);
		
	}

	@Override
	public EnviNFeDocument convertToNFe(final String stationId, final OrderBean<RO, EID> orderBean) throws NFeConversionException {
		// Overwrites any series already on the caller's order bean with the configured one.
		orderBean.setSerie(serie);
		return super.convertToNFe(stationId, orderBean);
	}
	
}
