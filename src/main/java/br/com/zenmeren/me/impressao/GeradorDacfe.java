/*
 * Builds the DACFE print for a CFe sale or cancellation XML. The XML is bound to an XmlBeans
 * document by the tag it contains, the logo is looked up by the emitter CNPJ, and when the caller
 * gives no QR code one is taken from the document. The result is then handed to RGerarDacfe to
 * produce a JasperPrint, or to the text generator for plain-text output. Both JasperPrint paths
 * read meuGeradorDacfe directly, so getGeradorDame must have set it before they run.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.cfe.dacfe.RGerarDacfe;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.impressao.model.ImpressaoDFeEmTexto;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentXmlBind;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;
import br.com.zenmeren.me.impressao.geradores.texto.GerarDacfeTextoV006;
import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.sat.CFeDocument;

import java.io.File;
import java.util.Date;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Responsavel pela gerencia da geracao do DACFE.
 */
public class GeradorDacfe extends GeradorDame {

    private static final String TAG_XML_EMISSAO = "<CFe";

    /**
     * This tag begins with TAG_XML_EMISSAO, so getXmlObject must test it first; otherwise a
     * cancellation XML would be bound as an emission.
     */
    private static final String TAG_XML_CANCELAMENTO = "<CFeCanc";

    /**
     * Created lazily by getGeradorDame and reused after that. It stays null until that method
     * runs.
     */
    private RGerarDacfe meuGeradorDacfe;

    /**
     * Construtor da classe
     * 
     * @param config
     * @param versao
     */
    protected GeradorDacfe(final ConfigImpressao config, final VERSAO_ME versao) {
        super(config, versao);
    }

    @Override
    protected RGerarDacfe getGeradorDame(final ConfigImpressao config) {
        // The config is used only on the first call; later calls return the cached instance even
        // if a different config is passed.
        if (this.meuGeradorDacfe == null)
            this.meuGeradorDacfe = new RGerarDacfe(config);
        return this.meuGeradorDacfe;
    }

    @Override
    public JasperPrint gerarDAME(final String xml, final String custom, final Long nProt, final Date dhProt,
            final String mensagemFisco) throws XmlException {
        // Passes a null QR code, so the QR signature comes from the document itself. The fiscal
        // message is not forwarded.
        return gerarDAME(xml, custom, nProt, dhProt, null, null);
    }

    @Override
    protected JasperPrint gerarDameDto(final GeradorDameDto geradorDameDto) throws XmlException {
        final File logomarca;
        JasperPrint jp;
        final XmlObject doc = getXmlObject(geradorDameDto.getXml());
        if (doc instanceof CFeCancDocument) {
            final CFeCancDocument cfeCanc = (CFeCancDocument) doc;
            logomarca = getLogomarca(cfeCanc.getCFeCanc().getInfCFe().getEmit().getCNPJ());
        } else if (doc instanceof CFeDocument) {
            final CFeDocument cfe = (CFeDocument) doc;
            logomarca = getLogomarca(cfe.getCFe().getInfCFe().getEmit().getCNPJ());

            // The DTO is changed in place, so the caller sees the filled QR code. A non-empty QR
            // code from the caller is kept.
            if (StringUtils.isEmpty(geradorDameDto.getQrCode())) {
                geradorDameDto.setQrCode(cfe.getCFe().getInfCFe().getIde().getAssinaturaQRCODE());
            }
        } else {
            logomarca = null;
        }

        jp = meuGeradorDacfe.gerarJasperPrint(doc, geradorDameDto.getnProt(), geradorDameDto.getDhProt(), logomarca,
                geradorDameDto.getCustom(), geradorDameDto.getQrCode(), null);

        // A null count or a count of 1 yields a single print. For example, a count of 3
        // concatenates copies into jp.
        if (geradorDameDto.getCopiasDfePainel() != null && geradorDameDto.getCopiasDfePainel() > 1) {
            gerarCopiasConcatenadasJp(geradorDameDto.getCopiasDfePainel(), jp);
        }

        return jp;
    }

    @Override
    public JasperPrint gerarDAME(final String xml, final String custom, final Long nProt, final Date dhProt,
            String qrCode, final String mensagemFisco) throws XmlException {
        final File logomarca;
        final XmlObject doc = getXmlObject(xml);

        if (doc instanceof CFeCancDocument) {
            final CFeCancDocument cfeCanc = (CFeCancDocument) doc;
            logomarca = getLogomarca(cfeCanc.getCFeCanc().getInfCFe().getEmit().getCNPJ());
        } else if (doc instanceof CFeDocument) {
            final CFeDocument cfe = (CFeDocument) doc;
            logomarca = getLogomarca(cfe.getCFe().getInfCFe().getEmit().getCNPJ());
            if (StringUtils.isEmpty(qrCode)) {
                qrCode = cfe.getCFe().getInfCFe().getIde().getAssinaturaQRCODE();
            }
        } else {
            logomarca = null;
        }

        return meuGeradorDacfe.gerarJasperPrint(doc, nProt, dhProt, logomarca, custom, qrCode, null);

    }

    @Override
    protected XmlObject getXmlObject(final String xml) throws XmlException {
        // The order matters: "<CFeCanc" also contains "<CFe". An XML with neither tag fails with
        // IllegalArgumentException rather than XmlException.
        if (xml.contains(TAG_XML_CANCELAMENTO)) {
            return CFeCancDocumentXmlBind.getInstance().asDocument(xml);
        } else if (xml.contains(TAG_XML_EMISSAO)) {
            return CFeDocumentXmlBind.getInstance().asDocument(xml);
        } else {
            throw new IllegalArgumentException("Documento xml invalido para esse relatorio");
        }

    }

    @Override
    public ImpressaoDFeEmTexto
            gerarImpressaoTexto(final String xml, final String custom, final Long nProt, final Date dhProt,
                    final String qrCode, final String mesangemFisco) throws XmlException {
        final XmlObject doc = getXmlObject(xml);
        String qrCodeImpressao = qrCode;
        // The text path builds the QR code from the sale data through CFeUtil, instead of reading
        // the signature field that the JasperPrint paths use.
        if (StringUtils.isEmpty(qrCode)) {
            qrCodeImpressao = buildQrCode(doc);
        }
        return this.geradorDameTexto.gerarImpressaoTexto(doc, nProt, dhProt, qrCodeImpressao, null);
    }

    /**
     * Monta o QrCode, caso não seja enviado.
     * 
     * @param doc
     * @return
     */
    private String buildQrCode(final XmlObject doc) {
        // Cancellation documents get no built QR code, so their text print receives null.
        if (doc instanceof CFeDocument) {
            return CFeUtil.buildQRCode((CFeDocument) doc);
        }
        return null;
    }

    @Override
    protected GerarDacfeTextoV006 getGeradorDameTexto(final ConfigImpressao config) {

        // Layouts 0.06, 0.07 and 0.08 share the V006 text generator. Any other version, including
        // null, fails; a null version appears as "null" in the message.
        if (VERSAO_ME.CFE_0_06 == this.versao || VERSAO_ME.CFE_0_07 == this.versao
                || VERSAO_ME.CFE_0_08 == this.versao) {
            return new GerarDacfeTextoV006(config);
        } else {
            throw new IllegalArgumentException(
                    new StringBuilder("Versao CFe nao suportada: ")
                            .append(this.versao != null ? this.versao.toString() : null).toString());
        }

    }

}
