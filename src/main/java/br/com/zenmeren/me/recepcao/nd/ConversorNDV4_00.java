/*
 * Converts the semicolon-separated records of a text invoice layout into the NF-e object model,
 * one handler per group code. Each grupoNNNN override receives the fields of one record, passes
 * them with a layout string to conversorUtil.validarCamposObrigatorios, then walks an index across
 * campos. Values go into the shared batch (envi), invoice data (inf) or issuer (emit). Required
 * fields are set directly and optional ones only when not blank. Order matters: child groups
 * attach to the most recently created parent, such as the last item (det) added by 3000, the ide
 * from 2100, the comb from 3040 or the transp from 5000, so records must follow their parent.
 * converterERecuperarGrupo2110 is a separate entry point that checks the end-of-file marker,
 * replays only the 2100 records and returns the resulting ide.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.TVerNFe;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TNFe.InfNFe.AutXML;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Arma;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.Adi;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.TpIntermedio;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DI.TpViaTransp;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.DetExport.ExportInd;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.GCred;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Rastro;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.VeicProd;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS40;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS51;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS53;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS61;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS70;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMS90;
import br.com.zenmeren.nfe.TIpi;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSPart;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN101;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN201;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN202;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS.ICMSST;
import br.com.zenmeren.nfe.TVeiculo;

/**
 * Conversor dos grupos do leiaute ND versão 4.00 para a estrutura da NF-e.
 */
public class ConversorNDV4_00 extends AbstractConversorND {

    /**
     * Handles the batch header record. The lot id comes from field 1 when the record has that
     * field and it is not blank; otherwise the literal "7" is stored. The length test keeps a bare
     * "1000" record, which splits into a single entry, from indexing past the end of the array.
     */
    @Override
    protected void grupo1000(String[] campos) throws FalhaArquivoException {
        // The layout string names the group code and then each field, separated by semicolons.
        // Here idLote carries a trailing ?, and the next line reads it as optional.
        String estrutura = "1000;idLote?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        // Example: "1000;42" stores idLote 42, while "1000;" and "1000;   " both store 7, because
        // isNotBlank rejects empty and space-only text.
        envi.setIdLote(campos.length > 1 && StringUtils.isNotBlank(campos[1]) ? campos[1] : "7");
    }

    /**
     * Only the version is copied to the batch. The id field named in the layout is validated but
     * never read, and a blank version leaves the batch version untouched.
     */
    @Override
    protected void grupo2000(String[] campos) throws FalhaArquivoException {
        String estrutura = "2000;versao?;id?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        // campos[1] is indexed with no length check, so the record must reach the version slot,
        // even if that slot is empty.
        if (StringUtils.isNotBlank(campos[1])) {
            envi.setVersao(TVerNFe.Enum.forString(campos[1]));
        }
    }

    /**
     * Builds only the ide from a whole text file. It first enforces the end-of-file marker when
     * the originator requires one, then runs grupo2100 on every 2100 record and returns
     * inf.getIde(). Records of every other group, 2110 included, are skipped, so nothing they
     * carry reaches the returned ide. Exceptions other than FalhaArquivoException are wrapped with
     * the position of the record that failed.
     */
    public TNFe.InfNFe.Ide converterERecuperarGrupo2110(String conteudo) throws FalhaArquivoException, ConversaoException {
        // The originator CNPJ is found from the raw content. A null result is passed on as null
        // instead of being wrapped in UCpfCnpj.
        String cnpj = ConversorEnvioNFeNdd.identificarOriginador(conteudo);
        // The marker check runs only when exigirIndicadorFimArquivo answers true for this
        // originator. In that case the trimmed content must end with the three letters fim,
        // compared ignoring case.
        if (ConversorNDUtil.exigirIndicadorFimArquivo(cnpj == null ? null : new UCpfCnpj(cnpj))) {
            String xmlTrim = conteudo.trim();

            // The length test guards substring: trimmed content shorter than three characters
            // cannot hold the marker and is rejected. Example: content ending in "\nFIM" passes,
            // and content ending in "\nfi" fails.
            if (xmlTrim.length() < 3 ||
                    !xmlTrim.substring(xmlTrim.length() - 3).equalsIgnoreCase("fim")) {

                // A missing marker raises ConversaoException with a message built by
                // MensagemBuilder, not FalhaArquivoException. Callers therefore see it as a
                // conversion rejection.
                throw new ConversaoException(
                        MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                        "Arquivo não possui indicador de fim de arquivo obrigatório."
                );
            }
        }
        // Splitting on runs of CR and LF handles both Windows and Unix line endings and drops the
        // empty lines between them. Lines that contain only spaces survive the split and are
        // skipped by the blank check below.
        String[] linhas = conteudo.split("[\\r\\n]+");
        for (int i = 0; i < linhas.length; i++) {
            if (!StringUtils.isBlank(linhas[i])) {
                // splitPreserveAllTokens keeps empty fields. Example: "2100;35;;venda" gives four
                // entries with an empty cNF at index 2, which keeps every later field at its
                // layout position.
                String[] campos = StringUtils.splitPreserveAllTokens(linhas[i].trim(), ";");
                // The group code is trimmed, so spaces before the first semicolon do not hide a
                // 2100 record.
                String grupo = campos[0].trim();
                try {
                    // Only 2100 records are dispatched. Each 2100 record calls grupo2100 again,
                    // which adds a new ide to inf.
                    if (grupo.equals("2100"))
                        grupo2100(campos);
                } catch (FalhaArquivoException e) {
                    // A FalhaArquivoException from the handler is rethrown unchanged, so its own
                    // message reaches the caller.
                    throw e;
                } catch (Exception e) {
                    // Any other exception is wrapped, for example an index past the end of a short
                    // record. i is the zero-based position in linhas. Empty lines have already
                    // been removed by the split, so it can differ from the line count of the file.
                    String message = String.format("Erro próximo à linha %s do arquivo. Um grupo pai " +
                            "pode não ter sido informado ou um grupo que deveria seguir a ela não foi informado: %s",
                            i, e.getMessage());
                    log.debug(message, e);
                    throw new FalhaArquivoException(String.format(message), e);
                }
            }
        }
        // Returns the ide from the shared inf, which is whatever the last 2100 record built. With
        // no 2100 record, the result depends on what inf already held.
        return inf.getIde();
    }

    /**
     * Fills the identification block from a 2100 record, walking one index across 21 fields. Most
     * helpers read campos[i], set a value only when it is not blank, and return i + 1. The index
     * therefore advances even over empty fields, and every later field stays at its layout
     * position. tpEmis and tpAmb are written to the batch envi, not to ide.
     */
    @Override protected void grupo2100(String[] campos) throws FalhaArquivoException {
        String estrutura = "2100;cUF;cNF?;natOp;mod?;serie;nNF;dhEmi?;" +
                "dhSaiEnt?;tpNF?;idDest?;cMunFG;tpImp;tpEmis?;cDV?;tpAmb?;finNFe;" +
                "indFinal?;indPres;procEmi?;verProc?;indIntermed?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        // A new ide is added to inf on every call. Groups 2110 to 2180 later reach it through
        // inf.getIde(), so they depend on this record coming first.
        TNFe.InfNFe.Ide ide = inf.addNewIde();
        // i starts at 1 because campos[0] holds the group code.
        int i = 1;

        // setCNF consumes two fields, cUF at index 1 and cNF at index 2, and returns 3.
        i = setCNF(campos, ide, i);

        ide.setNatOp(campos[i++]);

        // The model is validated before setMod reads the same index. validarModelo does not
        // advance i, so both read index 4.
        validarModelo(campos, i);

        // A blank model is replaced by the NF-e default inside setMod.
        i = setMod(campos, ide, i);
        ide.setSerie(campos[i++]);
        ide.setNNF(campos[i++]);

        i = setDhEmi(campos, ide, i);

        i = setDhSaiEnt(campos, ide, i);

        i = setTpNf(campos, ide, i);
        i = setIdDest(campos, ide, i);
        ide.setCMunFG(campos[i++]);
        // tpImp at index 12 is required and is mapped without a blank check.
        ide.setTpImp(TNFe.InfNFe.Ide.TpImp.Enum.forString(campos[i++]));

        // tpEmis at index 13 is stored on the batch envi. A later 2100 record overwrites it only
        // when its own value is not blank.
        i = setTpEmis(campos, i);

        i = setCdv(campos, ide, i);

        // tpAmb at index 15 also goes to envi, after cDV at index 14.
        i = setTpAmb(campos, i);

        // finNFe at index 16 is required and is mapped without a blank check.
        ide.setFinNFe(TFinNFe.Enum.forString(campos[i++]));

        i = setIndFinal(campos, ide, i);

        i = setIndPres(campos, ide, i);

        /* procEmi e verProc são ignorados */
        i++;
        i++;

        // indIntermed is the 22nd entry, at index 21. setIndIntermed is the only helper here that
        // checks campos.length, so a record that ends right after verProc is still accepted.
        setIndIntermed(campos, ide, i);
    }

    /**
     * Sets indIntermed from the trimmed field only when the record reaches index i and the field
     * is not blank. It returns nothing because this is the last field read.
     */
    private void setIndIntermed(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            ide.setIndIntermed(TNFe.InfNFe.Ide.IndIntermed.Enum.forString(campos[i].trim()));
        }
    }

    /**
     * Sets indPres only when the field is not blank and returns the next index. Unlike
     * setIndIntermed, it indexes campos[i] without a length check, so the slot must exist.
     */
    private int setIndPres(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setIndPres(TNFe.InfNFe.Ide.IndPres.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    /**
     * Follows the same pattern for indFinal. An empty field leaves the element absent instead of
     * passing empty text to forString.
     */
    private int setIndFinal(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    /**
     * Writes tpAmb to the batch envi, so a 2100 record changes envelope data outside ide. A blank
     * field keeps whatever value envi already had.
     */
    private int setTpAmb(String[] campos, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            envi.setTpAmb(TAmb.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    /**
     * Copies the check digit text as given. It does not compute or verify it against the rest of
     * the key.
     */
    private int setCdv(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setCDV(campos[i]);
        }
        i++;
        return i;
    }

    /**
     * Stores tpEmis on envi through the TEnviNFe.TpEmis enum. A blank field leaves any earlier
     * value in place.
     */
    private int setTpEmis(String[] campos, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            envi.setTpEmis(TEnviNFe.TpEmis.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    private int setIdDest(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setIdDest(TNFe.InfNFe.Ide.IdDest.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    /**
     * tpNF, and idDest just above, follow the same rule: skip when blank, and always return i + 1.
     */
    private int setTpNf(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    /**
     * dhSaiEnt is stored as raw text without date parsing. Format checks, if any, happen outside
     * this method.
     */
    private int setDhSaiEnt(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setDhSaiEnt(campos[i]);
        }
        i++;
        return i;
    }

    /**
     * dhEmi is also copied as raw text when present. A blank leaves the emission date unset.
     */
    private int setDhEmi(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setDhEmi(campos[i]);
        }
        i++;
        return i;
    }

    /**
     * Maps the model code through TMod when it is present. A blank field yields TMod.X_55.
     * Example: an empty slot becomes X_55, and "65" is looked up by forString.
     */
    private int setMod(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setMod(TMod.Enum.forString(campos[i]));
        } else {
            /* sem modelo informado, assume NF-e (55) */
            ide.setMod(TMod.X_55);
        }
        i++;
        return i;
    }

    /**
     * Rejects a non-blank model that is neither CtesNFE.MODELO_NFE nor MODELO_NFCE. A blank model
     * passes so that setMod can apply its default. The comparison is exact, so "55 " with a
     * trailing space fails.
     */
    private void validarModelo(String[] campos, int i) throws FalhaArquivoException {
        if (StringUtils.isNotBlank(campos[i])
                && !campos[i].equals(CtesNFE.MODELO_NFE) && !campos[i].equals(CtesNFE.MODELO_NFCE)) {
            throw new FalhaArquivoException("Modelo inválido: " + campos[i] +
                    ". Deve ser informado '55' ou '65'.");
        }
    }

    /**
     * Reads two fields. cUF at i is always set through TCodUfIBGE, and cNF at i + 1 is set only
     * when not blank. The method returns i + 2.
     */
    private int setCNF(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        ide.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));

        if (StringUtils.isNotBlank(campos[i]))
            ide.setCNF(campos[i]);
        i++;
        return i;
    }

    /**
     * Adds one NFref holding refNFe to the existing ide, and each 2110 record creates its own
     * NFref entry. A NullPointerException from the inf.getIde() chain is turned into a
     * FalhaArquivoException stating that group 2100 is required.
     */
    @Override protected void grupo2110(String[] campos) throws FalhaArquivoException {
        String estrutura = "2110;refNFe";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        try {
            inf.getIde().addNewNFref()
                    .setRefNFe(campos[1]);
        } catch (NullPointerException e) {
            // The cause is written to the log only. The thrown FalhaArquivoException carries just
            // the message.
            log.error("Erro na conversão do grupo '2110': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2110': obrigatória informação do grupo '2100'");
        }

    }

    /**
     * Same pattern as 2110, except the new NFref carries refNFeSig.
     */
    @Override protected void grupo2160(String[] campos) throws FalhaArquivoException {
        String estrutura = "2160;refNFeSig";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        try {
            inf.getIde().addNewNFref()
                    .setRefNFeSig(campos[1]);
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2160': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2160': obrigatória informação do grupo '2100'");
        }
    }

    /**
     * Builds a RefNF inside a new NFref. Only the creation sits inside the try, so a missing ide
     * is reported as a missing 2100. The field reads after it are outside the try, so a record
     * that is too short fails with a plain array index error.
     */
    @Override protected void grupo2120(String[] campos) throws FalhaArquivoException {
        String estrutura = "2120;cUF;AAMM;CNPJ;mod;serie;nNF";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TNFe.InfNFe.Ide.NFref.RefNF refNF = null;
        try {
            refNF = inf.getIde().addNewNFref().addNewRefNF();
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2120': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2120': obrigatória informação do grupo '2100'");
        }

        // Positions are fixed: 1 cUF, 2 AAMM, 3 CNPJ, 4 mod, 5 serie, 6 nNF. cUF and mod go
        // through enums, and the rest are copied as text.
        int i = 1;

        refNF.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));
        refNF.setAAMM(campos[i++]);
        refNF.setCNPJ(campos[i++]);
        refNF.setMod(TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(campos[i++]));
        refNF.setSerie(campos[i++]);
        refNF.setNNF(campos[i]);

    }

    /**
     * Builds a RefNFP inside a new NFref. Field 3 may hold either a CNPJ or a CPF, and only its
     * length tells them apart.
     */
    @Override protected void grupo2130(String[] campos) throws FalhaArquivoException {
        String estrutura = "2130;cUF;AAMM;CNPJouCPF;IE;mod;serie;nNF";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TNFe.InfNFe.Ide.NFref.RefNFP refNFP = null;
        try {
            refNFP = inf.getIde().addNewNFref().addNewRefNFP();
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2130': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2130': obrigatória informação do grupo '2100'");
        }

        int i = 1;

        refNFP.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));
        refNFP.setAAMM(campos[i++]);
        // Length 14 selects CNPJ and length 11 selects CPF. The digits themselves are not checked
        // here, and any other length, an empty field included, throws. Example: a 13-character
        // value fails.
        if (campos[i].length() == 14) {
            refNFP.setCNPJ(campos[i]);
        } else if (campos[i].length() == 11) {
            refNFP.setCPF(campos[i]);
        } else {
            throw new FalhaArquivoException("Campo CNPJ/CPF em '2130' não contém valor válido: " +
                    "CNPJ (14 posições) ou CPF (11 posições).");
        }
        // i moves past the document field only after one of the two setters has succeeded.
        i++;
        refNFP.setIE(campos[i++]);
        refNFP.setMod(TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(campos[i++]));
        refNFP.setSerie(campos[i++]);
        refNFP.setNNF(campos[i]);

    }

    /**
     * Adds an NFref that carries the refCTe value from field 1.
     */
    @Override protected void grupo2140(String[] campos) throws FalhaArquivoException {
        String estrutura = "2140;refCTe";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        try {
            inf.getIde().addNewNFref().setRefCTe(campos[1]);
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2140': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2140': obrigatória informação do grupo '2100'");
        }
    }

    /**
     * Adds a RefECF inside a new NFref, with mod mapped by enum and nECF and nCOO copied from
     * fields 2 and 3.
     */
    @Override protected void grupo2150(String[] campos) throws FalhaArquivoException {
        String estrutura = "2150;mod;nECF;nCOO";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TNFe.InfNFe.Ide.NFref.RefECF refECF = null;
        try {
            refECF = inf.getIde().addNewNFref().addNewRefECF();
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2150': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2150': obrigatória informação do grupo '2100'");
        }

        int i = 1;

        refECF.setMod(TNFe.InfNFe.Ide.NFref.RefECF.Mod.Enum.forString(campos[i++]));
        refECF.setNECF(campos[i++]);
        refECF.setNCOO(campos[i]);
    }

    /**
     * Sets dhCont and xJust on the existing ide. Both setters sit inside the try, so the
     * missing-2100 message covers either call.
     */
    @Override protected void grupo2180(String[] campos) throws FalhaArquivoException {
        String estrutura = "2180;dhCont;xJust";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        int i = 1;
        try {
            inf.getIde().setDhCont(campos[i++]);
            inf.getIde().setXJust(campos[i]);
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2180': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2180': obrigatória informação do grupo '2100'");
        }
    }

    /**
     * Fills the shared emit from a 2200 record. Field 1 becomes CNPJ or CPF by length alone.
     * Optional fields are skipped when blank, except IE, which is always written, as an empty
     * string when blank. CRT at index 8 is required.
     */
    @Override protected void grupo2200(String[] campos) throws FalhaArquivoException {
        String estrutura = "2200;CNPJouCPF;xNome;xFant?;IE?;IEST?;IM?;CNAE?;CRT";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        int i = 1;

        if (campos[i].length() == 14) {
            emit.setCNPJ(campos[i]);
        } else if (campos[i].length() == 11) {
            emit.setCPF(campos[i]);
        } else {
            throw new FalhaArquivoException("Campo CNPJ/CPF em '2200' não contém valor válido: " +
                    "CNPJ (14 posições) ou CPF (11 posições).");
        }
        i++;
        emit.setXNome(campos[i++]);

        if (StringUtils.isNotBlank(campos[i]))
            emit.setXFant(campos[i]);
        i++;


        // isWhitespace is true for both empty and space-only text, so a blank IE is stored as ""
        // and the element is still present instead of omitted.
        if (StringUtils.isWhitespace(campos[i])) {
            emit.setIE("");
        } else {
            emit.setIE(campos[i]);
        }
        i++;

        if (StringUtils.isNotBlank(campos[i]))
            emit.setIEST(campos[i]);
        i++;

        if (StringUtils.isNotBlank(campos[i]))
            emit.setIM(campos[i]);
        i++;

        if (StringUtils.isNotBlank(campos[i]))
            emit.setCNAE(campos[i]);
        i++;
        // CRT is trimmed before the enum lookup, so trailing spaces before the line end do not
        // break the match.
        emit.setCRT(TNFe.InfNFe.Emit.CRT.Enum.forString(campos[i].trim()));
    }

    /**
     * Adds an address under the shared emit. The fields up to CEP at index 8 are indexed directly,
     * xCpl at index 3 included. cPais, xPais and fone are guarded by campos.length, so a record
     * may end after CEP.
     */
    @Override protected void grupo2210(String[] campos) throws FalhaArquivoException {
        String estrutura = "2210;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;CEP;cPais?;xPais?;fone?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TEnderEmi ender = emit.addNewEnderEmit();
        int i = 1;

        ender.setXLgr(campos[i++]);
        ender.setNro(campos[i++]);

        if (StringUtils.isNotBlank(campos[i]))
            ender.setXCpl(campos[i]);
        i++;

        ender.setXBairro(campos[i++]);
        ender.setCMun(campos[i++]);
        ender.setXMun(campos[i++]);
        // The issuer UF uses TUfEmi, while the destination address in 2310 uses TUf.
        ender.setUF(TUfEmi.Enum.forString(campos[i++]));
        ender.setCEP(campos[i++]);
        // Here cPais and xPais are mapped through TEnderEmi enums, whereas 2310 stores them as
        // free text.
        if (campos.length > i && StringUtils.isNotBlank(campos[i]))
            ender.setCPais(TEnderEmi.CPais.Enum.forString(campos[i]));
        i++;
        if (campos.length > i && StringUtils.isNotBlank(campos[i]))
            ender.setXPais(TEnderEmi.XPais.Enum.forString(campos[i]));
        i++;
        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            ender.setFone(campos[i]);
        }
    }

    /**
     * Creates the avulsa block from 11 positional fields. fone, nDAR, dEmi, vDAR and dPag are
     * optional and skipped when blank. dPag at index 11 is indexed directly, so the record must
     * reach that slot.
     */
    @Override protected void grupo2250(String[] campos) throws FalhaArquivoException {
        String estrutura = "2250;CNPJ;xOrgao;matr;xAgente;fone?;UF;nDAR?;dEmi?;vDAR?;repEmi;dPag?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        int i = 1;

        TNFe.InfNFe.Avulsa avulsa = inf.addNewAvulsa();

        avulsa.setCNPJ(campos[i++]);
        avulsa.setXOrgao(campos[i++]);
        avulsa.setMatr(campos[i++]);
        avulsa.setXAgente(campos[i++]);
        if (StringUtils.isNotBlank(campos[i]))
            avulsa.setFone(campos[i]);
        i++;
        avulsa.setUF(TUfEmi.Enum.forString(campos[i++]));
        if (StringUtils.isNotBlank(campos[i]))
            avulsa.setNDAR(campos[i]);
        i++;
        if (StringUtils.isNotBlank(campos[i]))
            avulsa.setDEmi(campos[i]);
        i++;
        if (StringUtils.isNotBlank(campos[i]))
            avulsa.setVDAR(campos[i]);
        i++;
        avulsa.setRepEmi(campos[i++]);
        if (StringUtils.isNotBlank(campos[i]))
            avulsa.setDPag(campos[i]);
    }

    /**
     * Creates dest. Field 1 is first sorted by length into CNPJ or CPF and then confirmed by
     * UCpfCnpj. When it is neither, the record is treated as a foreign buyer only if indIEDest is
     * 9 and IE is blank. A valid email is stored on dest and is also added as a copy recipient on
     * ide with an EnviarDanfe child. An invalid email fails the record.
     */
    @Override protected void grupo2300(String[] campos) throws FalhaArquivoException {
        String estrutura = "2300;CNPJouCPFouIdEstrangeiro?;xNome;indIEDest?;IE?;ISUF?;IM?;email?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TNFe.InfNFe.Dest dest = inf.addNewDest();
        int i = 1;

        /* Dados do destinatário */
        boolean isCNPJ = campos[i].length() == 14;
        boolean isCPF = campos[i].length() == 11;
        // indIEDest and IE are read at the fixed positions 3 and 4, before i reaches them, to
        // decide the foreign-buyer case.
        boolean isIndIEDest9 = "9".equals(campos[3]);
        // isWhitespace treats both empty and space-only IE as empty.
        boolean isIEVazia = StringUtils.isWhitespace(campos[4]);

        // A length of 14 or 11 is only a first filter. UCpfCnpj decides which setter runs, if any.
        if (isCNPJ || isCPF) {
            UCpfCnpj c = null;
            try {
                c = new UCpfCnpj(campos[i]);
            } catch (IllegalArgumentException e) {
                /* documento inválido: nem CNPJ nem CPF é informado */
            }

            // isCnpjCompleto is tested before isCpf. A value that passes neither leaves dest
            // without a document while conversion continues.
            if (c != null && c.isCnpjCompleto()) {
                dest.setCNPJ(campos[i]);
            } else if (c != null && c.isCpf()) {
                dest.setCPF(campos[i]);
            }
        } else if (isIndIEDest9 && isIEVazia) {
            /* destinatário estrangeiro */
            if (campos[i].length() >= 5 && campos[i].length() <= 20) {
                // Foreign ids of 5 to 20 characters are kept as given. Shorter or longer ones, an
                // empty field included, become an empty idEstrangeiro. Example: a 4-character id
                // is stored as "".
                dest.setIdEstrangeiro(campos[i]);
            } else {
                dest.setIdEstrangeiro("");
            }
        } else {
            // Reached when the document is neither 14 nor 11 characters long and the record does
            // not meet the foreign-buyer case. This includes an empty field with indIEDest other
            // than 9.
            throw new FalhaArquivoException("Campo CNPJouCPFouIdEstrangeiro veio vazio quando nao pode ser IdDestinatario");
        }

        i++;
        dest.setXNome(campos[i++]);

        if (StringUtils.isNotBlank(campos[i])) {
            dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.Enum.forString(campos[i]));
        }
        i++;

        // IE and ISUF check campos.length, but IM at index 6 does not. The record must therefore
        // reach IM, and only the email field after it may be absent.
        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            dest.setIE(campos[i]);
        }
        i++;

        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            dest.setISUF(campos[i]);
        }
        i++;

        if (StringUtils.isNotBlank(campos[i])) {
            dest.setIM(campos[i]);
        }
        i++;

        // email is the eighth entry, at index 7. A record that ends after IM skips this block
        // entirely.
        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            String emailDest = campos[i];
            // Texto.validarEmail decides validity. A rejected address fails the whole record
            // instead of being dropped.
            if (Texto.validarEmail(emailDest)) {
                // The copy list lives on ide, so this path needs a 2100 record earlier in the
                // file. The same address ends up both on dest and in listaEmails.
                TEmailCopia email = inf.getIde().addNewEmailCopia();
                dest.setEmail(emailDest);
                email.setListaEmails(emailDest);
                email.addNewEnviarDanfe();
            } else {
                throw new FalhaArquivoException(
                        String.format("Endereço de email '%s' do destinatário, no grupo '2300' não é válido.", emailDest));
            }
        }
    }

	/**
	 * Adds the recipient address through inf.getDest(), so it needs a prior 2300 record for the
	 * same invoice. From CEP onward every field is guarded by campos.length, so the record may end
	 * right after UF.
	 */
	@Override
	protected void grupo2310(String[] campos) throws FalhaArquivoException {
		String estrutura = "2310;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;CEP?;cPais?;xPais?;fone?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TEndereco enderDest = inf.getDest().addNewEnderDest();
		int i = 1;
		enderDest.setXLgr(campos[i++]);
		enderDest.setNro(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			enderDest.setXCpl(campos[i]);
		i++;
		enderDest.setXBairro(campos[i++]);
		enderDest.setCMun(campos[i++]);
		enderDest.setXMun(campos[i++]);
		// UF is mapped through TUf. CEP, cPais, xPais and fone are kept as plain text here, unlike
		// the issuer address.
		enderDest.setUF(TUf.Enum.forString(campos[i++]));
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setCEP(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setCPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setXPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			enderDest.setFone(campos[i]);
	}

	/**
	 * Adds a new retirada element and fills it through setLocalEntregaRetirada, so each 2400
	 * record adds one.
	 */
	@Override
	protected void grupo2400(String[] campos) throws FalhaArquivoException {
		setLocalEntregaRetirada(campos, "2400", inf.addNewRetirada());
	}

	/**
	 * Same as 2400, but the target is a new entrega element. Both groups share one layout.
	 */
	@Override
	protected void grupo2500(String[] campos) throws FalhaArquivoException {
		setLocalEntregaRetirada(campos, "2500", inf.addNewEntrega());
	}
	
	/**
	 * Fills a TLocal from a 2400 or 2500 record. grupo is used only in the layout string and in
	 * the error text. The document in field 1 is optional, but when it is present it must be 14
	 * characters for a CNPJ or 11 for a CPF. Fields from xNome at index 9 through IE at 15 are
	 * guarded by campos.length, so a record may end after UF at index 8.
	 */
	protected void setLocalEntregaRetirada(String[] campos, String grupo, TLocal tLocal) throws FalhaArquivoException {
		String estrutura = grupo + ";"
				+ "CNPJouCPF?;xLgr;nro;xCpl?;xBairro;cMun;xMun;UF;xNome?;CEP?;cPais?;xPais?;fone?;email?;IE?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int i = 1;
		// conforme a quantidade de digitos define se trata-se de um CNPJ ou CPF
		if (StringUtils.isNotBlank(campos[i])) {
			if (campos[i].length() == 14) {
				tLocal.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				tLocal.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException("Campo CNPJ/CPF em '" + grupo + "' não contém valor válido: "
						+ "CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
		// i passes the document slot whether or not it was filled, keeping xLgr at index 2.
		i++;
		tLocal.setXLgr(campos[i++]);
		tLocal.setNro(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			tLocal.setXCpl(campos[i]);
		i++;
		tLocal.setXBairro(campos[i++]);
		tLocal.setCMun(campos[i++]);
		tLocal.setXMun(campos[i++]);
		tLocal.setUF(TUf.Enum.forString(campos[i++]));
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setXNome(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setCEP(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setCPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setXPais(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setFone(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setEmail(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			tLocal.setIE(campos[i]);
	}

	/**
	 * Adds an autXML entry only when field 1 is neither empty nor space-only. Its length then
	 * selects CNPJ or CPF, and any other length throws. A record whose field is blank adds
	 * nothing.
	 */
	@Override
	protected void grupo2550(String[] campos) throws FalhaArquivoException {
		String estrutura = "2550;CNPJouCPF?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int i = 1;
		if (!StringUtils.isWhitespace(campos[i])) {
			AutXML autXML = inf.addNewAutXML();
			// conforme a quantidade de digitos define se trata-se de um CNPJ ou CPF
			if (campos[i].length() == 14) {
				autXML.setCNPJ(campos[i]);
			} else if (campos[i].length() == 11) {
				autXML.setCPF(campos[i]);
			} else {
				throw new FalhaArquivoException("Campo CNPJ/CPF em '2550' não contém valor válido: "
						+ "CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
	}

	/**
	 * Starts a new item. It adds a det, numbers it from the new item count, and fills its prod
	 * from 32 fields. Every later 3xxx handler attaches to this last det, so item groups must
	 * follow their 3000 record. Fields through indTot at index 24 are indexed directly. From xPed
	 * onward they are guarded by campos.length, and the last three feed preencherGCred.
	 */
	@Override
	protected void grupo3000(String[] campos) throws FalhaArquivoException {
		String estrutura = 
				"3000;cProd;cEAN;xProd;NCM;NVE?;CEST?;indEscala?;CNPJFAB?;cBenef?;EXTIPI?;"
				+ "CFOP;uCom;qCom;vUnCom;vProd;cEANTrib?;uTrib;qTrib;vUnTrib?;"
				+ "vFrete?;vSeg?;vDesc?;vOutro?;indTot;xPed?;nItemPed?;nFCI?;"
				+ "cBarra?;cBarraTrib?;cCredPresumido?;pCredPresumido?;vCredPresumido?";
		// Calls ConversorUtil.getInstance() for validation, whereas the other handlers use the
		// conversorUtil field.
		ConversorUtil.getInstance().validarCamposObrigatorios(campos, estrutura, "\\;");
		inf.addNewDet();
		// numDet is the count after the add, so the new det is at numDet - 1 and nItem is 1-based.
		// Example: the third 3000 record gives numDet 3, reads index 2 and sets nItem to "3".
		int numDet = inf.getDetArray().length;
		Det det1 = inf.getDetArray(numDet - 1);
		det1.setNItem(Integer.toString(numDet));
		Prod produto = det1.addNewProd();
		int i = 1;
		produto.setCProd(campos[i++]);
		// An empty or space-only cEAN is stored as "" so the element is still written. cEANTrib at
		// index 16 follows the same rule.
		if (StringUtils.isWhitespace(campos[i]))
			produto.setCEAN(""); // Deliberadamente vazio
		else
			produto.setCEAN(campos[i]);
		i++;
		produto.setXProd(campos[i++]);
		produto.setNCM(campos[i++]);
		// NVE may hold several codes joined by ##, and each code becomes its own NVE entry.
		// Example: "AB1234##CD5678" adds two entries, and a blank field adds none.
		if (StringUtils.isNotBlank(campos[i])) {
			String[] NVEArray = campos[i].split("##");
			for (String nve : NVEArray) {
				produto.addNVE(nve);
			}
		}
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setCEST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setIndEscala(Prod.IndEscala.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setCNPJFab(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setCBenef(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setEXTIPI(campos[i]);
		i++;
		produto.setCFOP(campos[i++]);
		produto.setUCom(campos[i++]);
		produto.setQCom(campos[i++]);
		produto.setVUnCom(campos[i++]);
		produto.setVProd(campos[i++]);
		if (StringUtils.isWhitespace(campos[i]))
			produto.setCEANTrib(""); // Deliberadamente vazio
		else
			produto.setCEANTrib(campos[i]);
		i++;
		produto.setUTrib(campos[i++]);
		produto.setQTrib(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVUnTrib(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVFrete(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVSeg(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVDesc(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			produto.setVOutro(campos[i]);
		i++;
		// indTot is required and is mapped without a blank check. It is the last field read
		// without a length guard.
		produto.setIndTot(Prod.IndTot.Enum.forString(campos[i++]));
		if (campos.length > i  && StringUtils.isNotBlank(campos[i]))
			produto.setXPed(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setNItemPed(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setNFCI(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setCBarra(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			produto.setCBarraTrib(campos[i]);
		i++;
		// i now points at cCredPresumido, at index 30.
		preencherGCred(produto, campos, i);	
	}
	
	/**
	 * Builds gCred entries from three parallel lists joined by ##: cCredPresumido at i,
	 * pCredPresumido at i + 1 and vCredPresumido at i + 2. All three must be non-blank before any
	 * entry is made. One gCred is created per code, pairing the j-th element of each list, so the
	 * other two lists need at least as many elements. Example: "A##B", "1.00##2.00" and
	 * "5.00##6.00" give two gCred.
	 */
	private void preencherGCred(Prod produto, String[] campos, int i) {
		if (campos.length > i 
				&& StringUtils.isNotBlank(campos[i])
				&& StringUtils.isNotBlank(campos[i + 1])
				&& StringUtils.isNotBlank(campos[i + 2])) {
			String[] cCredPresumidoArray = campos[i].split("##");
			String[] pCredPresumidoArray = campos[i + 1].split("##");
			String[] vCredPresumidoArray = campos[i + 2].split("##");
			for (int j = 0; j < cCredPresumidoArray.length; j++) {
				GCred gCred = produto.addNewGCred();
				gCred.setCCredPresumido(cCredPresumidoArray[j]);
				gCred.setPCredPresumido(pCredPresumidoArray[j]);
				gCred.setVCredPresumido(vCredPresumidoArray[j]);	
			}
		}
	}

	/**
	 * Adds a DI to the last item's product. With no item yet, getDetArray(-1) raises
	 * IndexOutOfBoundsException, which is logged and rethrown with a 3001 message. A
	 * NullPointerException becomes a FalhaArquivoException naming 3000 as required.
	 */
	@Override
	protected void grupo3001(String[] campos) throws FalhaArquivoException {
		String estrutura = "3001;nDI;dDI;xLocDesemb;UFDesemb;dDesemb;"
				+ "tpViaTransp;vAFRMMM?;tpIntermedio;CNPJ?;CPF?;UFTerceiro?;cExportador";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		DI di = null;
		try {
			// ultimoDet is -1 when no 3000 record has run yet.
			int ultimoDet = inf.getDetArray().length - 1;
			di = inf.getDetArray(ultimoDet).getProd().addNewDI();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3001'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3001': obrigatória informação do grupo '3000'");
		}
		int i = 1;
		di.setNDI(campos[i++]);
		di.setDDI(campos[i++]);
		di.setXLocDesemb(campos[i++]);
		// UFDesemb and, later, UFTerceiro are mapped through TUfEmi. tpViaTransp and tpIntermedio
		// use their own DI enums.
		di.setUFDesemb(TUfEmi.Enum.forString(campos[i++]));
		di.setDDesemb(campos[i++]);
		di.setTpViaTransp(TpViaTransp.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			di.setVAFRMM(campos[i]);
		i++;
		di.setTpIntermedio(TpIntermedio.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i]))
			di.setCNPJ(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			di.setCPF(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			di.setUFTerceiro(TUfEmi.Enum.forString(campos[i]));
		i++;
		// cExportador is the 13th entry, at index 12, and is required. The i++ after it has no
		// effect on later reads.
		di.setCExportador(campos[i++]);
	}

	/**
	 * Adds an Adi to the last DI of the last item. A 3002 that comes before any 3001 for that item
	 * finds sizeDI equal to 0 and fails at index -1.
	 */
	@Override
	protected void grupo3002(String[] campos) throws FalhaArquivoException {
		String estrutura = "3002;nAdicao?;nSeqAdic;cFabricante;vDescDI?;nDraw?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		Adi adicao = null;
		try {
			int sizeDet = inf.getDetArray().length;
			// Two last-element lookups follow one another: first the last det, then the last DI in
			// its product.
			int sizeDI = inf.getDetArray(sizeDet - 1).getProd().getDIArray().length; 
			adicao = inf.getDetArray(sizeDet - 1).getProd().getDIArray(sizeDI - 1).addNewAdi();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3002'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3002': obrigatória informação do grupo '3001'");
		}
		int i = 1;
		if (StringUtils.isNotBlank(campos[i]))
			adicao.setNAdicao(campos[i]);
		i++;
		// nSeqAdic and cFabricante are required and copied without blank checks. vDescDI after
		// them is length-guarded.
		adicao.setNSeqAdic(campos[i]);
		i++;
		adicao.setCFabricante(campos[i]);
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			adicao.setVDescDI(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i]))
			adicao.setNDraw(campos[i]);
	}

	/**
	 * The det lookup here has no catch, so a 3005 before any 3000 ends in an
	 * IndexOutOfBoundsException that is not translated.
	 */
	@Override
	protected void grupo3005(String[] campos) throws FalhaArquivoException {
		String estrutura = "3005;nDraw?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Every 3005 adds a detExport, with nDraw only when it is filled; 3007 lines attach to the
		// last detExport of the last item, so they depend on a preceding 3005.
		int sizeDet = inf.getDetArray().length;
		DetExport detExport = inf.getDetArray(sizeDet - 1).getProd().addNewDetExport();
		if (StringUtils.isNotBlank(campos[1])) {
			detExport.setNDraw(campos[1]);
		}
	}

	/**
	 * Adds one exportInd to the last detExport of the last item, so several 3007 records after one
	 * 3005 all land in that detExport. Without a preceding 3005 for the item, sizeDetExport is 0
	 * and the lookup fails at index -1.
	 */
	@Override
	protected void grupo3007(String[] campos) throws FalhaArquivoException {
		String estrutura = "3007;nRE;chNFe;qExport";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int sizeDet = inf.getDetArray().length;
		int sizeDetExport = inf.getDetArray(sizeDet - 1).getProd().getDetExportArray().length;
		DetExport detExport = inf.getDetArray(sizeDet - 1).getProd().getDetExportArray(sizeDetExport - 1);
		ExportInd exportInd = detExport.addNewExportInd();
		
		int i = 1;
		exportInd.setNRE(campos[i++]);
		exportInd.setChNFe(campos[i++]);
		exportInd.setQExport(campos[i]);
	}

	/**
	 * Adds a rastro entry to the last item, and repeated 3008 records add more. nLote, qLote, dFab
	 * and dVal are required. cAgreg at index 5 is optional but indexed directly.
	 */
	@Override
	protected void grupo3008(String[] campos) throws FalhaArquivoException {
		String estrutura = "3008;nLote;qLote;dFab;dVal;cAgreg?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int sizeDet = inf.getDetArray().length;
		Rastro rastro = inf.getDetArray(sizeDet - 1).getProd().addNewRastro();
		int i = 1;
		rastro.setNLote(campos[i++]);
		rastro.setQLote(campos[i++]);
		rastro.setDFab(campos[i++]);
		rastro.setDVal(campos[i++]);
		if (StringUtils.isNotBlank(campos[i]))
			rastro.setCAgreg(campos[i]);
	}

	/**
	 * Adds a veicProd to the last item from 24 required fields read in fixed order. Only tpOp,
	 * VIN, condVeic and tpRest go through enums, and the rest are copied as text.
	 */
	@Override
	protected void grupo3010(String[] campos) throws FalhaArquivoException {
		String estrutura =
				"3010;tpOp;chassi;cCor;xCor;pot;cilin;pesoL;pesoB;nSerie;tpComb;"
					+ "nMotor;CMT;dist;anoMod;anoFab;tpPint;tpVeic;espVeic;VIN;"
					+ "condVeic;cMod;cCorDENATRAN;lota;tpRest";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		VeicProd veiculo = null;
		try {
			int sizeDet = inf.getDetArray().length;
			veiculo = inf.getDetArray(sizeDet - 1).getProd().addNewVeicProd();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3010'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3010': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3010': obrigatória informação do grupo '3000'");
		}		
		int i = 1;
		veiculo.setTpOp(VeicProd.TpOp.Enum.forString(campos[i++]));
		veiculo.setChassi(campos[i++]);
		veiculo.setCCor(campos[i++]);
		veiculo.setXCor(campos[i++]);
		veiculo.setPot(campos[i++]);
		veiculo.setCilin(campos[i++]);
		veiculo.setPesoL(campos[i++]);
		veiculo.setPesoB(campos[i++]);
		veiculo.setNSerie(campos[i++]);
		veiculo.setTpComb(campos[i++]);
		veiculo.setNMotor(campos[i++]);
		veiculo.setCMT(campos[i++]);
		veiculo.setDist(campos[i++]);
		veiculo.setAnoMod(campos[i++]);
		veiculo.setAnoFab(campos[i++]);
		veiculo.setTpPint(campos[i++]);
		veiculo.setTpVeic(campos[i++]);
		veiculo.setEspVeic(campos[i++]);
		veiculo.setVIN(VeicProd.VIN.Enum.forString(campos[i++]));
		veiculo.setCondVeic(VeicProd.CondVeic.Enum.forString(campos[i++]));
		veiculo.setCMod(campos[i++]);
		veiculo.setCCorDENATRAN(campos[i++]);
		veiculo.setLota(campos[i++]);
		veiculo.setTpRest(VeicProd.TpRest.Enum.forString(campos[i]));
	}

	/**
	 * Adds a med element. cProdANVISA and vPMC are required. xMotivoIsencao is length-guarded, so
	 * the record may end after vPMC.
	 */
	@Override
	protected void grupo3020(String[] campos) throws FalhaArquivoException {
		String estrutura = "3020;cProdANVISA;vPMC;xMotivoIsencao?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		Med med = null;
		try {
			int sizeDet = inf.getDetArray().length;
			med = inf.getDetArray(sizeDet - 1).getProd().addNewMed();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3020'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3020': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3020': obrigatória informação do grupo '3000'");
		}
		int i = 1;
		med.setCProdANVISA(campos[i++]);
		med.setVPMC(campos[i++]);
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			med.setXMotivoIsencao(campos[i]);
	}

	/**
	 * Adds an arma element with four required fields, and tpArma goes through its enum.
	 */
	@Override
	protected void grupo3030(String[] campos) throws FalhaArquivoException {
		String estrutura = "3030;tpArma;nSerie;nCano;descr";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		Arma arma = null;
		try {
			int sizeDet = inf.getDetArray().length;
			arma = inf.getDetArray(sizeDet - 1).getProd().addNewArma();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3030'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3030': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3030': obrigatória informação do grupo '3000'");
		}
		int i = 1;
		arma.setTpArma(Arma.TpArma.Enum.forString(campos[i++]));
		arma.setNSerie(campos[i++]);
		arma.setNCano(campos[i++]);
		arma.setDescr(campos[i]);
	}


	/**
	 * Adds comb to the last item. Groups 3041, 3042 and 3043 later reach it through getComb(), so
	 * they must follow a 3040 for the same item. Reads use pre-increment: i starts at 0, so
	 * campos[++i] reads index 1 first.
	 */
	@Override
	protected void grupo3040(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo combustível
		 */
		String estrutura = "3040;cProdANP;descANP;pGLP?;pGNn?;pGNi?;vPart?;CODIF?;qTemp?;UFCons;pBio?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		
		TNFe.InfNFe.Det.Prod.Comb comb = null;
		try {
			int sizeDet = inf.getDetArray().length;
			comb = inf.getDetArray(sizeDet - 1).getProd().addNewComb();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3040'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3040': obrigatória informação do grupo '3000'");
		}
				
		int i = 0;
		comb.setCProdANP(campos[++i]);
		comb.setDescANP(campos[++i]);
		// pGLP through qTemp, at indices 3 to 8, are optional. Each slot is consumed whether or
		// not it is filled, so UFCons always lands at index 9.
		if (StringUtils.isNotBlank(campos[++i])) comb.setPGLP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setPGNn(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setPGNi(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setVPart(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setCODIF(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) comb.setQTemp(campos[i]);
		
		// UFCons is required and mapped through TUf. pBio after it is the only length-guarded
		// field.
		comb.setUFCons(TUf.Enum.forString(campos[++i]));
		
		// pBio é opcional e pode não vir no arquivo
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) comb.setPBio(campos[i]);
	}

	/**
	 * Adds CIDE under the comb of the last item. If the item has no comb, the getComb() chain
	 * raises a NullPointerException, which is reported as a missing 3040.
	 */
	@Override
	protected void grupo3041(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo CIDE
		 */
		String estrutura = "3041;qBCProd;vAliqProd;vCIDE";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Prod.Comb.CIDE cide = null;
		try {
			int sizeDet = inf.getDetArray().length;
			cide = inf.getDetArray(sizeDet - 1).getProd()
					.getComb().addNewCIDE();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'");
		}
		
		int i = 1;
		cide.setQBCProd(campos[i++]);
		cide.setVAliqProd(campos[i++]);
		cide.setVCIDE(campos[i++]);
	}

	/**
	 * Adds an encerrante under comb. nBomba at index 2 is the only optional field, and its slot is
	 * consumed even when blank.
	 */
	@Override
	protected void grupo3042(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo encerrante
		 */
		String estrutura = "3042;nBico;nBomba?;nTanque;vEncIni;vEncFin";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Prod.Comb.Encerrante encerrante = null;
		try {
			int sizeDet = inf.getDetArray().length;
			encerrante = inf.getDetArray(sizeDet - 1).getProd()
					.getComb().addNewEncerrante();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'");
		}
		
		int i = 0;
		encerrante.setNBico(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) encerrante.setNBomba(campos[i]);
		encerrante.setNTanque(campos[++i]);
		encerrante.setVEncIni(campos[++i]);
		encerrante.setVEncFin(campos[++i]);
	}

	/**
	 * Adds an origComb under comb, with indImport and cUFOrig mapped through enums and pOrig
	 * copied as text.
	 */
	@Override
	protected void grupo3043(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo origem do combustível
		 */
		String estrutura = "3043;indImport;cUFOrig;pOrig";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Prod.Comb.OrigComb origComb = null;
		try {
			int sizeDet = inf.getDetArray().length;
			origComb = inf.getDetArray(sizeDet - 1).getProd()
					.getComb().addNewOrigComb();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3043': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3043': obrigatória informação do grupo '3040'");
		}
		
		int i = 0;
		origComb.setIndImport(TNFe.InfNFe.Det.Prod.Comb.OrigComb.IndImport.Enum.forString(campos[++i]));
		origComb.setCUFOrig(TCodUfIBGE.Enum.forString(campos[++i]));
		origComb.setPOrig(campos[++i]);
	}

	/**
	 * Sets nRECOPI on the last item's product. No catch wraps the lookup.
	 */
	@Override
	protected void grupo3050(String[] campos) throws FalhaArquivoException {
		/*
		 * Grupo REGULAMENTAÇÃO RECOPI
		 */
		String estrutura = "3050;nRECOPI";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		int sizeDet = inf.getDetArray().length;
		inf.getDetArray(sizeDet - 1).getProd().setNRECOPI(campos[1]);
	}
	
	/*
	 * Grupo TOTAL TRIBUTOS APROX
	 */
	@Override
	protected void grupo3090(String[] campos) throws FalhaArquivoException {
		// Sets vTotTrib on the imposto returned by getImposto for the last det, only when the
		// field is not blank.
		String estrutura = "3090;vTotTrib?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
				
		TNFe.InfNFe.Det.Imposto imposto = null;
		try {
			int sizeDet = inf.getDetArray().length;
			imposto = getImposto(inf.getDetArray(sizeDet - 1));
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo ''";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3041': obrigatória informação do grupo '3040'");
		}
		
		int i = 1;
		if(StringUtils.isNotBlank(campos[i])) imposto.setVTotTrib(campos[i]);
	}

	/*
	 * Grupo TRIBUTOS
	 */
	@Override
	protected void grupo3100(String[] campos) throws FalhaArquivoException {
		// Adds ICMS00 to the ICMS returned by getICMS for the last item. Only the
		// IndexOutOfBoundsException from the det lookup is caught here. pFCP and vFCP at indices 7
		// and 8 are optional but indexed directly, so their slots must exist.
		String estrutura = "3100;orig;CST;modBC;vBC;pICMS;vICMS;pFCP?;vFCP?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3100'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 icms00;
		icms00 = getICMS(det).addNewICMS00();
		
		int i = 0;
		icms00.setOrig(Torig.Enum.forString(campos[++i]));
		icms00.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.CST.Enum.forString(campos[++i]));
		icms00.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(campos[++i]));
		icms00.setVBC(campos[++i]);
		icms00.setPICMS(campos[++i]);
		icms00.setVICMS(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms00.setPFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms00.setVFCP(campos[i]);
	}
	
	/**
	 * Adds ICMS02. qBCMono at index 5 is the only optional field.
	 */
	@Override
	protected void grupo3101(String[] campos) throws FalhaArquivoException {
		String estrutura = "3101;orig;CST;adRemICMS;vICMSMono;qBCMono?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3101'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS02 icms02 = getICMS(det).addNewICMS02();
		int i = 0;
		icms02.setOrig(Torig.Enum.forString(campos[++i]));
		icms02.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS02.CST.Enum.forString(campos[++i]));
		icms02.setAdRemICMS(campos[++i]);
		icms02.setVICMSMono(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms02.setQBCMono(campos[i]);
	}

	/**
	 * Adds ICMS10 from 20 positional fields. Required and optional fields alternate, and each
	 * optional slot still consumes an index. Example: modBCST is always read at index 10, even
	 * when vBCFCP, pFCP and vFCP are empty.
	 */
	@Override
	protected void grupo3103(String[] campos) throws FalhaArquivoException {
		String estrutura = "3103;orig;CST;modBC;vBC;pICMS;vICMS;vBCFCP?;pFCP?;vFCP?;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?;vICMSSTDeson?;motDesICMSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3103'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS10 icms10;
		icms10 = getICMS(det).addNewICMS10();
		
		int i = 0;
		icms10.setOrig(Torig.Enum.forString(campos[++i]));
		icms10.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.CST.Enum.forString(campos[++i]));
		icms10.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(campos[++i]));
		icms10.setVBC(campos[++i]);
		icms10.setPICMS(campos[++i]);
		icms10.setVICMS(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVBCFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVFCP(campos[i]);
		icms10.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPMVAST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPRedBCST(campos[i]);
		icms10.setVBCST(campos[++i]);
		icms10.setPICMSST(campos[++i]);
		icms10.setVICMSST(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVBCFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setPFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setVICMSSTDeson(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms10.setMotDesICMSST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS10.MotDesICMSST.Enum.forString(campos[i]));		
	}
	
	/**
	 * Adds ICMS15. The six fields after the group code are required, and qBCMono and qBCMonoReten
	 * are optional.
	 */
	@Override
	protected void grupo3105(String[] campos) throws FalhaArquivoException {
		String estrutura = "3105;orig;CST;adRemICMS;vICMSMono;adRemICMSReten;vICMSMonoReten;qBCMono?;qBCMonoReten?;pRedAdRem?;motRedAdRem?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3105'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS15 icms15 = getICMS(det).addNewICMS15();
		
		int i = 0;
		icms15.setOrig(Torig.Enum.forString(campos[++i]));
		icms15.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.CST.Enum.forString(campos[++i]));
		icms15.setAdRemICMS(campos[++i]);
		icms15.setVICMSMono(campos[++i]);
		icms15.setAdRemICMSReten(campos[++i]);
		icms15.setVICMSMonoReten(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms15.setQBCMono(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms15.setQBCMonoReten(campos[i]);
		// After qBCMonoReten, i is 8. pRedAdRem and motRedAdRem are read at indices 9 and 10 only
		// when the record has more than nine entries, so a record that ends at qBCMonoReten is
		// accepted.
		if (campos.length > 9){
			if (StringUtils.isNotBlank(campos[++i])) icms15.setPRedAdRem(campos[i]);
			if (StringUtils.isNotBlank(campos[++i])) icms15.setMotRedAdRem(TNFe.InfNFe.Det.Imposto.ICMS.ICMS15.MotRedAdRem.Enum.forString(campos[i]));
		}
	}

	/**
	 * Adds ICMS20. Seven fields are required, then six optional ones follow, ending with
	 * indDeduzDeson at index 13. All are read without length checks.
	 */
	@Override
	protected void grupo3106(String[] campos) throws FalhaArquivoException {
		String estrutura = "3106;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;vBCFCP?;pFCP?;vFPC?;vICMSDeson?;motDesICMS?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3106'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20;
		icms20 = getICMS(det).addNewICMS20();
		
		int i = 0;
		icms20.setOrig(Torig.Enum.forString(campos[++i]));
		icms20.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.CST.Enum.forString(campos[++i]));
		icms20.setModBC(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(campos[++i]));
		icms20.setPRedBC(campos[++i]);
		icms20.setVBC(campos[++i]);
		icms20.setPICMS(campos[++i]);
		icms20.setVICMS(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setVBCFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setPFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setVFCP(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setVICMSDeson(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms20.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i])) icms20.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS20.IndDeduzDeson.Enum.forString(campos[i]));
	}

	/**
	 * Adds ICMS30. The fields run orig, CST, modBCST, two optional percentages, three required ST
	 * values, and then six optional fields up to indDeduzDeson at index 14.
	 */
	@Override
	protected void grupo3110(String[] campos) throws FalhaArquivoException {
		String estrutura = "3110;orig;CST;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?;vICMSDeson?;motDesICMS?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3110'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		
		TNFe.InfNFe.Det.Imposto.ICMS.ICMS30 icms30 = getICMS(det).addNewICMS30();
		
		int i = 0;
		icms30.setOrig(Torig.Enum.forString(campos[++i]));
		icms30.setCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.CST.Enum.forString(campos[++i]));
		icms30.setModBCST(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(campos[++i]));
		if (StringUtils.isNotBlank(campos[++i])) icms30.setPMVAST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setPRedBCST(campos[i]);
		icms30.setVBCST(campos[++i]);
		icms30.setPICMSST(campos[++i]);
		icms30.setVICMSST(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setVBCFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setPFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setVFCPST(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setVICMSDeson(campos[i]);
		if (StringUtils.isNotBlank(campos[++i])) icms30.setMotDesICMS(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(campos[i]));
		if (StringUtils.isNotBlank(campos[++i])) icms30.setIndDeduzDeson(TNFe.InfNFe.Det.Imposto.ICMS.ICMS30.IndDeduzDeson.Enum.forString(campos[i]));
	}


	/**
	 * Adds ICMS40. The three desoneração fields are read only when the record has more than three
	 * entries, so a record with just orig and CST is accepted.
	 */
	@Override
	protected void grupo3113(String[] campos) throws FalhaArquivoException {
		String estrutura = "3113;orig;CST;vICMSDeson?;motDesICMS?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3113'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS40 icms40 = getICMS(det).addNewICMS40();
		int i = 1;
		icms40.setOrig(Torig.Enum.forString(campos[i++]));
		icms40.setCST(ICMS40.CST.Enum.forString(campos[i++]));
		if (campos.length > 3) {
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setVICMSDeson(campos[i]);
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setMotDesICMS(ICMS40.MotDesICMS.Enum.forString(campos[i]));
			}
			i++;
			if (StringUtils.isNotBlank(campos[i])) {
				icms40.setIndDeduzDeson(ICMS40.IndDeduzDeson.Enum.forString(campos[i]));
			}
		}
	}

	/**
	 * Adds ICMS51. Every field after CST is optional, and each blank slot is skipped but still
	 * consumes its index, up to cBenefRBC at 17. None of these reads checks campos.length.
	 */
	@Override
	protected void grupo3116(String[] campos) throws FalhaArquivoException {
		String estrutura = "3116;orig;CST;modBC?;pRedBC?;vBC?;pICMS?;vICMSOp?;pDif?;vICMSDif?;vICMS?;vBCFCP?;pFCP?;vFCP?;pFCPDif?;vFCPDif?;vFCPEfet?;cBenefRBC?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3116'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS51 icms51 = getICMS(det).addNewICMS51();
		int i = 0;

		icms51.setOrig(Torig.Enum.forString(campos[++i]));
		icms51.setCST(ICMS51.CST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setModBC(ICMS51.ModBC.Enum.forString(campos[i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPRedBC(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVBC(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPICMS(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVICMSOp(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVICMSDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVICMS(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVBCFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setPFCPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVFCPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setVFCPEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms51.setCBenefRBC(campos[i]);
	}

	/**
	 * Adds ICMS53. Only the last field, vICMSMono at index 8, is length-guarded, so the record may
	 * stop after vICMSMonoDif.
	 */
	@Override
	protected void grupo3118(String[] campos) throws FalhaArquivoException {
		String estrutura = "3118;orig;CST;qBCMono?;adRemICMS?;vICMSMonoOp?;pDif?;vICMSMonoDif?;vICMSMono?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3118'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS53 icms53 = getICMS(det).addNewICMS53();
		int i = 0;

		icms53.setOrig(Torig.Enum.forString(campos[++i]));
		icms53.setCST(ICMS53.CST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setQBCMono(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setAdRemICMS(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setVICMSMonoOp(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setPDif(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms53.setVICMSMonoDif(campos[i]);

		if (campos.length > ++i && StringUtils.isNotBlank(campos[i]))
			icms53.setVICMSMono(campos[i]);
	}

	/**
	 * Adds ICMS60. orig and CST are required, followed by eleven optional fields. Only
	 * vICMSSubstituto at index 13 is length-guarded.
	 */
	@Override
	protected void grupo3120(String[] campos) throws FalhaArquivoException {
		String estrutura = "3120;orig;CST;vBCSTRet?;pST?;vICMSSTRet?;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?;vICMSSubstituto?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3120'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS60 icms60 = getICMS(det).addNewICMS60();
		int i = 0;

		icms60.setOrig(Torig.Enum.forString(campos[++i]));
		icms60.setCST(ICMS60.CST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVBCSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVICMSSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVBCFCPSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPFCPSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVFCPSTRet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPRedBCEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVBCEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setPICMSEfet(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms60.setVICMSEfet(campos[i]);

		if (campos.length > ++i && StringUtils.isNotBlank(campos[i]))
			icms60.setVICMSSubstituto(campos[i]);
	}

	/**
	 * Adds ICMS61 using i++ indexing. qBCMonoRet at index 5 may be absent.
	 */
	@Override
	protected void grupo3121(String[] campos) throws FalhaArquivoException {
		String estrutura = "3121;orig;CST;adRemICMSRet;vICMSMonoRet;qBCMonoRet?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3121'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS61 icms61 = getICMS(det).addNewICMS61();
		int i = 1;

		icms61.setOrig(Torig.Enum.forString(campos[i++]));
		icms61.setCST(ICMS61.CST.Enum.forString(campos[i++]));
		icms61.setAdRemICMSRet(campos[i++]);
		icms61.setVICMSMonoRet(campos[i++]);
		if (campos.length > i && StringUtils.isNotBlank(campos[i]))
			icms61.setQBCMonoRet(campos[i]);
	}

	/**
	 * Adds ICMS70 from 24 fields. modBC, pRedBC, vBC, pICMS, vICMS and modBCST are required. The
	 * ST values and the desoneração fields after them are skipped when blank.
	 */
	@Override
	protected void grupo3123(String[] campos) throws FalhaArquivoException {
		String estrutura = "3123;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;vBCFCP?;pFCP?;vFCP?;modBCST;pMVAST?;pRedBCST?;vBCST?;pICMSST?;vICMSST?;vBCFCPST?;pFCPST?;vFCPST?;vICMSDeson?;motDesICMS?;vICMSSTDeson?;motDesICMSST?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3123'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS70 icms70 = getICMS(det).addNewICMS70();
		int i = 0;

		icms70.setOrig(Torig.Enum.forString(campos[++i]));
		icms70.setCST(ICMS70.CST.Enum.forString(campos[++i]));

		icms70.setModBC(ICMS70.ModBC.Enum.forString(campos[++i]));

		icms70.setPRedBC(campos[++i]);

		icms70.setVBC(campos[++i]);

		icms70.setPICMS(campos[++i]);

		icms70.setVICMS(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVBCFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVFCP(campos[i]);

		icms70.setModBCST(ICMS70.ModBCST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPMVAST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPRedBCST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVBCST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPICMSST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVICMSST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVBCFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setPFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVICMSDeson(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setMotDesICMS(ICMS70.MotDesICMS.Enum.forString(campos[i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setVICMSSTDeson(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setMotDesICMSST(ICMS70.MotDesICMSST.Enum.forString(campos[i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms70.setIndDeduzDeson(ICMS70.IndDeduzDeson.Enum.forString(campos[i]));
	}

	/**
	 * Creates ICMS90 with orig, CST and optional desoneração fields. 3127 and 3128 later fill its
	 * base and ST parts on this same element, so they must follow a 3126 for the same item.
	 */
	@Override
	protected void grupo3126(String[] campos) throws FalhaArquivoException {
		String estrutura = "3126;orig;CST;vICMSDeson?;motDesICMS?;vICMSSTDeson?;motDesICMSST?;indDeduzDeson?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3126'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMS90 icms90 = getICMS(det).addNewICMS90();
		int i = 1;

		icms90.setOrig(Torig.Enum.forString(campos[i++]));
		icms90.setCST(ICMS90.CST.Enum.forString(campos[i++]));

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setVICMSDeson(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setMotDesICMS(ICMS90.MotDesICMS.Enum.forString(campos[i]));
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setVICMSSTDeson(campos[i]);
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setMotDesICMSST(ICMS90.MotDesICMSST.Enum.forString(campos[i]));
		i++;

		if (StringUtils.isNotBlank(campos[i]))
			icms90.setIndDeduzDeson(ICMS90.IndDeduzDeson.Enum.forString(campos[i]));
	}

	/**
	 * Completes the last item's ICMS90 with its base and rate. A missing imposto or ICMS raises
	 * NullPointerException, while an ICMS that holds no ICMS90 yields null and is caught by the
	 * explicit check. Both paths throw the same FalhaArquivoException.
	 */
	@Override
	protected void grupo3127(String[] campos) throws FalhaArquivoException {
		String estrutura = "3127;modBC;vBC;pRedBC?;pICMS;vICMS;vBCFCP?;pFCP?;vFCP?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMS90 icms90 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icms90 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMS90();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3127'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
		}
		// the last item has an ICMS group, but not an ICMS90 one
		if (icms90 == null) {
			log.error("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
			throw new FalhaArquivoException("Erro na conversão do grupo '3127': obrigatória informação do grupo '3126'");
		}
		int i = 0;

		icms90.setModBC(ICMS90.ModBC.Enum.forString(campos[++i]));

		icms90.setVBC(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPRedBC(campos[i]);

		icms90.setPICMS(campos[++i]);

		icms90.setVICMS(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVBCFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPFCP(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVFCP(campos[i]);
	}

	/**
	 * Adds the ST part to the same ICMS90. modBCST, vBCST, pICMSST and vICMSST are required, and
	 * the percentages and FCP ST fields are optional.
	 */
	@Override
	protected void grupo3128(String[] campos) throws FalhaArquivoException {
		String estrutura = "3128;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		ICMS90 icms90 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icms90 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMS90();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3128'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
		}
		// the last item has an ICMS group, but not an ICMS90 one
		if (icms90 == null) {
			log.error("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
			throw new FalhaArquivoException("Erro na conversão do grupo '3128': obrigatória informação do grupo '3126'");
		}
		int i = 0;

		icms90.setModBCST(ICMS90.ModBCST.Enum.forString(campos[++i]));

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPMVAST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPRedBCST(campos[i]);

		icms90.setVBCST(campos[++i]);

		icms90.setPICMSST(campos[++i]);

		icms90.setVICMSST(campos[++i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVBCFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setPFCPST(campos[i]);

		if (StringUtils.isNotBlank(campos[++i]))
			icms90.setVFCPST(campos[i]);
	}

// Handlers that convert ICMS and IPI tax group records into the invoice model,
// working on the last item added to the invoice.

	@Override
	protected void grupo3130(String[] campos) throws FalhaArquivoException {
		// Adds ICMSPart. Only pRedBC, pMVAST and pRedBCST are optional, and every field through
		// vFCPST at index 18 is indexed without a length check.
		String estrutura = "3130;orig;CST;modBC;pRedBC?;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pBCOp;UFST;vBCFCPST;pFCPST;vFCPST"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3130'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSPart icmsPart = getICMS(det).addNewICMSPart();
		int i = 1;
		icmsPart.setOrig(Torig.Enum.forString(campos[i++]));
		icmsPart.setCST(ICMSPart.CST.Enum.forString(campos[i++]));
		icmsPart.setModBC(ICMSPart.ModBC.Enum.forString(campos[i++]));
		icmsPart.setVBC(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			icmsPart.setPRedBC(campos[i]);
		}
		i++;
		icmsPart.setPICMS(campos[i++]);
		icmsPart.setVICMS(campos[i++]);
		icmsPart.setModBCST(ICMSPart.ModBCST.Enum.forString(campos[i++]));
		if (StringUtils.isNotBlank(campos[i])) {
			icmsPart.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsPart.setPRedBCST(campos[i]);
		}
		i++;
		icmsPart.setVBCST(campos[i++]);
		icmsPart.setPICMSST(campos[i++]);
		icmsPart.setVICMSST(campos[i++]);
		icmsPart.setPBCOp(campos[i++]);
		// UFST is mapped through TUf. pBCOp just before it is copied as text.
		icmsPart.setUFST(TUf.Enum.forString(campos[i++]));
		icmsPart.setVBCFCPST(campos[i++]);
		icmsPart.setPFCPST(campos[i++]);
		icmsPart.setVFCPST(campos[i]);

	}

	@Override
	protected void grupo3133(String[] campos) throws FalhaArquivoException {
		// Adds ICMSST with six required values. Every optional field from index 7 to 15 is
		// length-guarded, so the record may end right after vICMSSTDest.
		String estrutura = "3133;orig;CST;vBCSTRet;vICMSSTRet;vBCSTDest;vICMSSTDest;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pST?;vICMSSubstituto?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3133'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSST icmsST = getICMS(det).addNewICMSST();
		int i = 1;
		icmsST.setOrig(Torig.Enum.forString(campos[i++]));
		icmsST.setCST(ICMSST.CST.Enum.forString(campos[i++]));
		icmsST.setVBCSTRet(campos[i++]);
		icmsST.setVICMSSTRet(campos[i++]);
		icmsST.setVBCSTDest(campos[i++]);
		icmsST.setVICMSSTDest(campos[i++]);
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVBCFCPSTRet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPFCPSTRet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVFCPSTRet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPST(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVICMSSubstituto(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPRedBCEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVBCEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setPICMSEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsST.setVICMSEfet(campos[i]);
		}

	}

	@Override
	protected void grupo3136(String[] campos) throws FalhaArquivoException {
		// Adds ICMSSN101 with all four fields required.
		String estrutura = "3136;orig;CSOSN;pCredSN;vCredICMSSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3136'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN101 icmsSN101 = getICMS(det).addNewICMSSN101();
		int i = 1;
		icmsSN101.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN101.setCSOSN(ICMSSN101.CSOSN.Enum.forString(campos[i++]));
		icmsSN101.setPCredSN(campos[i++]);
		icmsSN101.setVCredICMSSN(campos[i]);
	}

	@Override
	protected void grupo3140(String[] campos) throws FalhaArquivoException {
		// Adds ICMSSN102 holding only orig and CSOSN.
		String estrutura = "3140;orig;CSOSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3140'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN102 icmsSB102 = getICMS(det).addNewICMSSN102();
		int i = 1;
		icmsSB102.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSB102.setCSOSN(ICMSSN102.CSOSN.Enum.forString(campos[i++]));
	}

	@Override
	protected void grupo3143(String[] campos) throws FalhaArquivoException {
		// Adds ICMSSN201. i is incremented before each read, so index k holds the k-th field.
		// pCredSN and vCredICMSSN close the record at indices 12 and 13 and are required.
		String estrutura = "3143;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?;pCredSN;vCredICMSSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3143'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN201 icmsSN201 = getICMS(det).addNewICMSSN201();
		int i = 0;
		i++;
		icmsSN201.setOrig(Torig.Enum.forString(campos[i]));
		i++;
		icmsSN201.setCSOSN(ICMSSN201.CSOSN.Enum.forString(campos[i]));
		i++;
		icmsSN201.setModBCST(ICMSSN201.ModBCST.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setPRedBCST(campos[i]);
		}
		i++;
		icmsSN201.setVBCST(campos[i]);
		i++;
		icmsSN201.setPICMSST(campos[i]);
		i++;
		icmsSN201.setVICMSST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setVBCFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setPFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN201.setVFCPST(campos[i]);
		}
		i++;
		icmsSN201.setPCredSN(campos[i]);
		i++;
		icmsSN201.setVCredICMSSN(campos[i]);

	}

	@Override
	protected void grupo3146(String[] campos) throws FalhaArquivoException {
		// Adds ICMSSN202, which has the same fields as 3143 without the two credit values and ends
		// with vFCPST at index 11.
		String estrutura = "3146;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3146'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN202 icmsSN202 = getICMS(det).addNewICMSSN202();
		int i = 0;
		i++;
		icmsSN202.setOrig(Torig.Enum.forString(campos[i]));
		i++;
		icmsSN202.setCSOSN(ICMSSN202.CSOSN.Enum.forString(campos[i]));
		i++;
		icmsSN202.setModBCST(ICMSSN202.ModBCST.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setPRedBCST(campos[i]);
		}
		i++;
		icmsSN202.setVBCST(campos[i]);
		i++;
		icmsSN202.setPICMSST(campos[i]);
		i++;
		icmsSN202.setVICMSST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setVBCFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setPFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSN202.setVFCPST(campos[i]);
		}

	}

	@Override
	protected void grupo3150(String[] campos) throws FalhaArquivoException {
		// Adds ICMSSN500. After orig and CSOSN, every field is optional and is read in turn. Only
		// the last one, vICMSSubstituto at index 13, is length-guarded.
		String estrutura = "3150;orig;CSOSN;vBCSTRet?;vICMSSTRet?;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?;vICMSSubstituto?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3150'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN500 icmsSB500 = getICMS(det).addNewICMSSN500();
		int i = 0;
		i++;
		icmsSB500.setOrig(Torig.Enum.forString(campos[i]));
		i++;
		icmsSB500.setCSOSN(ICMSSN500.CSOSN.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVBCSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVICMSSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVBCFCPSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPFCPSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVFCPSTRet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPRedBCEfet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVBCEfet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setPICMSEfet(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVICMSEfet(campos[i]);
		}
		i++;
		if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
			icmsSB500.setVICMSSubstituto(campos[i]);
		}

	}

	@Override
	protected void grupo3153(String[] campos) throws FalhaArquivoException {
		// Creates ICMSSN900 holding orig and CSOSN. Groups 3154, 3155 and 3156 fill this same
		// element afterwards, so they must follow it.
		String estrutura = "3153;orig;CSOSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3153'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}

		ICMSSN900 icmsSN900 = getICMS(det).addNewICMSSN900();
		int i = 1;
		icmsSN900.setOrig(Torig.Enum.forString(campos[i++]));
		icmsSN900.setCSOSN(ICMSSN900.CSOSN.Enum.forString(campos[i]));

	}

	@Override
	protected void grupo3154(String[] campos) throws FalhaArquivoException {
		// Fills modBC, vBC, the optional pRedBC, pICMS and vICMS on the ICMSSN900 created by 3153.
		String estrutura = "3154;modBC;vBC;pRedBC?;pICMS;vICMS"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icmssn900 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3154'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3154': obrigatória informação do grupo '3153'", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3154': obrigatória informação do grupo '3153'"); //$NON-NLS-1$
		}

		int i = 1;
		icmssn900.setModBC(ICMSSN900.ModBC.Enum.forString(campos[i++]));
		icmssn900.setVBC(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPRedBC(campos[i]);
		}
		i++;
		icmssn900.setPICMS(campos[i++]);
		icmssn900.setVICMS(campos[i]);

	}

	@Override
	protected void grupo3155(String[] campos) throws FalhaArquivoException {
		// Adds the ST part to the same ICMSSN900. pMVAST, pRedBCST and the three FCP ST fields may
		// be blank.
		String estrutura = "3155;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icmssn900 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3155'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3155': obrigatória informação do grupo '3153'", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3155': obrigatória informação do grupo '3153'"); //$NON-NLS-1$
		}

		int i = 0;
		i++;
		icmssn900.setModBCST(ICMSSN900.ModBCST.Enum.forString(campos[i]));
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPMVAST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPRedBCST(campos[i]);
		}
		i++;
		icmssn900.setVBCST(campos[i]);
		i++;
		icmssn900.setPICMSST(campos[i]);
		i++;
		icmssn900.setVICMSST(campos[i]);
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setVBCFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setPFCPST(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			icmssn900.setVFCPST(campos[i]);
		}

	}

	@Override
	protected void grupo3156(String[] campos) throws FalhaArquivoException {
		// Sets the two credit fields, pCredSN and vCredICMSSN, on the same ICMSSN900.
		String estrutura = "3156;pCredSN;vCredICMSSN"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det.Imposto.ICMS.ICMSSN900 icmssn900 = null;
		try {
			int sizeDet = inf.getDetArray().length;
			icmssn900 = inf.getDetArray(sizeDet - 1).getImposto().getICMS().getICMSSN900();
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3156'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3156': obrigatória informação do grupo '3153'", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3156': obrigatória informação do grupo '3153'"); //$NON-NLS-1$
		}

		int i = 1;
		icmssn900.setPCredSN(campos[i++]);
		icmssn900.setVCredICMSSN(campos[i]);

	}

	@Override
	protected void grupo3180(String[] campos) throws FalhaArquivoException {
		// Adds an IPI group to the last item's imposto. Groups 3181, 3182 and 3190 then add
		// IPITrib or IPINT under getIPI(). The four leading fields are optional, and cEnq at index
		// 5 is required.
		String estrutura = "3180;clEnq?;CNPJProd?;cSelo?;qSelo?;cEnq"; //$NON-NLS-1$
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;"); //$NON-NLS-1$

		InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			String msg = "problema na conversão do grupo '3180'"; //$NON-NLS-1$
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '3180': obrigatória informação de um grupo ICMS", e); //$NON-NLS-1$
			throw new FalhaArquivoException("Erro na conversão do grupo '3180': obrigatória informação de um grupo ICMS"); //$NON-NLS-1$
		}

		// The IPI is created through the getImposto helper. 3181 and the handlers after it read
		// the imposto with det.getImposto().
		TIpi ipi = getImposto(det).addNewIPI();

		int i = 0;
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setClEnq(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setCNPJProd(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setCSelo(campos[i]);
		}
		i++;
		if (StringUtils.isNotBlank(campos[i])) {
			ipi.setQSelo(campos[i]);
		}
		i++;
		ipi.setCEnq(campos[i]);

	}


	@Override
	protected void grupo3181(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3181;CST;vBC;pIPI;vIPI";
    	// Adds an IPITrib under the IPI created by 3180, with CST, vBC, pIPI and vIPI in fields 1
    	// to 4, all required.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TIpi ipi = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	ipi = this.inf.getDetArray(sizeDet-1).getImposto().getIPI();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3181'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3181': obrigatória informação do grupo '3180'", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3181': obrigatória informação do grupo '3180'");
    	}
    	TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(campos[i++]));
    	ipiTrib.setVBC(campos[i++]);
    	ipiTrib.setPIPI(campos[i++]);
    	ipiTrib.setVIPI(campos[i  ]);
	}

	@Override
	protected void grupo3182(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3182;CST;qUnid;vUnid;vIPI";
    	// Adds an IPITrib computed by quantity, carrying qUnid and vUnid in place of vBC and pIPI.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TIpi ipi = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	ipi = this.inf.getDetArray(sizeDet-1).getImposto().getIPI();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3182'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3182': obrigatória informação do grupo '3180'", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3182': obrigatória informação do grupo '3180'");
    	}
    	TIpi.IPITrib ipiTrib = ipi.addNewIPITrib();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	ipiTrib.setCST(TIpi.IPITrib.CST.Enum.forString(campos[i++]));
    	ipiTrib.setQUnid(campos[i++]);
    	ipiTrib.setVUnid(campos[i++]);
    	ipiTrib.setVIPI(campos[i  ]);
    }

    @Override
    protected void grupo3190(String[] campos) throws FalhaArquivoException {
    	//validar preenchimento do layout
    	String estrutura = "3190;CST";
    	// Adds IPINT carrying only its CST, under the IPI of the last item.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TIpi.IPINT ipiNT = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	ipiNT = this.inf.getDetArray(sizeDet-1).getImposto().getIPI().addNewIPINT();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3190'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3190': obrigatória informação do grupo '3180'", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3190': obrigatória informação do grupo '3180'");
    	}
    	//varrer campos do layout
    	ipiNT.setCST(TIpi.IPINT.CST.Enum.forString(campos[1]));
    }

    @Override
	protected void grupo3195(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3195;vBC;vDespAdu;vII;vIOF";
    	// Adds II to the last item's imposto with four required values: vBC, vDespAdu, vII and
    	// vIOF.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det.Imposto imp = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	imp = this.inf.getDetArray(sizeDet-1).getImposto();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3195'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3195': obrigatória informação de um grupo ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3195': obrigatória informação de um grupo ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.II impImport = imp.addNewII();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	impImport.setVBC(campos[i++]);
    	impImport.setVDespAdu(campos[i++]);
    	impImport.setVII(campos[i++]);
    	impImport.setVIOF(campos[i  ]);
	}

    @Override
	protected void grupo3197(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3197;vBC;vAliq;vISSQN;cMunFG;cListServ;vDeducao?;vOutro?;vDescIncond?;vDescCond?;vISSRet?;indISS;cServico?;cMun?;cPais?;nProcesso?;indIncentivo";
    	// Adds ISSQN from 16 fields read by pre-increment from index 1. vBC, vAliq, vISSQN,
    	// cMunFG, cListServ, indISS and indIncentivo are required, and the rest are skipped when
    	// blank.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3197'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	}
    	TNFe.InfNFe.Det.Imposto.ISSQN issqn = this.getImposto(det).addNewISSQN();
    	//varrer campos do layout
		int i = 0; //começar após TAG
		//Valor da Base de Cálculo do ISSQN
		i++;   issqn.setVBC(campos[i]);
		//Alíquota do ISSQN
		i++;   issqn.setVAliq(campos[i]);
		//Valor do ISSQN
		i++;   issqn.setVISSQN(campos[i]);
		//Código de Município de Ocorrência do Fato Gerador do ISSQN
		i++;   issqn.setCMunFG(campos[i]);
		//Lista de Serviços, conforme Código Tributário Municipal
		i++;   issqn.setCListServ(campos[i]);
		//Valor Dedução para Redução da Base de Cálculo
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVDeducao(campos[i]);
		//Valor Outras Retenções
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVOutro(campos[i]);
		//Valor Desconto Incondicionado
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVDescIncond(campos[i]);
		//Valor Desconto Condicionado
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVDescCond(campos[i]);
		//Valor Retenção ISS
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setVISSRet(campos[i]);
		//Indicador da Exigibilidade do ISS
		i++;   issqn.setIndISS(TNFe.InfNFe.Det.Imposto.ISSQN.IndISS.Enum.forString(campos[i]));
		//Código do Serviço Prestado
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setCServico(campos[i]);
		//Código do Município de incidência
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setCMun(campos[i]);
		//Código do País de Incidência do Serviço
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setCPais(campos[i]);
		//Número do Processo Jurídico/Administrativo de Suspensão da Exigibilidade do ISS
		i++;   if(StringUtils.isNotBlank(campos[i])) issqn.setNProcesso(campos[i]);
		//Indicador de Incentivo Fiscal
		i++;   issqn.setIndIncentivo(TNFe.InfNFe.Det.Imposto.ISSQN.IndIncentivo.Enum.forString(campos[i]));
	}

    @Override
    protected void grupo3200(String[] campos) throws FalhaArquivoException {
    	//validar preenchimento do layout
    	String estrutura = "3200;CST;vBC;pPIS;vPIS";
    	// Adds PISAliq through getPIS for the last item. CST, vBC, pPIS and vPIS are required.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3200'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3200': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3200': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = this.getPIS(det).addNewPISAliq();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisAliq.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISAliq.CST.Enum.forString(campos[i++]));
    	pisAliq.setVBC(campos[i++]);
    	pisAliq.setPPIS(campos[i++]);
    	pisAliq.setVPIS(campos[i  ]);
	}

	@Override
	protected void grupo3210(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3210;CST;qBCProd;vAliqProd;vPIS";
    	// Adds PISQtde, with qBCProd and vAliqProd in place of vBC and pPIS.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3210'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3210': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3210': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = this.getPIS(det).addNewPISQtde();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisQtde.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISQtde.CST.Enum.forString(campos[i++]));
    	pisQtde.setQBCProd(campos[i++]);
    	pisQtde.setVAliqProd(campos[i++]);
    	pisQtde.setVPIS(campos[i  ]);
	}

	@Override
	protected void grupo3220(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3220;CST";
    	// Adds PISNT carrying only the CST.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3220'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3220': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3220': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PIS.PISNT pisNT = this.getPIS(det).addNewPISNT();
    	//varrer campos do layout
    	pisNT.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISNT.CST.Enum.forString(campos[1]));
	}

	@Override
	protected void grupo3230(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3230;CST;vBC;pPIS;vPIS";
    	// Adds a value-based PISOutr. 3231 builds a PISOutr from quantity-based fields instead.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3230'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3230': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3230': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = this.getPIS(det).addNewPISOutr();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisOutr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(campos[i++]));
    	pisOutr.setVBC(campos[i++]);
    	pisOutr.setPPIS(campos[i++]);
    	pisOutr.setVPIS(campos[i  ]);
	}

	@Override
	protected void grupo3231(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3231;CST;qBCProd;vAliqProd;vPIS";
    	// Adds a PISOutr from CST, qBCProd, vAliqProd and vPIS.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3231'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3231': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3231': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = this.getPIS(det).addNewPISOutr();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisOutr.setCST(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.Enum.forString(campos[i++]));
    	pisOutr.setQBCProd(campos[i++]);
    	pisOutr.setVAliqProd(campos[i++]);
    	pisOutr.setVPIS(campos[i  ]);
	}

	@Override
	protected void grupo3240(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3240;vBC;pPIS;vPIS;indSomaPISST?";
    	// Adds PISST through getImposto. indSomaPISST at index 4 is optional but indexed directly.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3240'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3240': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3240': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PISST pisST = this.getImposto(det).addNewPISST();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisST.setVBC(campos[i++]);
    	pisST.setPPIS(campos[i++]);
    	pisST.setVPIS(campos[i++]);
    	if(StringUtils.isNotBlank(campos[i])) {
			pisST.setIndSomaPISST(TNFe.InfNFe.Det.Imposto.PISST.IndSomaPISST.Enum.forString(campos[i]));
    	}
	}

	@Override
	protected void grupo3250(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3250;qBCProd;vAliqProd;vPIS;indSomaPISST?";
    	// Adds a quantity-based PISST. This handler reads the imposto with getImposto() on the
    	// det, not through the helper.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det.Imposto imp = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	imp = this.inf.getDetArray(sizeDet-1).getImposto();
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3250'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3250': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3250': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.PISST pisST = imp.addNewPISST();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	pisST.setQBCProd(campos[i++]);
    	pisST.setVAliqProd(campos[i++]);
    	pisST.setVPIS(campos[i++]);
    	if(StringUtils.isNotBlank(campos[i])) {
			pisST.setIndSomaPISST(TNFe.InfNFe.Det.Imposto.PISST.IndSomaPISST.Enum.forString(campos[i]));
    	}
	}

	@Override
	protected void grupo3300(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3300;CST;vBC;pCOFINS;vCOFINS";
    	// The COFINS handlers mirror the PIS ones. This one adds COFINSAliq through getCOFINS for
    	// the last item.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3300'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3300': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3300': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq cofinsAliq = this.getCOFINS(det).addNewCOFINSAliq();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	cofinsAliq.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(campos[i++]));
    	cofinsAliq.setVBC(campos[i++]);
    	cofinsAliq.setPCOFINS(campos[i++]);
    	cofinsAliq.setVCOFINS(campos[i  ]);
	}

	@Override
	protected void grupo3310(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3310;CST;qBCProd;vAliqProd;vCOFINS";
    	// Adds COFINSQtde from CST, qBCProd, vAliqProd and vCOFINS.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3310'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3310': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3310': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde cofinsQtde = this.getCOFINS(det).addNewCOFINSQtde();
    	//varrer campos do layout
		int i = 1; //começar após TAG
    	cofinsQtde.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(campos[i++]));
    	cofinsQtde.setQBCProd(campos[i++]);
    	cofinsQtde.setVAliqProd(campos[i++]);
    	cofinsQtde.setVCOFINS(campos[i  ]);
	}

	@Override
	protected void grupo3320(String[] campos) throws FalhaArquivoException {
		//validar preenchimento do layout
    	String estrutura = "3320;CST";
    	// Adds COFINSNT carrying only its CST.
    	this.conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
    	TNFe.InfNFe.Det det = null;
    	try {
	    	//conversão dos dados do layout para o XML
	    	int sizeDet = this.inf.getDetArray().length;
	    	det = this.inf.getDetArray(sizeDet-1);
    	} catch (IndexOutOfBoundsException e) {
    		String msg = "problema na conversão do grupo '3320'";
    		this.log.error(msg, e);
    		throw new IndexOutOfBoundsException(msg);
    	} catch (NullPointerException e) {
    		this.log.error("Erro na conversão do grupo '3320': obrigatória informação do grupo '3000' e de ISSQN ou ICMS", e);
    		throw new FalhaArquivoException("Erro na conversão do grupo '3320': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
    	}
    	TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT cofinsNT = this.getCOFINS(det).addNewCOFINSNT();
    	cofinsNT.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(campos[1]));
	}

	/**
	 * Dados da COFINS Outras Gerar um COFINS Outr Campos: <br>
	 * 3330;CST;vBC;pCOFINS;vCOFINS
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3330(String[] campos) throws FalhaArquivoException {
		// Adds a value-based COFINSOutr, reading with i++ from index 1.
		String estrutura = "3330;CST;vBC;pCOFINS;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3330'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3330': obrigatória informação do grupo '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3330': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = getCOFINS(det).addNewCOFINSOutr();
		int i = 1;
		cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(campos[i++]));
		cofinsOutros.setVBC(campos[i++]);
		cofinsOutros.setPCOFINS(campos[i++]);
		cofinsOutros.setVCOFINS(campos[i]);
	}

	/**
	 * Dados da COFINS Outras Gerar um COFINS Outr Campos: <br>
	 * 3331;CST;qBCProd;vAliqProd;vCOFINS<br>
	 * Tag raiz: imposto
	 */
	@Override
	protected void grupo3331(String[] campos) throws FalhaArquivoException {
		// Adds the same element type as 3330, but quantity-based and read by pre-increment from i
		// = 0.
		String estrutura = "3331;CST;qBCProd;vAliqProd;vCOFINS";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3331'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3331': obrigatória informação do grupo '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3331': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}
		TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr cofinsOutros = getCOFINS(det).addNewCOFINSOutr();
		int i = 0 /* nome do grupo */;
		cofinsOutros.setCST(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(campos[++i]));
		cofinsOutros.setQBCProd(campos[++i]);
		cofinsOutros.setVAliqProd(campos[++i]);
		cofinsOutros.setVCOFINS(campos[++i]);
	}

	/**
	 * Dados do COFINS ST Gerar um COFINS ST Campos: <br>
	 * 3400;vBC;pCOFINS;vCOFINS;indSomaCOFINSST?<br>
	 * Tag raiz: imposto<br>
	 * Identificador: Grupo de COFINS Definido na ST
	 */
	@Override
	protected void grupo3400(String[] campos) throws FalhaArquivoException {
		// Adds COFINSST through getImposto. indSomaCOFINSST at index 4 is optional and mapped by
		// enum when present.
		String estrutura = "3400;vBC;pCOFINS;vCOFINS;indSomaCOFINSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3400'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3400': obrigatória informação do grupo '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3400': obrigatória informação do grupo '3000' e de ISSQN ou ICMS");
		}
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = getImposto(det).addNewCOFINSST();
		int i = 1;
		cofinsST.setVBC(campos[i++]);
		cofinsST.setPCOFINS(campos[i++]);
		cofinsST.setVCOFINS(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			cofinsST.setIndSomaCOFINSST(TNFe.InfNFe.Det.Imposto.COFINSST.IndSomaCOFINSST.Enum
					.forString(campos[i]));
		}
	}

	/**
	 * COFINS ST por quantidade<br>
	 * 3401;qBCProd;vAliqProd;vCOFINS;indSomaCOFINSST?<br>
	 * Tag raiz: imposto/COFINSST<br>
	 * Identificador: Definição ST quando a base de cálculo for por unidade de
	 * medida
	 * 
	 * @param campos
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo3401(String[] campos) throws FalhaArquivoException {
		// Adds a quantity-based COFINSST with the same optional trailing indicator.
		String estrutura = "3401;qBCProd;vAliqProd;vCOFINS;indSomaCOFINSST?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det det = null;
		try {
			int sizeDet = inf.getDetArray().length;
			det = inf.getDetArray(sizeDet - 1);
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo 3000, 3330 e 3331 requerem uma
			// informação de um grupo 3000
			String msg = "problema na conversão do grupo '3401'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '3401': obrigatória informação do grupo  '3000' e de ISSQN ou ICMS",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '3401': obrigatória informação do grupo");
		}
		TNFe.InfNFe.Det.Imposto.COFINSST cofinsST = getImposto(det).addNewCOFINSST();
		int i = 1;
		cofinsST.setQBCProd(campos[i++]);
		cofinsST.setVAliqProd(campos[i++]);
		cofinsST.setVCOFINS(campos[i++]);
		if (StringUtils.isNotBlank(campos[i])) {
			cofinsST.setIndSomaCOFINSST(TNFe.InfNFe.Det.Imposto.COFINSST.IndSomaCOFINSST.Enum
					.forString(campos[i]));
		}
	}
	
	
	/**
	 * Informações do ICMSUFDest <br>
	 * 
	 */
	@Override
	protected void grupo3450(String[] campos) throws FalhaArquivoException {
		/*DIFAL que é (Diferencial de alíquota) Campos: <br>
		 * 3450;vBCUFDest;vBCFCPUFDest?;pFCPUFDest?;pICMSUFDest;pICMSInter;
		 * pICMSInterPart;vFCPUFDest?;vICMSUFDest;vICMSUFRemet<br>
		 * Tag raiz: det/imposto/
		 */
		String estrutura = "3450;vBCUFDest;vBCFCPUFDest?;pFCPUFDest?;pICMSUFDest;pICMSInter;"
				+ "pICMSInterPart;vFCPUFDest?;vICMSUFDest;vICMSUFRemet";
		// Adds ICMSUFDest under the last item's imposto, obtained with det.getImposto(). Six
		// values are set without blank checks, and pICMSInter goes through its enum. vBCFCPUFDest,
		// pFCPUFDest and vFCPUFDest are skipped when blank.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Det.Imposto imp = null;
		try {
			int sizeDet = inf.getDetArray().length;
			imp = inf.getDetArray(sizeDet - 1).getImposto();
		} catch (IndexOutOfBoundsException e) {
			// as informações do grupo exige uma
			// informação do grupo 3000
			String msg = "problema na conversão do grupo '3450'";
			log.error(msg, e);
			throw new IndexOutOfBoundsException(msg);
		}
		TNFe.InfNFe.Det.Imposto.ICMSUFDest icmsUfDest = imp.addNewICMSUFDest();
		int i = 0/* nome do grupo */;
		icmsUfDest.setVBCUFDest(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsUfDest.setVBCFCPUFDest(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsUfDest.setPFCPUFDest(campos[i]);
		}
		icmsUfDest.setPICMSUFDest(campos[++i]);
		icmsUfDest.setPICMSInter(TNFe.InfNFe.Det.Imposto.ICMSUFDest.PICMSInter.Enum.forString(campos[++i]));
		icmsUfDest.setPICMSInterPart(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsUfDest.setVFCPUFDest(campos[i]);
		}
		icmsUfDest.setVICMSUFDest(campos[++i]);
		icmsUfDest.setVICMSUFRemet(campos[++i]);
	}	
	

	/**
	 * Dados de devolução de tributos Gerar um "ImpostoDevol" Campos:<br>
	 * 3500;pDevol<br>
	 * Tag raiz: det<br>
	 * Identificador: Grupo de Informações do Imposto Devolvido<br>
	 */
	@Override
	protected void grupo3500(String[] campos) throws FalhaArquivoException {
		String estrutura = "3500;pDevol";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Adds impostoDevol with pDevol to the last item. 3501 later reads it through
		// getImpostoDevol().
		int sizeDet = inf.getDetArray().length;
		inf.getDetArray(sizeDet - 1).addNewImpostoDevol()
				.setPDevol(campos[1]);
	}

	/**
	 * Dados de devolução IPI Gerar um "IPI" Campos:<br>
	 * 3501;vIPIDevol<br>
	 * Tag raiz: det<br>
	 * Identificador: Valor do IPI devolvido<br>
	 */
	@Override
	protected void grupo3501(String[] campos) throws FalhaArquivoException {
		String estrutura = "3501;vIPIDevol";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Adds an IPI under the last item's impostoDevol, so a 3501 needs a preceding 3500 for the
		// same item.
		int sizeDet = inf.getDetArray().length;
		inf.getDetArray(sizeDet - 1).getImpostoDevol().addNewIPI()
				.setVIPIDevol(campos[1]);
	}

	/**
	 * Informações adicionais do produto<br>
	 * Tipo Gerar um grupo "infAdProd" Campos: <br>
	 * 3600;infAdProd?<br>
	 * Tag raiz: det
	 */
	@Override
	protected void grupo3600(String[] campos) throws FalhaArquivoException {
		String estrutura = "3600;infAdProd?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// Writes infAdProd only when the field is present and not blank. A bare "3600" record
		// changes nothing and needs no item.
		if (campos.length > 1 && StringUtils.isNotBlank(campos[1])) {
			try {
				int sizeDet = inf.getDetArray().length;
				inf.getDetArray(sizeDet - 1).setInfAdProd(
						campos[1]);
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3600'";
				log.error(msg, e);
				throw new IndexOutOfBoundsException(msg);
			}
		}
	}

	/**
	 * Dados de total de NF Capa Total Gerar um grupo "Total" Campos:
	 * 6;4000;80;vBC;vICMS;vICMSDeson?;vFCPUFDest?;vICMSUFDest?;vICMSUFRemet?
	 * ;vFCP;vBCST ;vST;vFCPST;vFCPSTRet;vProd;vFrete;vSeg;vDesc;vII;vIPI
	 * ;vIPIDevol;vPIS;vCOFINS;vOutro;vNF;vTotTrib?;vICMSMono? ;vICMSMonoReten?
	 * ;vICMSMonoRet?;qBCMono? ;qBCMonoReten?;qBCMonoRet?
	 * 
	 * @throws FalhaArquivoException
	 */
	@Override
	protected void grupo4000(String[] campos) throws FalhaArquivoException {
		// Creates total/ICMSTot from 29 fields. Indices 1 to 22 run through vNF, with vICMSDeson
		// to vICMSUFRemet skipped when blank. vTotTrib at index 23 and the six ICMS monofásico
		// totals after it are length-guarded, so a record may end at vNF.
		String estrutura = "4000;vBC;vICMS;vICMSDeson?;vFCPUFDest?;vICMSUFDest?;"
				+ "vICMSUFRemet?;vFCP;vBCST;vST;vFCPST;vFCPSTRet;vProd;vFrete;vSeg;vDesc;vII;vIPI;"
				+ "vIPIDevol;vPIS;vCOFINS;vOutro;vNF;"
				+ "vTotTrib?;vICMSMono?;vICMSMonoReten?;vICMSMonoRet?;qBCMono?;qBCMonoReten?;qBCMonoRet?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// addNewTotal is called here, and 4100 and 4200 use inf.getTotal(), so they must come
		// after a 4000.
		TNFe.InfNFe.Total.ICMSTot icmsTot = inf.addNewTotal().addNewICMSTot();
		int i = 0 /* nome do grupo */;
		icmsTot.setVBC(campos[++i]); // 02 BASE DE CÁLCULO DO ICMS
		icmsTot.setVICMS(campos[++i]); // 03 VALOR TOTAL DO ICMS
		if (StringUtils.isNotBlank(campos[++i])) { // 04 VALOR TOTAL ICMS
													// DESONERADO
			icmsTot.setVICMSDeson(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsTot.setVFCPUFDest(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsTot.setVICMSUFDest(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			icmsTot.setVICMSUFRemet(campos[i]);
		}
		icmsTot.setVFCP(campos[++i]); // VFCP - valor total do
										// Fundo de Combate a
										// Pobreza
		icmsTot.setVBCST(campos[++i]); // BASE DE CÁLCULO DO ICMS ST
		icmsTot.setVST(campos[++i]); // 06 VALOR TOTAL DO ICMS ST
		icmsTot.setVFCPST(campos[++i]);
		icmsTot.setVFCPSTRet(campos[++i]);
		icmsTot.setVProd(campos[++i]); // 07 VALOR TOTAL DOS PRODUTOS E
										// SERVIÇOS
		icmsTot.setVFrete(campos[++i]); // 08 VALOR TOTAL DO FRETE
		icmsTot.setVSeg(campos[++i]); // 09 VALOR TOTAL DO SEGURO
		icmsTot.setVDesc(campos[++i]); // 10 VALOR TOTAL DO DESCONTO
		icmsTot.setVII(campos[++i]); // 11 VALOR TOTAL DO II
		icmsTot.setVIPI(campos[++i]); // 12 VALOR TOTAL DO IPI
		icmsTot.setVIPIDevol(campos[++i]); // 13 VALOR TOTAL DO IPI devolvido
		icmsTot.setVPIS(campos[++i]); // 14 VALOR DO PIS
		icmsTot.setVCOFINS(campos[++i]); // 15 VALOR DA COFINS
		icmsTot.setVOutro(campos[++i]); // 16 VALOR DA Despesas Acessórias
		icmsTot.setVNF(campos[++i]); // 17 VALOR TOTAL DA NOTA
		// i becomes 23 whether or not the guard passes, so the helper always starts from that
		// index.
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
			icmsTot.setVTotTrib(campos[i]);
		}

		// Passes the index of vTotTrib. The helper pre-increments before each read and so reaches
		// indices 24 to 29.
		processarCamposCombMonofasicoDoGrupo4000(campos, i, icmsTot);
	}

	/**
	 * Processa os campos opcionais do grupo 4000 referentes à Totalização do
	 * ICMS Monofásico sobre Combustíveis, que seguem o campo de índice i.
	 * 
	 * @param campos
	 * @param i
	 * @param icmsTot
	 */
	private void processarCamposCombMonofasicoDoGrupo4000(String[] campos, int i,
			TNFe.InfNFe.Total.ICMSTot icmsTot) {
		// Grupo de informações referentes à Totalização do ICMS Monofásico:
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        // Each guard pre-increments i. Once a slot is past the end of the record, every later
	        // guard also fails.
	        icmsTot.setVICMSMono(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setVICMSMonoReten(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setVICMSMonoRet(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setQBCMono(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setQBCMonoReten(campos[i]);
		}
		if (campos.length > ++i && StringUtils.isNotBlank(campos[i])) {
	        icmsTot.setQBCMonoRet(campos[i]);
		}

	}
	
	/**
	 * Totais de serviços Gerar um grupo "ISSQN Tot" Campos:<br>
	 * 
	 * 7;4100;ISSQNTot<br>
	 * 4100;vServ?;vBC?;vISS?;vPIS?;vCOFINS?;dCompet;vDeducao?;vOutro?;vDescIncond?
	 * ;vDescCond?;vISSRet?;cRegTrib?<br>
	 * Tag raiz: Total<br>
	 * Identificador: Grupo Totais referentes ao ISSQN
	 */
	@Override
	protected void grupo4100(String[] campos) throws FalhaArquivoException {
		// Adds ISSQNtot under the total created by 4000. dCompet at index 6 is the only required
		// field, and cRegTrib at index 12 is mapped through an enum when present.
		String estrutura = "4100;vServ?;vBC?;vISS?;vPIS?;vCOFINS?;dCompet;vDeducao?;vOutro?;vDescIncond?"
				+ ";vDescCond?;vISSRet?;cRegTrib?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Total.ISSQNtot issqnTot = null;
		try {
			issqnTot = inf.getTotal().addNewISSQNtot();
		} catch (NullPointerException e) {
			log.error(
					"Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'",
					e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '4100': obrigatória informação do grupo '4000'");
		}
		int i = 0 /* nome do grupo */;
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVServ(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVBC(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVISS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVPIS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVCOFINS(campos[i]);
		}
		issqnTot.setDCompet(campos[++i]);
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVDeducao(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVOutro(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVDescIncond(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVDescCond(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot.setVISSRet(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			issqnTot
					.setCRegTrib(TNFe.InfNFe.Total.ISSQNtot.CRegTrib.Enum.forString(campos[i]));
		}
	}

	/**
	 * Totais Retidos Gerar um grupo "retTrib" Campos: <br>
	 * 8;4200;retTrib<br>
	 * 4200;vRetPIS?;vRetCOFINS?;vRetCSLL?;vBCIRRF?;vIRRF?;vBCRetPrev?;vRetPrev?<br>
	 * Tag raiz: total<br>
	 * Identificador: Grupo de Retenções Tributárias
	 */
	@Override
	protected void grupo4200(String[] campos) throws FalhaArquivoException {
		// Adds retTrib under total with seven optional values, each indexed directly and skipped
		// when blank.
		String estrutura = "4200;vRetPIS?;vRetCOFINS?;vRetCSLL?;vBCIRRF?;vIRRF?;vBCRetPrev?;vRetPrev?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Total.RetTrib retTrib = null;
		try {
			retTrib = inf.getTotal().addNewRetTrib();
		} catch (NullPointerException e) {
			log
					.error(
							"Erro na conversão do grupo '4200': obrigatória informação do grupo '4000'",
							e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '4200': obrigatória informação do grupo '4000'");
		}
		int i = 0 /* nome do grupo */;
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetPIS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetCOFINS(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetCSLL(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVBCIRRF(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVIRRF(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVBCRetPrev(campos[i]);
		}
		if (StringUtils.isNotBlank(campos[++i])) {
			retTrib.setVRetPrev(campos[i]);
		}
	}

	/**
	 * Dados do Frete Tipo Gerar um grupo "Transp" Campos:<br>
	 * 10;5000;transp<br>
	 * Estutura: 5000;modFrete<br>
	 * Tag raiz: infNFe<br>
	 * Identificador: Modalidade do frete
	 */
	@Override
	protected void grupo5000(String[] campos) throws FalhaArquivoException {
		// Creates transp and sets modFrete. Groups 5100 to 5710 all use inf.getTransp(), so they
		// depend on this record.
		String estrutura = "5000;modFrete";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		inf.addNewTransp().setModFrete(
				TNFe.InfNFe.Transp.ModFrete.Enum.forString(campos[1]));
	}

	/**
	 * Dados de tranportadora Tipo Gerar um grupo "Transporta" Campos:<br>
	 * 11;5100;Transporta<br>
	 * Estrutura: 5100;CNPJouCPF?;xNome?;IE?;xEnder?;xMun?;UF?<br>
	 * Tag raiz: transp<br>
	 * Identificador: Grupo Transportador
	 */
	@Override
	protected void grupo5100(String[] campos) throws FalhaArquivoException {
		// Adds a transporta under transp. All six fields are optional, and a non-blank document
		// must be 14 characters for a CNPJ or 11 for a CPF.
		String estrutura = "5100;CNPJouCPF?;xNome?;IE?;xEnder?;xMun?;UF?";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Transp transp = null;
		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log
					.error(
							"Erro na conversão do grupo '5100': obrigatória informação do grupo '5000'",
							e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5100': obrigatória informação do grupo '5000'");
		}
		TNFe.InfNFe.Transp.Transporta transporta = transp.addNewTransporta();
		int indice = 0 /* nome do grupo */;
		if (StringUtils.isNotBlank(campos[++indice])) {
			if (campos[indice].length() == 14) {
				transporta.setCNPJ(campos[indice]);
			} else if (campos[indice].length() == 11) {
				transporta.setCPF(campos[indice]);
			} else {
				throw new FalhaArquivoException(
						"Campo CNPJ/CPF em '2130' não contém valor válido: CNPJ (14 posições) ou CPF (11 posições).");
			}
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setXNome(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setIE(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setXEnder(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setXMun(campos[indice]);
		}
		if (StringUtils.isNotBlank(campos[++indice])) {
			transporta.setUF(TUf.Enum.forString(campos[indice]));
		}
	}

	/**
	 * Dados de retorno tributário do transporte Tipo Gerar um grupo "retTransp"
	 * Campos:<br>
	 * 15;5200;retTransp<br>
	 * Estrutura:5200;vServ;vBCRet;pICMSRet;vICMSRet;CFOP;cMunFG<br>
	 * Tag raiz: transp<br>
	 * Identificador: Retenção do ICMS no transporte
	 */
	@Override
	protected void grupo5200(String[] campos) throws FalhaArquivoException {
		// Adds retTransp with six required fields copied as text.
		String estrutura = "5200;vServ;vBCRet;pICMSRet;vICMSRet;CFOP;cMunFG";
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Transp transp = null;
		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log
					.error(
							"Erro na conversão do grupo '5200': obrigatória informação do grupo '5000'",
							e);
			throw new FalhaArquivoException(
					"Erro na conversão do grupo '5200': obrigatória informação do grupo '5000'");
		}
		TNFe.InfNFe.Transp.RetTransp retTransp = transp.addNewRetTransp();
		int i = 1 /* primeiro campo após o nome do grupo */;
		retTransp.setVServ(campos[i++]);
		retTransp.setVBCRet(campos[i++]);
		retTransp.setPICMSRet(campos[i++]);
		retTransp.setVICMSRet(campos[i++]);
		retTransp.setCFOP(campos[i++]);
		retTransp.setCMunFG(campos[i]);
	}

// Overrides that convert the text groups from 5300 onward (transport, billing, payment,
// additional information, export, purchase, sugar cane, intermediary and observation items)
// into the invoice model.
	
	@Override
	protected void grupo5300 (String[] campos)
		throws FalhaArquivoException
	{
		// Adds a veicTransp with a required placa. UF and RNTC may be absent or blank.
		String estrutura = "5300;placa;UF?;RNTC?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Transp transp = null;
		
		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5300': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5300': obrigatória informação do grupo '5000'");
		}
		
		TVeiculo veicTransp = transp.addNewVeicTransp();
		
		int i = 1;		
		
		veicTransp.setPlaca(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		veicTransp.setUF(TUf.Enum.forString(campos[i]));
		
		++i;
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		veicTransp.setRNTC(campos[i]);
	}
	
	
	@Override
	protected void grupo5400 (String[] campos)
		throws FalhaArquivoException
	{
		// Adds a reboque with the same fields as 5300. Each 5400 record adds another one.
		String estrutura = "5400;placa;UF?;RNTC?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		TNFe.InfNFe.Transp transp = null;

		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5400': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5400': obrigatória informação do grupo '5000'");
		}
		
		TVeiculo reboque = transp.addNewReboque();
		int i = 1;
		
		reboque.setPlaca(campos[i]);
		
		++i;
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		reboque.setUF(TUf.Enum.forString(campos[i]));
		
		++i;
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) ) 
		reboque.setRNTC(campos[i]);
	}
	
	@Override
	protected void grupo5500 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5500;vagao?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// A missing or blank vagao skips the record entirely, so no transp is looked up in that
		// case.
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			TNFe.InfNFe.Transp transp = null;
			
			try {
				transp = inf.getTransp();
			} catch (NullPointerException e) {
				log.error("Erro na conversão do grupo '5500': obrigatória informação do grupo '5000'", e);
				throw new FalhaArquivoException("Erro na conversão do grupo '5500': obrigatória informação do grupo '5000'");
			}
			
			transp.setVagao(campos[1]);
		}
	}

	@Override
	protected void grupo5600 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "5600;balsa?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		// balsa follows the same rule as vagao: it is written only when present and not blank.
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			TNFe.InfNFe.Transp transp = null;
			
			try {
				transp = inf.getTransp();
			} catch (NullPointerException e) {
				log.error("Erro na conversão do grupo '5600': obrigatória informação do grupo '5000'", e);
				throw new FalhaArquivoException("Erro na conversão do grupo '5600': obrigatória informação do grupo '5000'");
			}
			
			transp.setBalsa(campos[1]);
		}
	}

	@Override
	protected void grupo5700 (String[] campos)
		throws FalhaArquivoException
	{
		// Adds a vol under transp. All six fields are optional and length-guarded, so a bare
		// "5700" adds an empty vol.
		String estrutura = "5700;qVol?;Esp?;marca?;nVol?;pesoL?;pesoB?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		TNFe.InfNFe.Transp transp = null;

		try {
			transp = inf.getTransp();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5700': obrigatória informação do grupo '5000'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5700': obrigatória informação do grupo '5000'");
		}

		TNFe.InfNFe.Transp.Vol vol = transp.addNewVol();
		
		int i = 1;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setQVol(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setEsp(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setMarca(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setNVol(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setPesoL(campos[i]);
		++i;		

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			vol.setPesoB(campos[i]);		
	}

	
	@Override
	protected void grupo5710 (String[] campos)
		throws FalhaArquivoException
	{
		TNFe.InfNFe.Transp transp = null;

		String estrutura = "5710;nLacre";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		try {
			transp = inf.getTransp();
			// nLacre attaches to the last vol added by a 5700 record.
			int volSize = transp.getVolArray().length;
			TNFe.InfNFe.Transp.Vol.Lacres lacre = transp.getVolArray(volSize - 1).addNewLacres();
			lacre.setNLacre(campos[1]);
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '5710': obrigatória informação do grupo '5700'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '5710': obrigatória informação do grupo '5700'");
		}
	}
	
	
	@Override
	protected void grupo6000 (String[] campos)
		throws FalhaArquivoException
	{
		// Creates cobr with a fat. All four fields are optional and length-guarded.
		String estrutura = "6000;nFat?;vOrig?;vDesc?;vLiq?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");

		TNFe.InfNFe.Cobr.Fat fatura = inf.addNewCobr().addNewFat();
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setNFat(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setVOrig(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setVDesc(campos[i]);
		++i;

		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			fatura.setVLiq(campos[i]);
	}
	
	@Override
	protected void grupo6100 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6100;nDup?;dVenc?;vDup?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// 6100 creates cobr itself when none exists yet, so duplicates can appear without a
		// preceding 6000.
		if ( inf.getCobr() == null )
			inf.addNewCobr();
		
		TNFe.InfNFe.Cobr.Dup duplicatas = inf.getCobr().addNewDup();
		
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			duplicatas.setNDup(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			duplicatas.setDVenc(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			duplicatas.setVDup(campos[i]);
	}
	
	@Override
	protected void grupo6500 (String[] campos)
			throws FalhaArquivoException
		{
			String estrutura = "6500;vTroco?";

			conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
			
			// vTroco is copied as given, even when blank, on the pag returned by getPag.
			TNFe.InfNFe.Pag pag = getPag();
			pag.setVTroco(campos[1]);
		}	
	
	@Override
	protected void grupo6510 (String[] campos)
			throws FalhaArquivoException
		{
			// Adds a detPag with a required tPag. The other six fields are skipped when blank, and
			// all of them are indexed without length checks.
			String estrutura = "6510;tPag;vPag;indPag?;xPag?;dPag?;CNPJPag?;UFPag?";

			conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");		
			
			TNFe.InfNFe.Pag pag = getPag();
			
			TNFe.InfNFe.Pag.DetPag detPag = pag.addNewDetPag();

			int i = 0;
			
			++i;
			detPag.setTPag(TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString(campos[i]));
			
			++i;
			
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setVPag(campos[i]);
					
			++i;
			
			if (StringUtils.isNotBlank(campos[i]))
				detPag.setIndPag(TNFe.InfNFe.Pag.DetPag.IndPag.Enum.forString(campos[i]));				
			 
			++i;
			
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setXPag(campos[i]);				
			
			++i;			
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setDPag(campos[i]);						
			
			++i;
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setCNPJPag(campos[i]);						
			
			++i;
			if ( StringUtils.isNotBlank(campos[i]) )
				detPag.setUFPag(TUfEmi.Enum.forString(campos[i]));
		}
	
	@Override
	protected void grupo6550 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6550;tpIntegra?;CNPJ?;tBand?;cAut?;CNPJReceb?;idTermPag?";

		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Card data attaches to the detPag returned by getDetPag.
		TNFe.InfNFe.Pag.DetPag.Card card = getDetPag().addNewCard();
		
		int i = 0;
		
		++i;
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setTpIntegra(TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.Enum.forString(campos[i]));

		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setCNPJ(campos[i]);
		
		++i;	
		// tBand is left-padded with zeros to two characters before the enum lookup. Example: "1"
		// becomes "01", and "12" stays as it is.
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setTBand(TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum.forString(StringUtils.leftPad(campos[i], 2, '0')));
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setCAut(campos[i]);
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setCNPJReceb(campos[i]);		
		
		++i;	
		if ( StringUtils.isNotBlank(campos[i]) )
			card.setIdTermPag(campos[i]);		
	}
	
	@Override
	protected void grupo7000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7000;InfAdFisco?;InfCpl?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Creates infAdic. Both texts are optional and length-guarded.
		TNFe.InfNFe.InfAdic infAdic = inf.addNewInfAdic();
		
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			infAdic.setInfAdFisco(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			infAdic.setInfCpl(campos[i]);
	}
	
	@Override
	protected void grupo7100 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7100;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Adds an obsCont to the infAdic returned by getInfoAdicional. Both xCampo and xTexto are
		// required.
		TNFe.InfNFe.InfAdic.ObsCont obsCont = getInfoAdicional().addNewObsCont();
		
		int i = 1;

		obsCont.setXCampo(campos[i++]);
		obsCont.setXTexto(campos[i]);
	}

	@Override
	protected void grupo7200 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7200;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Adds an obsFisco to the same infAdic under the same rule.
		TNFe.InfNFe.InfAdic.ObsFisco obsFisco = getInfoAdicional().addNewObsFisco();
		
		int i = 1;

		obsFisco.setXCampo(campos[i++]);
		obsFisco.setXTexto(campos[i]);		
	}
	
	@Override
	protected void grupo7300 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "7300;nProc;IndProc;tpAto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Adds a procRef with nProc as text and with IndProc and tpAto mapped through enums.
		TNFe.InfNFe.InfAdic.ProcRef procRef = getInfoAdicional().addNewProcRef();
		
		int i = 1;

		procRef.setNProc(campos[i++]);
		procRef.setIndProc(TNFe.InfNFe.InfAdic.ProcRef.IndProc.Enum.forString(campos[i++]));
		procRef.setTpAto(TNFe.InfNFe.InfAdic.ProcRef.TpAto.Enum.forString(campos[i]));
	}	
	
	@Override
	protected void grupo8000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "8000;UFSaidaPais;xLocExporta;xLocDespacho?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Creates exporta. xLocDespacho at index 3 is optional but indexed directly.
		TNFe.InfNFe.Exporta exporta = inf.addNewExporta();

		int i = 1;
		
		exporta.setUFSaidaPais(TUfEmi.Enum.forString(campos[i++]));
		exporta.setXLocExporta(campos[i++]);
		
		if (StringUtils.isNotBlank(campos[i]))
			exporta.setXLocDespacho(campos[i]);
	}
	
	@Override
	protected void grupo9000 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9000;xNEmp?;xPed?;xCont?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Creates compra. The three fields are optional and length-guarded.
		TNFe.InfNFe.Compra compra = inf.addNewCompra();
		
		int i = 1;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			compra.setXNEmp(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			compra.setXPed(campos[i]);
		++i;
		
		if ( campos.length > i && StringUtils.isNotBlank(campos[i]) )
			compra.setXCont(campos[i]);
	}
	
	@Override
	protected void grupo9500 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9500;safra;ref;qTotMes;qTotAnt;qTotGer;vFor;vTotDed;vLiqFor";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Creates cana with eight required fields. 9510 and 9520 attach to it afterwards.
		TNFe.InfNFe.Cana regAqCana = inf.addNewCana();
		
		int i = 1;		
		
		regAqCana.setSafra(campos[i++]);
		regAqCana.setRef(campos[i++]);
		regAqCana.setQTotMes(campos[i++]);
		regAqCana.setQTotAnt(campos[i++]);
		regAqCana.setQTotGer(campos[i++]);
		regAqCana.setVFor(campos[i++]);
		regAqCana.setVTotDed(campos[i++]);
		regAqCana.setVLiqFor(campos[i]);
	}
	
	@Override
	protected void grupo9510 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9510;dia;qtde";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Cana.ForDia dias = null;
		
		try {
			// Each 9510 record adds one forDia to the existing cana.
			dias = inf.getCana().addNewForDia();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '9510': obrigatória informação do grupo '9500'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '9510': obrigatória informação do grupo '9500'");
		}
		
		int i = 1;

		dias.setDia(campos[i++]);
		dias.setQtde(campos[i]);
	}

	@Override
	protected void grupo9520 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "9520;xDed;vDed";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		TNFe.InfNFe.Cana.Deduc deducoes = null;
		
		try {
			// Each 9520 record adds one deduc to the existing cana.
			deducoes = inf.getCana().addNewDeduc();
		} catch (NullPointerException e) {
			log.error("Erro na conversão do grupo '9520': obrigatória informação do grupo '9500'", e);
			throw new FalhaArquivoException("Erro na conversão do grupo '9520': obrigatória informação do grupo '9500'");
		}
		
		int i = 1;
		
		deducoes.setXDed(campos[i++]);
		deducoes.setVDed(campos[i]);
	}	
	
	
	@Override
	protected void grupo10100 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "10100;email;listaEmails?";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Only the e-mail list is validated; the email field at index 1 is never read here. The
		// validator's own message is replaced by one that includes the list text.
		// listaEmails is optional; when the record ends before it, there is nothing to validate.
		if (campos.length <= 2) {
			return;
		}
		String campoListaEmails = campos[2];
		
		try {
			conversorUtil.validarListaEmailTXT(campoListaEmails);
		} catch (FalhaArquivoException e) {
			throw new FalhaArquivoException(String.format("Lista de emails '%s' do grupo '10100' não é válida.", campoListaEmails));
		}
	}
	
	@Override
	protected void grupo10200 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "10200;chaveMSG;valorChaveMSG";
		
		// Only validates the record against its layout; nothing is written to the model.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}
	
	@Override
	protected void grupo20100 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20100;BOLBD";
		
		// Validation only; the field is not stored.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	
	
	@Override
	protected void grupo20150 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20150;linhaDigitaval;linhaDigitavelFormatada";
		
		// Validation only; both fields are checked and then discarded.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	

	@Override
	protected void grupo20160 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20160;chave;codigoComprovante;other?";
		
		// Validation only; the trailing field is optional.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}		

	@Override
	protected void grupo20200 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20200;chave;valorChave";
		
		// Validation only; no model change.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	

	@Override
	protected void grupo20300 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20300;chave;valorChave";
		
		// Validation only; no model change.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}	

	@Override
	protected void grupo6660 (String[] campos)
		throws FalhaArquivoException
	{
		String estrutura = "6660;CNPJ;IdCandIntTran";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		// Creates infIntermed. The layout's second field is written to idCadIntTran.
		TNFe.InfNFe.InfIntermed infIntermed = inf.addNewInfIntermed();

		int i = 1;
		
		infIntermed.setCNPJ(campos[i++]);
		infIntermed.setIdCadIntTran(campos[i]);
	}		
	
	@Override
	protected void grupo20170 (String [] campos)
		throws FalhaArquivoException
	{
		String estrutura = "20170;chave;conteudoQrCode";
		
		// Validation only; no model change.
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
	}
	
	@Override
	protected void grupo3700 (String [] campos)
		throws FalhaArquivoException
	{
		
		// When xCampo is present and not blank, the last item gets infAdProd set to xCampo. It
		// also gets an obsCont pairing xCampo with xTexto under its obsItem. xTexto at index 2 is
		// indexed directly.
		String estrutura = "3700;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			try {
				int sizeDet = inf.getDetArray().length;
				
				// Assertiva: xCampo = infAdProd
				inf.getDetArray(sizeDet - 1).setInfAdProd(campos[1]);
						
				// Assertiva: xCampo = xCampo [Obs. Cont]
				TNFe.InfNFe.Det.ObsItem obsItem = inf.getDetArray(sizeDet - 1).getObsItem();
				
				// An existing obsItem is reused, so repeated 3700 and 3710 records accumulate
				// under one obsItem.
				if ( obsItem == null )
					obsItem = inf.getDetArray(sizeDet - 1).addNewObsItem(); 
						
				TNFe.InfNFe.Det.ObsItem.ObsCont obsCont = obsItem.addNewObsCont();					
				obsCont.setXCampo(campos[1]);
				obsCont.setXTexto(campos[2]);			
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3700'";
				log.error(msg, e);
				throw new IndexOutOfBoundsException(msg);
			}
		}
	}	
	
	@Override
	protected void grupo3710 (String [] campos)
		throws FalhaArquivoException
	{
		// Same as 3700, except the entry added under obsItem is an obsFisco.
		String estrutura = "3710;xCampo;xTexto";
		
		conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
		
		if ( campos.length > 1 && StringUtils.isNotBlank(campos[1]) ) {
			try {
				int sizeDet = inf.getDetArray().length;
				
				// Assertiva: xCampo = infAdProd
				inf.getDetArray(sizeDet - 1).setInfAdProd(campos[1]);
						
				// Assertiva: xCampo = xCampo [Obs. Fisco]
				TNFe.InfNFe.Det.ObsItem obsItem = inf.getDetArray(sizeDet - 1).getObsItem();
				
				if ( obsItem == null )
					obsItem = inf.getDetArray(sizeDet - 1).addNewObsItem(); 
						
				TNFe.InfNFe.Det.ObsItem.ObsFisco obsFisco = obsItem.addNewObsFisco();					
				obsFisco.setXCampo(campos[1]);
				obsFisco.setXTexto(campos[2]);
				
			} catch (IndexOutOfBoundsException e) {
				String msg = "problema na conversão do grupo '3710'";
				log.error(msg, e);
				throw new IndexOutOfBoundsException(msg);
			}
		}	
	}		

}
