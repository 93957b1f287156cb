/*
 * Copies fields from the calculation engine DTOs onto new model objects, with one convert overload
 * per DTO type. The NCM and item conversions share set, which fills the tax fields common to both;
 * the item conversion then adds its own item fields. None of the overloads sets a configuration or
 * operation id, so the caller must link the models before inserting them.
 */
package br.com.zenmeren.me.motorcalculo;

import br.com.zenmeren.dto.motorcalculo.CnpjEmissoresDto;
import br.com.zenmeren.dto.motorcalculo.ItemDto;
import br.com.zenmeren.dto.motorcalculo.NcmDto;
import br.com.zenmeren.dto.motorcalculo.OperacaoDto;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoEmissor;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItem;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoItemNcm;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoNcm;
import br.com.zenmeren.localdatabase.models.motorcalculo.MotorCalculoOperacao;

public class MotorCalculoConversor {

    public MotorCalculoEmissor convert(CnpjEmissoresDto dto) {
        MotorCalculoEmissor model = new MotorCalculoEmissor();
        model.setRegimeTributario(dto.getRegimeTributario());
        model.setCnpj(dto.getCnpj());
        return model;
    }

    public MotorCalculoOperacao convert(OperacaoDto dto) {
        MotorCalculoOperacao model = new MotorCalculoOperacao();
        model.setOperacao(dto.getOperacao());
        return model;
    }

    public MotorCalculoNcm convert(NcmDto dto){
        MotorCalculoNcm model = new MotorCalculoNcm();
        set(model, dto);
        return model;
    }


    /**
     * This compiles because ItemDto is an NcmDto and MotorCalculoItem is a MotorCalculoItemNcm, so
     * the shared fields come from set before the item-only ones are added.
     */
    public MotorCalculoItem convert(ItemDto dto){
        MotorCalculoItem model = new MotorCalculoItem();
        set(model, dto);
        model.setCodigoItem(dto.getCodigoItem());
        model.setDescricao(dto.getDescricao());
        model.setTipoMaterial(dto.getTipoMaterial());
        model.setFonteProduto(dto.getFonteProduto());
        return model;
    }

    /**
     * Copies the validity start, NCM, CFOP, CST codes, rates, base percentages and simulated
     * values one field at a time, without checks or conversion. The DTO's CST ICMS goes into the
     * model's raw CST ICMS field.
     */
    private  <M extends MotorCalculoItemNcm> void set(M model, NcmDto dto) {
        model.setInicioValidade(dto.getInicioValidade());
        model.setNcm(dto.getNcm());
        model.setCfop(dto.getCfop());
        model.setCstIcmsRaw(dto.getCstIcms());
        model.setCstPis(dto.getCstPis());
        model.setCstCofins(dto.getCstCofins());
        model.setModalidadeBaseIcms(dto.getModalidadeBaseICMS());
        model.setAliquotaIcms(dto.getAliquotaIcms());
        model.setPercentualBaseIcms(dto.getPercentualBaseIcms());
        model.setPercentualBaseReduzidaIcms(dto.getPercentualBaseReduzidaIcms());
        model.setAliquotaIcmsFcp(dto.getAliquotaIcmsFcp());
        model.setPercentualBaseIcmsfcp(dto.getPercentualBaseIcmsfcp());
        model.setAliquotaPis(dto.getAliquotaPis());
        model.setPercentualBasePis(dto.getPercentualBasePis());
        model.setPercentualBaseReduzidaPis(dto.getPercentualBaseReduzidaPis());
        model.setAliquotaCofins(dto.getAliquotaCofins());
        model.setPercentualBaseCofins(dto.getPercentualBaseCofins());
        model.setPercentualBaseReduzidaCofins(dto.getPercentualBaseReduzidaCofins());

        model.setPrecoSimulacao(dto.getPrecoSimulacao());
        model.setIcmsBaseSimulada(dto.getIcmsBaseSimulada());
        model.setIcmsValorSimulado(dto.getIcmsValorSimulado());
        model.setPisBaseSimulada(dto.getPisBaseSimulada());
        model.setPisValorSimulado(dto.getPisValorSimulado());
        model.setCofinsBaseSimulada(dto.getCofinsBaseSimulada());
        model.setCofinsValorSimulado(dto.getCofinsValorSimulado());
        model.setcBenef(dto.getcBenef());
        model.setMotDeson(dto.getMotDeson());
    }
}
