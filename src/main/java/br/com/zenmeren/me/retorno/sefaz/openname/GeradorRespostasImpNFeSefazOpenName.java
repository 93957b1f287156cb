/*
 * Produces return documents for NFe print requests in the Sefaz Open-Name format, but only for
 * notes issued in contingency. It takes the print entity from the envelope and parses its stored
 * XML as an NFe or, failing that, takes the first note of an EnviNFe. The note is wrapped in an
 * nfeProc whose protNFe gets environment, application version, access key, receipt time and a
 * fixed contingency status. Recognition requires a print envelope that the Open-Name NFe send
 * converter also accepts.
 */
package br.com.zenmeren.me.retorno.sefaz.openname;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sefaz.openname.ConversorEnvioNFeXmlSefazOpenName;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.NFeDocument;
import br.inf.portalfiscal.nfe3_10.NfeProcDocument;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TNfeProc;
import br.inf.portalfiscal.nfe3_10.TProtNFe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class GeradorRespostasImpNFeSefazOpenName implements GeradorRespostas {

	private static final Logger LOG = Logger.getLogger(GeradorRespostasImpNFeSefazOpenName.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

		try {
			// Pegar o EnvioImpressao do envelope
			EEnvelopeEnvioImpressao envImp = (EEnvelopeEnvioImpressao) env;
			// The cast above relies on reconhece accepting only EEnvelopeEnvioImpressao; any other
			// type throws ClassCastException, which the XmlException catch does not cover.
			EEnvioImpressao imp = envImp.getEnvioImpressao();
			ChaveAcesso ch = imp.getChaveAcesso();

			/* Nao gerar retorno se NAO for contingencia */
			if (imp.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
				// Normal issues get an empty list, so no return file is written for them.
				GeradorRespostasImpNFeSefazOpenName.LOG
						.debug("Mensagem de impressao NFE Sefaz Open-Name nao eh de contingencia e nao gerara resposta: "
								+ ch);
				return new ArrayList<EMensagemCrua>();
			}

			// A parse error here jumps to the catch, which returns null rather than an empty list.
			TNFe tnFe = extrairTNFeDoConteudo(imp);

			// Prepara um NfeProc, isto sera o XML do retorno.
			NfeProcDocument procDocument = NfeProcDocument.Factory.newInstance();
			TNfeProc nfeProc = procDocument.addNewNfeProc();
			nfeProc.setNFe(tnFe);

			/* Preencher os dados do ProtNFe (dados do retorno de aprovacao da NFe) */
			TProtNFe protNFe = procDocument.getNfeProc().addNewProtNFe();
			TProtNFe.InfProt infProt = protNFe.addNewInfProt();
			if (tnFe.getInfNFe().getIde().getTpAmb() != null) {
				infProt.setTpAmb(tnFe.getInfNFe().getIde().getTpAmb());
			}

			infProt.setVerAplic(tnFe.getInfNFe().getIde().getVerProc());
			// The key comes from the print entity without its mask, not from the note's Id as the
			// raw-batch generator does.
			infProt.setChNFe(imp.getChaveAcesso().getNoMask());
			// Status code and reason are both taken from this fixed contingency message, never
			// from an exception.
			Mensagem cstat = MensagemBuilder.mensagemEmissaoEmContingenciaOobj();

			DataRecebimentoSetterUtil.setDhRecebimento(infProt, infProt.getClass(), Calendar.getInstance().getTime());

			infProt.setCStat(cstat.getCodigoString());
			infProt.setXMotivo(cstat.getDescricao());

			List<EMensagemCrua> msgs = RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env),
					XmlBeanUtil.xmlText(procDocument));
			return msgs;
		} catch (XmlException e) {
			GeradorRespostasImpNFeSefazOpenName.LOG.error("Ocorreu um erro ao parsear o XML da NF-e", e);
			// Callers must handle null here as well as the empty list from the normal-issue
			// branch.
			return null;

		}
	}

	/**
	 * Delegates to the shared file name rule.
	 */
	private String getNomeArquivoRetorno(EMensagemCrua env) {
		return RetornoUtil.getNomeArquivoRetorno(env);
	}

	/**
	 * Extrai a TNFe do conteudo, seja NFe ou EnviNFe.
	 *
	 * @throws XmlException
	 */
	private TNFe extrairTNFeDoConteudo(EEnvioImpressao env) throws XmlException {

		String xmlVigente = env.getXml();

		// The stored XML is first read as a standalone NFe document.
		NFeDocument nfe = NFeDocument.Factory.parse(xmlVigente, new XmlOptions().setDocumentType(NFeDocument.type));

		TNFe tNfe = nfe.getNFe();

		// A null NFe is taken as a sign that the content is an EnviNFe batch.
		if (tNfe == null) {

			// Verifica se eh um EnviNFe, a nota esta dentro do envinfe
			EnviNFeDocument enviNFeDocument = EnviNFeDocument.Factory.parse(xmlVigente,
					new XmlOptions().setDocumentType(EnviNFeDocument.type));

			// Only the first note of the batch is used.
			tNfe = enviNFeDocument.getEnviNFe().getNFeArray(0);
		}

		return tNfe;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Unlike the raw-batch generator, which needs the exact EMensagemCrua class, this test
		// accepts the print envelope and any subclass.
		if (msg instanceof EEnvelopeEnvioImpressao) {
			if (ConversorEnvioNFeXmlSefazOpenName.getInstance(null).reconhece(msg)) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

}
