/*
 * Converts Sovos TXT events into NFCe events at version NFE_EVENTO_1_00. Recognition goes to an
 * injected recognizer, the originator is field 2 of the split event text, and the lot id comes
 * from ConversorUtil. Conversion runs through three pre-converters: Sovos TXT to Oobj event XML,
 * Oobj to Sefaz XML, and finally the event info wrapped into a lot.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFeXmlOobjToXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEventoNFeInfToLote;

import java.util.ArrayList;
import java.util.List;

public class ConversorEventoNfceTxtSovos extends AbstractConversorEventoNFeBase {

	private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

	public ConversorEventoNfceTxtSovos() {
		this(ReconhecedorTxtSovos.reconhecedorEventoNfceTxtSovos());
	}

	public ConversorEventoNfceTxtSovos(final ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
		// The superclass receives no configuration element.
		super(null);
		this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
	}

	@Override
	public String getPadraoEntradaDefault() {
		// Same pattern as ConversorEventoCfeTxtSovos; for example, "evento-nfce-sovos-1-20.txt"
		// matches.
		return "evento-nfce-sovos-[0-9]{1,15}-[0-9]{1,15}\\.txt";
	}

	@Override
	public boolean reconhece(final EMensagemCrua msg) {
		return reconhecedorMensagemCrua.reconhece(msg);
	}

	@Override
	public String identificarOriginador(final EMensagemCrua msg) {
		String[] campos = SovosUtil.splitEventoTxtSovos(msg.getConteudo());
		return campos[2];
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// The order matters, because each step consumes the previous step's output: first the TXT
		// is parsed, then it is mapped to the Sefaz layout, then it is wrapped into a lot.
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.add(new PreConversorEventoNfceTxtSovosToXmlOobj());
		list.add(new PreConversorEventoNFeXmlOobjToXmlSefaz());
		list.add(new PreConversorEventoNFeInfToLote());
		return list;
	}

	@Override
	public VERSAO_ME determinarVersaoDestino(final EMensagemCrua emsg) {
		// The target version is fixed and does not depend on the message content.
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	@Override
	protected String getVersaoInformadaErp(final EMensagemCrua emsg) {
		// This layout carries no ERP-informed version, so the method returns null.
		return null;
	}

	@Override
	protected Long getIdLote(EMensagemCrua msg) throws IDLoteInvalidoException {
		return ConversorUtil.getInstance().getIdLote(msg);
	}

	@Override
	protected boolean isFazerValidacaoXmlConvertido() {
		// Unlike ConversorEnvioNfceTxtSovos, which returns true, this converter skips validation
		// of the converted XML.
		return false;
	}

}
