/*
 * Plain holder of print-stapling settings: a staple option string, a PJL tray string and a
 * TipoImpressoraGrampeamento printer type. All three are set and read without checks.
 */
package br.com.zenmeren.me.entidade;

public class EGrampeamentoImpressao
{
	private String grampo;
	private String bandejaPjl;
	private TipoImpressoraGrampeamento tipoImpressora;
	
	public String getGrampo()
	{
		return grampo;
	}
	public void setGrampo(String grampo)
	{
		this.grampo = grampo;
	}
	public String getBandejaPjl()
	{
		return bandejaPjl;
	}
	public void setBandejaPjl(String bandejaPjl)
	{
		this.bandejaPjl = bandejaPjl;
	}
	public TipoImpressoraGrampeamento getTipoImpressora()
	{
		return tipoImpressora;
	}
	public void setTipoImpressora(TipoImpressoraGrampeamento tipoImpressora)
	{
		this.tipoImpressora = tipoImpressora;
	}
	
	
}
