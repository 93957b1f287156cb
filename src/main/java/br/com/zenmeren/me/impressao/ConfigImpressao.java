/*
 * Holds the printing configuration as a mutable bean extending ConfigDame: normal and contingency
 * printers, folders, cache settings and queue settings. An instance initializer supplies defaults.
 * The copy constructor passes each getter of a template into the matching setter. setImpressora
 * sends a parsed XML printer element to the normal or the contingency slot. Most setters just
 * assign, but a few reject some inputs and two getters fill in a default on first read, so a
 * getter may not return what was last set.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dame.ConfigDame;
import br.com.zenmeren.impressao.NomeAPIImpressao;

import java.io.File;

import org.dom4j.Element;

/**
 * Configuracao relacionada a impressao (impressoras, pastas...).
 *
 */
public class ConfigImpressao extends ConfigDame {

	/**
	 * Normal-slot printer; setImpressora fills it when the element's lowercased tipo is "normal",
	 * otherwise it stays null until set.
	 */
	private ConfigImpressora impressoraNormal;
	/**
	 * Contingency-slot printer; setImpressora puts here every element whose tipo is not "normal",
	 * including a null element, which yields a printer with null tipo.
	 */
	private ConfigImpressora impressoraContingencia;
	private File pastaDame;
	private boolean salvarDame;
	private File dirLogos;
	private String messageSelector;
	private boolean imprimirDocumentosAdicionais;
	private boolean servicoImpressaoInicializado;
	private boolean usarCache;
	private String localCacheDiretorio;
	private boolean impressoraEmLote;
	/**
	 * Starts at 100 from the initializer; the setter accepts any int, including zero and
	 * negatives.
	 */
	private int pdfLimite;
	private boolean utilizarAPICustomizada;
	private NomeAPIImpressao api;
	private boolean atualizarStatusImpressao;
	private boolean imprimirEmDocumentoUnico;
	private boolean utilizarImplementacaoJasperParaImpressao;
	/**
	 * Always 1 or more: the initializer sets 1 and setThreads stores only values above 1.
	 */
	private Integer threads;
	private boolean filaIdleManagerEnabled;
	/**
	 * May be null; getTimeToSleep writes 30 here on the first read that finds it null.
	 */
	private Integer timeToSleep;
	/**
	 * May be null; getSleepingTime writes 45000 here on the first read that finds it null.
	 */
	private Long sleepingTime;
	/**
	 * Never null and never negative: it starts at 0 and the setter drops null or negative input.
	 */
	private Long minTimeBetweenConsumption;
	private boolean fazerLockPorImpressora;
	private boolean imprimirNaImpressoraPadraoSeImpressoraIndisponivel;
	private boolean descartarMensagemSeImpressoraIndisponivel;
	private boolean impressaoComPreImpressao;
	private File dadpre;
	private File subdadpre;
	private File daColeta;
	private File daResumoColeta;
	private File daVenda;
	private String enderecoImpressora;
	/**
	 * May be null and has no default, unlike most numeric settings in this class.
	 */
	private Integer portaImpressora;
	private boolean testeImpressaoPreImpressao;
	private boolean usarCachePreImpressao;
	private String localCacheDiretorioPreImpressao;
	private boolean salvarPdfImpressaoLote;
	private boolean gerarDanfceReduzida;
	/**
	 * May be null and has no default; the copy constructor copies it as is.
	 */
	private Integer localCacheTentativas;

	{
		// Definindo valor padrao.
		imprimirDocumentosAdicionais = true;
		servicoImpressaoInicializado = true;
		usarCache = false;
		impressoraEmLote = false;
		pdfLimite = 100;
		utilizarImplementacaoJasperParaImpressao = true;
		threads = 1;
		filaIdleManagerEnabled = true;
		minTimeBetweenConsumption = 0L;
		fazerLockPorImpressora = false;
		imprimirNaImpressoraPadraoSeImpressoraIndisponivel = true;
		descartarMensagemSeImpressoraIndisponivel = false;
		impressaoComPreImpressao = false;
		usarCachePreImpressao = false;
		salvarPdfImpressaoLote = false;
		gerarDanfceReduzida = false;
	}

	/**
	 * Leaves every setting at its initializer default, or null or false where no default is given.
	 */
	public ConfigImpressao() {

	}

	/** Construtor de copia */
	public ConfigImpressao(ConfigImpressao template) {

		// Shallow copy: the ConfigImpressora and File objects are shared with the template, so
		// changing a printer's settings through one config shows in the other.
		setImpressoraNormal(template.getImpressoraNormal());
		setImpressoraContingencia(template.getImpressoraContingencia());
		setPastaDame(template.getPastaDame());
		setSalvarDame(template.isSalvarDame());
		setDirLogos(template.getDirLogos());
		setMessageSelector(template.getMessageSelector());
		setImprimirDocumentosAdicionais(template.isImprimirDocumentosAdicionais());
		setUsarCache(template.isUsarCache());
		setLocalCacheDiretorio(template.getLocalCacheDiretorio());
		setImpressoraEmLote(template.isImpressoraEmLote());
		setPDFLimite(template.getPDFLimite());
		// getThreads is unboxed into setThreads, which ignores values of 1 or less; the template
		// always holds at least 1, so the copy ends with the same count.
		setThreads(template.getThreads());
		setUtilizarAPICustomizada(template.isUtilizarAPICustomizada());
		setApi(template.getApi());
		setUtilizarImplementacaoJasperParaImpressao(template.isUtilizarImplementacaoJasperParaImpressao());
		setFilaIdleManagerEnabled(template.getFilaIdleManagerEnabled());
		// getTimeToSleep and getSleepingTime fill their defaults into the template when null, so
		// the copy gets 30 and 45000 rather than null, and the template's own fields change as a
		// side effect.
		setTimeToSleep(template.getTimeToSleep());
		setSleepingTime(template.getSleepingTime());
		// The template's value is never null or negative, so the setter always accepts it.
		setMinTimeBetweenConsumption(template.getMinTimeBetweenConsumption());
		setImprimirEmDocumentoUnico(template.isImprimirEmDocumentoUnico());
		setSalvarPdfImpressaoLote(template.isSalvarPdfImpressaoLote());
		// The logo setting comes from the ConfigDame parent and is copied here along with this
		// class's own fields.
		setLogoPadrao(template.getLogoPadrao());
		setImpressaoComPreImpressao(template.isImpressaoComPreImpressao());
		setDadpre(template.getDadpre());
		setSubdadpre(template.getSubdadpre());
		setEnderecoImpressora(template.getEnderecoImpressora());
		setPortaImpressora(template.getPortaImpressora());
		setTesteImpressaoPreImpressao(template.isTesteImpressaoPreImpressao());
		setUsarCachePreImpressao(template.isUsarCachePreImpressao());
		setLocalCacheDiretorioPreImpressao(template.getLocalCacheDiretorioPreImpressao());
		setDaColeta(template.getDaColeta());
		setDaResumoColeta(template.getDaResumoColeta());
		setDaVenda(template.getDaVenda());
		setLocalCacheTentativas(template.getLocalCacheTentativas());
		setGerarDanfceReduzida(template.isGerarDanfceReduzida());
		setAtualizarStatusImpressao(template.isAtualizarStatusImpressao());
		setFazerLockPorImpressora(template.isFazerLockPorImpressora());
		setImprimirNaImpressoraPadraoSeImpressoraIndisponivel(template.isImprimirNaImpressoraPadraoSeImpressoraIndisponivel());
		setDescartarMensagemSeImpressoraIndisponivel(template.isDescartarMensagemSeImpressoraIndisponivel());
		setServicoImpressaoInicializado(template.isServicoImpressaoInicializado());
	}

	/**
	 * Builds a ConfigImpressora from the element and files it by tipo. That constructor lowercases
	 * tipo, so "Normal" or "NORMAL" both go to the normal slot. Any other value goes to
	 * contingency. A second element with the same tipo replaces the first.
	 */
	public void setImpressora(Element ximp) {
		final ConfigImpressora ci = new ConfigImpressora(ximp);

		if ("normal".equals(ci.getTipo())) {
			setImpressoraNormal(ci);
		} else {
			setImpressoraContingencia(ci);
		}
	}

	public ConfigImpressora getImpressoraNormal() {
		return impressoraNormal;
	}

	public void setImpressoraNormal(ConfigImpressora impressoraNormal) {
		this.impressoraNormal = impressoraNormal;
	}

	public ConfigImpressora getImpressoraContingencia() {
		return impressoraContingencia;
	}

	public void setImpressoraContingencia(ConfigImpressora impressoraContingencia) {
		this.impressoraContingencia = impressoraContingencia;
	}

	public File getPastaDame() {
		return pastaDame;
	}

	public void setPastaDame(File pastaDame) {
		this.pastaDame = pastaDame;
	}

	public boolean isSalvarDame() {
		return salvarDame;
	}

	public void setSalvarDame(boolean salvarDame) {
		this.salvarDame = salvarDame;
	}

	public File getDirLogos() {
		return dirLogos;
	}

	public void setDirLogos(File dirLogos) {
		this.dirLogos = dirLogos;
	}

	public String getMessageSelector() {
		return messageSelector;
	}

	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}

	public boolean isImprimirDocumentosAdicionais() {
		return imprimirDocumentosAdicionais;
	}

	public void setImprimirDocumentosAdicionais(boolean imprimirDocumentosAdicionais) {
		this.imprimirDocumentosAdicionais = imprimirDocumentosAdicionais;
	}

	public boolean isServicoImpressaoInicializado() {
		return servicoImpressaoInicializado;
	}

	public void setServicoImpressaoInicializado(boolean servicoImpressaoInicializado) {
		this.servicoImpressaoInicializado = servicoImpressaoInicializado;
	}

	/**
	 * Named get rather than is; the copy constructor reads the flag through this name.
	 */
	public boolean getFilaIdleManagerEnabled() {
		return filaIdleManagerEnabled;
	}

	public void setFilaIdleManagerEnabled(boolean ativarFchecaFila) {
		this.filaIdleManagerEnabled = ativarFchecaFila;
	}

	/**
	 * If the field is null, this getter stores 30 in it, so after setTimeToSleep(null) the next
	 * read returns 30 and keeps it.
	 */
	public Integer getTimeToSleep() {
		if (timeToSleep == null) {
			timeToSleep = 30;
		}
		return timeToSleep;
	}

	public void setTimeToSleep(Integer timeToSleep) {
		this.timeToSleep = timeToSleep;
	}

	/**
	 * Same lazy default as getTimeToSleep, with 45000 in place of 30.
	 */
	public Long getSleepingTime() {
		if (sleepingTime == null) {
			sleepingTime = 45000L;
		}
		return sleepingTime;
	}

	public void setSleepingTime(Long sleepingTime) {
		this.sleepingTime = sleepingTime;
	}

	public boolean isUsarCache() {
		return usarCache;
	}

	public void setUsarCache(boolean usarCache) {
		this.usarCache = usarCache;
	}

	public String getLocalCacheDiretorio() {
		return localCacheDiretorio;
	}

	public void setLocalCacheDiretorio(String localCacheDiretorio) {
		this.localCacheDiretorio = localCacheDiretorio;
	}

	public boolean isImpressoraEmLote() {
		return impressoraEmLote;
	}

	public void setImpressoraEmLote(boolean impressoraEmLote) {
		this.impressoraEmLote = impressoraEmLote;
	}

	public Long getMinTimeBetweenConsumption() {
		return minTimeBetweenConsumption;
	}

	/**
	 * Null or negative input is ignored and the previous value stays:
	 * setMinTimeBetweenConsumption(-5L) after 200L leaves 200, while 0 is accepted.
	 */
	public void setMinTimeBetweenConsumption(Long minTimeBetweenConsumption) {
		if (minTimeBetweenConsumption != null && minTimeBetweenConsumption >= 0) {
			this.minTimeBetweenConsumption = minTimeBetweenConsumption;
		}

	}

	public int getPDFLimite() {
		return pdfLimite;
	}

	public void setPDFLimite(int pdfLimite) {
		this.pdfLimite = pdfLimite;
	}

	public boolean isUtilizarAPICustomizada() {
		return utilizarAPICustomizada;
	}

	public void setUtilizarAPICustomizada(boolean utilizarAPICustomizada) {
		this.utilizarAPICustomizada = utilizarAPICustomizada;
	}

	public NomeAPIImpressao getApi() {
		return api;
	}

	public void setApi(NomeAPIImpressao implementacao) {
		this.api = implementacao;
	}

	public boolean isUtilizarImplementacaoJasperParaImpressao() {
		return utilizarImplementacaoJasperParaImpressao;
	}

	public void setUtilizarImplementacaoJasperParaImpressao(boolean utilizarImplementacaoJasperParaImpressao) {
		this.utilizarImplementacaoJasperParaImpressao = utilizarImplementacaoJasperParaImpressao;
	}

	public Integer getThreads() {
		return threads;
	}

	/**
	 * Only values above 1 are stored: after setThreads(4), a call to setThreads(1) or
	 * setThreads(0) leaves 4, so this setter cannot bring the count back to 1.
	 */
	public void setThreads(int threads) {
		if (threads > 1) {
			this.threads = threads;
		}
	}

	public boolean isFazerLockPorImpressora() {
		return fazerLockPorImpressora;
	}

	public void setFazerLockPorImpressora(boolean fazerLockPorImpressora) {
		this.fazerLockPorImpressora = fazerLockPorImpressora;
	}

	public boolean isImprimirNaImpressoraPadraoSeImpressoraIndisponivel() {
		return imprimirNaImpressoraPadraoSeImpressoraIndisponivel;
	}

	public void setImprimirNaImpressoraPadraoSeImpressoraIndisponivel(boolean imprimirNaImpressoraPadraoSeImpressoraIndisponivel) {
		this.imprimirNaImpressoraPadraoSeImpressoraIndisponivel = imprimirNaImpressoraPadraoSeImpressoraIndisponivel;
	}

	public boolean isDescartarMensagemSeImpressoraIndisponivel() {
		return descartarMensagemSeImpressoraIndisponivel;
	}

	public void setDescartarMensagemSeImpressoraIndisponivel(boolean descartarMensagemSeImpressoraIndisponivel) {
		this.descartarMensagemSeImpressoraIndisponivel = descartarMensagemSeImpressoraIndisponivel;
	}

	public boolean isAtualizarStatusImpressao() {
		return atualizarStatusImpressao;
	}

	public void setAtualizarStatusImpressao(boolean atualizarStatusImpressao) {
		this.atualizarStatusImpressao = atualizarStatusImpressao;
	}

	public boolean isImprimirEmDocumentoUnico() {
		return imprimirEmDocumentoUnico;
	}

	public void setImprimirEmDocumentoUnico(boolean imprimirEmDocumentoUnico) {
		this.imprimirEmDocumentoUnico = imprimirEmDocumentoUnico;
	}

	/**
	 * Fixed answer for this configuration, with no field or setter behind it.
	 */
	public boolean isPeriferico() {
		return false;
	}

	public boolean isImpressaoComPreImpressao() {
		return impressaoComPreImpressao;
	}

	public void setImpressaoComPreImpressao(boolean impressaoComPreImpressao) {
		this.impressaoComPreImpressao = impressaoComPreImpressao;
	}

	public File getDadpre() {
		return dadpre;
	}

	public void setDadpre(File dadpre) {
		this.dadpre = dadpre;
	}

	public File getSubdadpre() {
		return subdadpre;
	}

	public void setSubdadpre(File subdadpre) {
		this.subdadpre = subdadpre;
	}

	public String getEnderecoImpressora() {
		return enderecoImpressora;
	}

	public void setEnderecoImpressora(String enderecoImpressora) {
		this.enderecoImpressora = enderecoImpressora;
	}

	public Integer getPortaImpressora() {
		return portaImpressora;
	}

	public void setPortaImpressora(Integer portaImpressora) {
		this.portaImpressora = portaImpressora;
	}

	public boolean isTesteImpressaoPreImpressao() {
		return testeImpressaoPreImpressao;
	}

	public void setTesteImpressaoPreImpressao(boolean testeImpressaoPreImpressao) {
		this.testeImpressaoPreImpressao = testeImpressaoPreImpressao;
	}

	public boolean isUsarCachePreImpressao() {
		return usarCachePreImpressao;
	}

	public void setUsarCachePreImpressao(boolean usarCachePreImpressao) {
		this.usarCachePreImpressao = usarCachePreImpressao;
	}

	public String getLocalCacheDiretorioPreImpressao() {
		return localCacheDiretorioPreImpressao;
	}

	public void setLocalCacheDiretorioPreImpressao(String localCacheDiretorioPreImpressao) {
		this.localCacheDiretorioPreImpressao = localCacheDiretorioPreImpressao;
	}

	public void setSalvarPdfImpressaoLote(boolean salvarPdfImpressaoLote) {
		this.salvarPdfImpressaoLote = salvarPdfImpressaoLote;
	}

	public boolean isSalvarPdfImpressaoLote() {
		return salvarPdfImpressaoLote;
	}

	public File getDaColeta() {
		return daColeta;
	}

	public void setDaColeta(File daColeta) {
		this.daColeta = daColeta;
	}

	public File getDaResumoColeta() {
		return daResumoColeta;
	}

	public void setDaResumoColeta(File daResumoColeta) {
		this.daResumoColeta = daResumoColeta;
	}

	public File getDaVenda() {
		return daVenda;
	}

	public void setDaVenda(File daVenda) {
		this.daVenda = daVenda;
	}

	public Integer getLocalCacheTentativas() {
		return localCacheTentativas;
	}

	public void setLocalCacheTentativas(Integer localCacheTentativas) {
		this.localCacheTentativas = localCacheTentativas;
	}

	/**
	 * Overrides the ConfigDame accessor with this class's own flag, which defaults to false and is
	 * copied by the copy constructor.
	 */
	@Override
	public boolean isGerarDanfceReduzida() {
		return gerarDanfceReduzida;
	}

	public void setGerarDanfceReduzida(boolean gerarDanfceReduzida) {
		this.gerarDanfceReduzida = gerarDanfceReduzida;
	}
}
