/*
 * Converts a raw NFC-e kill message, whose file is named like lotenfce-<digits>-kill.xml, into an
 * EEnvelopeKillDFe. getInstance keeps one shared instance, and its recognizer comes from the first
 * configuration element passed in, or from the default file-name pattern when that element is
 * null. converter either parses the XML content into a new EKillDFe through popularKillDfe or,
 * when the content is blank, reuses the kill object the message already carries. It then sets the
 * kill id from the first digit run of the file name and records the directory prefix. Any failure
 * other than ConversaoException is logged and rewrapped as a generic ConversaoException.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.ConversorKillDFe;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Conversor de mensagem kill NFCe no formato XML proprietario
 */
public class ConversorKillNfceXmlOobj implements ConversorKillDFe {

	private static final Logger			LOG						= Logger.getLogger(ConversorKillNfceXmlOobj.class);

	private static final String			CNPJ_TAG				= "CNPJ";
	private static final String			TP_AMB_TAG				= "tpAmb";
	private static final String			ANO_TAG					= "ano";
	private static final String			SERIE_TAG				= "serie";
	private static final String			NUMERO_TAG				= "numero";
	private static final String			CHAVE_ACESSO_REFERENCIA_TAG	= "chNFeRef";

	private static final String			KILL_ID					= "[0-9]{1,15}";
	// primeira sequencia de digitos do nome do arquivo
	private static final Pattern			KILL_ID_PATTERN			= java.util.regex.Pattern.compile(".*?(" + KILL_ID + ").*");

	// ########## SUB PADROES KILL ##########
	private static final String			SUB_PADRAO_MSG_KILL_ID	= "lotenfce-" //
		+ KILL_ID //
		+ "-kill" // 
		+ "\\.xml";

	// ########## PADRAO REGEX KILL ##########
	private static final String			PADRAO_MSG_KILL		= "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" //
		+ "lotenfce-"  //
		+ KILL_ID  //
		+ "-kill"  //
		+ "\\.xml";

	/**
	 * Set once by getInstance under the class lock. Later calls return this object and ignore
	 * their xConv argument.
	 */
	private static ConversorKillNfceXmlOobj	instance				= null;

	private final ReconhecedorPadraoEntrada	reconhecedor;

	private ConversorKillNfceXmlOobj(Element xConv) {
		if (xConv != null) {
			this.reconhecedor = new ReconhecedorPadraoEntrada(this, xConv);
		} else {
			this.reconhecedor = new ReconhecedorPadraoEntrada(getPadraoEntradaDefault());
		}
	}

	public synchronized static ConversorKillNfceXmlOobj getInstance(Element xConv) {
		if (instance == null) {
			instance = new ConversorKillNfceXmlOobj(xConv);
		}

		return instance;
	}

	@Override
	public ReconhecedorPadraoEntrada getReconhecedor() {
		return reconhecedor;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_KILL;
	}

	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// The originator is the text of the first CNPJ element in the raw content.
		return XmlUtil.getConteudoPrimeiraTag(msg.getConteudo(), CNPJ_TAG);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedor.reconhece(msg);
	}

	@Override
	public EMensagemProcessavel converter(EMensagemCrua msgCrua) throws ConversaoException {
		EEnvelopeKillDFe envelopeKill = new EEnvelopeKillDFe();

		try {
			EKillDFe killDFe;
			if (StringUtils.isNotBlank(msgCrua.getConteudo())) {
				killDFe = new EKillDFe();
				killDFe.setModelo(getModelo());
				popularKillDfe(killDFe, msgCrua.getConteudo());

				// so gravar se tiver xml
				envelopeKill.setConteudo(msgCrua.getConteudo().trim());
			} else {
				// A blank message must already be an EEnvelopeKillDFe. Any other type fails this
				// cast, and the catch below turns that into the generic ConversaoException.
				killDFe = ((EEnvelopeKillDFe) msgCrua).getKillDFe();
			}

			envelopeKill.setKillDFe(killDFe);
			envelopeKill.setMetaMensagem(msgCrua.getMetaMensagem());

			String filename = msgCrua.getMetaMensagem().getNome();
			String nome = FilenameUtils.getName(filename);
			// This strips the file name from the full path, leaving the directory prefix, so
			// "in/lotenfce-1-kill.xml" gives "in/".
			String diretorios = filename.replace(nome, "");
			killDFe.setId(extractKillId(nome));
			envelopeKill.setDiretorios(diretorios);
			return envelopeKill;

		} catch (ConversaoException e) {
			// Rethrown as is so that specific rejections from popularKillDfe keep their message
			// instead of the generic one.
			throw e;
		} catch (Exception e) {
			LOG.error("Falha gravissima ao tentar converter o conteudo do arquivo kill: ", e);
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
		}
	}

	/**
	 * Extrai o ID do Kill a partir do nome.
	 * 
	 * @param name nome do arquivo
	 * @return ID do kill. Se nao encontrar padrao, entao retorna 0
	 */
	private Long extractKillId(String name) {
		Matcher matcher = KILL_ID_PATTERN.matcher(name);
		if (matcher.find()) {
			return Long.parseLong(matcher.group(1));
		}
		// Reached only when the name has no digit at all.
		return 0L;
	}

	private void popularKillDfe(EKillDFe killDFe, String xml) throws ConversaoException {
		String cnpj = XmlUtil.getConteudoPrimeiraTag(xml, CNPJ_TAG);
		String tpAmb = XmlUtil.getConteudoPrimeiraTag(xml, TP_AMB_TAG);
		String ano = XmlUtil.getConteudoPrimeiraTag(xml, ANO_TAG);
		String serie = XmlUtil.getConteudoPrimeiraTag(xml, SERIE_TAG);
		String numero = XmlUtil.getConteudoPrimeiraTag(xml, NUMERO_TAG);
		String chaveAcessoReferencia = XmlUtil.getConteudoPrimeiraTag(xml, CHAVE_ACESSO_REFERENCIA_TAG);

		// CNPJ, tpAmb, ano, serie and numero are required, while chNFeRef is optional. A value
		// that is present but not numeric passes this check and later fails in valueOf, which
		// converter wraps as the generic rejection.
		if (StringUtils.isAnyEmpty(cnpj, tpAmb, ano, serie, numero)) {
			LOG.debug(String.format("XML inválido: %s", xml));
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), "Conteudo de XML é inválido.");
		}

		// The reference key is checked only when it is present.
		if (StringUtils.isNotBlank(chaveAcessoReferencia) && !ChaveAcesso.isValidChaveAcesso(chaveAcessoReferencia)) {
			String msg = String.format("Chave Acesso Referência inválida: %s", chaveAcessoReferencia);
			LOG.debug(msg);
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), msg);
		}

		killDFe.setCnpjEmit(new UCpfCnpj(cnpj));
		killDFe.setTipoAmbiente(TIPO_AMBIENTE.fromValue(tpAmb));
		// Short.valueOf rejects anything outside -32768..32767, throwing NumberFormatException,
		// which converter turns into ConversaoException.
		killDFe.setAno(Short.valueOf(ano));
		killDFe.setSerie(Integer.valueOf(serie));
		killDFe.setNumero(Integer.valueOf(numero));
		killDFe.setChaveAcessoReferenciada(chaveAcessoReferencia);
	}
}
