/*
 * Converts a SAT cancellation XML, given as a string or as an XMLBeans document, into an
 * EEnvelopeCFeCanc that holds a new CFe entity and the document serialized back to text.
 * asEnvelope first checks that the root and infCFe exist. It then fills the access key and
 * version, runs the helpers for identification, recipient document and issuer in that order, and
 * stores the serialized XML. The class keeps no mutable state, and string/document conversion is
 * delegated to CFeCancDocumentXmlBind.
 */
package br.com.zenmeren.me.entidade.envelope.xmlbind.sat;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeCFeCanc;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.sat.CFeCancDocument.CFeCanc.InfCFe;
import br.com.zenmeren.sat.CFeCancDocument.CFeCanc.InfCFe.Ide;
import br.com.zenmeren.util.Data;

import org.apache.xmlbeans.XmlException;

public final class CFeCancDocumentTransformer {
    
    private static final CFeCancDocumentTransformer instance = new CFeCancDocumentTransformer();
    
    /**
     * An exact match of signAC against this text marks the cancellation as homologation; any other
     * non-null signature is treated as production.
     */
    private static final String ASSINATURA_CONTRIBUINTE_HOMOLOGACAO = "SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT";
    
    private CFeCancDocumentTransformer() {
        
    }
    
    public static CFeCancDocumentTransformer getInstance() {
        return instance;
    }
    
    public CFeCancDocument asDocument(final String xml) throws XmlException {
        return CFeCancDocumentXmlBind.getInstance().asDocument(xml);
    }
    
    public String asString(final CFeCancDocument document) {
        return CFeCancDocumentXmlBind.getInstance().asString(document);
    }
    
    public EEnvelopeCFeCanc asEnvelope(final String xml) throws XmlException, ConversaoException {
        return asEnvelope(asDocument(xml));
    }
    
    /**
     * Throws ConversaoException with the schema-failure message when CFeCanc or infCFe is absent,
     * so the helpers below can read infCFe without checking it; ide itself is not checked.
     */
    public EEnvelopeCFeCanc asEnvelope(final CFeCancDocument doc) throws ConversaoException {
        
        if (doc.getCFeCanc() == null || doc.getCFeCanc().getInfCFe() == null) {
           throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchema());
        }
        
        final EEnvelopeCFeCanc envelope = new EEnvelopeCFeCanc();
        final CFe cfe = new CFe();
        
        final InfCFe infCFe = doc.getCFeCanc().getInfCFe();
        
        // The key comes from chCanc with every run of non-digits removed, so "CFe12ab34" becomes
        // "1234".
        cfe.setChaveAcesso(infCFe.getChCanc().replaceAll("\\D+", ""));
        
        if (infCFe.isSetVersao()) {
        	cfe.setVersao(infCFe.getVersao());
        } else {
        	// Without a versao attribute, the version falls back to the preferred SAT CFe version,
        	// passing false as the second argument.
        	cfe.setVersao(VERSAO_ME.getVersaoPreferida(MODELO_ME.SAT_CFE, false).getVersao());
        }
        
        cfe.setDataProcessamento(null);
        
        preencheIDE(cfe, infCFe);
        
        preencheDocDestinatario(cfe, infCFe);
        
        preencherEmitente(cfe, infCFe);
        
        envelope.setCfe(cfe);
        
        // Content is the parsed document serialized again, not the caller's original string.
        envelope.setConteudo(asString(doc));
        
        return envelope;
    }

	/**
	 * Copies only the ide fields that are set, and absent ones leave the CFe untouched. Numeric
	 * fields use Integer.parseInt and Long.valueOf, so non-numeric text throws
	 * NumberFormatException instead of ConversaoException.
	 */
	private void preencheIDE(final CFe cfe, final InfCFe infCFe) {
        final Ide ide = infCFe.getIde();
        
        setTipoAmbiente(cfe, ide);
        
        if (ide.isSetCUF()) {
            cfe.setUfEmitente(Integer.parseInt(ide.getCUF()));
        }
        
        if (ide.isSetNCFe()) {
        	cfe.setNumero(Long.valueOf(ide.getNCFe()));
        }
        
        if (ide.isSetNserieSAT()) {
        	cfe.setNumeroSerieSat(Long.valueOf(ide.getNserieSAT()));
        }
        
        if (ide.getNumeroCaixa() != null) {
        	cfe.setNumeroCaixa(Integer.parseInt(ide.getNumeroCaixa()));
        }
       
        if ((ide.isSetDEmi()) && (ide.isSetHEmi())) {
        	// Date and time strings are joined with no separator before Data.asDate parses them,
        	// so both must be present.
        	cfe.setDataEmissao(Data.asDate(ide.getDEmi() + ide.getHEmi()));
        }
        
        // Emission type is always SAT, whatever the input says.
        cfe.setTipoEmissao(TIPO_EMISSAO.SAT_CFE.getValue());
    }

	/**
	 * Sets the environment only while the CFe has none and signAC is non-null; a missing signature
	 * leaves it unset. The comparison is exact and case-sensitive.
	 */
	private void setTipoAmbiente(final CFe cfe, final Ide ide) {
		if (cfe.getTipoAmbiente() == null) {
        	final String signAC = ide.getSignAC();
        	
        	if (signAC != null) {
        		if (signAC.equals(ASSINATURA_CONTRIBUINTE_HOMOLOGACAO)) {
        			cfe.setTipoAmbiente(TIPO_AMBIENTE.HOMOLOGACAO.getValue());
        		} else {
        			cfe.setTipoAmbiente(TIPO_AMBIENTE.PRODUCAO.getValue());	
        		}
        	}
        }
	}
    
    private void preencherEmitente(final CFe cfe, final InfCFe infCFe) {
        if (infCFe.getEmit() != null) {
        	
        	if (infCFe.getEmit().isSetCNPJ()) {
        		cfe.setDocumentoEmitente(infCFe.getEmit().getCNPJ());	
        	}
        	
        	if (infCFe.getEmit().isSetXNome()) {
        		cfe.setRazaoSocialEmitente(infCFe.getEmit().getXNome());
        	}
        	
        	if (infCFe.getEmit().isSetIE()) {
        		cfe.setInscricaoEstadualEmitente(infCFe.getEmit().getIE());	
        	}
        }
    }
    
    /**
     * CNPJ wins over CPF; with neither set, no recipient document is recorded.
     */
    private void preencheDocDestinatario(final CFe cfe, final InfCFe infCFe) {
    	if (infCFe.getDest() != null) {
			if (infCFe.getDest().isSetCNPJ()) {
				cfe.setDocumentoDestinatario(infCFe.getDest().getCNPJ());
			} else if (infCFe.getDest().isSetCPF()) {
				cfe.setDocumentoDestinatario(infCFe.getDest().getCPF());	
			}
		}
    }
    
}
