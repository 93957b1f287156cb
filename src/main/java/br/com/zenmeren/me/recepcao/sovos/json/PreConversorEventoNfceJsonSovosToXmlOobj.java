/*
 * Turns a Sovos JSON cancellation message for an NFC-e into an envEvento XML document. The
 * constructor builds one envEvento → evento → infEvento → detEvento tree and keeps a reference to
 * each node. preConverterParaString parses the JSON into a cancellation DTO and builds an access
 * key from it. It then fills the envelope, infEvento and detEvento in that order and serializes
 * the whole tree. The choice between the main key and the substitution key decides both the key
 * and the event type, so those two always agree.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.sovos.PreConversorEventoNfceTxtSovosToXmlOobj;
import br.com.zenmeren.me.recepcao.sovos.json.dto.cancelamento.JsonSovosCancelamentoDTO;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.EnvEventoDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCOrgaoIBGE;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.util.UCpfCnpj;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PreConversorEventoNfceJsonSovosToXmlOobj extends AbstractPreConversorEventoNFeBase {

	private static final Logger LOGGER = Logger.getLogger(PreConversorEventoNfceTxtSovosToXmlOobj.class);

	private final EnvEventoDocument envEventoDocument;
	private final TEnvEvento envEvento;
	private final TEvento.InfEvento infEvento;
	private final DetEvento detEvento;
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Builds the event skeleton once; the three converter methods only set values on these stored
	 * nodes, so each instance holds a single output document.
	 */
	PreConversorEventoNfceJsonSovosToXmlOobj() {
		this.envEventoDocument = EnvEventoDocument.Factory.newInstance();
		this.envEvento = envEventoDocument.addNewEnvEvento();
		this.infEvento = envEventoDocument.getEnvEvento().addNewEvento().addNewInfEvento();
		this.detEvento = infEvento.addNewDetEvento();
	}

	@Override
    protected boolean suportaValidacao() {
        return false;
    }

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOGGER.info("Início conversão Layout Evento Json Sovos para XML Oobj:\n" + emsg.getConteudo());

		try {
			// O mapper utiliza essa string nos proximos parses
			final String cancelamentoString = mapper.readTree(emsg.getConteudo()).toString();
			final JsonSovosCancelamentoDTO conteudoCanc = mapper.readValue(cancelamentoString, JsonSovosCancelamentoDTO.class);
			// The main access key takes precedence, and the substitution key is used only when it
			// is absent; getTipoEvento applies the same precedence when picking the event type.
			final ChaveAcesso chaveAcesso = new ChaveAcesso(conteudoCanc.getChaveAcesso() != null ? conteudoCanc.getChaveAcesso() : conteudoCanc.getChaveAcessoSubst());

			// A key that yields no unmasked value is rejected as a schema failure before any XML
			// node is filled.
			if (chaveAcesso.getNoMask() == null)
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());

			converterEnvEvento(emsg, chaveAcesso);
			converterInfEvento(conteudoCanc, chaveAcesso);
			converterDetEvento(conteudoCanc);

		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		}

		return XmlBeanUtil.xmlText(envEventoDocument);
	}

	private void converterEnvEvento(final EMensagemCrua emsg, final ChaveAcesso chaveAcesso) {
		envEvento.setVersao(getVersaoME().getVersao());
		try {
			// The lot id comes from the raw message; if it is invalid, "1" is used so the envelope
			// still carries an idLote.
			envEvento.setIdLote(ConversorUtil.getInstance().getIdLote(emsg).toString());
		} catch (IDLoteInvalidoException e) {
			envEvento.setIdLote("1");
		}

		// The environment is chosen from the emitter CNPJ embedded in the access key, not from any
		// field of the JSON.
		final TIPO_AMBIENTE ambiente = getAmbiente(chaveAcesso.getCnpjEmitente());
		envEvento.setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
	}

	@Override
	protected TIPO_AMBIENTE getAmbiente(final UCpfCnpj cnpjEmitente) {
		return super.getAmbiente(cnpjEmitente);
	}

	private void converterInfEvento(final JsonSovosCancelamentoDTO conteudoCanc, final ChaveAcesso chaveAcesso) throws ConversaoException {
		// cOrgao is the IBGE code of the emitter's state, also read from the access key.
		infEvento.setCOrgao(TCOrgaoIBGE.Enum.forString(chaveAcesso.getUfEmitente().getCodIbgeString()));

		// The author document is tried first as a CNPJ and then as a CPF; a value that is valid as
		// neither stops the conversion.
		final String autor = chaveAcesso.getCnpjEmitente().getNoMask();
		if (UCpfCnpj.isValidCNPJ(autor)) {
			infEvento.setCNPJ(autor);
		} else if (UCpfCnpj.isValidCpf(autor)) {
			infEvento.setCPF(autor);
		} else {
			throw new ConversaoException(MensagemBuilder.mensagem(MensagemBuilder.CNPJ_CPF_INVALIDO_OOBJ), "CNPJ/CPF autor do evento inválido");
		}

		infEvento.setChNFe(chaveAcesso.toString());
		infEvento.setTpEvento(TTpEvento.Enum.forString(getTipoEvento(conteudoCanc).getCodigo().toString()));
	}

	/**
	 * Called by both converterInfEvento and converterDetEvento; the DTO does not change between
	 * the calls, so tpEvento and descEvento come from the same event type.
	 */
	private TIPO_EVENTO_DFE getTipoEvento(final JsonSovosCancelamentoDTO conteudoCanc) throws ConversaoException {
		if (conteudoCanc.getChaveAcesso() != null) {
			return TIPO_EVENTO_DFE.CANCELAMENTO;
		} else if (conteudoCanc.getChaveAcessoSubst() != null) {
			return TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO;
		} else {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(MODELO_ME.NFCE));
		}
	}

	private void converterDetEvento(final JsonSovosCancelamentoDTO conteudoCanc) throws ConversaoException {
		// The description text of the chosen event type is converted to the schema's enumerated
		// descEvento.
		detEvento.setDescEvento(DetEvento.DescEvento.Enum.forString(getTipoEvento(conteudoCanc).getDescricao()));
		detEvento.setXJust(conteudoCanc.getJustificativa());
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_EVENTO_JSON_SOVOS;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		// This version also becomes the versao attribute of envEvento in converterEnvEvento.
		return VERSAO_ME.NFE_EVENTO_1_00;
	}
}
