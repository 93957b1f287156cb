/*
 * Converts JSON CF-e sales into an Oobj CF-e envelope through a four-step chain for each layout
 * version. The steps go from JSON to TXT, then to simplified TXT, then to Oobj NFC-e XML, and
 * finally to CF-e XML. A message qualifies when either the JSON SAT recognizer or the POS SAT
 * recognizer accepts it and the CF-e configuration check passes.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloSAT;
import br.com.zenmeren.me.recepcao.micros.AbstractConversorEnvioNFeNFCeMicros;
import br.com.zenmeren.me.recepcao.micros.PreConversorEnvioCfeV006MicrosJsonToTxtMicrosV4_00;
import br.com.zenmeren.me.recepcao.micros.PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00;
import br.com.zenmeren.me.recepcao.micros.PreConversorEnvioCfeV007MicrosJsonToTxtMicrosV4_00;
import br.com.zenmeren.me.recepcao.micros.PreConversorEnvioCfeV007TxtMicrosToTxtSimplV4_00;
import br.com.zenmeren.me.recepcao.micros.PreConversorEnvioCfeV008MicrosJsonToTxtMicrosV4_00;
import br.com.zenmeren.me.recepcao.micros.PreConversorEnvioCfeV008TxtMicrosToTxtSimplV4_00;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSON;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSONSAT;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_06;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_07;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_08;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de JSON de micros para bind de CFe do Oobj.
 * 
 */
public class ConversorEnvioCFeMicrosJson extends AbstractConversorEnvioCFe {

	/**
	 * Lazily created shared instance.
	 */
	private static ConversorEnvioCFeMicrosJson instance = null;

	public final static String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-microsjson";

	protected ConversorEnvioCFeMicrosJson(Element xconv) {
		super(xconv);
	}

	/**
	 * The element given on the first call is the only one used. A later getInstance(b) returns the
	 * converter already built from the first call's element.
	 */
	public static ConversorEnvioCFeMicrosJson getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioCFeMicrosJson.class) {
				if (instance == null) {
					instance = new ConversorEnvioCFeMicrosJson(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		// The default entry pattern comes from the general JSON recognizer, while reconhece relies
		// on the SAT-specific recognizers.
		return ReconhecedorMicrosJSON.getInstance().getPatternEntrada();
	}
	
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// No originator is derived from these messages.
		return null;
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Either recognizer is enough, but the CF-e configuration check is required in both cases.
		return (ReconhecedorMicrosJSONSAT.getInstance().reconhece(msg)
				|| ReconhecedorPOSCieloSAT.getInstance().reconhece(msg))
				&& AbstractConversorEnvioNFeNFCeMicros.isConfigCFe(msg);
	}

	@Override
	protected List<PreConversor> getPreConversoresV0_06() {
		// Steps are listed in conversion order, with the 0.06-specific class at each stage.
		ArrayList<PreConversor> preConversors = new ArrayList<PreConversor>();
		preConversors.add(new PreConversorEnvioCfeV006MicrosJsonToTxtMicrosV4_00());
		preConversors.add(new PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00(false));
		preConversors.add(new PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00(false));
		preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_06());
		return preConversors;
	}
	

	@Override
	protected List<PreConversor> getPreConversoresV0_07() {
		// Same four stages as 0.06, using the 0.07 classes.
		ArrayList<PreConversor> preConversors = new ArrayList<PreConversor>();
		preConversors.add(new PreConversorEnvioCfeV007MicrosJsonToTxtMicrosV4_00());
		preConversors.add(new PreConversorEnvioCfeV007TxtMicrosToTxtSimplV4_00(false));
		preConversors.add(new PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00(false));
		preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_07());
		return preConversors;
	}


	@Override
	protected List<PreConversor> getPreConversoresV0_08() {
		// Same four stages as 0.06, using the 0.08 classes.
		ArrayList<PreConversor> preConversors = new ArrayList<PreConversor>();
		preConversors.add(new PreConversorEnvioCfeV008MicrosJsonToTxtMicrosV4_00());
		preConversors.add(new PreConversorEnvioCfeV008TxtMicrosToTxtSimplV4_00(false));
		preConversors.add(new PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00(false));
		preConversors.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_08());
		return preConversors;
	}

}
