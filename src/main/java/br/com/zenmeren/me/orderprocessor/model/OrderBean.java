/*
 * Mutable holder for everything a processor needs from one order, filled through setters and read
 * by processors such as the file writers, which use getOrderId and getRawOrder. RO is the type of
 * the source object and EID the enterprise key type. Getters hand out the live lists and maps, and
 * setters store the given reference, so a change made through either is seen by every holder of
 * the bean. Boxed fields and strings start null; pags, obsCont and obsFisco start empty, and items
 * starts null.
 */
package br.com.zenmeren.me.orderprocessor.model;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Versao barata do OrderDocument pra tornar mais facil montar os dados.
 */
public class OrderBean<RO, EID> {
	/**
	 * O objeto que originou e compoz o pedido.
	 */
	private RO rawOrder;
	
	/**
	 * O tipo extra que serve pra identificar contra que "empresa" o pedido está sendo feito. OPCIONAL
	 */
	private EID enterpriseId; 
	
	private TIPO_AMBIENTE tipoAmbiente;
	/**
	 * Boxed so that an unset number and series stay null rather than 0.
	 */
	private Integer nNF;
	private Integer serie;
	private OrderDestinataryBean dest;
	/**
	 * Starts as an empty list, so getPags returns null only after setPags(null).
	 */
	private List<OrderPaymentBean> pags = new ArrayList<>();
	/**
	 * O id do pedido no sistema. OPCIONAL
	 */
	private String orderId;
	/**
	 * Null until addItem or setItems runs, so readers of getItems must handle null for an order
	 * with no items.
	 */
	private List<OrderItemBean> items;

	private PRINT_TYPE printType;
	private String pdvId;

	private String infCpl;
	/**
	 * Both maps start empty and are replaced wholesale by their setters.
	 */
	private Map<String, String> obsCont = new HashMap<>();
	private Map<String, String> obsFisco = new HashMap<>();
	private InformacaoAdicionalTotalBean informacaoAdicionalDoTotal;
	/**
	 * Kept as text, so no rounding or parsing happens here.
	 */
	private String vTroco;
	private MODELO_ME modeloDocumento;
	private String indPres;
	private String indIntermed;
	private String modFrete;
	private String transporteDocumento;
	private String intermediadorCnpj;
	private String intermediadorIdentificacao;
	/**
	 * Primitive, so it reads false until set.
	 */
	private boolean acionadoContingenciaIncremental;


	public String getIndIntermed() {
		return indIntermed;
	}

	public void setIndIntermed(String indIntermed) {
		this.indIntermed = indIntermed;
	}

	/**
	 * Each constant carries a numeric code: DANFE_RETRATO 1, PRINTED_DANFINHO 4,
	 * ELETRONIC_DANFINHO 5.
	 */
	public enum PRINT_TYPE {
		DANFE_RETRATO(1),
		PRINTED_DANFINHO(4),
		ELETRONIC_DANFINHO(5);

		private int code;

		PRINT_TYPE(int code){
			this.code = code;
		}

		/**
		 * Linear search over the constants; any code without a constant, for example 2, returns
		 * null rather than throwing, so callers must check.
		 */
		public static PRINT_TYPE fromCode(int cod) {
			for(PRINT_TYPE t:values()) 
				if (t.code == cod)
					return t;
			return null;
		}


		public int getCode() {
			return code;
		}
	}

	public RO getRawOrder() {
		return rawOrder;
	}

	public void setRawOrder(RO rawOrder) {
		this.rawOrder = rawOrder;
	}

	public List<OrderItemBean> getItems() {
		return items;
	}

	public void setItems(List<OrderItemBean> items) {
		this.items = items;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public EID getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(EID enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public TIPO_AMBIENTE getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(TIPO_AMBIENTE tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	public Integer getnNF() {
		return nNF;
	}

	public void setnNF(Integer nNF) {
		this.nNF = nNF;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public OrderDestinataryBean getDest() {
		return dest;
	}

	public void setDest(OrderDestinataryBean dest) {
		this.dest = dest;
	}

	public List<OrderPaymentBean> getPags() {
		return pags;
	}

	public void setPags(List<OrderPaymentBean> pags) {
		this.pags = pags;
	}

	public PRINT_TYPE getPrintType() {
		return printType;
	}

	public void setPrintType(PRINT_TYPE printType) {
		this.printType = printType;
	}

	public String getPdvId() {
		return pdvId;
	}

	public void setPdvId(String pdvId) {
		this.pdvId = pdvId;
	}

	/**
	 * Alias of getPdvId; this pair and the pdvId pair read and write the same pdvId field.
	 */
	@Deprecated
	public String getPOSId() {
		return getPdvId();
	}

	@Deprecated
	public void setPOSId(String POSId) {
		setPdvId(POSId);
	}


	/**
	 * Creates the list on first use, then appends. After setItems the given list is appended to
	 * directly, so it must accept add.
	 */
	public void addItem(OrderItemBean item) {
		if (items == null) 
			items = new ArrayList<>();
		items.add(item);
	}

	public String getInfCpl() {
		return infCpl;
	}

	public void setInfCpl(String infCpl) {
		this.infCpl = infCpl;
	}

	/**
	 * Returns the live map, so callers can add entries without a setter.
	 */
	public Map<String, String> getObsCont() {
		return obsCont;
	}

	public Map<String, String> getObsFisco() {
		return obsFisco;
	}

	public void setObsCont(Map<String, String> obsCont) {
		this.obsCont = obsCont;
	}

	public void setObsFisco(Map<String, String> obsFisco) {
		this.obsFisco = obsFisco;
	}

	public InformacaoAdicionalTotalBean getInformacaoAdicionalDoTotal() {
		return informacaoAdicionalDoTotal;
	}

	public void setInformacaoAdicionalDoTotal(InformacaoAdicionalTotalBean informacaoAdicionalDoTotal) {
		this.informacaoAdicionalDoTotal = informacaoAdicionalDoTotal;
	}

	public String getvTroco() {
		return vTroco;
	}

	public void setvTroco(String vTroco) {
		this.vTroco = vTroco;
	}

	public MODELO_ME getModeloDocumento() {
		return modeloDocumento;
	}

	public void setModeloDocumento(MODELO_ME modeloDocumento) {
		this.modeloDocumento = modeloDocumento;
	}

	public String getIndPres() {
		return indPres;
	}

	public void setIndPres(String indPres) {
		this.indPres = indPres;
	}

	public String getModFrete() {
		return modFrete;
	}

	public void setModFrete(String modFrete) {
		this.modFrete = modFrete;
	}

	public String getTransporteDocumento() {
		return transporteDocumento;
	}

	public void setTransporteDocumento(String transporteDocumento) {
		this.transporteDocumento = transporteDocumento;
	}

	public String getIntermediadorCnpj() {
		return intermediadorCnpj;
	}

	public void setIntermediadorCnpj(String intermediadorCnpj) {
		this.intermediadorCnpj = intermediadorCnpj;
	}

	public String getIntermediadorIdentificacao() {
		return intermediadorIdentificacao;
	}

	public void setIntermediadorIdentificacao(String intermediadorIdentificacao) {
		this.intermediadorIdentificacao = intermediadorIdentificacao;
	}

	public boolean isAcionadoContingenciaIncremental() {
		return acionadoContingenciaIncremental;
	}

	public void setAcionadoContingenciaIncremental(boolean acionadoContingenciaIncremental) {
		this.acionadoContingenciaIncremental = acionadoContingenciaIncremental;
	}
}
