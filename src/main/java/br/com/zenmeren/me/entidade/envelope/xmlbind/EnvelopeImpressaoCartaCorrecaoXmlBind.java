/*
 * Builds the XML print envelope for an NF-e correction letter and reads it back.
 * bindSemCompactacao fills an EEnvelopeImpressaoCartaCorrecao with issuer, recipient and invoice
 * data from the processed NF-e XML and event data from the EventoNFe, then marshals it with JAXB
 * as indented XML. bind zips that string. unbind expects the XML already decompressed and
 * unmarshals it into the same type, creating a new JAXBContext on each call.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoCartaCorrecao;
import br.com.zenmeren.model.entidades.nfe.EventoNFe;
import br.com.zenmeren.model.xml.wrapper.XmlWrapperFactory;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlDetEventoNFeCCe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcEventoNFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcNFe;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.Numero;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvelopeImpressaoCartaCorrecaoXmlBind {

	private static final Logger LOG = LoggerFactory.getLogger(EnvelopeImpressaoCartaCorrecaoXmlBind.class);

	private EnvelopeImpressaoCartaCorrecaoXmlBind() {
	}

	public static String bindSemCompactacao(IXmlProcNFe xmlProcNfe, EventoNFe eventoNfe, String impressora)
			throws JAXBException {

		EEnvelopeImpressaoCartaCorrecao env = new EEnvelopeImpressaoCartaCorrecao();
		// The copy count is fixed at 1, and the printer name is stored as given.
		env.setCopias(1);
		env.setImpressora(impressora);

		// The four fill steps set separate fields, so their order does not change the result.
		bindDadosEmitente(env, xmlProcNfe);
		bindDadosDestinatario(env, xmlProcNfe);
		bindDadosNfe(env, eventoNfe, xmlProcNfe);
		bindDadosCce(env, eventoNfe);

		StringWriter sw2 = new StringWriter();
		JAXBContext jaxbContext2 = JAXBContext.newInstance(EEnvelopeImpressaoCartaCorrecao.class);
		Marshaller jaxbMarshaller = jaxbContext2.createMarshaller();
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbMarshaller.marshal(env, sw2);
		return sw2.toString();
	}

	public static byte[] bind(IXmlProcNFe xmlProcNfe, EventoNFe eventoNfe, String impressora) throws JAXBException {
		String bindSemCompactacao = bindSemCompactacao(xmlProcNfe, eventoNfe, impressora);
		return ArquivoCompress.zip(bindSemCompactacao);
	}

	/**
	 * Takes plain XML, not the zipped bytes returned by bind, so callers must decompress first.
	 */
	public static EEnvelopeImpressaoCartaCorrecao unbind(String conteudoDescompactado) throws JAXBException {
		JAXBContext jaxbContext = JAXBContext.newInstance(EEnvelopeImpressaoCartaCorrecao.class);
		Unmarshaller jaxbUnMarshaller = jaxbContext.createUnmarshaller();
		StringReader reader = new StringReader(conteudoDescompactado);
		return (EEnvelopeImpressaoCartaCorrecao) jaxbUnMarshaller.unmarshal(reader);
	}

	private static void bindDadosCce(EEnvelopeImpressaoCartaCorrecao env, EventoNFe eventoNfe) {
		// The status is always the literal Homologado; it is not read from the event.
		env.setStatusEvento("Homologado");
		env.setSequenciaEvento(eventoNfe.getSequencial());
		// Gets the correction text by parsing the stored event document again. The result is empty
		// when that document is blank, is not an NF-e correction letter, or fails to parse.
		env.setJustificativaEvento(getCorrecaoCCe(eventoNfe.getDocumento().getDados()));
		env.setDescricaoEvento(eventoNfe.getDescricaoEvento());
		env.setDataRegistroEvento(eventoNfe.getDataRegistroEvento().getTime());
		// The protocol must be a decimal numeric string; otherwise Long.valueOf throws
		// NumberFormatException.
		env.setNumeroProtocoloEvento(Long.valueOf(eventoNfe.getProtocoloRegistro()));
	}

	private static void bindDadosNfe(EEnvelopeImpressaoCartaCorrecao env, EventoNFe eventoNfe,
			IXmlProcNFe xmlProcNfe) {
		IXmlNFe xmlNfe = xmlProcNfe.getXmlDFe();
		env.setTipoAmbiente(xmlNfe.getTipoAmbiente());
		env.setTipoEmissaoNfCodigo(xmlNfe.getTipoEmissaoType().getValue());
		// The model code is always the NF-e code, whatever model xmlNfe carries.
		env.setModelo(MODELO_ME.NFE.getCodigoModelo());
		env.setSerie(xmlNfe.getSerie());
		env.setChaveAcesso(eventoNfe.getChaveAcesso());
		// Math.toIntExact throws ArithmeticException if the invoice number does not fit in an int.
		env.setNumeroNfe(Math.toIntExact(xmlNfe.getNumero()));
		// Month and two-digit year come from the access key. For example, 03 and 24 become 03/24.
		env.setMesEmissao(new StringBuilder().append(eventoNfe.getChaveAcessoType().getMes()).append("/")
				.append(eventoNfe.getChaveAcessoType().getAno2digitos()).toString());
	}

	private static void bindDadosDestinatario(EEnvelopeImpressaoCartaCorrecao env, IXmlProcNFe xmlProcNfe) {
		IXmlNFe xmlNfe = xmlProcNfe.getXmlDFe();
		// The recipient address is street, comma, number, while the issuer address below also
		// appends the neighbourhood. A null part is appended as the text null.
		env.setEnderecoDestinatario(new StringBuilder().append(xmlNfe.getLogradouroDestinatario()).append(", ")
				.append(xmlNfe.getNumeroDestinatario()).toString());
		// The recipient document is stored without a mask, while the issuer's CNPJ uses the masked
		// form.
		env.setCnpjDestinatario(xmlNfe.getDocumentoDestinatarioType().getNoMask());
		env.setRazaoSocialDestinatario(xmlNfe.getRazaoSocialDestinatario());
		env.setMunicipioDestinatario(xmlNfe.getNomeMunicipioDestinatario());
		env.setBairroDestinatario(xmlNfe.getBairroDestinatario());
		env.setUfDestinatario(xmlNfe.getUfDestinatarioType().getSigla());
		env.setFoneDestinatario(xmlNfe.getTelefoneDestinatario());
		env.setInscricaoEstadualDestinatario(xmlNfe.getInscricaoEstadualDestinatario());
		String cepDestinatario = xmlNfe.getCepDestinatario();

		// The CEP is formatted only when it has non-whitespace text; otherwise the field is left
		// unset.
		if (StringUtils.isNotBlank(cepDestinatario)) {
			env.setCepDestinatario(Numero.formatarCEP(cepDestinatario));
		}
	}

	private static void bindDadosEmitente(EEnvelopeImpressaoCartaCorrecao env, IXmlProcNFe xmlProcNfe) {

		IXmlDFe xmlDfe = xmlProcNfe.getXmlDFe();
		env.setCnpjEmitente(xmlDfe.getDocumentoEmitenteType().getWithMask());
		env.setRazaoSocialEmitente(xmlDfe.getRazaoSocialEmitente());
		env.setEnderecoEmitente(new StringBuilder().append(xmlDfe.getLogradouroEmitente()).append(", ")
				.append(xmlDfe.getNumeroEmitente()).append(" - ").append(xmlDfe.getBairroEmitente()).toString());
		env.setMunicipioEmitente(xmlDfe.getNomeMunicipioEmitente());
		// The issuer's state uses getDescricao, while the recipient's state uses getSigla.
		env.setUfEmitente(xmlDfe.getUfEmitenteType().getDescricao());

		String cepEmitente = xmlDfe.getCepEmitente();
		if (StringUtils.isNotBlank(cepEmitente)) {
			env.setCepEmitente(Numero.formatarCEP(cepEmitente));
		}

		env.setFoneEmitente(xmlDfe.getTelefoneEmitente());
		env.setInscricaoEstadualEmissor(xmlDfe.getInscricaoEstadualEmitente());
	}

	/**
	 * Returns the correction text from a processed-event XML. It returns an empty string when the
	 * document is blank, when its detEvento is not an IXmlDetEventoNFeCCe, or when parsing throws
	 * XmlWrapperException, which is logged. The cast assumes an NF-e event document.
	 */
	protected static String getCorrecaoCCe(String documento) {
		try {
			if (!StringUtils.isNotBlank(documento)) {
				return "";
			}
			IXmlProcEventoNFe proc = (IXmlProcEventoNFe) XmlWrapperFactory.getInstance().getXmlProcEventoDFe(documento);
			IXmlDetEventoNFe detEvento = proc.getXmlEvento().getDetEvento();
			if (!(detEvento instanceof IXmlDetEventoNFeCCe)) {
				return "";
			}

			return ((IXmlDetEventoNFeCCe) detEvento).getJustificativa();
		} catch (XmlWrapperException e) {
			LOG.error("Falha ao fazer parse do XML: ", e);
			return "";
		}
	}
}
