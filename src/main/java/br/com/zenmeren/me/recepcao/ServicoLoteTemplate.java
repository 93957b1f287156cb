/*
 * Receives a batch envelope of electronic fiscal messages and decides whether to process it,
 * validates it against the copy already stored under the same access key and environment, signs
 * it, stores it and hands it to the separator. The final processar(EMensagemProcessavel) fixes the
 * order of the steps: the reprocessing check, the Federal District whitespace change, the
 * rejection-limit block, the emitter branch check, the duplicate and substitution check, accent
 * removal, signing and file tagging. It ends in processar(EEnvelopeLote), which writes the batch
 * and separates it. The stored-copy checks look only at the lote's getPrimeiraME, while the
 * whitespace, accent, signing and naming steps loop over every message in the batch. All instances
 * share the static certificate locator and branch service, and each instance holds its own
 * Separador.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.IInfoContingencia;
import br.com.zenmeren.me.consulta.ConsultarException;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.negocio.ConsultaStatusDFeServiceImpl;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.processamento.exception.LoteHandlingException;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.DescartarException;
import br.com.zenmeren.me.recepcao.exception.RecepcaoException;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.separacao.Separador;
import br.com.zenmeren.me.separacao.exception.SeparacaoException;
import br.com.zenmeren.me.util.LockTabelasMe;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.RegeraRetorno;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.model.dfe.repository.DFeLegacyRepository;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.nfe.negocio.NFilial;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import oobj.nfe.util.BancoXmlLocalizadorCertCliente;
import oobj.nfe.util.LocalizadorCertCliente;
import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;
import oobj.nfe.util.exception.CertificadoVencidoException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.dom4j.Element;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;
import org.utils.core.dao.sync.aop.Sincronizar;
import org.utils.core.exceptions.BaseException;
import org.xml.sax.SAXException;

/**
 * Subclasses choose a constructor to pass either converters or a receptor element to
 * ServicoTemplate, and they inherit the fixed reception pipeline.
 */
public abstract class ServicoLoteTemplate extends ServicoTemplate {

	/**
	 * Obtained once, when the class loads, and used only to look up the emitter's branch by CNPJ.
	 */
	private static final NFilial NFILIAL = FactoryUtil.getFactory().get(NFilial.class);

	private static final Logger LOG = Logger.getLogger(ServicoLoteTemplate.class);
	/**
	 * Built once, when the class loads, from the configured certificates folder, and shared by
	 * every instance. assinar calls it with each message's emitter CNPJ.
	 */
	private static LocalizadorCertCliente locCert = new BancoXmlLocalizadorCertCliente(new File(MEConfig.getInstance().getString(MOTOR_KEYS.CAMINHO_PASTA_CERTIFICADOS)));
	/**
	 * Receives the envelope in processar(EEnvelopeLote), after the batch has been written by
	 * incluirLote.
	 */
	private final Separador separador;

	public ServicoLoteTemplate(Separador separador, Collection<Conversor> conversores) {
		super(conversores);
		this.separador = separador;
	}

	public ServicoLoteTemplate(Separador separador, Element xReceptor) {
		super(xReceptor);
		this.separador = separador;
	}

	public Separador getSeparador() {
		return this.separador;
	}

	/**
	 * The method is final so subclasses cannot reorder the steps. The cast means any message that
	 * is not an EEnvelopeLote fails with a ClassCastException before any check runs.
	 */
	@Override
	@Metric
	final public void processar(EMensagemProcessavel msg) throws RecepcaoException, ValidacaoException, DescartarException {
		EEnvelopeLote env = (EEnvelopeLote) msg;

		// A false result skips every step below, so nothing is signed or stored. This happens when
		// a previous return was re-delivered, the stored document was updated from SEFAZ, or the
		// consumption rejection still stands.
		if (validarReprocessamentoConsumoIndevido(env)) {
			ELotePojo lote = env.getLote();

			List<? extends ELoteMensagemEletronicaPojo> lmes = lote.getListLoteMensagemEletronica();

			// trata diferencas entre xml enviado e xml que sera devolvido
			tratarEspecificidadesSefaz(lmes);

			// Only the first message of the batch drives the stored-copy checks that follow, even
			// when the batch holds several messages.
			EMensagemEletronicaPojo eme = lote.getPrimeiraME();

			// A stored copy that is blocked by the rejection limit stops the batch before any
			// other validation or change is made.
			verificarLimiteRejeicao(eme);

			verificarFilialEmitente(eme);

			// digito verificador pode ser invalidado durante adaptacao do xml
			verificarDuplicidade(env);

			// Runs after verificarDuplicidade, so it works on XML whose key may already have been
			// rewritten. It is a no-op when the removal setting is off.
			verificarAcentuacao(lmes);

			// Signing comes after every change to the XML text (whitespace, key recalculation,
			// accents), because any edit made after signing would invalidate the signature.
			assinar(lote);
			// Tags each message with the envelope's input file name and origin id before the
			// messages are stored.
			configurarNomeArquivo(msg, lmes);
			processar(env);
		}
	}

	/**
	 * Looks up the stored message with the same key and environment. If its current batch link has
	 * the rejected-by-limit status, it throws a ValidacaoException built from the stored SEFAZ
	 * code, reason and model. A key that is not stored passes silently.
	 */
	private void verificarLimiteRejeicao(EMensagemEletronicaPojo eme) throws ValidacaoException {
		LOG.debug("Verificando se possui alguma rejei\u00e7\u00e3o de limite de rejei\u00e7\u00e3o");

		try{
			EMensagemEletronicaPojo oldme = NLoteME.getInstance().consultarMEPorUnicidade(eme.getChaveAcesso(), eme.getAmbiente());
			LOG.debug("XML Vigente encontrado no banco: " + oldme.getXmlVigente());

			ELoteMensagemEletronicaPojo loteMeVigente = oldme.getLoteMeVigente();

			ELoteMensagemEletronicaPojo.STATUS_ME status = loteMeVigente.getStatus();
			// Only the rejection-limit status blocks here. Any other stored status is left for
			// verificarDuplicidade to judge.
			if( status.isRejeitadaLimiteRejeicao() ){
				String messageException = String.format("Mensagem '%s' foi recebida por\u00e9m se encontra bloqueada.", eme.getChaveAcesso().getNoMask());
				Mensagem mensagem = MensagemBuilder.mensagem(loteMeVigente.getCodigoRetornoProcessamentoSefaz(), loteMeVigente.getXMotivoRetornoSefaz(), loteMeVigente.getLote().getModelo());
				throw new ValidacaoException(mensagem, messageException );
			}
		}catch (NaoEncontradoException e) {
			LOG.debug(String.format("Chave '%s' nao encontrada no banco", eme.getChaveAcesso()));
		}
	}

	/**
	 * Copies the same name and origin id from the envelope's meta message into every message of
	 * the list.
	 */
	private void configurarNomeArquivo(EMensagemProcessavel msg,List<? extends ELoteMensagemEletronicaPojo> lmes) {
		for (ELoteMensagemEletronicaPojo lme : lmes) {
			lme.getMensagemEletronica().setNomeArquivoEntrada(msg.getMetaMensagem().getNome());
			lme.getMensagemEletronica().setIdOrigem(msg.getMetaMensagem().getIdOrigem());
		}
	}


	/**
	 * Builds a filter holding only the emitter CNPJ. A null result from consultarObjeto means no
	 * branch is registered, and the batch is rejected as an uncatalogued error.
	 */
	private void verificarFilialEmitente(EMensagemEletronicaPojo eme) throws ValidacaoException {

		EFilial filialFiltro = new EFilial();
		filialFiltro.setCnpj(eme.getCnpjEmit());
		EFilial efilial = NFILIAL.consultarObjeto(filialFiltro);

		if (efilial == null) {
			throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(),
					String.format("Filial com CNPJ %s nao cadastrada no sistema", eme.getCnpjEmit()));
		}
	}


	/**
	 *
	 * @param env
	 * @return true para marcar o xml modificado como vigente
	 * @throws ValidacaoException
	 * @throws DescartarException
	 */
	public static boolean verificarDuplicidade(EEnvelopeLote env) throws ValidacaoException, DescartarException {
		// When the key exists for the environment, it reuses the old cNF, reconciles the emission
		// type and recalculates the check digit, then lets verificarSubstituicao either replace
		// the stored copy (true) or throw. A key that is not stored returns false. processar
		// ignores the returned value.
		LOG.debug("Verificando duplicidade");

		EMensagemEletronicaPojo eme = env.getLote().getPrimeiraME();

		try{
			EMensagemEletronicaPojo oldme = NLoteME.getInstance().consultarMEPorUnicidade(eme.getChaveAcesso(), eme.getAmbiente());
			LOG.debug("XML Vigente encontrado no banco: " + oldme.getXmlVigente());

			verificarCNFAnterior(eme, oldme);
			verificarTipoEmissaoAnterior(eme, oldme);
			// Changing the cNF or the emission type changes the digits of the key, so the check
			// digit is recomputed before the key is compared or saved.
			eme.getChaveAcesso().recalculaDigitoVerificador(true);

			// From here the result is true or an exception, because verificarSubstituicao has no
			// false path.
			return verificarSubstituicao(env, oldme);
		}catch (NaoEncontradoException e) {
			LOG.debug(String.format("Chave '%s' nao encontrada no banco e sera persistida", eme.getChaveAcesso()));
		}

		return false;
	}

	/**
	 * Takes over the given cNF only when the new key's numeric code equals the eight-zero literal.
	 * Any other code supplied by the client is kept as is.
	 */
	private static void recalcularCodigoNumericoNaChave(EMensagemEletronicaPojo eme, String cNF) {
		ChaveAcesso chave = eme.getChaveAcesso();

		if ("00000000".equals(chave.getCodigoNumerico())) {
			chave.setCodigoNumerico(cNF);
			eme.setChaveAcesso(chave);
		}else{
			LOG.debug("Utilizarei cNF informado pelo cliente: " + chave.getCodigoNumerico());
		}
	}



	/**
	 * For messages whose receiving UF is the Federal District, every run of two or more spaces is
	 * collapsed to one. For example, "a   b" becomes "a b". Tabs and line breaks are not touched
	 * because the pattern matches spaces only.
	 */
	private void tratarEspecificidadesSefaz(List<? extends ELoteMensagemEletronicaPojo> lmes) {
		for (ELoteMensagemEletronicaPojo lme : lmes) {
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

			if (eme.getUfReceptora() == UF.DISTRITO_FEDERAL) {
				// para o DF, reduz sequencias de espacos a um unico espaco
				eme.setXmlVigente(
					eme.getXmlVigente().replaceAll("[ ]{2,}", " ")
				);
			}
		}
	}

	/**
	 * Returns at once when the accent-removal setting is false. Otherwise, for each message whose
	 * emitter company has a certificate, it replaces special characters and then removes
	 * duplicated spaces, and stores the result as the current XML.
	 */
	private void verificarAcentuacao(List<? extends ELoteMensagemEletronicaPojo> lmes) {
		if (!MEConfig.getInstance().getBoolean(MOTOR_KEYS.CONV_OOBJ_REMOVER_ACENTUACAO)) {
			return;
		}
		for (ELoteMensagemEletronicaPojo lme : lmes) {
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

			if( NEmpresa.getInstance().empresaTemCertificadoQuietly(eme.getCnpjEmit()) ){
				String xmlAjustado = Texto.substituirCaracteresEspeciais(eme.getXmlVigente());
				LOG.debug("Removendo acentuacao:\n" + Texto.truncar(xmlAjustado, 60));

				String removeEspacosDuplicados = Texto.removeEspacosDuplicados(xmlAjustado);

				LOG.debug("Espacos duplicados removidos:\n" + Texto.truncar(removeEspacosDuplicados, 60));
				eme.setXmlVigente(removeEspacosDuplicados);
			}
		}
	}


	/**
	 * Links the new message to its XML for the duration of the work, so that key changes reach the
	 * XML too. The finally block restores the earlier link state even if an exception occurs.
	 */
	private static void verificarCNFAnterior(EMensagemEletronicaPojo eme, EMensagemEletronicaPojo oldme) {

		// tentar usar mesmo cnf nas notas retransmitidas

		// atualizar a chave com relativo a versao e tipoemis antigo

		LOG.info("Ajustando chaves de acesso da Nova-ME e antiga-ME para manter o mesmo cNF (codigo numerico)");

		boolean xmlLinked = eme.isXmlLinked();
		try {
			eme.ligarAoXml(true);

			ChaveAcesso oldchaveAcesso = oldme.getChaveAcesso();
			LOG.debug("ME ja existe no banco, vou tentar utilizar mesmo cNF: " + oldchaveAcesso.getNoMask());

			// When the old version's key embeds the emission type, the old key string is re-read
			// under the new message's version, so that getCodigoNumerico takes the cNF from the
			// positions that version uses.
			if (oldme.getVersaoMe().isChaveAcessoComTipoEmissao()) {
				oldchaveAcesso = new ChaveAcesso(oldchaveAcesso.getNoMask(), eme.getVersaoMe());
			}
			recalcularCodigoNumericoNaChave(eme, oldchaveAcesso.getCodigoNumerico());
		} finally {
			eme.ligarAoXml(xmlLinked);
		}
	}

	/**
	 * Chooses one of four cases by whether the new and the old emission types are normal or
	 * contingency. It may copy the old contingency data, force SEFAZ_NORMAL, or keep the new type,
	 * and then it rebuilds the key.
	 */
	private static void verificarTipoEmissaoAnterior(EMensagemEletronicaPojo eme, EMensagemEletronicaPojo oldme) throws ValidacaoException {
		// compara o tipo de emissao da nova ME com o da ME ja existente no banco
		TIPO_EMISSAO newTpEmis = eme.getTipoEmissao();
		TIPO_EMISSAO oldTpEmis = oldme.getTipoEmissao();
		ChaveAcesso oldch = oldme.getChaveAcesso();
		LOG.info(String.format("Comparacao entre tpEmis da nova ME %s, e da antiga %s.", newTpEmis, oldTpEmis));

		// com a propriedade abaixo definida, a troca do tipo de emissao nao e rejeitada
		// mesmo que a ME no banco nao permita alteracao do tipo de emissao
		boolean isRetornaArquivoRetornoStatusFinal = ConfigFactoryDelegate.getInstance().getBoolean(MOTOR_KEYS.RETORNA_ARQUIVO_RETORNO_STATUS_FINAL);

		// Rejects only when all three conditions hold: the final-status return setting is off, the
		// two types differ, and the stored message forbids a change of type. Equal types never
		// reach this rejection.
		if( !isRetornaArquivoRetornoStatusFinal &&  false == oldTpEmis.equals(newTpEmis) && false == oldme.podeAlterarTipoEmissao() ){
			String msg = String.format("ME de chave %s ja consta no banco com status que nao permite substituicao do tipo de emissao.", oldch.getNoMask());
			LOG.info(msg);
			throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoSubstituicaoNaoPermitidaOobj(), msg);
		}

		// When both types are normal, the method returns early and skips refazerChaveAcesso at the
		// end.
		if( newTpEmis.isEmissaoNormal() && oldTpEmis.isEmissaoNormal() ){
			// nota antiga e nova em SEFAZ NORMAL
			// manter comportamento original
			LOG.info("Tipo de emissao da nova ME igual ao tipo de emissao da antiga ME.");
			return;
		}else if( newTpEmis.isEmissaoNormal() && false == oldTpEmis.isEmissaoNormal() ){
			// se a nova ME esta em SEFAZ e a antiga em CONTINGENCIA:
			LOG.info(String.format("Nova ME com emissao %s e antiga ME com contingencia %s.", newTpEmis.getDescricao(), oldTpEmis.getDescricao()));

			// The old contingency data is kept unless the old batch link is rejected and has no
			// DPEC registration number. For example, a rejected old link with a null NRegDpec
			// leaves the new normal type in place.
			if( false == oldme.getLoteMeVigente().getStatus().isStatusRejeitada() || oldme.getLoteMeVigente().getNRegDpec() != null ){
				// manter o tipo de emissao e a justificativa de contingencia da nota antiga
				LOG.info("Manterei informacoes de contingencia (dhCont, xJust).");
				mantemInfoContingenciaAntigo(eme, oldme);
			}

		}else if( false == newTpEmis.isEmissaoNormal() && oldTpEmis.isEmissaoNormal() ){
			// se a nova ME esta em contingencia e a antiga esta em SEFAZ:
			LOG.info(String.format("Nova ME com emissao em contingencia %s e antiga ME com %s.", newTpEmis.getDescricao(), oldTpEmis.getDescricao()));

			// When the stored copy forbids a change of type, the new contingency request is
			// overridden with SEFAZ_NORMAL, the same type the old message had.
			if (false == oldme.podeAlterarTipoEmissao()) {
				LOG.info(String.format("ME %s com tpEmis %s ja esta com status que nao permite alteracao do tipo de emissao.",	oldch.getNoMask(), oldTpEmis.getDescricao()));
				eme.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
			}else{
				LOG.info(String.format("ME %s sendo aplicada %s e chave %s conforme determinado pela configuracao/ERP.",
						oldch.getNoMask(), newTpEmis.toString(), eme.getChaveAcessoString()));
			}

		}else{
			// nova e antiga ME em contingencia

			if (!oldme.podeAlterarTipoEmissao()) {
				// In the both-contingency case, the old contingency data wins only when the stored
				// copy forbids a change. Otherwise the new type stays, whether or not the keys
				// differ.
				LOG.info("Conflito de contingencias entre a nova e a antiga ME.");
				// conflito entre 2 tipos de contingencia
				// manter informacoes de contingencia antiga
				LOG.info("Manterei informacoes de contingencia (dhCont, xJust).");
				mantemInfoContingenciaAntigo(eme, oldme);

			}else if( false == oldch.getNoMask().equals(eme.getChaveAcessoString()) ){
				LOG.info(String.format("ME %s / %s mudando para %s / %s conforme determinado pela configuracao/ERP",
						oldch.getNoMask(), oldTpEmis.toString(),
						eme.getChaveAcessoString(), newTpEmis.toString()));
			}else{
				LOG.info(String.format("ME mantera chave %s / %s",  eme.getChaveAcessoString(), newTpEmis.toString()));
			}

		}

		// Rebuilds the key from the fields as they now stand, and logs only when the call returns
		// true.
		if( eme.refazerChaveAcesso() ){
			LOG.info("Chave recalculada: " + eme.getChaveAcessoString());
		}
	}

	/** @param eme nota nova
	 * @param oldme nota antiga
	 */
	private static void mantemInfoContingenciaAntigo(EMensagemEletronicaPojo eme, EMensagemEletronicaPojo oldme){
		boolean xmlLinked = eme.isXmlLinked();
		boolean xmlLinkedOld = oldme.isXmlLinked();
		try {
			eme.ligarAoXml(true);
			oldme.ligarAoXml(true);
			eme.setTipoEmissao(oldme.getTipoEmissao());

			// verificar versoes especificas para alterar tipo de emissao
			if( eme.getVersaoMe().isExigeJustificativaContingencia(eme.getTipoEmissao()) ){
				copiarJustificativaDataContingencia(eme, oldme);
			}
		} finally {
			eme.ligarAoXml(xmlLinked);
			oldme.ligarAoXml(xmlLinkedOld);
		}
	}

	/** Copia justificativa e data de entrada em contingencia da nota antiga para a nova,
	 * usando o acionamento de contingencia ou valores padrao quando ausentes.
	 * @param eme nota nova
	 * @param oldme nota antiga
	 */
	private static void copiarJustificativaDataContingencia(EMensagemEletronicaPojo eme, EMensagemEletronicaPojo oldme) {
		// When either message does not implement IInfoContingencia, nothing is copied and no error
		// is raised.
		if (eme instanceof IInfoContingencia && oldme instanceof IInfoContingencia) {
			IInfoContingencia infoNova = (IInfoContingencia) eme;
			IInfoContingencia infoAntiga = (IInfoContingencia) oldme;

			// The justification falls back in this order: the old message's own value, processed
			// by tratarTextoParaXmlDfe, then the contingency activation's justification, then this
			// fixed text. The date follows the same order and ends with the current time.
			String justificativaPadrao = "Falha de comunicacao com sistema receptor da SEFAZ";
			if (StringUtils.isBlank(infoAntiga.getJustificativa())) {
				if (oldme.getAcionamentoContingencia() != null) {
					infoNova.setJustificativa(oldme.getAcionamentoContingencia().getJustificativa());
				} else {
					LOG.warn("Nao pude determinar uma justificativa. Utilizarei uma generica: " + justificativaPadrao);
					infoNova.setJustificativa(justificativaPadrao);
				}
			} else {
				infoNova.setJustificativa(DFeUtil.tratarTextoParaXmlDfe(infoAntiga.getJustificativa()));
			}

			if (infoAntiga.getDataHoraEntradaContingencia() == null) {
				if (oldme.getAcionamentoContingencia() != null) {
					infoNova.setDataHoraEntradaContingencia(oldme.getAcionamentoContingencia().getDataInicial());
				} else {
					LOG.warn("Nao pude determinar a data de entrada em contingencia. Utilizarei a data atual: " + new Date());
					infoNova.setDataHoraEntradaContingencia(new Date());
				}
			} else {
				infoNova.setDataHoraEntradaContingencia(infoAntiga.getDataHoraEntradaContingencia());
			}
		}
	}

	/* ***********************************************************************************************************************************************
	 * Reprocessar retorno de consumo indevido
	 * *******************************************************************************************************************************************
	 */
	private Boolean validarReprocessamentoConsumoIndevido(EEnvelopeLote env) {
		LOG.info("Verificando CSTAT 656 - INICIO");
		EMensagemEletronicaPojo eme = env.getLote().getPrimeiraME();
		try {
			EMensagemEletronicaPojo oldme = NLoteME.getInstance().consultarMEPorUnicidade(eme.getChaveAcesso(), eme.getAmbiente());

			// The query to SEFAZ is made only for the three return kinds tested in
			// cstatAtualRequerReconsultaDoLote. Any other stored return goes straight to the final
			// true.
			if (oldme != null && cstatAtualRequerReconsultaDoLote(oldme.getLoteMeVigente().getRetornoProcessamentoSefaz())) {

				LOG.info("Encontrei o CSTAT " + oldme.getLoteMeVigente().getCodigoRetornoProcessamentoSefaz() + " irei consultar este documento na SEFAZ.");

				ConsultaStatusDFeServiceImpl statusDFeService = new ConsultaStatusDFeServiceImpl();
				RetConsSit retConsSit = null;

				// A ConsultarException raised here is caught below. It is only logged, and the
				// method then returns true, so the batch is processed.
				retConsSit = statusDFeService.consultar(oldme.getChaveAcesso(), oldme.getVersaoMe(), oldme.getAmbiente(), oldme.getUfReceptora());
				LOG.info("RetConsSit Retornado = " + retConsSit);

				// In these two rejections nothing is updated, and the flow falls through to return
				// false.
				if (retConsSit.getCStat().isRejeicaoConsumoIndevido() || retConsSit.getCStat().isRejeicaoCnpjTransmissorDoLoteDiferenteDoCnpjTransmissorDaConsulta()) {

				} else if (retConsSit.getCStat().isRejeicaoNaoConstaSefaz()) {
					LOG.info("Documento n\u00e3o encontrado na SEFAZ, irei reprocessar o documento!");
					return true;
				} else if (retConsSit.getCStat().isEpecHomologado()) {
					LOG.info("O lote atual est\u00e1 com rejei\u00e7\u00e3o " + oldme.getLoteMeVigente().getCodigoRetornoProcessamentoSefaz() + ", por\u00e9m identifiquei que h\u00e1 um EPEC "
					+ "homologado pro DFe, irei reprocessar o documento!");
					return true;
				} else {
					// Atualiza o documento
					atualizaLote(retConsSit, oldme);
				}
				LOG.info("Verificando CSTAT 656 - FIM");
				LOG.info("N\u00e3o irei Reprocessar o documento pois ocorreu consumo indevido!");
				return false;
			}
		} catch (NaoEncontradoException e) {
			LOG.info("N\u00e3o encontrei o documento no modelo antigo, irei buscar no modelo novo!");
			try {
				// The new-model lookup uses emitter CNPJ, environment value, series and document
				// number rather than the access key. The repository is chosen by the model read
				// from the key.
				DFe dfe = DFeLegacyRepository.getRepository(eme.getChaveAcesso().getModelo())
						.findByCnpjAmbienteModeloSerieNumero(eme.getCnpjEmitString(), eme.getAmbiente().getValue(), eme.getSerie(), eme.getNumrDocumentoFiscal());
				if(dfe != null
						&& dfe.getCstatType().isAutorizacaoHomologada()) {

					LOG.info("Documento encontrado no modelo novo e esta autorizado, irei entregar o retorno de autorizacao do documento enviado anteriormente");
					reentregarRetornoDeEnvioAnterior(env, dfe, eme);
					return false;
				}
			} catch (Exception ex) {
				// Any failure in the new-model lookup or re-delivery is only logged, and the
				// method goes on to return true, so the batch is processed again.
				LOG.error("Nao consegui gerar o retorno da emissao anterior. Motivo:", ex);
			}
			LOG.info("N\u00e3o encontrei o documento na base ou n\u00e3o est\u00e1 autorizado, irei processar!");
		}catch (ConsultarException e) {
			LOG.error("Erro ao consultar documento na SEFAZ ", e);
		}
		LOG.info("Verificando CSTAT 656 - FIM");
		LOG.info("Encontrei o CSTAT " + eme.getLoteMeVigente().getCodigoRetornoProcessamentoSefaz() + " irei utilizar o documento recebido.");
		return true;
	}

	/**
	 * Rebuilds a batch from the stored proc XML. For MDFE and CTE the return is the DFe's cStat,
	 * and for other models it is the batch-processed message. The batch is marked authorized and
	 * processed, the incoming message is replaced with the rebuilt one, the batch is stored and
	 * the return file is regenerated.
	 */
	private void reentregarRetornoDeEnvioAnterior(EEnvelopeLote env, DFe dfe,
			EMensagemEletronicaPojo eme) throws br.com.zenmeren.util.exception.ValidacaoException,
			LoteHandlingException {
		String procXml = dfe.getDocumentoVigente().getDados();
		ELotePojo eLotePojo = EMensagemEletronicaPojo.montarLoteFromProcAutodetect(procXml);
		eLotePojo.setIdLoteERP(Long.valueOf(dfe.getLote().getIdLote()));
		eLotePojo.setRetornoProcLote( (MODELO_ME.MDFE.equals(dfe.getModeloType()) || MODELO_ME.CTE.equals(dfe.getModeloType())) ? dfe.getCstatType() : MensagemBuilder.mensagemLoteProcessado());

		// Uses the first message built from the proc XML, so the proc must yield at least one
		// message.
		EMensagemEletronicaPojo emeTemp = eLotePojo.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		emeTemp.setNomeArquivoEntrada(env.getMetaMensagem().getNome());

		ELoteMensagemEletronicaPojo loteMeVigente = emeTemp.getLoteMeVigente();
		loteMeVigente.setStatusString(ELoteMensagemEletronicaPojo.STATUS_ME.AUTORIZADA.getValue());
		eLotePojo.setStatusLote(ELotePojo.STATUS_LOTE.LOTE_PROCESSADO);

		// The incoming message takes the rebuilt content and link, so RegeraRetorno works from the
		// authorized data rather than from what was sent.
		eme.substituir(emeTemp, loteMeVigente);
		incluirLote(eLotePojo);
		RegeraRetorno.regerarRetorno(eme);
	}

	/**
	 * A null message gives false. Any one of the three rejection kinds gives true.
	 */
	private static boolean cstatAtualRequerReconsultaDoLote(Mensagem mensagem) {
		if (mensagem != null && (mensagem.isRejeicaoConsumoIndevido() || mensagem.isRejeicaoCnpjTransmissorDoLoteDiferenteDoCnpjTransmissorDaConsulta() || mensagem.isRejeicaoErroNaoCatalogado())) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the stored DFe from the query result, saves it through NLoteME and closes the
	 * current entity manager. Every exception is logged and swallowed, so the caller still returns
	 * false.
	 */
	@Sincronizar
	private static void atualizaLote(RetConsSit retConsSit, EMensagemEletronicaPojo oldme) {
		try {
			LOG.info("Atualizando documento persistente - INICIO");
			ConsultaStatusDFeServiceImpl consultaStatusDFeService = new ConsultaStatusDFeServiceImpl();
			consultaStatusDFeService.atualizaDFeEmitido(retConsSit, oldme);
			NLoteME.getInstance().alterar(oldme, true);
			JpaDaoImplJse.closeCurrentEntityManager();

			LOG.info("Atualizando documento persistente - FIM");
		} catch (Exception e) {
			LOG.error("Erro ao atualizar documento persistente ", e);
		}
	}

	/* ***********************************************************************************************************************************************
	 * Processamento da Recepcao
	 * *******************************************************************************************************************************************
	 */


	/**
	 * Assina o xml vigente de cada mensagem eletronica do lote
	 * @param elote
	 * @throws RecepcaoException
	 */
	protected void assinar(ELotePojo elote) throws RecepcaoException, ValidacaoException {
		// For each message, the certificate is looked up by the emitter CNPJ. A missing
		// certificate and an expired certificate each become a ValidacaoException with its own
		// rejection message, before anything is stored.
		for (ELoteMensagemEletronicaPojo lme : elote.getListLoteMensagemEletronica()) {
			EMensagemEletronicaPojo me = lme.getMensagemEletronica();

			UCpfCnpj cnpj = me.getCnpjEmit();
			DadosCertCliente dc;
			try {
				dc = locCert.localizarDadosCert(cnpj);
			} catch (CertificadoNaoLocalizadoException e) {
				throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e.getMessage(), e);
			} catch (CertificadoVencidoException e) {
				throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoCertificadoAssinaturaVencido(), e.getMessage(), e);
			}

			LOG.debug("Assinando com certificado: " + dc.toString());
			try {
				String xml = me.getXmlVigente();

				// The signer also receives the model and the key string. Security and I/O failures
				// become a RecepcaoException, and a SAXException becomes an unchecked error.
				xml = ConversorUtil.getInstance().assinar(dc, xml, me.getModelo(),me.getChaveAcessoString());
				me.setXmlVigente(xml);
			} catch (GeneralSecurityException | XMLSecurityException | IOException e) {
				throw new RecepcaoException("Falha na assinatura da mensagem eletronica.", e);
			} catch (SAXException e) {
				// nao acontecera
				throw new RuntimeException("Erro inesperado (parse falhou depois do schema ja validado).");
			}
		}
	}

	/**
	 * Links the first message to its XML, writes the batch, runs the separator, closes the entity
	 * manager and destroys every message. Checked failures from these steps are wrapped in a
	 * RecepcaoException. The messages are destroyed only when every earlier step succeeds.
	 */
	@Metric
	public void processar(EEnvelopeLote env) throws RecepcaoException {
		try {
			ELotePojo lote = env.getLote();
			lote.getPrimeiraME().ligarAoXml(true);

			// Called before incluirLote, so any pause it applies happens before the batch is
			// written.
			LockTabelasMe.darPausaSeSolicitado();
			incluirLote(lote);

			getSeparador().separar(env);
			// Closed after separation, so the separator still has the entity manager that was used
			// to write the batch.
			JpaDaoImplJse.closeCurrentEntityManager();

			for (ELoteMensagemEletronicaPojo lme : lote.getListLoteMensagemEletronica()) {
				lme.getMensagemEletronica().destroy();
			}

			LOG.debug("Recepcao do lote concluida: " + env.getIdentificacao());
		} catch (SeparacaoException | BaseException | br.com.zenmeren.util.exception.ValidacaoException e) {
			throw new RecepcaoException(e);
		}
	}

	/**
	 * Writes the batch with NLoteME and then logs the full XML built by montarXml, so the logged
	 * XML reflects the batch after it was stored.
	 */
	protected void incluirLote(ELotePojo lote) throws br.com.zenmeren.util.exception.ValidacaoException {
		String loteIdentificacao = lote.getIdentificacao();
		LOG.debug("Incluindo ME no banco: " + loteIdentificacao);
		NLoteME.getInstance().incluir(lote, true);
		LOG.debug(String.format("XML do lote %s:\n%s", loteIdentificacao, lote.montarXml()));
	}

	/**
	 *
	 * @param env
	 * @param oldeme
	 * @return true para o xml modificado passar a estar vigente
	 * @throws ValidacaoException
	 * @throws DescartarException
	 */
	private static boolean verificarSubstituicao(EEnvelopeLote env, EMensagemEletronicaPojo oldeme) throws ValidacaoException, DescartarException {
		EMensagemEletronicaPojo eme = env.getLote().getPrimeiraME();
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();

		if (!eme.getCnpjEmit().isValidCnpj() && !eme.getCnpjEmit().isValidCpf()) {
			// Cnpj emitente invalido
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoCnpjEmitenteInvalidoOobj());
		}

		ELoteMensagemEletronicaPojo lmeAntiga = oldeme.getLoteMeVigente();
		ELoteMensagemEletronicaPojo.STATUS_ME status = lmeAntiga.getStatus();

		// A null value means the force flag has not been read yet. The batch-status check reads it
		// only in that case, and otherwise reuses the value read here.
		Boolean forcar = null;

		LOG.debug("Status da ME antiga no banco: " + status);
		LOG.debug("Status da ME nova no banco: "   + lme.getStatus());

		if (permitirSubstituicaoStatusInutilizada(eme, lmeAntiga, lme)) {
			oldeme.substituir(eme, lme);
			LOG.info("DFe antigo substituido no banco");
			return true;
		} else {
			if (status.isStatusPermiteSubstituicao() == false) {

				forcar = (ConfigFactoryDelegate.getInstance(oldeme.getCnpjEmit(), true).getBoolean(MEConfig.ME_KEYS.RECEPCAO_FORCAR_SUBSTITUICAO));
				if (forcar && !(status.isStatusAutorizadaAnteriormente() || status.isProcessamentoInterrompido())) {
					LOG.warn(String.format(
							"Forcando, conforme parametro RECEPCAO_FORCAR_SUBSTITUICAO, substituicao da ME '%s' que ja foi recebida anteriormente e encontra-se com status '%s', que nao permitiria substituicao",
							oldeme.getChaveAcesso().getNoMask(), status));
				} else {
					// The DescartarException is not caught by the LoteHandlingException handler,
					// so it leaves the method. If regenerating the return fails, that failure is
					// only logged and the ValidacaoException below is thrown instead.
					if (EmpresaConfig.getInstance(eme.getCnpjEmit(), true).getBoolean(MOTOR_KEYS.REGERAR_RETORNO_SUBSTITUICAO_CONSUMADA) && status.isStatusRetornoGerado()) {
						LOG.debug("Regerando retorno pois ERP tentou emitir novamente");
						try {
							oldeme.setNomeArquivoEntrada(env.getMetaMensagem().getNome());
							RegeraRetorno.regerarRetorno(oldeme);
							throw new DescartarException();
						} catch (LoteHandlingException e) {
							LOG.error(e.getMessage(), e);
						}
					}

					LOG.error("Lancando excecao de ValidacaoException pois nao \u00e9 permitida substituicao");

					throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoSubstituicaoNaoPermitidaOobj(),
							String.format("Mensagem '%s' ja foi recebida anteriormente e encontra-se com status '%s', que nao permite substituicao", oldeme.getChaveAcesso().getNoMask(), status));
				}
			}

			// A consumed batch, or a typical batch whose link is not rejected, needs the force
			// flag. Without it the substitution is refused.
			ELotePojo.STATUS_LOTE statusLote = lmeAntiga.getLote().getStatusLote();
			LOG.info("Status do lote: " + statusLote);
			if (statusLote.isStatusLoteConsumado() ||
					(statusLote.isStatusLoteTipico() && lmeAntiga.getStatus().isStatusRejeitada() == false)) {
				LOG.info("Validando forcar substituicao");
				if( forcar == null ){
					forcar = ConfigFactoryDelegate.getInstance(oldeme.getCnpjEmit(), true).getBoolean(MEConfig.ME_KEYS.RECEPCAO_FORCAR_SUBSTITUICAO);
				}

				if (forcar) {
					LOG.warn(String.format(
							"Forcando, conforme parametro RECEPCAO_FORCAR_SUBSTITUICAO, a substiuicao da ME '%s' que ja foi recebida anteriormente e o lote encontra-se com status '%s', que nao permitiria substituicao",
							oldeme.getChaveAcesso().getNoMask(), statusLote));
				} else {
					String message = String.format("A ME '%s' ja foi recebida anteriormente e o lote encontra-se com status '%s', que nao permite substituicao", oldeme.getChaveAcesso().getNoMask(),
							statusLote);
					LOG.info(message);
					throw new ValidacaoException(MensagemBuilder.mensagemRejeicaoSubstituicaoNaoPermitidaOobj(), message);
				}
			}
		}

		// Reached when no rule refused the substitution. The stored message takes the new content
		// and link, and the method returns true.
		oldeme.substituir(eme, lme);
		LOG.info("DFe antigo substituido no banco");

		return true;
	}

	/**
	 *
	 * @param eme Mensagem Nova
	 * @param lmeAntiga Mensagem Antiga
	 * @param lme Mensagem atual
	 * @return
	 * true -> permitir substituicao do DFE antigo inutilizado
	 * false -> nao permitir a substituicao
	 */
	public static boolean permitirSubstituicaoStatusInutilizada(EMensagemEletronicaPojo eme, ELoteMensagemEletronicaPojo lmeAntiga, ELoteMensagemEletronicaPojo lme) {
		// apenas CT-e permite esta substituicao
		boolean isCte = MODELO_ME.CTE.equals(eme.getModelo());

		if(isCte)
		{
			//caso especifico CT-e inutilizado
			boolean isStatusAntigoInutilizacao =
					(lmeAntiga.getStatus() != null) &&
					(STATUS_DFE.INUTILIZADA.equals(lmeAntiga.getStatus().getStatusDFe()));

			boolean isStatusAtualNaoProcessado =
					(lme.getStatus() != null) &&
					(STATUS_DFE.NAO_PROCESSADA.equals(lme.getStatus().getStatusDFe()));

			if(isStatusAntigoInutilizacao && isStatusAtualNaoProcessado)
			{
				//situacao que deve ser simplesmente substituida no banco
				return true;
			}else{
				return false;
			}
		}

		return false;
	}

}
