/*
 * Mutable holder for one NF-e summary in a DPEC submission, with the access key, the recipient's
 * CNPJ or CPF, the destination UF and three monetary values, each written and read through plain
 * accessors that make no checks.
 */
package br.com.zenmeren.sce.entidade.pojo;

import br.com.zenmeren.util.UCpfCnpj;

public class ResNFEPojo {
    private String chaveNFE;
    /**
     * CNPJ and CPF are separate fields of the same UCpfCnpj type, and setting one never clears the
     * other, so both can be non-null at once.
     */
    private UCpfCnpj cnpjDestinatario;
    private UCpfCnpj cpfDestinatario;
    /**
     * A plain String here, while the ResNFE interface exposes this as UF; EnvDPECPojo.newInstance
     * fills it from getUfDestinatarioSigla.
     */
    private String ufDestinoMercadoria;
    /**
     * The values are held as strings, so no parsing or rounding happens in this class.
     */
    private String valorTotalNFE;
    private String valorTotalICMSOperacaoPropria;
    private String valorTotalICMSRetidoSubstituicaoTributaria;

    public String getChaveNFE() {
        return chaveNFE;
    }

    public void setChaveNFE(String chaveNFE) {
        this.chaveNFE = chaveNFE;
    }

    public UCpfCnpj getCnpjDestinatario() {
        return cnpjDestinatario;
    }

    public void setCnpjDestinatario(UCpfCnpj cnpjDestinatario) {
        this.cnpjDestinatario = cnpjDestinatario;
    }

    public UCpfCnpj getCpfDestinatario() {
        return cpfDestinatario;
    }

    public void setCpfDestinatario(UCpfCnpj cpfDestinatario) {
        this.cpfDestinatario = cpfDestinatario;
    }

    public String getUfDestinoMercadoria() {
        return ufDestinoMercadoria;
    }

    public void setUfDestinoMercadoria(String ufDestinoMercadoria) {
        this.ufDestinoMercadoria = ufDestinoMercadoria;
    }

    public String getValorTotalNFE() {
        return valorTotalNFE;
    }

    public void setValorTotalNFE(String valorTotalNFE) {
        this.valorTotalNFE = valorTotalNFE;
    }

    public String getValorTotalICMSOperacaoPropria() {
        return valorTotalICMSOperacaoPropria;
    }

    public void setValorTotalICMSOperacaoPropria(String valorTotalICMSOperacaoPropria) {
        this.valorTotalICMSOperacaoPropria = valorTotalICMSOperacaoPropria;
    }

    public String getValorTotalICMSRetidoSubstituicaoTributaria() {
        return valorTotalICMSRetidoSubstituicaoTributaria;
    }

    public void setValorTotalICMSRetidoSubstituicaoTributaria(String valorTotalICMSRetidoSubstituicaoTributaria) {
        this.valorTotalICMSRetidoSubstituicaoTributaria = valorTotalICMSRetidoSubstituicaoTributaria;
    }
}
