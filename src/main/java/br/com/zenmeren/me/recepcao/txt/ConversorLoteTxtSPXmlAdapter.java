package br.com.zenmeren.me.recepcao.txt;

import org.dom4j.Element;

/**
 * Converte mensagens TXT-SP de envio de lote de NFe para XML-SEFAZ (<enviNFe>).
 */
public class ConversorLoteTxtSPXmlAdapter extends ConversorEnvioNfeTxtSP
{

	/**
	 * Everything is inherited from ConversorEnvioNfeTxtSP; only the descriptor is passed through.
	 */
	protected ConversorLoteTxtSPXmlAdapter(Element xconv)
	{
		super(xconv);
	}

}
