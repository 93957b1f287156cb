/*
 * A variant of the text cancellation converter for cancellation files coming from a POS terminal.
 * Only the recognizer, the default file pattern and the originator lookup are declared here. Text
 * parsing, XML building and envelope conversion are all inherited unchanged.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloCancelamentoSAT;
import br.com.zenmeren.me.recepcao.txt.ConversorEventoNFeTxtOobj;

import org.dom4j.Element;

public class ConversorCieloPosCancelamentoSatTxt
    extends ConversorCFeSatCancelamentoTXT {

	private static final ConversorCieloPosCancelamentoSatTxt INSTANCE = new ConversorCieloPosCancelamentoSatTxt();

	public static ConversorCieloPosCancelamentoSatTxt getInstance(Element e) {
		return INSTANCE;
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		// The inherited reconhece calls getReconhecedor(), so this recognizer together with the
		// CFe key-model check decides acceptance.
		return ReconhecedorPOSCieloCancelamentoSAT.getInstance()
		    .getReconhecedorEntrada();
	}

	@Override
	public String getPadraoEntradaDefault() {
		// Matches names such as "cfecanccielopos-123.txt", with 1 to 25 digits.
		return "cfecanccielopos-[0-9]{1,25}\\.txt";
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		return ConversorEventoNFeTxtOobj.extrairCnpjEmit(msg);
	}
}
