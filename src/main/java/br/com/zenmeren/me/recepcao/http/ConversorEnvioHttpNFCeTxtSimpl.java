/*
 * Single shared NFC-e converter for input arriving over HTTP. It offers two chains, one for
 * version 3.10 and one for 4.00. Each chain turns the HTTP JSON into simplified TXT, then into
 * intermediate XML, then into SEFAZ XML, and finally normalizes it for the NFC-e model.
 * Recognition of incoming messages is delegated to the NFC-e HTTP simplified-TXT recognizer.
 */
package br.com.zenmeren.me.recepcao.http;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV3_10;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.ConversorEnvioNFCeTxtSimpl;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioHttpNFCeTxtSimpl extends ConversorEnvioNFCeTxtSimpl {
  
  private static ConversorEnvioHttpNFCeTxtSimpl instance = null;

  private ConversorEnvioHttpNFCeTxtSimpl(Element xconv) {
    super(xconv);
  }

  /**
   * Only the first call's element is used. The lock is the CFe converter's class object, so first
   * creation of this singleton and of that one share one monitor.
   */
  public static ConversorEnvioHttpNFCeTxtSimpl getInstance(Element xconv) {
    if (instance == null) {
      synchronized (ConversorEnvioHttpCFeTxtSimpl.class) {
        if (instance == null) {
          instance = new ConversorEnvioHttpNFCeTxtSimpl(xconv);
        }
      }
    }
    return instance;
  }
  
  @Override
  protected List<PreConversor> getPreConversores3_10() {
    List<PreConversor> listPreConv = new ArrayList<PreConversor>();
    // The no-argument constructor does not set the validation flag, so the base class default
    // applies. This step reports version NFCE_3_10.
    listPreConv.add(new PreConversorEnvioHttpToTxtSimplificado());
    listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10());
    listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME.NFCE, false));
    listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE));
    return listPreConv;
  }
  
  @Override
  protected List<PreConversor> getPreConversores4_00() {
    List<PreConversor> listPreConv = new ArrayList<PreConversor>();
    // This step reports version NFCE_4_00. It accepts NFCE_4_00, CFE_0_06 and CFE_0_07, and its
    // output feeds the 4.00 TXT step.
    listPreConv.add(new PreConversorEnvioHttpToTxtSimplificadoV4_00());
    listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00(false));
    listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFCE, false));
    listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE));
    return listPreConv;
  }
  
  @Override
  public boolean reconhece(EMensagemCrua msg) {
    return ReconhecedorNFCeHTTPTXTSimplificado.getInstance().reconhece(msg);
  }
}
