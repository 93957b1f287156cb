/*
 * Builds the PDF of a correction letter from a list of DF-e events. The constructor loads the
 * compiled main report and scans the events once, keeping the homologated correction-letter event
 * with the highest sequence number in seqVigente and eventoVigente. gerarConteudoPDF fills the
 * report with getParameters and getDataSource, then converts the filled print to PDF bytes.
 * getDataSource turns every correction-letter event into one map row through montarDataSource,
 * which reads emitter and recipient data from the fiscal document XML and event data from the
 * event XML via XPath. Only the row matching seqVigente receives the correction details.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.util.DameUtil;
import br.com.zenmeren.relatorio.RRelatorioJasper;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Gerador de DACCE: produz o PDF da carta de correção
 * 
 */
public class GeradorDacce {

	/**
	 * Main compiled report, resolved against the directory given to the public constructors.
	 */
	private static final String DACCE_PADRAO_JASPER = "dacce_padrao.jasper";
	
	/**
	 * Subreport whose absolute path is handed to the main report as the parameter
	 * caminhoSubrelatorioDACCE.
	 */
	private static final String SUBDACCE_PADRAO_JASPER = "subdacce_padrao.jasper";
	
	private static final Logger LOGGER = Logger.getLogger(GeradorDacce.class);

	/**
	 * Lista de parâmetos passados para o Jasper
	 */
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	
	/**
	 * Kept as given, because every correction-letter event in it becomes a report row, not only
	 * the current one.
	 */
	private List<EEventoDFe> eventos;
	
	/**
	 * Starts at -1 so an event with sequence 0 or above can win. It stays -1, and eventoVigente
	 * stays null, when no homologated correction letter is present.
	 */
	private int seqVigente = -1;
	EEventoDFe eventoVigente;
	
	private JasperReport report;
	
	protected GeradorDacce(){}
	
	public GeradorDacce(File jasperDir, List<EEventoDFe> eventos) throws JRException {
		// Delegates first, so the events are already scanned when the subreport path is stored in
		// parameters, where it remains for later getParameters calls.
		this((JasperReport) JRLoader.loadObject(new File(jasperDir, DACCE_PADRAO_JASPER)), eventos);
		String pathSubDACCE = new File(jasperDir, SUBDACCE_PADRAO_JASPER).getAbsolutePath();
		this.parameters.put("caminhoSubrelatorioDACCE", pathSubDACCE);
	}
	
	public GeradorDacce(String pathDir, List<EEventoDFe> eventos) throws JRException {
		this(new File(pathDir), eventos);
	}
	
	/**
	 * The strict greater-than keeps the first of several events sharing a sequence number. For
	 * example, homologated letters with sequences 1, 3 and 3, plus a rejected one with 4, give
	 * seqVigente 3 and the first event with sequence 3.
	 */
	protected GeradorDacce(JasperReport report, List<EEventoDFe> eventos){
		this.eventos = eventos;
		  this.report = report;
		  for (EEventoDFe evento : eventos) {
	        if ((evento.getTipoEvento() == TIPO_EVENTO_DFE.CARTA_CORRECAO) &&
	            (evento.getNumSeqEvento() > seqVigente) &&
	            (evento.getStatus() == STATUS_EVENTO.HOMOLOGADO)) {
	          this.seqVigente = evento.getNumSeqEvento();
	          eventoVigente = evento;
	        }
	      }
	}
	
	public String getNomeRelatorio(){
		return null; //Is loaded diretly returns null
	}

	/**
	 * Produz lista de parâmetros passados para o Report
	 * 
	 * @return Map
	 */
	public Map<String, Object> getParameters() {
		// Each call overwrites the locale and homologation flag; the flag reads eventoVigente, so
		// the current event must have been found.
		parameters.put("REPORT_LOCALE", new Locale("pt","BR"));
		this.parameters.put("homologacao", this.eventoVigente.getTpAmb() == TIPO_AMBIENTE.HOMOLOGACAO);
		return parameters;
	}
	
	/**
	 * Status is not filtered here: any correction-letter event whose sequence equals seqVigente is
	 * marked current, even if it is not homologated. Checked parsing and XPath exceptions are
	 * rethrown unchecked.
	 */
	public JRDataSource getDataSource() {
		Collection<Map<String, ?>> col = new ArrayList<Map<String, ?>>();
	    try {
	      for (EEventoDFe evento : this.eventos) {
	        if (evento.getTipoEvento() == TIPO_EVENTO_DFE.CARTA_CORRECAO) {
	          col.add(montarDataSource(evento, this.seqVigente == evento.getNumSeqEvento()));
	        }
	      }
	      return new JRMapCollectionDataSource(col);
	    } catch (Exception ex) {
	      throw new RuntimeException(ex);
	    }
	}

	public EUsuario getUsuarioLogado() {
		return null;
	}

	/**
	 * The document XML is the electronic message's current XML when that message exists, otherwise
	 * the received message's authorization XML; the same choice decides the name, model, series,
	 * number and month fields below.
	 */
	public Map<String, Object> montarDataSource(EEventoDFe evento,
			boolean vigente) throws SAXException, XPathExpressionException, TransformerException {
		
		Map<String, Object> registro = new HashMap<String, Object>();

		String xmlParse;
		if (evento.getMensagemEletronica() != null){
			xmlParse = evento.getMensagemEletronica().getXmlVigente();
		} else {
			xmlParse = evento.getMensagemRecebida().getXmlAutorizacao();
		}
		Document docMensagem = DOMUtil.parse(xmlParse);
		Document docEvento = DOMUtil.parse(evento.getXmlEvento());
		
		XPath xpathInstance = XPathFactory.newInstance().newXPath();
		
		// The leading // searches the whole document and takes the first match, while the later
		// relative paths look only at direct children of the node found.
		Node nodeEmi = (Node) xpathInstance.evaluate("//*[local-name()='emit']", docMensagem.getDocumentElement(), XPathConstants.NODE);
		Node nodeDest = (Node) xpathInstance.evaluate("//*[local-name()='dest']", docMensagem.getDocumentElement(), XPathConstants.NODE);
		
		// String-typed evaluate returns an empty string when nothing matches, which is why the
		// checks below test emptiness rather than null.
		String inscricaoEstadualEmi = xpathInstance.evaluate("*[local-name()='IE']", nodeEmi);
		
		String inscricaoEstadualDest = xpathInstance.evaluate("*[local-name()='IE']", nodeDest);
		
		// CNPJ takes precedence; CPF is tried only when CNPJ is empty, and with neither present
		// the key cnpjDestinatario is left out of the row.
		String cnpjDest = xpathInstance.evaluate("*[local-name()='CNPJ']", nodeDest);
		if (!cnpjDest.isEmpty()){
			registro.put("cnpjDestinatario", Numero.FormatarCNPJ(cnpjDest));
		} else {
			String cpfDest = xpathInstance.evaluate("*[local-name()='CPF']", nodeDest);
			if (!cpfDest.isEmpty()){
				registro.put("cnpjDestinatario", Numero.FormatarCPF(cpfDest));
			}
		}
		
		Node nodeEnderEmit = (Node) xpathInstance.evaluate("*[local-name()='enderEmit']", nodeEmi, XPathConstants.NODE);
		String logradouroEmi = xpathInstance.evaluate("*[local-name()='xLgr']", nodeEnderEmit);
		String numEmi = xpathInstance.evaluate("*[local-name()='nro']", nodeEnderEmit);
		String bairroEmi = xpathInstance.evaluate("*[local-name()='xBairro']", nodeEnderEmit);
		String municipioEmi = xpathInstance.evaluate("*[local-name()='xMun']", nodeEnderEmit);
		String cepEmi = xpathInstance.evaluate("*[local-name()='CEP']", nodeEnderEmit);
		String ufEmi = xpathInstance.evaluate("*[local-name()='UF']", nodeEnderEmit);
		String foneEmi = xpathInstance.evaluate("*[local-name()='fone']", nodeEnderEmit);
		
		Node nodeEnderDest = (Node) xpathInstance.evaluate("*[local-name()='enderDest']", nodeDest, XPathConstants.NODE);
		String logradouroDest = xpathInstance.evaluate("*[local-name()='xLgr']", nodeEnderDest);
		String numDest = xpathInstance.evaluate("*[local-name()='nro']", nodeEnderDest);
		String bairroDest = xpathInstance.evaluate("*[local-name()='xBairro']", nodeEnderDest);
		String municipioDest = xpathInstance.evaluate("*[local-name()='xMun']", nodeEnderDest);
		String cepDest = xpathInstance.evaluate("*[local-name()='CEP']", nodeEnderDest);
		String ufDest = xpathInstance.evaluate("*[local-name()='UF']", nodeEnderDest);
		String foneDest = xpathInstance.evaluate("*[local-name()='fone']", nodeEnderDest);
		
		
		
		String razaoSocialEmitente;
		if (evento.getMensagemEletronica() != null){
			razaoSocialEmitente = evento.getMensagemEletronica().getRazaoSocialEmit();
		} else {
			razaoSocialEmitente = evento.getMensagemRecebida().getRazaoSocialEmitente();
		}

		registro.put("razaoSocialEmitente", razaoSocialEmitente);
		registro.put("enderecoEmitente", logradouroEmi + ", " + numEmi + " - " + bairroEmi);
		
		if (hasValue(cepEmi)) {
			registro.put("cepEmitente", Numero.formatarCEP(cepEmi));
		}
		registro.put("municipioEmitente", municipioEmi);
		registro.put("ufEmitente", ufEmi);
		if (hasValue(foneEmi)) {
			registro.put("foneEmitente", Numero.formatarFone(foneEmi));
		}
		
		registro.put("enderecoDestinatario", logradouroDest + ", " + numDest);
		registro.put("municipioDestinatario", municipioDest);
		registro.put("bairroDestinatario", bairroDest);
		if (cepDest != null) {
			registro.put("cepDestinatario", Numero.formatarCEP(cepDest));
		}
		registro.put("ufDestinatario", ufDest);
		if (hasValue(foneDest)) {
			registro.put("foneDestinatario", Numero.formatarFone(foneDest));
		}
		registro.put("chaveAcesso", evento.getChaveAcessoString());
		
		// A value the formatter cannot handle throws IndexOutOfBoundsException and is stored
		// unformatted instead.
		if (hasValue(inscricaoEstadualEmi)) {
			try{
				registro.put("inscricaoEstadualEmissor", Numero.formatarInscricaoEstadual(inscricaoEstadualEmi));
			} catch (IndexOutOfBoundsException e){
				registro.put("inscricaoEstadualEmissor", inscricaoEstadualEmi);
			}
		}
		if (hasValue(inscricaoEstadualDest)) {
			try{
				registro.put("inscricaoEstadualDestinatario", Numero.formatarInscricaoEstadual(inscricaoEstadualDest));
			} catch (IndexOutOfBoundsException e){
				registro.put("inscricaoEstadualDestinatario", inscricaoEstadualDest);
			}
		}
		// The emitter's CNPJ is taken from the access key, not from the XML emit node.
		registro.put("cnpjEmitente", evento.getChaveAcesso().getCnpjEmitente().getWithMask());
		
		String modelo;
		int serie;
		int numeroNfe;
		String mesEmissao;
		String razaoSocialDestinatario;
		if (evento.getMensagemEletronica() != null){
			modelo = evento.getMensagemEletronica().getModelo().getValue();
			serie = evento.getMensagemEletronica().getSerie();
			numeroNfe = evento.getMensagemEletronica().getNumrDocumentoFiscal();
			mesEmissao = Data.formatar(evento.getMensagemEletronica().getDataEmissao(), "MM/yyyy");
			razaoSocialDestinatario = evento.getMensagemEletronica().getRazaoSocialDest();
		} else {
			modelo = evento.getMensagemRecebida().getModeloString();
			serie = evento.getMensagemRecebida().getSerie();
			numeroNfe = evento.getMensagemRecebida().getNumDocFiscal().intValue();
			mesEmissao = Data.formatar(evento.getMensagemRecebida().getDataEmissao(), "MM/yyyy");
			razaoSocialDestinatario = evento.getMensagemRecebida().getRazaoSocialDestinatario();
		}
		registro.put("modelo", modelo);
		registro.put("serie", serie);
		registro.put("numeroNfe", numeroNfe);
		registro.put("mesEmissao",mesEmissao);
		registro.put("razaoSocialDestinatario", razaoSocialDestinatario);
		
		// These paths search the event XML, so they read the first matching element anywhere in
		// it.
		String condicaoUso = xpathInstance.evaluate("//*[local-name()='xCondUso']", docEvento);
		
		Date dhRegEvento = Data.asDate(xpathInstance.evaluate("//*[local-name()='dhEvento']", docEvento));
		String descEvento = xpathInstance.evaluate("//*[local-name()='descEvento']", docEvento);
		// NUMBER results are Doubles; a missing node yields NaN, which intValue and longValue
		// below turn into 0.
		Number sequencialEvento = (Number) xpathInstance.evaluate("//*[local-name()='nSeqEvento']", docEvento, XPathConstants.NUMBER);
		
		Number numProtEvento = (Number) xpathInstance.evaluate("//*[local-name()='nProt']", docEvento, XPathConstants.NUMBER);
		
		String xCorrecao = xpathInstance.evaluate("//*[local-name()='xCorrecao']", docEvento);
		
		registro.put("codigoBarra",  DameUtil.geraCodigoBarras(evento.getChaveAcessoString()));
		registro.put("condicaoUso", condicaoUso);
		registro.put("sequenciaEvento", sequencialEvento.intValue());
		registro.put("statusEvento", evento.getStatus().getLabel());
		registro.put("dataRegistroEvento", dhRegEvento);
		registro.put("numeroProtocoloEvento", numProtEvento.longValue());
		registro.put("descricaoEvento", descEvento);
	    
		// Only the current row carries the justification and the corrections list; other rows keep
		// the header fields with vigente false.
		if (vigente){
			if (StringUtils.isNotBlank(xCorrecao)) {
				registro.put("justificativaEvento", xCorrecao);
			}
			registro.put("correcoes", extrairInformacoesCorrecao(docEvento, xpathInstance));
		}

		registro.put("vigente", vigente);

		return registro;
	}

	private List<Map<String, Object>> extrairInformacoesCorrecao(
			Document docEvento, XPath xpath) throws XPathExpressionException {
		// Produces one map per infCorrecao element, in document order; a missing child element
		// becomes an empty string in its entry.
		NodeList nodesInfCorrecao = (NodeList) xpath.evaluate("//*[local-name()='infCorrecao']", docEvento, XPathConstants.NODESET);
		
		List<Map<String, Object>> correcoes = new ArrayList<>();
		for (int i = 0; i < nodesInfCorrecao.getLength(); i++) {
			Node infCorrecao = nodesInfCorrecao.item(i);
			
			Map<String, Object> correcao = new HashMap<>();
			correcao.put("grupo", xpath.evaluate("child::*[local-name()='grupoAlterado']", infCorrecao));
			correcao.put("campo", xpath.evaluate("child::*[local-name()='campoAlterado']", infCorrecao));
			correcao.put("valor", xpath.evaluate("child::*[local-name()='valorAlterado']", infCorrecao));
			correcao.put("numero", xpath.evaluate("child::*[local-name()='nroItemAlterado']", infCorrecao));
			
			correcoes.add(correcao);
		}
		
		return correcoes;
	}
	
	/**
	 * Whitespace-only strings count as having a value; only null and empty return false.
	 */
	private boolean hasValue(String str){
		if(str == null || str.length() <= 0 )
			return false;
		return true;
	}

	public EEventoDFe getEventoVigente() {
		return this.eventoVigente;
	}
	
	/**
	 * The log line and getParameters both dereference the current event, so this fails when no
	 * homologated correction letter was found.
	 */
	public byte[] gerarConteudoPDF()
	  throws JRException
	{
	  byte[] bytes = null;
	  
	  LOGGER.debug(new StringBuilder().append("Gerando pdf DACCE ").append(getEventoVigente().getChaveAcessoString()).toString());
	  JasperPrint jrPrint = JasperFillManager.fillReport(this.report, getParameters(), getDataSource());
	  bytes = RRelatorioJasper.geraRelatorioPDF(jrPrint);
	  
	  return bytes;
	}
}
