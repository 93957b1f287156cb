/*
 * Substituto do resultado gerado (Axis) da operacao EnviaXML do servico AAKOnLine da Volkswagen: o XML de retorno.
 */
package br.com.zenmeren.wsvw.wsdl;

import org.apache.axis.message.MessageElement;

/**
 * Unlike Axis-generated beans, this stub has no no-argument constructor and no set_any.
 */
public class EnviaXMLResponseEnviaXMLResult implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final MessageElement[] _any;

	public EnviaXMLResponseEnviaXMLResult(MessageElement[] _any) {
		this._any = _any;
	}

	public MessageElement[] get_any() {
		return _any;
	}
}
