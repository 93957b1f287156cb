/*
 * Stand-in da biblioteca TEF Freedom (org.freedom.tef): o driver dedicado, que recebe a resposta do operador a
 * um menu (setBuffer). Nao fala com PinPad nem com servidor TEF.
 */
package org.freedom.tef.driver.dedicate;

public class DedicatedTef {

	private String buffer;

	public void setBuffer(String buffer) {
		this.buffer = buffer;
	}

	public String getBuffer() {
		return buffer;
	}
}
