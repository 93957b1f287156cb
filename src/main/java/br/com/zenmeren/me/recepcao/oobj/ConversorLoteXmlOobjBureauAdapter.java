package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorEnvio;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

import org.apache.log4j.Logger;

public class ConversorLoteXmlOobjBureauAdapter extends ConversorLoteXmlOobjAdapterAntigo implements ConversorEnvio {

	private static Logger log = Logger.getLogger(ConversorLoteXmlOobjBureauAdapter.class);

	private static final MTPConfig mtpconfig = MTPConfig.getInstancePadrao();

	protected void aprumarChavesAcesso(EnviNFeDocument envi) {
		// no bureau as chaves de acesso nao sao ajustadas
	}

	@Override
	protected String gerarCodigoNumerico(TNFe.InfNFe infNFe) {
		// The numeric code is a hash of the partial access key, so the same note data always
		// yields the same code.
		ChaveAcesso chaveParcial = new ChaveAcesso(XmlBeanUtil.montarChaveAcessoParcial(infNFe)).getParcial();
		return XmlBeanUtil.gerarCodigoNumericoHash(chaveParcial, false);
	}

	@Override
	protected void tratarMarcacoes(ENFe enfe, TNFe.InfNFe.Ide ide) {
		// no bureau as marcacoes nao sao tratadas
	}

	/** 
	 * Sobreescreve o comportamento para obter o ambiente definido no periferico
	 */
	@Override
	protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
		// The environment comes from the peripheral configuration, not from the message, and it is
		// dereferenced below, so a null result fails here.
		TIPO_AMBIENTE amb = MTPConfig.getAmbiente(cnpj);
		log.debug(String.format("Ambiente '%s' especificado no periferico para CNPJ %s", amb.getTexto(), cnpj != null? cnpj.getNoMask():null));
		return amb;
	}
	
	/** Sobreescreve o comportamento para obter o tipo de emissao definido no periferico
	 */	
	@Override
	protected TIPO_EMISSAO getContingenciaAtivada() {
		// The emission type comes from the shared default configuration and does not depend on the
		// CNPJ.
		return mtpconfig.getTipoEmissao();
	}

	/** Retorna true se o padrão da mensagem corresponder ao deste conversor E TAMBEM
	 * se nao conter parte da extensao -ctrl, caso contrario eh um controle de numeracao e eh responsabilidade da classe de controle
	 */
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// The name is lower-cased first, so "LOTE-1.XML" matches. "lote-ctrl-1.xml" never matches,
		// because only digits may follow "lote-".
		return msg.getMetaMensagem().getNome().toLowerCase().matches(getPadraoEntrada());
	}
	
	public static String getPadraoEntrada(){
		// Folders may contain lowercase letters only; any digit, space or dash in a folder name
		// stops the match.
		return "([a-z]*[\\\\\\/])*lote-[0-9]{1,15}\\.xml";
	}
	
	public static final String PADRAO_MSG_LOTE_OOBJ = "([a-z]*[\\\\\\/])*lote-[0-9]{1,15}\\.xml";

	/** Indica se o xml oobj deve ser pre-tratado, conforme a configuracao do periferico */
	@Override
	protected boolean isPreTratarXmlOobj(){
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.CONV_OOBJ_PRE_TRATAR);
	}

	@Override
	protected boolean isRemoverAcentuacao() {
		// sera sim removida a acentuacao caso esteja true neste properties no bureau
		return mtpconfig.getBoolean(MTPConfig.MTP_KEYS.INTEGRACAO_REMOVER_ACENTUACAO);
	}	
}
