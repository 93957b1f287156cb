/*
 * Builds a cancellation envelope from NF-e cancellation XML. It parses the content as
 * CancNFeDocument, takes the access key and justification from infCanc, picks the environment,
 * stamps the cancellation-specific version and wraps the result with the original meta-message.
 */
package br.com.zenmeren.me.recepcao;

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
import br.com.zenmeren.nfe.CancNFeDocument;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.TCancNFe;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

public abstract class AbstractConversorCancelamentoBase extends
AbstractConversorBase implements ConversorCanc {

	private static Logger log = Logger.getLogger(AbstractConversorCancelamentoBase.class);

	protected AbstractConversorCancelamentoBase(Element xconv) {
		super(xconv);
	}

	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(
			EMensagemCrua msgConvertida, EConteudoCustomizado ecustom,
			VERSAO_ME versao) throws ConversaoException {

		CancNFeDocument cancDoc;
		try {

			// Parsing is bound to the CancNFeDocument type; malformed XML raises XmlException,
			// which becomes an unexpected-conversion error carrying the uncataloged-error
			// rejection.
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(CancNFeDocument.type);
			cancDoc = CancNFeDocument.Factory.parse(
					msgConvertida.getConteudo(), xmlOpts);
			xmlOpts = null;

		} catch (XmlException e) {
			throw new UnexpectedConversaoException(
					MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e.getMessage(), e);
		}

		ECancelamento ecanc = new ECancelamento();

		TCancNFe.InfCanc inf = cancDoc.getCancNFe().getInfCanc();

		ChaveAcesso chave = new ChaveAcesso(inf.getChNFe());

		// The configuration is looked up per emitter CNPJ, read from the access key rather than
		// from any other field.
		UCpfCnpj cnpj = chave.getCnpjEmitente();
		TIPO_AMBIENTE ambConfig = ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();

		// Homologation in the configuration overrides the XML. Otherwise the XML tpAmb is used,
		// falling back to the configured value when it maps to null. Config homologation with XML
		// production gives homologation, while config production with XML homologation also gives
		// homologation.
		if (ambConfig == TIPO_AMBIENTE.HOMOLOGACAO) { 

			// Forçando homologacao, conforme parametro AMBIENTE
			log.debug("Forcando ambiente de homologacao para cancelamento, conforme parametro AMBIENTE: "+ inf.getChNFe());

			ecanc.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);

		} else {

			TIPO_AMBIENTE amb = XmlBeanUtil.getAmbiente(inf.getTpAmb());
			ecanc.setTpAmb(amb == null ? ambConfig : amb);
		}

		ecanc.setChaveAcesso(new ChaveAcesso(inf.getChNFe()));

		ecanc.setJustificativa(inf.getXJust());

		// versao is the one chosen in converter, narrowed to its value for cancellation.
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
