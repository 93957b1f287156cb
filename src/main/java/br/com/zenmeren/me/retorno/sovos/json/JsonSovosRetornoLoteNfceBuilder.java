/*
 * Turns a processed NFC-e into the JSON reply sent back for an order. montarRetorno takes the
 * stored electronic message and its status message, fills a JsonSovosRetornoLoteDTO with
 * identifiers, status, items with taxes, payments, contingency data, recipient, totals and QR
 * code, then serializes it with Jackson. montarRetornoContingencia fills the same DTO from a print
 * envelope's XML and returns the DTO itself. The items, payments, recipient and totals sections
 * each parse the XML string again with NFeDocument.Factory, so a parse failure only logs and
 * leaves that one section unset. The items must be filled before the QR code is built, because the
 * ICMS total inside the QR code is summed from the item DTOs.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.recepcao.ibpt.Ibpt;
import br.com.zenmeren.me.recepcao.ibpt.IbptProvider;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosDestinatarioDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosItensDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosPagamentoCartaoDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosPagamentoDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosCofinsDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosIcmsDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosPisDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosProdImpostosDTO;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetContingenciaDTO;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetTotaisDTO;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetornoLoteDTO;
import br.com.zenmeren.me.util.PerifericoQRCodeUtil;
import br.com.zenmeren.me.util.qrcode.AbstractQRCodeUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.DigestValueUtil;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.NFeDocument;
import br.inf.portalfiscal.nfe4_00.TEndereco;
import br.inf.portalfiscal.nfe4_00.TNFe;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Dest;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.InfAdic;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Pag;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Pag.DetPag;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Pag.DetPag.Card;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.ICMS.ICMS00;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.ICMS.ICMS20;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Det.Imposto.ICMS.ICMS60;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Holds no per-call state besides the DTO passed between its private setters, so one instance can
 * build many replies one after another.
 */
public class JsonSovosRetornoLoteNfceBuilder {

    private static final Logger LOG = Logger.getLogger(JsonSovosRetornoLoteNfceBuilder.class);
    /**
     * Helper whose setters take a value and a DTO setter reference, so empty or null XML fields
     * are either skipped or written as a default.
     */
    private final JsonSovosRetornoLoteUtil retornoUtil = new JsonSovosRetornoLoteUtil();

    /**
     * Built once with default Jackson settings and reused for every reply.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Supplies the consultation URL and the QR code value; replaced through the first constructor,
     * defaulted by the second.
     */
    protected AbstractQRCodeUtil abstractQRCodeUtil;
    /**
     * Default written, as text, into numeric DTO fields that have no source value.
     */
    private static final String ZERO = "0";

    /**
     * Lets the caller choose the QR code implementation.
     */
    public JsonSovosRetornoLoteNfceBuilder(AbstractQRCodeUtil abstractQRCodeUtil) {
        this.abstractQRCodeUtil = abstractQRCodeUtil;
    }

    /**
     * Falls back to PerifericoQRCodeUtil when no implementation is given.
     */
    public JsonSovosRetornoLoteNfceBuilder() {
        this.abstractQRCodeUtil = new PerifericoQRCodeUtil();
    }

    /**
     * Returns the serialized DTO, or an empty string when Jackson cannot write it; the error is
     * logged at info level only.
     */
    public String montarRetorno(final EMensagemEletronicaPojo eme,
                                final Mensagem cStat) {
        final JsonSovosRetornoLoteDTO retornoDto = new JsonSovosRetornoLoteDTO();
        // Derives the order id from the input file name: "nfce-json-sovos-abc-123.txt" loses the
        // prefix to give "abc-123.txt", loses ".txt" to give "abc-123", then every hyphen becomes
        // a colon, giving "abc:123". The prefix must be removed before hyphens are replaced, or it
        // would no longer match.
        final String orderId = eme.getNomeArquivoEntrada()
                                  .replace("nfce-json-sovos-", "")
                                  .replace(".txt", "")
                                  .replace("-", ":");
        retornoDto.setOrderId(orderId);
        // The authorized flag comes only from the status message, not from the protocol.
        retornoDto.setAutorizado(cStat.isAutorizacaoHomologada());
        retornoDto.setNumeroDoc(eme.getNumrDocumentoFiscal());
        retornoDto.setSerieDoc(eme.getSerie());
        retornoDto.setFitStatusCode(ZERO);
        retornoDto.setChaveAcesso(eme.getChaveAcessoString());
        // The authorization time shown is the dhEmi text from the current XML, read by regular
        // expression; it is null when the tag is absent.
        retornoDto.setDataHoraAutorizacao(getDhEmi(eme.getXmlVigente()));
        retornoDto.setProtocolo(eme.getLoteMeVigente().getNProtAutorizacao());
        // The same status description fills both the SEFAZ reason and the message field.
        retornoDto.setMotivoSefaz(cStat.getDescricao());
        retornoDto.setMensagem(cStat.getDescricao());
        retornoDto.setcStatSefaz(cStat.getCodigoString());
        retornoDto.setUrlConsultaChaveAcesso(obterUrlConsultaChaveAcesso(eme));

        // Items go first: obterUrlConsultaQrCode below reads the ICMS values of the item DTOs set
        // here.
        this.setItens(eme, retornoDto);
        this.setPagamentos(eme, retornoDto);
        this.setContingencia(eme.getTipoEmissao(), eme.getXmlVigente(), retornoDto);
        this.setDestinatario(eme, retornoDto);
        this.setTotais(eme, retornoDto);
        // May set null when the company token is missing, in which case the reply carries no QR
        // code.
        retornoDto.setQrCode(obterUrlConsultaQrCode(eme, retornoDto));
        try {
            return mapper.writeValueAsString(retornoDto);
        } catch (JsonProcessingException e) {
            LOG.info("Nao foi possivel gerar retorno json.", e);
        }
        return "";
    }

    /**
     * The URL depends only on the receiving UF, the environment and the message version, not on
     * the access key.
     */
    private String obterUrlConsultaChaveAcesso(final EMensagemEletronicaPojo eme) {
        return abstractQRCodeUtil.getUrlConsultaChAcessoNFCe(eme.getUfReceptora(), eme.getAmbiente(), eme.getVersaoMe());
    }

    /**
     * Combines issuer CNPJ, the dhEmi of the parsed document, UF, access key, environment,
     * recipient id, total value, summed item ICMS and the digest into the QR code value.
     * TokenNaoEncontradoException is logged and turned into a null return.
     */
    private String obterUrlConsultaQrCode(final EMensagemEletronicaPojo eme, JsonSovosRetornoLoteDTO retornoDto) {
        TNFe nfe = obterNfe(eme);
        byte[] digestValue = obterDigestValue(nfe);
        try {
            return abstractQRCodeUtil.gerarValorQRCodeNFCe(
                eme.getCnpjEmit(),
                nfe.getInfNFe().getIde().getDhEmi(),
                eme.getUfReceptora(),
                eme.getChaveAcesso(),
                eme.getAmbiente(),
                eme.getIDDestinatario(),
                eme.getValorTotal(),
                obterValorTotalIcms(retornoDto),
                digestValue,
                eme.getTipoEmissao(),
                eme.getVersaoMe());
        } catch (TokenNaoEncontradoException e) {
            LOG.error("Nao foi possivel encontrar o token da empresa. Nao sera gerado o QR Code.");
        }
        return null;
    }

    /**
     * Adds up the ICMS value text of every item, skipping null or blank values; for items valued
     * "1.50", "" and "2.25" the result is 3.75.
     */
    private Double obterValorTotalIcms(JsonSovosRetornoLoteDTO retornoDto) {
        List<JsonSovosItensDTO> itens = retornoDto.getItens();
        double vTotIcms = 0.0D;
        for (JsonSovosItensDTO item : itens) {
            String icms = item.getImpostos().getIcms().getValorIcms();
            if (StringUtils.isNotBlank(icms))  vTotIcms += Double.parseDouble(icms);
        }
        return vTotIcms;
    }

    /**
     * Uses the XML object already held by the message instead of reparsing, and expects it to be a
     * TNFe.
     */
    private TNFe obterNfe(final EMensagemEletronicaPojo eme) {
        return (TNFe) eme.getMeXml().getTDFeXmlObject();
    }

    /**
     * When the document is signed, the digest bytes from the signature reference are
     * Base64-encoded; otherwise DigestValueUtil computes a Base64 digest over the infNFe element
     * of the owning DOM document. Either way the QR code receives Base64 bytes.
     */
    private byte[] obterDigestValue(TNFe nfe) {
        if (nfe.getSignature() != null) {
            return Base64.encodeBase64(nfe.getSignature().getSignedInfo().getReference().getDigestValue());
        }
        return DigestValueUtil.calcularDigestCodificadoEmBase64(nfe.getDomNode().getOwnerDocument(), "infNFe");
    }

    /**
     * Reads the normal XML string of the message, while the authorization time above comes from
     * the current XML.
     */
    private void setItens(final EMensagemEletronicaPojo eme,
                          final JsonSovosRetornoLoteDTO retornoDto) {
        final String xml = eme.getXmlNormalString();
        setItens(xml, retornoDto);
    }

    private void setItens(final String xml,
                          final JsonSovosRetornoLoteDTO retornoDto) {
        try {
            // Parsing with NFeDocument.type as the document type makes XMLBeans treat the string
            // as an NFe root.
            final TNFe nfe = NFeDocument.Factory.parse(xml,new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();
            final TNFe.InfNFe.Det[] detArray = nfe.getInfNFe().getDetArray();
            // The issuer state code selects the IBPT table used for each item's tax estimate.
            final UF uf = UF.fromCodigo(nfe.getInfNFe().getIde().getCUF());
            final List<JsonSovosItensDTO> itensDto = new ArrayList<>();
            for (TNFe.InfNFe.Det det : detArray) {
                setItem(det, itensDto, uf);
            }
            // The list is attached only after every item is built; an XmlException leaves the
            // DTO's item list as it was.
            retornoDto.setItens(itensDto);
        } catch (XmlException e) {
            LOG.error("Occoreu um erro ao setar os itens do retorno.", e);
        }
    }

    /**
     * Copies product fields into a new item DTO and appends it. CFOP and item number are parsed as
     * int and quantity and values as double, so non-numeric text throws out of the whole build.
     */
    private void setItem(final TNFe.InfNFe.Det det,
                         final List<JsonSovosItensDTO> itensDto, UF uf) {
        TNFe.InfNFe.Det.Prod prod = det.getProd();
        final JsonSovosItensDTO item = new JsonSovosItensDTO();

        item.setCfop(Integer.parseInt(prod.getCFOP()));
        item.setNumeroItem(Integer.parseInt(det.getNItem()));
        item.setCodigoProduto(prod.getCProd());
        // The same cEAN value fills both EAN fields of the DTO.
        item.setCeanProduto(prod.getCEAN());
        item.setTaxedProductEan(prod.getCEAN());
        item.setCodBarras(prod.getCBarra());
        // Every item is flagged as counting toward the total.
        item.setTotalItem(true);
        item.setCodCest(prod.getCEST());
        item.setCodigoNcm(prod.getNCM());
        item.setDescricaoProduto(prod.getXProd());
        item.setQuantidade(Double.parseDouble(prod.getQCom()));
        item.setUnidadeProduto(prod.getUCom());
        item.setValorTotal(Double.parseDouble(prod.getVProd()));
        item.setValorUnitario(Double.parseDouble(prod.getVUnCom()));
        // A missing discount is reported as zero rather than left out.
        retornoUtil.setZeroIfNull(prod.getVDesc(), item::setValorDesconto);
        // The origin is set only when buscarOrigemProduto finds one, so items without ICMS20 or
        // ICMS60 keep no origin.
        retornoUtil.setAttributeIfNotBlank(buscarOrigemProduto(det), item::setOrigemProduto);
        setImpostos(det, item, uf);
        itensDto.add(item);
    }

    /**
     * Looks for the origin in ICMS20 first and then ICMS60, and returns an empty string when
     * neither group is present; the ICMS00 group is not consulted here.
     */
    private String buscarOrigemProduto(TNFe.InfNFe.Det det) {
        final TNFe.InfNFe.Det.Imposto.ICMS icms = det.getImposto().getICMS();
        TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 icms20 = getIcms20(icms);
        if (icms20 == null) {
            TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 icms60 = getIcms60(icms);
            if (icms60 == null) return "";
            return icms60.getOrig().toString();
        }
        return icms20.getOrig().toString();
    }

    /**
     * Fills COFINS, PIS and ICMS in that order, then the estimated total tax for the item, and
     * attaches the result to the item.
     */
    private void setImpostos(final TNFe.InfNFe.Det det,
                         final JsonSovosItensDTO itemDto, UF uf) {
        final JsonSovosProdImpostosDTO impostosDto = new JsonSovosProdImpostosDTO();
        
        this.setCofins(det, impostosDto);
        this.setPis(det, impostosDto);
        this.setIcms(det, impostosDto);
        impostosDto.setvTotTrib(obterValorTotalImpostos(det, uf));
        itemDto.setImpostos(impostosDto);
    }

    /**
     * Estimates the item's tax burden from the IBPT rates for its NCM and state: (estadual +
     * federal) times vProd. With vProd 100.00 and rates 0.18 and 0.1345 this gives 18.00 + 13.45 =
     * 31.45, formatted by Numero.decimais with 2 decimals.
     */
    private String obterValorTotalImpostos(TNFe.InfNFe.Det det, UF uf) {
        IbptProvider ibptProvider = IbptProvider.getInstance();
        Ibpt ibpt = ibptProvider.getIbpt(det.getProd().getNCM(), uf);

        double vProd = Double.parseDouble(det.getProd().getVProd());
        double vImpostos = ibpt.getEstadual() * vProd;
        vImpostos += ibpt.getFederal() * vProd;

        return Numero.decimais(vImpostos, 2);
    }

    /**
     * Tries every PIS group in the order NT, Aliq, Qtde, Outr; each populator returns at once when
     * its group is absent, and if more than one group were present the later one would overwrite
     * the earlier values.
     */
    private void setPis(final TNFe.InfNFe.Det det,
                        final JsonSovosProdImpostosDTO impostosDTO) {
        final TNFe.InfNFe.Det.Imposto.PIS pis = det.getImposto().getPIS();
        final JsonSovosPisDTO pisDto = new JsonSovosPisDTO();
        popularPisNT(pis, pisDto);
        popularPisAliq(pis, pisDto);
        popularPisQtde(pis, pisDto);
        popularPisOutr(pis, pisDto);
        impostosDTO.setPis(pisDto);
    }

    /**
     * The "other" group may carry both rate and quantity bases, so all five values are copied,
     * each defaulting to zero.
     */
    private void popularPisOutr(TNFe.InfNFe.Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final TNFe.InfNFe.Det.Imposto.PIS.PISOutr pisOutr = pis.getPISOutr();
        if (pisOutr == null) return;
        pisDto.setCst(pisOutr.getCST().toString());
        retornoUtil.setValueOrZero(pisOutr.getVBC(), pisDto::setvBase);
        retornoUtil.setValueOrZero(pisOutr.getPPIS(), pisDto::setTaxa);
        retornoUtil.setValueOrZero(pisOutr.getQBCProd(), pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(pisOutr.getVAliqProd(), pisDto::setTaxaReais);
        retornoUtil.setValueOrZero(pisOutr.getVPIS(), pisDto::setValor);
    }

    /**
     * Rate-based PIS: base, percentage and value come from the XML, while the quantity base and
     * per-unit amount are zero.
     */
    private void popularPisAliq(TNFe.InfNFe.Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final TNFe.InfNFe.Det.Imposto.PIS.PISAliq pisAliq = pis.getPISAliq();
        if (pisAliq == null) return;
        pisDto.setCst(pisAliq.getCST().toString());
        retornoUtil.setValueOrZero(pisAliq.getVBC(), pisDto::setvBase);
        retornoUtil.setValueOrZero(pisAliq.getPPIS(), pisDto::setTaxa);
        retornoUtil.setValueOrZero(pisAliq.getVPIS(), pisDto::setValor);
        retornoUtil.setValueOrZero(ZERO, pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxaReais);
    }

    /**
     * Non-taxed PIS keeps only the CST; every amount is zero.
     */
    private void popularPisNT(TNFe.InfNFe.Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final TNFe.InfNFe.Det.Imposto.PIS.PISNT pisnt = pis.getPISNT();
        if (pisnt == null) return;
        pisDto.setCst(pisnt.getCST().toString());
        retornoUtil.setValueOrZero(ZERO, pisDto::setvBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxa);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxaReais);
       retornoUtil.setValueOrZero(ZERO, pisDto::setValor);
    }

    /**
     * Quantity-based PIS: quantity, per-unit amount and value come from the XML, while the
     * monetary base and percentage are zero.
     */
    private void popularPisQtde(TNFe.InfNFe.Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final TNFe.InfNFe.Det.Imposto.PIS.PISQtde pisQtde = pis.getPISQtde();
        if (pisQtde == null) return;
        pisDto.setCst(pisQtde.getCST().toString());
        retornoUtil.setValueOrZero(ZERO, pisDto::setvBase);
        retornoUtil.setValueOrZero(pisQtde.getQBCProd(), pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(pisQtde.getVAliqProd(), pisDto::setTaxaReais);
        retornoUtil.setValueOrZero(pisQtde.getVPIS(), pisDto::setValor);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxa);
    }

    /**
     * Tries the COFINS groups in the order Aliq, Qtde, NT, Outr with the same early-return and
     * overwrite behaviour as PIS.
     */
    private void setCofins(final TNFe.InfNFe.Det det,
                           final JsonSovosProdImpostosDTO impostosDTO) {
        final TNFe.InfNFe.Det.Imposto.COFINS cofins = det.getImposto().getCOFINS();
        final JsonSovosCofinsDTO cofinsDTO = new JsonSovosCofinsDTO();
        popularCofinsAliq(cofins, cofinsDTO);
        popularCofinsQtde(cofins, cofinsDTO);
        popularCofinsNT(cofins, cofinsDTO);
        popularCofinsOutr(cofins, cofinsDTO);
        impostosDTO.setCofins(cofinsDTO);
    }

    /**
     * Rate-based COFINS: quantity base and per-unit amount are zero.
     */
    private void popularCofinsAliq(TNFe.InfNFe.Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final COFINSAliq cofinsAliq = cofins.getCOFINSAliq();
        if (cofinsAliq == null) return;
        cofinsDTO.setCst(cofinsAliq.getCST().toString());
        retornoUtil.setValueOrZero(cofinsAliq.getVBC(), cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(cofinsAliq.getPCOFINS(), cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(cofinsAliq.getVCOFINS(), cofinsDTO::setValor);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxaReais);
    }

    /**
     * Quantity-based COFINS: monetary base and percentage are zero.
     */
    private void popularCofinsQtde(TNFe.InfNFe.Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final COFINSQtde cofinsQtde = cofins.getCOFINSQtde();
        if (cofinsQtde == null) return;
        cofinsDTO.setCst(cofinsQtde.getCST().toString());
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(cofinsQtde.getQBCProd(), cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(cofinsQtde.getVAliqProd(), cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(cofinsQtde.getVCOFINS(), cofinsDTO::setValor);
    }

    /**
     * Non-taxed COFINS keeps only the CST; every amount is zero.
     */
    private void popularCofinsNT(TNFe.InfNFe.Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final COFINSNT cofinsnt = cofins.getCOFINSNT();
        if (cofinsnt == null) return;
        cofinsDTO.setCst(cofinsnt.getCST().toString());
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setValor);
    }

    /**
     * All five COFINS values are copied from the "other" group, each defaulting to zero.
     */
    private void popularCofinsOutr(TNFe.InfNFe.Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final COFINSOutr cofinsOutr = cofins.getCOFINSOutr();
        if (cofinsOutr == null) return;
        cofinsDTO.setCst(cofinsOutr.getCST().toString());
        retornoUtil.setValueOrZero(cofinsOutr.getVBC(), cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(cofinsOutr.getQBCProd(), cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(cofinsOutr.getPCOFINS(), cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(cofinsOutr.getVAliqProd(), cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(cofinsOutr.getVCOFINS(), cofinsDTO::setValor);
    }

    /**
     * Handles only the ICMS00, ICMS20 and ICMS60 groups; for any other group the DTO keeps only
     * the exemption value preset below.
     */
    private void setIcms(final TNFe.InfNFe.Det det,
                         final JsonSovosProdImpostosDTO impostosDto) {
        LOG.info("adicionando informacoes de ICMS");
        final TNFe.InfNFe.Det.Imposto.ICMS icms = det.getImposto().getICMS();

        final JsonSovosIcmsDTO icmsDto = new JsonSovosIcmsDTO();
        // Preset so the exemption value is present even when none of the three groups matches.
        icmsDto.setValorIsencao(ZERO);
        this.popularIcms00(icms, icmsDto);
        this.popularIcms20(icms, icmsDto);
        this.popularIcms60(icms, icmsDto);
        impostosDto.setIcms(icmsDto);
    }

    /**
     * ICMS00 has no base reduction or FCP here, so those fields are written as zero while base,
     * rate and value come from the XML.
     */
    private void popularIcms00(TNFe.InfNFe.Det.Imposto.ICMS icms, JsonSovosIcmsDTO icmsDto) {
        final ICMS00 icms00 = getIcms00(icms);
        if (icms00 == null) return;
        retornoUtil.setAttributeIfNotBlank(icms00.getCST().toString(), icmsDto::setCst);
        retornoUtil.setValueOrZero(icms00.getModBC().toString(), icmsDto::setModalidadeBase);

        retornoUtil.setValueOrZero(icms00.getVBC(), icmsDto::setvBase);
        retornoUtil.setValueOrZero(icms00.getPICMS(), icmsDto::setTaxa);
        retornoUtil.setValueOrZero(icms00.getVICMS(), icmsDto::setValorIcms);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setBaseFcp);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualFcp);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setValorFcp);

        retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualReducaoBase);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIsencao);
    }

    /**
     * Guards a missing ICMS element, so popularIcms00 simply returns.
     */
    private ICMS00 getIcms00(TNFe.InfNFe.Det.Imposto.ICMS icms) {
        if (icms == null) {
            return null;
        }
        return icms.getICMS00();
    }

    /**
     * ICMS20 adds the base reduction percentage and the FCP base, rate and value to the base, rate
     * and ICMS value.
     */
    private void popularIcms20(TNFe.InfNFe.Det.Imposto.ICMS icms, JsonSovosIcmsDTO icmsDto) {
        final ICMS20 icms20 = getIcms20(icms);
        if (icms20 == null) return;
        retornoUtil.setAttributeIfNotBlank(icms20.getCST().toString(), icmsDto::setCst);
        retornoUtil.setValueOrZero(icms20.getModBC().toString(), icmsDto::setModalidadeBase);
        retornoUtil.setValueOrZero(icms20.getPRedBC(), icmsDto::setPercentualReducaoBase);

        retornoUtil.setValueOrZero(icms20.getVBC(), icmsDto::setvBase);
        retornoUtil.setValueOrZero(icms20.getPICMS(), icmsDto::setTaxa);
        retornoUtil.setValueOrZero(icms20.getVICMS(), icmsDto::setValorIcms);
        retornoUtil.setValueOrZero(icms20.getVBCFCP(), icmsDto::setBaseFcp);
        retornoUtil.setValueOrZero(icms20.getPFCP(), icmsDto::setPercentualFcp);
        retornoUtil.setValueOrZero(icms20.getVFCP(), icmsDto::setValorFcp);

        retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIsencao);
    }

    private ICMS20 getIcms20(TNFe.InfNFe.Det.Imposto.ICMS icms) {
        return icms.getICMS20();
    }

    /**
     * ICMS60 keeps only the CST from the XML; every amount, the base modality and the ICMS value
     * are zero, so it adds nothing to the QR code ICMS total.
     */
    private void popularIcms60(TNFe.InfNFe.Det.Imposto.ICMS icms, JsonSovosIcmsDTO icmsDto) {
        final ICMS60 icms60 = getIcms60(icms);
        if (icms60 == null) return;
        retornoUtil.setAttributeIfNotBlank(icms60.getCST().toString(), icmsDto::setCst);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setTaxa);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setBaseFcp);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualFcp);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setValorFcp);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setvBase);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setModalidadeBase);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualReducaoBase);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIsencao);
        retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIcms);
    }

    private ICMS60 getIcms60(TNFe.InfNFe.Det.Imposto.ICMS icms) {
        return icms.getICMS60();
    }

    /**
     * Reads the normal XML string and parses it again for the payment section.
     */
    private void setPagamentos(final EMensagemEletronicaPojo eme,
                               final JsonSovosRetornoLoteDTO retornoDto) {
        final String xml = eme.getXmlNormalString();
        this.setPagamentos(xml, retornoDto);
    }

    private void setPagamentos(final String xml,
                               final JsonSovosRetornoLoteDTO retornoDto) {
        try {
            final TNFe nfe = NFeDocument.Factory.parse(xml,new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();
            final Pag pag = nfe.getInfNFe().getPag();
            // Without a payment group the DTO's payment list stays unset.
            if (pag == null) {
                return;
            }
            this.setPagamentos(pag, retornoDto);
        } catch (XmlException e) {
            LOG.error("Ocorreu um erro ao setar os pagamentos no retorno.", e);
        }
    }

    /**
     * Builds one payment DTO per detPag in document order, then attaches the change amount, which
     * needs the list already set on the DTO.
     */
    private void setPagamentos(Pag pag, JsonSovosRetornoLoteDTO retornoDto) {
        final List<JsonSovosPagamentoDTO> pagamentosDto = new ArrayList<>();
        DetPag[] detPagArray = pag.getDetPagArray();
        for (DetPag detPag : detPagArray) {
            setPagamento(detPag, pagamentosDto);
        }
        retornoDto.setPagamentos(pagamentosDto);
        adicionarTroco(pag, retornoDto);
    }

    /**
     * Every payment is reported as not deferred. The free-text description is copied only when the
     * payment type code is "99".
     */
    private void setPagamento(final DetPag detPag, final List<JsonSovosPagamentoDTO> pagamentosDto) {
        final JsonSovosPagamentoDTO pagamentoDTO = new JsonSovosPagamentoDTO();
        pagamentoDTO.setIndPagDeferido(false);
        final String tPag = detPag.getTPag();
        pagamentoDTO.setTPag(tPag);
        if (tPag.equals("99")) {
            pagamentoDTO.setDescPag(detPag.getXPag());
        }
        pagamentoDTO.setvPag(detPag.getVPag());

        // A card DTO is always attached, left empty when the payment has no card group.
        final JsonSovosPagamentoCartaoDTO pagCartaoDto = new JsonSovosPagamentoCartaoDTO();
        popularPagamentoCartao(detPag, pagCartaoDto);
        pagamentoDTO.setCartao(pagCartaoDto);

        pagamentosDto.add(pagamentoDTO);
    }

    /**
     * Copies the authorization code, acquirer CNPJ, brand and integration type; tpIntegra is
     * converted with toString.
     */
    private void popularPagamentoCartao(DetPag detPag, JsonSovosPagamentoCartaoDTO pagCartaoDto) {
        final Card card = detPag.getCard();
        if (card == null) return;
        pagCartaoDto.setcAut(card.getCAut());
        pagCartaoDto.setCnpj(card.getCNPJ());
        pagCartaoDto.settBand(card.getTBand());
        pagCartaoDto.setTpIntegra(card.getTpIntegra().toString());
    }

    /**
     * Reports the change only on the first payment whose type code maps to DINHEIRO; the break
     * keeps it from repeating, and with no such payment the change is not reported at all.
     */
    private void adicionarTroco(Pag pag, JsonSovosRetornoLoteDTO retornoDto) {
        if (pag.getVTroco() == null) return;
        List<JsonSovosPagamentoDTO> pagamentos = retornoDto.getPagamentos();
        for (JsonSovosPagamentoDTO pagamento : pagamentos) {
            TIPO_PAGAMENTO tipoPagamento = TIPO_PAGAMENTO.fromCodigo(Integer.parseInt(pagamento.getTPag()));
            if (tipoPagamento == TIPO_PAGAMENTO.DINHEIRO) {
                pagamento.setValorTroco(pag.getVTroco());
                break;
            }
        }
    }

    /**
     * Adds contingency data only for contingency emission types, reading dhCont and xJust from the
     * raw XML text.
     */
    private void setContingencia(final TIPO_EMISSAO tipoEmissao,
                                 final String nfe,
                                 final JsonSovosRetornoLoteDTO retornoDto) {
        if (!tipoEmissao.isContingencia()) {
            return;
        }
        JsonSovosRetContingenciaDTO contingenciaDTO = new JsonSovosRetContingenciaDTO();
        contingenciaDTO.setData(getDhCont(nfe));
        contingenciaDTO.setJustificativa(getXJust(nfe));
        retornoDto.setContingencia(contingenciaDTO);
    }

    /**
     * The pattern has no DOTALL flag, so the tag content must sit on one line; group 2 is the text
     * between the tags, and null is returned when the tag is not found.
     */
    private String getDhEmi(final String nfe) {
        Pattern padrao = Pattern.compile("(<dhEmi>)(.*)(</dhEmi>)");
        Matcher matcher = padrao.matcher(nfe);
        if (matcher.find()) return matcher.group(2);
        return null;
    }

    private String getDhCont(final String nfe) {
        Pattern padrao = Pattern.compile("(<dhCont>)(.*)(</dhCont>)");
        Matcher matcher = padrao.matcher(nfe);
        if (matcher.find()) return matcher.group(2);
        return null;
    }

    private String getXJust(final String nfe) {
        Pattern padrao = Pattern.compile("(<xJust>)(.*)(</xJust>)");
        Matcher matcher = padrao.matcher(nfe);
        if (matcher.find()) return matcher.group(2);
        return null;
    }

    /**
     * Reads the normal XML string and parses it again for the recipient.
     */
    private void setDestinatario(final EMensagemEletronicaPojo eme,
                                 final JsonSovosRetornoLoteDTO retornoDto) {
        final String xml = eme.getXmlNormalString();
        this.setDestinatario(xml, retornoDto);
    }

    private void setDestinatario(final String xml,
                                 final JsonSovosRetornoLoteDTO retornoDto) {
        try {
            final TNFe nfe = NFeDocument.Factory.parse(xml,new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();
            final Dest dest = nfe.getInfNFe().getDest();
            // An NFC-e without a recipient leaves the DTO's recipient unset.
            if (dest == null) {
                return;
            }
            this.setDestinatario(dest, retornoDto);
        } catch (XmlException e) {
            LOG.error("Ocorreu um erro ao setar o destinatario.", e);
        }
    }

    /**
     * The document field is set in the order CNPJ, CPF, idEstrangeiro, so a value set later
     * replaces an earlier one.
     */
    private void setDestinatario(final Dest dest,
                                 final JsonSovosRetornoLoteDTO retornoDto) {
        final JsonSovosDestinatarioDTO destDto = new JsonSovosDestinatarioDTO();
        retornoUtil.setAttributeIfNotBlank(dest.getCNPJ(), destDto::setDocumento);
        retornoUtil.setAttributeIfNotBlank(dest.getCPF(), destDto::setDocumento);
        retornoUtil.setAttributeIfNotBlank(dest.getIdEstrangeiro(), destDto::setDocumento);
        retornoUtil.setAttributeIfNotBlank(dest.getXNome(), destDto::setNome);
        retornoUtil.setAttributeIfNotBlank(dest.getEmail(), destDto::setEmail);
        final TEndereco enderDest = dest.getEnderDest();
        // Without an address the recipient still carries document, name and e-mail.
        if (enderDest == null) {
            retornoDto.setDestinatario(destDto);
            return;
        }

        retornoUtil.setAttributeIfNotBlank(enderDest.getXLgr(), destDto::setLogradouro);
        retornoUtil.setAttributeIfNotBlank(enderDest.getNro(), destDto::setEndNumero);
        retornoUtil.setAttributeIfNotBlank(enderDest.getXCpl(), destDto::setEndComplemento);
        retornoUtil.setAttributeIfNotBlank(enderDest.getCEP(), destDto::setCep);
        retornoUtil.setAttributeIfNotBlank(enderDest.getXBairro(), destDto::setEndBairro);
        retornoUtil.setAttributeIfNotBlank(enderDest.getCMun(), destDto::setcMun);
        retornoUtil.setAttributeIfNotBlank(enderDest.getXMun(), destDto::setxMun);
        // The UF enum is converted to text before the blank check.
        retornoUtil.setAttributeIfNotBlank(enderDest.getUF().toString(), destDto::setUf);
        retornoUtil.setAttributeIfNotBlank(enderDest.getCPais(), destDto::setcPais);
        retornoUtil.setAttributeIfNotBlank(enderDest.getXPais(), destDto::setxPais);
        retornoDto.setDestinatario(destDto);
    }

    private void setTotais(final EMensagemEletronicaPojo eme,
                           final JsonSovosRetornoLoteDTO retornoDto) {
        final String xml = eme.getXmlNormalString();
        this.setTotais(xml, retornoDto);
    }

    /**
     * Federal and state tax totals are extracted by retornoUtil from the infCpl free text. A parse
     * failure or missing infCpl still attaches an empty totals DTO.
     */
    private void setTotais(final String xml, final JsonSovosRetornoLoteDTO retornoDto) {
        final JsonSovosRetTotaisDTO totais = new JsonSovosRetTotaisDTO();

        String impostosFederais = "";
        String impostosEstaduais = "";
        try {
            final TNFe nfe = NFeDocument.Factory.parse(xml,new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();
            InfAdic infAdic = nfe.getInfNFe().getInfAdic();
            if (infAdic != null && StringUtils.isNotBlank(infAdic.getInfCpl())) {
                String infCpl = infAdic.getInfCpl();
                impostosEstaduais = retornoUtil.getImpostosEstaduais(infCpl);
                impostosFederais = retornoUtil.getImpostosFederais(infCpl);
            }
        } catch (XmlException e) {
            LOG.error("Ocorreu um erro ao setar os totais do retorno.", e);
        }

        // Empty results are left unset rather than written as empty strings.
        if (StringUtils.isNotEmpty(impostosFederais)) totais.setTotalFederal(impostosFederais);
        if (StringUtils.isNotEmpty(impostosEstaduais)) totais.setTotalEstadual(impostosEstaduais);
        retornoDto.setTotais(totais);
    }

    /**
     * Builds a reply for a note printed in contingency, straight from the envelope's XML. Returns
     * the DTO, not JSON, and null when the XML cannot be parsed. It sets no protocol, status code,
     * reason, recipient or computed QR code.
     */
    public JsonSovosRetornoLoteDTO montarRetornoContingencia(EEnvelopeEnvioImpressao env) {
        JsonSovosRetornoLoteDTO retornoDto = new JsonSovosRetornoLoteDTO();
        final String nfeString = env.getEnvioImpressao().getXml();
        // Starts as null so that a parse failure reaches the null check below.
        TNFe nfe = null;
        try {
            nfe = NFeDocument.Factory.parse(nfeString,new XmlOptions().setDocumentType(NFeDocument.type)).getNFe();
        } catch (XmlException e) {
            LOG.error("Ocorreu um erro ao gerar o retorno de contingencia.", e);
        }
        if (nfe == null) {
            LOG.error("Ocorreu um erro ao fazer parse do retorno.");
            return null;
        }
        final TNFe.InfNFe.Ide ide = nfe.getInfNFe().getIde();
        // Uses the same file-name to order-id conversion as montarRetorno, here on the meta
        // message name.
        final String orderId = env.getMetaMensagem().getNome()
                                  .replace("nfce-json-sovos-", "")
                                  .replace(".txt", "")
                                  .replace("-", ":");
        // Marked authorized although no protocol exists at this point.
        retornoDto.setAutorizado(true);
        retornoDto.setOrderId(orderId);
        final InfAdic infAdic = nfe.getInfNFe().getInfAdic();
        // The complementary information text is passed through only in this path.
        retornoDto.setInfadic(infAdic != null ? infAdic.getInfCpl() : null);
        retornoDto.setNumeroDoc(Integer.parseInt(ide.getNNF()));
        retornoDto.setSerieDoc(Integer.parseInt(ide.getSerie()));
        retornoDto.setFitStatusCode(ZERO);
        retornoDto.setChaveAcesso(env.getEnvioImpressao().getChaveAcesso().getNoMask());
        // The envelope's QR code text fills both the consultation URL and the QR code.
        retornoDto.setUrlConsultaChaveAcesso(env.getEnvioImpressao().getQrCode());
        retornoDto.setQrCode(env.getEnvioImpressao().getQrCode());

        // The emission type is read from tpEmis for the NFC-e model and decides whether
        // contingency data is added.
        TIPO_EMISSAO tipoEmissao = TIPO_EMISSAO.fromValue(ide.getTpEmis().toString(), MODELO_ME.NFCE);
        // No QR code is computed here, so the order of these sections does not matter; each
        // reparses the same XML string.
        this.setContingencia(tipoEmissao, nfeString, retornoDto);
        this.setItens(nfeString, retornoDto);
        this.setPagamentos(nfeString, retornoDto);
        this.setTotais(nfeString, retornoDto);
        return retornoDto;
    }
}
