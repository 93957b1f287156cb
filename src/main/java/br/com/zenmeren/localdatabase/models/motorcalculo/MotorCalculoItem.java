/*
 * Inherits every tax field from MotorCalculoItemNcm and adds four strings that identify the
 * product: code, description, material type and source. MotorCalculoNcm adds nothing to the base,
 * so this subclass is what separates a per-item rule from a per-NCM one.
 */
package br.com.zenmeren.localdatabase.models.motorcalculo;

/**
 * Regra de impostos do motor de calculo para um item (codigo do produto).
 */
public class MotorCalculoItem extends MotorCalculoItemNcm {

	/**
	 * Nullable, and not checked for uniqueness here.
	 */
	private String codigoItem;

	private String descricao;

	private String tipoMaterial;

	private String fonteProduto;

	public String getCodigoItem() {
		return codigoItem;
	}

	public void setCodigoItem(String codigoItem) {
		this.codigoItem = codigoItem;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public String getTipoMaterial() {
		return tipoMaterial;
	}

	public void setTipoMaterial(String tipoMaterial) {
		this.tipoMaterial = tipoMaterial;
	}

	public String getFonteProduto() {
		return fonteProduto;
	}

	public void setFonteProduto(String fonteProduto) {
		this.fonteProduto = fonteProduto;
	}
}
