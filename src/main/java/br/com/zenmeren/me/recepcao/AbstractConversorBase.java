/*
 * Base for converters that turn a raw received message into a processable one. converter first
 * picks a version, then runs the compatible pre-converters in list order over a clone of the
 * message, and finally hands the result and the version to the subclass's
 * montarMensagemProcessavel. The version comes from the value informed by the ERP, then from the
 * lot version determiner, and last from the preferred version for model and operation. Event
 * helpers fill in a DFe's authorization protocol number, taken from the message or from the
 * database.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLote;
import br.com.zenmeren.dfe.versao.DeterminadorVersaoLoteFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.utils.core.exceptions.SystemException;

public abstract class AbstractConversorBase implements ConversorVersionAware {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractConversorBase.class); 

	/**
	 * Decides whether a raw message belongs to this converter; it is built from xconv when given,
	 * otherwise from the default input pattern.
	 */
	final protected ReconhecedorPadraoEntrada reconhecedor;
	protected DeterminadorVersaoLote determinadorVersaoLoteDFe;

	/**
	 * getPadraoEntradaDefault and getModelo run here, before subclass field initializers, so
	 * overrides must not rely on subclass instance state.
	 */
	protected AbstractConversorBase(Element xconv) {
		LOG.debug("Padrao do nomenclatura de entrada da classe {}: {}", getClass().getSimpleName(), getPadraoEntradaDefault());
		reconhecedor = xconv != null ? new ReconhecedorPadraoEntrada(this, xconv) : 
			new ReconhecedorPadraoEntrada(getPadraoEntradaDefault());

		this.determinadorVersaoLoteDFe = FactoryUtil.getFactory()
				.get(DeterminadorVersaoLoteFactory.class).getDeterminadorVersaoLote(getModelo());
	}

	public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {

		EConteudoCustomizado ecustom = new EConteudoCustomizado();

		// The version is decided on the untouched message, before any pre-converter runs, so
		// pre-converters cannot change which of them are compatible.
		VERSAO_ME versao = determinarVersaoAtual(msg);

		List<PreConversor> preConversorList = getPreConversores();

		// Each pre-converter receives the clone or the previous one's output, never msg itself.
		EMensagemCrua msgaux = msg.clone();

		if (CollectionUtils.isNotEmpty(preConversorList)) {

			for (PreConversor preconv : preConversorList) {

				String nome = preconv.getClass().getSimpleName();

				if (preconv.isCompativel(versao)) {
					LOG.debug(
							"Pre-convertendo com {} - inicio", nome);

					// The output feeds the next pre-converter, and ecustom collects custom content
					// across all of them; with A compatible and B not, only A's output reaches
					// montarMensagemProcessavel.
					msgaux = preconv.preConverter(msgaux, ecustom);
					LOG.debug(
							"Pre-convertendo com {} - fim", nome);
				} else {
					LOG.debug(
							"Pre-conversor {} nao compativel com versao atual {} - ignorando",
							nome, versao);
				}
			}
		}

		return montarMensagemProcessavel(msgaux, ecustom, versao);
	}

	private VERSAO_ME determinarVersaoAtual(EMensagemCrua msg)
			throws ConversaoException {

		String strVersaoErp = getVersaoInformadaErp(msg);

		// A non-blank ERP value wins and is trimmed first, so surrounding spaces do not affect the
		// lookup.
		if (StringUtils.isNotBlank(strVersaoErp)) {
			return VERSAO_ME.from(strVersaoErp.trim(), getModelo(),
					getOperacao());
		}

		// Reached only when the ERP value is blank; a null result falls through to the preferred
		// version.
		VERSAO_ME versaoDestino = determinarVersaoDestino(msg);
		if (versaoDestino != null) {
			return versaoDestino;
		}

		return DFeUtil.getVersaoPreferida(getModelo(), getOperacao());
	}

	protected abstract String getVersaoInformadaErp(EMensagemCrua msg);

	protected abstract EMensagemProcessavel montarMensagemProcessavel(
			EMensagemCrua msg, EConteudoCustomizado ecustom, VERSAO_ME versao)
					throws ConversaoException ;

	public boolean reconhece(EMensagemCrua msg) {
		if (getReconhecedor() == null) {
			return false;
		}
		return getReconhecedor().reconhece(msg);
	}

	public ReconhecedorPadraoEntrada getReconhecedor() {
		return this.reconhecedor;
	}

	/**
	 * Asks the lot determiner for this model; when reached from determinarVersaoAtual, the ERP
	 * value passed here is blank.
	 */
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua m) throws ConversaoException {
		return this.determinadorVersaoLoteDFe.getVersaoLote(getVersaoInformadaErp(m), getOperacao());
	}

	public NLoteME getNLoteMe() {
		return NLoteME.getInstance();
	}
	
	/**
	 * Returns a new list of the pre-converters compatible with versaoOrigem, in their original
	 * order, empty when none match.
	 */
	public List<PreConversor> getPreConversores(VERSAO_ME versaoOrigem) {
		List<PreConversor> list = new ArrayList<>();
		
		for (PreConversor preconversor : getPreConversores()) {
			if (preconversor.isCompativel(versaoOrigem))
				list.add(preconversor);
		}
		
		return list;
	}
	
	public abstract List<PreConversor> getPreConversores();

	/**
	 * Rejects the key when its string form is blank, citing the given text in the rejection.
	 */
	public static ChaveAcesso tratarChaveAcesso(String chaveAcessoStr)
			throws ConversaoException {
		ChaveAcesso chave = new ChaveAcesso(chaveAcessoStr);
		if (StringUtils.isBlank(chave.toString()))
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoChaveAcessoInvalida(chaveAcessoStr));
		return chave;
	}

	/**
	 * nProt is parsed before the peripheral check, so a non-numeric value throws
	 * NumberFormatException even for peripheral events, which otherwise skip the database and end
	 * with no protocol. A SystemException only logs and clears the protocol, so conversion goes
	 * on. A NaoEncontradoException clears it and rejects, and any other exception is logged as an
	 * error and rejected with the same missing-DFe message.
	 */
	void setarNprotDoDfe(EEventoDFe eventoDfe, String nProt,
			boolean origemPeriferico) throws ConversaoException {

		Long nprot = null;
		if (StringUtils.isNotBlank(nProt)) {
			nprot = Long.parseLong(nProt);
		}

		if (origemPeriferico) {
			LOG.info("Evento vem do periferico, portanto nao sera realizada consulta ao banco de dados.");
			eventoDfe.setNProtStatusDFe(null);
			return;
		}

		ChaveAcesso chAcesso = eventoDfe.getChaveAcesso();
		try {
			consultarNprotDfe(eventoDfe, chAcesso, nprot);

		} catch (SystemException e) {
			LOG.warn(
					"Nao ha conexao com banco ou a nota nao existe na base. Nao é possivel emitir o evento. {}",
					e.getMessage());

			eventoDfe.setNProtStatusDFe(null);
		} catch (NaoEncontradoException e) {
			LOG.warn(
					"Nao ha conexao com banco ou a nota nao existe na base. Nao é possivel emitir o evento. {}",
					e.getMessage());

			eventoDfe.setNProtStatusDFe(null);

			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso));
		} catch (Exception e) {
			LOG.error("Excecao inesperada, ", e);
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso));
		}
	}

	/**
	 * Searches lot records first and falls back to the new DFe model; a not-found from that
	 * fallback reaches the caller. A protocol given in the message is kept, and only a null one is
	 * replaced: null nprot with stored "123" yields 123.
	 */
	private void consultarNprotDfe(EEventoDFe eventoDfe,
			ChaveAcesso chAcesso, Long nprot) throws ConversaoException, NaoEncontradoException {

		LOG.info("Buscando DFe relacionado ao Evento: {}", 
				eventoDfe.getTipoEvento().getDescricao());

		TIPO_AMBIENTE tpAmb =  eventoDfe.getTpAmb();

		try {
			EMensagemEletronicaPojo eme = getNLoteMe().
					consultaDfePorChaveAcessoOuDadosNota(chAcesso, tpAmb);

			// Se o protocolo do DFe veio vazio, usa o registrado no banco
			if (nprot == null) {
				Long nProtAutorizacao = eme.getLoteMeVigente().getNProtAutorizacao();
				nprot = validarNprotDfe(eventoDfe, chAcesso, nProtAutorizacao.toString());
			}

		} catch (NaoEncontradoException e) {

			// Nao encontrado no lote, busca no modelo novo de DFe
			DFe dfe = getNLoteMe().consultarDFeNoModeloNovo(chAcesso, eventoDfe.getModelo(), tpAmb); 

			// Se o protocolo do DFe veio vazio, usa o registrado no banco
			if (nprot == null) {
				nprot = validarNprotDfe(eventoDfe, chAcesso, dfe.getNumeroProtocolo());
			}
		}

		eventoDfe.setNProtStatusDFe(nprot);
	}

	/**
	 * Accepts only non-blank digit strings, so "12a" or "-5" gets the missing-DFe rejection;
	 * digits beyond the long range throw NumberFormatException.
	 */
	private long validarNprotDfe(EEventoDFe eventoDfe, IChaveAcesso chAcesso, String nprot)
			throws ConversaoException {
		if (StringUtils.isBlank(nprot) || !StringUtils.isNumeric(nprot)) {
			LOG.warn(
					"DFe sem NProt de autorizacao. [Não é possivel registrar evento {}, pois não está autorizado no sistema. Chave de acesso:  {} ]",
					eventoDfe.getTipoEvento(), chAcesso);
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoEventoDfeInexistenteOobj(chAcesso));
		}

		return Long.parseLong(nprot);
	}
}
