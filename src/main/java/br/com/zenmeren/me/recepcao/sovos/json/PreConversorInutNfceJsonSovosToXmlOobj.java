/*
 * Turns a Sovos JSON inutilização message for NFC-e (voiding a range of numbers) into an inutNFe
 * XML document. preConverterParaString parses the content three times: the "issuer" subtree into
 * an emitter DTO and an address DTO, and the whole message into a DTO holding the range.
 * converterInut then copies these values into the infInut node that the constructor created, and
 * the document is serialized. Each instance holds one document.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosEmitenteDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosEnderecoEmitenteDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.inutilizacao.JsonSovosInutilizacaoDTO;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class PreConversorInutNfceJsonSovosToXmlOobj extends AbstractPreConversorInutilizacaoBase {

	InutNFeDocument inutNfe;
	TInutNFe.InfInut infInut;
	ObjectMapper mapper = new ObjectMapper();

	public PreConversorInutNfceJsonSovosToXmlOobj() {
		inutNfe = InutNFeDocument.Factory.newInstance();
		infInut = inutNfe.addNewInutNFe().addNewInfInut();
	}

	@Override
	protected boolean suportaValidacao() {
		return false;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		try {
			// The issuer object is written back to text so the same JSON can be mapped onto two
			// DTOs: one for the document number and one for the address.
			final String issuer = mapper.readTree(emsg.getConteudo()).at("/issuer").toString();
			final JsonSovosEmitenteDTO emitente = mapper.readValue(issuer, JsonSovosEmitenteDTO.class);
			final JsonSovosEnderecoEmitenteDTO emitenteEndereco = mapper.readValue(issuer, JsonSovosEnderecoEmitenteDTO.class);
			final JsonSovosInutilizacaoDTO dadosInut = mapper.readValue(emsg.getConteudo(), JsonSovosInutilizacaoDTO.class);

			converterInut(emitente, emitenteEndereco, dadosInut);

		} catch (IOException e) {
			// Any parse or mapping failure, whether in the issuer subtree or the full message, is
			// reported as a schema rejection.
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
		}

		return XmlBeanUtil.xmlText(inutNfe);
	}

	private void converterInut(final JsonSovosEmitenteDTO emitente, final JsonSovosEnderecoEmitenteDTO emitenteEndereco, final JsonSovosInutilizacaoDTO dadosInut) {
		final UCpfCnpj cnpjEmit = new UCpfCnpj(emitente.getDocumento());

		// The environment depends on the emitter CNPJ; the same UCpfCnpj is later stored unmasked
		// in the CNPJ field.
		infInut.setTpAmb(TAmb.Enum.forString(getAmbiente(cnpjEmit).getValueString()));
		// The state comes as an abbreviation and is turned into its IBGE numeric code for cUF.
		final UF uf = UF.fromSigla(emitenteEndereco.getUf());
		infInut.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
		infInut.setAno(dadosInut.getAno());
		infInut.setCNPJ(cnpjEmit.getNoMask());
		infInut.setSerie(dadosInut.getSerie());
		// Series, start number and end number are copied unchanged; no check is made here that the
		// start is not greater than the end.
		infInut.setNNFIni(dadosInut.getNumeroInicial());
		infInut.setNNFFin(dadosInut.getNumeroFinal());
		infInut.setXJust(dadosInut.getJustificativa());
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFCE_INUT_JSON_SOVOS;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_4_00;
	}
}
