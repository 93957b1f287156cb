/*
 * Turns one tab-separated NFC-e event line into an envEvento XML document for a cancellation.
 * preConverterParaString splits the content and checks the access key in field 4. It takes the
 * environment from the author's CPF/CNPJ in field 2, and treats a filled field 5 as a cancellation
 * by substitution. It then fills the envelope, the event info and the event detail, in that order,
 * and serializes the result. The instance fields hold one document tree that these steps fill in
 * place, so each conversion writes into the same nodes.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Conversor do evento de cancelamento de NFC-e do arquivo em formato TXT da SOVOS para o XML Oobj (padrão SEFAZ).
 */
public class PreConversorEventoNfceTxtSovosToXmlOobj extends AbstractPreConversorEventoNFeBase {

	private static final Logger LOGGER = Logger.getLogger(PreConversorEventoNfceTxtSovosToXmlOobj.class);

	private final EnvEventoDocument envEventoDocument = EnvEventoDocument.Factory.newInstance();

	private final TEnvEvento envEvento = envEventoDocument.addNewEnvEvento();

	/**
	 * Reads the envelope created by the field above, so this initializer depends on the field
	 * declaration order; it adds one evento and its infEvento.
	 */
	private final TEvento.InfEvento infEvento = envEventoDocument.getEnvEvento().addNewEvento().addNewInfEvento();

	private final DetEvento detEvento = infEvento.addNewDetEvento();

	/**
	 * Package-private, so only classes in this package can create the converter.
	 */
	PreConversorEventoNfceTxtSovosToXmlOobj() {
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_EVENTO_TXT_SOVOS;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_EVENTO_1_00;
	}

	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOGGER.info("Início conversão Layout Evento TXT Sovos para XML Oobj:\n" + emsg.getConteudo());

		// Field indexes used below: 2 is the author CPF/CNPJ, 4 the access key and 5 the replacing
		// key; a line with fewer than six fields fails at the array access.
		String[] campos = SovosUtil.splitEventoTxtSovos(emsg.getConteudo());

		// validar a chave de acesso (uf, ano, cnpj, etc.)
		IChaveAcesso chaveAcesso = IChaveAcessoFactory.createChaveAcessoValida(campos[4]);
		// A null result means the key failed validation, and the exception then carries no
		// message.
		if (chaveAcesso == null) {
			throw new ConversaoException(null);
		}

		String autor = campos[2];
		UCpfCnpj cpfCnpj = new UCpfCnpj(autor);
		TIPO_AMBIENTE ambiente = getAmbiente(cpfCnpj);
		// A blank field 5 gives a plain cancellation; any other value gives cancellation by
		// substitution, and that value later becomes chNFeRef.
		TIPO_EVENTO_DFE tipoEvento = StringUtils.isBlank(campos[5]) ? TIPO_EVENTO_DFE.CANCELAMENTO : TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO;

		// The envelope is filled before the author check in converterInfEvento, so an invalid
		// author aborts after the envelope has already been written.
		converterEnvEvento(emsg, ambiente);

		converterInfEvento(autor, chaveAcesso, tipoEvento);

		converterDetEvento(campos, cpfCnpj, tipoEvento);

		return XmlBeanUtil.xmlText(envEventoDocument);
	}

	private void converterDetEvento(String[] campos, UCpfCnpj cpfCnpj, TIPO_EVENTO_DFE tipoEvento) {
		// The justification always comes from the configured default cancellation reason for the
		// author, never from the input line.
		KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance(cpfCnpj, true);
		detEvento.setXJust(config.getString(MTPConfig.MTP_KEYS.MOTIVO_CANCELAMENTO_DEFAULT));
		if (tipoEvento == TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO) {
			detEvento.setChNFeRef(campos[5]);
		}
	}

	private void converterInfEvento(String autor, IChaveAcesso chaveAcesso, TIPO_EVENTO_DFE tipoEvento) throws ConversaoException {
		// The receiving body code is the IBGE code of the issuer state read from the access key.
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));
		infEvento.setChNFe(chaveAcesso.getNoMask());
		infEvento.setTpEvento(TTpEvento.Enum.forString(tipoEvento.getCodigo().toString()));

		// The CNPJ check runs first, and an author that passes neither check aborts the conversion
		// with a rejection message.
		if (UCpfCnpj.isValidCNPJ(autor)) {
			infEvento.setCNPJ(autor);
		} else if (UCpfCnpj.isValidCpf(autor)) {
			infEvento.setCPF(autor);
		} else {
			throw new ConversaoException(MensagemBuilder.mensagem(MensagemBuilder.CNPJ_CPF_INVALIDO_OOBJ), "CNPJ/CPF autor do evento inválido");
		}
	}

	private void converterEnvEvento(EMensagemCrua emsg, TIPO_AMBIENTE ambiente) {
		envEvento.setVersao(getVersaoME().getVersao());
		envEvento.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		try {
			// If the batch id cannot be derived from the message, the batch id falls back to "1"
			// instead of failing.
			envEvento.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
		} catch (IDLoteInvalidoException e) {
			envEvento.setIdLote("1");
		}
	}
}
