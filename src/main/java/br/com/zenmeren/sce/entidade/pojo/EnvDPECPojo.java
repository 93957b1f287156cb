/*
 * Holds the declarant data and the invoice summaries for a DPEC submission, filled either through
 * the setters or in one step by newInstance, which copies an ENFe's fields into a new object with
 * a one-element summary list.
 */
package br.com.zenmeren.sce.entidade.pojo;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.List;

public class EnvDPECPojo {
    private UF ufDeclarante;
    private TIPO_AMBIENTE tipoAmbienteDeclarante;
    private UCpfCnpj cnpjDeclarante;
    private String ieDeclarante;
    private List<ResNFEPojo> resumoNFEs;

    public UF getUfDeclarante() {
        return ufDeclarante;
    }

    public void setUfDeclarante(UF ufDeclarante) {
        this.ufDeclarante = ufDeclarante;
    }

    public TIPO_AMBIENTE getTipoAmbienteDeclarante() {
        return tipoAmbienteDeclarante;
    }

    public void setTipoAmbienteDeclarante(TIPO_AMBIENTE tipoAmbienteDeclarante) {
        this.tipoAmbienteDeclarante = tipoAmbienteDeclarante;
    }

    public UCpfCnpj getCnpjDeclarante() {
        return cnpjDeclarante;
    }

    public void setCnpjDeclarante(UCpfCnpj cnpjDeclarante) {
        this.cnpjDeclarante = cnpjDeclarante;
    }

    public String getIeDeclarante() {
        return ieDeclarante;
    }

    public void setIeDeclarante(String ieDeclarante) {
        this.ieDeclarante = ieDeclarante;
    }

    public List<ResNFEPojo> getResumoNFEs() {
        return resumoNFEs;
    }

    /**
     * Stores the given list reference, so later edits to that list change this object's summaries.
     */
    public void setResumoNFEs(List<ResNFEPojo> resumoNFEs) {
        this.resumoNFEs = resumoNFEs;
    }

    /**
     * Reads the ENFe getters in sequence, so a null nfe fails at the first call with a
     * NullPointerException.
     */
    public static EnvDPECPojo newInstance(ENFe nfe) {
        EnvDPECPojo dpec = new EnvDPECPojo();
        dpec.setCnpjDeclarante(nfe.getCnpjEmit());
        dpec.setIeDeclarante(nfe.getInscricaoEstadualEmit());
        dpec.setTipoAmbienteDeclarante(nfe.getAmbiente());
        // The declarant UF comes from the NF-e's receiving UF via getUfReceptora.
        dpec.setUfDeclarante(nfe.getUfReceptora());

        ResNFEPojo resnfe = new ResNFEPojo();
        resnfe.setChaveNFE(nfe.getChaveAcessoString());
        resnfe.setCnpjDestinatario(nfe.getCnpjDest());
        resnfe.setCpfDestinatario(nfe.getCpfDest());
        resnfe.setUfDestinoMercadoria(nfe.getUfDestinatarioSigla());
        // The own-ICMS and total values go through Numero.formatarSemMilharComPonto with 2 as the
        // second argument and are kept as strings.
        resnfe.setValorTotalICMSOperacaoPropria(Numero.formatarSemMilharComPonto(nfe.getValorICMS(), 2));
        resnfe.setValorTotalICMSRetidoSubstituicaoTributaria(nfe.getValorIcmsST());
        resnfe.setValorTotalNFE(Numero.formatarSemMilharComPonto(nfe.getValorTotal(), 2));
        // A new mutable list that holds only this summary, so more summaries can be appended later
        // through getResumoNFEs.
        List<ResNFEPojo> listares = new ArrayList<ResNFEPojo>();
        listares.add(resnfe);
        dpec.setResumoNFEs(listares);
        return dpec;
    }
}
