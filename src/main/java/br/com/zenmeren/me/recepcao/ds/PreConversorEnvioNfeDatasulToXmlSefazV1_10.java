/*
 * Turns a raw Datasul batch message into SEFAZ NFe 1.10 enviNFe XML text. preConverterParaString
 * first cuts off a trailing XML declaration block. It then hands the text to
 * ConversorLoteXmlDatasul for schema checking and parsing, and edits the first NFe in place:
 * process fields, access key with check digit, and test environment. The same TNFe object is also
 * attached to a new ELoteNFe, and the custom content gets the converter's empty reply only after
 * every earlier step has succeeded.
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.conversor.ConversorLoteXmlDatasul;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TProcEmi;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

public class PreConversorEnvioNfeDatasulToXmlSefazV1_10 extends AbstractPreConversorEnvioBase {

    private static Logger log = Logger.getLogger(PreConversorEnvioNfeDatasulToXmlSefazV1_10.class);

    public static final String TIPO_CONTEUDO_CUSTOMIZADO = "tpcustom-cabecalho-datasul";

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFE_DATASUL;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_NFE_SEFAZ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.NFE_1_10;
    }
    
    
    @Override
    public String preConverterParaString(EMensagemCrua emsg,
            EConteudoCustomizado ecustom) throws ConversaoException {
        String nome = emsg.getMetaMensagem().getNome();
        // The batch id comes from the message name; it is passed to the converter and also stored
        // as the lot's ERP id.
        long idLote = DatasulUtil.getId(nome);
        String conteudo = emsg.getConteudo().trim();
        int idecl = conteudo.lastIndexOf("<?xml");
        // Only a declaration found after the first ten characters is treated as the start of an
        // appended document and is cut off with everything after it. A leading declaration (index
        // 0), or none (-1), leaves the content whole.
        if (idecl > 10) {
            conteudo = conteudo.substring(0, idecl).trim();
        }
        ConversorLoteXmlDatasul conv = new ConversorLoteXmlDatasul(conteudo, idLote);
        // A schema failure stops the conversion here with the converter's detail text, before
        // getLoteNFe is called.
        if (!conv.isSchemaValido()) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), conv.getSchemaErrorDetailMessage());
        }
        EnviNFeDocument envi;
        try {
            envi = (EnviNFeDocument) conv.getLoteNFe();
        } catch (XmlException e) {
            log.error("Erro inesperado: falha no parse do xmlbeans sendo que o schema foi validado ok: " + e.getMessage(), e);
            throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), e);
        }
        // Only the first NFe, index 0, is edited below; the edits change the parsed document
        // itself, so they appear in the returned text.
        TNFe.InfNFe inf = envi.getEnviNFe().getNFeArray(0).getInfNFe();
        TNFe.InfNFe.Ide ide = inf.getIde();
        ide.setVerProc("ESALES-OOBJ-NFE-EE");
        ide.setProcEmi(TProcEmi.X_0);
        // The key is rebuilt from the infNFe fields, and everything after its first 43 characters
        // is replaced by the computed check digit. The same digit goes into both the Id (prefixed
        // "NFe") and cDV, so the two always match.
        String chnfe = ChaveAcessoUtil.montarChaveAcesso(inf);
        int dv = Integer.valueOf(ChaveAcesso.calculaDigitoVerificador(chnfe));
        chnfe = chnfe.substring(0, 43) + dv;
        inf.setId("NFe" + chnfe);
        ide.setCDV(Integer.toString(dv));
        // The emitter's configured environment can only force test mode (tpAmb 2); otherwise the
        // tpAmb from the input stays as it was.
        if (getAmbiente(new UCpfCnpj(inf.getEmit().getCNPJ())) == TIPO_AMBIENTE.HOMOLOGACAO)
            ide.setTpAmb(TAmb.X_2);
        // The lot is built with montar(), and its first message's ENFe receives the same TNFe
        // object that envi holds.
        ELoteNFe elote = new ELoteNFe(MODELO_ME.NFE);
        elote.montar();
        ENFe enfe = elote.getListLoteMensagemEletronica().get(0)
                .getMensagemEletronica();
        elote.setIdLoteERP(idLote);
        TNFe tnfe = envi.getEnviNFe().getNFeArray(0);
        enfe.setXmlObject(tnfe);
        enfe.ligarAoXml(true);
        // The &apos; removal applies only to the entity's current XML, not to the envi document
        // that is returned.
        String xml = tratamentosXmlEspeciaisDatasul(enfe.getXmlVigente());
        enfe.setXmlVigente(xml);
        try {
            // This is set last, so any failure above leaves the custom content unchanged; a
            // SAXException here is rethrown unchecked.
            ecustom.setXmlConteudoCustomizado(conv.gerarRetornoVazio());
        } catch (SAXException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
        // XmlBeans toString gives the document's XML text, including the key, Id and environment
        // edits made above.
        return envi.toString();
    }    

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    /**
     * Called by preConverterParaString with the emitter's CNPJ to decide whether to force tpAmb 2.
     */
    @Override
    protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
    }
    
    /**
     * The pattern has no regex metacharacters, so each literal "&apos;" is deleted: "copo
     * d&apos;agua" becomes "copo dagua", losing the apostrophe rather than restoring it.
     */
    private String tratamentosXmlEspeciaisDatasul(String xml) {
        // remove a entidade &apos; do xml
        return xml.replaceAll("&apos;", "");
    }
}
