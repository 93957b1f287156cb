/*
 * Bundles a list of EMensagemEletronicaPojo documents with a printer name, a reprint flag and an
 * optional copy count, so they can be printed as one batch. The two static factories differ only
 * in whether copiasDfePainel is set; the shorter one leaves it null. Unlike the other envelopes it
 * extends nothing and carries no Processavel. toString renders the access keys of the documents
 * for logging.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;

import java.util.List;

public class EEnvelopeLoteImpressao {

   private String impressora;
   private boolean reimpressao;
   /**
    * Boxed, so null means no count was given, which is what the three-argument factory produces.
    */
   private Integer copiasDfePainel;
   /**
    * setDfes stores the caller's list reference without copying, so later changes to that list
    * show up here.
    */
   private List<EMensagemEletronicaPojo> dfes;

   public static EEnvelopeLoteImpressao newEEnvelopeLoteImpressaoString(
         List<EMensagemEletronicaPojo> dfes, boolean reimpressao, String impressora) {
      EEnvelopeLoteImpressao env = new EEnvelopeLoteImpressao();
      env.setReimpressao(reimpressao);
      env.setImpressora(impressora);
      env.setDfes(dfes);
      return env;
   }
   
   public static EEnvelopeLoteImpressao newEEnvelopeLoteImpressaoString(
         List<EMensagemEletronicaPojo> dfes, boolean reimpressao, String impressora, Integer copiasDfePainel) {
      EEnvelopeLoteImpressao env = new EEnvelopeLoteImpressao();
      env.setReimpressao(reimpressao);
      env.setImpressora(impressora);
      env.setDfes(dfes);
      env.setCopiasDfePainel(copiasDfePainel);
      return env;
   }

   public String getImpressora() {
      return impressora;
   }

   public void setImpressora(String impressora) {
      this.impressora = impressora;
   }

   public boolean isReimpressao() {
      return reimpressao;
   }

   public void setReimpressao(boolean reimpressao) {
      this.reimpressao = reimpressao;
   }

   public List<EMensagemEletronicaPojo> getDfes() {
      return dfes;
   }

   public void setDfes(List<EMensagemEletronicaPojo> dfes) {
      this.dfes = dfes;
   }

   /**
    * copiasDfePainel is not included in this text.
    */
   @Override
   public String toString() {
      StringBuilder msg = new StringBuilder();
      msg.append("[Impressora: ").append(getImpressora());
      msg.append(", isReimpressao: ").append(isReimpressao());
      msg.append(", dfes: ");
      // A null list prints "null" and an empty list prints nothing after "dfes: ". Each key is
      // followed by a comma, so two documents give "dfes: k1,k2,]".
      if (getDfes() != null) {
         for (EMensagemEletronicaPojo eme : getDfes()) {
            msg.append(eme.getChaveAcessoString()).append(",");
         }
      } else {
         msg.append("null");
      }
      msg.append("]");
      return msg.toString();
   }

public Integer getCopiasDfePainel() {
	return copiasDfePainel;
}

public void setCopiasDfePainel(Integer copiasDfePainel) {
	this.copiasDfePainel = copiasDfePainel;
}
}
