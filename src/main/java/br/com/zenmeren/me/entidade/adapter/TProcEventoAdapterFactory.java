/*
 * Picks the adapter for a processed-event bean by testing its runtime type against five schema
 * packages in turn and wrapping it in the matching class.
 */
package br.com.zenmeren.me.entidade.adapter;

import br.inf.portalfiscal.nfe2_00.TProcEvento;

import org.apache.xmlbeans.XmlObject;

@Deprecated
public class TProcEventoAdapterFactory {
	
	public static TProcEventoAdapter getAdapter(XmlObject proc) {
		// The unqualified TProcEvento here is the imported nfe2_00 type.
		if(proc instanceof TProcEvento) {
			return new TProcEventoAdapter2_00(proc);
		}
		else if(proc instanceof br.inf.portalfiscal.nfe3_10.TProcEvento) {
			return new TProcEventoAdapter3_10(proc);
		}
		else if(proc instanceof br.inf.portalfiscal.nfe3_00.TProcEvento) {
			return new TProcEventoAdapter3_00(proc);
		}
		else if(proc instanceof br.inf.portalfiscal.cte2_00.TProcEvento) {
			return new TProcEventoCTEAdapter2_00(proc);
		}
		else if(proc instanceof br.inf.portalfiscal.mdfe.TProcEvento) {
			return new TProcEventoMDFeAdapter(proc);
		}
		else {
			// Null also lands here, because instanceof is false for null.
			throw new IllegalArgumentException("Formato de documento nao reconhecido");
		}
		
	}

}
