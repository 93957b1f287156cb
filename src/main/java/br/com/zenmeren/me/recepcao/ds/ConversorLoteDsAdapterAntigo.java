/*
 * Standalone converter for batch files named loteds- or lotenfceds-. converter() takes the id from
 * the file name, cuts a trailing extra XML declaration, then validates and parses through
 * ConversorLoteXmlDatasul. It rewrites the first NFe's identification fields and access key, wraps
 * that NFe in an ELoteNFe and returns it in an EEnvelopeLote. Recognition goes through one static
 * ReconhecedorPadraoEntrada shared by all instances.
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasul;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProcEmi;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class ConversorLoteDsAdapterAntigo implements Conversor {

    private static Logger log = Logger.getLogger(ConversorLoteDsAdapterAntigo.class);
    public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-cabecalho-datasul";
    public static final String PADRAO_MSG_DS = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote(nfce)?ds-[0-9a-zA-z]{1,44}(-[0-9]+)?\\.xml";
    /**
     * Starts as a pattern-only recognizer at class load. Each constructor call replaces it, so the
     * most recently built instance decides what s_reconhece accepts.
     */
    private static ReconhecedorPadraoEntrada reconhecedor = new ReconhecedorPadraoEntrada(PADRAO_MSG_DS);

    public ConversorLoteDsAdapterAntigo(Element xconv) {
        reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msg) throws ConversaoException {
        String nome = msg.getMetaMensagem().getNome();
        long idLote = DatasulUtil.getId(nome);
        
        // Trimming puts a leading declaration at index 0, so the check below leaves it in place.
        String conteudo = msg.getConteudo().trim();
        
        // descarta o que vier a partir de uma segunda declaracao xml
        int indiceDeclaracaoXml = conteudo.lastIndexOf("<?xml");
        // Cuts only when the last <?xml occurs past index 10, e.g. a second declaration appended
        // after the root element. Everything from that point on is dropped.
        if (indiceDeclaracaoXml > 10) {
            conteudo = conteudo.substring(0, indiceDeclaracaoXml).trim();
        }
        
        final ConversorLoteXmlDatasul conv = new ConversorLoteXmlDatasul(conteudo, idLote);
        
        // A schema failure becomes a ConversaoException carrying the validator's detail message,
        // before any parse is attempted.
        if (!conv.isSchemaValido()) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), conv.getSchemaErrorDetailMessage());
        }
        
        EnviNFeDocument envi;
        try {
            envi = (EnviNFeDocument) conv.getLoteNFe();
            
        } catch (XmlException e) {
            // Reached only when xmlbeans fails after the schema check passed, so the error is
            // logged and raised as UnexpectedConversaoException.
            log.error("Erro inesperado: falha no parse do xmlbeans sendo que o schema foi validado ok: " + e.getMessage(), e);
            throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
        }
        //configurações do datasul
        TNFe.InfNFe inf = envi.getEnviNFe().getNFeArray(0).getInfNFe();
        TNFe.InfNFe.Ide ide = inf.getIde();
        ide.setVerProc("ESALES-OOBJ-NFE-EE");
        ide.setProcEmi(TProcEmi.X_0); //aplicativo do contribuinte
        //recalcula o digito verificador da chave de acesso
        String chnfe = XmlBeanUtil.montarChaveAcesso(inf);
        int dv = Integer.valueOf(ChaveAcesso.calculaDigitoVerificador(chnfe));
        chnfe = chnfe.substring(0, 43) + dv;
        //ajusta cdv
        inf.setId("NFe" + chnfe);
        ide.setCDV(Integer.toString(dv));
        //ajusta ambiente
        if (getAmbiente(new UCpfCnpj(inf.getEmit().getCNPJ())) == TIPO_AMBIENTE.HOMOLOGACAO) {
            ide.setTpAmb(TAmb.X_2);
        }
        //adaptação pro meu objeto.
        ELoteNFe elote = new ELoteNFe();
        // The code relies on montar() leaving an ENFe as the first entry of the batch. That entry
        // then receives the parsed NFe.
        elote.montar();
        ELoteMensagemEletronicaPojo elpojo = elote.getListLoteMensagemEletronica().get(0);
        ENFe enfe = (ENFe) elpojo.getMensagemEletronica();
        
        elote.setIdLoteERP(idLote);
        TNFe tnfe = envi.getEnviNFe().getNFeArray(0);
        enfe.setXmlObject(tnfe);
        enfe.ligarAoXml(true);
        
        // The XML string is read back after binding, stripped of &apos; entities and stored again,
        // so later steps see the altered text.
        String xml = enfe.getXmlVigente();
        xml = tratamentosXmlEspeciaisDatasul(xml);
        enfe.setXmlVigente(xml);
        
        try {
            // Stores the empty return built by ConversorLoteXmlDatasul as custom content. A
            // SAXException here is wrapped in RuntimeException, not ConversaoException.
            enfe.setXmlConteudoCustomizado(conv.gerarRetornoVazio());
        } catch (SAXException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        enfe.setTipoConteudoCustomizado(TIPO_CONTEUDO_CUSTOMIZADO);
        //resultado
        EEnvelopeLote envelope = new EEnvelopeLote();
        envelope.setMetaMensagem(msg.getMetaMensagem());
        envelope.setProcessavel(elote);
        return envelope;
    }

    /**
     * All "&apos;" entities are deleted, not replaced, so the apostrophe vanishes from the text.
     */
    private String tratamentosXmlEspeciaisDatasul(String xml) {
        // remove as entidades &apos; do xml
        if (xml.contains("&apos;")) {
            xml = xml.replaceAll("&apos;", "");
        }
        return xml;
    }

    protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
    }

    @Override
    public String getPadraoEntradaDefault() {
        return getPadraoEntrada();
    }

    public static String getPadraoEntrada() {
        return PADRAO_MSG_DS;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return s_reconhece(msg);
    }

    public static boolean s_reconhece(EMensagemCrua msg) {
        // Static, so it works without an instance. It uses whichever recognizer the last
        // constructor installed.
        if (reconhecedor == null) {
            return false;
        }
        return reconhecedor.reconhece(msg);
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return reconhecedor;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        // No originator is extracted for this converter; the result is always null.
        return null;
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }
    
}
