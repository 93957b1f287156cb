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

/**
 * Conversor dos grupos do leiaute ND versão 4.00 para a estrutura da NF-e.
 */
public class ConversorNDV4_00 extends AbstractConversorND {

    @Override
    protected void grupo1000(String[] campos) throws FalhaArquivoException {
        // Each group line is split on ';' and field 0 is the group code, so field 1 is idLote; "?"
        // marks an optional field in the structure string.
        String estrutura = "1000;idLote?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        // An absent or blank idLote falls back to the fixed lot id "7"; the length check covers a
        // line with no second field at all.
        envi.setIdLote(campos.length > 1 && StringUtils.isNotBlank(campos[1]) ? campos[1] : "7");
    }

    @Override
    protected void grupo2000(String[] campos) throws FalhaArquivoException {
        String estrutura = "2000;versao?;id?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        // A blank version keeps whatever version envi already holds.
        if (StringUtils.isNotBlank(campos[1])) {
            envi.setVersao(TVerNFe.Enum.forString(campos[1]));
        }
    }

    /**
     * Parses only group 2100 out of a whole file and returns the resulting ide, so callers can
     * read the identification data without converting the rest of the file.
     */
    public TNFe.InfNFe.Ide converterERecuperarGrupo2110(String conteudo) throws FalhaArquivoException, ConversaoException {
        String cnpj = ConversorEnvioNFeNdd.identificarOriginador(conteudo);
        // The end-of-file marker is required only for originators selected by ConversorNDUtil; a
        // null CNPJ is passed on as null rather than wrapped.
        if (ConversorNDUtil.exigirIndicadorFimArquivo(cnpj == null ? null : new UCpfCnpj(cnpj))) {
            String xmlTrim = conteudo.trim();

            // The trimmed content must end with "fim" in any letter case; anything shorter than
            // three characters cannot hold the marker and is rejected.
            if (xmlTrim.length() < 3 ||
                    !xmlTrim.substring(xmlTrim.length() - 3).equalsIgnoreCase("fim")) {

                throw new ConversaoException(
                        MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                        "Arquivo não possui indicador de fim de arquivo obrigatório."
                );
            }
        }
        // Splits on any run of CR and LF characters, so CRLF line endings and blank lines produce
        // no empty groups; blank lines that hold spaces are skipped below.
        String[] linhas = conteudo.split("[\\r\\n]+");
        for (int i = 0; i < linhas.length; i++) {
            if (!StringUtils.isBlank(linhas[i])) {
                // splitPreserveAllTokens keeps empty fields, so positional indexes stay aligned
                // when an optional field is left empty, e.g. "2100;35;;venda" gives four fields.
                String[] campos = StringUtils.splitPreserveAllTokens(linhas[i].trim(), ";");
                String grupo = campos[0].trim();
                try {
                    if (grupo.equals("2100"))
                        grupo2100(campos);
                } catch (FalhaArquivoException e) {
                    // File failures pass through unchanged; any other runtime error is wrapped
                    // with the line position.
                    throw e;
                } catch (Exception e) {
                    // i is the zero-based index into the split lines, and since blank lines were
                    // collapsed by the split, it need not match the physical line number.
                    String message = String.format("Erro próximo à linha %s do arquivo. Um grupo pai " +
                            "pode não ter sido informado ou um grupo que deveria seguir a ela não foi informado: %s",
                            i, e.getMessage());
                    log.debug(message, e);
                    throw new FalhaArquivoException(String.format(message), e);
                }
            }
        }
        return inf.getIde();
    }

    @Override protected void grupo2100(String[] campos) throws FalhaArquivoException {
        String estrutura = "2100;cUF;cNF?;natOp;mod?;serie;nNF;dhEmi?;" +
                "dhSaiEnt?;tpNF?;idDest?;cMunFG;tpImp;tpEmis?;cDV?;tpAmb?;finNFe;" +
                "indFinal?;indPres;procEmi?;verProc?;indIntermed?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        // Each 2100 line adds a new ide, and the reference groups 2110 to 2180 attach to whatever
        // inf.getIde() returns.
        TNFe.InfNFe.Ide ide = inf.addNewIde();
        // Field cursor: every helper reads campos[i] and returns i advanced by one, so helpers
        // must be called in the exact order of the structure string.
        int i = 1;

        // setCNF consumes two fields, cUF and cNF, despite its name.
        i = setCNF(campos, ide, i);

        ide.setNatOp(campos[i++]);

        // Checked before setMod reads the same index, so an invalid model fails before anything is
        // set for it.
        validarModelo(campos, i);

        i = setMod(campos, ide, i);
        ide.setSerie(campos[i++]);
        ide.setNNF(campos[i++]);

        i = setDhEmi(campos, ide, i);

        i = setDhSaiEnt(campos, ide, i);

        i = setTpNf(campos, ide, i);
        i = setIdDest(campos, ide, i);
        ide.setCMunFG(campos[i++]);
        ide.setTpImp(TNFe.InfNFe.Ide.TpImp.Enum.forString(campos[i++]));

        // tpEmis and tpAmb are set on envi, not on ide, so the last 2100 line processed decides
        // them for the whole batch.
        i = setTpEmis(campos, i);

        i = setCdv(campos, ide, i);

        i = setTpAmb(campos, i);

        ide.setFinNFe(TFinNFe.Enum.forString(campos[i++]));

        i = setIndFinal(campos, ide, i);

        i = setIndPres(campos, ide, i);

        /* procEmi e verProc são ignorados */
        i++;
        i++;

        setIndIntermed(campos, ide, i);
    }

    /**
     * indIntermed is the last field, so a line that ends before it is accepted and the field is
     * left unset.
     */
    private void setIndIntermed(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            TNFe.InfNFe.Ide.IndIntermed.Enum enumIntermerd =
                    TNFe.InfNFe.Ide.IndIntermed.Enum.forString(campos[i].trim());
            ide.setIndIntermed(enumIntermerd);
        }
    }

    private int setIndPres(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        // Unlike setIndIntermed, this reads campos[i] without a length check, so the field must be
        // present even if empty.
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setIndPres(TNFe.InfNFe.Ide.IndPres.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    private int setIndFinal(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setIndFinal(TNFe.InfNFe.Ide.IndFinal.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    private int setTpAmb(String[] campos, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            envi.setTpAmb(TAmb.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    private int setCdv(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setCDV(campos[i]);
        }
        i++;
        return i;
    }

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

    private int setTpNf(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(campos[i]));
        }
        i++;
        return i;
    }

    private int setDhSaiEnt(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setDhSaiEnt(campos[i]);
        }
        i++;
        return i;
    }

    private int setDhEmi(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        if (StringUtils.isNotBlank(campos[i])) {
            ide.setDhEmi(campos[i]);
        }
        i++;
        return i;
    }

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
     * A blank model passes here and defaults to 55 in setMod; only a non-blank value other than
     * MODELO_NFE or MODELO_NFCE is rejected.
     */
    private void validarModelo(String[] campos, int i) throws FalhaArquivoException {
        if (StringUtils.isNotBlank(campos[i])
                && !campos[i].equals(CtesNFE.MODELO_NFE) && !campos[i].equals(CtesNFE.MODELO_NFCE)) {
            throw new FalhaArquivoException("Modelo inválido: " + campos[i] +
                    ". Deve ser informado '55' ou '65'.");
        }
    }

    private int setCNF(String[] campos, TNFe.InfNFe.Ide ide, int i) {
        ide.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));

        if (StringUtils.isNotBlank(campos[i]))
            ide.setCNF(campos[i]);
        i++;
        return i;
    }

    @Override protected void grupo2110(String[] campos) throws FalhaArquivoException {
        String estrutura = "2110;refNFe";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        try {
            // inf.getIde() is null when no 2100 group has been converted yet; the resulting
            // NullPointerException is turned into a file failure naming the missing parent group.
            // The same pattern is used in the other reference groups.
            inf.getIde().addNewNFref()
                    .setRefNFe(campos[1]);
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2110': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2110': obrigatória informação do grupo '2100'");
        }

    }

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

    @Override protected void grupo2120(String[] campos) throws FalhaArquivoException {
        String estrutura = "2120;cUF;AAMM;CNPJ;mod;serie;nNF";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TNFe.InfNFe.Ide.NFref.RefNF refNF = null;
        try {
            // The null check must come before the field reads below, so refNF is never used while
            // still null.
            refNF = inf.getIde().addNewNFref().addNewRefNF();
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2120': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2120': obrigatória informação do grupo '2100'");
        }

        int i = 1;

        refNF.setCUF(TCodUfIBGE.Enum.forString(campos[i++]));
        refNF.setAAMM(campos[i++]);
        refNF.setCNPJ(campos[i++]);
        refNF.setMod(TNFe.InfNFe.Ide.NFref.RefNF.Mod.Enum.forString(campos[i++]));
        refNF.setSerie(campos[i++]);
        refNF.setNNF(campos[i]);

    }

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
        // The document type is chosen only by length: 14 characters for CNPJ, 11 for CPF; the
        // digits are not validated here.
        if (campos[i].length() == 14) {
            refNFP.setCNPJ(campos[i]);
        } else if (campos[i].length() == 11) {
            refNFP.setCPF(campos[i]);
        } else {
            throw new FalhaArquivoException("Campo CNPJ/CPF em '2130' não contém valor válido: " +
                    "CNPJ (14 posições) ou CPF (11 posições).");
        }
        i++;
        refNFP.setIE(campos[i++]);
        refNFP.setMod(TNFe.InfNFe.Ide.NFref.RefNFP.Mod.Enum.forString(campos[i++]));
        refNFP.setSerie(campos[i++]);
        refNFP.setNNF(campos[i]);

    }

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

    @Override protected void grupo2180(String[] campos) throws FalhaArquivoException {
        String estrutura = "2180;dhCont;xJust";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        int i = 1;
        try {
            // Both dhCont and xJust are set inside the try, since either call fails when no ide
            // exists.
            inf.getIde().setDhCont(campos[i++]);
            inf.getIde().setXJust(campos[i]);
        } catch (NullPointerException e) {
            log.error("Erro na conversão do grupo '2180': obrigatória informação do grupo '2100'", e);
            throw new FalhaArquivoException("Erro na conversão do grupo '2180': obrigatória informação do grupo '2100'");
        }
    }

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


        // A whitespace-only or empty IE is written as an empty IE rather than omitted, unlike the
        // other optional fields of this group, which are left unset when blank.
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
        // CRT is trimmed because it is the last field and may carry trailing spaces.
        emit.setCRT(TNFe.InfNFe.Emit.CRT.Enum.forString(campos[i].trim()));
    }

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
        ender.setUF(TUfEmi.Enum.forString(campos[i++]));
        ender.setCEP(campos[i++]);
        // The last three fields may be missing from the line entirely, so each one is guarded by a
        // length check before it is read.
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

    @Override protected void grupo2250(String[] campos) throws FalhaArquivoException {
        String estrutura = "2250;CNPJ;xOrgao;matr;xAgente;fone?;UF;nDAR?;dEmi?;vDAR?;repEmi;dPag?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        int i = 1;

        // Each 2250 line adds a new avulsa block to inf.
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

    @Override protected void grupo2300(String[] campos) throws FalhaArquivoException {
        String estrutura = "2300;CNPJouCPFouIdEstrangeiro?;xNome;indIEDest?;IE?;ISUF?;IM?;email?";
        conversorUtil.validarCamposObrigatorios(campos, estrutura, "\\;");
        TNFe.InfNFe.Dest dest = inf.addNewDest();
        int i = 1;

        /* Dados do destinatário */
        boolean isCNPJ = campos[i].length() == 14;
        boolean isCPF = campos[i].length() == 11;
        boolean isIndIEDest9 = "9".equals(campos[3]);
        boolean isIEVazia = StringUtils.isWhitespace(campos[4]);

        // A length of 14 or 11 that UCpfCnpj rejects, or that is neither a complete CNPJ nor a
        // CPF, leaves dest with no document at all instead of failing.
        if (isCNPJ || isCPF) {
            UCpfCnpj c = null;
            try {
                c = new UCpfCnpj(campos[i]);
            } catch (IllegalArgumentException e) {
                /* documento inválido: nem CNPJ nem CPF é informado */
            }

            if (c != null && c.isCnpjCompleto()) {
                dest.setCNPJ(campos[i]);
            } else if (c != null && c.isCpf()) {
                dest.setCPF(campos[i]);
            }
        } else if (isIndIEDest9 && isIEVazia) {
            /* destinatário estrangeiro */
            if (campos[i].length() >= 5 && campos[i].length() <= 20) {
                dest.setIdEstrangeiro(campos[i]);
            } else {
                dest.setIdEstrangeiro("");
            }
        } else {
            throw new FalhaArquivoException("Campo CNPJouCPFouIdEstrangeiro veio vazio quando nao pode ser IdDestinatario");
        }

        i++;
        dest.setXNome(campos[i++]);

        if (StringUtils.isNotBlank(campos[i])) {
            dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.Enum.forString(campos[i]));
        }
        i++;

        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            dest.setIE(campos[i]);
        }
        i++;

        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            dest.setISUF(campos[i]);
        }
        i++;

        // IM is read without a length check, so the line must reach that field even when IE and
        // ISUF are empty.
        if (StringUtils.isNotBlank(campos[i])) {
            dest.setIM(campos[i]);
        }
        i++;

        if (campos.length > i && StringUtils.isNotBlank(campos[i])) {
            String emailDest = campos[i];
            if (Texto.validarEmail(emailDest)) {
                // A valid email is also added to ide as a copy list with DANFE sending, so 2300
                // must follow a 2100 group; a fresh emailCopia is added for each 2300 line.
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

}
