/*
 * Turns a consulta cadastro XML message into an EEnvelopeConsCad. converter parses the content
 * against the 2.00 ConsCad schema and copies content, direction and meta. It then picks one query
 * argument with its type and maps the UF. The remaining base-class hooks return fixed values: one
 * schema path, lote id 0, no validation of the converted XML, empty pre-converter lists and empty
 * strings for originator, custom content type and ERP version. Callers normally obtain the object
 * through getInstance.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.ARGS_CONS_CAD;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsCad;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFe;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.ConsCadDocument;
import br.inf.portalfiscal.nfe2_00.TUfCons;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Element;

/**
 * Conversor de mensagem de consulta cadastro no formato XML para o SEFAZ.
 */
public class ConversorEnvioNFeConsCadSefaz extends AbstractConversorEnvioNFe {

	private static final Logger LOG = Logger.getLogger(ConversorEnvioNFeConsCadSefaz.class);

	
	/**
	 * Expressão regular descrevendo o padrão dos nomes de arquivos que devem ser reconhecidos
	 * por esse conversor.
	 */
	public static final String REGEX_NOME_PADRAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" +
			"(resp)*[cC]ons[cC]ad-([0-9]*)\\.xml";

	
	public ConversorEnvioNFeConsCadSefaz(Element xconv) {
		super(xconv);
	}
	
	private static ConversorEnvioNFeConsCadSefaz instance;
	
	/**
	 * Builds the converter on the first call and returns the stored object after that. Once it is
	 * stored, xconv from later calls is ignored.
	 */
	public static ConversorEnvioNFeConsCadSefaz getInstance(Element xconv){
		if(instance == null){
			synchronized(ConversorEnvioNFeConsCadSefaz.class){
				instance = new ConversorEnvioNFeConsCadSefaz(xconv);
			}
		}
		return instance;
	}

	/**
	 * The same path is returned whatever the version or sincrono flag.
	 */
	@Override
	protected String getPathSchema(VERSAO_ME versao, boolean sincrono){
		// um único schema, independente da versão
		return "nfe/schemas/sefaz/motor/2.00/enviNFe_v2.00.xsd";
	}
	
	/**
	 * No lote id is read from the message; 0 is always returned.
	 */
	@Override
	protected Long getIdLote(EMensagemCrua msg){
		return 0l;
	}
	
	/**
	 * Returning false skips validation of the converted XML for every version.
	 */
	@Override
	protected boolean isFazerValidacaoXmlConvertido(VERSAO_ME versao){
		return false;
	}
	
	@Override
	public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException{
		LOG.debug("Conteúdo:\n" + msg.getConteudo());
		
		// Vamos converter usando o parser para o layout 2.00.
		ConsCadDocument consCad;
		
		try {
			XmlOptions options = new XmlOptions();
			// Forces XMLBeans to parse the content as a ConsCad document.
			options.setDocumentType(ConsCadDocument.type);
			consCad = ConsCadDocument.Factory.parse(msg.getConteudo(), options);
		} catch (XmlException e) {
			LOG.error(e.getMessage(), e);
			// Any parse or schema failure becomes a ConversaoException carrying the OOBJ schema
			// rejection message.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Aconteceu um erro ao converter XML de consulta cadastro");
		}
		
		// Vamos montar um envelope especializado nesse tipo de mensagem:
		EEnvelopeConsCad envelope = new EEnvelopeConsCad();
		
		// Setando as transferências diretas
		// Conteúdo em XML do source submetido
		envelope.setConteudo(msg.getConteudo());
		// Direção do fluxo da mensagem
		envelope.setDirecao(msg.getDirecao());
		// Meta da mensagem
		envelope.setMetaMensagem(msg.getMetaMensagem());
		
		// Obtendo e setando o tipo e o argumento
		String argumento = null;
		ARGS_CONS_CAD argsConsCad = null;
		// When several are present, CNPJ wins over CPF, and CPF wins over IE.
		boolean isCNPJ = consCad.getConsCad().getInfCons().isSetCNPJ();
		boolean isCPF = consCad.getConsCad().getInfCons().isSetCPF();
		boolean isIE = consCad.getConsCad().getInfCons().isSetIE();
		if(isCNPJ){
			argumento = consCad.getConsCad().getInfCons().getCNPJ();
			argsConsCad = ARGS_CONS_CAD.CNPJ;
		} else if (isCPF){
			argumento = consCad.getConsCad().getInfCons().getCPF();
			argsConsCad = ARGS_CONS_CAD.CPF;
		} else if(isIE){
			argumento = consCad.getConsCad().getInfCons().getIE();
			argsConsCad = ARGS_CONS_CAD.INSCRICAO;
		} else {
			// Reached only when infCons has none of CNPJ, CPF or IE. The message is then rejected
			// with the generic schema failure.
			LOG.warn("Tipo de argumento inválido - " + argsConsCad);
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchema(),
					"Tipo de argumento inválido: " + argsConsCad
			);
		}
		envelope.setArgs(argsConsCad);
		envelope.setArgumento(argumento);
		
		// Obtendo e setando a UF
		TUfCons.Enum ufEnum = consCad.getConsCad().getInfCons().getUF();
		// The enum's sigla text, for example SP, is looked up with UF.fromSigla.
		UF uf = UF.fromSigla(ufEnum.toString());
		envelope.setUF(uf);
		
		return envelope;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		// Matches names such as consCad-12.xml or respConsCad-5.xml, optionally preceded by
		// directory segments.
		return REGEX_NOME_PADRAO;
	}

	/**
	 * Consulta cadastro messages carry no originator, so an empty string is returned.
	 */
	@Override
	public String identificarOriginador(EMensagemCrua msg) {
		// sem originador
		return "";
	}

	/**
	 * No pre-conversion is done for any layout, so converter receives the content as it arrived.
	 */
	@Override
	protected List<PreConversor> getPreConversores2_00() {
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores3_00() {
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_10() {
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores4_00() {
		return Collections.emptyList();
	}

	
	@Override
	protected String getTipoConteudoCustomizado() {
		// An empty string means no custom content type.
		return "";
	}

	
	@Override
	protected String getVersaoInformadaErp(EMensagemCrua emsg) {
		// No ERP version is read from the message.
		return "";
	}
	
}
