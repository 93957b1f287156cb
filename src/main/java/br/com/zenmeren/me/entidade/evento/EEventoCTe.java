/*
 * JPA entity for the eventos_cte table that adds CT-e specifics to the generic EEventoDFe event.
 * It holds one slot per CT-e event kind plus a multimodal document number. Only the multimodal
 * number is mapped to a column; the event-kind objects are kept in memory only. The version string
 * is resolved against the CT-e model and event operation, with a fixed fallback when it does not
 * match.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EEventoPrestacaoServicoDesacordo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Entity
@Table(name = "eventos_cte")
public class EEventoCTe extends EEventoDFe {

	private static final Logger log = Logger.getLogger(EEventoCTe.class);

	private static final long serialVersionUID = 271370816268760911L;
	private EEventoCTeCC evCC;
	private EEventoCTeEPEC evEPEC;
	private EEventoCteCE evCE;
	private EEventoCteCancCE evCancCE;
	private EEventoPrestacaoServicoDesacordo evPrestacaoServicoDesacordo;
	private EEventoCteInsucessoEntrega evInsucessoEntrega;
	private EEventoCteCancIE evCancIE;
	private Long nrDocEventoMultimodal;
	
	@Transient
	public EEventoCTeCC getEvCC() {
		return evCC;
	}

	public void setEvCC(EEventoCTeCC evCC) {
		this.evCC = evCC;
	}

	@Transient
	public EEventoCTeEPEC getEvEPEC() {
		return evEPEC;
	}

	public void setEvEPEC(EEventoCTeEPEC evEPEC) {
		this.evEPEC = evEPEC;
	}

	@Transient
	public EEventoCteCE getEvCE() {
		return evCE;
	}

	public void setEvCE(EEventoCteCE evCE) {
		this.evCE = evCE;
	}

	@Transient
	public EEventoCteCancCE getEvCancCE() {
		return evCancCE;
	}

	public void setEvCancCE(EEventoCteCancCE evCancCE) {
		this.evCancCE = evCancCE;
	}

	/**
	 * The only property this class maps to a column; it may be null.
	 */
	@Column(name = "nr_doc_multimodal", nullable = true, length = 43)
	public Long getNrDocEventoMultimodal() {
		return nrDocEventoMultimodal;
	}

	public void setNrDocEventoMultimodal(Long nrDocEventoMultimodal) {
		this.nrDocEventoMultimodal = nrDocEventoMultimodal;
	}
	
	@Transient
	public ECTe getCTe() {
		// Casts the base class's message, so a message that is not an ECTe throws
		// ClassCastException.
		return (ECTe) super.getMensagemEletronica();
	}

	@Transient
	public EEventoPrestacaoServicoDesacordo getEventoPrestacaoServicodesacordo(){
		return this.evPrestacaoServicoDesacordo;
	}

	public void setEventoPrestacaoServicoDesacordo(EEventoPrestacaoServicoDesacordo epsd){
		this.evPrestacaoServicoDesacordo = epsd;
	}

	@Transient
	public EEventoCteInsucessoEntrega getEvInsucessoEntrega() {
		return evInsucessoEntrega;
	}

	public void setEvInsucessoEntrega(EEventoCteInsucessoEntrega evInsucessoEntrega) {
		this.evInsucessoEntrega = evInsucessoEntrega;
	}

	@Transient
	public EEventoCteCancIE getEvCancIE() {
		return evCancIE;
	}

	public void setEvCancIE(EEventoCteCancIE evCancIE) {
		this.evCancIE = evCancIE;
	}
	
	@Override
	public void setVersaoEventoString(String versaoEvento){
		log.debug("Setando versao string: " + versaoEvento);
		// Null, empty or whitespace-only input leaves the current version untouched.
		if (StringUtils.isNotBlank(versaoEvento)){
			// The lookup is limited to the CT-e model and event operation, so a version string
			// that does not match that pair yields null.
			VERSAO_ME versaoME = VERSAO_ME.from(versaoEvento, MODELO_ME.CTE, OPERACAO.EVENTO);
			if (versaoME != null){
				log.debug("A versaoME que foi obtida: " + versaoME.name());
				setVersaoEvento(versaoME);
			} else {
				// versao incompativel: usa a versao padrao
				log.warn("Versao incompativel com modelo de documento e operacao. Utilizarei a padrao 1.00");
				// Fallback constant used for any non-blank string the lookup rejects.
				setVersaoEvento(VERSAO_ME.CTE_2_00);
			}
		}
	}
}
