package br.com.zenmeren.me.retorno.sefaz.openname;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEnvioNFeXmlSefazOpenName;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaCruaLoteNfeSefaz;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.NFeDocument;
import br.inf.portalfiscal.nfe3_10.NfeProcDocument;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TNfeProc;
import br.inf.portalfiscal.nfe3_10.TProtNFe;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementacao de GeradorRespostas para envelopes crus de recepcao diretas de arquivos de NFE/NFCE do tipo Sefaz
 * Open-Name.
 */

public class GeradorRespostasCruaLoteNFeSefazOpenName extends GeradorRespostaCruaLoteNfeSefaz {
	private static final Logger LOG = LoggerFactory.getLogger(GeradorRespostasCruaLoteNFeSefazOpenName.class);

	/**
	 * Builds an NfeProc from the NFe in the raw content, with a protNFe carrying the rejection
	 * from the envelope's exception. Returns an empty list when the content is not NFe/EnviNFe or
	 * fails to parse.
	 */
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		try {
			/*
			 * Extrair a TNFe do NFe ou do EnviNFe
			 */
			TNFe nfe = extrairTNFeDoConteudo(env);

			// Incompatible document types yield null here, so no response file is produced for
			// them.
			if (nfe == null) {
				return Collections.emptyList();
			}

			// Prepara um NfeProc, isto sera o XML do retorno.
			NfeProcDocument procDocument = NfeProcDocument.Factory.newInstance();
			TNfeProc nfeProc = procDocument.addNewNfeProc();
			nfeProc.setNFe(nfe);

			/* Preencher os dados do ProtNFe */
			TProtNFe protNFe = procDocument.getNfeProc().addNewProtNFe();
			TProtNFe.InfProt infProt = protNFe.addNewInfProt();
			// tpAmb is optional in this path; when absent, infProt is left without it.
			if (nfe.getInfNFe().getIde().getTpAmb() != null) {
				infProt.setTpAmb(nfe.getInfNFe().getIde().getTpAmb());
			}

			infProt.setVerAplic(nfe.getInfNFe().getIde().getVerProc());
			// chNFe is derived from the infNFe Id attribute and is only set when that Id exists.
			if (nfe.getInfNFe().getId() != null) {
				infProt.setChNFe(ChaveAcessoUtil.getChaveAcessoFromID(nfe.getInfNFe().getId()));
			}

			// Expects the envelope to carry an exception with a message and cStat; without them
			// this line throws.
			String cStatCodigo = env.getException().getMensagem().getCStat().getCodigoString();
			// A four-character code keeps only its last three characters, so "0123" becomes "123";
			// other lengths pass through unchanged.
			infProt.setCStat(cStatCodigo.length() == 4 ? cStatCodigo.substring(1) : cStatCodigo);

			DataRecebimentoSetterUtil.setDhRecebimento(infProt, infProt.getClass(), Calendar.getInstance().getTime());
			// xMotivo is the exception message prefixed with "Rejeicao: ".
			infProt.setXMotivo("Rejeicao: " + env.getException().getMessage());

			return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), XmlBeanUtil.xmlText(procDocument));
		} catch (XmlException e) {
			LOG.error("Ocorreu um erro ao parsear o XML da NF-e. ", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Extrai a TNFe do conteudo, seja NFe ou EnviNFe.
	 *
	 * @throws XmlException
	 */
	private TNFe extrairTNFeDoConteudo(EMensagemCrua env) throws XmlException {

		String conteudo = env.getConteudo();

		TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(conteudo);

		// Parses first as a bare NFe; when that root is absent it parses again as EnviNFe and
		// takes only the first note of the lot.
		if (isTipoDocumentoCompativel(tipoDocumento)) {
			TNFe nfe = NFeDocument.Factory.parse(conteudo, new XmlOptions().setDocumentType(NFeDocument.type))
					.getNFe();
			if (nfe != null) {
				return nfe;
			} else {
				// Verifica se eh EnviNFe
				return EnviNFeDocument.Factory.parse(conteudo, new XmlOptions().setDocumentType(EnviNFeDocument.type))
						.getEnviNFe().getNFeArray(0);
			}
		} else {
			LOG.info("Tipo do Documento '{}' nao compativel para gerar retorno. Resposta sera descartada.",
					tipoDocumento.getDescricao());
		}

		return null;

	}

	/**
	 * 
	 * Checa se o tipo do documento eh DFe ou EnviDFe.
	 */
	private boolean isTipoDocumentoCompativel(TIPO_DOCUMENTO tipoDocumento) {

		if (tipoDocumento.isDFe() || tipoDocumento.isEnviDFe()) {
			return true;
		}

		return false;
	}

	/**
	 * The exact class is compared, so subclasses such as EEnvelopeEnvioImpressao are not
	 * recognised here even when the converter accepts them.
	 */
	@Override
	public boolean reconhece(EMensagemCrua env) {
		// o EEnvelopeEnvioImpressao estende o EMensagemCrua, entao para se certificar que eh um EMensagemCrua
		// e preciso testar o .class que deve ser 'EMensagemCrua'

		if (env.getClass().equals(EMensagemCrua.class)
				&& ConversorEnvioNFeXmlSefazOpenName.getInstance(null).reconhece(env)) {
			return true;
		} else {
			return false;
		}
	}

}
