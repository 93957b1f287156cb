/*
 * Converts a NF-e event envelope in the Oobj XML layout into the SEFAZ envEvento lot XML.
 * preTratar trims the raw XML, validarMensagemCrua checks it against the Oobj envEvento schema,
 * and preConverterParaString parses it with XmlBeans and builds a one-event SEFAZ document field
 * by field before serializing it. Private helpers resolve the event type, the emitter CPF/CNPJ and
 * the author organ, and check justification and correction text, throwing ConversaoException with
 * a rejection message when a rule fails. When the parsed Oobj bean has no detEvento,
 * preencherDetEvento re-reads the raw text with dom4j instead.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.DetEvento;
import br.com.zenmeren.nfe.TEnvEvento;
import br.com.zenmeren.nfe.TEvento;
import br.com.zenmeren.nfe.TTpEvento;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.Version;
import br.com.zenmeren.util.xml.JAXPValidate;
import br.inf.portalfiscal.nfe2_00.eventos.EnvEventoDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TAmb;
import br.inf.portalfiscal.nfe2_00.eventos.TCOrgaoIBGE;
import br.inf.portalfiscal.nfe2_00.eventos.TCodUfIBGE;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.utils.core.exceptions.PersistenciaException;
import org.xml.sax.SAXException;

public class PreConversorEventoNFeXmlOobjToXmlSefaz extends AbstractPreConversorEventoNFeBase {

	private static final Logger LOG = Logger.getLogger(PreConversorEventoNFeXmlOobjToXmlSefaz.class);

	/**
	 * Construtor default.
	 */
	public PreConversorEventoNFeXmlOobjToXmlSefaz() {
		super();
	}

	/**
	 * Same as the default constructor, then passes the flag to setFazerValidacaoAntes of the base
	 * class.
	 */
	public PreConversorEventoNFeXmlOobjToXmlSefaz(boolean fazerValidacao) {
		this();
		this.setFazerValidacaoAntes(fazerValidacao);
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_XML_OOBJ;
	}

	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_EVENTO_LOTE_SEFAZ;
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		// The version here is only a fallback, used when the Oobj envelope carries no versao
		// attribute.
		return VERSAO_ME.NFE_EVENTO_1_00;
	}
	
	@Override
	protected boolean suportaValidacao() {
		// Declares that this converter supports validation; the check itself is done by
		// validarMensagemCrua against the Oobj schema.
		return true;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		String conteudo = emsg.getConteudo();
		EnvEventoDocument envEventoSefaz = null;

		// Any XmlException raised in this block, while parsing or building, is turned into a
		// ConversaoException in the catch at the end.
		try {
			// Parseando o conteúdo para o bean do arquivo da ME
			// EnvEvento_OOBJ
			br.com.zenmeren.nfe.EnvEventoDocument envEventoOobj = br.com.zenmeren.nfe.EnvEventoDocument.Factory.parse(
					conteudo, new XmlOptions().setDocumentType(br.com.zenmeren.nfe.EnvEventoDocument.type));
			TEnvEvento tEnvEventoOobj = envEventoOobj.getEnvEvento();
			TEvento.InfEvento infEventoOobj = tEnvEventoOobj.getEvento().getInfEvento();
			// detEventoOobj may be null; that case is handled further down by falling back to
			// dom4j parsing.
			DetEvento detEventoOobj = infEventoOobj.getDetEvento();

			// Comeco o processo de converssao efetiva
			envEventoSefaz = EnvEventoDocument.Factory.newInstance(new XmlOptions()
					.setDocumentType(EnvEventoDocument.type));
			
			br.inf.portalfiscal.nfe2_00.eventos.TEnvEvento tEnvEventoSefaz = envEventoSefaz.addNewEnvEvento();
				// One version string is reused for the lot, the event's versao and verEvento, so
				// all three always match.
				String versao;
				if (tEnvEventoOobj.getVersao() != null) {
					versao = tEnvEventoOobj.getVersao();
				} else {
					versao = getVersaoME().getVersao();
				}
				tEnvEventoSefaz.setVersao(versao);
				tEnvEventoSefaz.setIdLote(tEnvEventoOobj.getIdLote());

				br.inf.portalfiscal.nfe2_00.eventos.TEvento tEventoSefaz = br.inf.portalfiscal.nfe2_00.eventos.TEvento.Factory
						.newInstance(new XmlOptions()
						.setDocumentType(br.inf.portalfiscal.nfe2_00.eventos.TEvento.type));
				tEventoSefaz.setVersao(versao);

					br.inf.portalfiscal.nfe2_00.eventos.TEvento.InfEvento infEventoSefaz = tEventoSefaz.addNewInfEvento();
					// cOrgao is mapped between the two schemas' enums through its string form, so
					// the value must exist in both.
					infEventoSefaz.setCOrgao(TCOrgaoIBGE.Enum.forString(infEventoOobj.getCOrgao().toString()));

					// Trata a chave de acesso
					ChaveAcesso chaveAcesso = tratarChaveAcesso(infEventoOobj.getChNFe());

					// The type code is resolved first because it may be defaulted to 110110;
					// TIPO_EVENTO_DFE is then looked up from the key's model plus that code, and
					// may be null.
					String tpEvento = trataRetornaTpEvento(infEventoOobj, infEventoSefaz);
					TIPO_EVENTO_DFE tipoEvento = TIPO_EVENTO_DFE.fromId(chaveAcesso.getModelo(), tpEvento);

					// Tratando CPF / CNPJ
					UCpfCnpj cnpjOuCpfEmitente = getCnpjOuCpfEmitente(infEventoOobj, tipoEvento, chaveAcesso);
					if (cnpjOuCpfEmitente != null) {
						try {
							// A CPF/CNPJ that does not match a registered branch rejects the
							// message, but database failures are only logged and conversion
							// continues without the check.
							if (NEmpresa.getInstance().consultarFilial(cnpjOuCpfEmitente) == null) {
								throw new ConversaoException(
										MensagemBuilder.mensagemRejeicaoCnpjEmitenteInvalidoOobj());
							}
						} catch (PersistenciaException e) {
							LOG.error("Sem acesso ao banco, nao e possivel verificar o cnpj consta no banco.");
						} catch (NullPointerException e) {
							LOG.error("Sem acesso ao banco, nao e possivel verificar se o cnpj consta no banco.");
						}

						// The SEFAZ schema has separate CPF and CNPJ fields, so the document type
						// picks which one is filled.
						if (cnpjOuCpfEmitente.isCpf()) {
							infEventoSefaz.setCPF(cnpjOuCpfEmitente.getCpfCnpj());
						} else {
							infEventoSefaz.setCNPJ(cnpjOuCpfEmitente.getCpfCnpj());
						}
					} else {
						// No CPF or CNPJ is written in this case and conversion goes on.
						LOG.warn("Nao consegui identificar CPF ou CNPJ do emitente");
					}

					// Tentar ver se veio o 'tpAmb', se vier pegar ele se não
					// definir conforme a
					// empresa
					String tpAmb;
					// tpAmb is read from the envelope level of the Oobj document; when it is
					// absent, the emitter company's configured environment is used instead.
					if (tEnvEventoOobj.getTpAmb() != null) {
						tpAmb = tEnvEventoOobj.getTpAmb().toString();
					} else {
						tpAmb = getAmbiente(cnpjOuCpfEmitente).getValueString();
					}
					infEventoSefaz.setTpAmb(TAmb.Enum.forString(tpAmb));
					// tipoAmbiente is read back from the field just set, so it matches whichever
					// source was chosen; it feeds the sequence-number lookup below.
					TIPO_AMBIENTE tipoAmbiente = TIPO_AMBIENTE.fromValue(infEventoSefaz.getTpAmb().intValue());

					// Defino a chave de acesso SEM a mascara.
					infEventoSefaz.setChNFe(chaveAcesso.getNoMask());

					// Tratando o DatHora
					if (infEventoOobj.getDhEvento() != null) {
						// The given event timestamp is kept; otherwise the current date and time
						// are used.
						infEventoSefaz.setDhEvento(infEventoOobj.getDhEvento());
					} else {
						infEventoSefaz.setDhEvento(Data.getDataHoraAtual());
					}

					// The sequence number comes from the inherited obterNumeroSequencial, which
					// receives the key, type, environment, the periferico flag and the optional
					// nSeqEvento sent by the client.
					String nSeqEvento = obterNumeroSequencial(chaveAcesso, tipoEvento, tipoAmbiente,
							emsg.isPeriferico(), infEventoOobj.getNSeqEvento());
					infEventoSefaz.setNSeqEvento(nSeqEvento);
					infEventoSefaz.setVerEvento(versao);

					{
						// Exactly one detEvento is added; it is filled either from the Oobj bean
						// or, if that is missing, from the raw XML.
						br.inf.portalfiscal.nfe2_00.eventos.DetEvento detEvento = infEventoSefaz.addNewDetEvento();

						if (detEventoOobj != null) {
							// An explicit descEvento wins; when it is absent and the type is
							// known, the type's unaccented description is used.
							if (detEventoOobj.getDescEvento() != null) {
								detEvento.setDescEvento(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.DescEvento.Enum
										.forString(detEventoOobj.getDescEvento().toString()));
							}
							if (tipoEvento != null) {
								if (detEventoOobj.getDescEvento() == null) {
									detEvento
											.setDescEvento(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.DescEvento.Enum
													.forString(tipoEvento.getDescricaoSemAcentuacao()));
								}
								
								// nProt
								if(tipoEvento.isNecessitaNProt() && StringUtils.isNotBlank(detEventoOobj.getNProt())){
									detEvento.setNProt(detEventoOobj.getNProt());
								}
								
								// xJust
								String xJust = tratarJustificativaEvento(detEventoOobj.getXJust(), tipoEvento);
								if (xJust != null) {
									detEvento.setXJust(xJust);
								}
								
								// cOrgaoAutor - tpAutor - verAplic
								if (tipoEvento.isNovoLeiaute()) {
									String cOrgao = getCodOrgaoAutor(infEventoOobj, chaveAcesso);
									detEvento.setCOrgaoAutor(TCodUfIBGE.Enum.forString(cOrgao));
									detEvento.setTpAutor(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.TpAutor.X_1);
									detEvento.setVerAplic(Version.getSimplifiedVersion());
								}
								
								// xCorrecao e xCondUso
								if (tipoEvento.isCartaCorrecao()) {
									detEvento.setXCorrecao(tratarCorrecaoEvento(detEventoOobj.getXCorrecao()));
									if (detEventoOobj.getXCondUso() != null) {
										detEvento.setXCondUso(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.XCondUso.Enum
												.forString(detEventoOobj.getXCondUso().toString()));
									} else {
										detEvento
												.setXCondUso(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.XCondUso.Enum
														.forString(tipoEvento.getCondicaoDeUso()));
									}
								}

								//Itens Pedido Prorrogação
								else if(tipoEvento.isProrrogacao()){
									// Each requested item is copied with its number and quantity;
									// an empty array adds no items.
									for (DetEvento.ItemPedido itemPed : detEventoOobj.getItemPedidoArray()) {
										br.inf.portalfiscal.nfe2_00.eventos.DetEvento.ItemPedido novoItemPed = detEvento.addNewItemPedido();
										novoItemPed.setNumItem(itemPed.getNumItem());
										novoItemPed.setQtdeItem(itemPed.getQtdeItem());
									}
								}
								
								else if( tipoEvento == TIPO_EVENTO_DFE.CANCELAMENTO_SUBSTITUICAO ){
									detEvento.setChNFeRef(detEventoOobj.getChNFeRef());
								}
								
								// Called for every known type, but it only writes fields for
								// delivery-receipt events and their cancellation.
								converterAtributosComprovanteEntrega(detEventoOobj, tipoEvento, detEvento);
							}
						} else {
							// There is no detEvento bean, so the fields are read from the raw
							// content with dom4j.
							preencherDetEvento(conteudo, detEvento, tipoEvento);
						}
					}

				// The single built event is wrapped in a one-element array, because the lot schema
				// holds a list of events.
				br.inf.portalfiscal.nfe2_00.eventos.TEvento[] tEventoSefazArray = { tEventoSefaz };
				tEnvEventoSefaz.setEventoArray(tEventoSefazArray);
				envEventoSefaz.setEnvEvento(tEnvEventoSefaz);
		} catch (XmlException e) {
			// The same rejection message is logged and thrown, with the parser's message added as
			// detail.
			LOG.error(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na conversao do evento: " + e.getMessage(), e);
		}

		// If parsing throws XmlException a ConversaoException is raised above, so only a fully
		// built envEventoSefaz is serialized here.
		return XmlBeanUtil.xmlText(envEventoSefaz);
	}

	/**
	 * Delivery receipts copy date, document, name and hash as given, but copy latitude, longitude
	 * and hash date only when present; a receipt cancellation copies only nProtEvento.
	 */
	private void converterAtributosComprovanteEntrega(DetEvento detEventoOobj, TIPO_EVENTO_DFE tipoEvento,
			br.inf.portalfiscal.nfe2_00.eventos.DetEvento detEvento) {
		if (tipoEvento.isEventoComprovanteEntregaNfe()) {
			detEvento.setDhEntrega(detEventoOobj.getDhEntrega());
			detEvento.setNDoc(detEventoOobj.getNDoc());
			detEvento.setXNome(detEventoOobj.getXNome());
			if (detEventoOobj.getLatGPS() != null) {
				detEvento.setLatGPS(detEventoOobj.getLatGPS());
			}
			if (detEventoOobj.getLongGPS() != null) {
				detEvento.setLongGPS(detEventoOobj.getLongGPS());
			}
			detEvento.setHashComprovante(detEventoOobj.getHashComprovante());
			if (detEventoOobj.getDhHashComprovante() != null) {
				detEvento.setDhHashComprovante(detEventoOobj.getDhHashComprovante());
			}
		} else if (tipoEvento.isEventoCancelamentoComprovanteEntregaNfe()) {
			detEvento.setNProtEvento(detEventoOobj.getNProtEvento());
		}
	}

	/**
	 * Types that neither require nor accept a justification return null, so any xJust sent is
	 * dropped. A blank text is rejected when required and returns null when optional. A non-blank
	 * text must be 15 to 255 characters inclusive, whether required or optional: 14 characters is
	 * rejected with a schema failure and 15 is accepted.
	 */
	private String tratarJustificativaEvento(String xJust, TIPO_EVENTO_DFE tpEvento)
			throws ConversaoException {
		if (!tpEvento.isNecessitaJustificativa() && !tpEvento.isJustificativaOpcional()) {
			return null;
		}

		if (StringUtils.isBlank(xJust)) {
			if (tpEvento.isNecessitaJustificativa()) {
				LOG.warn("Justificativa do evento inv\u00e1lida. Lan\u00e7ando exce\u00e7\u00e3o de falha de conversao... "
						+ tpEvento);
				throw new ConversaoException(
						MensagemBuilder.mensagemRejeicaoCampoObrigatorioNaoInformado("xJust"));
			} else if (tpEvento.isJustificativaOpcional()) {
				LOG.warn("Justificativa vazia, mas eh opcional para o evento: " + tpEvento);
				return null;
			}
		} else if (xJust.length() < 15 || xJust.length() > 255) {
			LOG.warn("Justificativa de evento com tamanho inv\u00e1lido. Lan\u00e7ando exce\u00e7\u00e3o de falha de conversao...");
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj());
		}

		return xJust;
	}

	/**
	 * A blank text is rejected as a missing required field. Otherwise its length must be 15 to
	 * 1000 inclusive, so 1001 characters is rejected with a schema-failure message.
	 */
	private String tratarCorrecaoEvento(String xCorrecao) throws ConversaoException {
		if (StringUtils.isBlank(xCorrecao)) {
			LOG.warn("Campo 'xCorrecao' do evento \u00e9 inv\u00e1lido! Lan\u00e7ando exce\u00e7\u00e3o de falha de conversao...");
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoCampoObrigatorioNaoInformado("xCorrecao"));
		} else if (xCorrecao.length() < 15 || xCorrecao.length() > 1000) {
			LOG.warn("O campo 'xCorrecao' do evento de Carta de Correcao est\u00e1 com tamanho inv\u00e1lido. Lan\u00e7ando exce\u00e7\u00e3o de falha de conversao...");
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Campo 'xCorrecao' do evento com tamanho inv\u00e1lido!");
		}
		return xCorrecao;
	}

	/**
	 * A missing tpEvento is written back into the Oobj bean as 110110, so later reads of
	 * infEventoOobj see the default. The code is then copied to the SEFAZ event by string and
	 * returned.
	 */
	private String trataRetornaTpEvento(TEvento.InfEvento infEventoOobj,
			br.inf.portalfiscal.nfe2_00.eventos.TEvento.InfEvento infEventoSefaz) {
		if (infEventoOobj.getTpEvento() == null) {
			LOG.debug("Tipo de evento nao foi informado. Assumindo CC-e (110110), conforme definido no schema Oobj");
			infEventoOobj.setTpEvento(TTpEvento.Enum.forString("110110"));
		}
		infEventoSefaz.setTpEvento(br.inf.portalfiscal.nfe2_00.eventos.TTpEvento.Enum.forString(infEventoOobj
				.getTpEvento().toString()));

		return infEventoOobj.getTpEvento().toString();
	}

	/**
	 * retorna o UCpfCnpj do emitente ou null caso nao seja possível identificar
	 * 
	 * @param infEventoOobj
	 * @param tipoEvento
	 * @param chaveAcesso
	 * @return UCpfCnpj
	 */
	private UCpfCnpj getCnpjOuCpfEmitente(TEvento.InfEvento infEventoOobj, TIPO_EVENTO_DFE tipoEvento,
			ChaveAcesso chaveAcesso) {
		
		// defaultIfBlank prefers the CNPJ and falls back to the CPF only when the CNPJ is blank.
		String cnpjCpf = StringUtils.defaultIfBlank(infEventoOobj.getCNPJ(), infEventoOobj.getCPF());

		if (StringUtils.isNotBlank(cnpjCpf)) {
			return new UCpfCnpj(cnpjCpf);
		}

		// Se for evento de manifestacao nao posso ler o CNPJ do emitente da
		// chave de acesso.
		if (tipoEvento != null && tipoEvento.isEventoManifestacao()) {
			LOG.warn("Nao pode usar o CNPJ da chave de acesso para eventos de MD-e.");
			return null;
		}

		// For all other events the emitter CNPJ embedded in the access key is used.
		return chaveAcesso.getCnpjEmitente();
	}

	/**
	 * The author organ is taken, in priority order, from detEvento's cOrgaoAutor, then from the
	 * IBGE code of the key's emitter UF, then from infEvento's cOrgao. It reads detEvento
	 * directly, so callers only use it when that bean exists.
	 */
	private String getCodOrgaoAutor(TEvento.InfEvento infEventoOobj, ChaveAcesso chaveAcesso) {
		if (infEventoOobj.getDetEvento().isSetCOrgaoAutor()) {
			return infEventoOobj.getDetEvento().getCOrgaoAutor().toString();
		} else if (chaveAcesso != null) {
			String cUfChaveAcesso = chaveAcesso.getUfEmitente().getCodIbgeString();
			LOG.info(String.format(
					"cOrgaoAutor n\u00e3o foi preenchido, vou tentar preench\u00ea-lo com a UF da chave de acesso: %s",
					cUfChaveAcesso));
			return cUfChaveAcesso;
		} else {
			LOG.warn("N\u00e3o encontrei um cOrgaoAutor v\u00e1lido, vou preencher o cOrgaoAutor com o cOrgao");
			return infEventoOobj.getCOrgao().toString();
		}
	}

	/**
	 * For example, "envEvento_v1.00.xsd" resolves the classpath resource
	 * "nfe/schemas/oobj/eventos/envEvento_v1.00.xsd"; if the resource is missing, a
	 * RuntimeException is thrown instead of returning null.
	 */
	protected URL getUrlSchema(String nomeSchema) {
		String caminho = "nfe/schemas/oobj/eventos/" + nomeSchema;
		URL urlSchema = Arquivo.getURLRelativaClasspath(caminho);
		if (urlSchema == null) {
			throw new RuntimeException("Schema Oobj nao encontrado: " + caminho);
		}
		return urlSchema;
	}
	
	@Override
	protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom) {
		// The content is trimmed in place, and the same message object is returned.
		emsg.setConteudo(XmlBeanUtil.trimXml(emsg.getConteudo()));
		return emsg;
	}

	@Override
	protected void validarMensagemCrua(String conteudo) throws ConversaoException {
		try {
			// An I/O failure becomes an uncatalogued-error rejection, while a SAXException becomes
			// a schema-failure rejection carrying the validator's message.
			JAXPValidate.getInstance().validateSchema(getUrlSchema("envEvento_v1.00.xsd"), conteudo, true);
		} catch (IOException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema", e);
		} catch (SAXException e) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e.getMessage(), e);
		}
	}

	/**
	 * Fields are copied as raw text along root/evento/infEvento/detEvento, without the length
	 * checks that tratarJustificativaEvento and tratarCorrecaoEvento apply on the bean path. The
	 * descEvento fallback uses getDescricao rather than the unaccented description used there.
	 */
	private void preencherDetEvento(String conteudo,  br.inf.portalfiscal.nfe2_00.eventos.DetEvento detEvento, TIPO_EVENTO_DFE tipoEvento) throws ConversaoException {
		Document doc;
		try {
			doc = DocumentHelper.parseText(conteudo);
		} catch (DocumentException e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					"Erro inesperado na validacao de schema: " + e.getMessage(), e);
		}
		Element detEventoElement = doc.getRootElement().element("evento").element("infEvento").element("detEvento");
			if (detEventoElement.elementText("descEvento") != null) {
				detEvento.setDescEvento(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.DescEvento.Enum
						.forString(detEventoElement.elementText("descEvento")));
			} else {
				detEvento.setDescEvento(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.DescEvento.Enum
						.forString(tipoEvento.getDescricao()));
			}
			if (tipoEvento != null) {
				if (tipoEvento.isNecessitaNProt()) {
					detEvento.setNProt(detEventoElement.elementText("nProt"));
				}
				// xJust is set whenever the type requires it, even if the element is absent, but
				// for optional types only when the text is not blank.
				if (tipoEvento.isNecessitaJustificativa()
						|| ( tipoEvento.isJustificativaOpcional() && StringUtils.isNotBlank(detEventoElement.elementText("xJust")) ) ) {
					detEvento.setXJust(detEventoElement.elementText("xJust"));
				}
				if (tipoEvento.isCartaCorrecao()) {
					detEvento.setXCorrecao(detEventoElement.elementText("xCorrecao"));
					// When xCondUso is absent, the type's default condition-of-use text is written
					// instead.
					if (detEventoElement.elementText("xCondUso") != null) {
						detEvento.setXCondUso(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.XCondUso.Enum
								.forString(detEventoElement.elementText("xCondUso")));
					} else {
						detEvento.setXCondUso(br.inf.portalfiscal.nfe2_00.eventos.DetEvento.XCondUso.Enum
								.forString(tipoEvento.getCondicaoDeUso()));
					}
				}
			}
	}

}
