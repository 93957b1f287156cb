/*
 * Builds return files for NFe events received in the Sefaz Open-Name format. For an event
 * envelope, the reply is the event XML already stored on the event entity, sent unchanged. For a
 * raw message carrying a validation exception, it builds a procEventoNFe document holding the
 * submitted event plus a retEvento with environment, status code and reason. Both generation
 * methods override the inherited event generator, and recognition is delegated to the matching
 * event converter.
 */
package br.com.zenmeren.me.retorno.sefaz.openname;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEventoNFeXmlSefazOpenName;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TAmb;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TProcEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostasEventoNFeSefazOpenName extends GeradorRespostaEventoNFeSefaz {
	private static final Logger LOG = Logger.getLogger(GeradorRespostasEventoNFeSefazOpenName.class);

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// A message is answered only when the Open-Name event converter would also accept it.
		return ConversorEventoNFeXmlSefazOpenName.getInstance(null).reconhece(msg);
	}

	@Override
	protected List<EMensagemCrua> gerarRespostaEnvelopeEvento(EEnvelopeEventoDFe envelope) {
		// The reply body is the entity's stored event XML, named with the inherited return file
		// name.
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(envelope),
				converterRespostaString(envelope.getEvento()));
	}

	@Override
	protected List<EMensagemCrua> gerarRespostaCrua(EMensagemCrua msg) {
		// The exception supplies the reason text, and its message's cStat is read again below, so
		// this path needs both the exception and its message to be present.
		ValidacaoException validacaoException = msg.getException();
		ProcEventoNFeDocument document = ProcEventoNFeDocument.Factory.newInstance();
		TProcEvento procEventoNFe = document.addNewProcEventoNFe();

		// transforma o conteudo do xml de eventoDFe para do tipo TEvento
		TEvento evento = null;

		try {
			// A parse failure is only logged and evento stays null; the proc document is still
			// built and returned.
			evento = TEvento.Factory.parse(msg.getConteudo(), new XmlOptions().setDocumentType(TEvento.type));
		} catch (XmlException e) {
			LOG.error("Ocorreu um erro ao parsear o XML de evento.", e);
		}

		TEvento tEvento = procEventoNFe.addNewEvento();
		tEvento.set(evento);

		TRetEvento retEvento = procEventoNFe.addNewRetEvento();

		TRetEvento.InfEvento infEvento = retEvento.addNewInfEvento();
		// The environment comes from the submitted file when it is not blank, otherwise from the
		// configured environment value.
		String tpAmb = getTpAmbDoArquivo(msg);
		if (StringUtils.isNotBlank(tpAmb)) {
			infEvento.setTpAmb(TAmb.Enum.forString(tpAmb));
		} else {
			infEvento.setTpAmb(TAmb.Enum.forString(getAmbienteConfig(null).getValueString()));
		}

		String cStatCodigo = msg.getException().getMensagem().getCStat().getCodigoString();
		// Codes of exactly four characters lose their first character and other lengths are kept:
		// "1215" becomes "215", while "215" stays "215".
		infEvento.setCStat(cStatCodigo.length() == 4 ? cStatCodigo.substring(1) : cStatCodigo);

		infEvento.setXMotivo(validacaoException.getMessage());

		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), XmlBeanUtil.xmlText(document));
	}

	/**
	 * Returns the XML stored on the event entity as is.
	 */
	private String converterRespostaString(EEventoDFe evento) {
		return evento.getXmlEvento();
	}

}
