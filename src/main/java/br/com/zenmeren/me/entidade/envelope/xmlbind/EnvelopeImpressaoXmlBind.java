/*
 * Converts a print envelope, the electronic message XML plus printing options, to and from an
 * envImp XML document, optionally zipped. All field values are strings here. The
 * EEnvelopeImpressao overloads turn typed fields into those strings and pass them to the
 * 16-argument bindSemCompactacao, and the bind variants zip its result. unbind reverses this: the
 * byte[] form unzips, and the String form parses each element back into typed setters and wraps
 * any failure in BindingException.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.BindingException;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class EnvelopeImpressaoXmlBind {
	private static final Logger LOG = Logger.getLogger(EnvelopeImpressaoXmlBind.class);

	private EnvelopeImpressaoXmlBind() {}

	/**
	 * Same as the 16-argument overload with copiasDfePainel fixed to 1, so this variant always
	 * writes a copiasDfePainel element with text "1".
	 */
	public static byte[] bind(
			String xml,
			String versao,
			String tipoEmissao,
			String impressora,
			String conteudoCustom,
			String xmlCustom,
			String chave,
			String reimpressao,
			String nProt,
			Date dhProt,
			String copias,
			String qrCode,
			String idLote,
			String ambiente,
			String mensagemFisco) {
		String bindSemCompactacao = bindSemCompactacao(xml, versao, tipoEmissao, impressora, conteudoCustom, xmlCustom,
				chave, reimpressao, nProt, dhProt, copias, qrCode, idLote, ambiente, mensagemFisco, Integer.valueOf(1));
		return ArquivoCompress.zip(bindSemCompactacao);
	}

	public static byte[] bind(
			String xml,
			String versao,
			String tipoEmissao,
			String impressora,
			String conteudoCustom,
			String xmlCustom,
			String chave,
			String reimpressao,
			String nProt,
			Date dhProt,
			String copias,
			String qrCode,
			String idLote,
			String ambiente,
			String mensagemFisco,
			Integer copiasDfePainel) {
		String bindSemCompactacao = bindSemCompactacao(xml, versao, tipoEmissao, impressora, conteudoCustom, xmlCustom,
				chave, reimpressao, nProt, dhProt, copias, qrCode, idLote, ambiente,mensagemFisco, copiasDfePainel);
		return ArquivoCompress.zip(bindSemCompactacao);
	}

	/**
	 * xmlME, versao, tpEmis and reimp are written on every call; the rest only when present.
	 * impressora, tpCustom, xmlCustom, qrCode and mensagemFisco are tested with isNotBlank, the
	 * others only against null, so an empty chave or idLote still yields an empty element. unbind
	 * looks elements up by name, so the order written here does not matter to it.
	 */
	public static String bindSemCompactacao(
			String xml,
			String versao,
			String tipoEmissao,
			String impressora,
			String conteudoCustom,
			String xmlCustom,
			String chave,
			String reimpressao,
			String nProt,
			Date dhProt,
			String copias,
			String qrCode,
			String idLote,
			String ambiente,
			String mensagemFisco,
			Integer copiasDfePainel) {
		DocumentFactory factory = DocumentFactory.getInstance();
		Document doc = factory.createDocument();
		final Element root = factory.createElement("envImp");
		doc.setRootElement(root);

		Element xmlME = factory.createElement("xmlME");
		xmlME.setText(xml);
		root.add(xmlME);

		Element mod = factory.createElement("versao");
		mod.setText(versao);
		root.add(mod);

		Element tpEmis = factory.createElement("tpEmis");
		tpEmis.setText(tipoEmissao);
		root.add(tpEmis);

		if (StringUtils.isNotBlank(impressora)) {
			Element imp = factory.createElement("impressora");
			imp.setText(impressora);
			root.add(imp);
		}

		if (StringUtils.isNotBlank(conteudoCustom)) {
			Element tpCustom = factory.createElement("tpCustom");
			tpCustom.setText(conteudoCustom);
			root.add(tpCustom);
		}

		if (StringUtils.isNotBlank(xmlCustom)) {
			Element custom = factory.createElement("xmlCustom");
			custom.setText(xmlCustom);
			root.add(custom);
		}

		if (chave != null) {
			Element chaveAcesso = factory.createElement("chaveAcesso");
			chaveAcesso.setText(chave);
			root.add(chaveAcesso);
		}

		Element reimp = factory.createElement("reimp");
		reimp.setText(reimpressao);
		root.add(reimp);

		if (nProt != null) {
			Element xprot = factory.createElement("nProt");
			xprot.setText(nProt);
			root.add(xprot);
		}
		if (dhProt != null) {
			Element xdhProt = factory.createElement("dhProt");
			// Uses the same pattern that unbind passes to Data.toDate, so dhProt survives a round
			// trip to the second; the pattern has no milliseconds or zone, so those are lost.
			xdhProt.setText(Data.formatar(dhProt, "yyyy-MM-dd'T'HH:mm:ss"));
			root.add(xdhProt);
		}
		if (copias != null) {
			Element xcopias = factory.createElement("copias");
			xcopias.setText(copias);
			root.add(xcopias);
		}
		if (copiasDfePainel != null) {
			Element xCopiasDanfePainel = factory.createElement("copiasDfePainel");
			xCopiasDanfePainel.setText(copiasDfePainel.toString());
			root.add(xCopiasDanfePainel);
		}
		if (StringUtils.isNotBlank(qrCode)) {
			Element xQRCode = factory.createElement("qrCode");
			xQRCode.setText(qrCode);
			root.add(xQRCode);
		}
		if (idLote != null) {
			Element xIdLote = factory.createElement("idLote");
			xIdLote.setText(idLote);
			root.add(xIdLote);
		}

		if (ambiente != null) {
			Element tpAmb = factory.createElement("tpAmb");
			tpAmb.setText(ambiente);
			root.add(tpAmb);
		}

		if (StringUtils.isNotBlank(mensagemFisco)) {
			Element xmsg = factory.createElement("mensagemFisco");
			xmsg.setText(mensagemFisco);
			root.add(xmsg);
		}

		return doc.asXML();
	}

	public static byte[] bind(EEnvelopeImpressao env) {
		return compactar(bindSemCompactacao(env));
	}

	public static byte[] compactar(String xmlSemCompactacao) {
		return ArquivoCompress.zip(xmlSemCompactacao);
	}

	/**
	 * Each typed field becomes its string form or stays null, and a null makes the builder omit
	 * that element. Unlike the 15-argument bind, copiasDfePainel passes through unchanged, so a
	 * null there writes no element.
	 */
	public static String bindSemCompactacao(EEnvelopeImpressao env) {
		String versao = null;
		String tpEmis = null;
		String chave = null;
		String nProt = null;
		String copias = null;
		Integer copiasDanfePainel = null;
		String idLote = null;
		String ambiente = null;
		String mensagemFisco = null;

		if (env.getVersao() != null) {
			versao = env.getVersao().toString();
		}
		if (env.getTpEmis() != null) {
			tpEmis = env.getTpEmis().getValueString();
		}
		if (env.getChaveAcesso() != null) {
			chave = env.getChaveAcesso().getNoMask();
		}
		if (env.getNProt() != null) {
			nProt = env.getNProt().toString();
		}
		if (env.getCopias() != null) {
			copias = env.getCopias().toString();
		}
		if (env.getCopiasDfePainel() != null) {
			copiasDanfePainel = env.getCopiasDfePainel();
		}
		if (env.getIdLote() != null) {
			idLote = env.getIdLote().toString();
		}
		if (env.getAmbiente() != null) {
			ambiente = env.getAmbiente().getValueString();
		}
		if (StringUtils.isNotBlank(env.getMensagemFisco())) {
			mensagemFisco = env.getMensagemFisco();
		}
		// reimp is written with String.valueOf(boolean), giving "true" or "false", which unbind
		// reads back with Boolean.parseBoolean.
		return bindSemCompactacao(env.getXmlMensagemEletronica(), versao, tpEmis, env
			.getImpressora(), env.getTipoConteudoCustomizado(), env.getXmlConteudoCustomizado(), chave,
			String.valueOf(env.isReimpressao()), nProt, env.getDataProt(), copias, env.getQrCode(), idLote, ambiente, mensagemFisco, copiasDanfePainel);
	}

	/**
	 * An absent optional element leaves its field unset. Any exception, whether from parsing,
	 * number format or enum lookup, is rethrown as BindingException. The trace lines log the full
	 * decompressed content.
	 */
	public static EEnvelopeImpressao unbind(String conteudoDescompactado) throws BindingException {
		try {
			LOG.trace("Conteúdo descompactado da impressão");
			LOG.trace(conteudoDescompactado);
			Document doc = DocumentHelper.parseText(conteudoDescompactado);
			Element root = doc.getRootElement();

			EEnvelopeImpressao env = new EEnvelopeImpressao();

			String xmlMe = root.elementText("xmlME");
			env.setXmlMensagemEletronica(xmlMe);

			// versao must be resolved before tpEmis because TIPO_EMISSAO.fromValue needs the
			// version's modelo; a missing versao falls back to VERSAO_ME.NFE_1_10.
			String versao = root.elementText("versao");
			VERSAO_ME versaome;
			if (versao == null) {
				versaome = VERSAO_ME.NFE_1_10;
			} else {
				versaome = VERSAO_ME.fromString(versao, OPERACAO.ENVIO);
			}
			env.setVersao(versaome);
			env.setTpEmis(TIPO_EMISSAO.fromValue(root.elementText("tpEmis"), versaome.getModelo()));

			Element tpCustom = root.element("tpCustom");
			if (tpCustom != null) {
				env.setTipoConteudoCustomizado(tpCustom.getText());
			}
			Element impressora = root.element("impressora");
			if (impressora != null) {
				env.setImpressora(impressora.getText());
			}
			Element xmlCustom = root.element("xmlCustom");
			if (xmlCustom != null) {
				env.setXmlConteudoCustomizado(xmlCustom.getText());
			}
			Element chaveAcesso = root.element("chaveAcesso");
			if (chaveAcesso != null) {
				env.setChaveAcesso(IChaveAcessoFactory.createChaveAcessoValida(chaveAcesso.getText()));
			}
			Element nProt = root.element("nProt");
			if (nProt != null) {
				// Numeric fields are trimmed first, so " 123 " parses as 123; non-numeric text
				// throws NumberFormatException, which the catch wraps.
				env.setNProt(Long.parseLong(nProt.getTextTrim()));
			}
			Element dhProt = root.element("dhProt");
			if (dhProt != null) {
				env.setDataProt(Data.toDate(dhProt.getTextTrim(), "yyyy-MM-dd'T'HH:mm:ss"));
			}
			Element xmsg = root.element("mensagemFisco");
			if (xmsg != null) {
				env.setMensagemFisco(xmsg.getTextTrim());
			}
			Element copias = root.element("copias");
			if (copias != null) {
				env.setCopias(Integer.parseInt(copias.getTextTrim()));
			}
			Element copiasDfePainel = root.element("copiasDfePainel");
			if (copiasDfePainel != null) {
				env.setCopiasDfePainel(Integer.parseInt(copiasDfePainel.getTextTrim()));
			}
			// When reimp is missing, elementText returns null and Boolean.parseBoolean(null)
			// returns false, so the envelope reads as not a reprint.
			env.setReimpressao(Boolean.parseBoolean(root.elementText("reimp")));
			Element xQRCode = root.element("qrCode");
			if (xQRCode != null) {
				env.setQrCode(xQRCode.getTextTrim());
			}
			Element idLote = root.element("idLote");
			if (idLote != null) {
				env.setIdLote(Long.valueOf(idLote.getTextTrim()));
			}
			Element tpAmb = root.element("tpAmb");
			if (tpAmb != null) {
				env.setAmbiente(TIPO_AMBIENTE.fromValue(tpAmb.getTextTrim()));
			}

			return env;
		} catch (Exception e) {
			throw new BindingException(e);
		}
	}

	/**
	 * The unzip runs before unbind(String) enters its try, so only the parsing and field
	 * conversion failures are wrapped in BindingException.
	 */
	public static EEnvelopeImpressao unbind(byte[] xml) throws BindingException {
		String conteudoDescompactado = ArquivoCompress.unzipString(xml);
		return unbind(conteudoDescompactado);
	}
}
