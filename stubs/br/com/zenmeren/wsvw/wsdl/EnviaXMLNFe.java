/*
 * Substituto do parametro gerado (Axis) da operacao EnviaXML do servico AAKOnLine da Volkswagen: o XML da NF-e.
 */
package br.com.zenmeren.wsvw.wsdl;

import org.apache.axis.message.MessageElement;

/**
 * Unlike Axis-generated beans, this stub has no no-argument constructor and no set_any.
 */
public class EnviaXMLNFe implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final MessageElement[] _any;

	public EnviaXMLNFe(MessageElement[] _any) {
		this._any = _any;
	}

	public MessageElement[] get_any() {
		return _any;
	}
}
