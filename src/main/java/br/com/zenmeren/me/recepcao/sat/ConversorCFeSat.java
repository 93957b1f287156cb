/*
 * Base for converters that turn a raw incoming CFe message into a SAT envelope.
 * montarMensagemProcessavel first checks that the content is one of the accepted kinds, then hands
 * the XML to the subclass's converterParaEnvelope, and finally stamps the result with the raw
 * message's metadata and the incoming direction. Subclasses build their file-name patterns by
 * replacing SEP inside REGEX_NOME. They fill header fields through getAssinatura and
 * getCnpjSoftwareHouse, which read from CFeUtil. getVersaoCfe picks the preferred version for the
 * subclass's own operation.
 */
package br.com.zenmeren.me.recepcao.sat;

import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteCFe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.recepcao.AbstractConversorBase;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCieloCancelamentoSAT;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sat.reconhecedor.ReconhecedorEventoCancelamentoCFeTxtOobj;
import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class ConversorCFeSat extends AbstractConversorBase {
	private static final Logger LOG = Logger.getLogger(ConversorCFeSat.class);

	/**
	 * Placeholder inside REGEX_NOME; each subclass swaps it for its file prefix with
	 * String.replace.
	 */
	static final String SEP = "#";
	/**
	 * Matches an optional directory prefix (runs of letters, digits, spaces, hyphens or
	 * underscores ending in a slash or backslash), then the prefix, a hyphen, and either 1 to 19
	 * digits or 1 to 3 digits, a hyphen and 14 digits, ending in .xml. With prefix "cfe", both
	 * "in/cfe-123.xml" and "cfe-1-12345678901234.xml" match.
	 */
	static final String REGEX_NOME = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*#-([0-9]{1,19}|[0-9]{1,3}-[0-9]{14})\\.xml";

	ConversorCFeSat(Element xconv) {
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.SAT_CFE;
	}

	@Override
	protected EMensagemProcessavel montarMensagemProcessavel(EMensagemCrua msg,
	    EConteudoCustomizado ecustom, VERSAO_ME versao) throws ConversaoException {

		String xml = msg.getConteudo();
		// The content is checked before conversion, so converterParaEnvelope never receives
		// content that none of the four recognizers accepts.
		if (!isTiposAceitos(msg, xml)) {
			throw new ConversaoException(
			    MensagemBuilder.mensagemRejeicaoFalhaSchema(),
			    "Arquivo nao é um documento XML de CFe.");
		}

		EEnvelopeSat emp = converterParaEnvelope(xml);
		// The envelope is built from the XML alone, so the metadata and the direction must be
		// copied over here.
		emp.setMetaMensagem(msg.getMetaMensagem());
		emp.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);

		LOG.debug(emp.getConteudo());

		return emp;
	}

	/**
	 * Returns true as soon as any check accepts. The first two inspect the XML text, while the
	 * last two recognizers look at the whole message.
	 */
	protected boolean isTiposAceitos(EMensagemCrua msg, String xml) {
		// aceita CFe de envio
		// aceita CFe de cancelamento
		// aceita o modelo interno de cancelamento de CFe
		// aceita o POS da Cielo de cancelamento
		if (!EEnvelopeSat.isEnvio(xml) &&
		    !EEnvelopeSat.isCancelamento(xml) &&
		    !ReconhecedorEventoCancelamentoCFeTxtOobj.getInstance().reconhece(msg) &&
		    !ReconhecedorPOSCieloCancelamentoSAT.getInstance().reconhece(msg)) {
			return false;
		}
		return true;
	}

	protected abstract EEnvelopeSat converterParaEnvelope(String xml)
	    throws ConversaoException;

	/**
	 * Declared final so that every subclass signs through CFeUtil. The result may be blank, and
	 * callers only set signAC when it is not.
	 */
	final String getAssinatura(String cnpjContribuinte) {
		return CFeUtil.getAssinatura(cnpjContribuinte);
	}

	static String getCnpjSoftwareHouse() {
		return CFeUtil.getCnpjSoftwareHouse();
	}

	/**
	 * The message argument is not consulted; the version always comes from getVersaoCfe.
	 */
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		return getVersaoCfe().getVersao();
	}

	/**
	 * The lookup is keyed by getOperacao, so sending and cancelling can resolve to different
	 * preferred versions.
	 */
	VERSAO_ME getVersaoCfe() {
		return DeterminadorVersaoLoteCFe.getInstance().getVersaoPreferida(
		    getOperacao());
	}
}
