package br.com.zenmeren.dto.motorcalculo;

/**
 * Regra de impostos de um item (codigo do produto): os campos de {@link NcmDto} mais os dados do
 * item.
 */
public class ItemDto extends NcmDto {

	/**
	 * Code of the product this rule belongs to, kept as text exactly as received.
	 */
	private String codigoItem;

	private String descricao;

	/**
	 * Material type and product source are stored as given; nothing here checks their format.
	 */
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
