/*
 * Parses one infPag payment entry from dom4j: payee identifiers, contract and advance values,
 * flags, any number of Comp components and infPrazo installments, and bank data from the infBanc
 * child. Every scalar is stored as the raw text of its tag. Each list is built by a helper that
 * wraps child elements in its own holder class. After construction only five fields can be
 * changed, through setters; the rest stay as parsed.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class InfPagamento implements Serializable {
	
	/** tags */
	public static final String TAG_X_NOME = "xNome";
	public static final String TAG_CPF = "CPF";
	public static final String TAG_CNPJ = "CNPJ";
	public static final String TAG_ID_ESTRANGEIRO = "idEstrangeiro";
	public static final String TAG_COMP = "Comp";
	public static final String TAG_V_CONTRATO = "vContrato";
	public static final String TAG_IND_PAG = "indPag";
	public static final String TAG_V_ADIANT = "vAdiant";
	public static final String TAG_V_IND_ANTECIPA_ADIANT = "indAntecipaAdiant";
	public static final String TAG_INF_PRAZO = "infPrazo";
	public static final String TAG_TP_ANTECIP = "tpAntecip";
	public static final String TAG_INF_BANC = "infBanc";
	public static final String TAG_COD_BANCO = "codBanco";
	public static final String TAG_COD_AGENCIA = "codAgencia";
	public static final String TAG_CNPJIPEF = "CNPJIPEF";
	public static final String TAG_INDALTODESEMP = "indAltoDesemp";
	public static final String TAG_PIX = "PIX";
	
	/** uid */
	private static final long serialVersionUID = -6446444157079086795L;
	
	/** atributo correspondente a constante TAG_X_NOME*/
	private String xNome;
	/** atributo correspondente a constante TAG_CPF */
	private String cpf;
	/** atributo correspondente a constante TAG_CNPJ*/
	private String cnpj;
	/** atributo correspondente a constante TAG_ID_ESTRANGEIRO*/
	private String idEstrangeiro;
	/** atributo correspondente a constante TAG_COMP*/
	private List<CompomentePagamentoFrete> comp;
	/** atributo correspondente a constante TAG_V_CONTRATO*/
	private String vContrato;
	/** atributo correspondente a constante TAG_IND_PAG*/
	private String indPag;
	/** atributo correspondente a constante TAG_V_ADIANT*/
	private String vAdiant;
	/** atributo correspondente a constante TAG_V_IND_ANTECIPA_ADIANT*/
	private String indAntecipaAdiant;
	/** atributo correspondente a constante TAG_INF_PRAZO*/
	private List<InfPagamentoAPrazo> infPagamentoAPrazo;
	/** atributo correspondente a constante TAG_TP_ANTECIP*/
	private String tpAntecip;
	/** atributo correspondente a constante TAG_COD_BANCO*/
	private String codBanco;
	/** atributo correspondente a constante TAG_COD_AGENCIA*/
	private String codAgencia;
	/** atributo correspondente a constante TAG_CNPJIPEF*/
	private String cnpjIPEF;
	/** atributo correspondente a constante TAG_INDALTODESEMP*/
	private String indAltoDesemp;
	/** atributo correspondente a constante TAG_PIX*/
	private String pix;
	
	/**
	 * Each lookup is by tag name, not position, so the order of these reads does not depend on XML
	 * order; absent tags leave the field null.
	 */
	public InfPagamento(Element infPag) {
			
		this.xNome = infPag.elementText(TAG_X_NOME);
		// CPF, CNPJ and idEstrangeiro are read independently; nothing here checks that exactly one
		// is present.
		this.cpf = infPag.elementText(TAG_CPF);
		this.cnpj = infPag.elementText(TAG_CNPJ);
		this.idEstrangeiro = infPag.elementText(TAG_ID_ESTRANGEIRO);
		preencherComplementoPagtoFrete(infPag);
		this.vContrato = infPag.elementText(TAG_V_CONTRATO);
		this.indPag = infPag.elementText(TAG_IND_PAG);
		this.vAdiant = infPag.elementText(TAG_V_ADIANT);
		this.indAntecipaAdiant = infPag.elementText(TAG_V_IND_ANTECIPA_ADIANT);
		this.indAltoDesemp = infPag.elementText(TAG_INDALTODESEMP);
		preencherInfPrazos(infPag);
		this.tpAntecip = infPag.elementText(TAG_TP_ANTECIP);
		
		// infBanc is required: element returns null when it is missing, and the next line then
		// throws NullPointerException. That aborts this InfPagamento and the enclosing event
		// parse.
		Element infBanc = infPag.element(TAG_INF_BANC);
		this.codBanco = infBanc.elementText(TAG_COD_BANCO);
		this.codAgencia = infBanc.elementText(TAG_COD_AGENCIA);
		this.cnpjIPEF = infBanc.elementText(TAG_CNPJIPEF);
		// PIX is read from inside infBanc, not from infPag.
		this.pix = infBanc.elementText(TAG_PIX);
	}
	
	/**
	 * Wraps every Comp child, in document order, as a CompomentePagamentoFrete; with none, the
	 * list is empty rather than null.
	 */
	private void preencherComplementoPagtoFrete(Element infPag) {
		this.comp = new ArrayList<>();
		
		List<Element> compElements = infPag.elements(TAG_COMP);
		for (Element element : compElements) {
			comp.add(new CompomentePagamentoFrete(element));
		}
	}
	
	/**
	 * Same pattern for infPrazo installments: one InfPagamentoAPrazo each, and an empty list when
	 * there are none.
	 */
	private void preencherInfPrazos(Element infPag) {
		this.infPagamentoAPrazo = new ArrayList<>();
		
		List<Element> infPrazoElements = infPag.elements(TAG_INF_PRAZO);
		for (Element element : infPrazoElements) {
			infPagamentoAPrazo.add(new InfPagamentoAPrazo(element));
		}
		
	}
	
	public String getxNome() {
		return xNome;
	}

	public String getCpf() {
		return cpf;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getIdEstrangeiro() {
		return idEstrangeiro;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller are seen by this object.
	 */
	public List<CompomentePagamentoFrete> getComp() {
		return comp;
	}

	public String getvContrato() {
		return vContrato;
	}

	public String getIndPag() {
		return indPag;
	}

	/**
	 * Also the internal list, not a copy.
	 */
	public List<InfPagamentoAPrazo> getInfPagamentoAPrazo() {
		return infPagamentoAPrazo;
	}

	/**
	 * codBanco, codAgencia and cnpjIPEF come from infBanc, not directly from infPag.
	 */
	public String getCodBanco() {
		return codBanco;
	}

	public String getCodAgencia() {
		return codAgencia;
	}

	public String getCnpjIPEF() {
		return cnpjIPEF;
	}

	public String getIndAltoDesemp() {
		return indAltoDesemp;
	}

	/**
	 * Unlike the fields above, this one and the four after it can be changed after parsing.
	 */
	public void setIndAltoDesemp(String indAltoDesemp) {
		this.indAltoDesemp = indAltoDesemp;
	}

	public String getPix() {
		return pix;
	}

	public void setPix(String pix) {
		this.pix = pix;
	}

	public String getvAdiant() {
		return vAdiant;
	}

	public void setvAdiant(String vAdiant) {
		this.vAdiant = vAdiant;
	}

	public String getIndAntecipaAdiant() {
		return indAntecipaAdiant;
	}

	public void setIndAntecipaAdiant(String indAntecipaAdiant) {
		this.indAntecipaAdiant = indAntecipaAdiant;
	}

	public String getTpAntecip() {
		return tpAntecip;
	}

	public void setTpAntecip(String tpAntecip) {
		this.tpAntecip = tpAntecip;
	}
}
