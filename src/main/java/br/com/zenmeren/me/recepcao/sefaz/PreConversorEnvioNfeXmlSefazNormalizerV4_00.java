/*
 * Parses an NF-e 4.00 sending batch (enviNFe) from the raw message and normalizes the first NFe in
 * it before returning it as XML text. preConverterParaString drives the steps in a fixed order:
 * aprumarNfe fills defaults, the numeric code, the check digit and the access key; e-mails are
 * then collected into the custom content and the destination e-mail may be masked; the contingency
 * tags are checked; homologation texts are applied; and infRespTec is filled. Configuration is
 * looked up per emitter document, which is the CNPJ or, when that is empty, the CPF. preTratar
 * escapes ampersands in the raw content.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.ConfigGeral;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.DigitoVerificadorInvalidoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TEnviNFe;
import br.inf.portalfiscal.nfe4_00.TInfRespTec;
import br.inf.portalfiscal.nfe4_00.TMod;
import br.inf.portalfiscal.nfe4_00.TNFe;
import br.inf.portalfiscal.nfe4_00.TProcEmi;
import br.inf.portalfiscal.nfe4_00.TVeiculo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlSefazNormalizerV4_00 extends PreConversorEnvioNfeXmlSefazNormalizerV2_00 {

    private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeXmlSefazNormalizerV4_00.class);
    /**
     * Refreshed from the message metadata on every preConverterParaString call, so it reflects
     * only the latest message this instance handled.
     */
    protected boolean contingenciaIncrementalAcionada;
    /**
     * Fixed per instance by the constructor: NFCE_4_00 for NFC-e models and NFE_4_00 otherwise. It
     * also decides the default mod and the infNFe versao.
     */
    private final VERSAO_ME versao;

    public PreConversorEnvioNfeXmlSefazNormalizerV4_00(final MODELO_ME modelo) {

        // Only NF-e and NFC-e models are accepted. Any other model fails here, so versao always
        // holds one of the two 4.00 values.
        if (!modelo.isNfeNfce()) {
            throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
        }

        if (modelo.isNfce()) {
            this.versao = VERSAO_ME.NFCE_4_00;
        } else {
            this.versao = VERSAO_ME.NFE_4_00;
        }
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return this.versao;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        LOG.trace(new StringBuilder("XML SEFAZ original:\n").append(emsg.getConteudo()).toString());
        final EnviNFeDocument envi;
        // Read before parsing, so the flag is updated even when the XML later fails to parse.
        contingenciaIncrementalAcionada = emsg.getMetaMensagem().isAcionadaContingenciaIncremental();
        try {
            final XmlOptions xmlOptions = new XmlOptions();
            xmlOptions.setDocumentType(br.inf.portalfiscal.nfe4_00.EnviNFeDocument.type);
            // Parsing is typed to EnviNFeDocument and strips whitespace-only text. Any
            // XmlException becomes a ConversaoException carrying the schema-failure rejection
            // message.
            xmlOptions.setLoadStripWhitespace();

            envi = br.inf.portalfiscal.nfe4_00.EnviNFeDocument.Factory.parse(emsg.getConteudo(), xmlOptions);

        } catch (final XmlException e) {
            throw new ConversaoException(
                    MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
                    new StringBuilder("Erro no parse do xmlbeans SEFAZ: ").append(e.getMessage()).toString(), e);
        }

        // The order matters here. aprumarNfe must run first because checkTpEmiss relies on the
        // tpEmis default it sets, and tratarDfeHomologacao relies on the mod default it sets.
        // Every step works only on NFe index 0 of the batch.
        this.aprumarNfe(envi);
        this.updateContCustomWithEmails(envi, ecustom);
        this.checkTpEmiss(envi);
        this.tratarDfeHomologacao(envi);
        this.preencherInformacoesResponsavelTecnico(envi);

        // verProc is copied from ide onto the message so that later stages can read it without
        // parsing the XML.
        emsg.setVerProc(this.obterVerProc(envi));
        final String xmlString = XmlBeanUtil.xmlText(envi);
        LOG.trace(new StringBuilder("XML SEFAZ normalizado:\n").append(xmlString).toString());
        return xmlString;
    }

    private void aprumarNfe(final EnviNFeDocument envi) throws ConversaoException {
        // The configuration is chosen by the emitter's CNPJ, or by the CPF when the CNPJ is empty.
        // It supplies the indSinc default and the decimal-completion flag.
        final String documento = this.getDocumentoEmitente(envi.getEnviNFe().getNFeArray(0).getInfNFe().getEmit());
        final KeyedConfigAmbiente config = this.obtemConfiguracao(documento);

        final TEnviNFe enviNFe = envi.getEnviNFe();
        final TNFe nfe = enviNFe.getNFeArray(0);
        final TNFe.InfNFe infNFe = nfe.getInfNFe();
        // The infNFe versao is always overwritten with the instance's version, whatever the
        // incoming XML says.
        nfe.getInfNFe().setVersao(this.getVersaoME().getVersao());
        final TNFe.InfNFe.Ide ide = infNFe.getIde();

        if (ide.getMod() == null) {
            ide.setMod(this.versao == VERSAO_ME.NFCE_4_00 ? TMod.X_65 : TMod.X_55);
        }

        // Runs after the mod default above, because the indSinc default depends on the model.
        setIndSinc(config, enviNFe, infNFe);

        if (ide.getIndFinal() == null) {
            // Missing indFinal and indPres both default to 0, while values the sender supplied are
            // kept.
            ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.X_0);
        }

        if (ide.getIndPres() == null) {
            ide.setIndPres(TNFe.InfNFe.Ide.IndPres.X_0);
        }

        // procEmi is overwritten unconditionally, even when the sender supplied a value.
        ide.setProcEmi(TProcEmi.Enum.forString(CtesNFE.ProcEmissao.APLIC_CONTRIBUINTE.getValue()));

        // This must come before the key is assembled, because the key includes cNF, tpEmis and
        // cDV, which are filled in here.
        definirCodigoNumerico(infNFe, envi);

        final String chNFe = ChaveAcessoUtil.montarChaveAcesso(nfe);
        // The Id attribute is the literal prefix NFe followed by the access key built from the
        // now-complete ide fields.
        infNFe.setId(new StringBuilder("NFe").append(chNFe).toString());

        this.tratarCamposDiversosNfe(nfe);

        // The decimal completion runs only when the emitter's configuration enables it. Any
        // exception from it is wrapped as an UnexpectedConversaoException.
        if (config.getBoolean(MEConfig.ME_KEYS.CONVERSOR_NFE_GERAL_COMPLETAR_DECIMAIS)) {
            try {
                XmlBeanUtil.corrigirDecimais(infNFe);
            } catch (final Exception e) {
                throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(), e);
            }
        }
    }

    /**
     * indSinc is changed only when the batch omits it. An NF-e model takes the configured default,
     * and every other model resolved from mod gets 1 (synchronous).
     */
    private void setIndSinc(KeyedConfigAmbiente config, TEnviNFe enviNFe, TNFe.InfNFe infNFe) {
        final String mod = infNFe.getIde().getMod().toString();
        final MODELO_ME modelo = MODELO_ME.fromString(mod);
        
        if (enviNFe.getIndSinc() == null) {
            //regra para np4 modelo nfe
            if (MODELO_ME.NFE.equals(modelo)) {
                enviNFe.setIndSinc(TEnviNFe.IndSinc.Enum.forString(config.getString(MEConfig.ME_KEYS.CONVERSOR_NFE310_INDSINC_PADRAO)));
            } else {
            	//modelo NFCE np4xml sempre deve ser tratado como sincrono. 
                enviNFe.setIndSinc(TEnviNFe.IndSinc.Enum.forString("1"));
            }
        }
    }

    /**
     * cNF and cDV are completed before the check digit is validated. A sender-supplied cDV must
     * match the digit calculated over the assembled key, or the conversion is rejected.
     */
    protected void definirCodigoNumerico(final TNFe.InfNFe infNFe, final EnviNFeDocument envi) throws ConversaoException {
        final TNFe.InfNFe.Ide ide = infNFe.getIde();

        final String cnfOrig = ide.getCNF();

        if (cnfOrig == null) {
            // A missing cNF is generated from a hash of the partial access key for this version.
            ide.setCNF(gerarCodigoNumerico(infNFe));
        } else {
            // A supplied cNF longer than 8 characters is rejected, while shorter values pass
            // unchanged.
            if (cnfOrig.length() > 8) {
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
                        "cNF informado tem 9 digitos mas na versao 2.0 deve ter somente 8.");
            }
        }

        final String cdvOrig = ide.getCDV();

        if (cdvOrig == null) {
            // A missing cDV gets 0 so the field is set while the key is assembled. The calculated
            // digit replaces it below.
            ide.setCDV(String.valueOf(0));
        }

        final TNFe.InfNFe.Ide.TpEmis.Enum tpEmisOrig = ide.getTpEmis();

        if (tpEmisOrig == null) {
            // tpEmis is given its default before the key is assembled, because the key includes
            // the emission type.
            ide.setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()));
        }

        final String cdvCalculado = ChaveAcesso.calculaDigitoVerificador(ChaveAcessoUtil.montarChaveAcesso(infNFe));

        // The comparison runs only when the sender supplied cDV, so a generated 0 is never
        // compared. In either case the calculated digit is written back.
        if (cdvOrig != null && !cdvCalculado.equals(cdvOrig)) {
            throw new DigitoVerificadorInvalidoException(MensagemBuilder.mensagemRejeicaoDigitoVerificadorInvalidoOobj(
                    cdvOrig, cdvCalculado));
        }

        ide.setCDV(cdvCalculado);
    }

    private String gerarCodigoNumerico(final TNFe.InfNFe infNFe) {
        return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcessoParcial(infNFe), this.getVersaoME())
                .gerarCodigoNumericoHash();
    }

    /**
     * Each vehicle plate, for the tractor when veicTransp is set and for every trailer, is passed
     * through the inherited trataPlaca. transp is expected to be present.
     */
    private void tratarCamposDiversosNfe(final TNFe nfe) {

        final TNFe.InfNFe.Transp transp = nfe.getInfNFe().getTransp();

        if (transp.isSetVeicTransp()) {
            transp.getVeicTransp().setPlaca(trataPlaca(transp.getVeicTransp().getPlaca()));
        }

        for (final TVeiculo veic : transp.getReboqueArray()) {
            veic.setPlaca(trataPlaca(veic.getPlaca()));
        }
    }

    /**
     * Builds a comma-joined list of e-mails and merges it into the custom content under
     * emailCopia/listaEmails. The destination e-mail goes into the list before masking, so the
     * list keeps the unmasked address even when the XML is masked. When no e-mail is found,
     * ecustom is left untouched.
     */
    private void updateContCustomWithEmails(final EnviNFeDocument envi, final EConteudoCustomizado ecustom) {

        final TNFe.InfNFe infNfe = envi.getEnviNFe().getNFeArray(0).getInfNFe();
        final List<String> listaEmails = new ArrayList<String>();
        final StringBuilder xmlCustom = new StringBuilder();

        // Verifica email do destinatario.
        if (infNfe.getDest() != null && infNfe.getDest().getEmail() != null) {
            String emailDest = infNfe.getDest().getEmail().trim();
            final String emitente = this.getDocumentoEmitente(
                    envi.getEnviNFe().getNFeArray(0).getInfNFe().getEmit());
            listaEmails.add(emailDest);
            mascararEmailDestinatario(infNfe.getDest(), emailDest, emitente);
        }

        if (infNfe.isSetInfAdic() && ArrayUtils.isNotEmpty(infNfe.getInfAdic().getObsContArray())) {
            final TNFe.InfNFe.InfAdic.ObsCont[] obsContList = infNfe.getInfAdic().getObsContArray();

            for (final TNFe.InfNFe.InfAdic.ObsCont obsCont : obsContList) {
                if (obsCont.getXCampo().equalsIgnoreCase("emailDest")
                        || obsCont.getXCampo().equalsIgnoreCase("emailTransportador")
                        || obsCont.getXCampo().equalsIgnoreCase("listaEmails")
                        || obsCont.getXCampo().equalsIgnoreCase("mailTransp")
                ) {
                    final String[] emailsCopia = obsCont.getXTexto().split(",");

                    for (final String email : emailsCopia) {
                        listaEmails.add(email.trim());
                    }
                }
            }

            if (!listaEmails.isEmpty()) {
                LOG.debug("extraindo de obsCont e-mails informados pelo ERP");
            }
        }

        if (!listaEmails.isEmpty()) {
            // The joined list has its ampersands escaped before it is placed inside the XML
            // fragment.
            xmlCustom.append("<conteudoCustomizado>")
                    .append("<emailCopia xmlns=\"http://www.zenmeren.com.br/nfe\">")
                    .append("<listaEmails>").append(XmlBeanUtil.escapeEComercial(Texto.merge(listaEmails, ",", true))).append("</listaEmails>")
                    .append("</emailCopia>")
                    .append("</conteudoCustomizado>");

            final String contCustom = ConversorUtil.getInstance().mergeConteudoCustomizado(
                    ecustom.getXmlConteudoCustomizado(), xmlCustom.toString());

            ecustom.setXmlConteudoCustomizado(contCustom);
        }
    }

    /**
     * Emission type 1 must carry neither dhCont nor xJust, and type 4 must carry both. Any other
     * tpEmis value passes without this check.
     */
    private void checkTpEmiss(final EnviNFeDocument envi) throws ConversaoException {
        final TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde();

        final boolean hasDhCont = ide.isSetDhCont();
        final boolean hasXJust = ide.isSetXJust();
        final boolean isEmisNormal = ide.getTpEmis() == TNFe.InfNFe.Ide.TpEmis.X_1;
        final boolean isEmisEPEC = ide.getTpEmis() == TNFe.InfNFe.Ide.TpEmis.X_4;

        if ((hasDhCont || hasXJust) && isEmisNormal) {
            throw new ConversaoException(
                    MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
                    "Tipo de emissão normal com tags de contingência. Retire as tags dhCont e/ou xJust " +
                            "ou altere o tipo de emissão para contingência");
        } else if (isEmisEPEC && (!hasDhCont || !hasXJust)) {
            throw new ConversaoException(
                    MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
                    "Tipo de emissão epec sem tags de contingência. Insira as tags dhCont e/ou xJust " +
                            "ou altere o tipo de emissão para normal");
        }
    }

    private void tratarDfeHomologacao(final EnviNFeDocument envi) {
        final TNFe nfe = envi.getEnviNFe().getNFeArray(0);
        final TNFe.InfNFe inf = nfe.getInfNFe();
        
        final TAmb.Enum xamb = inf.getIde().getTpAmb();
        // The application environment is resolved from the emitter document and is used when the
        // note has no tpAmb.
        final TIPO_AMBIENTE ambAplicacao = this.getAmbienteAplicacao(new UCpfCnpj(this.getDocumentoEmitente(inf.getEmit())));
        final TIPO_AMBIENTE ambNota;

        if (xamb != null) {
            ambNota = TIPO_AMBIENTE.fromValue(xamb.toString());
        } else {
            ambNota = ambAplicacao;
        }

        // The homologation texts are applied when either the note's environment or the
        // application's environment is homologation.
        if (ambNota == TIPO_AMBIENTE.HOMOLOGACAO || ambAplicacao == TIPO_AMBIENTE.HOMOLOGACAO) {

            final TNFe.InfNFe.Dest dest = inf.getDest();

            if (dest != null) {
                tratarDestinatarioHomologacao(dest);
            }

            final String mod = inf.getIde().getMod().toString();
            final MODELO_ME modelo = MODELO_ME.fromString(mod);

            if (modelo != null && modelo.isNfce()) {
                // For NFC-e only, the first item's description is replaced. This reads det index
                // 0, so the note must carry at least one item.
                tratarPrimeiroItemHomologacao(inf);
            }
        }
    }

    protected void tratarDestinatarioHomologacao(final TNFe.InfNFe.Dest dest) {
        dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
    }

    protected void tratarPrimeiroItemHomologacao(final TNFe.InfNFe inf) {
        final TNFe.InfNFe.Det.Prod prod = inf.getDetArray(0).getProd();
        prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
    }

    private void preencherInformacoesResponsavelTecnico(final EnviNFeDocument envi) {
        LOG.info("Iniciando preenchimento do Responsavel Tecnico (infRespTec)...");

        final TNFe.InfNFe infNFe = envi.getEnviNFe().getNFeArray(0).getInfNFe();
        final TNFe.InfNFe.Emit emit = infNFe.getEmit();
        final TNFe.InfNFe.Ide ide = infNFe.getIde();

        final UF ufEmitente = UF.fromCodigo(ide.getCUF().toString());

        // Whether infRespTec is filled is decided by the inherited check, using the UF from cUF,
        // the emitter document and the parsed dhEmi.
        if (this.devePreencherInformacoesResponsavelTecnico(ufEmitente, this.getDocumentoEmitente(emit),
                Data.parseDataXml(ide.getDhEmi()))) {
            if (infNFe.isSetInfRespTec()) {
                // An existing infRespTec is removed first, so only the newly built element
                // remains.
                infNFe.unsetInfRespTec();
            }

            final TInfRespTec infRespTec = infNFe.addNewInfRespTec();
            infRespTec.setCNPJ("00000000000000");
            infRespTec.setXContato("Contato Responsavel Tecnico");
            infRespTec.setEmail("suporte@empresa.example");
            infRespTec.setFone("0000000000");

            LOG.info("Preenchimento do Responsavel Tecnico (infRespTec) finalizado");
        }
    }

    private String obterVerProc(final EnviNFeDocument envi) {
        return envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde().getVerProc();
    }

    private String getDocumentoEmitente(final TNFe.InfNFe.Emit emit) {
        String documento = emit.getCNPJ();

        // isEmpty treats null and "" alike, so an emitter with an empty CNPJ falls back to its
        // CPF, which may itself be null.
        if (StringUtils.isEmpty(documento)) {
            documento = emit.getCPF();
        }

        return documento;
    }

    @Override
    protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom) {
        // Ampersands are escaped in the raw content, and the same message object is updated and
        // returned.
        final String escapedXml = XmlBeanUtil.escapeEComercial(emsg.getConteudo());
        emsg.setConteudo(escapedXml);
        return emsg;
    }
    
    /**
     * When the emitter's configuration enables masking, each non-blank address separated by a
     * comma or semicolon is replaced by its masked form inside the full string. Any exception,
     * including one raised while masking, is logged and the original e-mail is kept in the XML.
     */
    private void mascararEmailDestinatario(final TNFe.InfNFe.Dest dest, String emailDestOriginal, final String emitente) {
        try {
            if (this.obtemConfiguracao(emitente)
                    .getBoolean(ConfigGeral.CONVERSOR_GERAL_MASCARAR_EMAIL_DESTINATARIO)) {
                String emailDestMascarado = emailDestOriginal;
                LOG.info("Parametro CONVERSOR_GERAL_MASCARAR_EMAIL_DESTINATARIO para mascarar e-mail do destinatario ativo.");
                final String[] emails = emailDestOriginal.split("([,;])");
                for (final String email : emails) {
                    if (StringUtils.isNotBlank(email)) {
                        // StringUtils.replace swaps every occurrence of the address in the
                        // accumulated string, not just the first.
                        emailDestMascarado = StringUtils.replace(emailDestMascarado, email, maskEmail(email));
                    }
                }
                LOG.info(String.format("Email alterado no XML de [%s] para [%s].", emailDestOriginal, emailDestMascarado));
                dest.setEmail(emailDestMascarado);
            }
        } catch (Exception e) {
            LOG.error(String.format("Falha ao mascarar e-mail do destinatario: %s Seguirei com email original.", emailDestOriginal), e);
        }
    }
    
    private String maskEmail(String email) {
        int atIndex = email.indexOf("@");
        if (atIndex == -1) {
            return email;
        }
    
        String localPart = email.substring(0, atIndex);
        String maskedLocalPart = maskPart(localPart);

        String domain = email.substring(atIndex + 1);
        int dotIndex = domain.lastIndexOf(".");

        String domainWithoutTld = domain.substring(0, dotIndex);
        String tld = domain.substring(dotIndex);
        String maskedDomainWithoutTld = maskPart(domainWithoutTld);
    
        return maskedLocalPart + "@" + maskedDomainWithoutTld + tld;
    }
    
    /**
     * Keeps only the first and last characters around a single asterisk, so "joao" becomes "j*o"
     * and "mail.com" becomes "m*m". Parts of length 2 or less become just "*".
     */
    private String maskPart(String part) {
        if (part.length() <= 2) {
            return "*";
        }
        String visiblePart = "" + part.charAt(0) + part.substring(part.length() - 1);
        return "" + visiblePart.charAt(0) + "*" + visiblePart.charAt(1);
    }

}
