/*
 * Loads per-product complement data once, at construction, from a UTF-8 pipe-delimited text file
 * and serves it per order item. Each "PROD" group becomes a ComplementoProdutoBean kept in memory
 * under its product code. A lookup by the item's cProd throws NoSuchElementException when no group
 * had that code, and otherwise returns a clone when cloning works, so callers can change the
 * result without touching the cached entry.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import br.com.zenmeren.me.orderprocessor.complementadores.ComplementoProdutoBean;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProduto;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProdutoProvider;
import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.LeitorTextoDelimitado;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FileConfigComplementoProdutoProvider implements IComplementoProdutoProvider {

	private static Logger log = Logger.getLogger(FileConfigComplementoProdutoProvider.class);
	
	private File configFile;
	private Map<String, ComplementoProdutoBean> mapProd = new HashMap<String, ComplementoProdutoBean>();	
	
	public FileConfigComplementoProdutoProvider(File configFile) {
		
		this.configFile = configFile;
		// Parsing happens inside the constructor, so a bad numeric field makes construction itself
		// fail with NumberFormatException.
		init();
	}

	private void init() {
		
		LeitorTextoDelimitado leitor = 
			new LeitorTextoDelimitado(Arquivo.getConteudos(configFile, "UTF-8"), "\\|");
		
		LeitorTextoDelimitado.Grupo prod;
		while((prod = leitor.getProximoGrupo("PROD")) != null) {
			// Fields are read purely by position: i advances one field per setter, so the file's
			// columns must follow this exact sequence, and adding a column shifts every later
			// field.
			int i = 0;
			ComplementoProdutoBean bean = new ComplementoProdutoBean();
			bean.setcProd(prod.getCampo(i++));
			bean.setcEAN(prod.getCampo(i++));
			bean.setxProd(prod.getCampo(i++));
			bean.setNCM(prod.getCampo(i++));
			bean.setCEST(prod.getCampo(i++));
			bean.setEXTIPI(prod.getCampo(i++));
			bean.setCFOP(prod.getCampo(i++));
			bean.setuCom(prod.getCampo(i++));
			bean.setvUnCom(getDouble(prod.getCampo(i++)));
			bean.setuTrib(prod.getCampo(i++));
			bean.setvUnTrib(getDouble(prod.getCampo(i++)));
			bean.setvDesc(getDouble(prod.getCampo(i++)));
			bean.setvOutro(getDouble(prod.getCampo(i++)));
			bean.setIndTot(getInteger(prod.getCampo(i++)));
			bean.setInfAdProd(prod.getCampo(i++));
			bean.setArredondamento(prod.getCampo(i++));
			bean.setIcmsOrig(getInteger(prod.getCampo(i++)));
			bean.setIcmsCSOSN(prod.getCampo(i++));
			bean.setIcmsCST(prod.getCampo(i++));
			bean.setIcmsModBC(getInteger(prod.getCampo(i++)));
			bean.setIcmsPRedBC(getDouble(prod.getCampo(i++)));
			bean.setIcmsPICMS(getDouble(prod.getCampo(i++)));
			bean.setIcmsModBCST(getInteger(prod.getCampo(i++)));
			bean.setIcmsPMVAST(getDouble(prod.getCampo(i++)));
			bean.setIcmsPRedBCST(getDouble(prod.getCampo(i++)));
			bean.setIcmsPICMSST(getDouble(prod.getCampo(i++)));
			// campo ignorado
			i++;
			// Because of the skipped column, pCredSN is the field at index 27, and a full group
			// has 34 fields, indexes 0 through 33, ending with cBenef.
			bean.setIcmsPCredSN(getDouble(prod.getCampo(i++)));
			bean.setIcmsMotDesICMS(getInteger(prod.getCampo(i++)));
			bean.setcEANTrib(prod.getCampo(i++));
			bean.setIcmsPST(getDouble(prod.getCampo(i++)));
			bean.setIndEscala(prod.getCampo(i++));
			bean.setCNPJFab(prod.getCampo(i++));
			bean.setcBenef(prod.getCampo(i++));
			
			// A later group with the same product code overwrites the earlier one.
			mapProd.put(bean.getcProd(), bean);
		}
	}

	private Double getDouble(String value) {
		// A blank or absent field becomes null rather than zero; any other text must parse as a
		// Java double, with a dot as the decimal separator, so "1,5" throws.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return Double.parseDouble(value);
	}

	private Integer getInteger(String value) {
		// Same rule for integers: blank gives null, and text such as "1.0" throws
		// NumberFormatException.
		if (StringUtils.isBlank(value)) {
			return null;
		}
		return Integer.parseInt(value);
	}

	@Override
	public IComplementoProduto getComplementoProduto(OrderItemBean itemBean) {
		ComplementoProdutoBean cpb = mapProd.get(itemBean.getcProd());
		if (cpb == null) 
			throw new NoSuchElementException(itemBean.getcProd());
			
		// If clone throws CloneNotSupportedException, the shared cached bean itself is returned,
		// so changes the caller makes would then show up in later lookups.
		try {
			return (IComplementoProduto) cpb.clone();
		} catch (CloneNotSupportedException e) {
			log.debug(e);
			return cpb;
		}
	}

}
