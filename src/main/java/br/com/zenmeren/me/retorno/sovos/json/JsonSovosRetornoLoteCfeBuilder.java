/*
 * Converts a SAT fiscal coupon return envelope into a JSON string for a batch return.
 * montarRetornoSat is the entry point: gerarJsonRetorno unbinds the print envelope, parses the
 * CF-e XML, and fills one DTO with header data, items, payments, totals and recipient, which
 * Jackson then serializes. Each item gets COFINS, PIS and ICMS blocks, an ICMS base net of
 * discount, and a tax estimate built from Ibpt rates looked up by NCM and state. Parse and
 * serialization failures are all rethrown as RuntimeException. The CF-e XML in conteudoSAT is
 * parsed twice per call: once for InfCFe and once more for the QR code.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentXmlBind;
import br.com.zenmeren.me.recepcao.ibpt.Ibpt;
import br.com.zenmeren.me.recepcao.ibpt.IbptProvider;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosDestinatarioDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosItensDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosPagamentoDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosCofinsDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosIcmsDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosPisDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosProdImpostosDTO;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetTotaisDTO;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetornoLoteDTO;
import br.com.zenmeren.me.sat.util.CFeUtil;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.sat.CFeDocument.CFe;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.Det;
import br.com.zenmeren.sat.CFeDocument.CFe.InfCFe.Det.Prod;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.BindingException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class JsonSovosRetornoLoteCfeBuilder {

    private static final Logger LOG = Logger.getLogger(JsonSovosRetornoLoteCfeBuilder.class);

    /**
     * Shared helper for the zero-or-value and set-if-not-blank setter calls, and for pulling tax
     * totals out of the complementary info text.
     */
    private final JsonSovosRetornoLoteUtil retornoUtil = new JsonSovosRetornoLoteUtil();
    /**
     * A single ObjectMapper is reused for every serialization; it is created with default settings
     * and never reconfigured here.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * String zero written into every tax field that a CST group does not carry, so those fields
     * hold "0" rather than being left unset.
     */
    private static final String ZERO = "0";

    /**
     * Builds the DTO and serializes it; a JsonProcessingException is logged at info level with its
     * cause and rethrown wrapped in a RuntimeException, so callers never receive a partial string.
     */
    public String montarRetornoSat(EEnvelopeRetornoSAT retornoSat, String nomeArquivo) {
        try {
            return mapper.writeValueAsString(gerarJsonRetorno(retornoSat, nomeArquivo));
        } catch (JsonProcessingException e) {
            LOG.info("Nao foi possivel gerar retorno json.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Unbinding and parsing happen first, so a malformed envelope or CF-e aborts before any DTO is
     * filled. The state used for the Ibpt lookups comes from the CF-e's cUF code.
     */
    private JsonSovosRetornoLoteDTO gerarJsonRetorno(EEnvelopeRetornoSAT retornoSat, String nomeArquivo) {
        EEnvelopeImpressao envelopeImpressao = obterEnvelopeImpressao(retornoSat);
        InfCFe infCFe                        = obterInfCfe(retornoSat);
        UF uf                                = UF.fromCodigo(infCFe.getIde().getCUF());

        final JsonSovosRetornoLoteDTO jsonRetorno = new JsonSovosRetornoLoteDTO();

        // Authorization is always reported as true with status code "0"; the SAT code and message
        // are carried separately below.
        jsonRetorno.setAutorizado(true);
        jsonRetorno.setInfadic(infCFe.getInfAdic() != null ? infCFe.getInfAdic().getInfCpl() : null);
        jsonRetorno.setFitStatusCode(ZERO);
        // Coupon number and SAT serial are parsed as int, so a non-numeric value throws
        // NumberFormatException out of this method.
        jsonRetorno.setNumeroDoc(Integer.parseInt(infCFe.getIde().getNCFe()));
        jsonRetorno.setSerieDoc(Integer.parseInt(infCFe.getIde().getNserieSAT()));
        jsonRetorno.setOrderId(RetornoUtil.getIdString(nomeArquivo));
        jsonRetorno.setMensagem(retornoSat.getMsgSAT());
        // The QR code needs the whole CFeDocument, so conteudoSAT is parsed again here instead of
        // reusing the InfCFe obtained above.
        jsonRetorno.setQrCode(CFeUtil.buildQRCode(obterCfeDocument(retornoSat)));
        jsonRetorno.setProtocolo(envelopeImpressao.getNProt());
        jsonRetorno.setDataHoraAutorizacao(JsonSovosRetornoLoteUtil.formatarData(envelopeImpressao.getDataProt()));
        jsonRetorno.setChaveAcesso(envelopeImpressao.getChaveAcesso().getNoMask());

        //setando no mesmo modelo de uma NFC-e
        jsonRetorno.setcStatSefaz(retornoSat.getCodSAT());
        // The SAT message fills both mensagem and motivoSefaz, and the SAT code fills cStatSefaz.
        jsonRetorno.setMotivoSefaz(retornoSat.getMsgSAT());

        jsonRetorno.setItens(obterItens(infCFe.getDetArray(), uf));
        jsonRetorno.setPagamentos(obterPagamentos(infCFe));
        jsonRetorno.setTotais(obterTotais(infCFe));
        jsonRetorno.setDestinatario(obterDestinatario(infCFe));
        return jsonRetorno;
    }

    /**
     * Produces one item DTO per Det, in document order; setItem appends to the list it is given.
     */
    private List<JsonSovosItensDTO> obterItens(InfCFe.Det[] detArray, UF uf) {
        final List<JsonSovosItensDTO> jsonSovosItensDTO = new ArrayList<>();
        for(InfCFe.Det det: detArray) {
            setItem(det, jsonSovosItensDTO, uf);
        }
        return jsonSovosItensDTO;
    }

    /**
     * Numeric fields are parsed from the XML strings, so a value such as "1.5000" becomes 1.5 and
     * a malformed one throws NumberFormatException. The EAN fills both ceanProduto and
     * taxedProductEan, and totalItem is always true.
     */
    private void setItem(InfCFe.Det det, List<JsonSovosItensDTO> itensDto, UF uf) {
        final JsonSovosItensDTO item = new JsonSovosItensDTO();
        final Prod prod = det.getProd();

        item.setCfop(Integer.parseInt(prod.getCFOP()));
        item.setNumeroItem(Integer.parseInt(det.getNItem()));
        item.setCodigoProduto(prod.getCProd());
        item.setCeanProduto(prod.getCEAN());
        item.setTaxedProductEan(prod.getCEAN());
        item.setTotalItem(true);
        item.setCodCest(prod.getCEST());
        item.setCodigoNcm(prod.getNCM());
        item.setDescricaoProduto(prod.getXProd());
        item.setQuantidade(Double.parseDouble(prod.getQCom()));
        item.setUnidadeProduto(prod.getUCom());
        item.setValorTotal(Double.parseDouble(prod.getVProd()));
        item.setValorUnitario(Double.parseDouble(prod.getVUnCom()));

        // The discount may be absent from the XML, so it goes through retornoUtil instead of being
        // parsed directly; the origin comes from whichever ICMS group is present.
        retornoUtil.setZeroIfNull(prod.getVDesc(), item::setValorDesconto);
        retornoUtil.setAttributeIfNotBlank(buscarOrigemProduto(det), item::setOrigemProduto);

        setImpostos(det, item, uf);

        itensDto.add(item);
    }

    /**
     * Order matters here: adicionarVBaseAoIcms reads impostosDto.getIcms(), so it must run after
     * setIcms has stored the ICMS DTO.
     */
    private void setImpostos(Det det, JsonSovosItensDTO itemDto, UF uf) {
        final JsonSovosProdImpostosDTO impostosDto = new JsonSovosProdImpostosDTO();

        setCofins(det, impostosDto);
        setPis(det, impostosDto);
        setIcms(det, impostosDto);
        adicionarVBaseAoIcms(det, impostosDto);

        impostosDto.setvTotTrib(obterValorTotalImpostos(det, uf));

        itemDto.setImpostos(impostosDto);
    }

    /**
     * vBase is vItem minus vDesc, with a blank discount counted as 0. BigDecimal.valueOf(double)
     * takes the double's own string form, so vItem "10.00" and vDesc "1.50" give 10.0 − 1.5 =
     * "8.5", and no discount gives "10.0" rather than "10.00".
     */
    private void adicionarVBaseAoIcms(Det det, JsonSovosProdImpostosDTO impostosDto) {
        final BigDecimal vItem           = BigDecimal.valueOf(Double.parseDouble(det.getProd().getVItem()));
        final String vDescDocumento      = det.getProd().getVDesc();
        final BigDecimal vDesc           = BigDecimal.valueOf(StringUtils.isNotBlank(vDescDocumento) ? Double.parseDouble(det.getProd().getVDesc()) : 0);

        impostosDto.getIcms().setvBase(vItem.subtract(vDesc).toString());
    }

    /**
     * The estimate is (state rate + federal rate) × vProd, rounded to two decimals by
     * Numero.decimais. The rates are used directly as multipliers: vProd 100.00 with getEstadual
     * 0.18 and getFederal 0.1345 gives 18 + 13.45 = "31.45". It uses vProd, not the discounted
     * vItem.
     */
    private String obterValorTotalImpostos(Det det, UF uf) {
        final IbptProvider ibptProvider = IbptProvider.getInstance();
        final Ibpt ibpt = ibptProvider.getIbpt(det.getProd().getNCM(), uf);

        final double vProd = Double.parseDouble(det.getProd().getVProd());

        double vImpostos = ibpt.getEstadual() * vProd;
        vImpostos += ibpt.getFederal() * vProd;

        return Numero.decimais(vImpostos, 2);
    }

    /**
     * Each populator returns at once when its group is absent. If several groups were present,
     * later calls overwrite the earlier ones, so the order NT, Aliq, Qtde, Outr decides which
     * group wins.
     */
    private void setPis(Det det, JsonSovosProdImpostosDTO impostosDTO) {
        final Det.Imposto.PIS pis = det.getImposto().getPIS();
        final JsonSovosPisDTO pisDto = new JsonSovosPisDTO();

        populaPisNT(pis, pisDto);
        populaPisAliq(pis, pisDto);
        populaPisQtde(pis, pisDto);
        populaPisOutr(pis, pisDto);
        impostosDTO.setPis(pisDto);
    }

    /**
     * For PIS "Outr" only the CST and tax value come from the XML; base, quantity and both rates
     * are forced to "0".
     */
    private void populaPisOutr(Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final Det.Imposto.PIS.PISOutr pisOutr = pis.getPISOutr();
        if(pisOutr == null) {
            return;
        }
        pisDto.setCst(pisOutr.getCST());

        retornoUtil.setValueOrZero(ZERO, pisDto::setvBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxa);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxaReais);
        retornoUtil.setValueOrZero(pisOutr.getVPIS(), pisDto::setValor);
    }

    /**
     * Percentage-based PIS: the base is vBC and the rate is pPIS, while the quantity base and
     * per-unit amount are zero.
     */
    private void populaPisAliq(Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final Det.Imposto.PIS.PISAliq pisAliq = pis.getPISAliq();
        if(pisAliq == null) {
            return;
        }
        pisDto.setCst(pisAliq.getCST());
        retornoUtil.setValueOrZero(pisAliq.getVBC(), pisDto::setvBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(pisAliq.getPPIS(), pisDto::setTaxa);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxaReais);
        retornoUtil.setValueOrZero(pisAliq.getVPIS(), pisDto::setValor);
    }

    /**
     * Non-taxed PIS carries only its CST; every amount is written as "0".
     */
    private void populaPisNT(Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final Det.Imposto.PIS.PISNT pisnt = pis.getPISNT();
        if(pisnt == null) {
            return;
        }
        pisDto.setCst(pisnt.getCST());

        retornoUtil.setValueOrZero(ZERO, pisDto::setvBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxa);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxaReais);
        retornoUtil.setValueOrZero(ZERO, pisDto::setValor);
    }

    /**
     * Quantity-based PIS: the quantity base is qBCProd and the per-unit amount vAliqProd goes into
     * taxaReais, while the money base and percentage rate are zero.
     */
    private void populaPisQtde(Det.Imposto.PIS pis, JsonSovosPisDTO pisDto) {
        final Det.Imposto.PIS.PISQtde pisQtde = pis.getPISQtde();
        if(pisQtde == null) {
            return;
        }

        pisDto.setCst(pisQtde.getCST());
        retornoUtil.setValueOrZero(ZERO, pisDto::setvBase);
        retornoUtil.setValueOrZero(pisQtde.getQBCProd(), pisDto::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, pisDto::setTaxa);
        retornoUtil.setValueOrZero(pisQtde.getVAliqProd(), pisDto::setTaxaReais);
        retornoUtil.setValueOrZero(pisQtde.getVPIS(), pisDto::setValor);
    }

    /**
     * COFINS follows the same pattern as PIS but in the order Aliq, Qtde, NT, Outr, so when groups
     * overlap the "Outr" group wins.
     */
    private void setCofins(Det det, JsonSovosProdImpostosDTO impostosDTO) {
        final Det.Imposto.COFINS cofins = det.getImposto().getCOFINS();
        final JsonSovosCofinsDTO cofinsDTO = new JsonSovosCofinsDTO();

        populaCofinsAliq(cofins, cofinsDTO);
        populaCofinsQtde(cofins, cofinsDTO);
        populaCofinsNT(cofins, cofinsDTO);
        populaCofinsOutr(cofins, cofinsDTO);
        impostosDTO.setCofins(cofinsDTO);
    }

    /**
     * Percentage-based COFINS maps vBC to the base and pCOFINS to the rate.
     */
    private void populaCofinsAliq(Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final Det.Imposto.COFINS.COFINSAliq cofinsAliq = cofins.getCOFINSAliq();
        if(cofinsAliq == null) {
            return;
        }
        cofinsDTO.setCst(cofinsAliq.getCST());
        retornoUtil.setValueOrZero(cofinsAliq.getVBC(), cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(cofinsAliq.getPCOFINS(), cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(cofinsAliq.getVCOFINS(), cofinsDTO::setValor);
    }

    /**
     * Quantity-based COFINS maps qBCProd to the quantity base and vAliqProd to the per-unit
     * amount.
     */
    private void populaCofinsQtde(Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final Det.Imposto.COFINS.COFINSQtde cofinsQtde = cofins.getCOFINSQtde();
        if(cofinsQtde == null) {
            return;
        }
        cofinsDTO.setCst(cofinsQtde.getCST());
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(cofinsQtde.getQBCProd(), cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(cofinsQtde.getVAliqProd(), cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(cofinsQtde.getVCOFINS(), cofinsDTO::setValor);
    }

    /**
     * Non-taxed COFINS carries only its CST, with all amounts "0".
     */
    private void populaCofinsNT(Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final Det.Imposto.COFINS.COFINSNT cofinsnt = cofins.getCOFINSNT();
        if(cofinsnt == null) {
            return;
        }
        cofinsDTO.setCst(cofinsnt.getCST());
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setValor);
    }

    /**
     * For COFINS "Outr" only the CST and vCOFINS are read; all other fields are zero.
     */
    private void populaCofinsOutr(Det.Imposto.COFINS cofins, JsonSovosCofinsDTO cofinsDTO) {
        final Det.Imposto.COFINS.COFINSOutr cofinsOutr = cofins.getCOFINSOutr();
        if(cofinsOutr == null) {
            return;
        }
        cofinsDTO.setCst(cofinsOutr.getCST());
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setvBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setQuantidadeBase);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxa);
        retornoUtil.setValueOrZero(ZERO, cofinsDTO::setTaxaReais);
        retornoUtil.setValueOrZero(cofinsOutr.getVCOFINS(), cofinsDTO::setValor);
    }

    /**
     * Logs once per item at info level. Only the ICMS00 and ICMS40 groups are read; under any
     * other group the CST, rate and value fields are never set.
     */
    private void setIcms(Det det, JsonSovosProdImpostosDTO impostosDto) {
        LOG.info("adicionando informacoes de ICMS");
        final Det.Imposto.ICMS icms = det.getImposto().getICMS();
        final JsonSovosIcmsDTO icmsDto = new JsonSovosIcmsDTO();

        // valorIsencao is preset so it holds "0" even when neither recognised ICMS group is
        // present.
        icmsDto.setValorIsencao(ZERO);

        popularIcms00(icms, icmsDto);
        popularIcms40(icms, icmsDto);

        impostosDto.setIcms(icmsDto);
    }

    /**
     * Taxed ICMS: the CST is set only when not blank, the rate and value come from pICMS and
     * vICMS, and every FCP and base-reduction field is zero.
     */
    private void popularIcms00(Det.Imposto.ICMS icms, JsonSovosIcmsDTO icmsDto) {
        final Det.Imposto.ICMS.ICMS00 icms00 = icms.getICMS00();
        if(icms00 != null) {
            retornoUtil.setAttributeIfNotBlank(icms00.getCST(), icmsDto::setCst);
            retornoUtil.setValueOrZero(icms00.getPICMS(), icmsDto::setTaxa);
            retornoUtil.setValueOrZero(icms00.getVICMS(), icmsDto::setValorIcms);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setBaseFcp);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualFcp);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setValorFcp);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setModalidadeBase);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualReducaoBase);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIsencao);
        }
    }

    /**
     * Exempt ICMS: the CST is copied and every amount, including the ICMS value, is zero.
     */
    private void popularIcms40(Det.Imposto.ICMS icms, JsonSovosIcmsDTO icmsDto) {
        final Det.Imposto.ICMS.ICMS40 icms40 = icms.getICMS40();
        if(icms40 != null) {
            retornoUtil.setAttributeIfNotBlank(icms40.getCST(), icmsDto::setCst);

            retornoUtil.setValueOrZero(ZERO, icmsDto::setTaxa);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setBaseFcp);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualFcp);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setValorFcp);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setModalidadeBase);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setPercentualReducaoBase);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIsencao);
            retornoUtil.setValueOrZero(ZERO, icmsDto::setValorIcms);
        }
    }

    /**
     * The origin is read from ICMS00, then from ICMS40, and otherwise an empty string is returned;
     * this follows the same two groups that setIcms handles.
     */
    private String buscarOrigemProduto(Det det) {
        final Det.Imposto.ICMS icms = det.getImposto().getICMS();
        final Det.Imposto.ICMS.ICMS00 icms00 = icms.getICMS00();
        if(icms00 == null) {
            final Det.Imposto.ICMS.ICMS40 icms40 = icms.getICMS40();
            if(icms40 == null) {
                return StringUtils.EMPTY;
            }
            return icms40.getOrig();
        }
        return icms00.getOrig();
    }

    /**
     * Builds one payment DTO per MP entry, in order, and only then attaches the change, because
     * adicionarTroco searches the finished list.
     */
    private List<JsonSovosPagamentoDTO> obterPagamentos(InfCFe infCFe) {
        final List<JsonSovosPagamentoDTO> jsonPagamentoList = new ArrayList<>();
        final InfCFe.Pgto pgto = infCFe.getPgto();

        final InfCFe.Pgto.MP[] pagamentos = pgto.getMPArray();
        for(InfCFe.Pgto.MP pagamento: pagamentos) {
            setPagamento(pagamento, jsonPagamentoList);
        }

        adicionarTroco(pgto, jsonPagamentoList);

        return jsonPagamentoList;
    }

    /**
     * Payment code and amount are copied as strings, so a code such as "01" keeps its leading zero
     * until adicionarTroco parses it.
     */
    private void setPagamento(InfCFe.Pgto.MP pagamento, List<JsonSovosPagamentoDTO> jsonPagamentoList) {
        final JsonSovosPagamentoDTO jsonPagamento = new JsonSovosPagamentoDTO();

        jsonPagamento.setTPag(pagamento.getCMP());
        jsonPagamento.setvPag(pagamento.getVMP());

        jsonPagamentoList.add(jsonPagamento);
    }

    /**
     * The change goes only on the first payment whose code maps to DINHEIRO; the loop returns
     * after that one. With no cash payment the change appears on no entry. Each code is parsed as
     * int, so a non-numeric tPag throws NumberFormatException.
     */
    private void adicionarTroco(InfCFe.Pgto pag, List<JsonSovosPagamentoDTO> pagamentos) {
        if(pag.getVTroco() == null) {
            return;
        }
        for(JsonSovosPagamentoDTO pagamento: pagamentos) {
            final TIPO_PAGAMENTO tipoPagamento = TIPO_PAGAMENTO.fromCodigo(Integer.parseInt(pagamento.getTPag()));
            if(tipoPagamento == TIPO_PAGAMENTO.DINHEIRO) {
                pagamento.setValorTroco(pag.getVTroco());
                return;
            }
        }
    }


    /**
     * The federal and state totals are taken from the complementary info text by retornoUtil. When
     * infAdic is missing or blank both stay empty, and those two values go through
     * setAttributeIfNotBlank rather than straight to the setters.
     */
    private JsonSovosRetTotaisDTO obterTotais(InfCFe infCFe) {
        final JsonSovosRetTotaisDTO totais         = new JsonSovosRetTotaisDTO();
        String impostosFederais = StringUtils.EMPTY;
        String impostosEstaduais = StringUtils.EMPTY;

        final InfCFe.InfAdic infAdic = infCFe.getInfAdic();

        if(infAdic != null && StringUtils.isNotBlank(infAdic.getInfCpl())) {
            final String infCpl = infAdic.getInfCpl();
            impostosEstaduais = retornoUtil.getImpostosEstaduais(infCpl);
            impostosFederais = retornoUtil.getImpostosFederais(infCpl);
        }

        retornoUtil.setAttributeIfNotBlank(impostosFederais, totais::setTotalFederal);
        retornoUtil.setAttributeIfNotBlank(impostosEstaduais, totais::setTotalEstadual);

        return totais;
    }

    /**
     * Returns null when the coupon has no recipient. The document is the CNPJ when one is set,
     * otherwise the CPF.
     */
    private JsonSovosDestinatarioDTO obterDestinatario(InfCFe infCFe) {
        final JsonSovosDestinatarioDTO jsonSovosDestinatarioDTO = new JsonSovosDestinatarioDTO();
        final InfCFe.Dest dest = infCFe.getDest();

        if(dest == null) {
            return null;
        }

        jsonSovosDestinatarioDTO.setDocumento(dest.isSetCNPJ() ? dest.getCNPJ() : dest.getCPF());
        jsonSovosDestinatarioDTO.setNome(dest.getXNome());

        return jsonSovosDestinatarioDTO;
    }


    /**
     * Unbinds the print envelope, which supplies the protocol, its date and the access key. A
     * BindingException is logged without its cause but kept inside the RuntimeException that is
     * thrown.
     */
    private EEnvelopeImpressao obterEnvelopeImpressao(EEnvelopeRetornoSAT retornoSat) {
        try {
            return EnvelopeImpressaoXmlBind.unbind(retornoSat.getImpressao());
        } catch (BindingException e) {
            LOG.error("Ocorreu um erro ao obter o envelope de impressao do retorno.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses conteudoSAT into a CFeDocument. An XmlException is logged and rethrown wrapped, with
     * the original kept as its cause.
     */
    private CFeDocument obterCfeDocument(EEnvelopeRetornoSAT retornoSat) {
        try {
            return CFeDocumentXmlBind.getInstance().asDocument(retornoSat.getConteudoSAT());
        } catch (XmlException e) {
            LOG.error("Ocorreu um erro ao fazer parse da mensagem de retorno.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the CF-e and returns its InfCFe, the element that every item, payment, total and
     * recipient mapping reads from.
     */
    private InfCFe obterInfCfe(EEnvelopeRetornoSAT retornoSat) {
        final CFeDocument cfeDocument = obterCfeDocument(retornoSat);
        CFe cfe = cfeDocument.getCFe();
        return cfe.getInfCFe();
    }
}
