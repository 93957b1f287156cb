/*
 * Substituto do tipo de resposta gerado (Axis) do portal de recebimento de NF-e do Walmart.
 */
package br.com.pontsystems.www;

public class SqlExecutionRetn implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private String return_code;
	private String return_chav;

	public SqlExecutionRetn(String return_code, String return_chav) {
		this.return_code = return_code;
		this.return_chav = return_chav;
	}

	public String getReturn_code() {
		return return_code;
	}

	public String getReturn_chav() {
		return return_chav;
	}
}
