/*
 * Builds a fiscal submission document (EnviNFeDocument) from an OrderBean by filling in a seed
 * document that a subclass supplies. convertToNFe drives everything in a fixed order: it picks the
 * product-complement source, resolves the series, loads the issuer's fixed data and the recipient,
 * assigns the document number, then adds observations, emission time, print type, items, totals,
 * transport, payment, indPag and intermediary. Subclasses provide four hooks: the seed document,
 * the fixed-info provider, the number sequence provider and the mapping from enterprise id to
 * issuer CNPJ. Several steps read values that earlier steps wrote: dhEmi uses the cUF set while
 * loading fixed info, and the cash-payment fallback uses the vNF produced when totals are
 * recalculated.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.complementadores.ComplementadorProdutos;
import br.com.zenmeren.me.orderprocessor.complementadores.IComplementoProdutoProvider;
import br.com.zenmeren.me.orderprocessor.complementadores.OrderBeanComplementoProdutoProvider;
import br.com.zenmeren.me.orderprocessor.dfesequence.IDFeSequenceProvider;
import br.com.zenmeren.me.orderprocessor.model.InformacaoAdicionalTotalBean;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.me.orderprocessor.model.OrderDestinataryBean;
import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;
import br.com.zenmeren.me.orderprocessor.model.OrderPaymentBean;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Dest;
import br.com.zenmeren.nfe.TNFe.InfNFe.Emit;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide;
import br.com.zenmeren.nfe.TNFe.InfNFe.Ide.IndPag;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsCont;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfIntermed;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card.TBand;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card.TpIntegra;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.SimplePropertiesKeyedConfig;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * EID is the enterprise id type handed to getCnpjEmit; RO is only passed through to OrderBean.
 */
public abstract class AbstractOrderToNFCeConverter<RO, EID>{

	private static final Logger LOGGER = Logger.getLogger(AbstractOrderToNFCeConverter.class);
	/**
	 * Used as the xCampo of the obsCont entry that carries the order's point-of-sale id.
	 */
	private static final String ID_PONTO_VENDA = "PDV_ID";
	/**
	 * Decimal places passed to Numero.formatarSemMilharComPonto for vPag and the subtotal
	 * observation values.
	 */
	private static final int QUANTIDADE_CASAS_DEC = 2;
	/**
	 * Last fallback when neither the order nor the fixed-info provider gives a series.
	 */
	private static final int SERIE_DEFAULT = 1;
	/**
	 * Set once by a constructor and only exposed through getOrderProcessorConfig in this class.
	 */
	private final KeyedConfig orderProcessorConfig;
	
	public AbstractOrderToNFCeConverter( KeyedConfig orderProcessorConfig ){
		this.orderProcessorConfig = orderProcessorConfig;
	}
	
	/**
	 * Reads orderprocessor.properties and propagates the configuration or missing-file exception
	 * from loading it.
	 */
	public AbstractOrderToNFCeConverter() throws ConfigurationException, FileNotFoundException{
		this( new SimplePropertiesKeyedConfig("orderprocessor.properties") );
	}
		
	/**
	 * Every conversion fills this document in place and returns it. Later steps read infNFe, ide,
	 * transp and total.ICMSTot from it without null checks, so the seed must contain them.
	 */
	protected abstract EnviNFeDocument getSeedDocument();
	/**
	 * May return null, and every caller tolerates that. The series argument is null when
	 * convertToNFe only wants to learn the provider's default series.
	 */
	protected abstract INFCeFixedInfoProvider getFixedInfoProvider( UCpfCnpj cnpj, Integer serie );
	/**
	 * Only consulted when the order does not carry its own document number.
	 */
	protected abstract IDFeSequenceProvider getSequenceProvider( OrderBean<RO, EID> orderBean );
	/**
	 * Called twice per conversion, once in convertToNFe and once in loadFixedInfo, so it should
	 * give the same CNPJ for the same enterprise.
	 */
	protected abstract UCpfCnpj getCnpjEmit( EID enderprise );

	
	/**
	 * Preenche os dados fixos do emitente a partir do INFCeFixedInfoProvider.
	 *
	 *@param doc
	 *@param orderBean
	 *@throws NFeConversionException 
	 */
	protected void loadFixedInfo( EnviNFeDocument doc, OrderBean<RO, EID> orderBean ) throws NFeConversionException{
		
		LOGGER.debug("Carregando informacoes fixas - Inicio");
		
		// Both the provider lookup and the CNPJ written into emit depend on this resolved CNPJ and
		// on the order's series, which may be null.
		UCpfCnpj cnpjEmit = getCnpjEmit(orderBean.getEnterpriseId());
		INFCeFixedInfoProvider provider = getFixedInfoProvider( cnpjEmit, orderBean.getSerie() );
		
		// Without a provider, the emitter block, its CNPJ, cMunFG and cUF all keep whatever the
		// seed document holds.
		if( provider == null ){
			// sem provider, vale somente o documento semente
			LOGGER.debug("O INFCeFixedInfoProvider"
					+" esta nulo, nao foi possivel complementar informacoes"
					+" basicas. Serao assumidas as vindas no documento semente."
			);
			return;
		}
		
		InfNFe inf = doc.getEnviNFe().getNFe().getInfNFe();
		Ide ide = inf.getIde();

		// Blank provider values never overwrite the seed, so natOp falls back to the seed's text.
		if( isNotBlank(provider.getIdeNatOp()) ){
			ide.setNatOp( provider.getIdeNatOp() );
		}
		// The order's presence indicator takes precedence over the provider's; the seed value
		// stays only when both are null.
		if( orderBean.getIndPres() != null ){
			ide.setIndPres( Ide.IndPres.Enum.forString( orderBean.getIndPres() ));
		}
		else if( provider.getIdeIndPres() != null ){
			ide.setIndPres( Ide.IndPres.Enum.forString( provider.getIdeIndPres() ));
		}

		// Emitente
		Emit emit;
		// Reusing the seed's emitter keeps every seed field the provider leaves blank.
		if( inf.getEmit() == null ) emit = inf.addNewEmit();
		else emit = inf.getEmit();
		// The CNPJ is always overwritten with the unmasked digits, even when the seed already had
		// one.
		emit.setCNPJ(cnpjEmit.getNoMask());
		
		// A missing name is fatal only when the provider asks for it. The exception is raised
		// after the CNPJ has already been written into the document.
		if( isNotBlank(provider.getEmitXNome()) ) emit.setXNome( provider.getEmitXNome() );
		else if( provider.isThrowExceptionWhenFixedInfoNotFound() ){
			throw new NFeConversionException(
				MessageFormat.format("Dados Cadastrais Fixos não configurados para o CNPJ {0}", cnpjEmit.getWithMask())	
			);
		}
		
		if( isNotBlank(provider.getEmitXFant()) ) emit.setXFant( provider.getEmitXFant() );
		if( isNotBlank(provider.getEmitIE()) ) emit.setIE( provider.getEmitIE() );
		if( isNotBlank(provider.getEmitIEST()) ) emit.setIEST( provider.getEmitIEST() );
		// CNAE is written only together with IM, so a CNAE without IM is dropped.
		if( isNotBlank(provider.getEmitIM()) ){ 
			emit.setIM( provider.getEmitIM() );
			
			if(isNotBlank(provider.getEmitCNAE())){
				emit.setCNAE( provider.getEmitCNAE() );
			}
		}
		
		if( provider.getEmitCRT() != null ){
			emit.setCRT(Emit.CRT.Enum.forString(provider.getEmitCRT()));
		}
		
		// Endereco do Emitente
		TEnderEmi ender;
		// The existing address is reused for the same reason as the emitter.
		if( emit.getEnderEmit() == null ) ender = emit.addNewEnderEmit();
		else ender = emit.getEnderEmit();
		
		if( isNotBlank( provider.getEmitEnderXLgr() ) ) ender.setXLgr( provider.getEmitEnderXLgr() );
		if( isNotBlank( provider.getEmitEnderNro() ) ) ender.setNro( provider.getEmitEnderNro() );
		if( isNotBlank( provider.getEmitEnderXCpl() ) ) ender.setXCpl( provider.getEmitEnderXCpl() );
		if( isNotBlank( provider.getEmitEnderXBairro() )) ender.setXBairro( provider.getEmitEnderXBairro() );
		
		String cmun = provider.getEmitEnderCMun();
		// This is checked for null, not blank, and the same code also goes to ide.cMunFG, so the
		// municipality of the event always matches the emitter's address.
		if( cmun != null){ 
			ender.setCMun( cmun );
			ide.setCMunFG( cmun ); // amarrado no cmun
		}
		if( isNotBlank( provider.getEmitEnderXMun() )) ender.setXMun( provider.getEmitEnderXMun() );
		UF uf = provider.getEmitEnderUF();
		// cUF comes from the UF's IBGE code. convertToNFe later uses cUF to choose the timezone
		// for dhEmi.
		if( uf != null ){ 
			ender.setUF(TUfEmi.Enum.forString(uf.getSigla()));
			ide.setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString())); // regra: amarrado no Codigo IBGE
		}
		if( isNotBlank( provider.getEmitEnderCep() )) ender.setCEP( provider.getEmitEnderCep() );
		
		// The country is forced to 1058/BRASIL whatever the seed held.
		ender.setCPais( TEnderEmi.CPais.X_1058 );
		ender.setXPais( TEnderEmi.XPais.BRASIL );
		if( isNotBlank( provider.getEmitEnderFone() )) ender.setFone( provider.getEmitEnderFone() );
		
		LOGGER.debug("Carregando informacoes fixas - Fim");
	}

	/**
	 * Copies recipient identity, registrations, contacts and address from the order. It is a no-op
	 * when the order has no recipient.
	 */
	private void loadDestInfo(EnviNFeDocument doc, OrderBean<RO, EID> orderBean){
		
		OrderDestinataryBean bean = orderBean.getDest();
		
		if( bean == null ) return;
		
		InfNFe inf = doc.getEnviNFe().getNFe().getInfNFe();
		Dest dest;
		
		// Reusing the seed's recipient keeps seed fields the order does not supply.
		if( inf.isSetDest() ){
			dest = inf.getDest();
		}
		else{
			dest = inf.addNewDest();
		}
		// This can throw IllegalArgumentException for an invalid CPF/CNPJ, which escapes
		// convertToNFe as an unchecked exception.
		preencherCpfCnpjDestinatario(bean, dest);
		if( isNotBlank(bean.getxNome()) ) dest.setXNome(bean.getxNome());
		
		if( isNotBlank(bean.getIE()) ) dest.setIE(bean.getIE().trim());
		if( isNotBlank( bean.getISUF()) ) dest.setISUF(bean.getISUF().trim());
		
		// sem indicador informado, assume nao contribuinte (9)
		if( bean.getIndIEDest() != null ){
			// The bean's value is converted through toString, so for example 1 becomes the enum
			// code "1".
			dest.setIndIEDest( TNFe.InfNFe.Dest.IndIEDest.Enum.forString(bean.getIndIEDest().toString()));
		}
		else{
			dest.setIndIEDest(TNFe.InfNFe.Dest.IndIEDest.X_9);
		}
		
		if( isNotBlank(bean.getEmail()) ){
			dest.setEmail(bean.getEmail().trim());
		}
		if( isNotBlank(bean.getIMDest()) ){
			dest.setIM(bean.getIMDest().trim());
		}
		
		// With no street, no address group is created, and the remaining address fields are
		// ignored even when filled.
		if( isBlank(bean.getXLgr()) ) return;
		
		TEndereco ender = dest.addNewEnderDest();
		ender.setXLgr(bean.getXLgr().trim());
		
		if( isNotBlank(bean.getNro()) ){
			ender.setNro(bean.getNro().trim());
		}
		if( isNotBlank(bean.getXCpl()) ){
			ender.setXCpl(bean.getXCpl().trim());
		}
		if( isNotBlank(bean.getXBairro()) ){
			ender.setXBairro( bean.getXBairro().trim() );
		}
		
		if( bean.getCMun() != null ){
			// The municipality code is turned into a string by concatenation, for example 1234567
			// becomes "1234567".
			ender.setCMun("" + bean.getCMun());
		}
		if( isNotBlank(bean.getXMun()) ){
			ender.setXMun(bean.getXMun().trim());
		}
		if( bean.getUf() != null ){
			ender.setUF(TUf.Enum.forString(bean.getUf().getSigla()));
		}
		if( isNotBlank(bean.getCEP()) ){
			ender.setCEP(bean.getCEP().trim());
		}
		if( bean.getcPais() != null ){
			ender.setCPais( bean.getcPais().toString() );
		}
		
		if( isNotBlank(bean.getxPais()) ){
			ender.setXPais(bean.getxPais().trim());
		}
		if( isNotBlank(bean.getFone()) ){
			ender.setFone(bean.getFone().trim());
		}
	}
	
	/**
	 * Precedence is CNPJ, then CPF, then foreign id; only the first present one is written. When
	 * none is given, the recipient has no identification from the order.
	 */
	private void preencherCpfCnpjDestinatario( OrderDestinataryBean bean, Dest dest ){
		if( bean.getCNPJ() != null ){
			if( !bean.getCNPJ().isValidCnpj() ) throw new IllegalArgumentException( "CNPJ: '" + bean.getCNPJ().getNoMask() + "' é inválido." );
			dest.setCNPJ( bean.getCNPJ().getNoMask() );
		}
		else if( bean.getCPF() != null ){
			if( !bean.getCPF().isValidCpf() ) throw new IllegalArgumentException( "CPF: '" + bean.getCPF().getNoMask() + "' é inválido." );
			dest.setCPF( bean.getCPF().getNoMask() );
		}
		else if( isNotBlank(bean.getIdEstrangeiro()) ){
			dest.setIdEstrangeiro(bean.getIdEstrangeiro());
		}
	}
	
	/**
	 * stationId is not read by this method. The returned document is the seed from
	 * getSeedDocument, after all the steps below have filled it.
	 */
	public EnviNFeDocument convertToNFe( String stationId, OrderBean<RO, EID> orderBean ) throws NFeConversionException{

		IComplementoProdutoProvider provider;
		
		// The source of product complements is decided by the first item alone, so the order must
		// have at least one item; an empty list fails on get(0).
		if( orderBean.getItems().get(0).getComplemento() != null ){
			provider = new OrderBeanComplementoProdutoProvider(); 
		}
		else{
			provider = FileConfigComplementoProdutoProviderFactory.getInstance().getProvider(orderBean.getEnterpriseId());
		}

		UCpfCnpj cnpjEmit = getCnpjEmit( orderBean.getEnterpriseId() );
		int serie = SERIE_DEFAULT;
		
		// Series precedence: the order's series, then the fixed-info series, then SERIE_DEFAULT
		// (1). As in loadFixedInfo, a null provider falls back to the default.
		if( orderBean.getSerie() != null ){
			serie = orderBean.getSerie();
		}
		else{
			// Consulta os dados fixos para saber a serie
			INFCeFixedInfoProvider dadosFixos = getFixedInfoProvider(cnpjEmit, null);
			// Example: the order has no series and the provider returns 3, so 3 is used; if the
			// provider is null or has no series, 1 is used.
			if( dadosFixos != null && dadosFixos.getSerie() != null ){
				serie = dadosFixos.getSerie();
			}				
		}

		// Carrega o Doc Semente
		EnviNFeDocument doc = getSeedDocument();
		// Informacoes sobre o emitente vem do INFCeFixedInfoProvider
		loadFixedInfo(doc, orderBean);
		// Informacoes sobre o destino provem do OrderBean
		loadDestInfo(doc, orderBean);
		
		int nNF;
		// An externally supplied number skips the sequence provider entirely, and the series is
		// then used unchanged.
		if( orderBean.getnNF() != null ){
			nNF = orderBean.getnNF(); // controle externo, foi informado o numero
		}
		else{ 
			// pois os numeros de NF deverao ser gerados por este objeto.
			DFeSequenceModel model = getSequenceProvider(orderBean).next( orderBean.getOrderId() , cnpjEmit, orderBean.getModeloDocumento(), serie, orderBean.getTipoAmbiente(), orderBean.isAcionadoContingenciaIncremental() );
			nNF = model.getProximoNumero();
			// The sequence may answer with another series for the same order. Example: the request
			// asks for series 1 and the model returns series 2 with number 15, so the document
			// gets series 2 and number 15.
			if( serie != model.getSerie() ){ // no caso for alterada a serie.
				LOGGER.warn("Solicitacao de emissao com a serie " + serie +" ja havia ocorrido com a serie " + model.getSerie() + ". Alterarei para evitar duplicidade.");
				serie = model.getSerie();
			}
				
		}		
		
		InfNFe infNFe = doc.getEnviNFe().getNFe().getInfNFe();
		Ide ide = infNFe.getIde();
		
		// Series and number are written as plain decimal strings.
		ide.setSerie( Integer.toString(serie) );
		ide.setNNF( Integer.toString(nNF) );

		if( orderBean.getIndIntermed() != null ){
			ide.setIndIntermed( Ide.IndIntermed.Enum.forString(orderBean.getIndIntermed()) );
		}
		
		// Preenche Observacoes
		{
			// InfCpl
			{
				// getInfAdic creates the additional-info group only when there is something to put
				// in it.
				String infCpl = orderBean.getInfCpl();
				if( isNotBlank(infCpl) ){
					InfAdic infAdic = getInfAdic(infNFe);
					infAdic.setInfCpl(infCpl);
				}
			}
			
			// obsCont 
			{
				Map<String,String> obsContMap = orderBean.getObsCont();
				// Each map entry becomes one obsCont in the map's iteration order, with key and
				// value trimmed and null turned into "".
				if( obsContMap != null ){
					InfAdic infAdic = getInfAdic(infNFe);
					
					Set<Entry<String, String>> set = obsContMap.entrySet();
					for( Entry<String, String> entry: set ){
						InfAdic.ObsCont obs = infAdic.addNewObsCont();
						obs.setXCampo(StringUtils.trimToEmpty(entry.getKey()));
						obs.setXTexto(StringUtils.trimToEmpty(entry.getValue()));
					}
					
				}
			}
			
			// obsFisco
			{
				Map<String,String> obsFiscoMap = orderBean.getObsFisco();
				if( obsFiscoMap != null ){
					InfAdic infAdic = getInfAdic(infNFe);
					
					Set<Entry<String, String>> set = obsFiscoMap.entrySet();
					for( Entry<String, String> entry: set ){
						InfAdic.ObsFisco obs = infAdic.addNewObsFisco();
						obs.setXCampo(StringUtils.trimToEmpty(entry.getKey()));
						obs.setXTexto(StringUtils.trimToEmpty(entry.getValue()));
					}
				}
			}
			
			// Subtotal observations are appended after the order's own obsCont entries.
			preencherInformacoesAdicionaisDeTotais(orderBean, infNFe);			
		}
		
		
		// Uses the current time in the timezone of the UF decoded from cUF, so cUF must already be
		// set by loadFixedInfo or the seed.
		ide.setDhEmi(Data.formatarTimezone(UF.fromCodigo(ide.getCUF()), new Date()));
		
		OrderBean.PRINT_TYPE printType = orderBean.getPrintType();
		if( printType == null ){
			// The default depends on the document model: NF-e gets the portrait DANFE, anything
			// else gets the printed small receipt.
			printType = (orderBean.getModeloDocumento().isNfe())
					? OrderBean.PRINT_TYPE.DANFE_RETRATO
					: OrderBean.PRINT_TYPE.PRINTED_DANFINHO;
		}
			
		// Tipo de impressao do DANFE
		switch( printType ){
			// Codes 5, 4 and 1 follow the three enum values; any other value leaves the seed's
			// tpImp.
			case ELETRONIC_DANFINHO:
				ide.setTpImp(Ide.TpImp.X_5);
				break;
			case PRINTED_DANFINHO:
				ide.setTpImp(Ide.TpImp.X_4);
				break;
			case DANFE_RETRATO:
				ide.setTpImp(Ide.TpImp.X_1);
				break;
		}
		
		// Ponto de Venda
		if( isNotBlank(orderBean.getPdvId()) ){
			// The point-of-sale entry is added after every other obsCont, including the subtotal
			// ones.
			InfAdic adic = infNFe.getInfAdic();

			if( adic == null ){
				adic = infNFe.addNewInfAdic();
			}
			
			ObsCont obs = adic.addNewObsCont();
			obs.setXCampo(ID_PONTO_VENDA);
			obs.setXTexto(orderBean.getPdvId().trim());
		}
		
		// The complementer writes items directly into doc, using the provider chosen at the start
		// of this method.
		ComplementadorProdutos complementador = new ComplementadorProdutos(provider, doc);
		// Complementa e insere os itens no doc
		List<OrderItemBean> items = orderBean.getItems();
		// This looks up the provider with the order's raw series, which may be null, not with the
		// series resolved above, and the result may be null.
		INFCeFixedInfoProvider infoProvider = getFixedInfoProvider(cnpjEmit, orderBean.getSerie());
		for( OrderItemBean orderItem: items ){
			complementador.complementarEInserir(orderItem, infoProvider);
		}

		// Must run after all items are inserted and before payment, because the cash fallback
		// copies vNF from the totals.
		complementador.recalcularTotais();
		
		preencherTransporte(infNFe, orderBean);
		preencherPagamento(infNFe, orderBean);
		
		// definir indPag
		definirFormaDePagamento(ide, orderBean.getPags());
		
		// The intermediary group is added only when both its fields are present.
		preencherInfIntermed(infNFe, orderBean);
						
		return doc;
	}


	/**
	 * Example: vAcresSubtot of 5 adds an obsCont with xCampo "vAcresSubtot" and the value
	 * formatted with two decimals. vDescSubtot is handled the same way, and absent values add
	 * nothing.
	 */
	private void preencherInformacoesAdicionaisDeTotais(OrderBean<RO, EID> orderBean, InfNFe infNFe) {
		if( orderBean.getInformacaoAdicionalDoTotal() == null ){
			return;
		}
		
		InfAdic infAdic = getInfAdic(infNFe);
		InformacaoAdicionalTotalBean informacaoAdicionalDoTotal = orderBean.getInformacaoAdicionalDoTotal();
		if( informacaoAdicionalDoTotal.getvAcresSubtot() != null ){
			ObsCont obsCont = infAdic.addNewObsCont();
			obsCont.setXCampo("vAcresSubtot");
			String valorFormatado = Numero.formatarSemMilharComPonto(informacaoAdicionalDoTotal.getvAcresSubtot().doubleValue(), QUANTIDADE_CASAS_DEC);
			obsCont.setXTexto(valorFormatado);
		}
		
		if( informacaoAdicionalDoTotal.getvDescSubtot() != null ){
			ObsCont obsCont = infAdic.addNewObsCont();
			obsCont.setXCampo("vDescSubtot");
			String valorFormatado = Numero.formatarSemMilharComPonto(informacaoAdicionalDoTotal.getvDescSubtot().doubleValue(), QUANTIDADE_CASAS_DEC);
			obsCont.setXTexto(valorFormatado);
		}
	}
	
	/**
	 * Reads the order's payments directly, not getPaymentBeanList. Example: payments with tPag 1
	 * and 3 give X_1; only tPag 1 and 4 gives X_0; no payments gives X_0. Each tPag is unboxed
	 * here, so it must be non-null.
	 */
	private void definirFormaDePagamento(Ide ide, List<OrderPaymentBean> list) {

		boolean contemVendaAPrazo = false;
		
		if( list==null || list.isEmpty() ){
			ide.setIndPag(IndPag.X_0);
			return;
		}
		
		for( OrderPaymentBean bean: list ){
			// Case 3 falls through to case 5, so both set the flag, and other codes leave it
			// unchanged.
			switch(bean.gettPag().intValue()){
				case 3: // Cartao de Credito 
				case 5: // Cartao de Loja
					contemVendaAPrazo = true;
			}	
		}
		
		if( contemVendaAPrazo ){
			ide.setIndPag(IndPag.X_1); // outros (venda a prazo)
		}
		else{
			ide.setIndPag(IndPag.X_0); // à vista
		}
	}

	
	/**
	 * Returns the existing additional-info group or creates it, so repeated calls share one group.
	 */
	private InfAdic getInfAdic(InfNFe infNFe) {
		InfAdic infAdic = infNFe.getInfAdic();
		if( infAdic == null ){
			infAdic = infNFe.addNewInfAdic();
		}
		return infAdic;
	}

	
	/**
	 * Expects the seed to already contain transp. If the transport document is neither a valid
	 * CNPJ (checked first) nor a valid CPF, an empty transporta group is still added.
	 */
	private void preencherTransporte( InfNFe infNFe, OrderBean<RO, EID> bean ){
		
		Transp transp = infNFe.getTransp();
				
		if( bean.getModFrete() != null ){
			transp.setModFrete( Transp.ModFrete.Enum.forString(bean.getModFrete() ));
		}
	
		if( bean.getTransporteDocumento() != null ){
			Transp.Transporta transporta = transp.addNewTransporta();
			String documento = bean.getTransporteDocumento();
			if( UCpfCnpj.isValidCNPJ(documento) ){
				transporta.setCNPJ(documento);
			}
			else if( UCpfCnpj.isValidCpf(documento) ){
				transporta.setCPF(documento);
			}
		}
	}
	

	/**
	 * A CNPJ without an identification, or the reverse, adds nothing.
	 */
	private void preencherInfIntermed(InfNFe infNFe, OrderBean<RO, EID> orderBean) {
		if( orderBean.getIntermediadorCnpj() == null
			||  orderBean.getIntermediadorIdentificacao() == null
		){
			// intermediador não informado
			return;
		}

		InfIntermed infIntermed = infNFe.addNewInfIntermed();
		infIntermed.setCNPJ(orderBean.getIntermediadorCnpj());
		infIntermed.setIdCadIntTran(orderBean.getIntermediadorIdentificacao());
	}


	/**
	 * Subclasses can override this, or only getPaymentBeanList. An empty list falls back to a
	 * single cash payment for the full total.
	 */
	protected void preencherPagamento(InfNFe infNFe, OrderBean<RO, EID> orderBean) {

		List<OrderPaymentBean> list = getPaymentBeanList(infNFe, orderBean);
		
		/** Sem formas de pagamento informadas, gera pagamento em dinheiro com o valor total */
		if( list == null || list.isEmpty() ){
			criarPagamentoEmDinheiroValorTotal(infNFe);
			return;
		}
		
		// One Pag group holds a DetPag for each payment in list order.
		Pag pag = infNFe.addNewPag();
		for( OrderPaymentBean pagbean: list ){
			DetPag detPag = pag.addNewDetPag();

			if( pagbean.gettPag() != null ){
				/**
				 * Ex.: tPag (Código de modelo da forma de pagamento) foi preenchido com "6"
				 * deve estar com 2 digitos! Preencher com 0 a esquerda.
				 */
				detPag.setTPag(Pag.DetPag.TPag.Enum.forString( Texto.alinhaDireitaTruncado( "" + pagbean.gettPag(), 2, "0" )));
			}
			
			if( pagbean.getvPag() != null ){
				// Formatted with QUANTIDADE_CASAS_DEC decimals.
				detPag.setVPag(Numero.formatarSemMilharComPonto(pagbean.getvPag().doubleValue(), QUANTIDADE_CASAS_DEC));
			}
			
			// The card group is created only when tpIntegra, card CNPJ, brand or cAut is present;
			// the acquirer code, CNPJReceb or idTermPag alone do not create it.
			if(precisaInicializarCartao(pagbean)){
				Card card = detPag.addNewCard();
				
				if( pagbean.getTpIntegra() != null ){
					card.setTpIntegra( TpIntegra.Enum.forString( "" + pagbean.getTpIntegra() ));
				}			
				
				if( pagbean.getCnpjCartao() != null ){ // condicional
					card.setCNPJ( pagbean.getCnpjCartao().getNoMask() );
				}
				
				if( pagbean.gettBand() != null ){
					// The brand is left-padded to two digits like tPag, so 2 becomes "02".
					card.setTBand( TBand.Enum.forString( Texto.alinhaDireitaTruncado("" + pagbean.gettBand(), 2, "0" )));
				}
				
				if( isNotBlank(pagbean.getcAut()) ){ 
					// The presence check above only tests cAut for null, so a blank cAut still
					// creates the card group but is not written.
					card.setCAut( pagbean.getcAut().trim() );
				}
				if( isNotBlank( pagbean.getCodigoCredenciadora() )){
					card.setCAdmC( pagbean.getCodigoCredenciadora() );
				}
				if( isNotBlank ( pagbean.getCnpjReceb() ) ){
					card.setCNPJReceb(pagbean.getCnpjReceb());
				}
				if( isNotBlank( pagbean.getIdTermPag()) ){
					card.setIdTermPag( pagbean.getIdTermPag() );
				}
			}
			
			if ( isNotBlank(pagbean.getxPag()) )
				detPag.setXPag( pagbean.getxPag() );
			if ( isNotBlank(pagbean.getdPag()) )
				detPag.setDPag( pagbean.getdPag() );
			if ( isNotBlank(pagbean.getCnpjPag()) )
				detPag.setCNPJPag( pagbean.getCnpjPag() );
			if ( isNotBlank(pagbean.getUfPag()) )
				detPag.setUFPag( TUfEmi.Enum.forString(pagbean.getUfPag()));
		}
		
		// Change is copied as a raw string and only when non-empty.
		if( StringUtils.isNotEmpty(orderBean.getvTroco())){
			pag.setVTroco(orderBean.getvTroco());
		}
		
	}

	
	/**
	 * True when any of the four fields is non-null; blank strings count as present.
	 */
	private boolean precisaInicializarCartao(OrderPaymentBean pagbean) {
		boolean temTpIntegracao = pagbean.getTpIntegra() != null;
		boolean temCnpjCartao = pagbean.getCnpjCartao() != null;
		boolean temTipoBandeira = pagbean.gettBand() != null;
		boolean temCAut = pagbean.getcAut() != null;
		return temTpIntegracao || temCnpjCartao || temTipoBandeira || temCAut; 
	}

	/**
	 * Writes tPag code 01 and the whole vNF directly on Pag, without a DetPag, so totals must be
	 * recalculated before this runs.
	 */
	protected void criarPagamentoEmDinheiroValorTotal(InfNFe infNFe) {
		Pag pag = infNFe.addNewPag();
		pag.setTPag(Pag.TPag.X_01);
		pag.setVPag(infNFe.getTotal().getICMSTot().getVNF());
	}
	
	/**
	 * The default returns the order's payments unchanged; infNFe lets overrides derive payments
	 * from the document.
	 */
	protected List<OrderPaymentBean> getPaymentBeanList(InfNFe infNFe, OrderBean<RO, EID> orderBean) {
		return orderBean.getPags();
	}


	public KeyedConfig getOrderProcessorConfig() {
		return orderProcessorConfig;
	}

}
