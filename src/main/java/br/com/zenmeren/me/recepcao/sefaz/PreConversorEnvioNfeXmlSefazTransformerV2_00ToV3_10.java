/*
 * Rewrites a SEFAZ NF-e batch XML from layout 2.00 to 3.10, but only when the emitter CNPJ's
 * configuration enables it; otherwise the content is returned untouched. preConverterParaString
 * runs the steps in order: the configuration check, then text edits of the date tags and NFref,
 * then a parse into the 3.10 XmlBeans model. After the parse it updates the version attributes,
 * fills empty fields with defaults and serializes the model. The text edits come first because the
 * 2.00 date tags are replaced as strings before the model is built.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.reader.ReaderUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TEnviNFe;
import br.inf.portalfiscal.nfe3_10.TNFe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10 extends PreConversorEnvioNfeXmlSefazNormalizerV3_10 {

    private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10.class);

	// (<dEmi>([0-9\-]+)</dEmi>)([\s]+)?(<dSaiEnt>([0-9\-]+)</dSaiEnt>)?([\s]+)?(<hSaiEnt>([0-9\:]+)</hSaiEnt>)?
    private static final String REGEX_D_EMI_2_00 = "((<dEmi>([0-9\\-]+)</dEmi>)([\\s]+)?(<dSaiEnt>([0-9\\-]+)</dSaiEnt>)?([\\s]+)?(<hSaiEnt>([0-9\\:]+)</hSaiEnt>)?)";
    /**
     * Capture groups used below: 3 is the dEmi value, 6 the dSaiEnt value and 9 the hSaiEnt value.
     * 6 and 9 are null when those tags don't follow dEmi with only whitespace between. That
     * whitespace is consumed and is not kept in the output.
     */
    private static final Pattern PATTERN_D_EMI_2_00 = Pattern.compile(REGEX_D_EMI_2_00);

	public PreConversorEnvioNfeXmlSefazTransformerV2_00ToV3_10(MODELO_ME modelo) {
		super(modelo);
	}

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
    	String conteudoMensagemCruaOriginal = emsg.getConteudo();
        LOG.trace(new StringBuilder()
            .append("Conteudo do XML SEFAZ v2.00 antes da transformacao:\n")
            .append(conteudoMensagemCruaOriginal)
            .toString());

		UCpfCnpj cnpjEmit = ReaderUtil.getCnpjEmitFromAnyDFeEnvio(conteudoMensagemCruaOriginal);
    	if (deveFazerATransformacaoParaOCNPJ(cnpjEmit)) {
        	LOG.info(new StringBuilder()
        		.append("Iniciando mecanismo de transformacao XML Sefaz v2.00 para v3.10 para o CNPJ ")
        		.append(cnpjEmit.getNoMask())
        		.toString());
        	// acerta data de emissao para o formato da versao 3.10
            conteudoMensagemCruaOriginal = normalizarTagsDataHora(conteudoMensagemCruaOriginal);
            // move a tag NFref
            conteudoMensagemCruaOriginal = moverNFref(conteudoMensagemCruaOriginal);
            // parse nos xmlbeans SEFAZ v3.10
            EnviNFeDocument envi = parseXmlBeansSefazV3Ponto10(conteudoMensagemCruaOriginal);
            // The version changes and the defaults are applied in place to the parsed model, and
            // only the serialization of envi afterwards carries them into the returned text.
            transformarNFe2_00Para3_10(envi.getEnviNFe());
            // preenche novas tags da v3_10
            doAutoCompleteNFe310(envi.getEnviNFe());
            // gera string do XML SEFAZ normalizado
            String xmlStringNormalizado = XmlBeanUtil.xmlText(envi);
            LOG.trace(new StringBuilder()
                .append("XML SEFAZ normalizado apos a transformacao:\n")
                .append(xmlStringNormalizado)
                .toString());
            return xmlStringNormalizado;
    	} else {
    		LOG.debug(new StringBuilder()
				.append("Transformacao nao realizada pois a configuracao do CNPJ ou do ambiente nao permite: ")
				.append(cnpjEmit.getNoMask())
				.toString());
    		LOG.debug("Retornando o conteudo original Sefaz v2.00...");
    		return conteudoMensagemCruaOriginal;
    	}
    }
    
    /**
     * Parse do XML original do contribuinte.
     */
    private EnviNFeDocument parseXmlBeansSefazV3Ponto10(String conteudoMensagemCruaOriginal) throws ConversaoException {
        try {
            // Malformed text raises XmlException, which is turned into a schema-failure rejection
            // carrying the parser's message.
            return EnviNFeDocument.Factory.parse(conteudoMensagemCruaOriginal, new XmlOptions().setDocumentType(EnviNFeDocument.type));
        } catch (XmlException e) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), new StringBuilder()
                .append("Erro no parse do xmlbeans SEFAZ antes da transformacao: ")
                .append(e.getMessage())
                .toString(), e);
        }		
    }
    
    /**
     * Verifica se o CNPJ da mensagem esta configurado para o auto complete ou transformacao de versao.
     */
    public boolean deveFazerATransformacaoParaOCNPJ(UCpfCnpj cnpj) {
        boolean deveFazerTransform = false;
        // When the CNPJ has no configuration, there is no transformation. The parameter defaults
        // to "false", and Boolean.parseBoolean accepts only "true" in any case, so "TRUE" turns
        // the transformation on while "yes" or "1" leave it off.
        KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance(cnpj, true);
        if (config != null) {
            String paramValue = config.getString(MEConfig.ME_KEYS.CONVERSOR_NFE310_AUTO_COMPLETE_XML_SEFAZ, "false");
            LOG.info(new StringBuilder()
        		.append("Valor do parametro auto-complete retornado da configuracao: ")
        		.append(paramValue)
        		.toString());
            deveFazerTransform = Boolean.parseBoolean(paramValue);
        }
        return deveFazerTransform;
    }
    
    /**
     * Rewrites each dEmi, with the dSaiEnt/hSaiEnt that follow it, into dhEmi/dhSaiEnt. There
     * is no emission time in v2.00, so the current time plus zone is used. For example, dEmi
     * 2014-07-02 with hSaiEnt 13:00:01 becomes dhEmi 2014-07-02T<now+zone> and dhSaiEnt
     * 2014-07-04T13:00:01<local zone>.
     */
    public String normalizarTagsDataHora(String xmlSefaz2_00) throws ConversaoException {
    	Matcher m = PATTERN_D_EMI_2_00.matcher(xmlSefaz2_00);
		// A document with no dEmi is rejected. The loop below is a do-while so that this first
		// match is processed rather than skipped.
		if (!m.find()) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Data de emissao nao presente no XML");
		}
		// Matcher.appendReplacement and appendTail collect, in order, the text between matches and
		// each replacement.
		StringBuffer saida = new StringBuffer();
		do {
		String dEmi = m.group(3); // &lt;dEmi&gt;[2014-07-02]&lt;/dEmi&gt;
		String dSaiEnt = m.group(6); // &lt;dSaiEnt&gt;[2014-07-04]&lt;/dSaiEnt&gt;
		String hSaiEnt = m.group(9); // &lt;hSaiEnt&gt;[13:00:01]&lt;/hSaiEnt&gt;
		StringBuilder sb = new StringBuilder();
		sb.append("<dhEmi>").append(dEmi).append("T").append(Data.getHoraAtualComTimezone()).append("</dhEmi>");
		// When dSaiEnt is present without hSaiEnt, the exit time comes from the current time with
		// zone, as for dhEmi. An hSaiEnt matched without a dSaiEnt is consumed by the regex but
		// yields no dhSaiEnt.
		if (StringUtils.isNotBlank(dSaiEnt)) {
			sb.append("<dhSaiEnt>").append(dSaiEnt).append("T");
			if (StringUtils.isNotBlank(hSaiEnt)) {
				sb.append(hSaiEnt).append(Data.getTimeZoneLocal());
			} else {
				sb.append(Data.getHoraAtualComTimezone());
			}
			sb.append("</dhSaiEnt>");
		}
		// Each occurrence located by find() is rewritten in place.
		m.appendReplacement(saida, Matcher.quoteReplacement(sb.toString()));
		} while (m.find());
		// Copies the text after the last match; without this step the rest of the document would
		// be dropped.
		m.appendTail(saida);
		return saida.toString();
    }
    
    /**
     * Every NFe of the batch has its infNFe version attribute changed. A version
     * attribute that is absent stays absent.
     */
    private void transformarNFe2_00Para3_10(TEnviNFe enviNFe) {
    	final String VERSAO_3_10 = VERSAO_ME.NFE_3_10.getVersao();
    	String versaoEnviNFe = enviNFe.getVersao();
    	// enviNFe follows the same rule as infNFe: it is set to 3.10 only when present and
    	// different.
    	if (versaoEnviNFe != null && !versaoEnviNFe.equals(VERSAO_3_10)) {
    		LOG.debug("Alterando atributo versao da tag enviNFe para 3.10...");
    		enviNFe.setVersao(VERSAO_3_10);
    	}
    	
    	for (TNFe nfe : enviNFe.getNFeArray()) {
    	TNFe.InfNFe infNFe = nfe.getInfNFe();
    	String versaoInfNFe = infNFe.getVersao();
    	if (versaoInfNFe != null && !versaoInfNFe.equals(VERSAO_3_10)) {
    		LOG.debug("Alterando atributo versao da tag infNFe para 3.10...");
    		infNFe.setVersao(VERSAO_3_10);
    	}
    	}
    	
    }
    
    /**
     * Aplica e configuração para o CNPJ do emitente e auto complete nas tags necessárias
     * no XML Sefaz V3Ponto10.
     * 
     * @param enviNFe
     */
    private void doAutoCompleteNFe310(TEnviNFe enviNFe) {
    	// The first NFe's emitter CNPJ selects the configuration for the whole batch, so the batch
    	// must hold at least one NFe. indSinc is filled from the configured default only when the
    	// sender left it out.
    	KeyedConfigAmbiente config = obtemConfiguracao(enviNFe.getNFeArray(0).getInfNFe().getEmit().getCNPJ());
    	if (enviNFe.getIndSinc() == null) {
			enviNFe.setIndSinc(TEnviNFe.IndSinc.Enum.forString(config.getString(MEConfig.ME_KEYS.CONVERSOR_NFE310_INDSINC_PADRAO)));
    	}
    	
    	for (TNFe nfe : enviNFe.getNFeArray()) {
    	TNFe.InfNFe infNFe = nfe.getInfNFe();
    	TNFe.InfNFe.Ide ide = infNFe.getIde();
    	TNFe.InfNFe.Emit emit = infNFe.getEmit();
    	TNFe.InfNFe.Dest dest = infNFe.getDest();
    	
		// Each default below is applied only when its tag is absent, so values sent by the emitter
		// are kept.
		if (ide.getIndFinal() == null) {
			ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.X_0);
		}

		if (ide.getIndPres() == null) {
			ide.setIndPres(TNFe.InfNFe.Ide.IndPres.X_0);
		}

		// idDest stays unset when there is no recipient, because it is derived from the
		// recipient's UF.
		if (ide.getIdDest() == null) {
			autoCompleteIdDest(ide, emit, dest);
		}
		
		if (ide.getTpImp() == null) {
			// por padrao imprimimos DANFe em papel
			ide.setTpImp(TNFe.InfNFe.Ide.TpImp.X_1);
		}
    	
    	// preenche indIEDest do destinatario
    	if (dest != null) {
    		autoCompleteIndIEDest(dest);
    	}
    	
    	// auto completando tags necessarias do grupo ICMSTot
    	new AutoCompleteICMSTotNFeV3_10(infNFe).autoCompleteICMSTot();
    	}
    }

    /**
     * Preenche indIEDest conforme a IE informada no destinatario.
     * 
     * @param dest
     */
	private void autoCompleteIndIEDest(TNFe.InfNFe.Dest dest) {
		// A digits-only IE sets indIEDest 1 and keeps the IE. Exactly "ISENTO" sets 2, and a blank
		// or whitespace IE sets 9; both remove the IE. Any other value, such as "12.345", leaves
		// indIEDest unset, as does a missing IE.
		boolean hasIeDest = dest.isSetIE();
		if (hasIeDest) {
			String ieDest = dest.getIE();
    		if (StringUtils.isNumeric(ieDest)) {
    			// contribuinte com IE numerica: indIEDest=1
    			dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.X_1);
    		} else if (ieDest.equals("ISENTO")) {
    			// retira tag IE do Dest
    			dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.X_2);
    			dest.unsetIE();
    		} else if (StringUtils.isBlank(ieDest)) {
    			dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.X_9);
    			dest.unsetIE();
    		}
		}
	}

	private void autoCompleteIdDest(TNFe.InfNFe.Ide ide, TNFe.InfNFe.Emit emit, TNFe.InfNFe.Dest dest) {
        if(dest != null){
            String siglaUFEmit = emit.getEnderEmit().getUF().toString();
            String siglaUFDest = dest.getEnderDest().getUF().toString();
            ide.setIdDest(determinarIdDest(siglaUFEmit, siglaUFDest));
        }
	}

	/**
	 * Equal UFs give 1, including when both are abroad. Different UFs where neither equals
	 * UF.EXTERIOR's sigla give 2. Otherwise one side is abroad and the result is 3. Example: SP to
	 * SP gives 1, SP to RJ gives 2, and SP to the exterior sigla gives 3.
	 */
	private TNFe.InfNFe.Ide.IdDest.Enum determinarIdDest(String siglaUFEmit, String siglaUFDest) {
		TNFe.InfNFe.Ide.IdDest.Enum idDest = null;
		String siglaExterior = UF.EXTERIOR.getSigla();
		if (siglaUFEmit.equals(siglaUFDest)) {
			// operacao interna
			idDest = TNFe.InfNFe.Ide.IdDest.X_1;
		} else if (!(siglaUFEmit.equals(siglaExterior) || siglaUFDest.equals(siglaExterior))) {
			// operacao interestadual
			if (!siglaUFEmit.equals(siglaUFDest)) {
				idDest = TNFe.InfNFe.Ide.IdDest.X_2;
			}
		} else {
			// operacao com exterior
			idDest = TNFe.InfNFe.Ide.IdDest.X_3;
		}
		
		return idDest;
	}

	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		// Only input declared as NFe 2.00 is accepted by this converter.
		if (versao == VERSAO_ME.NFE_2_00) {
			return true;
		}
		return false;
	}
}
