/*
 * Supplies the issuer's fixed invoice data (nature of operation, presence indicator, emitter name,
 * address, tax registrations, series and benefit code) for one CNPJ. Each getter reads its
 * ORDERPROCESSOR_KEYS entry from the MTPConfig instance bound to that CNPJ when the provider is
 * built. A few getters convert the stored text: the state code becomes a UF and the series becomes
 * an Integer.
 */
package br.com.zenmeren.me.orderprocessor;

import br.com.zenmeren.me.orderprocessor.nfeconvert.INFCeFixedInfoProvider;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import org.apache.commons.lang3.StringUtils;

/**
 * Provider de informacoes fixas do periferico. Utiliza
 * {@link MTPConfig} como mecanismo de armazenamento dos dados.
 */
public class PerifericoFixedInfoProvider implements INFCeFixedInfoProvider {
	private UCpfCnpj cnpjEmit;
	private MTPConfig config;
	/**
	 * Defaults to true and is only stored here; it is exposed through the interface so the
	 * consumer decides whether missing fixed data is an error.
	 */
	private boolean throwExceptionWhenFixedInfoNotFound = true;
	
	public PerifericoFixedInfoProvider(UCpfCnpj cnpjEmit) {
		this.cnpjEmit = cnpjEmit;
		// The config is resolved once per provider, so all getters read the settings of the CNPJ
		// given here.
		this.config = MTPConfig.getInstance(cnpjEmit);
	}
	
	@Override
	public UCpfCnpj getEmitCnpj() {
		return this.cnpjEmit;
	}

	@Override
	public String getIdeNatOp() {
		return this.config.getString(ORDERPROCESSOR_KEYS.NAT_OP);
	}

	@Override
	public String getIdeIndPres() {
		// No explicit fallback is passed, so an unset value uses the enum default of "1" for this
		// key.
		return this.config.getString(ORDERPROCESSOR_KEYS.INDICADOR_PRESENCA);
	}
	
	@Override
	public String getEmitXNome() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_XNOME);
	}

	@Override
	public String getEmitXFant() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_XFANT);
	}

	@Override
	public String getEmitEnderXLgr() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_XLGR);
	}

	@Override
	public String getEmitEnderNro() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_NRO);
	}

	@Override
	public String getEmitEnderXCpl() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_XCPL);
	}

	@Override
	public String getEmitEnderXBairro() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_XBAIRRO);
	}

	@Override
	public String getEmitEnderCMun() {
		// Passes an explicit null fallback instead of relying on the key's default, so an unset
		// municipality code can come back as null.
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_CMUN, null);
	}

	@Override
	public String getEmitEnderXMun() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_XMUN);
	}

	@Override
	public UF getEmitEnderUF() {
		String uf = this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_SIGLA_UF);
		// Blank or unset returns null without calling UF.fromSigla; otherwise " sp " is trimmed
		// and upper-cased to "SP" before the lookup.
		if (StringUtils.isBlank(uf))
			return null;
		return UF.fromSigla(uf.trim().toUpperCase());
	}

	@Override
	public String getEmitEnderCep() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_CEP);
	}

	@Override
	public String getEmitEnderFone() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_ENDER_FONE);
	}

	@Override
	public String getEmitIE() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_IE);
	}

	@Override
	public String getEmitIEST() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_IEST);
	}

	@Override
	public String getEmitIM() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_IM);
	}

	@Override
	public String getEmitCNAE() {
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_CNAE);
	}

	@Override
	public String getEmitCRT() {
		// Same explicit null fallback as the municipality code.
		return this.config.getString(ORDERPROCESSOR_KEYS.EMIT_CRT, null);
	}

	@Override
	public Integer getSerie() {
		String serie = this.config.getString(ORDERPROCESSOR_KEYS.SERIE);
		// " 1 " becomes 1, and blank gives null; non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		if (StringUtils.isNotBlank(serie))
			return Integer.valueOf(serie.trim());
		else return null;
	}

	@Override
	public boolean isThrowExceptionWhenFixedInfoNotFound() {
		return this.throwExceptionWhenFixedInfoNotFound;
	}

	public void setThrowExceptionWhenFixedInfoNotFound(
			boolean throwExceptionWhenFixedInfoNotFound) {
		this.throwExceptionWhenFixedInfoNotFound = throwExceptionWhenFixedInfoNotFound;
	}
	
	@Override
	public String getcBenef() {
		return this.config.getString(ORDERPROCESSOR_KEYS.C_BENEF);
	}
}
