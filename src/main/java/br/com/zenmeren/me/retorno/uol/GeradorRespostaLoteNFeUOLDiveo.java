/*
 * Builds the UOL-Diveo text response for a processed NFe lot envelope as a single
 * semicolon-separated line. Recognition accepts only lot envelopes that the UOL-Diveo receive
 * converter also accepts, so gerarResposta can cast its argument. The line's fields come from the
 * lot, its first electronic message and the first entry of its lot-message list. The line is
 * wrapped in one outgoing raw message named by RetornoUtil and returned in a list.
 */
package br.com.zenmeren.me.retorno.uol;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.uol.ConversorEnvioNFeUOLDiveo;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.txt.GeradorRespostaLoteTxt;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Esta classe converte um envelope de referência {@link EEnvelopeLote} no seu respectivo retorno do tipo uol-diveo, 
 * materializando a mensagem de retorno em um objeto do tipo {@link EMensagemCrua}.
 *
 */
public class GeradorRespostaLoteNFeUOLDiveo extends GeradorRespostaLoteTxt {

    /**
     * Single-letter flags written into the response: N/S for printed, R/A for authorized.
     */
    private static final String NAO = "N";
    private static final String SIM = "S";
    private static final String REPROVADO = "R";
    private static final String APROVADO = "A";

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // The converter singleton is fetched with a null argument only to reuse its recognition
        // rule; both checks must pass.
        if (env instanceof EEnvelopeLote && ConversorEnvioNFeUOLDiveo.getInstance(null).reconhece(env))
            return true;
        return false;
    }

    @Override
    protected String getNomeArqRetorno(EEnvelopeLote env) {
        return RetornoUtil.getNomeArquivoRetorno(env);
    }
    
    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        
        EEnvelopeLote envLote = (EEnvelopeLote) env;
        
        ELotePojo lote = envLote.getLote();
        EMensagemEletronicaPojo eme = lote.getPrimeiraME();
        List<? extends ELoteMensagemEletronicaPojo> listLoteMensagemEletronica = lote.getListLoteMensagemEletronica();
        // Only the first lot-message entry is read, here and for the return code and protocol, so
        // the lot must hold at least one entry or get(0) throws.
        ELoteMensagemEletronicaPojo.STATUS_ME status = listLoteMensagemEletronica.get(0).getStatus();
        
        Integer numrDocumentoFiscal = eme.getNumrDocumentoFiscal();
        Integer serie = eme.getSerie();
        String ufReceptoraSigla = eme.getUfReceptoraSigla(); 
        Date dataDeProcessamento = lote.getDataHoraProcessamento();
        Integer codigoRetornoProcLote = listLoteMensagemEletronica.get(0).getCodigoRetornoProcessamentoSefaz();
        // Any status that is not authorized becomes "R", so a pending status is reported the same
        // as a rejected one.
        String statusString = status.isStatusAutorizada() ? APROVADO : REPROVADO;
        String statusImpressaoString = status.isStatusImpressa() ? SIM : NAO;
        String chaveAcessoString = eme.getChaveAcessoString();
        Long numrRecibo = lote.getNumrRecibo();
        Long nProtAutorizacao = listLoteMensagemEletronica.get(0).getNProtAutorizacao(); 
        Date dataHoraRecibo = lote.getDataHoraRecibo();
        
        // Sized from the entry count, but the method adds exactly one message whatever the lot
        // holds.
        List<EMensagemCrua> mensagemCruaList = new ArrayList<EMensagemCrua>( lote.getListLoteMensagemEletronica().size() );
        StringBuilder retorno = new StringBuilder();
        
        // A null Integer here is written by StringBuilder as the text "null", while receipt and
        // protocol become empty fields; e.g. document 123, series 1, no receipt gives
        // "123;1;...;;...".
        retorno.append( numrDocumentoFiscal ).append(";")
        .append( serie ).append(";")
        .append( ufReceptoraSigla ).append(";")
        .append( Data.formatar( dataDeProcessamento, "yyyy-MM-dd" ) ).append(";")
        .append( codigoRetornoProcLote ).append(";")
        .append( statusString ).append(";")
        .append( statusImpressaoString ).append(";")
        .append( chaveAcessoString ).append(";")
        .append( (numrRecibo != null ) ? numrRecibo : "" ).append(";")
        .append( (nProtAutorizacao != null ) ? nProtAutorizacao : "" ).append(";")
        .append( ";" ) // Motivo Rejeicao
        .append( "" ).append(";")
        .append( Data.formatar( dataHoraRecibo, "yyyy-MM-dd" ) ).append(";")
        .append( Data.formatar( dataHoraRecibo, "HH:mm:ss" ) ).append(";")        //Hora
        ;
        
        EMensagemCrua msg = new EMensagemCrua();
        EMetaMensagem meta = new EMetaMensagem();
        // Uses the same name getNomeArqRetorno gives for this envelope.
        meta.setNome( RetornoUtil.getNomeArquivoRetorno(env) );
        msg.setConteudo( retorno.toString() );
        // Marks the message as outgoing (SAIDA).
        msg.setDirecao( EMensagemCrua.DIRECAO.SAIDA );
        msg.setMetaMensagem(meta);
        
        mensagemCruaList.add( msg );
        
        return mensagemCruaList;
    }
}
