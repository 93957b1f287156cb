/*
 * Envelope for an ELotePojo batch plus a date-change flag; getProcessavel/setProcessavel and
 * getLote/setLote all work on the same lote field, bypassing the inherited one.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeLote extends EMensagemProcessavel {
   private static final long serialVersionUID = 5093322017267626803L;


private ELotePojo lote;

   /**
    * A primitive, so it is false until setAlterarDtEmissao is called.
    */
   private boolean isAlterarDtEmissao;

   public EEnvelopeLote() {
   }

   @Override
   public Processavel getProcessavel() {
      return lote;
   }

   @Override
   public void setProcessavel(Processavel processavel) {
      // Passing any Processavel that is not an ELotePojo throws ClassCastException.
      this.lote = (ELotePojo) processavel;
   }

   public ELotePojo getLote() {
      return lote;
   }

   public void setLote(ELotePojo lote) {
      this.lote = lote;
   }

   public boolean isAlterarDtEmissao() {
      return isAlterarDtEmissao;
   }

   public void setAlterarDtEmissao(boolean isAlterarDtEmissao) {
      this.isAlterarDtEmissao = isAlterarDtEmissao;
   }
}
