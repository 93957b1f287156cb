package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TMod;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProcEmi;
import br.inf.portalfiscal.nfe.TVeiculo;
import br.inf.portalfiscal.nfe2_00.TUf;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Instancia-se {@link EnviNFeDocument} a partir do xmlText original, efetua
 * pequenos ajustes automaticos no lote (modelo, processo de emissao, codigo
 * numerico, digito verificador, chave de acesso, placas e decimais).
 * 
 * Quando configurado, converte o lote para a NF-e 2.00, completando os campos
 * obrigatorios a partir das configuracoes do CNPJ emitente.
 */
@Deprecated
public class PreConversorEnvioNfeXmlSefazNormalizerV1_10 extends
    AbstractPreConversorEnvioBase {
  private static final Logger LOG = Logger.
      getLogger(PreConversorEnvioNfeXmlSefazNormalizerV1_10.class);

  /**
   * {@inheritDoc}
   */
  @Override
  protected String preConverterParaString(EMensagemCrua emsg,
      EConteudoCustomizado ecustom) throws ConversaoException {
    // devemos fazer o parse para que possamos formatar decimais corretos
    try {
      EnviNFeDocument envi =
          EnviNFeDocument.Factory.parse(emsg.getConteudo(),
            new XmlOptions().
                setDocumentType(EnviNFeDocument.type));

      // Only the first NF-e of the lot is read for the emitter CNPJ; every per-CNPJ setting used
      // below comes from this one value.
      UCpfCnpj cnpj = new UCpfCnpj(envi.
          getEnviNFe().
          getNFeArray(0).
          getInfNFe().
          getEmit().
          getCNPJ());

      Date dataInicio = Data.toDate(getDataInicioFromKey(cnpj), "yyyyMMdd");

      if (new Date().after(dataInicio)
          && MEConfig.getInstance().
              getBoolean(MEConfig.ME_KEYS.COMPLETA_NFE2_ATIVO)) {
        LOG.debug("ajustando o " + emsg.getIdentificacao()
            + " com informacoes obrigatorio da NF-e 2.00 - inicio");
        // The 2.00 path runs only when the current date is after the CNPJ's configured start date
        // (yyyyMMdd) and the global flag is on; otherwise the lot stays in 1.10 and goes through
        // aprumarNFE below.
        br.inf.portalfiscal.nfe2_00.EnviNFeDocument envi2 = ajustarNFeToV2_00(envi, cnpj);
        LOG.debug("ajustando o " + emsg.getIdentificacao()
            + " com informacoes obrigatorio da NF-e 2.00 - fim");
        // Normalization after conversion is delegated to the 2.00 converter, so the 1.10
        // aprumarNFE is not applied on this path.
        new PreConversorEnvioNfeXmlSefazNormalizerV2_00().aprumarNFE(envi2);
        String xmlAsText = XmlBeanUtil.xmlText(envi2);
        
        // The nil ICMSComb elements left by ajustarNFeToV2_00 are stripped from both the stored
        // message content and the returned text, so both carry the same XML without them.
        emsg.setConteudo(xmlAsText.replaceAll("<ICMSComb xsi:nil=\"true\"/>", ""));
        return xmlAsText.replaceAll("<ICMSComb xsi:nil=\"true\"/>", "");
      } else {
        aprumarNFE(envi);
        return XmlBeanUtil.xmlText(envi);
      }


    } catch (XmlException e) {

      // Any parse failure, of the input or of the re-parse in ajustarNFeToV2_00, is reported as a
      // schema rejection.
      throw new ConversaoException(
          MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
          "Erro no parse do xmlbeans SEFAZ: " + e.getMessage(),
          e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected boolean suportaValidacao() {
    /*
     * esta classe nao valida pelo schema SEFAZ
     */
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FORMATO_INTEGRACAO getFormatoEntrada() {
    return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FORMATO_INTEGRACAO getFormatoSaida() {
    return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VERSAO_ME getVersaoME() {
    return VERSAO_ME.NFE_1_10;
  }

  /**
   * Ajusta diversos items para deixar mais robusto o XML para a SEFAZ.
   * 
   * @param envi
   *          Objeto original
   * @throws ConversaoException .
   */
  private void aprumarNFE(EnviNFeDocument envi) throws ConversaoException {
    for (TNFe nfe : envi.getEnviNFe().getNFeArray()) {
    /*
     * Ajustar pontualmente para a versao correta
     */
    TNFe.InfNFe infNFe = nfe.getInfNFe();
    // The version is forced to this converter's version before the key is built, whatever the
    // input declared.
    nfe.getInfNFe().setVersao(getVersaoME().getVersao());

    // este programa e especializado em NF-E
    TNFe.InfNFe.Ide ide = infNFe.getIde();

    if (ide.getMod() == null) {
      ide.setMod(TMod.Enum.forString(MODELO_ME.NFE.getCodigoModelo()));
    }

    // The emission process is always overwritten, even when the input already has one.
    ide.setProcEmi(TProcEmi.Enum.
        forString(CtesNFE.ProcEmissao.APLIC_CONTRIBUINTE.getValue()));

    /*
     * definindo valor do cNF (codigo numerico)
     */
    definirCodigoNumerico(infNFe);
    // The key is rebuilt here, after definirCodigoNumerico has set cNF, cDV and tpEmis, so the Id
    // matches the final values.
    String chNFe = ChaveAcessoUtil.montarChaveAcesso(nfe);
    infNFe.setId("NFe" + chNFe);

    tratarCamposDiversosNfe(nfe);

    try {
      // acertar decimais
      XmlBeanUtil.corrigirDecimais(infNFe);
    } catch (Exception e) {
      // Any failure while fixing decimals becomes an unexpected conversion error carrying the
      // schema rejection message.
      throw new UnexpectedConversaoException(MensagemBuilder.
          mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
    }
    }
  }

  /**
   * @param nfe
   *          Estrutura interna
   */
  private static void tratarCamposDiversosNfe(TNFe nfe) {
    TNFe.InfNFe.Transp transp = nfe.getInfNFe().getTransp();
    if (transp.isSetVeicTransp()) {
      transp.getVeicTransp().
          setPlaca(trataPlaca(transp.getVeicTransp().getPlaca()));
    }
    // Trailers get the same plate normalization as the main vehicle; an empty array does nothing.
    for (TVeiculo veic : transp.getReboqueArray()) {
      veic.setPlaca(trataPlaca(veic.getPlaca()));
    }
  }

  /**
   * Remove espacos e hifens e converte para maiusculas
   * 
   * @param placa
   *          Placa orignal
   * @return String formatada pronta para enviar a sefaz
   */
  private static String trataPlaca(String placa) {
    // Example: "abc-1 234" becomes "ABC1234". A null plate is not handled.
    return placa.replaceAll("[ \\-]+", "").toUpperCase();
  }

  /**
   * Gera o codigo numerico quando ausente e calcula o digito verificador.
   * Lanca exception se o cNF informado nao tiver 9 digitos ou se o cDV
   * informado nao corresponder ao calculado.
   * 
   * @param infNFe .
   * @throws ConversaoException .
   */
  protected void definirCodigoNumerico(TNFe.InfNFe infNFe)
      throws ConversaoException {
    final TNFe.InfNFe.Ide ide = infNFe.getIde();

    String cnfOrig = ide.getCNF();
    if (cnfOrig == null) {
      // calcular normalmente
      ide.setCNF(gerarCodigoNumerico(infNFe));
    } else {
      // An informed cNF must have exactly 9 characters here; the 2.00 path later accepts at most
      // 8.
      if (cnfOrig.length() != 9) {
        throw new ConversaoException(
            MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
            "cNF deve ter 9 digitos.");
      }
    }

    String cdvOrig = ide.getCDV();
    if (cdvOrig == null) {
      // A temporary zero cDV keeps the key complete while the real digit is computed; it is
      // replaced below.
      ide.setCDV(String.valueOf(0));
    }

    // TpEmis: assume emissao normal quando ausente
    TNFe.InfNFe.Ide.TpEmis.Enum tpEmisOrig = ide.getTpEmis();
    if (tpEmisOrig == null) {
      ide.setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.
          getValueString()));
    }

    // The digit is computed over the key built with the current cNF, tpEmis and the temporary or
    // informed cDV, so those must be set first.
    String dv =
        ChaveAcesso.calculaDigitoVerificador(
            ChaveAcessoUtil.montarChaveAcesso(infNFe));

    // se o cDV original foi informado, certificar-se que eh o certo
    if (cdvOrig != null && !dv.equals(cdvOrig)) {
      throw new ConversaoException(
          MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
          String.format("D\ufffdgito verificador da chave de acesso "
              + "especificado no arquivo '%s' nao corresponde "
              + "ao correto: '%s'. N\ufffdo informe o d\ufffdgito verificador "
              + "para que o sistema calcule automaticamente.",
              cdvOrig,
              dv));
    }

    // define o digito verificador calculado
    ide.setCDV(dv);
  }

  /**
   * Gera um codigo numerico para a versao deste conversor.
   */
  protected String gerarCodigoNumerico(TNFe.InfNFe infNFe) {
    return ChaveAcesso.gerarCodigoNumerico(getVersaoME());
  }
  
  @SuppressWarnings("deprecation")
  private br.inf.portalfiscal.nfe2_00.EnviNFeDocument ajustarNFeToV2_00(
      EnviNFeDocument envi,
      UCpfCnpj cnpj) throws XmlException {
    
    // The 1.10 document is cleaned before serializing, because the 2.00 schema would reject
    // ICMSInter and ICMSCons on parse.
    for (TNFe nfe1 : envi.getEnviNFe().getNFeArray()) {
    TNFe.InfNFe infNFe = nfe1.getInfNFe();
    
    for (TNFe.InfNFe.Det det : infNFe.getDetArray()) {
      TNFe.InfNFe.Det.Prod produto = det.getProd();
      if (produto.isSetComb()) {
        TNFe.InfNFe.Det.Prod.Comb comb = produto.getComb();
        // ICMSComb anulado; o elemento nil e removido do XML final
        comb.setICMSComb(null);
        
        
        // devemos nulificar outros campos, nao serao mais aceitos na NF-e 
        // 2.00
        if (comb.isSetICMSInter()) {
          comb.unsetICMSInter();
        }
        if (comb.isSetICMSCons()) {
          comb.unsetICMSCons();
        }
      }
    }
    
    }
    // Conversion is done by round-tripping the 1.10 XML text through the 2.00 parser.
    String strEnviNFe2 = XmlBeanUtil.xmlText(envi);
    br.inf.portalfiscal.nfe2_00.EnviNFeDocument envi2 =
        br.inf.portalfiscal.nfe2_00.EnviNFeDocument.Factory.parse(
            strEnviNFe2,
            new XmlOptions()
                .setDocumentType(
                    br.inf.portalfiscal.nfe2_00.EnviNFeDocument.type));

    // mudando versao do EnviNFeDocument...
    envi2.getEnviNFe().setVersao("2.00");
    
    for (br.inf.portalfiscal.nfe2_00.TNFe nfe2 : envi2.getEnviNFe().getNFeArray()) {
    br.inf.portalfiscal.nfe2_00.TNFe.InfNFe infNFe2 =
        nfe2.getInfNFe();
    
    br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Ide ide2 = infNFe2.getIde();
    
    String ufCons = infNFe2.getDest().getEnderDest().getUF().toString();

    // cNF e de somente ate 8 digitos na versao 2.00; se for maior, sera
    // recalculado agora
    String cNF = ide2.getCNF();
    // A 9-digit cNF from 1.10 does not fit 2.00, so a new code is generated, which changes the
    // access key.
    if (cNF != null && cNF.length() > 8) {
      LOG.debug("recalculando cNF da nota");
      ide2.setCNF(ChaveAcesso.gerarCodigoNumerico(VERSAO_ME.NFE_2_00));
    }
    
    // "1" is used as tpEmis only when the converted document has none.
    String tpEmis = "1"; 
    if (ide2.getTpEmis() == null) {
      ide2.setTpEmis(
          br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Ide.TpEmis.Enum.forString(
              tpEmis));
    }
    
    // remontando da chave de acesso correta
    LOG.debug("recalculando chave de acesso da nota");
    // The key and cDV are rebuilt after any cNF and tpEmis changes so the Id stays consistent.
    String newChaveAcesso = ChaveAcessoUtil.montarChaveAcesso(infNFe2);
    String newCDV = ChaveAcesso.calculaDigitoVerificador(newChaveAcesso);
    
    Boolean extractNCM = getExtractNCMFromKey(cnpj);
    
    ide2.setCDV(newCDV);
    infNFe2.setId("NFe" + newChaveAcesso);
    
    String crt = getCRTFromKey(cnpj);
    LOG.info(String.format(
        "inserindo CRT = %s para o CNPJ %s, conforme configuracoes no banco",
        crt,
        cnpj));
    // CRT comes from the CNPJ's configuration and always overwrites any value present.
    infNFe2.getEmit().setCRT(br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Emit.CRT.
        Enum.forString(crt));
    
    // valores padrao carregados da configuracao do CNPJ
    String ncm = getNCMFromKey(cnpj);
    String indTot = getIndTotFromKey(cnpj);
    
    br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Det[] detArrayV2 =
        infNFe2.getDetArray();
    
    LOG.info(String.format("indTot = %s para o(s) produto(s) do lote - inicio",
        indTot));
    for (br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Det det2 : detArrayV2) {
      
      br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Det.Prod produto =
          det2.getProd();
      
      // An NCM already in the product is kept; a blank one is filled with the configured default
      // or, if configured, split from the description.
      if (StringUtils.isBlank(produto.getNCM())) {
        
        // A null configuration value here fails on unboxing.
        if (!extractNCM) {
          LOG.debug("Setando NCM padrao: " + ncm);
          produto.setNCM(ncm);
          
        } else {
          extraiDescrAndNCM(produto);
          
        }
        
      } else {
        LOG.debug("NCM ja setado (nao modificarei): " + produto.getNCM());
      }
      
      
      // indTot is always overwritten with the configured value for every item.
      produto.setIndTot(br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Det.Prod.
          IndTot.Enum.forString(indTot));
      
      if (produto.isSetComb()) {
        br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Det.Prod.Comb comb =
            produto.getComb();
        
        // The consumer UF for fuel comes from the recipient's address.
        if (StringUtils.isNotEmpty(ufCons)) {
          comb.setUFCons(TUf.Enum.forString(
              ufCons));
          
        } else {
          // sem UF do destinatario, usa GO como UF de consumo
          comb.setUFCons(TUf.GO);
        }
      }
    }
    
    LOG.info(String.format(
        "inserindo NCM = %s e indTot = %s para o(s) produto(s) do lote - fim",
        ncm,
        indTot));
    
    }
    return envi2;
  }

  private String getCRTFromKey(UCpfCnpj cnpj) {
    return ConfigFactoryDelegate.getInstance(cnpj, true).
        getString(MEConfig.ME_KEYS.COMPLETA_NFE2_CRT_PADRAO_EMITENTE);
  }

  private String getNCMFromKey(UCpfCnpj cnpj) {
    return ConfigFactoryDelegate.getInstance(cnpj, true)
        .getString(MEConfig.ME_KEYS.COMPLETA_NFE2_NCM_PADRAO_PRODUTO);
  }

  private String getIndTotFromKey(UCpfCnpj cnpj) {
    return ConfigFactoryDelegate.getInstance(cnpj, true).
        getString(MEConfig.ME_KEYS.COMPLETA_NFE2_INDTOT_PADRAO_PRODUTO);
  }

  @SuppressWarnings("deprecation")
  private String getDataInicioFromKey(UCpfCnpj cnpj) {
    return ConfigFactoryDelegate.getInstance(cnpj, true).
        getString(MOTOR_KEYS.COMPLETA_NFE2_DATA_INICIO_AAAAMMDD);
  }
  
  private Boolean getExtractNCMFromKey(UCpfCnpj cnpj) {
    return ConfigFactoryDelegate.getInstance(cnpj, true)
        .getBoolean(MEConfig.ME_KEYS.COMPLETA_NFE2_EXTRACT_NCM_DESCR_PRODUTO);
  }
  
  private void extraiDescrAndNCM(
      br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Det.Prod produto) {
    String descrWithNCM = produto.getXProd();
    
    // The limit of 2 splits only at the first ';', so later ';' stay in the NCM part. Example:
    // "Diesel;27101921" gives description "Diesel" and NCM "27101921".
    String[] strSupport = descrWithNCM.split(";", 2);
    
    if (strSupport.length == 2) {
      LOG.debug(String.format("Setando ncm=%s e descricao=%s",
          strSupport[1],
          strSupport[0]));
      
      produto.setXProd(strSupport[0]);
      produto.setNCM(strSupport[1]);
      
    } else {
      // Without ';' the product keeps its description and its NCM stays blank.
      LOG.debug("Descricao do produto nao tinha ';'");
      
    }
  }

}
