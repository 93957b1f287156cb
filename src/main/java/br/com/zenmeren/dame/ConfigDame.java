package br.com.zenmeren.dame;

import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuracao da geracao do documento auxiliar (DAME): modelos jasper (DAME e sub-DAME) por CNPJ do
 * emitente, com um modelo padrao (CNPJ nulo), logo padrao, parametros extras dos relatorios e os dados
 * do boleto.
 */
public class ConfigDame {

	/**
	 * Lookups rely on UCpfCnpj equals and hashCode; the null key holds the default model, which
	 * HashMap allows.
	 */
	private final Map<UCpfCnpj, File> dames = new HashMap<UCpfCnpj, File>();
	private final Map<UCpfCnpj, File> subdames = new HashMap<UCpfCnpj, File>();
	private File logoPadrao;
	private Map<String, Object> parametros = new HashMap<String, Object>();
	private String classBoleto;
	private String pathLogoBoleto;
	private String pathJasperBoleto;
	private String pathJasperBoletoBrasal;
	private String pathImgAdicionalBoleto;
	private String informativoBoleto;

	/** O modelo do emitente, ou o padrao se o emitente nao tem um proprio. */
	public File getDame(UCpfCnpj cnpj) {
		// A null cnpj skips the per-issuer lookup. With only a default set, any cnpj gets the
		// default; with nothing set, the result is null.
		File dame = cnpj != null ? dames.get(cnpj) : null;
		return dame != null ? dame : dames.get(null);
	}

	/** Guarda o modelo do emitente; com cnpj nulo, o modelo padrao. */
	public void setDame(UCpfCnpj cnpj, File dame) {
		// Putting the same cnpj again replaces the earlier file, and a null file makes getDame
		// fall back to the default for that cnpj.
		dames.put(cnpj, dame);
	}

	/**
	 * Same fallback as getDame, but over the separate subdames map, so its default is independent
	 * of the DAME default.
	 */
	public File getSubdame(UCpfCnpj cnpj) {
		File subdame = cnpj != null ? subdames.get(cnpj) : null;
		return subdame != null ? subdame : subdames.get(null);
	}

	public void setSubdame(UCpfCnpj cnpj, File subdame) {
		subdames.put(cnpj, subdame);
	}

	/** Modelo do documento cancelado; nulo quando nao ha um proprio. */
	public File getDameCancelada(UCpfCnpj cnpj) {
		return null;
	}

	/** Pasta dos artefatos jasper: a do modelo padrao. */
	public File getPastaArtefatos() {
		// Depends only on the default model, so with no default set this is null even if
		// per-issuer models exist.
		File dame = getDame(null);
		// getAbsoluteFile lets a bare relative name such as "dame.jasper" resolve against the
		// working directory instead of giving a null parent.
		return dame != null ? dame.getAbsoluteFile().getParentFile() : null;
	}

	public File getLogoPadrao() {
		return logoPadrao;
	}

	public void setLogoPadrao(File logoPadrao) {
		this.logoPadrao = logoPadrao;
	}

	/** Parametros extras passados aos relatorios e a impressao em texto (ex.: "TAMANHO_PAPEL"). */
	public Map<String, Object> getParametros() {
		// Returns the live map, so entries added by callers go into this configuration.
		return parametros;
	}

	/**
	 * Replaces the map outright; null is accepted and replaces the empty default.
	 */
	public void setParametros(Map<String, Object> parametros) {
		this.parametros = parametros;
	}

	public boolean isGerarDanfceReduzida() {
		return false;
	}

	public String getClassBoleto() {
		return classBoleto;
	}

	public void setClassBoleto(String classBoleto) {
		this.classBoleto = classBoleto;
	}

	public String getPathLogoBoleto() {
		return pathLogoBoleto;
	}

	public void setPathLogoBoleto(String pathLogoBoleto) {
		this.pathLogoBoleto = pathLogoBoleto;
	}

	public String getPathJasperBoleto() {
		return pathJasperBoleto;
	}

	public void setPathJasperBoleto(String pathJasperBoleto) {
		this.pathJasperBoleto = pathJasperBoleto;
	}

	public String getPathJasperBoletoBrasal() {
		return pathJasperBoletoBrasal;
	}

	public void setPathJasperBoletoBrasal(String pathJasperBoletoBrasal) {
		this.pathJasperBoletoBrasal = pathJasperBoletoBrasal;
	}

	public String getPathImgAdicionalBoleto() {
		return pathImgAdicionalBoleto;
	}

	public void setPathImgAdicionalBoleto(String pathImgAdicionalBoleto) {
		this.pathImgAdicionalBoleto = pathImgAdicionalBoleto;
	}

	public String getInformativoBoleto() {
		return informativoBoleto;
	}

	public void setInformativoBoleto(String informativoBoleto) {
		this.informativoBoleto = informativoBoleto;
	}
}
