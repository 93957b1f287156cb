/*
 * Recognises INI cancellation messages by the same file-name pattern as ConversorCancNfeIni, built
 * on ConversorCancOobjAntigo. Recognition goes through a per-instance ReconhecedorPadraoEntrada
 * made from this converter and xconv. The static s_reconhece uses a lazily created shared
 * instance.
 */
package br.com.zenmeren.me.recepcao.ini;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.oobj.ConversorCancOobjAntigo;
import br.com.zenmeren.nfe.CancNFeDocument;

import org.dom4j.Element;

public class ConversorCancNfeIniXmlAntigo extends ConversorCancOobjAntigo{
	
	public static final String PADRAO_MSG_CANC_INI = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*cancel[0-9]{1,12}#[0-9]{14}\\.txt";
	private static ConversorCancNfeIniXmlAntigo instanceIni;
	private ReconhecedorPadraoEntrada reconhecedorIni = new ReconhecedorPadraoEntrada(getPadraoEntrada());
	
	public ConversorCancNfeIniXmlAntigo(){
		this(null);
	}
	
	public ConversorCancNfeIniXmlAntigo(Element xconv) {
		// Replaces the recognizer from the field initializer with one built from this converter
		// and the given xconv.
		reconhecedorIni  = new ReconhecedorPadraoEntrada(this, xconv);
		if (this.getClass().equals(ConversorCancNfeIni.class)) {
			instanceIni = this;
		}
	}
	
	/**
	 * Built on the first call only; later calls return the same instance and ignore xconv.
	 */
	public static ConversorCancNfeIniXmlAntigo getInstanceIni(Element xconv){
		if(instanceIni == null){
			instanceIni = new ConversorCancNfeIniXmlAntigo(xconv);
		}
		return instanceIni;
	}

	@Override
	protected CancNFeDocument converterCancDoc(EMensagemCrua msg) throws ConversaoException {
		return null;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return getPadraoEntrada();
	}
	
	public static String getPadraoEntrada(){
		return PADRAO_MSG_CANC_INI; 
	}
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorIni.reconhece(msg);
	}
	
	/**
	 * Goes through getInstanceIni(null), so if no instance exists yet, the shared one is built
	 * with a null xconv.
	 */
	public static boolean s_reconhece(EMensagemCrua msg) {
		return getInstanceIni(null).reconhece(msg);
	}
}
