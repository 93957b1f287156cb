/*
 * Converts one delimited TXT sale record into an enviNFe XML document and returns it as text.
 * preConverterParaString hands the raw content to converter. converter wraps the content in a
 * record object, takes its LeitorTextoDelimitado and calls one method per record group (ID, DE,
 * DT, TR, RT, EN, AX, DI with its tax subgroups, totals, IA/IAC/IAF, payments, IINT) in a fixed
 * order. Each method fetches its group, checks it against a semicolon template through
 * ConversorUtil, then reads the fields in template order with Grupo.next() into the XMLBeans tree
 * built in the constructor. Last, the note number is settled from the message metadata or a
 * database sequence, and the tree is serialized.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.orderprocessor.dfesequence.DatabaseDFeSequenceCacheProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TEnderEmi;
import br.com.zenmeren.nfe.TEndereco;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.TFinNFe;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TMod;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.AutXML;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINSST;
import br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.ICMSTot;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.ISSQNtot;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.RetTrib;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp;
import br.com.zenmeren.nfe.TNFe.InfNFe.Transp.Transporta;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.nfe.Torig;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.LeitorTextoDelimitado.Grupo;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import static br.com.zenmeren.mensagem.MensagemBuilder.CNPJ_CPF_INVALIDO_OOBJ;
import static br.com.zenmeren.mensagem.MensagemBuilder.mensagem;
import static br.com.zenmeren.mensagem.MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj;
import static br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil.xmlText;
import static br.com.zenmeren.util.UCpfCnpj.parse;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isAllEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Subclasses supply only the version and model; all conversion logic lives here. The output tree
 * is held in final instance fields and every converter appends to it, so an instance holds a
 * single document: a second conversion on the same instance would add a second emitter, items and
 * so on to the same infNFe.
 */
public abstract class AbstractPreConversorEnvioDfeTxtSovosToXmlOobj extends AbstractPreConversorEnvioBase {

    private static final Logger LOGGER = Logger.getLogger(AbstractPreConversorEnvioDfeTxtSovosToXmlOobj.class);

    /**
     * Used as xCampo of the contributor observation that carries the point-of-sale id read from
     * the record.
     */
    private static final String INFORMACAO_ADICIONAL_ID_PDV = "PDV_ID";

    private static final ConversorUtil CONVERSOR_UTIL = ConversorUtil.getInstance();
    /**
     * Number of card fields (CNPJ, tBand, cAut) that converterDetPag skips when a DETPAG line gets
     * no card element, so that vTroco and indPag stay on their positions.
     */
    private static final int QUANTIDADE_CAMPOS_GRUPO_CARD = 3;
    /**
     * Value that converterDetPag writes as the card CNPJ when a DETPAG card line leaves its CNPJ
     * field blank.
     */
    private static final String CNPJ_UP_BRASIL = "02959392000146";

    /**
     * Source of the next note number for verificarPreencherNNF when neither the metadata nor the
     * TXT supplies a usable nNF.
     */
    private final DatabaseDFeSequenceCacheProvider sequenceCacheProvider = DatabaseDFeSequenceCacheProvider.getInstance(true);

    /**
     * Returned unchanged by getVersaoME.
     */
    private final VERSAO_ME versao;
    /**
     * Supplies the model code when the ID group's mod field is not a known model, and is also the
     * model passed to the sequence lookup.
     */
    private final MODELO_ME modelo;

    /**
     * Root XMLBeans document; converter serializes it once all groups have been read.
     */
    private final EnviNFeDocument enviDoc;
    private final TEnviNFe envi;
    private final InfNFe inf;
    private final InfNFe.Ide ide;

    private final InfNFe.Total total;

    /**
     * Builds the fixed skeleton enviNFe, NFe, infNFe, ide and total up front, because the
     * identification and total converters fill these shared objects. Every other element is added
     * only when its group is read.
     */
    public AbstractPreConversorEnvioDfeTxtSovosToXmlOobj(VERSAO_ME versao, MODELO_ME modelo) {
        this.versao = versao;
        this.modelo = modelo;
        this.enviDoc = EnviNFeDocument.Factory.newInstance();
        this.envi = enviDoc.addNewEnviNFe();
        this.inf = envi.addNewNFe().addNewInfNFe();
        this.ide = inf.addNewIde();
        this.total = inf.addNewTotal();
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return versao;
    }

    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
        // The raw content is logged before parsing, so the input is on record even when a later
        // step throws.
        LOGGER.info("Início conversão Layout TXT Sovos para XML Oobj:\n" + emsg.getConteudo());
        return converter(emsg.getConteudo(), emsg);
    }

    /**
     * The call order matters. verificarPreencherNNF reads the serie set by converterIdentificacao
     * and the emitter document set by converterEmissor. converterInformacoesAdicionais creates the
     * InfAdic that the IAC and IAF lines extend. A FalhaArquivoException from any template check
     * becomes a ConversaoException with the schema-failure message. A ConversaoException raised
     * for an invalid emitter, pickup or delivery document passes through unchanged.
     */
    private String converter(String msg, EMensagemCrua emsg) throws ConversaoException {
        try {
            EnvioRegistroVendaTxtSovos envioRegistroVendaTxtSovos = new EnvioRegistroVendaTxtSovos(msg);
            LeitorTextoDelimitado leitor = envioRegistroVendaTxtSovos.getLeitorTextoDelimitado();

            converterIdentificacao(leitor);
            converterEmissor(leitor);
            converterDestinatario(leitor);
            converterTransportadora(leitor);
            converterRetirada(leitor);
            converterEntrega(leitor);
            converterAuxiliar(leitor);
            converterProduto(leitor);
            converterTotalIcms(leitor);
            converterTotalIssqn(leitor);
            converterTotalRetencaoTributos(leitor);
            converterInformacoesAdicionais(envioRegistroVendaTxtSovos, leitor);
            converterObservacoesContribuinte(leitor);
            converterObservacoesDoFisco(leitor);
            converterPagamentos(leitor);
            converterIntermediador(leitor);

            // The number is settled after every group has been read, because the sequence lookup
            // needs the emitter document and the serie from the tree.
            verificarPreencherNNF(envioRegistroVendaTxtSovos, emsg);

            return xmlText(this.enviDoc, false);
        } catch (FalhaArquivoException e) {
            throw new ConversaoException(mensagemRejeicaoFalhaSchemaOobj(), e);
        }
    }

    /**
     * Chooses nNF by precedence. A metadata number wins unless incremental contingency is on.
     * Otherwise the TXT value is kept unless it is blank or 0, in which case a sequence number is
     * drawn. Sequence failures surface as RuntimeException, outside converter's
     * FalhaArquivoException handling.
     */
    private void verificarPreencherNNF(EnvioRegistroVendaTxtSovos envioRegistroVendaTxtSovos, EMensagemCrua emsg) {
        try {
            final InfNFe infNFe = this.enviDoc.getEnviNFe().getNFe().getInfNFe();
            final InfNFe.Ide ide = infNFe.getIde();

            final String numero = emsg.getMetaMensagem().getNumeroDocumento();

            // Example: metadata number 123 with incremental contingency off sets nNF to 123 and
            // returns, whatever the ID group carried. With contingency on, the metadata number is
            // ignored and the TXT value or the sequence decides.
            if (isNotBlank(numero) && !emsg.getMetaMensagem().isAcionadaContingenciaIncremental()) {
                LOGGER.info(
                    format("Numero já identificando na meta mensagem, vou assumir que devo manter essa numeração: %s", numero));
                ide.setNNF(numero);
                return;
            }

            // Only a blank value or the exact string 0 triggers the sequence; a TXT value such as
            // 45, or even 00, is kept as read.
            if (isBlank(ide.getNNF()) || "0".equals(ide.getNNF())) {
                final InfNFe.Emit emit = infNFe.getEmit();
                // The emitter is keyed by CNPJ when set, else by CPF, matching whichever branch
                // converterEmissor took.
                String documento = emit.getCNPJ();
                if (isBlank(documento)) {
                    documento = emit.getCPF();
                }

                // The serie was stored already normalized by converterIdentificacao, so this parse
                // sees a plain integer string.
                final Integer serie = Integer.valueOf(ide.getSerie());

                final TIPO_AMBIENTE ambiente = getAmbiente(parse(documento));

                // The record's session value is passed as the order id of the sequence request.
                final String orderId = envioRegistroVendaTxtSovos.getSessao();

                // The same contingency flag tested above is forwarded together with emitter
                // document, model, serie and environment.
                final DFeSequenceModel sequenceModel = sequenceCacheProvider.next(orderId, parse(documento), modelo, serie, ambiente,
                    emsg.getMetaMensagem().isAcionadaContingenciaIncremental());

                // A null model means no sequence is configured for this key; conversion stops
                // rather than emitting a note without a number.
                if (sequenceModel == null) {
                    throw new RuntimeException("Não foi configurado previamente DFe sequence para este CNPJ: " + documento);
                }

                ide.setNNF(sequenceModel.getProximoNumero().toString());
            }
        } catch (NFeConversionException e) {
            String msg = " Falha ao obter Valor do DFe Sequence para a NFCe";
            LOGGER.error(e.getMessage() + msg, e);
            throw new RuntimeException(msg, e);
        }
    }

    private void converterIdentificacao(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo id = leitor.getGrupo("ID");
        // The template names every position in order. The reads below must follow it exactly,
        // because each next() advances one field whether or not its value is used.
        CONVERSOR_UTIL.validarCamposObrigatorios(id.getCampos(),
            "ID;cUF;cNF?;natOp;mod?;serie;nNF;dhEmi?;dhSaiEnt?;tpNF;cMunFG;refNF?;tpImp;tpEmis;indPag?;cDV?;tpAmb?;finNFe;procEmi?;verProc?;idDest;indFinal;indPress;indIntermed?",
            ";");

        ide.setCUF(TCodUfIBGE.Enum.forString(id.next()));
        setAttributeIfNotBlank(id, ide::setCNF);
        ide.setNatOp(id.next());

        // mod goes through getCodigoModelo, so a blank or unknown code falls back to the model
        // given to the constructor.
        ide.setMod(TMod.Enum.forString(getCodigoModelo(id.next())));
        // Round-tripping through Integer strips leading zeros, e.g. 001 becomes 1. A non-numeric
        // serie throws NumberFormatException, which converter does not translate.
        ide.setSerie(Integer.valueOf(id.next()).toString());
        ide.setNNF(id.next());

        setAttributeIfNotBlank(id, ide::setDhEmi);
        setAttributeIfNotBlank(id, ide::setDhSaiEnt);

        ide.setTpNF(InfNFe.Ide.TpNF.Enum.forString(id.next()));
        ide.setCMunFG(id.next());

        // Skips refNF, which has no target in the tree.
        id.next();
        ide.setTpImp(InfNFe.Ide.TpImp.Enum.forString(id.next()));

        // tpEmis is written on the enviNFe element, not on ide.
        this.envi.setTpEmis(TEnviNFe.TpEmis.Enum.forString(id.next()));

        // Skips indPag and cDV.
        id.next();
        id.next();

        // tpAmb is set on enviNFe only when the field is present.
        setAttributeIfNotBlank(id, v -> this.envi.setTpAmb(TAmb.Enum.forString(v)));

        ide.setFinNFe(TFinNFe.Enum.forString(id.next()));

        // Skips procEmi and verProc.
        id.next();
        id.next();

        ide.setIdDest(InfNFe.Ide.IdDest.Enum.forString(id.next()));
        ide.setIndFinal(InfNFe.Ide.IndFinal.Enum.forString(id.next()));
        ide.setIndPres(InfNFe.Ide.IndPres.Enum.forString(id.next()));
        // A blank indIntermed is written as X_0 instead of being left out.
        String indIntermed = id.next();

        if (isBlank(indIntermed)) {
            ide.setIndIntermed(InfNFe.Ide.IndIntermed.X_0);
        } else {
            ide.setIndIntermed(InfNFe.Ide.IndIntermed.Enum.forString(indIntermed));
        }
    }

    /**
     * Unlike the recipient, the emitter must carry a valid CNPJ or CPF. Anything else aborts the
     * whole conversion with a ConversaoException instead of producing a note.
     */
    private void converterEmissor(LeitorTextoDelimitado leitor) throws ConversaoException, FalhaArquivoException {
        Grupo de = leitor.getGrupo("DE");
        CONVERSOR_UTIL.validarCamposObrigatorios(de.getCampos(),
            "DE;CNPJ/CPF;xNome;xFant?;xLogr;nro;xCpl?;xBairro;cMun;xMun;UF;CEP;cPais?;xPais?;fone?;IE;IEST?;IM?;CNAE?;CRT", ";");

        InfNFe.Emit emit = inf.addNewEmit();
        String documento = de.next();
        if (UCpfCnpj.isValidCNPJ(documento)) {
            emit.setCNPJ(documento);
        } else if (UCpfCnpj.isValidCpf(documento)) {
            emit.setCPF(documento);
        } else {
            throw new ConversaoException(mensagem(CNPJ_CPF_INVALIDO_OOBJ), "CNPJ/CPF emitente inválido");
        }

        emit.setXNome(de.next());
        setAttributeIfNotBlank(de, emit::setXFant);

        // The address helper consumes the ten positions xLogr to fone, so the next read is IE.
        converterEnderecoEmitente(de, emit);

        // A blank IE is written as the literal ISENTO.
        emit.setIE(StringUtils.defaultIfBlank(de.next(), "ISENTO"));
        setAttributeIfNotBlank(de, emit::setIEST);
        setAttributeIfNotBlank(de, emit::setIM);
        setAttributeIfNotBlank(de, emit::setCNAE);

        emit.setCRT(InfNFe.Emit.CRT.Enum.forString(de.next()));
    }

    /**
     * The DT group is optional; without it no dest element is created. The template marks every
     * field but the document as optional.
     */
    private void converterDestinatario(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo dt = leitor.getGrupo("DT");
        if (Objects.nonNull(dt)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(dt.getCampos(),
                "DT;CNPJ/CPF;xNome?;xLogr?;nro?;xCpl?;xBairro?;cMun?;xMun?;UF?;CEP?;cPais?;xPais?;fone?;IE?;ISUF?;IM?;indIEDest?;EMAIL?",
                ";");

            InfNFe.Dest dest = inf.addNewDest();
            String documento = dt.next();
            if (UCpfCnpj.isValidCNPJ(documento)) {
                dest.setCNPJ(documento);
            } else if (UCpfCnpj.isValidCpf(documento)) {
                dest.setCPF(documento);
            } else {
                // A document that is neither a valid CNPJ nor a valid CPF is kept as the foreign
                // id.
                dest.setIdEstrangeiro(documento);
            }

            setAttributeIfNotBlank(dt, dest::setXNome);
            // The address helper always consumes all eleven address positions, so IE, ISUF, IM,
            // indIEDest and EMAIL stay aligned even when no address element is produced.
            conveterEnderecoDestinatario(dt, dest);

            setAttributeIfNotBlank(dt, dest::setIE);
            setAttributeIfNotBlank(dt, dest::setISUF);
            setAttributeIfNotBlank(dt, dest::setIM);

            setAttributeIfNotBlank(dt, v -> dest.setIndIEDest(InfNFe.Dest.IndIEDest.Enum.forString(v)));
            setAttributeIfNotBlank(dt, dest::setEmail);
        }
    }

    private void converterRetirada(LeitorTextoDelimitado leitor) throws ConversaoException, FalhaArquivoException {
        // Pickup and delivery share converterLocal; only the group name, target element and error
        // text differ.
        converterLocal(leitor, "RT", inf::addNewRetirada, "CNPJ/CPF da identificação do local de retirada inválido");
    }

    private void converterEntrega(LeitorTextoDelimitado leitor) throws ConversaoException, FalhaArquivoException {
        converterLocal(leitor, "EN", inf::addNewEntrega, "CNPJ/CPF da identificação do local de entrega inválido");
    }

    /**
     * The supplier is called only after the group is found, so no empty retirada or entrega
     * element is created when the group is absent. The group's own id prefixes the template, so
     * one template serves RT and EN.
     */
    private void converterLocal(LeitorTextoDelimitado leitor, String nomeGrupo, Supplier<TLocal> supplierLocal, String msgFalha)
        throws ConversaoException, FalhaArquivoException {

        Grupo grupo = leitor.getGrupo(nomeGrupo);
        if (Objects.nonNull(grupo)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupo.getCampos(), grupo.getIdGrupo() + ";CNPJ/CPF;xLgr;nro;xCpl;xBairro;cMun;xMun;UF", ";");
            TLocal local = supplierLocal.get();
            String documento = grupo.next();

            if (UCpfCnpj.isValidCNPJ(documento)) {
                local.setCNPJ(documento);
            } else if (UCpfCnpj.isValidCpf(documento)) {
                local.setCPF(documento);
            } else {
                // The caller's message tells which local carried the invalid CNPJ or CPF.
                throw new ConversaoException(mensagem(CNPJ_CPF_INVALIDO_OOBJ), msgFalha);
            }

            local.setXLgr(grupo.next());
            local.setNro(grupo.next());
            // xCpl is read at its position but set only when not blank.
            setAttributeIfNotBlank(grupo, local::setXCpl);
            local.setXBairro(grupo.next());
            local.setCMun(grupo.next());
            local.setXMun(grupo.next());
            local.setUF(TUf.Enum.forString(grupo.next()));
        }
    }

    /**
     * Reads the first AX group and then each AX that getProximoGrupoConsecutivo returns, adding
     * one autXML per line.
     */
    private void converterAuxiliar(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo ax = leitor.getGrupo("AX");
        if (Objects.isNull(ax)) {
            return;
        }
        do {
            CONVERSOR_UTIL.validarCamposObrigatorios(ax.getCampos(), "AX;CNPJ/CPF", ";");
            String documento = ax.next();

            // The element is added before the document is checked, so a value that is neither a
            // valid CNPJ nor a valid CPF yields an autXML with neither set.
            AutXML autXML = inf.addNewAutXML();
            if (UCpfCnpj.isValidCNPJ(documento)) {
                autXML.setCNPJ(documento);
            } else if (UCpfCnpj.isValidCpf(documento)) {
                autXML.setCPF(documento);
            }
        } while ((ax = leitor.getProximoGrupoConsecutivo("AX")) != null);
    }

    /**
     * Each DI line becomes one det. Its optional subgroups are looked up right after it in fixed
     * order: medicine, fuel, one ICMS variant, ISSQN, PIS, PIS-ST, COFINS, COFINS-ST.
     */
    private void converterProduto(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        int nItem = 0;
        Grupo di;
        while ((di = leitor.getProximoGrupoConsecutivo("DI")) != null) {
            CONVERSOR_UTIL.validarCamposObrigatorios(di.getCampos(),
                "DI;cProd;cEAN?;xProd;NCM;EXTIPI?;genero?;CFOP;uCom;qCom;vUnCom;vProd;cEANTrib?;uTrib;qTrib;vUnTrib;vFrete?;vSeg?;vDesc?;indTOT;vOutro?;nRECOPI?;infAdProd?;vTotTrib?;indRegra?;vItem12741?;CEST?;IndEscala?;CNPJFab?;cBenef?",
                ";");

            Det det = inf.addNewDet();
            // Items are numbered from 1 in reading order, so the third DI gets nItem 3.
            det.setNItem(Integer.toString(++nItem));

            // The tax element is created before the product fields are read, because
            // converterDadosProduto writes vTotTrib into it.
            Det.Imposto imposto = det.addNewImposto();

            Det.Prod prod = converterDadosProduto(di, det, imposto);

            converterMedicamentos(leitor, di, prod);
            converterCombustivel(leitor, prod);
            converterIcms(leitor, imposto);
            converterIssqn(leitor, imposto);
            converterPis(leitor, imposto);
            converterPisst(leitor, imposto);
            converterCofins(leitor, imposto);
            converterCofinsst(leitor, imposto);
        }
    }

    private void converterTotalIcms(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        // The totals may come as TOIC or, failing that, as TO. Both are checked against the same
        // template.
        Grupo toic = leitor.getGrupo("TOIC");
        if (Objects.isNull(toic)) {
            toic = leitor.getGrupo("TO");
        }

        if (Objects.nonNull(toic)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(toic.getCampos(),
                "TOIC;vBC;vICMS;vBCST;vST;vProd;vFrete;vSeg;vDesc;vII;vIPI;vPIS;vCOFINS;vOutro;vNF;vTotTrib?;vICMSDeson;vFCP?;vFCPST?;vFCPSTRet?;vIPIDevol?",
                ";");
            ICMSTot icmsTot = total.addNewICMSTot();
            icmsTot.setVBC(toic.next());
            icmsTot.setVICMS(toic.next());
            icmsTot.setVBCST(toic.next());
            icmsTot.setVST(toic.next());
            icmsTot.setVProd(toic.next());
            icmsTot.setVFrete(toic.next());
            icmsTot.setVSeg(toic.next());
            icmsTot.setVDesc(toic.next());
            icmsTot.setVII(toic.next());
            icmsTot.setVIPI(toic.next());
            icmsTot.setVPIS(toic.next());
            icmsTot.setVCOFINS(toic.next());
            icmsTot.setVOutro(toic.next());
            icmsTot.setVNF(toic.next());
            // vTotTrib is optional, but its position is consumed either way, so vICMSDeson is read
            // from the next field.
            setAttributeIfNotBlank(toic, icmsTot::setVTotTrib);
            icmsTot.setVICMSDeson(toic.next());
            String valor = toic.next();
            // Blank FCP, FCP-ST, retained FCP-ST and returned IPI totals are written as 0, e.g. an
            // empty field becomes 0 rather than leaving the element out.
            icmsTot.setVFCP(isNotBlank(valor) ? valor : "0");
            valor = toic.next();
            icmsTot.setVFCPST(isNotBlank(valor) ? valor : "0");
            valor = toic.next();
            icmsTot.setVFCPSTRet(isNotBlank(valor) ? valor : "0");
            valor = toic.next();
            icmsTot.setVIPIDevol(isNotBlank(valor) ? valor : "0");

        }
    }

    private void converterTotalIssqn(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo tois = leitor.getGrupo("TOIS");
        if (Objects.nonNull(tois)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(tois.getCampos(),
                "TOIS;vServ;vBC;vISS;vPIS;vCOFINS;dCompet?;vDeducao;vOutro;vDescIncod;vDescCond;vISSRet",
                ";");
            // Every ISSQN total except dCompet is set only when present.
            ISSQNtot issqNtot = total.addNewISSQNtot();
            setAttributeIfNotBlank(tois, issqNtot::setVServ);
            setAttributeIfNotBlank(tois, issqNtot::setVBC);
            setAttributeIfNotBlank(tois, issqNtot::setVISS);
            setAttributeIfNotBlank(tois, issqNtot::setVPIS);
            setAttributeIfNotBlank(tois, issqNtot::setVCOFINS);
            // dCompet is always set with the raw field value, blank included.
            issqNtot.setDCompet(tois.next());
            setAttributeIfNotBlank(tois, issqNtot::setVDeducao);
            setAttributeIfNotBlank(tois, issqNtot::setVOutro);
            setAttributeIfNotBlank(tois, issqNtot::setVDescIncond);
            setAttributeIfNotBlank(tois, issqNtot::setVDescCond);
            setAttributeIfNotBlank(tois, issqNtot::setVISSRet);
        }
    }

    /**
     * The TORE group is not checked against a template; its six fields are all optional and are
     * read in fixed order.
     */
    private void converterTotalRetencaoTributos(LeitorTextoDelimitado leitor) {
        Grupo tore = leitor.getGrupo("TORE");
        if (Objects.nonNull(tore)) {
            RetTrib retTrib = total.addNewRetTrib();
            setAttributeIfNotBlank(tore, retTrib::setVRetPIS);
            setAttributeIfNotBlank(tore, retTrib::setVRetCOFINS);
            setAttributeIfNotBlank(tore, retTrib::setVRetCSLL);
            setAttributeIfNotBlank(tore, retTrib::setVBCIRRF);
            setAttributeIfNotBlank(tore, retTrib::setVBCRetPrev);
            setAttributeIfNotBlank(tore, retTrib::setVRetPrev);
        }
    }

    private void converterTransportadora(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo tr = leitor.getGrupo("TR");
        // transp is always added, so the note carries a transport element even without a TR group.
        Transp transp = inf.addNewTransp();
        if (Objects.nonNull(tr)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(tr.getCampos(), "TR;modFrete;CNPJ/CPF?", ";");
            // modFrete is taken from the TR group; when the group is absent the else branch writes
            // X_9.
            transp.setModFrete(Transp.ModFrete.Enum.forString(tr.next()));
            String cnpj = tr.next();

            // A transporter element is added only for a non-blank document, and that document is
            // always stored as CNPJ.
            if (isNotBlank(cnpj)) {
                Transporta transporta = transp.addNewTransporta();
                transporta.setCNPJ(cnpj);
            }
        } else {
            transp.setModFrete(Transp.ModFrete.X_9);
        }
    }

    /**
     * IA holds two fields read by position: the complementary text, then the tax-authority text.
     * InfAdic is always created. The point-of-sale observation is added when IA is absent or has
     * text.
     */
    private void converterInformacoesAdicionais(EnvioRegistroVendaTxtSovos envioRegistroVendaTxtSovos, LeitorTextoDelimitado leitor) {
        Grupo ia = leitor.getGrupo("IA");
        InfAdic infAdic = inf.addNewInfAdic();
        if (Objects.nonNull(ia)) {
            String infCpl = ia.next();
            String infAdFisco = ia.next();

            // When both IA fields are empty the method returns here, so no point-of-sale
            // observation is added for that record.
            if (isAllEmpty(infCpl, infAdFisco)) {
                return;
            }

            setAttributeIfNotBlank(infCpl, infAdic::setInfCpl);
            setAttributeIfNotBlank(infAdFisco, infAdic::setInfAdFisco);
        }

        // The point-of-sale id from the record is stored as an obsCont named PDV_ID.
        InfAdic.ObsCont obsCont = infAdic.addNewObsCont();
        obsCont.setXCampo(INFORMACAO_ADICIONAL_ID_PDV);
        obsCont.setXTexto(envioRegistroVendaTxtSovos.getPdv());
    }

    /**
     * Each IAC line adds one contributor observation to the existing InfAdic, or to a new one when
     * none exists yet.
     */
    private void converterObservacoesContribuinte(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo iac = leitor.getGrupo("IAC");
        if (Objects.isNull(iac)) {
            return;
        }
        do {
            InfAdic infAdic;
            if (inf.isSetInfAdic()) {
                infAdic = inf.getInfAdic();
            } else {
                infAdic = inf.addNewInfAdic();
            }
            // The group's next field holds name and text joined by #; e.g. LOJA#12 gives xCampo
            // LOJA and xTexto 12.
            String[] obscont = iac.next().split("#");

            CONVERSOR_UTIL.validarCamposObrigatorios(obscont, "IAC#xCampo#xTexto", "#");

            InfAdic.ObsCont obsCont = infAdic.addNewObsCont();
            obsCont.setXCampo(obscont[0]);
            obsCont.setXTexto(obscont[1]);
        } while ((iac = leitor.getProximoGrupoConsecutivo("IAC")) != null);
    }

    /**
     * Same handling as the IAC lines, but each IAF line becomes an obsFisco entry.
     */
    private void converterObservacoesDoFisco(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo iaf = leitor.getGrupo("IAF");
        if (Objects.isNull(iaf)) {
            return;
        }
        do {
            InfAdic infAdic;

            if (inf.isSetInfAdic()) {
                infAdic = inf.getInfAdic();
            } else {
                infAdic = inf.addNewInfAdic();
            }
            // Example: a field ORIGEM#X gives xCampo ORIGEM and xTexto X.
            String[] obsfisco = iaf.next().split("#");

            CONVERSOR_UTIL.validarCamposObrigatorios(obsfisco, "IAF#xCampo#xTexto", "#");

            InfAdic.ObsFisco obsFisco = infAdic.addNewObsFisco();
            obsFisco.setXCampo(obsfisco[0]);
            obsFisco.setXTexto(obsfisco[1]);
        } while ((iaf = leitor.getProximoGrupoConsecutivo("IAF")) != null);
    }

    /**
     * Only one payment layout is used: when any DETPAG group exists, PG groups are ignored.
     */
    private void converterPagamentos(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo grupoDetPag = leitor.getGrupo("DETPAG");

        if (Objects.nonNull(grupoDetPag)) {
            converterDetPag(leitor, grupoDetPag);
        } else {
            converterPg(leitor);
        }
    }

    /**
     * All PG lines share one pag element, created on the first line; each line adds one detPag.
     */
    private void converterPg(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo grupoPagamento = leitor.getGrupo("PG");

        if (Objects.nonNull(grupoPagamento)) {
            TNFe.InfNFe.Pag pag = null;
            do {
                CONVERSOR_UTIL.validarCamposObrigatorios(grupoPagamento.getCampos(),
                    "PG;tPag;vPag;dVenc?;CNPJ?;tBand?;cAut?;cAdmc?", ";");

                if (pag == null) {
                    pag = inf.addNewPag();
                }

                TNFe.InfNFe.Pag.DetPag detPag = pag.addNewDetPag();

                detPag.setTPag(TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString(grupoPagamento.next()));
                detPag.setVPag(grupoPagamento.next());
                // Skips dVenc, which has no target in detPag.
                grupoPagamento.next();
                String cnpj = grupoPagamento.next();

                // A card element is added only when the CNPJ field is filled. It is always marked
                // tpIntegra X_1, and cAdmc is not read.
                if (StringUtils.isNotBlank(cnpj)) {
                    TNFe.InfNFe.Pag.DetPag.Card card = detPag.addNewCard();
                    card.setTpIntegra(TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.X_1);
                    card.setCNPJ(cnpj);
                    setAttributeIfNotBlank(grupoPagamento, v -> card.setTBand(TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum.forString(v)));
                    setAttributeIfNotBlank(grupoPagamento, card::setCAut);
                }
            } while ((grupoPagamento = leitor.getProximoGrupoConsecutivo("PG")) != null);
        }
    }

    /**
     * Like converterPg, all DETPAG lines share one pag created on the first line, and each line
     * adds a detPag.
     */
    private void converterDetPag(LeitorTextoDelimitado leitor, Grupo grupoDetPag) throws FalhaArquivoException {
        TNFe.InfNFe.Pag pag = null;
        do {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupoDetPag.getCampos(),
                "DETPAG;tPag;vPag;tpIntegra?;CNPJ?;tBand?;cAut?;vTroco?;indPag?", ";");

            if (pag == null) {
                pag = inf.addNewPag();
            }

            TNFe.InfNFe.Pag.DetPag detPag = pag.addNewDetPag();

            detPag.setTPag(TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString(grupoDetPag.next()));

            // The card flag holds only for these four tPag codes. The comparison is by identity
            // because XMLBeans forString returns the shared enum instance for a code.
            final boolean isPagamentoCartao = detPag.getTPag() == TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString("03") ||
                detPag.getTPag() == TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString("04") ||
                detPag.getTPag() == TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString("10") ||
                detPag.getTPag() == TNFe.InfNFe.Pag.DetPag.TPag.Enum.forString("11");

            detPag.setVPag(grupoDetPag.next());

            String tpIntegra = grupoDetPag.next();

            // A card element needs both a non-blank tpIntegra and one of the card codes above.
            // Otherwise the three card fields are skipped in one step.
            if (isNotBlank(tpIntegra) && isPagamentoCartao) {
                TNFe.InfNFe.Pag.DetPag.Card card = detPag.addNewCard();
                card.setTpIntegra(TNFe.InfNFe.Pag.DetPag.Card.TpIntegra.Enum.forString(tpIntegra));

                // A blank card CNPJ is replaced by the default constant instead of being left out.
                setAttributeIfNotBlank(grupoDetPag, card::setCNPJ, CNPJ_UP_BRASIL);
                setAttributeIfNotBlank(grupoDetPag, v -> card.setTBand(TNFe.InfNFe.Pag.DetPag.Card.TBand.Enum.forString(v)));
                setAttributeIfNotBlank(grupoDetPag, card::setCAut);
            } else {
                // Jumping over CNPJ, tBand and cAut keeps vTroco and indPag at their positions
                // when no card element is built.
                grupoDetPag.jump(QUANTIDADE_CAMPOS_GRUPO_CARD);
            }

            // vTroco is set on the shared pag, so when several DETPAG lines carry it, the last
            // non-blank value wins.
            setAttributeIfNotBlank(grupoDetPag, pag::setVTroco);

            setAttributeIfNotBlank(grupoDetPag, v -> detPag.setIndPag(TNFe.InfNFe.Pag.DetPag.IndPag.Enum.forString(v)));
        } while ((grupoDetPag = leitor.getProximoGrupoConsecutivo("DETPAG")) != null);
    }

    /**
     * The optional IINT group fills infIntermed; its second field is stored as idCadIntTran.
     */
    private void converterIntermediador(LeitorTextoDelimitado leitor) throws FalhaArquivoException {
        Grupo grupoIntermediador = leitor.getGrupo("IINT");

        if (Objects.nonNull(grupoIntermediador)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupoIntermediador.getCampos(), "IINT;cnpj;xNome", ";");

            final TNFe.InfNFe.InfIntermed infIntermed = inf.addNewInfIntermed();
            infIntermed.setCNPJ(grupoIntermediador.next()); // CNPJ
            infIntermed.setIdCadIntTran(grupoIntermediador.next());
        }

    }

    /**
     * Reads ten consecutive positions of the DE group, xLogr to fone. xCpl, cPais, xPais and fone
     * are consumed even when blank, so IE stays aligned.
     */
    private void converterEnderecoEmitente(Grupo de, InfNFe.Emit emit) {
        TEnderEmi enderEmi = emit.addNewEnderEmit();

        enderEmi.setXLgr(de.next());
        enderEmi.setNro(de.next());

        setAttributeIfNotBlank(de, enderEmi::setXCpl);

        enderEmi.setXBairro(de.next());
        enderEmi.setCMun(de.next());
        enderEmi.setXMun(de.next());
        enderEmi.setUF(TUfEmi.Enum.forString(de.next()));
        enderEmi.setCEP(de.next());

        setAttributeIfNotBlank(de, v -> enderEmi.setCPais(TEnderEmi.CPais.Enum.forString(v)));
        setAttributeIfNotBlank(de, v -> enderEmi.setXPais(TEnderEmi.XPais.Enum.forString(v)));
        setAttributeIfNotBlank(de, enderEmi::setFone);
    }

    /**
     * All eleven address fields are read before anything is decided, so the group cursor advances
     * the same whether or not an address is written.
     */
    private void conveterEnderecoDestinatario(Grupo dt, InfNFe.Dest dest) {
        String xLgr = dt.next();
        String nro = dt.next();
        String xCpl = dt.next();
        String xBairro = dt.next();
        String cMun = dt.next();
        String xMun = dt.next();
        String uf = dt.next();
        String cep = dt.next();
        String cPais = dt.next();
        String xPais = dt.next();
        String fone = dt.next();

        // enderDest is built only when xLgr, nro, xBairro, cMun, xMun and UF are all non-empty; if
        // any is missing the whole address is dropped. Whitespace-only values count as present
        // here.
        if (StringUtils.isNoneEmpty(xLgr, nro, xBairro, cMun, xMun, uf)) {
            TEndereco enderDest = dest.addNewEnderDest();

            enderDest.setXLgr(xLgr);
            enderDest.setNro(nro);
            setAttributeIfNotBlank(xCpl, enderDest::setXCpl);
            enderDest.setXBairro(xBairro);
            enderDest.setCMun(cMun);
            enderDest.setXMun(xMun);
            enderDest.setUF(TUf.Enum.forString(uf));

            setAttributeIfNotBlank(cep, enderDest::setCEP);
            setAttributeIfNotBlank(cPais, enderDest::setCPais);
            setAttributeIfNotBlank(xPais, enderDest::setXPais);
            setAttributeIfNotBlank(fone, enderDest::setFone);
        }
    }

    /**
     * Reads the DI fields in template order into prod, with infAdProd going to det and vTotTrib to
     * imposto. Every position, skipped or optional, is consumed.
     */
    private Det.Prod converterDadosProduto(Grupo di, Det det, Det.Imposto imposto) {
        Det.Prod prod = det.addNewProd();

        prod.setCProd(di.next());
        // Blank GTIN codes, both commercial and tax, become SEM GTIN.
        prod.setCEAN(StringUtils.defaultIfBlank(di.next(), "SEM GTIN"));
        prod.setXProd(di.next());
        prod.setNCM(di.next());
        setAttributeIfNotBlank(di, prod::setEXTIPI);
        // Skips genero, which has no target.
        di.next(); // genero
        prod.setCFOP(di.next());
        prod.setUCom(di.next());
        prod.setQCom(di.next());
        prod.setVUnCom(di.next());
        prod.setVProd(di.next());
        prod.setCEANTrib(StringUtils.defaultIfBlank(di.next(), "SEM GTIN"));
        prod.setUTrib(di.next());
        prod.setQTrib(di.next());
        prod.setVUnTrib(di.next());
        // Freight, insurance, discount and other values are left out when blank or exactly 0.00; 0
        // or 0.000 would still be written.
        setAttributeConditionally(v -> !"0.00".equals(v), di, prod::setVFrete);
        setAttributeConditionally(v -> !"0.00".equals(v), di, prod::setVSeg);
        setAttributeConditionally(v -> !"0.00".equals(v), di, prod::setVDesc);
        setAttributeIfNotBlank(di, v -> prod.setIndTot(Det.Prod.IndTot.Enum.forString(v)));
        setAttributeConditionally(v -> !"0.00".equals(v), di, prod::setVOutro);
        setAttributeIfNotBlank(di, prod::setNRECOPI);
        setAttributeIfNotBlank(di, det::setInfAdProd);
        // vTotTrib belongs to the item's tax element, not to prod.
        setAttributeIfNotBlank(di, imposto::setVTotTrib);
        // Skips indRegra and vItem12741, which have no target.
        di.next(); // indRegra
        di.next(); // vItem12741

        // CEST is written only when not blank.
        String cest = di.next();
        if (StringUtils.isNotBlank(cest)) {
            prod.setCEST(cest);
        }

        setAttributeIfNotBlank(di, v -> prod.setIndEscala(Det.Prod.IndEscala.Enum.forString(v)));
        setAttributeIfNotBlank(di, prod::setCNPJFab);
        setAttributeIfNotBlank(di, prod::setCBenef);

        return prod;
    }

    /**
     * Builds the med element from an optional DIMD group that follows the DI. The four batch
     * fields are skipped, so only vPMC and cProdANVISA are written.
     */
    private void converterMedicamentos(LeitorTextoDelimitado leitor, Grupo di, Det.Prod prod) throws FalhaArquivoException {
        Grupo dimd = leitor.getProximoGrupoConsecutivo("DIMD");
        if (Objects.nonNull(dimd)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(dimd.getCampos(), "DIMD;nLote?;qLote?;dFab?;dVal?;vPMC;cProdANVISA", ";");
            Det.Prod.Med med = prod.addNewMed();
            dimd.next(); // nLote
            dimd.next(); // qLote
            dimd.next(); // dFab
            dimd.next(); // dVal
            med.setVPMC(dimd.next());
            med.setCProdANVISA(dimd.next());
        }
    }

    /**
     * Builds the comb element from an optional DICB group that follows the DI. The CIDE and
     * encerrante helpers each consume their block of fields, so descANP and the gas fields stay
     * aligned.
     */
    private void converterCombustivel(LeitorTextoDelimitado leitor, Det.Prod prod) throws FalhaArquivoException {
        Grupo dicb = leitor.getProximoGrupoConsecutivo("DICB");
        if (Objects.nonNull(dicb)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(dicb.getCampos(),
                "DICB;cProdANP;pMixGN?;CODIF?;qTemp?;UFCons;qBCProd?;vAliqProd?;vCIDE?;nBico?;nBomba?;nTanque?;vEncIni?;vEncFin?;descANP;pGLP?;pGNn?;pGNi?;vPart?",
                ";");
            Det.Prod.Comb comb = prod.addNewComb();

            comb.setCProdANP(dicb.next());
            setAttributeIfNotBlank(dicb, comb::setPMixGN);
            setAttributeIfNotBlank(dicb, comb::setCODIF);
            setAttributeIfNotBlank(dicb, comb::setQTemp);
            comb.setUFCons(TUf.Enum.forString(dicb.next()));

            converterCide(dicb, comb);
            converterEncerrante(dicb, comb);

            setAttributeIfNotBlank(dicb, comb::setDescANP);
            setAttributeIfNotBlank(dicb, comb::setPGLP);
            setAttributeIfNotBlank(dicb, comb::setPGNn);
            setAttributeIfNotBlank(dicb, comb::setPGNi);
            setAttributeIfNotBlank(dicb, comb::setVPart);
        }
    }

    /**
     * Always reads all five encerrante fields. The element is built only when nBico, nTanque,
     * vEncIni and vEncFin are all non-empty; nBomba alone is optional.
     */
    private void converterEncerrante(Grupo dicb, Det.Prod.Comb comb) {
        String nBico = dicb.next();
        String nBomba = dicb.next();
        String nTanque = dicb.next();
        String vEncIni = dicb.next();
        String vEncFin = dicb.next();

        if (StringUtils.isNoneEmpty(nBico, nTanque, vEncIni, vEncFin)) {
            Det.Prod.Comb.Encerrante encerrante = comb.addNewEncerrante();

            encerrante.setNBico(nBico);
            setAttributeIfNotBlank(nBomba, encerrante::setNBomba);
            encerrante.setNTanque(nTanque);
            encerrante.setVEncIni(vEncIni);
            encerrante.setVEncFin(vEncFin);
        }
    }

    /**
     * Always reads the three CIDE fields and builds the element only when all three are non-empty,
     * e.g. a missing vCIDE drops the whole CIDE element.
     */
    private void converterCide(Grupo dicb, Det.Prod.Comb comb) {
        String qbcProd = dicb.next();
        String vAliqProd = dicb.next();
        String vcide = dicb.next();

        if (StringUtils.isNoneEmpty(qbcProd, vAliqProd, vcide)) {
            Det.Prod.Comb.CIDE cide = comb.addNewCIDE();

            cide.setQBCProd(qbcProd);
            cide.setVAliqProd(vAliqProd);
            cide.setVCIDE(vcide);
        }
    }

    /**
     * The ICMS element is always added. The converters are tried in order and the && chain stops
     * at the first one that finds its group, so at most one variant is filled. IC40/IC41/IC50,
     * IC102/IC103/IC300/IC400 and IC202/IC203 each share one converter.
     */
    private void converterIcms(LeitorTextoDelimitado leitor, Det.Imposto imposto) throws FalhaArquivoException {
        Det.Imposto.ICMS icms = imposto.addNewICMS();

        if (!converterIcms00(leitor, icms) &&
            !converterIcms10(leitor, icms) &&
            !converterIcms20(leitor, icms) &&
            !converterIcms30(leitor, icms) &&
            !converterIcms40(leitor, icms, "IC40") &&
            !converterIcms40(leitor, icms, "IC41") &&
            !converterIcms40(leitor, icms, "IC50") &&
            !converterIcms51(leitor, icms) &&
            !converterIcms60(leitor, icms) &&
            !converterIcms70(leitor, icms) &&
            !converterIcms90(leitor, icms) &&
            !converterIcmsPart(leitor, icms) &&
            !converterIcmsst(leitor, icms) &&
            !converterIcmssn101(leitor, icms) &&
            !converterIcmssn102(leitor, icms, "IC102") &&
            !converterIcmssn102(leitor, icms, "IC103") &&
            !converterIcmssn102(leitor, icms, "IC300") &&
            !converterIcmssn102(leitor, icms, "IC400") &&
            !converterIcmssn201(leitor, icms) &&
            !converterIcmssn202(leitor, icms, "IC202") &&
            !converterIcmssn202(leitor, icms, "IC203") &&
            !converterIcmssn500(leitor, icms)) {
            // Last variant tried. Its result is not checked, so an item with no ICMS group keeps
            // an empty ICMS element.
            converterIcmssn900(leitor, icms);
        }
    }

    /**
     * Optional ISSQN group after the item. vBC, vAliq, vISSQN, cMunFG, cListServ, indISS and
     * indIncentivo are set unconditionally; the others only when not blank.
     */
    private void converterIssqn(LeitorTextoDelimitado leitor, Det.Imposto imposto) throws FalhaArquivoException {
        Grupo grupoIssqn = leitor.getProximoGrupoConsecutivo("ISSQN");

        if (Objects.nonNull(grupoIssqn)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupoIssqn.getCampos(),
                "ISSQN;vBC;vAliq;vISSQN;cMunFG;cListServ;vDeducao?;vOutro?;vDescIncond?;vDescCond?;vISSRet?;indISS;cServico?;cMun?;cPais?;nProcesso?;indIncentivo",
                ";");
            Det.Imposto.ISSQN issqn = imposto.addNewISSQN();

            issqn.setVBC(grupoIssqn.next());
            issqn.setVAliq(grupoIssqn.next());
            issqn.setVISSQN(grupoIssqn.next());
            issqn.setCMunFG(grupoIssqn.next());
            issqn.setCListServ(grupoIssqn.next());
            setAttributeIfNotBlank(grupoIssqn, issqn::setVDeducao);
            setAttributeIfNotBlank(grupoIssqn, issqn::setVOutro);
            setAttributeIfNotBlank(grupoIssqn, issqn::setVDescIncond);
            setAttributeIfNotBlank(grupoIssqn, issqn::setVDescCond);
            setAttributeIfNotBlank(grupoIssqn, issqn::setVISSRet);
            issqn.setIndISS(Det.Imposto.ISSQN.IndISS.Enum.forString(grupoIssqn.next()));
            setAttributeIfNotBlank(grupoIssqn, issqn::setCServico);
            setAttributeIfNotBlank(grupoIssqn, issqn::setCMun);
            setAttributeIfNotBlank(grupoIssqn, issqn::setCPais);
            setAttributeIfNotBlank(grupoIssqn, issqn::setNProcesso);
            issqn.setIndIncentivo(Det.Imposto.ISSQN.IndIncentivo.Enum.forString(grupoIssqn.next()));
        }
    }

    /**
     * The CST read first picks the PIS subtype, and each branch consumes the remaining fields in
     * its own way. The PIS element is created before the branches, so a CST outside every list
     * leaves it without a subtype.
     */
    private void converterPis(LeitorTextoDelimitado leitor, Det.Imposto imposto) throws FalhaArquivoException {
        Grupo grupoPis = leitor.getProximoGrupoConsecutivo("PIS");

        if (Objects.nonNull(grupoPis)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupoPis.getCampos(),
                "PIS;CST;vBC?;pPIS?;qBCProd?;vAliqProd?;vPIS",
                ";");
            String pisCst = grupoPis.next();
            Det.Imposto.PIS pis = imposto.addNewPIS();

            // The lists are matched with containsAny, i.e. the CST must contain one of the codes.
            // Here vBC and pPIS are kept and the two quantity fields are skipped.
            if (StringUtils.containsAny(pisCst, "01", "02")) {
                Det.Imposto.PIS.PISAliq pisAliq = pis.addNewPISAliq();
                pisAliq.setCST(Det.Imposto.PIS.PISAliq.CST.Enum.forString(pisCst));
                pisAliq.setVBC(grupoPis.next());
                pisAliq.setPPIS(grupoPis.next());
                grupoPis.next(); // qBCProd
                grupoPis.next();  // vAliqProd
                pisAliq.setVPIS(grupoPis.next());
            } else if ("03".equals(pisCst)) {
                Det.Imposto.PIS.PISQtde pisQtde = pis.addNewPISQtde();
                pisQtde.setCST(Det.Imposto.PIS.PISQtde.CST.Enum.forString(pisCst));
                grupoPis.next(); // vBC
                grupoPis.next();  // pPIS
                pisQtde.setQBCProd(grupoPis.next());
                pisQtde.setVAliqProd(grupoPis.next());
                pisQtde.setVPIS(grupoPis.next());
            } else if (StringUtils.containsAny(pisCst, "04", "05", "06", "07", "08", "09")) {
                Det.Imposto.PIS.PISNT pisnt = pis.addNewPISNT();
                pisnt.setCST(Det.Imposto.PIS.PISNT.CST.Enum.forString(pisCst));
            } else if (StringUtils.containsAny(pisCst, "49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62", "63", "64", "65",
                "66", "67", "70", "71", "72", "73", "74", "75", "98", "99")) {
                Det.Imposto.PIS.PISOutr pisOutr = pis.addNewPISOutr();
                pisOutr.setCST(Det.Imposto.PIS.PISOutr.CST.Enum.forString(pisCst));
                String vBC = grupoPis.next();
                String pPis = grupoPis.next();
                // Outr takes the percentage form when vBC and pPIS are both filled, e.g. 100.00
                // and 1.65; otherwise it takes qBCProd and vAliqProd. vPIS is read in both cases.
                if (StringUtils.isNoneBlank(vBC, pPis)) {
                    pisOutr.setVBC(vBC);
                    pisOutr.setPPIS(pPis);
                    grupoPis.next(); // qBCProd
                    grupoPis.next(); // vAliqProd
                } else {
                    pisOutr.setQBCProd(grupoPis.next());
                    pisOutr.setVAliqProd(grupoPis.next());
                }
                pisOutr.setVPIS(grupoPis.next());
            }
        }
    }

    /**
     * Same either/or rule as PISOutr: base and rate when both are filled, else quantity and unit
     * rate, followed by vPIS.
     */
    private void converterPisst(LeitorTextoDelimitado leitor, Det.Imposto imposto) throws FalhaArquivoException {
        Grupo grupoPisst = leitor.getProximoGrupoConsecutivo("PISST");

        if (Objects.nonNull(grupoPisst)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupoPisst.getCampos(), "PIST;vBC?;pPIS?;qBCProd?;vAliqProd?;vPIS", ";");
            Det.Imposto.PISST pisst = imposto.addNewPISST();
            String vBC = grupoPisst.next();
            String pPis = grupoPisst.next();
            if (StringUtils.isNoneBlank(vBC, pPis)) {
                pisst.setVBC(vBC);
                pisst.setPPIS(pPis);
                grupoPisst.next(); // qBCProd
                grupoPisst.next(); // vAliqProd
            } else {
                pisst.setQBCProd(grupoPisst.next());
                pisst.setVAliqProd(grupoPisst.next());
            }
            pisst.setVPIS(grupoPisst.next());
        }
    }

    /**
     * Mirrors converterPis for COFINS with the same CST lists and field handling. The CF group
     * supplies CST, vBC, pCOFINS, qBCProd, vAliqProd and vCOFINS.
     */
    private void converterCofins(LeitorTextoDelimitado leitor, Det.Imposto imposto) throws FalhaArquivoException {
        Grupo cf = leitor.getProximoGrupoConsecutivo("CF");

        if (Objects.nonNull(cf)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(cf.getCampos(), "CF;CST;vBC?;pCOFINS?;qBCProd?;vAliqProd?;vCOFINS", ";");
            String cofinsCst = cf.next();
            Det.Imposto.COFINS cofins = imposto.addNewCOFINS();

            if (StringUtils.containsAny(cofinsCst, "01", "02")) {
                Det.Imposto.COFINS.COFINSAliq cofinsAliq = cofins.addNewCOFINSAliq();
                cofinsAliq.setCST(Det.Imposto.COFINS.COFINSAliq.CST.Enum.forString(cofinsCst));
                cofinsAliq.setVBC(cf.next());
                cofinsAliq.setPCOFINS(cf.next());
                cf.next(); // qBCProd
                cf.next();  // vAliqProd
                cofinsAliq.setVCOFINS(cf.next());
            } else if ("03".equals(cofinsCst)) {
                Det.Imposto.COFINS.COFINSQtde cofinsQtde = cofins.addNewCOFINSQtde();
                cofinsQtde.setCST(Det.Imposto.COFINS.COFINSQtde.CST.Enum.forString(cofinsCst));
                cf.next(); // vBC
                cf.next();  // pCOFINS
                cofinsQtde.setQBCProd(cf.next());
                cofinsQtde.setVAliqProd(cf.next());
                cofinsQtde.setVCOFINS(cf.next());
            } else if (StringUtils.containsAny(cofinsCst, "04", "05", "06", "07", "08", "09")) {
                Det.Imposto.COFINS.COFINSNT cofinsnt = cofins.addNewCOFINSNT();
                cofinsnt.setCST(Det.Imposto.COFINS.COFINSNT.CST.Enum.forString(cofinsCst));
            } else if (StringUtils.containsAny(cofinsCst, "49", "50", "51", "52", "53", "54", "55", "56", "60", "61", "62", "63", "64", "65",
                "66", "67", "70", "71", "72", "73", "74", "75", "98", "99")) {
                Det.Imposto.COFINS.COFINSOutr cofinsOutr = cofins.addNewCOFINSOutr();
                cofinsOutr.setCST(Det.Imposto.COFINS.COFINSOutr.CST.Enum.forString(cofinsCst));

                String vBC = cf.next();
                String pCofins = cf.next();
                // Example: vBC 100.00 with a blank pCOFINS fails the test, so the quantity fields
                // are used instead.
                if (StringUtils.isNoneBlank(vBC, pCofins)) {
                    cofinsOutr.setVBC(vBC);
                    cofinsOutr.setPCOFINS(pCofins);
                    cf.next(); // qBCProd
                    cf.next(); // vAliqProd
                } else {
                    cofinsOutr.setQBCProd(cf.next());
                    cofinsOutr.setVAliqProd(cf.next());
                }
                cofinsOutr.setVCOFINS(cf.next());
            }

        }
    }

    /**
     * Same either/or rule as COFINSOutr, applied to the optional CFST group.
     */
    private void converterCofinsst(LeitorTextoDelimitado leitor, Det.Imposto imposto) throws FalhaArquivoException {
        Grupo grupoCfst = leitor.getProximoGrupoConsecutivo("CFST");

        if (Objects.nonNull(grupoCfst)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(grupoCfst.getCampos(), "CFST;vBC?;pCOFINS?;qBCProd?;vAliqProd?;vCOFINS", ";");
            COFINSST cofinsst = imposto.addNewCOFINSST();
            String vBC = grupoCfst.next();
            String pCofins = grupoCfst.next();
            if (StringUtils.isNoneBlank(vBC, pCofins)) {
                cofinsst.setVBC(vBC);
                cofinsst.setPCOFINS(pCofins);
                grupoCfst.next(); // qBCProd
                grupoCfst.next(); // vAliqProd
            } else {
                cofinsst.setQBCProd(grupoCfst.next());
                cofinsst.setVAliqProd(grupoCfst.next());
            }

            cofinsst.setVCOFINS(grupoCfst.next());
        }
    }

    /**
     * Each ICMS converter reports true when it found and filled its group, which stops the chain
     * in converterIcms. Here the FCP percentage and value are left out when blank or exactly 0.00.
     */
    private boolean converterIcms00(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic00 = leitor.getProximoGrupoConsecutivo("IC00");

        if (Objects.nonNull(ic00)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic00.getCampos(), "IC00;orig;CST;modBC;vBC;pICMS;vICMS;pFCP?;vFCP?", ";");
            Det.Imposto.ICMS.ICMS00 icms00 = icms.addNewICMS00();
            icms00.setOrig(Torig.Enum.forString(ic00.next()));
            icms00.setCST(Det.Imposto.ICMS.ICMS00.CST.Enum.forString(ic00.next()));
            icms00.setModBC(Det.Imposto.ICMS.ICMS00.ModBC.Enum.forString(ic00.next()));
            icms00.setVBC(ic00.next());
            icms00.setPICMS(ic00.next());
            icms00.setVICMS(ic00.next());
            setAttributeIfNotBlankAndNotZero(ic00, icms00::setPFCP);
            setAttributeIfNotBlankAndNotZero(ic00, icms00::setVFCP);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Required fields are set directly. pMVAST and pRedBCST are kept when not blank, and all six
     * FCP fields are left out when blank or 0.00.
     */
    private boolean converterIcms10(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic10 = leitor.getProximoGrupoConsecutivo("IC10");
        if (Objects.nonNull(ic10)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic10.getCampos(),
                "IC10;orig;CST;modBC;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCP?;pFCP?;vFCP?;vBCFCPST?;pFCPST?;vFCPST?"
                , ";");
            Det.Imposto.ICMS.ICMS10 icms10 = icms.addNewICMS10();

            icms10.setOrig(Torig.Enum.forString(ic10.next()));
            icms10.setCST(Det.Imposto.ICMS.ICMS10.CST.Enum.forString(ic10.next()));
            icms10.setModBC(Det.Imposto.ICMS.ICMS10.ModBC.Enum.forString(ic10.next()));
            icms10.setVBC(ic10.next());
            icms10.setPICMS(ic10.next());
            icms10.setVICMS(ic10.next());
            icms10.setModBCST(Det.Imposto.ICMS.ICMS10.ModBCST.Enum.forString(ic10.next()));
            setAttributeIfNotBlank(ic10, icms10::setPMVAST);
            setAttributeIfNotBlank(ic10, icms10::setPRedBCST);
            icms10.setVBCST(ic10.next());
            icms10.setPICMSST(ic10.next());
            icms10.setVICMSST(ic10.next());
            setAttributeIfNotBlankAndNotZero(ic10, icms10::setVBCFCP);
            setAttributeIfNotBlankAndNotZero(ic10, icms10::setPFCP);
            setAttributeIfNotBlankAndNotZero(ic10, icms10::setVFCP);
            setAttributeIfNotBlankAndNotZero(ic10, icms10::setVBCFCPST);
            setAttributeIfNotBlankAndNotZero(ic10, icms10::setPFCPST);
            setAttributeIfNotBlankAndNotZero(ic10, icms10::setVFCPST);

            return true;
        } else {
            return false;
        }
    }

    /**
     * pRedBC precedes vBC in this group's field order, unlike IC00; the deduction fields are
     * optional.
     */
    private boolean converterIcms20(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic20 = leitor.getProximoGrupoConsecutivo("IC20");

        if (Objects.nonNull(ic20)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic20.getCampos(),
                "IC20;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;cICMSDeson?;motDesICMS?;vBCFCP?;pFCP?;vFCP?",
                ";");
            Det.Imposto.ICMS.ICMS20 icms20 = icms.addNewICMS20();

            icms20.setOrig(Torig.Enum.forString(ic20.next()));
            icms20.setCST(Det.Imposto.ICMS.ICMS20.CST.Enum.forString(ic20.next()));
            icms20.setModBC(Det.Imposto.ICMS.ICMS20.ModBC.Enum.forString(ic20.next()));
            icms20.setPRedBC(ic20.next());
            icms20.setVBC(ic20.next());
            icms20.setPICMS(ic20.next());
            icms20.setVICMS(ic20.next());
            setAttributeIfNotBlank(ic20, icms20::setVICMSDeson);
            setAttributeIfNotBlank(ic20, v -> icms20.setMotDesICMS(Det.Imposto.ICMS.ICMS20.MotDesICMS.Enum.forString(v)));
            setAttributeIfNotBlankAndNotZero(ic20, icms20::setVBCFCP);
            setAttributeIfNotBlankAndNotZero(ic20, icms20::setPFCP);
            setAttributeIfNotBlankAndNotZero(ic20, icms20::setVFCP);

            return true;
        } else {
            return false;
        }
    }

    /**
     * IC30 has no own-operation base fields; the list starts directly with the ST base mode.
     */
    private boolean converterIcms30(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic30 = leitor.getProximoGrupoConsecutivo("IC30");

        if (Objects.nonNull(ic30)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic30.getCampos(),
                "IC30;orig;CST;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vICMSDeson?;motDesICMS?;vBCFCPST?;pFCPST?;vFCPST?",
                ";");
            Det.Imposto.ICMS.ICMS30 icms30 = icms.addNewICMS30();

            icms30.setOrig(Torig.Enum.forString(ic30.next()));
            icms30.setCST(Det.Imposto.ICMS.ICMS30.CST.Enum.forString(ic30.next()));
            icms30.setModBCST(Det.Imposto.ICMS.ICMS30.ModBCST.Enum.forString(ic30.next()));
            setAttributeIfNotBlank(ic30, icms30::setPMVAST);
            setAttributeIfNotBlank(ic30, icms30::setPRedBCST);
            icms30.setVBCST(ic30.next());
            icms30.setPICMSST(ic30.next());
            icms30.setVICMSST(ic30.next());
            setAttributeIfNotBlank(ic30, icms30::setVICMSDeson);
            setAttributeIfNotBlank(ic30, v -> icms30.setMotDesICMS(Det.Imposto.ICMS.ICMS30.MotDesICMS.Enum.forString(v)));
            setAttributeIfNotBlankAndNotZero(ic30, icms30::setVBCFCPST);
            setAttributeIfNotBlankAndNotZero(ic30, icms30::setPFCPST);
            setAttributeIfNotBlankAndNotZero(ic30, icms30::setVFCPST);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles IC40, IC41 and IC50 alike. The group name is used both to find the group and as the
     * template prefix, and the CST field tells the cases apart inside ICMS40.
     */
    private boolean converterIcms40(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms, String nomeGrupo) throws FalhaArquivoException {
        Grupo ic40 = leitor.getProximoGrupoConsecutivo(nomeGrupo);

        if (Objects.nonNull(ic40)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic40.getCampos(), nomeGrupo + ";orig;CST;vICMSDeson;motDesICMS", ";");
            Det.Imposto.ICMS.ICMS40 icms40 = icms.addNewICMS40();

            icms40.setOrig(Torig.Enum.forString(ic40.next()));
            icms40.setCST(Det.Imposto.ICMS.ICMS40.CST.Enum.forString(ic40.next()));
            setAttributeIfNotBlank(ic40, icms40::setVICMSDeson);
            setAttributeIfNotBlank(ic40, v -> icms40.setMotDesICMS(Det.Imposto.ICMS.ICMS40.MotDesICMS.Enum.forString(v)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Beyond orig and CST every IC51 field is optional, so each is set only when present. FCP
     * fields also drop the 0.00 value.
     */
    private boolean converterIcms51(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic51 = leitor.getProximoGrupoConsecutivo("IC51");

        if (Objects.nonNull(ic51)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic51.getCampos(),
                "IC51;orig;CST;modBC?;pRedBC?;vBC?;pICMS?;vICMSOp?;pDif?;vICMSDif?;vICMS?;vBCFCP?;pFCP?;vFCP?",
                ";");
            Det.Imposto.ICMS.ICMS51 icms51 = icms.addNewICMS51();

            icms51.setOrig(Torig.Enum.forString(ic51.next()));
            icms51.setCST(Det.Imposto.ICMS.ICMS51.CST.Enum.forString(ic51.next()));
            setAttributeIfNotBlank(ic51, v -> icms51.setModBC(Det.Imposto.ICMS.ICMS51.ModBC.Enum.forString(v)));
            setAttributeIfNotBlank(ic51, icms51::setPRedBC);
            setAttributeIfNotBlank(ic51, icms51::setVBC);
            setAttributeIfNotBlank(ic51, icms51::setPICMS);
            setAttributeIfNotBlank(ic51, icms51::setVICMSOp);
            setAttributeIfNotBlank(ic51, icms51::setPDif);
            setAttributeIfNotBlank(ic51, icms51::setVICMSDif);
            setAttributeIfNotBlank(ic51, icms51::setVICMS);
            setAttributeIfNotBlankAndNotZero(ic51, icms51::setVBCFCP);
            setAttributeIfNotBlankAndNotZero(ic51, icms51::setPFCP);
            setAttributeIfNotBlankAndNotZero(ic51, icms51::setVFCP);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Retained ST fields are set when not blank, but the three retained FCP-ST fields are also
     * dropped when exactly 0.00.
     */
    private boolean converterIcms60(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic60 = leitor.getProximoGrupoConsecutivo("IC60");

        if (Objects.nonNull(ic60)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic60.getCampos(),
                "IC60;orig;CST;vBCSTRet;vICMSSTRet?;pST?;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?",
                ";");
            Det.Imposto.ICMS.ICMS60 icms60 = icms.addNewICMS60();

            icms60.setOrig(Torig.Enum.forString(ic60.next()));
            icms60.setCST(Det.Imposto.ICMS.ICMS60.CST.Enum.forString(ic60.next()));
            setAttributeIfNotBlank(ic60, icms60::setVBCSTRet);
            setAttributeIfNotBlank(ic60, icms60::setVICMSSTRet);
            setAttributeIfNotBlank(ic60, icms60::setPST);
            setAttributeIfNotBlankAndNotZero(ic60, icms60::setVBCFCPSTRet);
            setAttributeIfNotBlankAndNotZero(ic60, icms60::setPFCPSTRet);
            setAttributeIfNotBlankAndNotZero(ic60, icms60::setVFCPSTRet);
            setAttributeIfNotBlank(ic60, icms60::setPRedBCEfet);
            setAttributeIfNotBlank(ic60, icms60::setVBCEfet);
            setAttributeIfNotBlank(ic60, icms60::setPICMSEfet);
            setAttributeIfNotBlank(ic60, icms60::setVICMSEfet);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Combines the IC10 and IC20 layouts: reduced own base plus ST, with optional deduction and
     * FCP fields.
     */
    private boolean converterIcms70(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic70 = leitor.getProximoGrupoConsecutivo("IC70");

        if (Objects.nonNull(ic70)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic70.getCampos(),
                "IC70;orig;CST;modBC;pRedBC;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vICMSDeson?;motDesICMS?;vBCFCP?;pFCP?;vFCP?;vBCFCPST?;pFCPST?;vFCPST?",
                ";");
            Det.Imposto.ICMS.ICMS70 icms70 = icms.addNewICMS70();

            icms70.setOrig(Torig.Enum.forString(ic70.next()));
            icms70.setCST(Det.Imposto.ICMS.ICMS70.CST.Enum.forString(ic70.next()));
            icms70.setModBC(Det.Imposto.ICMS.ICMS70.ModBC.Enum.forString(ic70.next()));
            icms70.setPRedBC(ic70.next());
            icms70.setVBC(ic70.next());
            icms70.setPICMS(ic70.next());
            icms70.setVICMS(ic70.next());
            icms70.setModBCST(Det.Imposto.ICMS.ICMS70.ModBCST.Enum.forString(ic70.next()));
            setAttributeIfNotBlank(ic70, icms70::setPMVAST);
            setAttributeIfNotBlank(ic70, icms70::setPRedBCST);
            icms70.setVBCST(ic70.next());
            icms70.setPICMSST(ic70.next());
            icms70.setVICMSST(ic70.next());
            setAttributeIfNotBlank(ic70, icms70::setVICMSDeson);
            setAttributeIfNotBlank(ic70, v -> icms70.setMotDesICMS(Det.Imposto.ICMS.ICMS70.MotDesICMS.Enum.forString(v)));
            setAttributeIfNotBlankAndNotZero(ic70, icms70::setVBCFCP);
            setAttributeIfNotBlankAndNotZero(ic70, icms70::setPFCP);
            setAttributeIfNotBlankAndNotZero(ic70, icms70::setVFCP);
            setAttributeIfNotBlankAndNotZero(ic70, icms70::setVBCFCPST);
            setAttributeIfNotBlankAndNotZero(ic70, icms70::setPFCPST);
            setAttributeIfNotBlankAndNotZero(ic70, icms70::setVFCPST);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Beyond orig and CST every field is optional; enum-typed fields are parsed only when present.
     */
    private boolean converterIcms90(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic90 = leitor.getProximoGrupoConsecutivo("IC90");

        if (Objects.nonNull(ic90)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic90.getCampos(),
                "IC90;orig;CST;modBC?;pRedBC?;vBC?;pICMS?;vICMS?;modBCST?;pMVAST?;pRedBCST?;vBCST?;pICMSST?;vICMSST?;vICMSDeson?;motDesICMS?;vBCFCP?;pFCP?;vFCP?;vBCFCPST?;pFCPST?;vFCPST?",
                ";");
            Det.Imposto.ICMS.ICMS90 icms90 = icms.addNewICMS90();

            icms90.setOrig(Torig.Enum.forString(ic90.next()));
            icms90.setCST(Det.Imposto.ICMS.ICMS90.CST.Enum.forString(ic90.next()));
            setAttributeIfNotBlank(ic90, v -> icms90.setModBC(Det.Imposto.ICMS.ICMS90.ModBC.Enum.forString(v)));
            setAttributeIfNotBlank(ic90, icms90::setPRedBC);
            setAttributeIfNotBlank(ic90, icms90::setVBC);
            setAttributeIfNotBlank(ic90, icms90::setPICMS);
            setAttributeIfNotBlank(ic90, icms90::setVICMS);
            setAttributeIfNotBlank(ic90, v -> icms90.setModBCST(Det.Imposto.ICMS.ICMS90.ModBCST.Enum.forString(v)));
            setAttributeIfNotBlank(ic90, icms90::setPMVAST);
            setAttributeIfNotBlank(ic90, icms90::setPRedBCST);
            setAttributeIfNotBlank(ic90, icms90::setVBCST);
            setAttributeIfNotBlank(ic90, icms90::setPICMSST);
            setAttributeIfNotBlank(ic90, icms90::setVICMSST);
            setAttributeIfNotBlank(ic90, icms90::setVICMSDeson);
            setAttributeIfNotBlank(ic90, v -> icms90.setMotDesICMS(Det.Imposto.ICMS.ICMS90.MotDesICMS.Enum.forString(v)));
            setAttributeIfNotBlankAndNotZero(ic90, icms90::setVBCFCP);
            setAttributeIfNotBlankAndNotZero(ic90, icms90::setPFCP);
            setAttributeIfNotBlankAndNotZero(ic90, icms90::setVFCP);
            setAttributeIfNotBlankAndNotZero(ic90, icms90::setVBCFCPST);
            setAttributeIfNotBlankAndNotZero(ic90, icms90::setPFCPST);
            setAttributeIfNotBlankAndNotZero(ic90, icms90::setVFCPST);

            return true;
        } else {
            return false;
        }
    }

    /**
     * The ICMSPart variant; pBCOp and UFST come last, and UFST is parsed as a state code.
     */
    private boolean converterIcmsPart(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo icpart = leitor.getProximoGrupoConsecutivo("ICPART");

        if (Objects.nonNull(icpart)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(icpart.getCampos(),
                "ICPART;orig;CST;modBC;pRedBC?;vBC;pICMS;vICMS;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pBCOp;UFST",
                ";");
            Det.Imposto.ICMS.ICMSPart icmsPart = icms.addNewICMSPart();

            icmsPart.setOrig(Torig.Enum.forString(icpart.next()));
            icmsPart.setCST(Det.Imposto.ICMS.ICMSPart.CST.Enum.forString(icpart.next()));
            icmsPart.setModBC(Det.Imposto.ICMS.ICMSPart.ModBC.Enum.forString(icpart.next()));
            setAttributeIfNotBlank(icpart, icmsPart::setPRedBC);
            icmsPart.setVBC(icpart.next());
            icmsPart.setPICMS(icpart.next());
            icmsPart.setVICMS(icpart.next());
            icmsPart.setModBCST(Det.Imposto.ICMS.ICMSPart.ModBCST.Enum.forString(icpart.next()));
            setAttributeIfNotBlank(icpart, icmsPart::setPMVAST);
            setAttributeIfNotBlank(icpart, icmsPart::setPRedBCST);
            icmsPart.setVBCST(icpart.next());
            icmsPart.setPICMSST(icpart.next());
            icmsPart.setVICMSST(icpart.next());
            icmsPart.setPBCOp(icpart.next());
            icmsPart.setUFST(TUf.Enum.forString(icpart.next()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Four retained and destination ST values, all written without blank checks.
     */
    private boolean converterIcmsst(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo icst = leitor.getProximoGrupoConsecutivo("ICST");

        if (Objects.nonNull(icst)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(icst.getCampos(), "ICSST;orig;CST;vBCSTRet;vICMSSTRet;vBCSTDest;vICMSSTDest", ";");
            Det.Imposto.ICMS.ICMSST icmsst = icms.addNewICMSST();

            icmsst.setOrig(Torig.Enum.forString(icst.next()));
            icmsst.setCST(Det.Imposto.ICMS.ICMSST.CST.Enum.forString(icst.next()));
            icmsst.setVBCSTRet(icst.next());
            icmsst.setVICMSSTRet(icst.next());
            icmsst.setVBCSTDest(icst.next());
            icmsst.setVICMSSTDest(icst.next());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The simplified-regime credit variant: pCredSN and vCredICMSSN are both required.
     */
    private boolean converterIcmssn101(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic101 = leitor.getProximoGrupoConsecutivo("IC101");

        if (Objects.nonNull(ic101)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic101.getCampos(), "IC101;orig;CSOSN;pCredSN;vCredICMSSN", ";");
            Det.Imposto.ICMS.ICMSSN101 icmssn101 = icms.addNewICMSSN101();

            icmssn101.setOrig(Torig.Enum.forString(ic101.next()));
            icmssn101.setCSOSN(Det.Imposto.ICMS.ICMSSN101.CSOSN.Enum.forString(ic101.next()));
            icmssn101.setPCredSN(ic101.next());
            icmssn101.setVCredICMSSN(ic101.next());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serves IC102, IC103, IC300 and IC400 alike, writing only orig and CSOSN into ICMSSN102.
     */
    private boolean converterIcmssn102(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms, String grupo) throws FalhaArquivoException {
        Grupo ic102 = leitor.getProximoGrupoConsecutivo(grupo);

        if (Objects.nonNull(ic102)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic102.getCampos(), grupo + ";orig;CSOSN", ";");
            Det.Imposto.ICMS.ICMSSN102 icmssn102 = icms.addNewICMSSN102();

            icmssn102.setOrig(Torig.Enum.forString(ic102.next()));
            icmssn102.setCSOSN(Det.Imposto.ICMS.ICMSSN102.CSOSN.Enum.forString(ic102.next()));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the normal-regime variants, the FCP-ST fields here are only checked for blank, so
     * 0.00 is written.
     */
    private boolean converterIcmssn201(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic201 = leitor.getProximoGrupoConsecutivo("IC201");

        if (Objects.nonNull(ic201)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic201.getCampos(),
                "IC201;orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;pCredSN;vCredICMSSN;vBCFCPST?;pFCPST?;vFCPST?",
                ";");
            Det.Imposto.ICMS.ICMSSN201 icmssn201 = icms.addNewICMSSN201();

            icmssn201.setOrig(Torig.Enum.forString(ic201.next()));
            icmssn201.setCSOSN(Det.Imposto.ICMS.ICMSSN201.CSOSN.Enum.forString(ic201.next()));
            icmssn201.setModBCST(Det.Imposto.ICMS.ICMSSN201.ModBCST.Enum.forString(ic201.next()));
            setAttributeIfNotBlank(ic201, icmssn201::setPMVAST);
            setAttributeIfNotBlank(ic201, icmssn201::setPRedBCST);
            icmssn201.setVBCST(ic201.next());
            icmssn201.setPICMSST(ic201.next());
            icmssn201.setVICMSST(ic201.next());
            icmssn201.setPCredSN(ic201.next());
            icmssn201.setVCredICMSSN(ic201.next());
            setAttributeIfNotBlank(ic201, icmssn201::setVBCFCPST);
            setAttributeIfNotBlank(ic201, icmssn201::setPFCPST);
            setAttributeIfNotBlank(ic201, icmssn201::setVFCPST);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Serves IC202 and IC203; like IC201 but without the credit fields.
     */
    private boolean converterIcmssn202(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms, String grupo) throws FalhaArquivoException {
        Grupo ic202 = leitor.getProximoGrupoConsecutivo(grupo);

        if (Objects.nonNull(ic202)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic202.getCampos(),
                grupo + ";orig;CSOSN;modBCST;pMVAST?;pRedBCST?;vBCST;pICMSST;vICMSST;vBCFCPST?;pFCPST?;vFCPST?",
                ";");
            Det.Imposto.ICMS.ICMSSN202 icmssn202 = icms.addNewICMSSN202();

            icmssn202.setOrig(Torig.Enum.forString(ic202.next()));
            icmssn202.setCSOSN(Det.Imposto.ICMS.ICMSSN202.CSOSN.Enum.forString(ic202.next()));
            icmssn202.setModBCST(Det.Imposto.ICMS.ICMSSN202.ModBCST.Enum.forString(ic202.next()));
            setAttributeIfNotBlank(ic202, icmssn202::setPMVAST);
            setAttributeIfNotBlank(ic202, icmssn202::setPRedBCST);
            icmssn202.setVBCST(ic202.next());
            icmssn202.setPICMSST(ic202.next());
            icmssn202.setVICMSST(ic202.next());
            setAttributeIfNotBlank(ic202, icmssn202::setVBCFCPST);
            setAttributeIfNotBlank(ic202, icmssn202::setPFCPST);
            setAttributeIfNotBlank(ic202, icmssn202::setVFCPST);
            return true;
        } else {
            return false;
        }
    }

    /**
     * All retained and effective fields are optional and checked only for blank, so 0.00 values
     * are kept.
     */
    private boolean converterIcmssn500(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic500 = leitor.getProximoGrupoConsecutivo("IC500");

        if (Objects.nonNull(ic500)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic500.getCampos(),
                "IC500;orig;CSOSN;vBCSTRet?;vICMSSTRet?;pST?;vBCFCPSTRet?;pFCPSTRet?;vFCPSTRet?;pRedBCEfet?;vBCEfet?;pICMSEfet?;vICMSEfet?",
                ";");
            Det.Imposto.ICMS.ICMSSN500 icmssn500 = icms.addNewICMSSN500();

            icmssn500.setOrig(Torig.Enum.forString(ic500.next()));
            icmssn500.setCSOSN(Det.Imposto.ICMS.ICMSSN500.CSOSN.Enum.forString(ic500.next()));
            setAttributeIfNotBlank(ic500, icmssn500::setVBCSTRet);
            setAttributeIfNotBlank(ic500, icmssn500::setVICMSSTRet);
            setAttributeIfNotBlank(ic500, icmssn500::setPST);
            setAttributeIfNotBlank(ic500, icmssn500::setVBCFCPSTRet);
            setAttributeIfNotBlank(ic500, icmssn500::setPFCPSTRet);
            setAttributeIfNotBlank(ic500, icmssn500::setVFCPSTRet);
            setAttributeIfNotBlank(ic500, icmssn500::setPRedBCEfet);
            setAttributeIfNotBlank(ic500, icmssn500::setVBCEfet);
            setAttributeIfNotBlank(ic500, icmssn500::setPICMSEfet);
            setAttributeIfNotBlank(ic500, icmssn500::setVICMSEfet);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reached only when no other ICMS group matched. Beyond orig and CSOSN all fields are
     * optional.
     */
    private boolean converterIcmssn900(LeitorTextoDelimitado leitor, Det.Imposto.ICMS icms) throws FalhaArquivoException {
        Grupo ic900 = leitor.getProximoGrupoConsecutivo("IC900");

        if (Objects.nonNull(ic900)) {
            CONVERSOR_UTIL.validarCamposObrigatorios(ic900.getCampos(),
                "IC900;orig;CSOSN;modBC?;pRedBC?;vBC?;pICMS?;vICMS?;modBCST?;pMVAST?;pRedBCST?;vBCST?;pICMSST?;vICMSST?;pCredSN?;vCredICMSSN?;vBCFCPST?;pFCPST?;vFCPST?",
                ";");
            Det.Imposto.ICMS.ICMSSN900 icmssn900 = icms.addNewICMSSN900();

            icmssn900.setOrig(Torig.Enum.forString(ic900.next()));
            icmssn900.setCSOSN(Det.Imposto.ICMS.ICMSSN900.CSOSN.Enum.forString(ic900.next()));
            setAttributeIfNotBlank(ic900, v -> icmssn900.setModBC(Det.Imposto.ICMS.ICMSSN900.ModBC.Enum.forString(v)));
            setAttributeIfNotBlank(ic900, icmssn900::setPRedBC);
            setAttributeIfNotBlank(ic900, icmssn900::setVBC);
            setAttributeIfNotBlank(ic900, icmssn900::setPICMS);
            setAttributeIfNotBlank(ic900, icmssn900::setVICMS);
            setAttributeIfNotBlank(ic900, v -> icmssn900.setModBCST(Det.Imposto.ICMS.ICMSSN900.ModBCST.Enum.forString(v)));
            setAttributeIfNotBlank(ic900, icmssn900::setPMVAST);
            setAttributeIfNotBlank(ic900, icmssn900::setPRedBCST);
            setAttributeIfNotBlank(ic900, icmssn900::setVBCST);
            setAttributeIfNotBlank(ic900, icmssn900::setPICMSST);
            setAttributeIfNotBlank(ic900, icmssn900::setVICMSST);
            setAttributeIfNotBlank(ic900, icmssn900::setPCredSN);
            setAttributeIfNotBlank(ic900, icmssn900::setVCredICMSSN);
            setAttributeIfNotBlank(ic900, icmssn900::setVBCFCPST);
            setAttributeIfNotBlank(ic900, icmssn900::setPFCPST);
            setAttributeIfNotBlank(ic900, icmssn900::setVFCPST);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes exactly one field whenever the group exists, blank or not; this keeps later
     * positional reads aligned. A null group consumes nothing and sets nothing.
     */
    private void setAttributeIfNotBlank(Grupo grupo, Consumer<String> setter) {
        if (grupo != null) {
            String value = grupo.next();
            if (isNotBlank(value)) {
                setter.accept(value);
            }
        }
    }

    /**
     * Same consumption rule, but a blank field writes defaultValue instead of being left out.
     */
    private void setAttributeIfNotBlank(Grupo grupo, Consumer<String> setter, String defaultValue) {
        if (grupo == null) return;
        String value = grupo.next();
        if (isNotBlank(value)) {
            setter.accept(value);
        } else {
            setter.accept(defaultValue);
        }
    }

    /**
     * Drops blank values and the exact string 0.00; other zero spellings such as 0 still reach the
     * setter.
     */
    private void setAttributeIfNotBlankAndNotZero(Grupo grupo, Consumer<String> setter) {
        if (grupo != null) {
            String value = grupo.next();
            if (isNotBlank(value) && !"0.00".equals(value)) {
                setter.accept(value);
            }
        }
    }

    /**
     * Used for values already read, where no field must be consumed.
     */
    private void setAttributeIfNotBlank(String value, Consumer<String> setter) {
        if (isNotBlank(value)) {
            setter.accept(value);
        }
    }

    /**
     * Consumes one field, then writes it only if the predicate accepts it and it is not blank.
     * With the 0.00 predicate, 0.00 and blank are both dropped.
     */
    private void setAttributeConditionally(Predicate<String> condition, Grupo grupo, Consumer<String> setter) {
        if (grupo != null) {
            String value = grupo.next();
            if (condition.test(value)) {
                setAttributeIfNotBlank(value, setter);
            }
        }
    }

    /**
     * Returns the input when MODELO_ME recognizes it; otherwise, e.g. for a blank mod, returns the
     * code of the constructor's model.
     */
    private String getCodigoModelo(String codString) {
        if (MODELO_ME.fromString(codString) != null) {
            return codString;
        }

        return this.modelo.getCodigoModelo();
    }
}
