/*
 * MDFe contract on top of IMensagemEletronica. It adds the transport modal, the loading and
 * unloading states, document counts and total weight, and defines MODAL, which maps each modal to
 * its integer code.
 */
package br.com.zenmeren.me;

import br.com.zenmeren.util.UF;

public interface IMDFe extends IMensagemEletronica {
		
		// Modal de transporte do Manifesto Eletrônico de Documentos Fiscais
		public enum MODAL {
			RODOVIARIO	    (1),
			AEREO			(2),
			AQUAVIARIO		(3),
			FERROVIARIO		(4);
			
			/**
			 * A fixed code, from 1 to 4, set through the constructor.
			 */
			private final int codModal;
			
			public int getCodModal() {
				return codModal;
			}
			
			private MODAL(int codModal){
				this.codModal = codModal;
			}

			/**
			 * Linear scan over the values; a code with no match, such as 5, gives null rather than
			 * an exception.
			 */
			public static MODAL fromCodModal(int codModal) {
				for (MODAL value : MODAL.values()) {
					if (value.getCodModal() == codModal)
						return value;
				}
				return null;
			}
		}
		
		MODAL getModal();
		UF getUfCarregamento();
		UF getUfDescarregamento();
		Integer getQtdeNF();
		Integer getQtdeNFe();
		Integer getQtdeCT();
		Integer getQtdeCTe();
		Double getPesoTotal();
}
