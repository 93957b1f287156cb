/*
 * Renders an NF-e lot receipt-query return as INI key=value text joined by CRLF. The static
 * renderer is shared with GeradorRespostaCruaIni. Naming reuses that class's helper, and
 * recognition accepts only lot envelopes that the INI lot converter also accepts.
 */
package br.com.zenmeren.me.retorno.ini;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ini.ConversorLoteNfeIniXml;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.nfe.TProtNFe;
import br.com.zenmeren.nfe.TRetConsReciNFe;

public class GeradorRespostaLoteNfeIni
    extends GeradorRespostaLoteOobj 
{
    @Override
    protected String gerarConteudo(RetConsReciNFeDocument retDoc)
    {
        return s_gerarConteudo(retDoc);
    }

    protected static String s_gerarConteudo(RetConsReciNFeDocument retDoc)
    {
        StringBuilder sb = new StringBuilder();
        TRetConsReciNFe ret = retDoc.getRetConsReciNFe();
        // With at least one protocol, only the first one's status, key and protocol are reported,
        // so a lot of three notes yields a single ChaveNFe line. Otherwise the lot-level cStat and
        // xMotivo are used, and no key is written.
        if (ret.getProtNFeArray().length > 0)
        {
            TProtNFe.InfProt inf = ret.getProtNFeArray(0).getInfProt();
            sb.append("Resultado="); sb.append(inf.getCStat());
            sb.append("\r\nMensagem="); sb.append(inf.getXMotivo());
            // Recibo appears only when nRec is set, in both branches, while NumeroLote is always
            // written.
            if (ret.isSetNRec()) {sb.append("\r\nRecibo="); sb.append(ret.getNRec());}
            sb.append("\r\nChaveNFe=");sb.append(inf.getChNFe());
            sb.append("\r\nNumeroLote=");sb.append(ret.getIdLote());
            if (inf.isSetNProt())
            {
                sb.append("\r\nnProtocolo="); sb.append(inf.getNProt());
            }
        }
        else
        {
            sb.append("Resultado="); sb.append(ret.getCStat());
            sb.append("\r\nMensagem="); sb.append(ret.getXMotivo());
            if (ret.isSetNRec()) {sb.append("\r\nRecibo="); sb.append(ret.getNRec());}
            sb.append("\r\nNumeroLote=");sb.append(ret.getIdLote());
        }
        return sb.toString();
    }

    @Override
    protected String getNomeArqRetorno(EEnvelopeLote env)
    {
        return GeradorRespostaCruaIni.getNomeArqRetorno(env);
    }

    public boolean reconhece(EMensagemCrua msg)
    {
        // The instanceof check runs first, so plain raw messages are rejected before the converter
        // is asked.
        if (msg instanceof EEnvelopeLote)
        {
            if (ConversorLoteNfeIniXml.getInstance(null).reconhece(msg))
                return true;
        }
        return false;
    }    
}
