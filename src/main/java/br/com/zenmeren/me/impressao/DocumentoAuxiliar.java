/*
 * Catalogs report templates for printing auxiliary documents. Each constant ties a document model
 * to default and custom base names for a main template and a subreport, plus a file extension. The
 * ComExtensao getters append the extension to a base name. For example, JASPER_DAME gives
 * danfe_padrao.jasper as its default main template and subdanfe.jasper as its custom subreport.
 * Constants built with the four-argument constructor reuse their default names as custom names.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

public enum DocumentoAuxiliar
{

    /**
     * Four-argument form, so the custom names equal the defaults. Both
     * getNomePadraoDameComExtensao and getNomeDameCustomComExtensao return dame.jasper.
     */
    JASPER_DAME_OLD (
        MODELO_ME.NFE,
        "dame",
        "subdame", ".jasper"),
    JASPER_DAME (
        MODELO_ME.NFE,
        "danfe_padrao",
        "subdanfe_padrao",
        "danfe",
        "subdanfe",
        ".jasper"),
    JASPER_DACTE (
        MODELO_ME.CTE,
        "dacte_padrao",
        "subdacte_padrao",
        "dacte",
        "subdacte",
        ".jasper"),
    JASPER_DACTE_RECEBE (
        MODELO_ME.CTE,
        "dacte-recebe",
        "subdacte_padrao", ".jasper"),
    JASPER_DANFCE (
        MODELO_ME.NFCE,
        "danfe_nfce_padrao",
        "subdanfe_nfce_padrao",
        "danfe_nfce",
        "subdanfe_nfce",
        ".jasper"),
    JASPER_DANFCE_A4 (
        MODELO_ME.NFCE,
        "danfe_nfce_padrao_A4",
        "subdanfe_nfce_padrao_A4", ".jasper"),
    /**
     * The subreport names are empty strings, so both subreport ComExtensao getters return only
     * ".jasper".
     */
    JASPER_DANFSE (
        MODELO_ME.NFSE,
        "danfse_padrao",
        "",
        "danfse",
        "",
        ".jasper"),
    JASPER_DADD (
        MODELO_ME.NFSE,
        "dadd_padrao",
        "",
        "dadd",
        "",
        ".jasper"),
    JASPER_DAMDFE (
        MODELO_ME.MDFE,
        "damdfe-padrao",
        "subdamdfe-padrao",
        "damdfe",
        "subdamdfe",
        ".jasper"),
    JASPER_DACFE (
        MODELO_ME.SAT_CFE,
        "dacfe_cfe_padrao",
        "subdacfe_cfe_padrao", ".jasper"),
    JASPER_DANFCE_CANCELADA (
        MODELO_ME.NFCE,
        "danfe_nfce_cancelada_padrao",
        "",
        "danfe_nfce_cancelada",
        "",
        ".jasper");

    /**
     * Assigned only in the constructors and never changed afterwards, because the enum has no
     * setters.
     */
    private MODELO_ME modelo;
    private String nomePadraoDame;
    private String nomePadraoSubdame;
    private String nomeDameCustom;
    private String nomeSubdameCustom;
    private String extensao;

    /**
     * Copies the default names into the custom fields, so for these constants the default and
     * custom getters always return the same values.
     */
    private DocumentoAuxiliar (
        MODELO_ME modelo,
        String nomePadraoDame,
        String nomePadraoSubdame,
        String extensao)
    {
        this.modelo = modelo;
        this.nomePadraoDame = nomePadraoDame;
        this.nomePadraoSubdame = nomePadraoSubdame;

        nomeDameCustom = nomePadraoDame;
        nomeSubdameCustom = nomePadraoSubdame;

        this.extensao = extensao;
    }

    private DocumentoAuxiliar (
        MODELO_ME modelo,
        String nomePadraoDame,
        String nomePadraoSubdame,
        String nomeDameCustom,
        String nomeSubdameCustom,
        String extensao)
    {
        this.modelo = modelo;
        this.nomePadraoDame = nomePadraoDame;
        this.nomePadraoSubdame = nomePadraoSubdame;

        this.nomeDameCustom = nomeDameCustom;
        this.nomeSubdameCustom = nomeSubdameCustom;

        this.extensao = extensao;
    }

    public MODELO_ME getModelo ()
    {
        return modelo;
    }

    public String getNomePadraoDame ()
    {
        return nomePadraoDame;
    }

    public String getNomePadraoDameComExtensao ()
    {
        // Plain concatenation with no separator, so the extension must carry its own leading dot,
        // as every constant's does.
        return nomePadraoDame + extensao;
    }

    public String getNomePadraoSubdame ()
    {
        return nomePadraoSubdame;
    }

    public String getNomePadraoSubdameComExtensao ()
    {
        return nomePadraoSubdame + extensao;
    }

    public String getNomeDameCustom ()
    {
        return nomeDameCustom;
    }

    public String getNomeDameCustomComExtensao ()
    {
        return nomeDameCustom + extensao;
    }

    public String getNomeSubdameCustom ()
    {
        return nomeSubdameCustom;
    }

    public String getNomeSubdameCustomComExtensao ()
    {
        return nomeSubdameCustom + extensao;
    }
}
