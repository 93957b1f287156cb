/*
 * Routes each print request to a generator chosen by the document version and returns the
 * generated JasperPrint or text printout. Generators are built on first use and cached per
 * version, so later calls for the same version reuse the same instance with the shared
 * ConfigImpressao. Each public method only resolves the generator and forwards its arguments
 * unchanged.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.xmlbeans.XmlException;

public class GeradorDameDelegator {

	/**
	 * Holds at most one generator per version. Only criarGeradorDame writes to it, so an override
	 * that skips the put builds a new generator on every call.
	 */
	private Map<VERSAO_ME, GeradorDame> geradoresDame = Collections.synchronizedMap(new HashMap<VERSAO_ME, GeradorDame>());
	private final ConfigImpressao config;

	public GeradorDameDelegator(ConfigImpressao config) {
		this.config = config;
	}

	public JasperPrint gerarDAME(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt, String mensagemFisco) throws XmlException {

		return getGeradorDame(versao).gerarDAME(xml, custom, nProt, dhProt, mensagemFisco);
	}

	public JasperPrint gerarDameComPix(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt, String mensagemFisco, String dadosPix) throws XmlException {

		return getGeradorDame(versao).gerarDameComPix(xml, custom, nProt, dhProt, mensagemFisco, dadosPix);
	}

	public ImpressaoDFeEmTexto gerarImpressaoTexto(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco) throws XmlException {

		return getGeradorDame(versao).gerarImpressaoTexto(xml, custom, nProt, dhProt, qrCode, mensagemFisco);
	}

	public JasperPrint gerarDAME(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco) throws XmlException {

		return getGeradorDame(versao).gerarDAME(xml, custom, nProt, dhProt, qrCode, mensagemFisco);
	}

	public JasperPrint gerarDAME(String xml, VERSAO_ME versao, String custom, Long nProt, Date dhProt, String qrCode, String mensagemFisco, Long nProtCancelamento, Date dhRegEvento) throws XmlException {

		return getGeradorDame(versao).gerarDAME(xml, custom, nProt, dhProt, qrCode, mensagemFisco, nProtCancelamento, dhRegEvento);
	}

	/**
	 * The version is read from the DTO itself rather than passed in separately.
	 */
	public JasperPrint gerarDameDto(GeradorDameDto geradorDameDto) throws XmlException {
		return getGeradorDame(geradorDameDto.getVersao()).gerarDameDto(geradorDameDto);
	}

	/**
	 * Double-checked lookup: the unlocked read serves cached versions cheaply, and the second read
	 * under the lock stops two threads from both building a generator for the same new version. A
	 * null version reaches criarGeradorDame and fails on getModelo().
	 */
	private GeradorDame getGeradorDame(VERSAO_ME versao) {
		GeradorDame geradorDame = geradoresDame.get(versao);
		if (geradorDame == null) {
			synchronized (this) {
				geradorDame = geradoresDame.get(versao);
				if (geradorDame == null) {
					geradorDame = criarGeradorDame(config, versao);
				}
			}
		}
		return geradorDame;
	}

	/**
	 * Picks the generator class from the version's document model, stores it in the cache, and
	 * returns it.
	 */
	protected GeradorDame criarGeradorDame(ConfigImpressao config, VERSAO_ME versao) {
		GeradorDame geradorDame;
		switch (versao.getModelo()) {
			case NFE:
				geradorDame = new GeradorDanfe(config, versao);
				geradoresDame.put(versao, geradorDame);
				break;
			case CTE:
				geradorDame = new GeradorDacte(config, versao);
				geradoresDame.put(versao, geradorDame);
				break;
			case NFCE:
				geradorDame = new GeradorDanfce(config, versao);
				geradoresDame.put(versao, geradorDame);
				break;
			case MDFE:
				geradorDame = new GeradorDamdfe(config, versao);
				geradoresDame.put(versao, geradorDame);
				break;
			case SAT_CFE:
				geradorDame = new GeradorDacfe(config, versao);
				geradoresDame.put(versao, geradorDame);
				break;
			// Any model outside the five handled cases is rejected, and nothing is cached for it.
			default:
				throw new IllegalArgumentException("Versao nao reconhecida: " + versao.toString());
		}
		return geradorDame;
	}
}
