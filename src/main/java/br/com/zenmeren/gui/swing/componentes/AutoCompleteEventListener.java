/*
 * Callback that AutoCompleteDocument invokes for each AutoCompleteEvent it fires.
 */
package br.com.zenmeren.gui.swing.componentes;

import java.util.EventListener;

public interface AutoCompleteEventListener extends EventListener {
	
	public void completed( AutoCompleteEvent event);
	
}
