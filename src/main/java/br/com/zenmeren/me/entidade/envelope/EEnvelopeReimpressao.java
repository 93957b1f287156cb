/*
 * Envelope for an EReimpressao; getProcessavel/setProcessavel are redirected to the
 * package-private reimpressao field, and setting anything but an EReimpressao throws
 * ClassCastException.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EReimpressao;
import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeReimpressao extends EMensagemProcessavel {
   private static final long serialVersionUID = -8001097342946591056L;

   EReimpressao reimpressao;

   @Override
   public Processavel getProcessavel() {
      return reimpressao;
   }

   @Override
   public void setProcessavel(Processavel processavel) {
      this.reimpressao = (EReimpressao) processavel;
   }

}
