/*
 * Builds a cancellation envelope from CT-e cancellation XML, following the same steps as the NF-e
 * variant but over CancCTeDocument and chCTe. The access key, justification, environment and
 * cancellation-specific version go into an ECancelamento, which is wrapped with the incoming
 * meta-message.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.cte.CancCTeDocument;
import br.com.zenmeren.cte.TCancCTe;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

public abstract class AbstractConversorCancelamentoCteBase extends
AbstractConversorBase implements ConversorCanc {

	private static Logger log = Logger.getLogger(AbstractConversorCancelamentoCteBase.class);

	protected AbstractConversorCancelamentoCteBase(Element xconv) {
		super(xconv);
	}

	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(
			EMensagemCrua msgConvertida, EConteudoCustomizado ecustom,
			VERSAO_ME versao) throws ConversaoException {

		CancCTeDocument cancDoc;
		try {

			// The XML options pin the expected document type to CancCTeDocument; an XmlException
			// while parsing is rethrown as an unexpected-conversion error with the
			// uncataloged-error rejection.
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(CancCTeDocument.type);
			cancDoc = CancCTeDocument.Factory.parse(
					msgConvertida.getConteudo(), xmlOpts);
			xmlOpts = null;

		} catch (XmlException e) {
			throw new UnexpectedConversaoException(
					MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e.getMessage(), e);
		}

		ECancelamento ecanc = new ECancelamento();

		TCancCTe.InfCanc inf = cancDoc.getCancCTe().getInfCanc();

		ChaveAcesso chave = new ChaveAcesso(inf.getChCTe());

		// The emitter CNPJ encoded in the CT-e key selects whose configuration defines the
		// environment.
		UCpfCnpj cnpj = chave.getCnpjEmitente();
		TIPO_AMBIENTE ambConfig = ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();

		// A configured homologation environment always wins. In any other case the XML tpAmb,
		// mapped by the CT-e helper, decides, and the configuration is used only when that mapping
		// gives null.
		if (ambConfig == TIPO_AMBIENTE.HOMOLOGACAO) { 

			// Forçando homologacao, conforme parametro AMBIENTE
			log.debug("Forcando ambiente de homologacao para cancelamento, conforme parametro AMBIENTE: "+ inf.getChCTe());

			ecanc.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);

		} else {

			TIPO_AMBIENTE amb = XmlBeanUtilCte.getAmbiente(inf.getTpAmb());
			ecanc.setTpAmb(amb == null ? ambConfig : amb);
		}

		ecanc.setChaveAcesso(new ChaveAcesso(inf.getChCTe()));

		ecanc.setJustificativa(inf.getXJust());

		// The cancellation-specific value is taken from the version that converter resolved for
		// this message.
		ecanc.setVersao(versao.getVersaoEspecifica(OPERACAO.CANCELAMENTO));

		EEnvelopeCancelamento env = new EEnvelopeCancelamento();
		env.setECanc(ecanc);
		env.setMetaMensagem(msgConvertida.getMetaMensagem());

		return env;
	}

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.CANCELAMENTO;
	}

}
