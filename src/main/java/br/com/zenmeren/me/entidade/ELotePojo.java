/*
 * Persistent base entity for a batch of electronic fiscal messages sent to the tax authority in
 * one transmission, mapped by JPA to a joined-inheritance table whose subclasses supply the
 * message list, the model and the association factories. Version, receiving state and environment
 * are filled lazily from the first message in the list, so that list must be populated and
 * non-empty before those getters run or the entity is persisted. Enum and message fields reach the
 * database through paired String or Integer accessors that convert to and from codes. montar
 * builds a one-message batch, clone copies header fields into a new subclass instance, and
 * montarNovo builds a retry batch whose new associations each message is re-pointed to. The nested
 * STATUS_LOTE enum holds the lifecycle codes and groups them for status checks.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * Lote que contem as mensagens eletronicas enviadas na mesma transmissao ao Fisco.<br />
 */
@Entity
@Table(name = "eng_lote")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class ELotePojo extends TransferObject<Long> implements Processavel, Cloneable {

	private static final long serialVersionUID = -8979714302524873110L;

	/**
	 * Mapped to a non-nullable column, so it must be set before the batch is persisted.
	 */
	private Long idLoteERP;
	
	/**
	 * Defaults to the moment of construction, and it is the last fallback in
	 * getDataUltimaInteracao.
	 */
	private Date dataCriacao = new Date();
	
	private String versao;
	
	private UF ufReceptora;
	
	/**
	 * A new batch starts as not transmitted. The database stores the enum's three-letter code, not
	 * its name.
	 */
	private STATUS_LOTE statusLote = STATUS_LOTE.LOTE_NAO_TRANSMITIDO;
	
	private TIPO_AMBIENTE ambiente;
	
	private TIPO_EMISSAO tipoEmissao;
	
	private Date dataHoraEnvio;
	
	private Date dataHoraRecibo;
	
	private String timeZoneDataHoraRecibo;
	
	private Date dataHoraReciboLocal;
	
	private Date dataHoraProcessamento;
	
	private Date dataHoraProcessamentoLocal;
	
	private Long numrRecibo;
	
	private Mensagem retornoProcLote;
	
	private Mensagem retornoRecebimento;
	
	/**
	 * Subclasses expose this list through the abstract getter. Every lazy getter and getPrimeiraME
	 * reads index 0, so an empty list makes them throw IndexOutOfBoundsException.
	 */
	protected List<? extends ELoteMensagemEletronicaPojo> listLoteMensagemEletronica;
	
	private String versaoAplicativoSefaz;
	
	/**
	 * montarNovo(true) gives the new batch this value plus one.
	 */
	private int numeroTentativa = 0;
	
	/**
	 * Computed once from the date fallback chain in its getter and then cached.
	 */
	private Date dataUltimaInteracao;
	
	/**
	 * Defaults to true. montarXml reads it through BooleanUtils.isTrue, so a null from the
	 * database counts as false.
	 */
	private Boolean sincrono = true;
	
	/**
	 * The key comes from the seq_id_lote sequence. An allocationSize of 1 means each insert takes
	 * one sequence value rather than a reserved block.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_lote")
	@SequenceGenerator(name = "seq_id_lote", allocationSize = 1, sequenceName = "seq_id_lote")
	@Column(name = "id_lote")
	public Long getId() {
		return id;
	}

	@Column(name = "id_lote_erp", nullable = false)
	public Long getIdLoteERP() {
		return idLoteERP;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_criacao", nullable = false)
	public Date getDataCriacao() {
		return dataCriacao;
	}

	@Column(nullable = false, length = 6)
	public String getVersao() {
		// On first read with no stored version, the first message's version is copied and cached,
		// so later changes to that message do not change this value.
		if (versao == null) {
			versao = getPrimeiraME().getVersao();
		}
		return versao;
	}

	/**
	 * Transient because JPA persists it through getUfReceptoraSigla. The column is non-null, so
	 * the lazy fill from the first message is what supplies a value for a new batch.
	 */
	@Transient
	public UF getUfReceptora() {
		if (ufReceptora == null) {
			ufReceptora = getPrimeiraME().getUfReceptora();
		}
		return ufReceptora;
	}
	
	@Column(name = "uf_receptora", nullable = false)
	public String getUfReceptoraSigla() {
		UF uf = getUfReceptora();
		return uf == null ? null : uf.getSigla();
	}

	@Transient
	public STATUS_LOTE getStatusLote() {
		return statusLote;
	}

	/**
	 * The status is stored as its code, e.g. LOTE_PROCESSADO becomes "LPR". setStatusLoteString
	 * maps it back on load.
	 */
	@Column(name = "status_lote", nullable = false)
	public String getStatusLoteString() {
		STATUS_LOTE statusLote = getStatusLote();
		return statusLote == null ? null : statusLote.getValue();
	}

	@Transient
	public TIPO_AMBIENTE getAmbiente() {
		if (ambiente == null) { // primeira mensagem é representante das demais
			ambiente = getListLoteMensagemEletronica().get(0).getMensagemEletronica().getAmbiente();
		}
		return ambiente;
	}

	/**
	 * Reading this for persistence triggers the lazy fill in getAmbiente, so a new batch takes its
	 * environment from its first message.
	 */
	@Column(name = "tipo_ambiente", nullable = false)
	public Integer getCodigoAmbiente() {
		TIPO_AMBIENTE amb = getAmbiente();
		return amb == null ? null : amb.getValue();
	}

	/**
	 * ORDINAL stores the constant's position, so reordering or inserting TIPO_EMISSAO constants
	 * changes the meaning of rows already saved.
	 */
	@Enumerated(EnumType.ORDINAL)
	@Column(name = "tipo_emissao")
	public TIPO_EMISSAO getTipoEmissao() {
		return tipoEmissao;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_envio")
	public Date getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_recibo")
	public Date getDataHoraRecibo() {
		return dataHoraRecibo;
	}

	/**
	 * @return the timeZoneDataHoraRecibo
	 */
	@Column(name = "timezone_data_hora_recibo")
	public String getTimeZoneDataHoraRecibo() {
		return timeZoneDataHoraRecibo;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_recibo_local")
	public Date getDataHoraReciboLocal() {
		return dataHoraReciboLocal;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_processamento")
	public Date getDataHoraProcessamento() {
		return dataHoraProcessamento;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_proc_local")
	public Date getDataHoraProcessamentoLocal() {
		return dataHoraProcessamentoLocal;
	}

	@Column(name = "numero_recibo")
	public Long getNumrRecibo() {
		return numrRecibo;
	}

	@Transient
	public Mensagem getRetornoProcLote() {
		return retornoProcLote;
	}

	/**
	 * Only the cStat code is persisted. On load, setCodigoRetornoProcLote rebuilds the Mensagem
	 * from that code and the batch model, so any other content of the original object is not kept.
	 */
	@Column(name = "retorno_proc_lote")
	public Integer getCodigoRetornoProcLote() {
		Mensagem msg = getRetornoProcLote();
		return msg == null ? null : msg.getCStat().getCodigo();
	}
	
	@Transient
	public Mensagem getRetornoRecebimento() {
		return retornoRecebimento;
	}

	/**
	 * Stored the same way as the processing return: as a code, rebuilt through MensagemBuilder on
	 * load.
	 */
	@Column(name = "retorno_receb_lote")
	public Integer getCodigoRetornoRecebimento() {
		Mensagem msg = getRetornoRecebimento();
		return msg == null ? null : msg.getCStat().getCodigo();
	}

	@Transient
	public abstract List<? extends ELoteMensagemEletronicaPojo> getListLoteMensagemEletronica();
	
	@Transient
	public EMensagemEletronicaPojo getPrimeiraME() {
		// The first association stands for the whole batch in every derived value that uses it
		// (version, state, emitter, XML, identification).
		ELoteMensagemEletronicaPojo loteME = getListLoteMensagemEletronica().get(0);
		return loteME.getMensagemEletronica();
	}

	@Column(name = "versao_aplicativo_sefaz")
	public String getVersaoAplicativoSefaz() {
		return versaoAplicativoSefaz;
	}

	@Column(name = "numero_tentativa")
	public int getNumeroTentativa() {
		return numeroTentativa;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_ult_interacao")
	public Date getDataUltimaInteracao() {
		// Picks the most advanced known timestamp. With no processing dates but a local receipt
		// date set, that receipt date is chosen, and only a batch with no send or receipt data
		// falls back to its creation date. The result is cached, so setting a later date
		// afterwards does not change it unless setDataUltimaInteracao resets it.
		if (dataUltimaInteracao == null) {
			if (getDataHoraProcessamentoLocal() != null) {

				dataUltimaInteracao = getDataHoraProcessamentoLocal();

			} else if (getDataHoraReciboLocal() != null) {

				dataUltimaInteracao = getDataHoraReciboLocal();

			} else if (getDataHoraRecibo() != null) {

				dataUltimaInteracao = getDataHoraRecibo();

			} else if (getDataHoraEnvio() != null) {

				dataUltimaInteracao = getDataHoraEnvio();

			} else {

				dataUltimaInteracao = getDataCriacao();
			}
		}
		return dataUltimaInteracao;
	}

	@Transient
	public abstract MODELO_ME getModelo();

	@Override
	@Transient
	public String getIdentificacao() {
		EMensagemEletronicaPojo mensagem = getPrimeiraME();
		// Builds a one-line description such as "(id:5; idERP:12; chNFe[0]:<key>;
		// statusLote:LOTE_PROCESSADO; uf: <sigla>)". The status appears as the enum name and the
		// state comes from the first message, not from this batch's field.
		return String.format("(id:%s; idERP:%s; chNFe[0]:%s; statusLote:%s; uf: %s)", getId(),
				getIdLoteERP(),
				mensagem!=null ? mensagem.getChaveAcessoString() : "null",
				getStatusLote() != null ? getStatusLote().toString() : "null",
				mensagem!=null ? mensagem.getUfReceptoraSigla() : "null");
	}

	@Override
	@Transient
	public UCpfCnpj getUnidade() {
		// The batch's unit is the emitter CNPJ of its first message.
		return getPrimeiraME().getCnpjEmit();
	}

	// SETTERS

	public void setIdLoteERP(Long idLoteERP) {
		this.idLoteERP = idLoteERP;
	}

	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public void setUfReceptora(UF ufReceptora) {
		this.ufReceptora = ufReceptora;
	}
	
	public void setUfReceptoraSigla(String uf) {
		// A blank or null sigla clears the state. Any other value is resolved through
		// UF.fromSigla.
		if (StringUtils.isBlank(uf)) {
			setUfReceptora(null);
		} else {
			setUfReceptora(UF.fromSigla(uf));
		}
	}

	public void setStatusLote(STATUS_LOTE statusLote) {
		this.statusLote = statusLote;
	}

	public void setStatusLoteString(String statusLote) {
		// A blank code clears the status. An unknown code also ends up as null, because fromValue
		// returns null when nothing matches.
		if (StringUtils.isBlank(statusLote)) {
			this.statusLote = null;
		} else {
			this.statusLote = STATUS_LOTE.fromValue(statusLote);
		}
	}

	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.ambiente = ambiente;
	}

	public void setCodigoAmbiente(Integer cod) {
		// A null code from the database clears the environment instead of looking it up.
		if (cod == null) {
			setAmbiente(null);
		} else {
			setAmbiente(TIPO_AMBIENTE.fromValue(cod));
		}
	}

	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		this.tipoEmissao = tipoEmissao;
	}

	public void setDataHoraEnvio(Date dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	public void setDataHoraRecibo(Date dataHoraRecibo) {
		this.dataHoraRecibo = dataHoraRecibo;
	}
	
	public void setTimeZoneDataHoraRecibo(String timeZoneDataHoraRecibo) {
		this.timeZoneDataHoraRecibo = timeZoneDataHoraRecibo;
	}

	public void setDataHoraReciboLocal(Date dataHoraReciboLocal) {
		this.dataHoraReciboLocal = dataHoraReciboLocal;
	}

	public void setDataHoraProcessamento(Date dataHoraProcessamento) {
		this.dataHoraProcessamento = dataHoraProcessamento;
	}

	public void setDataHoraProcessamentoLocal(Date dataHoraProcessamentoLocal) {
		this.dataHoraProcessamentoLocal = dataHoraProcessamentoLocal;
	}

	public void setNumrRecibo(Long numrRecibo) {
		this.numrRecibo = numrRecibo;
	}

	public void setRetornoProcLote(Mensagem retornoProcLote) {
		this.retornoProcLote = retornoProcLote;
	}

	public void setCodigoRetornoProcLote(Integer cod) {
		if (cod == null) {
			setRetornoProcLote(null);
		} else {
			// The Mensagem is rebuilt from the numeric code together with this batch's model, so
			// the same code can resolve differently per model.
			setRetornoProcLote(MensagemBuilder.mensagem(cod, getModelo()));
		}
	}

	public void setRetornoRecebimento(Mensagem retornoRecebimento) {
		this.retornoRecebimento = retornoRecebimento;
	}

	public void setCodigoRetornoRecebimento(Integer cod) {
		if (cod == null) {
			setRetornoRecebimento(null);
		} else {
			setRetornoRecebimento(MensagemBuilder.mensagem(cod, getModelo()));
		}
	}

	public void setListLoteMensagemEletronica(List<? extends ELoteMensagemEletronicaPojo> listLoteMensagemEletronica) {
		this.listLoteMensagemEletronica = listLoteMensagemEletronica;
	}

	public void setVersaoAplicativoSefaz(String versaoAplicativoSefaz) {
		this.versaoAplicativoSefaz = versaoAplicativoSefaz;
	}

	public void setNumeroTentativa(int numeroTentativa) {
		this.numeroTentativa = numeroTentativa;
	}

	public void setDataUltimaInteracao(Date dataUltimaInteracao) {
		this.dataUltimaInteracao = dataUltimaInteracao;
	}

	// outros

	/**
	 * Monta o Lote e a Mensagem Eletronica a partir de si mesmo.
	 */
	public void montar() {
		// Creates one message of this batch's model and links it both ways through a single
		// association at position 0.
		EMensagemEletronicaPojo me = newMensagemEletronica(getModelo());
		
		ELoteMensagemEletronicaPojo lme = newLoteMensagemEletronica();
		lme.setLote(this);
		lme.setMensagemEletronica(me);
		lme.setPosicaoMeLote(0);
		
		me.setLoteMeVigente(lme);

		// The same list instance goes to the message and to the batch, so adding to one is seen by
		// both.
		List<ELoteMensagemEletronicaPojo> list = new ArrayList<ELoteMensagemEletronicaPojo>();
		list.add(lme);
		me.setListLoteMensagemEletronica(list);
		setListLoteMensagemEletronica(list);
	}
	
	@Override
	public Object clone() {
		// The new instance carries no id, so persisting it takes a new sequence value and inserts
		// a new row. Values are read through the lazy getters, which forces version, state,
		// environment and last-interaction date to be computed on the source first.
		ELotePojo newlote = newInstance(getModelo());

		newlote.setAmbiente(getAmbiente());
		Date date = new Date();
		newlote.setDataCriacao(date);
		// The copy from the source on the lines below overwrites this value.
		newlote.setDataHoraProcessamentoLocal(date);

		newlote.setDataHoraEnvio(getDataHoraEnvio());
		newlote.setDataHoraProcessamento(getDataHoraProcessamento());
		newlote.setDataHoraProcessamentoLocal(getDataHoraProcessamentoLocal());
		newlote.setDataHoraRecibo(getDataHoraRecibo());
		newlote.setTimeZoneDataHoraRecibo(getTimeZoneDataHoraRecibo());
		newlote.setDataHoraReciboLocal(getDataHoraReciboLocal());
		newlote.setDataUltimaInteracao(getDataUltimaInteracao());
		newlote.setIdLoteERP(getIdLoteERP());
		// The association list is shared with the source. montarNovo replaces it right after
		// cloning.
		newlote.setListLoteMensagemEletronica(getListLoteMensagemEletronica());
		newlote.setNumrRecibo(getNumrRecibo());
		newlote.setNumeroTentativa(getNumeroTentativa());
		newlote.setRetornoProcLote(getRetornoProcLote());
		newlote.setRetornoRecebimento(getRetornoRecebimento());
		newlote.setTipoEmissao(getTipoEmissao());
		newlote.setStatusLote(getStatusLote());
		newlote.setUfReceptora(getUfReceptora());
		newlote.setVersao(getVersao());
		newlote.setSincrono(getSincrono());
		// These calls replace the return messages copied just above with new ones rebuilt from
		// their cStat codes and the model. A null code leaves them null.
		newlote.setCodigoRetornoProcLote(getCodigoRetornoProcLote());
		newlote.setCodigoRetornoRecebimento(getCodigoRetornoRecebimento());
		newlote.setVersaoAplicativoSefaz(getVersaoAplicativoSefaz());
		
		return newlote;
	}

	/**
	 * Monta um novo lote somando o numero da tentativa.<br />
	 * Consulte {@link #montarNovo(boolean)}.<br />
	 *
	 * @return Novo ELotePojo
	 */
	public ELotePojo montarNovo() {
		return montarNovo(true);
	}

	/**
	 * Monta um novo lote a partir deste, com novas associacoes entre o lote e as mensagens eletronicas.<br />
	 *
	 * @param somarNumeroTentativa se <i>true</i>, o novo lote recebe o numero da tentativa atual mais 1
	 *
	 * @return Novo ELotePojo
	 */
	public ELotePojo montarNovo(boolean somarNumeroTentativa) {
		// Starts from a header copy and gives it a new list sized to the source's association
		// count.
		ELotePojo newlote = (ELotePojo) this.clone();

		List<ELoteMensagemEletronicaPojo> list = new ArrayList<ELoteMensagemEletronicaPojo>(getListLoteMensagemEletronica().size());
		newlote.setListLoteMensagemEletronica(list);
		
		for (ELoteMensagemEletronicaPojo lme : getListLoteMensagemEletronica()) {
			EMensagemEletronicaPojo me = lme.getMensagemEletronica();
			
			// Each new association points to the new batch and to the same message, copying the
			// per-message data. Status is copied through forcarStatusNaTora rather than a plain
			// setter.
			ELoteMensagemEletronicaPojo newlme = newLoteMensagemEletronica();
			newlme.setLote(newlote);
			newlme.setDataCancelamento(lme.getDataCancelamento());
			newlme.setDataEnvioCancelamento(lme.getDataEnvioCancelamento());
			newlme.setDataEnvioDpec(lme.getDataEnvioDpec());
			newlme.setJustificaticaCancelamento(lme.getJustificaticaCancelamento());
			newlme.setMensagemEletronica(me);
			newlme.setNProtAutorizacao(lme.getNProtAutorizacao());
			newlme.setMensagemFisco(lme.getMensagemFisco());
			newlme.setCodigoMensagemFisco(lme.getCodigoMensagemFisco());
			newlme.setNProtCancelamento(lme.getNProtCancelamento());
			newlme.setNRegDpec(lme.getNRegDpec());
			newlme.setPosicaoMeLote(lme.getPosicaoMeLote());
			newlme.setRetornoCancelamento(lme.getRetornoCancelamento());
			newlme.setRetornoProcessamentoSefaz(lme.getRetornoProcessamentoSefaz());

			newlme.forcarStatusNaTora(lme.getStatus());
			newlme.setXmlCancelamentoString(lme.getXmlCancelamentoString());

			list.add(newlme);
			// Each message's current association becomes the new one, and its list becomes the new
			// batch's list. The old associations stay attached only to the old batch.
			me.setLoteMeVigente(newlme);
			me.setListLoteMensagemEletronica(list);
		}
		
		// For example, a batch on attempt 2 yields a new batch on attempt 3. With false, the clone
		// keeps the copied attempt number.
		if (somarNumeroTentativa) {
			newlote.setNumeroTentativa(getNumeroTentativa() + 1);
		}

		return newlote;
	}

	@Transient
	public boolean isUnitario() {
		// True only for exactly one association. An empty list gives false.
		if (getListLoteMensagemEletronica().size() == 1) {
			return true;
		}
		return false;
	}

	// Factory Methods

	public static ELotePojo newInstance(MODELO_ME modelo) {
		// NFE and NFCE share ELoteNFe, which receives the model. A null model makes the switch
		// throw NullPointerException, and an unlisted constant reaches the exception below.
		switch (modelo) {
		case NFE :
		case NFCE :
			return new ELoteNFe(modelo);
		case CTE :
			return new ELoteCTe();
		case MDFE :
			return new ELoteMDFe();
		}
		throw new IllegalArgumentException("Modelo nao reconhecido: " + modelo);
	}

	public abstract EMensagemEletronicaPojo newMensagemEletronica();

	public EMensagemEletronicaPojo newMensagemEletronica(MODELO_ME modelo) {
		// Mirrors newInstance for messages, passing the model only to ENFe.
		switch (modelo) {
		case NFE :
		case NFCE :
			return new ENFe(modelo);
		case CTE :
			return new ECTe();
		case MDFE :
			return new EMDFe();
		}
		throw new IllegalArgumentException(String.format("modelo %s nao suportado!",modelo.getCodigoModelo()));
	}

	public abstract ELoteMensagemEletronicaPojo newLoteMensagemEletronica();

	public ELoteMensagemEletronicaPojo buscarLME(IChaveAcesso chaveAcesso) {
		List<? extends ELoteMensagemEletronicaPojo> list = getListLoteMensagemEletronica();

		// Linear scan by access-key equality. It returns the first matching association, or null
		// when no message in the batch has that key.
		for (ELoteMensagemEletronicaPojo lme : list) {

			EMensagemEletronicaPojo me = lme.getMensagemEletronica();

			if (me.getChaveAcesso().equals(chaveAcesso)) {
				return lme;
			}
		}

		return null;
	}


	@Column(name = "sincrono")
	public Boolean getSincrono() {
		return sincrono;
	}

	public void setSincrono(Boolean sincrono) {
		this.sincrono = sincrono;
	}
	
	public String montarXml() {
		// The batch XML is produced by the first message's XML helper, using this batch's id and
		// the sync flag.
		return getPrimeiraME().getMeXml().montarXmlLote(getId(), BooleanUtils.isTrue(getSincrono()));
	}
	
	@Transient
	public Mensagem getRetorno() {
		// The processing return takes precedence, and the reception return is used only while no
		// processing return is set.
		if (getRetornoProcLote() != null) {
			return getRetornoProcLote();
		} else {
			return getRetornoRecebimento();
		}
	}

	/**
	 * Status possiveis para o lote.
	 */
	public enum STATUS_LOTE {
		/**
		 * The three-letter codes are persisted and read back by fromValue, so they must stay
		 * unique and unchanged.
		 */
		LOTE_NAO_TRANSMITIDO("LNT", "Não Transmitido"),
		AGUARDANDO_ENVIO("EAG", "Aguardando Envio"),
		REJEICAO_ENVIO_PERMANENTE("ERP", "Rejeição Permanente Envio"),
		REJEICAO_ENVIO_MOMENTANEA("ERM", "Rejeição Momentânea Envio"),
		FALHA_COMUN_ENVIO("EFC", "Falha Comunic. Envio"),
		FALHA_TRANSMISSAO("EFT", "Falha Transmissão"),
		LOTE_RECEBIDO("REC", "Lote Recebido"),
		FALHA_COMUNICACAO_HYSTRIX("FCH", "Falha Comunicação Hystrix"),
		AGUARDANDO_RETORNO("RAG", "Aguardando Retorno"),
		LOTE_PROCESSADO("LPR", "Lote Processado"),
		FALHA_COMUN_RETORNO("RFC", "Falha Comunic. Retorno"),
		REJEICAO_RETORNO_MOMENTANEA("RRM", "Rejeição Momentânea Retorno"),
		REJEICAO_RETORNO_PERMANENTE("RRP", "Rejeição Permanente Retorno"),
		SUBSTITUIDA("SUB", "Substituída");

		private String value;
		private final String descricao;

		private STATUS_LOTE(String value, String desc) {
			this.value = value;
			this.descricao = desc;
		}
		
		public String getDescricao() {
			return descricao;
		}

		public String getValue() {
			return value;
		}

		public static STATUS_LOTE fromValue(String value) {
			for (STATUS_LOTE statusLote : values()) {
				// A null or unknown code matches no constant and yields null rather than an
				// exception.
				if (statusLote.value.equals(value)) {
					return statusLote;
				}
			}
			return null;

		}

		/**
		 * @return <i>true</i> se o lote ja foi aceito pela Sefaz.
		 */
		public boolean isStatusLoteConsumado() {
			// True for exactly five states, from LOTE_RECEBIDO through
			// REJEICAO_RETORNO_MOMENTANEA. LOTE_PROCESSADO and the envio states return false.
			switch(this) {
			case LOTE_RECEBIDO :
			case FALHA_COMUNICACAO_HYSTRIX :
			case AGUARDANDO_RETORNO :
			case FALHA_COMUN_RETORNO :
			case REJEICAO_RETORNO_MOMENTANEA :
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * @return <i>true</i> se o lote foi recebido e já processado.
		 */
		public boolean isStatusRecebidoProcessado() {
			// Nine states count here, including FALHA_COMUN_ENVIO and the final states
			// LOTE_PROCESSADO, REJEICAO_RETORNO_PERMANENTE and SUBSTITUIDA.
			switch(this) {
			case FALHA_COMUN_ENVIO:
			case LOTE_RECEBIDO :
			case FALHA_COMUNICACAO_HYSTRIX :
			case AGUARDANDO_RETORNO :
			case LOTE_PROCESSADO :
			case FALHA_COMUN_RETORNO :
			case REJEICAO_RETORNO_MOMENTANEA :
			case REJEICAO_RETORNO_PERMANENTE :
			case SUBSTITUIDA :
				return true;
			default:
				return false;
			}
		}

		/**
		 * @return <i>true</i> se o status permite alterar o tipo de emissao.
		 */
		public boolean isStatusPermiteAlteracaoTpEmis() {
			// Allowed only before a successful transmission (not transmitted, waiting, envio
			// rejections, transmission failure) or after a permanent return rejection.
			switch(this) {
			case LOTE_NAO_TRANSMITIDO:
			case AGUARDANDO_ENVIO:
			case REJEICAO_ENVIO_PERMANENTE:
			case REJEICAO_ENVIO_MOMENTANEA:
			case FALHA_TRANSMISSAO:
			case REJEICAO_RETORNO_PERMANENTE:
				return true;
			default:
				return false;
			}
		}
		
		/**
		 * Verifica se o status indica falha no envio, considerando a mensagem ainda como pendencia.
		 */
		public boolean isStatusFalhaEnvio() {
			switch (this) {
				// Only the two communication-failure states count. Envio rejections and
				// FALHA_TRANSMISSAO return false.
				case FALHA_COMUN_ENVIO:
				case FALHA_COMUNICACAO_HYSTRIX:
					return true;
				default:
					return false;
			}
		}
		
		/**
		 * @return <i>true</i> se não é um status de erro nos estados de 
		 * envio ou reenvio do lote.
		 */
		public boolean isStatusLoteTipico() {
			// The eight rejection and failure states return false. The other six, from
			// LOTE_NAO_TRANSMITIDO to SUBSTITUIDA, return true.
			switch(this) {
				case REJEICAO_ENVIO_PERMANENTE: 
				case REJEICAO_ENVIO_MOMENTANEA: 
				case FALHA_COMUN_ENVIO: 
				case FALHA_TRANSMISSAO: 
				case FALHA_COMUNICACAO_HYSTRIX: 
				case FALHA_COMUN_RETORNO: 
				case REJEICAO_RETORNO_MOMENTANEA:
				case REJEICAO_RETORNO_PERMANENTE:
					return false;
				default:
					return true;
			}
		}

		public boolean isRejeicaoPermanenteEnvio() {
			if (this == REJEICAO_ENVIO_PERMANENTE) {
				return true;
			}
			return false;
		}
		
		public boolean isStatusLoteProcessado() {
			if (this == LOTE_PROCESSADO) {
				return true;
			}
			return false;
		}

		public boolean isStatusLoteSubstituido() {
			if (this == STATUS_LOTE.SUBSTITUIDA) {
				return true;
			} else {
				return false;
			}
		}

		public static List<String> getValuesStatusRecebidos() {
			// Returns the codes, not the constants. This is the set from
			// isStatusRecebidoProcessado without FALHA_COMUNICACAO_HYSTRIX and SUBSTITUIDA.
			// Arrays.asList gives a fixed-size list, so adding to it throws
			// UnsupportedOperationException.
			return Arrays.asList(
					AGUARDANDO_RETORNO.getValue(),
					LOTE_RECEBIDO.getValue(), 
					LOTE_PROCESSADO.getValue(), 
					FALHA_COMUN_ENVIO.getValue(),
					FALHA_COMUN_RETORNO.getValue(),
					REJEICAO_RETORNO_MOMENTANEA.getValue(),
					REJEICAO_RETORNO_PERMANENTE.getValue());
		}
		
	}
}
