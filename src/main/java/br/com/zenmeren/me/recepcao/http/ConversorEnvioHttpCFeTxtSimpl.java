/*
 * Single shared CFe converter for input arriving over HTTP. For each CFe version it builds the
 * same three-step chain: the HTTP JSON is turned into simplified TXT, the TXT into NFC-e XML 4.00,
 * and that XML into the CFe XML of the chain's version. Recognition of incoming messages is
 * delegated to the CFe HTTP simplified-TXT recognizer.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_06;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_07;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_08;
import br.com.zenmeren.me.recepcao.sat.ConversorEnvioCFeTxtSimpl;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioHttpCFeTxtSimpl extends ConversorEnvioCFeTxtSimpl {

  private static ConversorEnvioHttpCFeTxtSimpl instance = null;

  protected ConversorEnvioHttpCFeTxtSimpl(Element xconv) {
    super(xconv);
  }

  /**
   * The element given on the first call builds the instance; later calls return that same instance
   * whatever element they pass. The second null check inside the lock stops two threads from both
   * creating one.
   */
  public static ConversorEnvioHttpCFeTxtSimpl getInstance(Element xconv) {
    if (instance == null) {
      synchronized (ConversorEnvioHttpCFeTxtSimpl.class) {
        if (instance == null) {
          instance = new ConversorEnvioHttpCFeTxtSimpl(xconv);
        }
      }
    }
    return instance;
  }

  @Override
  public List<PreConversor> getPreConversoresV0_06() {
    List<PreConversor> preConversors = new ArrayList<PreConversor>();
    // The HTTP step is tied to this chain's version; otherwise the v0.08 chain's step would
    // inherit a check that accepts NFCE_3_10, CFE_0_06 and CFE_0_07 but not CFE_0_08.
    preConversors.add(preConversorHttp(VERSAO_ME.CFE_0_06));
    // The TXT produced by the HTTP step feeds this step, so the order of the three adds is the
    // order of conversion.
    preConversors.add(new PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00(false));
    preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_06());
    return preConversors;
  }

  @Override
  public List<PreConversor> getPreConversoresV0_07() {
    List<PreConversor> preConversors = new ArrayList<PreConversor>();
    preConversors.add(preConversorHttp(VERSAO_ME.CFE_0_07));
    preConversors.add(new PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00(false));
    preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_07());
    return preConversors;
  }

  @Override
  public List<PreConversor> getPreConversoresV0_08() {
    List<PreConversor> preConversors = new ArrayList<PreConversor>();
    preConversors.add(preConversorHttp(VERSAO_ME.CFE_0_08));
    preConversors.add(new PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00(false));
    preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_08());
    return preConversors;
  }

  /**
   * The three chains are joined in one list, so the HTTP step of each chain answers only for its
   * own version: otherwise it would also run on the output of another chain.
   */
  private static PreConversor preConversorHttp(final VERSAO_ME versaoCadeia) {
    // An anonymous subclass is the only way to change isCompativel here, since the parent
    // constructor takes just the validation flag.
    return new PreConversorEnvioHttpToTxtSimplificado(false) {
      @Override
      public boolean isCompativel(VERSAO_ME versao) {
        return versao == versaoCadeia;
      }
    };
  }

  @Override
  public boolean reconhece(EMensagemCrua msg) {
    return ReconhecedorCFeHTTPTXTSimplificado.getInstance().reconhece(msg);
  }
}
