/*
 * Builds a rejection reply from a Danone NF-e message that carries an exception. The raw XML is
 * parsed and wrapped into an nfeProc whose protocol is filled from the NF-e's own fields and from
 * the exception's cStat and message. The result is serialized as a single response. The file name
 * reads the protocol's receipt time back, so setDhRecbto has to run before getNomeArqRetorno.
 * Recognition accepts only plain EMensagemCrua instances that the Danone submission converter
 * recognises.
 */
package br.com.zenmeren.me.retorno.sefaz.danone;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.danone.ConversorEnvioNFeXmlSefazDanone;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Texto;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.NfeProcDocument;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TNfeProc;
import br.inf.portalfiscal.nfe.TProtNFe;

import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostaCruaLoteNfeSefazDanone implements GeradorRespostas {

	private static final Logger LOG = Logger
			.getLogger(GeradorRespostaCruaLoteNfeSefazDanone.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		try {
			NFeDocument nfe = NFeDocument.Factory.parse(env.getConteudo(),
					new XmlOptions().setDocumentType(NFeDocument.type));

			TNFe tnFe = nfe.getNFe();

			NfeProcDocument procDocument = NfeProcDocument.Factory
					.newInstance();

			TNfeProc nfeProc = procDocument.addNewNfeProc();
			nfeProc.setNFe(tnFe);

			TProtNFe protNFe = procDocument.getNfeProc().addNewProtNFe();
			TProtNFe.InfProt infProt = protNFe.addNewInfProt();
			// Environment and application version are copied from the NF-e's ide group, and the
			// access key is derived from the infNFe Id.
			infProt.setTpAmb(tnFe.getInfNFe().getIde().getTpAmb());
			infProt.setVerAplic(tnFe.getInfNFe().getIde().getVerProc());
			infProt.setChNFe(ChaveAcessoUtil.getChaveAcessoFromID(tnFe
					.getInfNFe().getId()));

			// Requires an exception with a cStat on the message. A four-character code keeps its
			// last three characters, e.g. "1234" becomes "234"; codes of any other length pass
			// unchanged.
			String cStatCodigo = env.getException().getMensagem().getCStat()
					.getCodigoString();
			infProt.setCStat(cStatCodigo.length() == 4 ? cStatCodigo
					.substring(1) : cStatCodigo);
			// Receipt time is the moment the reply is built; getNomeArqRetorno reads this value
			// for the date part of the name.
			infProt.setDhRecbto(Calendar.getInstance());
			infProt.setXMotivo("Rejeicao: "
					+ env.getException().getMessage());

			List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(
					getNomeArqRetorno(nfeProc), XmlBeanUtil.xmlText(procDocument));

			return msgs;

		} catch (XmlException e) {
			GeradorRespostaCruaLoteNfeSefazDanone.LOG.error(
					"Ocorreu um erro ao parsear o XML da NF-e", e);
		}
		return null;
	}

	/**
	 * Monta o nome no formato
	 * retEnvio_&lt;chave de acesso&gt;_dd_MM_yyyy-HHmmss_&lt;codigo numerico&gt;&lt;DV&gt;.xml
	 * a partir da data de recebimento do protocolo.
	 */
	private String getNomeArqRetorno(TNfeProc nfeProc) {
		StringBuilder sb = new StringBuilder();
		sb.append("retEnvio_");

		String chaveAcessoStr = ChaveAcessoUtil.getChaveAcessoFromID(nfeProc
				.getNFe().getInfNFe().getId());
		sb.append(chaveAcessoStr + "_");

		Calendar calendar = nfeProc.getProtNFe().getInfProt().getDhRecbto();
		String dia = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2, "0");
		sb.append(dia + "_");

		// Calendar.MONTH is zero-based, hence +1; HOUR_OF_DAY gives the 24-hour clock, so 2 pm is
		// written as hour 14.
		String mes = Texto.alinhaDireitaTruncado(
				String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2, "0");
		sb.append(mes + "_");

		String ano = String.valueOf(calendar.get(Calendar.YEAR));
		sb.append(ano + "-");

		String hora = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 2, "0");
		sb.append(hora);

		String minuto = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.MINUTE)), 2, "0");
		sb.append(minuto);

		String segundo = Texto.alinhaDireitaTruncado(
				String.valueOf(calendar.get(Calendar.SECOND)), 2, "0");
		sb.append(segundo + "_");

		// The key string is parsed into a ChaveAcesso so that its numeric code and check digit can
		// follow the last underscore.
		ChaveAcesso chaveAcesso = new ChaveAcesso(chaveAcessoStr);
		sb.append(chaveAcesso.getCodigoNumerico() + chaveAcesso.getDv());
		sb.append(".xml");

		return sb.toString();
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// Class equality rather than instanceof rejects every subclass of EMensagemCrua, so
		// envelope types never match here.
		if (env.getClass().equals(EMensagemCrua.class)
				&& ConversorEnvioNFeXmlSefazDanone.getInstance(null)
						.reconhece(env))
			return true;
		else
			return false;
	}
}
