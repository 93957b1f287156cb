/*
 * Checks the card payments of a CFe sale against the VFP-e validator through the MFe integrator,
 * and later sends one fiscal response per card payment; nothing happens unless the facade is a
 * SatFacadeIntegradorMFeImpl. requisitarValidacao runs three stages in a fixed order:
 * EnviarPagamento for every card payment, EnviarStatusPagamento for payments whose serial resolved
 * to TEF, then, when enabled in configuration, VerificarStatusValidador for the POS payments
 * followed by a check that the payments cover the item total. The stages share state through the
 * PagamentoCartaoCFe objects, since the first stage sets the SerialPos and IdFila that the later
 * stages read. Each command draws a new number from the shared session counter. Results are stored
 * under the document id and a per-stage tag, so running the same document again reuses stored
 * results instead of resending them. Stage failures become a return envelope with a fixed
 * pipe-separated message.
 */
package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.dll.facade.SatFacade;
import br.com.zenmeren.dll.lib.integradormfe.INTEGRADOR_KEYS;
import br.com.zenmeren.dll.lib.integradormfe.IntegradorMFeComandoBuilder;
import br.com.zenmeren.dll.lib.integradormfe.ResponseData;
import br.com.zenmeren.dll.lib.integradormfe.SatFacadeIntegradorMFeImpl;
import br.com.zenmeren.dll.lib.integradormfe.exeptions.EnviarPagamentoExeption;
import br.com.zenmeren.dll.lib.integradormfe.exeptions.EnviarStatusPagamentoExeption;
import br.com.zenmeren.dll.lib.integradormfe.exeptions.RespostaFiscalExeption;
import br.com.zenmeren.dll.lib.integradormfe.exeptions.VerificarStatusValidadorExeption;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFe;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentXmlBind;
import br.com.zenmeren.model.entidades.cfe.PagamentoCartaoCFe;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Numero;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe para integração com VFPe (Validador Fiscal de Pagamento Eletrônico).
 */
@Deprecated
public class ValidadorPagamentoEletronicoMFE {
	private static final Logger LOG = LoggerFactory.getLogger(ValidadorPagamentoEletronicoMFE.class);
	private static final String MENSAGEM_IMPRESSAO_FISCAL_POS = "Pagamento Confirmado pelo Validador Fiscal.";
	/**
	 * Largest amount by which the payments may fall short of the item total before the sale is
	 * rejected; a shortfall of exactly 0.001 still passes.
	 */
	private static final double DESVIO_MAXIMA_DOUBLE = 0.001;
	/**
	 * Serial given to a payment whose POS id is blank or not configured; the second and third
	 * stages split payments on this value.
	 */
	private static final String SERIAL_DEFAULT_TEF = "TEF";
	/**
	 * Document key used with a stage tag for every storage read and write.
	 */
	private final String idDoc;
	private final SatFacade satFacade;
	/**
	 * Each command sent to the integrator takes a fresh session number from next().
	 */
	private final ControleNumeroSessoes controleSessao;
	/**
	 * Holds earlier operation results per (idDoc, tag), which lets a repeated run skip commands
	 * that already succeeded.
	 */
	private final StorageSessaoDoDocumento storage;

	public ValidadorPagamentoEletronicoMFE(String idDoc, SatFacade satFacade, ControleNumeroSessoes controleSessao, StorageSessaoDoDocumento storage) {
		this.idDoc = idDoc;
		this.satFacade = satFacade;
		this.controleSessao = controleSessao;
		this.storage = storage;
	}

	/**
	 * Realiza a validação dos pagamentos em cartão em sequência: envio do pagamento,
	 * envio do status dos pagamentos TEF e verificação dos pagamentos via POS.
	 *
	 * @param env o cupom fiscal
	 * @return o envelope de retorno caso alguma falha de processamento ou vazio caso tudo ok.
	 */
	public Optional<EEnvelopeRetornoSAT> requisitarValidacao(final EEnvelopeCFe env) {
		LOG.info("Iniciando requisição de validação do pagamento - VFPe.");
		// With any other facade, no command is sent and the empty result reports success.
		if (this.satFacade instanceof SatFacadeIntegradorMFeImpl) {
			final SatFacadeIntegradorMFeImpl satFacadeMfe = (SatFacadeIntegradorMFeImpl) satFacade;
			// The three configuration values are read once here and passed to every stage, so the
			// stages of one call use the same values.
			final String chaveValidacao = MEConfig.getInstance().getString(INTEGRADOR_KEYS.VFPE_CHAVE_ACESSO_VALIDADOR);
			final String chaveRequisicao = MEConfig.getInstance().getString(INTEGRADOR_KEYS.VFPE_CHAVE_REQUISICAO);
			final String codEstabelecimento = MEConfig.getInstance().getString(INTEGRADOR_KEYS.VFPE_CODIGO_ESTABELECIMENTO);
			final String cnpj = env.getCfe().getDocumentoEmitente();

			// The flag is true only with two or more card payments; it is copied onto each payment
			// and into each EnviarPagamento command.
			boolean multiplosPagamentos = CollectionUtils.size(env.getCfe().getPagamentosCartao()) > 1;

			try {
				// This stage must run first: it sets SerialPos and IdFila on each payment, which
				// the TEF and POS stages read.
				enviarPagamento(env, 
						satFacadeMfe, 
						chaveValidacao, 
						chaveRequisicao, 
						codEstabelecimento, 
						cnpj, 
						multiplosPagamentos);
				
				enviarStatusPagamentosTef(env, satFacadeMfe, chaveValidacao);

				verificarStatusValidadorPos(env, satFacadeMfe, chaveValidacao, cnpj);
			} catch (EnviarPagamentoExeption e) {
				String motivo = e.getMessage();
				LOG.warn("Não foi possivel enviar o pagamento para o VFPe, processo de envio da venda interrompido. Motivo: {}", motivo);
				// All three handlers build the same pipe-separated layout with the same leading
				// fields and differ only in the text. Each returns at once, so stages after the
				// failing one do not run.
				String msg = String.format("999999|06099|9999|Falha no envio de pagamento ao VFPe: %s||", motivo);
				return Optional.of(new EEnvelopeRetornoSAT(msg));
			} catch (EnviarStatusPagamentoExeption e) {
				String motivo = e.getMessage();
				LOG.warn("Não foi possivel enviar o status do pagamento TEF para o VFPe, processo de envio da venda interrompido. Motivo: {}", motivo);
				String msg = String.format("999999|06099|9999|Falha no envio do status do pagamento ao VFPe: %s||", motivo);
				return Optional.of(new EEnvelopeRetornoSAT(msg));
			} catch (VerificarStatusValidadorExeption e) {
				String motivo = e.getMessage();
				LOG.warn("Não foi possivel realizar a verificação do pagamento via POS no VFPe, processo de envio da venda interrompido. Motivo: {}", motivo);
				String msg = String.format("999999|06099|9999|Falha da verificação de status (POS) ao VFPe: %s||", motivo);
				return Optional.of(new EEnvelopeRetornoSAT(msg));
			}
		}
		
		LOG.info("Requisição de validação do pagamento - VFPe concluida.");
		// An empty result means either that validation passed or that the facade is not the MFe
		// one.
		return Optional.empty();
	}

	private void enviarPagamento(EEnvelopeCFe env, SatFacadeIntegradorMFeImpl satFacadeMFe, 
			String chaveValidacao, String chaveRequisicao, String codEstabelecimento, String cnpj,
			boolean multiplosPagamentos) throws EnviarPagamentoExeption {
		LOG.info("Iniciando operação EnviarPagamento.");
		// The counter is incremented before use, so tags are EP1, EP2, … by list position. A rerun
		// finds the right stored id only if the payment order is unchanged.
		int sequencial = 0;

		for (PagamentoCartaoCFe pag : env.getCfe().getPagamentosCartao()) {
			sequencial++;
			String tag = String.format("EP%d", sequencial);
			// The card total of the whole CFe, so every payment sends the same ValorTotalVenda.
			final Double valorTotalVenda = env.getCfe().getValorTotalCartao();
			final Double icmsBase = pag.getIcmsBase();
			final String serialPos = getSerialPos(pag.getPosId());
			// Looks up the IdFila stored by an earlier successful run for this position.
			String idPagamentoAnterior = this.storage.getResultadoDeOperacaoVPFeAnterior(idDoc, tag);

			// These fields are set on every payment, whether or not the command is sent again.
			pag.setChaveValidador(chaveValidacao);
			pag.setSerialPos(serialPos);
			pag.setValorTotalVenda(valorTotalVenda);
			pag.setMultiplosPagamentos(multiplosPagamentos);
			pag.setControleAntiFraude(false);
			pag.setCodigoMoeda("BRL");
			pag.setOrigemPagamento("VENDA");

			// Reuse path: IdFila comes from storage, and no session number is taken and no command
			// is sent.
			if (StringUtils.isNotBlank(idPagamentoAnterior)) {
				pag.setIdFila(idPagamentoAnterior);
				LOG.info("Operação já realizada, ID da operação de pagamento anterior: {}", idPagamentoAnterior);
			} else {
				// The session number is drawn only when the command is actually sent.
				final int numeroSessao = this.controleSessao.next();
				File xmlEnviarPagamento = getXmlEnviarPagamento(numeroSessao, chaveValidacao, chaveRequisicao, codEstabelecimento, serialPos, cnpj, icmsBase, valorTotalVenda, multiplosPagamentos);

				pag.setCodigoEstabelecimento(codEstabelecimento);
				pag.setXmlEnviarPagamento(Arquivo.getConteudos(xmlEnviarPagamento));

				ResponseData retorno = satFacadeMFe.enviarPagamento(xmlEnviarPagamento, numeroSessao);
				// Throws when no IdPagamento comes back, which stops the loop. Earlier payments
				// are already stored, so a rerun skips them.
				tratarRetornoEnviarPagamento(retorno, pag, numeroSessao, tag);
			}
		}
		
		LOG.info("Operação EnviarPagamento concluida.");
	}

	private void enviarStatusPagamentosTef(EEnvelopeCFe env, SatFacadeIntegradorMFeImpl satFacadeMFe,
			String chaveAcessoValidador) throws EnviarStatusPagamentoExeption {
		// Counts only TEF payments and starts at zero. For payments [POS, TEF, TEF] the tags are
		// PAG0 and PAG1, unlike the EP tags, which follow list position.
		int i = 0;
		
		LOG.info("Iniciando operação EnviarStatusPagamento.");
		
		for (PagamentoCartaoCFe pag : env.getCfe().getPagamentosCartao()) {
			// Depends on the SerialPos set by enviarPagamento, so this stage cannot run before it.
			if (SERIAL_DEFAULT_TEF.equals(pag.getSerialPos())) {
				final String tag = String.format("PAG%d", i++);
				final String resultStatusPagAnterior = this.storage.getResultadoDeOperacaoVPFeAnterior(idDoc, tag);
				
				// Any non-blank stored value, which is the Valor returned earlier, skips this
				// payment.
				if (StringUtils.isNotBlank(resultStatusPagAnterior)) {
					LOG.info("ID anterior do status de pagamento: {}", resultStatusPagAnterior);
				} else {
					// The card fields below are read from the payment as it is; this class fills
					// them from the validator only for POS payments, in the later stage.
					final int numeroSessao = this.controleSessao.next();
					final  String codigoAutorizacao = pag.getCodigoAutorizacao();
					final  String bin = pag.getBin();
					final  String donoCartao = pag.getDonoCartao();
					final  String dataExpiracao = pag.getDataExpiracao();
					final  String instituicaoFinanceira = pag.getInstituicaoFinanceira();
					final  Integer parcelas = pag.getParcelas();
					final  String codigoPagamento = pag.getCodigoPagamento();
					final  Double valorPagamento = pag.getValorPagamento();
					final  String idFila = pag.getIdFila();
					final  String tipo = pag.getTipo();
					final  String ultimosQuatroDigitos = pag.getUltimosQuatroDigitos();

					// parcelas must be non-null, because getXmlStatusPagamento calls intValue() on
					// it.
					File xmlStatusPagamento = getXmlStatusPagamento(chaveAcessoValidador, numeroSessao, codigoAutorizacao, bin,
							donoCartao, dataExpiracao, instituicaoFinanceira, parcelas, codigoPagamento, valorPagamento,
							idFila, tipo, ultimosQuatroDigitos);

					pag.setXmlEnviarStatusPagamento(Arquivo.getConteudos(xmlStatusPagamento));
					ResponseData retorno = satFacadeMFe.enviarStatusPagamento(xmlStatusPagamento, numeroSessao);
					// Throws on a failed response, which ends the stage for the remaining TEF
					// payments.
					tratarRetornoEnviarStatusPagamento(retorno, pag, numeroSessao, tag);
				}
			} else {
				LOG.info("Status de pagamento ignorado por não ser TEF: {} ", pag.getSerialPos());
			}
		}
		
		LOG.info("Operação EnviarStatusPagamento concluida.");
	}

	private void verificarStatusValidadorPos(EEnvelopeCFe env, SatFacadeIntegradorMFeImpl satFacadeMFe,
			String chaveAcessoValidador, String cnpj) throws VerificarStatusValidadorExeption {
		// When the flag is false, the POS verification and also the payment-sum check in
		// atualizaDadosPagamento are both skipped.
		if (!MEConfig.getInstance().getBoolean(INTEGRADOR_KEYS.VFPE_HABILITAR_VERIFICACAO_PAGAMENTO_POS_MFE)) {
			LOG.info("VFPE_HABILITAR_VERIFICACAO_PAGAMENTO_POS_MFE está false, não irei executar o: VerificarStatusValidador");
		} else {
			LOG.info("Iniciando operação VerificarStatusValidador.");
			for (PagamentoCartaoCFe pag : env.getCfe().getPagamentosCartao()) {
				if (SERIAL_DEFAULT_TEF.equals(pag.getSerialPos())) {
					LOG.info("Verificação do pagamento ignorada por ser TEF: {}", pag.getSerialPos());
					continue;
				}
				
				// The tag is VSV followed by the payment's IdFila, so the stored verification
				// result is keyed by queue id rather than by position.
				final String tag = String.format("VSV%s", pag.getIdFila());
				final String idFila = pag.getIdFila();
				// Returns a stored earlier response when one holds a CodigoPagamento; otherwise it
				// sends a new command.
				final ResponseData retorno = getRetornoVerificarStatusValidadorValido(satFacadeMFe, chaveAcessoValidador, cnpj, pag,
						tag, idFila);
				final String xmlRetorno = retorno.getXmlRetorno();
				final String codigo = retorno.getValue("Codigo");

				// Return XML and code are recorded before the failure check, so a failed
				// verification is still kept on the payment.
				pag.setXmlRetornoVerificarStatusValidador(xmlRetorno);
				pag.setSituacaoVerificarStatusValidador(codigo);

				// One failed verification throws and leaves the remaining POS payments unchecked.
				if (retorno.isFail()) {
					throw new VerificarStatusValidadorExeption(retorno.getError().getMsg());
				} else {
					// Copies the card data reported by the validator over the payment's fields.
					// IdFila is replaced by the response's lower-case "idFila" value.
					pag.setBin(retorno.getValue("Bin"));
					pag.setCodigoAutorizacao(retorno.getValue("CodigoAutorizacao"));
					pag.setDonoCartao(retorno.getValue("DonoCartao"));
					pag.setDataExpiracao(retorno.getValue("DataExpiracao"));
					pag.setInstituicaoFinanceira(retorno.getValue("InstituicaoFinanceira"));
					pag.setParcelas(retorno.getValueAsInteger("Parcelas"));
					pag.setUltimosQuatroDigitos(retorno.getValue("UltimosQuatroDigitos"));
					pag.setCodigoPagamento(retorno.getValue("CodigoPagamento"));
					pag.setValorPagamento(retorno.getValueAsDouble("ValorPagamento"));
					pag.setIdFila(retorno.getValue("idFila"));
					pag.setTipo(retorno.getValue("Tipo"));
				}
			}

			// Runs once after the loop, even when every payment was TEF and none was verified
			// here.
			atualizaDadosPagamento(env);
		}
	}

	/**
	 * Called separately from requisitarValidacao, and needs the CFe access key. It sends a
	 * RespostaFiscal for every card payment, TEF and POS alike, and stores nothing, so each call
	 * sends them all again. Failures never propagate: a payment whose XML cannot be built is
	 * skipped, and a missing IdRespostaFiscal only logs a warning.
	 */
	public void respostaFiscal(final EEnvelopeCFe env) {
		LOG.info("Iniciando operação RespostaFiscal.");
		
		if (this.satFacade instanceof SatFacadeIntegradorMFeImpl) {
			final String chaveAcesso = env.getCfe().getChaveAcesso();
			final String chaveAcessoValidador = MEConfig.getInstance().getString(INTEGRADOR_KEYS.VFPE_CHAVE_ACESSO_VALIDADOR);
			final String cnpj = env.getCfe().getDocumentoEmitente();
			final SatFacadeIntegradorMFeImpl satFacadeMFe = (SatFacadeIntegradorMFeImpl) this.satFacade;

			for (PagamentoCartaoCFe pag : env.getCfe().getPagamentosCartao()) {
				String nsu = pag.getCodigoPagamento();
				String numeroAprovacao = pag.getCodigoAutorizacao();
				String bandeira = pag.getTipo();
				String adquirente = pag.getInstituicaoFinanceira();
				String idFila = pag.getIdFila();
				// The same fixed text is sent as the fiscal print message for every payment.
				String impressaoFiscal = MENSAGEM_IMPRESSAO_FISCAL_POS;
				String numeroDocumento = String.valueOf(pag.getCfe().getNumero());
				// The session number is drawn before the XML is built, so it is used up even if
				// building fails.
				final int numeroSessao = this.controleSessao.next();

				File temp;
				try {
					temp = getXmlRespostaFiscal(chaveAcesso, chaveAcessoValidador, cnpj, nsu, numeroAprovacao, bandeira, adquirente, idFila, impressaoFiscal, numeroDocumento, numeroSessao);
				} catch (RespostaFiscalExeption e) {
					LOG.error("Não foi possivel obter IdRespostaFiscal do pagamento [{} - {} - {}]. Motivo: {}", 
							pag.getInstituicaoFinanceira(), 
							pag.getDonoCartao(), 
							pag.getCodigoPagamento(), 
							e.getMessage());
					// Skips only this payment; the rest still get their response sent.
					continue;
				}

				pag.setXmlRespostaFiscal(Arquivo.getConteudos(temp));
				// The response is not checked for failure; only the presence of IdRespostaFiscal
				// decides what happens next.
				ResponseData retorno = satFacadeMFe.respostaFiscal(temp, numeroSessao);
				pag.setXmlRetornoRespostaFiscal(retorno.getXmlRetorno());
				pag.setSituacaoRespostaFiscal(retorno.getValue("Codigo"));

				String idRespostaFiscal = retorno.getIdRespostaFiscal();

				if (StringUtils.isNotBlank(idRespostaFiscal)) {
					pag.setIdRespostaFiscal(idRespostaFiscal);
				} else {
					LOG.warn("Não foi possivel obter IdRespostaFiscal do pagamento [{} - {} - {}]", 
							pag.getInstituicaoFinanceira(), 
							pag.getDonoCartao(), 
							pag.getCodigoPagamento());
				}
			}
		}
		
		LOG.info("Operação RespostaFiscal concluida.");
	}

	private File getXmlRespostaFiscal(String chaveAcesso, String chaveAcessoValidador, String cnpj, String nsu, String numeroAprovacao,
			String bandeira, String adquirente, String idFila, String impressaoFiscal, String numeroDocumento,
			final int numeroSessao) throws RespostaFiscalExeption {
		try {
			// Like the other builders here, this one puts ChaveAcessoValidador as a constructor
			// parameter and the rest as command parameters, and build() produces the file that is
			// sent. An IOException is replaced by a fixed message, dropping its cause.
			return new IntegradorMFeComandoBuilder("VFP-e", "RespostaFiscal", numeroSessao)
					.putConstrutorParam("ChaveAcessoValidador", chaveAcessoValidador)
					.putParam("IdFila", idFila)
					.putParam("ChaveAcesso", chaveAcesso)
					.putParam("NSU", nsu)
					.putParam("NumerodeAprovacao", numeroAprovacao)
					.putParam("Bandeira", bandeira)
					.putParam("Adquirente", adquirente)
					.putParam("Cnpj", cnpj)
					.putParam("ImpressaoFiscal", impressaoFiscal)
					.putParam("NumeroDocumento", numeroDocumento)
					.build();
		} catch (IOException e) {
			throw new RespostaFiscalExeption("Falha ao gerar arquivo RespostaFiscal");
		}
	}

	/**
	 * Busca o serial do POS configurado (formato "id|...|serial"); sem correspondência retorna TEF.
	 */
	private String getSerialPos(final String idPos) {
		// A blank POS id falls straight through to TEF.
		if (StringUtils.isNotBlank(idPos)) {
			for (Object item : MEConfig.getInstance().getList(INTEGRADOR_KEYS.VFPE_DISPOSITIVOS_POS)) {
				String posinfo = (String) item;
				// Case-insensitive prefix match where the first entry wins, so id "pos1" also
				// matches an entry "pos10|…" if it comes earlier. For the entry "pos1|x|ABC" and
				// id "POS1", the result is "ABC". Each list item is cast to String, and an entry
				// with fewer than three fields throws.
				if (posinfo.toLowerCase().startsWith(idPos.toLowerCase())) {
					return posinfo.split("\\|")[2];
				}
			}
		}
		
		return SERIAL_DEFAULT_TEF;
	}

	/**
	 * Soma os pagamentos em cartão autorizados e valida o somatório dos pagamentos
	 * ({@link #validarSomatorioPagamentos}).
	 * @param env
	 * @throws VerificarStatusValidadorExeption
	 */
	private void atualizaDadosPagamento(EEnvelopeCFe env) throws VerificarStatusValidadorExeption {
		CFeDocumentXmlBind cfeXmlBind = CFeDocumentXmlBind.getInstance();
		
		try {
			// Parses the CFe XML held by the envelope; a parse failure becomes
			// VerificarStatusValidadorExeption.
			CFeDocument cfeDocument = cfeXmlBind.asDocument(env.getConteudo());
			List<PagamentoCartaoCFe> pagamentosCartao = env.getCfe().getPagamentosCartao();
			double totalPagamentosCartao = 0;
			LOG.warn("Quantidade total de tipos pagamentos: {}", pagamentosCartao.size());
			
			for (PagamentoCartaoCFe pag : pagamentosCartao) {
				// Payments without an authorization code are left out of the card total, so they
				// count as unpaid in the sum check.
				if (pag.getCodigoAutorizacao() == null) {
					LOG.warn("Pagamento em Cartão sem codigo de autorizacao. Sera ignorado.");
					continue;
				}
				
				// Adds the ValorPagamento set from the validator response; the Double is unboxed
				// here.
				totalPagamentosCartao += pag.getValorPagamento();
			}

			// The parsed document is not changed above, so this writes back the same content as
			// serialized by the binder.
			env.setConteudo(cfeXmlBind.asString(cfeDocument));
			
			validarSomatorioPagamentos(cfeDocument, totalPagamentosCartao);
		} catch (XmlException e) {
			LOG.error("Falha na atualizacao da lista de pagamentos", e);
			throw new VerificarStatusValidadorExeption("Falha ao atualizar dados do pagamento.");
		}
	}

	/**
	 * Valida se o somatório dos pagamentos por cartão, mais os outros pagamentos,
	 * atinge o valor total dos itens (quantidade x preço - desconto).
	 * 
	 * @param cfeDocument - o cupom fiscal
	 * @param totalPagamentosCartao - total pago com cartão até o momento
	 * @throws VerificarStatusValidadorExeption
	 */
	private void validarSomatorioPagamentos(CFeDocument cfeDocument, double totalPagamentosCartao) throws VerificarStatusValidadorExeption {
		// Card MP entries are skipped because the card amount comes from the validator-reported
		// values passed in; only the other means of payment are taken from the XML.
		double totalOutrosPagamentos = 0;
		
		LOG.debug("Total pago identificado ate o momento foi de {}", totalPagamentosCartao);
		
		// With no Pgto group, other payments stay at zero and only the card total counts.
		if (cfeDocument.getCFe().getInfCFe().getPgto() != null) {
			for (CFeDocument.CFe.InfCFe.Pgto.MP mp : cfeDocument.getCFe().getInfCFe().getPgto().getMPArray()) {
				if (TIPO_PAGAMENTO.tipoDePagamentoEhCartao(mp.getCMP())) {
					continue;
				}
				
				totalOutrosPagamentos += Numero.asDoubleValue(mp.getVMP());
			}
			
			LOG.debug("Total identificado de outros pagamentos {}", totalOutrosPagamentos);
		}
		
		// Example: items 100.00, cash 40.00, card 59.999 gives a shortfall of 0.001, which passes;
		// card 59.99 gives 0.01, which throws. Overpayment gives a negative difference and always
		// passes.
		double totalPagamento = (totalOutrosPagamentos + totalPagamentosCartao);
		
		if (calcularValorTotal(cfeDocument.getCFe().getInfCFe().getDetArray()) 
				- totalPagamento > DESVIO_MAXIMA_DOUBLE) {
			LOG.warn("Somatorio dos pagamentos NAO atingiu o valor total da venda.");
			throw new VerificarStatusValidadorExeption("Falha no somatorio dos pagamentos, valor total não atingiu o valor total da venda.");
		}
	}
	
	/**
	 * Recupera o valor total de todos os itens
	 * @param produtos - produtos da nota fiscal
	 * @return total a ser pago
	 */
	private double calcularValorTotal(CFeDocument.CFe.InfCFe.Det[] produtos) {
		double totalProdutos = 0;
		
		// Each item with a prod adds vUnCom × qCom − vDesc, for example 2.50 × 3 − 0.50 = 7.00.
		// Items without prod add nothing.
		for (CFeDocument.CFe.InfCFe.Det det : produtos) {
			if (det.getProd() != null) {
				double quantidadeComercial = Numero.asDoubleValue(det.getProd().getQCom());
				totalProdutos += Numero.asDoubleValue(det.getProd().getVUnCom()) * quantidadeComercial;
				totalProdutos -= Numero.asDoubleValue(det.getProd().getVDesc());
			}
		}
		
		LOG.info("Valor total de pagamento deve ser: {}", totalProdutos);
		
		return totalProdutos;
	}

	/**
	 * Stores the IdFila under its EP tag; enviarPagamento reads it back on a rerun.
	 */
	private void persistirResultadoEnviarPagamento(String idFila, String tag, int numeroSessao) {
		LOG.info("Armazenando resultado da operação de pagamento. ID = {}, Num. Sessão = {}", idFila, numeroSessao);
		this.storage.incluirResultadoDeOperacaoVPFe(numeroSessao, this.idDoc, idFila, tag);
	}

	private File getXmlEnviarPagamento(int numeroSessao, String chaveAcessoValidador, String chaveRequisicao, String codEstabelecimento,
			String serialPos, String cnpj, Double icmsBase, Double valorTotalVenda, boolean habilitarMultiplosPagamentos)
					throws EnviarPagamentoExeption {
		try {
			return new IntegradorMFeComandoBuilder("VFP-e", "EnviarPagamento", numeroSessao)
					.putConstrutorParam("ChaveAcessoValidador", chaveAcessoValidador)
					.putParam("ChaveRequisicao", chaveRequisicao)
					.putParam("Estabelecimento", codEstabelecimento)
					.putParam("SerialPos", serialPos)
					.putParam("Cnpj", cnpj)
					.putParam("IcmsBase", Numero.formatarDecimal(icmsBase))
					.putParam("ValorTotalVenda", valorTotalVenda)
					.putParam("HabilitarMultiplosPagamentos", String.valueOf(habilitarMultiplosPagamentos))
					.putParam("HabilitarControleAntiFraude", "false")
					.putParam("CodigoMoeda", "BRL")
					.putParam("OrigemPagamento", "VENDA")
					.putParam("EmitirCupomNFCE", "false")
					.build();
		} catch (IOException e) {
			// Unlike the other builders, this keeps the IOException message in the exception text.
			throw new EnviarPagamentoExeption(new StringBuilder("Falha ao gerar arquivo de xml de envio de pagamento: ").append(e.getMessage()).toString());
		}
	}

	private void tratarRetornoEnviarPagamento(ResponseData retorno, PagamentoCartaoCFe pag, int numeroSessao, final String tag)
			throws EnviarPagamentoExeption {
		LOG.info("Iniciando tratamento do retorno do Envio do Pagamento: {}", tag);
		
		// IdPagamento becomes the payment's IdFila, which the later stages use.
		final String idPagamento = retorno.getValue("IdPagamento");
		final String situacao = retorno.getValue("Codigo");
		final String xmlRetorno = retorno.getXmlRetorno();

		// Set before the check, so a blank id is also written to the payment.
		pag.setIdFila(idPagamento);
		pag.setXmlRetornoEnviarPagamento(xmlRetorno);
		pag.setSituacaoEnviarPagamento(situacao);

		// Only a non-blank id is stored. A blank one aborts the whole validation with the
		// integrator's error message.
		if (StringUtils.isNotBlank(idPagamento)) {
			persistirResultadoEnviarPagamento(idPagamento, tag, numeroSessao);
		} else {
			LOG.error("F TOTAL!!!");
			String motivo = retorno.getError().getMsg();
			LOG.error("Como não foi possivel gerar o idPagamento irei impedir o envio desse documento. Motivo: {}", motivo);
			throw new EnviarPagamentoExeption(String.format("Não foi possivel gerar o idFila/idPagamento para o pagamento. Motivo: %s", motivo));
		}
	}

	private void tratarRetornoEnviarStatusPagamento(ResponseData retorno, PagamentoCartaoCFe pag, int numeroSessao, final String tag)
			throws EnviarStatusPagamentoExeption {
		// A failure throws before anything is stored, so a rerun sends this payment's status
		// again.
		if (retorno.isFail()) {
			String msg = retorno.getError().getMsg();
			LOG.warn("Falha no envio do status do pagamento {} para o integrador. Motivo: {}", tag, msg);
			throw new EnviarStatusPagamentoExeption(msg);
		}
		
		final String situacao = retorno.getValue("Codigo");
		// The Valor summary is what gets stored for the PAG tag; any non-blank value makes a rerun
		// skip this payment.
		final String resumoSituacao = retorno.getValue("Valor");
		final String xmlRetorno = retorno.getXmlRetorno();

		pag.setSituacaoEnvioStatusPagamento(situacao);
		pag.setXmlEnviarStatusPagamento(xmlRetorno);

		LOG.info("Armazenando resultado da operação Envio do Status do Pagamento. ID = {} Num. Sessão = {} ", pag.getIdFila(), numeroSessao);
		
		this.storage.incluirResultadoDeOperacaoVPFe(numeroSessao, idDoc, resumoSituacao, tag);
	}

	private File getXmlStatusPagamento(String chaveAcessoValidador, int numeroSessao, String codigoAutorizacao, String bin,
			String donoCartao, String dataExpiracao, String instituicaoFinanceira, Integer parcelas, String codigoPagamento,
			Double valorPagamento, String idFila, String tipo, String ultimosQuatroDigitos) throws EnviarStatusPagamentoExeption {
		try {
			return new IntegradorMFeComandoBuilder("VFP-e", "EnviarStatusPagamento", numeroSessao)
					.putConstrutorParam("ChaveAcessoValidador", chaveAcessoValidador)
					.putParam("CodigoAutorizacao", codigoAutorizacao)
					.putParam("Bin", bin)
					.putParam("DonoCartao", donoCartao)
					.putParam("DataExpiracao", dataExpiracao)
					.putParam("InstituicaoFinanceira", instituicaoFinanceira)
					.putParam("Parcelas", parcelas.intValue())
					.putParam("CodigoPagamento", codigoPagamento)
					.putParam("ValorPagamento", Numero.formatarDecimal(valorPagamento))
					.putParam("IdFila", idFila)
					.putParam("Tipo", tipo)
					.putParam("UltimosQuatroDigitos", ultimosQuatroDigitos)
					.build();
		} catch (IOException e) {
			throw new EnviarStatusPagamentoExeption(new StringBuilder("Falha ao gerar o arquivo EnviarStatusPagamento para o integrador: ").append(e.getMessage()).toString());
		}
	}

	private File getXmlEnvioVerificarStatusValidador(String chaveAcessoValidador, String cnpj, String idFila, final int numeroSessao) throws VerificarStatusValidadorExeption {
		try {
			return new IntegradorMFeComandoBuilder("VFP-e", "VerificarStatusValidador", numeroSessao)
					.putConstrutorParam("ChaveAcessoValidador", chaveAcessoValidador)
					.putParam("IdFila", idFila)
					.putParam("cnpj", cnpj)
					.build();
		} catch (IOException e) {
			throw new VerificarStatusValidadorExeption("Falha ao gerar arquivo do XML VerificarStatusValidador.");
		}
	}

	/**
	 * Checks storage under the VSV tag first, and sends the command only when no usable earlier
	 * response exists.
	 */
	private ResponseData getRetornoVerificarStatusValidadorValido(SatFacadeIntegradorMFeImpl satFacadeMFe, String chaveAcessoValidador, String cnpj,
			PagamentoCartaoCFe pag, final String tag, String idFila) throws VerificarStatusValidadorExeption {
		String respostaAnterior = this.storage.getResultadoDeOperacaoVPFeAnterior(idDoc, tag);
		if (StringUtils.isNotBlank(respostaAnterior)) {
			LOG.info("Resultado da ultima validação: {}", respostaAnterior);
			// Rebuilds a response from the string stored by emitirVerificarStatus. A null result
			// or a missing CodigoPagamento falls through to a new command.
			ResponseData retornoAnterior = ResponseData.fromJson(respostaAnterior);
			if (retornoAnterior != null && StringUtils.isNotBlank(retornoAnterior.getValue("CodigoPagamento"))) {
				return retornoAnterior;
			}
		}

		return emitirVerificarStatus(satFacadeMFe, chaveAcessoValidador, cnpj, pag, tag, idFila);
	}

	private ResponseData emitirVerificarStatus(SatFacadeIntegradorMFeImpl satFacadeMFe, String chaveAcessoValidador, String cnpj,
			PagamentoCartaoCFe pag, final String tag, String idFila) throws VerificarStatusValidadorExeption {
		// Every call that reaches here takes a new session number and sends the command.
		final int numeroSessao = this.controleSessao.next();
		final File xml = getXmlEnvioVerificarStatusValidador(chaveAcessoValidador, cnpj, idFila, numeroSessao);

		pag.setXmlVerificarStatusValidador(Arquivo.getConteudos(xml));

		final ResponseData retorno = satFacadeMFe.verificarStatusValidador(xml, numeroSessao);

		// Only non-failed responses are stored. A stored response without CodigoPagamento is still
		// not reused, so a rerun verifies that payment again.
		if (!retorno.isFail()) {
			LOG.info("Armazenando resultado da operação Verificar Status Validador. ID = {} Num. Sessão = {} ", idFila, numeroSessao);
			this.storage.incluirResultadoDeOperacaoVPFe(numeroSessao, this.idDoc, retorno.toString(), tag);
		}
		return retorno;
	}
}
