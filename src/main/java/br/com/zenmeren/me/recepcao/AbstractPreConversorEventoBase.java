package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.negocio.NEventoDFe;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe abstrata base para os pre conversores basicos para o evento de cancelamento que funcionam para
 * todos modelos (SVC,normal,contingencia off)
 */
abstract public class AbstractPreConversorEventoBase extends AbstractPreConversorBase
{
    /**
     * A mutable static map shared by every event pre-converter.
     */
    public static final Map<String, String> namespaceMap = new HashMap<String, String>();

    /**
     * An overload with an extra parameter, not an override of isCompativel(VERSAO_ME);
     * versaoDestino is ignored. It throws when getVersaoME returns null.
     */
    public boolean isCompativel(VERSAO_ME versao, Object versaoDestino)
    {
        return getVersaoME().equals(versao);
    }

    @Override
    public OPERACAO getOperacao()
    {
        return OPERACAO.EVENTO;
    }

    /**
     * Vendo a tabela de eventos do documento principal, e a tabela de eventos geral, deve-se respeitar tanto
     * o nSeq q sera setado no evento
     * 
     * @param chaveAcesso da nota mantida pela ME
     * @param tipoEvento do evento ja convertido do oobj para a versao correta
     * @param tipoAmbiente ambiente do evento
     * @param isPeriferico se a nota eh periferica de uma base
     * @param nSeqEvento nSeq informado no evento
     * 
     * @return nSeq valido para ser configurado
     */
    protected String obterNumeroSequencial(ChaveAcesso chaveAcesso, TIPO_EVENTO_DFE tipoEvento,
        TIPO_AMBIENTE tipoAmbiente, boolean isPeriferico, String nSeqEvento)
    {
        // The sequence number comes from the stored events of the document, taking the informed
        // nSeq and whether the note is peripheral into account.
        return NEventoDFe.getInstance().ultimoNSeqParaSerConfigurado(chaveAcesso, tipoEvento, tipoAmbiente,
            isPeriferico, nSeqEvento);
    }
}
