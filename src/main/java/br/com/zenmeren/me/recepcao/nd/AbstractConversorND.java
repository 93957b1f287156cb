/*
 * Converts a semicolon-delimited text layout into an enviNFe XML document. converter first checks
 * an end-of-file marker when the originator requires one. It then splits the content into lines
 * and fields and dispatches each line by its first field to an abstract grupoNNNN handler
 * implemented by a subclass. Handlers fill the bean tree held in enviDoc, envi, inf and emit,
 * reaching Imposto, ICMS, PIS, COFINS, Pag, DetPag and InfAdic through the get-or-create helpers
 * below. Lines are handled in file order, so a handler that needs a parent element depends on an
 * earlier line having created it; the finished tree is returned as XML text.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Emit;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds one document under construction per instance. The tree fields are built when the object is
 * created and converter only adds to them, so a second call on the same instance keeps adding to
 * the same tree and returns all of it.
 */
public abstract class AbstractConversorND
{

    /**
     * Built from getClass(), so log output carries the concrete subclass name rather than this
     * abstract class.
     */
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * These four fields form a chain: each initializer uses the field declared just before it, so
     * their order must stay as is. Together they create the enviNFe root, one NFe with its infNFe,
     * and an emit element, all before any line is read, so emit exists even when no group fills
     * it.
     */
    protected final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance();
    protected final TEnviNFe envi = enviDoc.addNewEnviNFe();
    /**
     * inf is the node that getPag and getInfoAdicional attach to, and the usual entry point for
     * handlers writing item, payment and additional data.
     */
    protected final InfNFe inf = envi.addNewNFe().addNewInfNFe();
    protected final Emit emit = inf.addNewEmit();

    /**
     * Per-instance helper offered to subclasses; it is not final, so it can be reassigned.
     */
    protected ConversorUtil conversorUtil = new ConversorUtil();

    /**
     * Returns the XML text of the whole tree after every non-blank line has been dispatched.
     * ConversaoException comes only from the end-marker check, before any line is parsed; every
     * failure during parsing surfaces as FalhaArquivoException, either as thrown or wrapped with a
     * line position.
     */
    public String converter(String conteudo) throws FalhaArquivoException, ConversaoException {

        // The originator's CPF/CNPJ, read from the raw content, decides whether the end marker is
        // mandatory; a null result is passed on as null instead of being wrapped in UCpfCnpj.
        String cnpj = ConversorEnvioNFeNdd.identificarOriginador(conteudo);
        if (ConversorNDUtil.exigirIndicadorFimArquivo(cnpj == null ? null : new UCpfCnpj(cnpj))) {
            String xmlTrim = conteudo.trim();
            // Trimming first lets trailing spaces or line breaks follow the marker. The length
            // guard keeps substring from throwing on content shorter than three characters. The
            // comparison is case-insensitive: for example "...\r\nFim\r\n" trims to end in "Fim",
            // which lowercases to "fim" and is accepted.
            if (xmlTrim.length() < 3 || !xmlTrim.substring(xmlTrim.length() - 3).toLowerCase().equals("fim")) { //$NON-NLS-1$ //$NON-NLS-2$
                // Raised before any line is parsed, so no handler runs and the tree stays as
                // constructed; the rejection message comes from MensagemBuilder rather than from
                // the line-position text used for parsing errors.
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), "Arquivo não possui indicador de fim de arquivo obrigatório."); //$NON-NLS-1$
            }
        }
        
        // Splits on runs of CR and LF, so CRLF, a lone LF and consecutive blank lines all act as
        // one break; for example "0000;a\r\n\r\n1000;b" gives two entries. A leading break yields
        // an empty first entry, which the blank check below skips.
        String[] linhas = conteudo.split("[\\r\\n]+"); //$NON-NLS-1$
        // i indexes linhas, the entries left after that split, starting at zero. It is the
        // position reported in the error message, so it counts entries after blank lines collapse,
        // not raw file lines.
        for (int i = 0; i < linhas.length; i++) {
            String linha = linhas[i];
            // Whitespace-only entries are skipped without an error, so lines containing only
            // spaces between groups are tolerated.
            if (!StringUtils.isBlank(linha)) {
                // Outer trimming lets indented lines through and drops spaces after the last
                // field.
                String linhaTrim = linha.trim();
                // splitPreserveAllTokens keeps empty fields, so field positions stay fixed:
                // "2000;;X;" becomes ["2000", "", "X", ""]. Because linhaTrim is not blank, campos
                // has at least one element, and campos[0] is always present.
                String[] campos = StringUtils.splitPreserveAllTokens(linhaTrim, ";"); //$NON-NLS-1$
                // Only the group code is trimmed; the other fields reach the handlers with any
                // spaces around the separators kept.
                String grupo = campos[0].trim();
                // Each handler gets the whole campos array, with the code still at index 0, and
                // writes straight into the shared tree. Exact string matches are tried in turn, so
                // a code must match exactly, with no padding, to reach its handler.
                try {
                    // Codes 0000, 10000 and 20000 are accepted and skipped without touching the
                    // tree; their fields are never read.
                    if (grupo.equals("0000")) { //$NON-NLS-1$
                        // grupo ignorado
                    }
                    else if (grupo.equals("1000")) { //$NON-NLS-1$
                        grupo1000(campos);
                    }
                    else if (grupo.equals("2000")) { //$NON-NLS-1$
                        grupo2000(campos);
                    }
                    else if (grupo.equals("2100")) { //$NON-NLS-1$
                        grupo2100(campos);
                    }
                    else if (grupo.equals("2110")) { //$NON-NLS-1$
                        grupo2110(campos);
                    }
                    else if (grupo.equals("2120")) { //$NON-NLS-1$
                        grupo2120(campos);
                    }
                    else if (grupo.equals("2130")) { //$NON-NLS-1$
                        grupo2130(campos);
                    }
                    else if (grupo.equals("2140")) { //$NON-NLS-1$
                        grupo2140(campos);
                    }
                    else if (grupo.equals("2150")) { //$NON-NLS-1$
                        grupo2150(campos);
                    }
                    else if (grupo.equals("2160")) { //$NON-NLS-1$
                        grupo2160(campos);
                    }
                    else if (grupo.equals("2180")) { //$NON-NLS-1$
                        grupo2180(campos);
                    }
                    else if (grupo.equals("2200")) { //$NON-NLS-1$
                        grupo2200(campos);
                    }
                    else if (grupo.equals("2210")) { //$NON-NLS-1$
                        grupo2210(campos);
                    }
                    else if (grupo.equals("2250")) { //$NON-NLS-1$
                        grupo2250(campos);
                    }
                    else if (grupo.equals("2300")) { //$NON-NLS-1$
                        grupo2300(campos);
                    }
                    else if (grupo.equals("2310")) { //$NON-NLS-1$
                        grupo2310(campos);
                    }
                    else if (grupo.equals("2400")) { //$NON-NLS-1$
                        grupo2400(campos);
                    }
                    else if (grupo.equals("2500")) { //$NON-NLS-1$
                        grupo2500(campos);
                    }
                    else if (grupo.equals("2550")) { //$NON-NLS-1$
                        grupo2550(campos);
                    }
                    else if (grupo.equals("3000")) { //$NON-NLS-1$
                        grupo3000(campos);
                    }
                    else if (grupo.equals("3001")) { //$NON-NLS-1$
                        grupo3001(campos);
                    }
                    else if (grupo.equals("3002")) { //$NON-NLS-1$
                        grupo3002(campos);
                    }
                    else if (grupo.equals("3005")) { //$NON-NLS-1$
                        grupo3005(campos);
                    }
                    else if (grupo.equals("3007")) { //$NON-NLS-1$
                        grupo3007(campos);
                    }
                    else if (grupo.equals("3008")) { //$NON-NLS-1$
                        grupo3008(campos);
                    }
                    else if (grupo.equals("3010")) { //$NON-NLS-1$
                        grupo3010(campos);
                    }
                    else if (grupo.equals("3020")) { //$NON-NLS-1$
                        grupo3020(campos);
                    }
                    else if (grupo.equals("3030")) { //$NON-NLS-1$
                        grupo3030(campos);
                    }
                    else if (grupo.equals("3040")) { //$NON-NLS-1$
                        grupo3040(campos);
                    }
                    else if (grupo.equals("3041")) { //$NON-NLS-1$
                        grupo3041(campos);
                    }
                    else if (grupo.equals("3042")) { //$NON-NLS-1$
                        grupo3042(campos);
                    }
                    else if (grupo.equals("3043")) { //$NON-NLS-1$
                        grupo3043(campos);
                    }
                    else if (grupo.equals("3050")) { //$NON-NLS-1$
                        grupo3050(campos);
                    }
                    else if (grupo.equals("3090")) { //$NON-NLS-1$
                        grupo3090(campos);
                    }
                    else if (grupo.equals("3100")) { //$NON-NLS-1$
                        grupo3100(campos);
                    }
                    else if (grupo.equals("3101")) { //$NON-NLS-1$
                        grupo3101(campos);
                    }
                    else if (grupo.equals("3103")) { //$NON-NLS-1$
                        grupo3103(campos);
                    }
                    else if (grupo.equals("3105")) { //$NON-NLS-1$
                        grupo3105(campos);
                    }
                    else if (grupo.equals("3106")) { //$NON-NLS-1$
                        grupo3106(campos);
                    }
                    else if (grupo.equals("3110")) { //$NON-NLS-1$
                        grupo3110(campos);
                    }
                    else if (grupo.equals("3113")) { //$NON-NLS-1$
                        grupo3113(campos);
                    }
                    else if (grupo.equals("3116")) { //$NON-NLS-1$
                        grupo3116(campos);
                    }
                    else if (grupo.equals("3118")) { //$NON-NLS-1$
                        grupo3118(campos);
                    }
                    else if (grupo.equals("3120")) { //$NON-NLS-1$
                        grupo3120(campos);
                    }
                    else if (grupo.equals("3121")) { //$NON-NLS-1$
                        grupo3121(campos);
                    }
                    else if (grupo.equals("3123")) { //$NON-NLS-1$
                        grupo3123(campos);
                    }
                    else if (grupo.equals("3126")) { //$NON-NLS-1$
                        grupo3126(campos);
                    }
                    else if (grupo.equals("3127")) { //$NON-NLS-1$
                        grupo3127(campos);
                    }
                    else if (grupo.equals("3128")) { //$NON-NLS-1$
                        grupo3128(campos);
                    }
                    else if (grupo.equals("3130")) { //$NON-NLS-1$
                        grupo3130(campos);
                    }
                    else if (grupo.equals("3133")) { //$NON-NLS-1$
                        grupo3133(campos);
                    }
                    else if (grupo.equals("3136")) { //$NON-NLS-1$
                        grupo3136(campos);
                    }
                    else if (grupo.equals("3140")) { //$NON-NLS-1$
                        grupo3140(campos);
                    }
                    else if (grupo.equals("3143")) { //$NON-NLS-1$
                        grupo3143(campos);
                    }
                    else if (grupo.equals("3146")) { //$NON-NLS-1$
                        grupo3146(campos);
                    }
                    else if (grupo.equals("3150")) { //$NON-NLS-1$
                        grupo3150(campos);
                    }
                    else if (grupo.equals("3153")) { //$NON-NLS-1$
                        grupo3153(campos);
                    }
                    else if (grupo.equals("3154")) { //$NON-NLS-1$
                        grupo3154(campos);
                    }
                    else if (grupo.equals("3155")) { //$NON-NLS-1$
                        grupo3155(campos);
                    }
                    else if (grupo.equals("3156")) { //$NON-NLS-1$
                        grupo3156(campos);
                    }
                    else if (grupo.equals("3180")) { //$NON-NLS-1$
                        grupo3180(campos);
                    }
                    else if (grupo.equals("3181")) { //$NON-NLS-1$
                        grupo3181(campos);
                    }
                    else if (grupo.equals("3182")) { //$NON-NLS-1$
                        grupo3182(campos);
                    }
                    else if (grupo.equals("3190")) { //$NON-NLS-1$
                        grupo3190(campos);
                    }
                    else if (grupo.equals("3195")) { //$NON-NLS-1$
                        grupo3195(campos);
                    }
                    else if (grupo.equals("3197")) { //$NON-NLS-1$
                        grupo3197(campos);
                    }
                    else if (grupo.equals("3200")) { //$NON-NLS-1$
                        grupo3200(campos);
                    }
                    else if (grupo.equals("3210")) { //$NON-NLS-1$
                        grupo3210(campos);
                    }
                    else if (grupo.equals("3220")) { //$NON-NLS-1$
                        grupo3220(campos);
                    }
                    else if (grupo.equals("3230")) { //$NON-NLS-1$
                        grupo3230(campos);
                    }
                    else if (grupo.equals("3231")) { //$NON-NLS-1$
                        grupo3231(campos);
                    }
                    else if (grupo.equals("3240")) { //$NON-NLS-1$
                        grupo3240(campos);
                    }
                    else if (grupo.equals("3250")) { //$NON-NLS-1$
                        grupo3250(campos);
                    }
                    else if (grupo.equals("3300")) { //$NON-NLS-1$
                        grupo3300(campos);
                    }
                    else if (grupo.equals("3310")) { //$NON-NLS-1$
                        grupo3310(campos);
                    }
                    else if (grupo.equals("3320")) { //$NON-NLS-1$
                        grupo3320(campos);
                    }
                    else if (grupo.equals("3330")) { //$NON-NLS-1$
                        grupo3330(campos);
                    }
                    else if (grupo.equals("3331")) { //$NON-NLS-1$
                        grupo3331(campos);
                    }
                    else if (grupo.equals("3400")) { //$NON-NLS-1$
                        grupo3400(campos);
                    }
                    else if (grupo.equals("3401")) { //$NON-NLS-1$
                        grupo3401(campos);
                    }
                    else if (grupo.equals("3450")) { //$NON-NLS-1$
                        grupo3450(campos);
                    }
                    else if (grupo.equals("3500")) { //$NON-NLS-1$
                        grupo3500(campos);
                    }
                    else if (grupo.equals("3501")) { //$NON-NLS-1$
                        grupo3501(campos);
                    }
                    else if (grupo.equals("3600")) { //$NON-NLS-1$
                        grupo3600(campos);
                    }
                    else if (grupo.equals("3700")) { //$NON-NLS-1$
                        grupo3700(campos);
                    }
                    else if (grupo.equals("3710")) { //$NON-NLS-1$
                        grupo3710(campos);
                    }
                    else if (grupo.equals("4000")) { //$NON-NLS-1$
                        grupo4000(campos);
                    }
                    else if (grupo.equals("4100")) { //$NON-NLS-1$
                        grupo4100(campos);
                    }
                    else if (grupo.equals("4200")) { //$NON-NLS-1$
                        grupo4200(campos);
                    }
                    else if (grupo.equals("5000")) { //$NON-NLS-1$
                        grupo5000(campos);
                    }
                    else if (grupo.equals("5100")) { //$NON-NLS-1$
                        grupo5100(campos);
                    }
                    else if (grupo.equals("5200")) { //$NON-NLS-1$
                        grupo5200(campos);
                    }
                    else if (grupo.equals("5300")) { //$NON-NLS-1$
                        grupo5300(campos);
                    }
                    else if (grupo.equals("5400")) { //$NON-NLS-1$
                        grupo5400(campos);
                    }
                    else if (grupo.equals("5500")) { //$NON-NLS-1$
                        grupo5500(campos);
                    }
                    else if (grupo.equals("5600")) { //$NON-NLS-1$
                        grupo5600(campos);
                    }
                    else if (grupo.equals("5700")) { //$NON-NLS-1$
                        grupo5700(campos);
                    }
                    else if (grupo.equals("5710")) { //$NON-NLS-1$
                        grupo5710(campos);
                    }
                    else if (grupo.equals("6000")) { //$NON-NLS-1$
                        grupo6000(campos);
                    }
                    else if (grupo.equals("6100")) { //$NON-NLS-1$
                        grupo6100(campos);
                    }
                    else if (grupo.equals("6500")) { //$NON-NLS-1$
                        grupo6500(campos);
                    }
                    else if (grupo.equals("6510")) { //$NON-NLS-1$
                        grupo6510(campos);
                    }
                    else if (grupo.equals("6550")) { //$NON-NLS-1$
                        // The 6550 handler is the case named in getDetPag's error message, which
                        // requires a 6500 line to have been processed before it.
                        grupo6550(campos);
                    }
                    else if (grupo.equals("6660")) { //$NON-NLS-1$
                        grupo6660(campos);
                    }
                    else if (grupo.equals("7000")) { //$NON-NLS-1$
                        grupo7000(campos);
                    }
                    else if (grupo.equals("7100")) { //$NON-NLS-1$
                        grupo7100(campos);
                    }
                    else if (grupo.equals("7200")) { //$NON-NLS-1$
                        grupo7200(campos);
                    }
                    else if (grupo.equals("7300")) { //$NON-NLS-1$
                        grupo7300(campos);
                    }
                    else if (grupo.equals("8000")) { //$NON-NLS-1$
                        grupo8000(campos);
                    }
                    else if (grupo.equals("9000")) { //$NON-NLS-1$
                        grupo9000(campos);
                    }
                    else if (grupo.equals("9500")) { //$NON-NLS-1$
                        grupo9500(campos);
                    }
                    else if (grupo.equals("9510")) { //$NON-NLS-1$
                        grupo9510(campos);
                    }
                    else if (grupo.equals("9520")) { //$NON-NLS-1$
                        grupo9520(campos);
                    }
                    else if (grupo.equals("10000")) { //$NON-NLS-1$
                        // grupo ignorado
                    }
                    else if (grupo.equals("10100")) { //$NON-NLS-1$
                        grupo10100(campos);
                    }
                    else if (grupo.equals("10200")) { //$NON-NLS-1$
                        grupo10200(campos);
                    }
                    else if (grupo.equals("20000")) { //$NON-NLS-1$
                        // grupo ignorado
                    }
                    else if (grupo.equals("20100")) { //$NON-NLS-1$
                        grupo20100(campos);
                    }
                    else if (grupo.equals("20150")) { //$NON-NLS-1$
                        grupo20150(campos);
                    }
                    else if (grupo.equals("20160")) { //$NON-NLS-1$
                        grupo20160(campos);
                    }
                    else if (grupo.equals("20170")) { //$NON-NLS-1$
                        grupo20170(campos);
                    }
                    else if (grupo.equals("20200")) { //$NON-NLS-1$
                        grupo20200(campos);
                    }
                    else if (grupo.equals("20300")) { //$NON-NLS-1$
                        grupo20300(campos);
                    }
                    else if (grupo.matches("21[0-9]{3}")) { //$NON-NLS-1$
                        // grupos 21xxx ignorados
                    }
                    else if (grupo.equalsIgnoreCase("Fim")) { //$NON-NLS-1$
                        // indicador de fim de arquivo
                    }
                    else {
                        // Reached for any code not matched above, including the empty string when
                        // a line starts with a semicolon. Before this point, five-character codes
                        // 21000 to 21999 are skipped by a whole-string regex match, and a line
                        // reading Fim in any case is skipped as the end marker, so the marker line
                        // never reaches here.
                        throw new FalhaArquivoException("Grupo não reconhecido: " + grupo); //$NON-NLS-1$
                    }
                }
                catch (FalhaArquivoException e) {
                    // Rethrown untouched so that messages from handlers, from getDetPag and from
                    // the unknown-code branch reach the caller without the line-position wrapper
                    // below.
                    throw e;
                }
                catch (Exception e) {
                    // Any other exception, such as an index out of bounds from a line with too few
                    // fields or a null from a missing parent element, is wrapped with position i
                    // and the cause's message; for example, a failure on the second entry reports
                    // "linha 1".
                    String message = String.format("erro próximo à linha %s do arquivo. Um grupo pai pode não ter sido informado ou um grupo que deveria seguir a ela não foi informado: %s", i, e.getMessage()); //$NON-NLS-1$
                    // Logged only at debug level with the stack trace; the rethrown exception
                    // keeps the original as its cause.
                    log.debug(message, e);
                    throw new FalhaArquivoException(message, e);
                }
            }
        }

        // Serializes the root document with every element the handlers and helpers created;
        // converter performs no check of its own on the tree before this.
        return XmlBeanUtil.xmlText(enviDoc);
    }
    
    /**
     * Get-or-create: the first call on a Det adds its Imposto, and later calls return that same
     * element, so ICMS, PIS and COFINS filled by different groups land under one Imposto. getICMS,
     * getPIS and getCOFINS all go through here.
     */
    protected Imposto getImposto(Det det) { 
        Imposto imp = det.getImposto(); 
        if (imp == null) { 
            return det.addNewImposto(); 
        } 
        return imp; 
    } 
    
    /**
     * Creates the ICMS child only when absent, so several groups that fill parts of ICMS for the
     * same item share one element instead of adding a second.
     */
    protected TNFe.InfNFe.Det.Imposto.ICMS getICMS(TNFe.InfNFe.Det det) { 
        Imposto imposto = getImposto(det); 
        ICMS icms = imposto.getICMS(); 
        if (icms == null) { 
            return imposto.addNewICMS(); 
        } 
        return icms; 
    } 

    /**
     * Same get-or-create pattern for PIS. The Imposto parent is also created on demand, so this
     * works even when no ICMS group came first for the item.
     */
    protected PIS getPIS(Det det) {
        Imposto imp = getImposto(det);
        if (imp.getPIS() == null){
            return imp.addNewPIS();
        }
        return imp.getPIS();
    }
    
    /**
     * COFINS counterpart of getPIS, with the same freedom of order relative to the other tax
     * groups.
     */
    protected COFINS getCOFINS(Det det) { 
        Imposto imp = getImposto(det); 
        if (imp.getCOFINS() == null){ 
            return imp.addNewCOFINS(); 
        } 
        return imp.getCOFINS(); 
    }   
    
    /**
     * Always works on the first Pag: it creates one only when the array is missing, empty or
     * starts with null, and otherwise returns index 0, so every caller shares that Pag. The checks
     * run left to right and stop early, so getPagArray(0) is never reached on an empty array.
     */
    protected Pag getPag() {
        if ((inf.getPagArray() == null) || (inf.getPagArray().length == 0) || (inf.getPagArray(0) == null)) {
            return inf.addNewPag();
        }
        return inf.getPagArray(0);
    }
    
    /**
     * Returns the most recently added DetPag of the first Pag; with two entries it returns index
     * 1, so a line using it attaches to the last one added before it. getPag runs first, so a Pag
     * is created even when this method then throws.
     */
    protected Pag.DetPag getDetPag() throws FalhaArquivoException {
        Pag pag = getPag();
        int detPagSize = pag.getDetPagArray().length;
        // An empty list fails with FalhaArquivoException, which converter passes through
        // unchanged, so the caller sees this message and not the line-position wrapper.
        if (detPagSize == 0) { 
            log.error("Erro na conversão do grupo '6550': obrigatória informação do grupo '6500'"); //$NON-NLS-1$
            throw new FalhaArquivoException("Erro na conversão do grupo '6550': obrigatória informação do grupo '6500'"); //$NON-NLS-1$
        }
        Pag.DetPag detPag = pag.getDetPagArray(detPagSize - 1);
        return detPag;
    }
    
    /**
     * Lazily creates the single InfAdic under inf, so handlers for different groups can add to the
     * same additional-information element in any order.
     */
    protected InfAdic getInfoAdicional(){ 
        if (inf.getInfAdic() == null){ 
            return inf.addNewInfAdic(); 
        } 
        return inf.getInfAdic(); 
    } 
    
    /**
     * Each handler receives the full field array of one line, code at index 0. Bad data reported
     * as FalhaArquivoException keeps its own message; other exceptions get the generic
     * line-position message. Call order follows the file, not this listing.
     */
    protected abstract void grupo1000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2110(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2160(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2120(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2130(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2140(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2150(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2180(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2210(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2250(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2300(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2310(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2400(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2500(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo2550(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3001(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3002(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3005(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3007(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3008(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3010(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3020(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3030(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3040(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3041(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3042(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3043(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3050(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3090(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3101(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3103(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3105(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3106(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3110(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3113(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3116(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3118(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3120(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3121(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3123(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3126(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3127(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3128(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3130(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3133(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3136(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3140(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3143(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3146(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3150(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3153(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3154(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3155(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3156(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3180(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3181(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3182(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3190(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3195(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3197(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3210(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3220(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3230(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3231(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3240(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3250(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3300(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3310(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3320(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3330(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3331(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3400(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3401(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3450(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3500(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3501(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3600(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo4000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo4100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo4200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5300(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5400(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5500(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5600(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5700(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo5710(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo6000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo6100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo6500(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo6510(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo6550(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo7000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo7100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo7200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo7300(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo8000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo9000(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo9500(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo9510(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo9520(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo10100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo10200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo20100(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo20150(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo20160(String[] campos) throws FalhaArquivoException;
    
        /**
         * The only handler with a body here: code 20170 is accepted and, unless a subclass
         * overrides this, ignored, whereas every other dispatched code needs a subclass
         * implementation.
         */
        protected void grupo20170(String[] campos) throws FalhaArquivoException { /* Implementação Default = noop */ }
    protected abstract void grupo20200(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo20300(String[] campos) throws FalhaArquivoException;
    /**
     * Declared after the others but dispatched at its place in converter's chain; where a handler
     * is declared has no effect on when it runs.
     */
    protected abstract void grupo6660(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3700(String[] campos) throws FalhaArquivoException;
    protected abstract void grupo3710(String[] campos) throws FalhaArquivoException;
    
}
