package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;

/**
 * Métodos utilitários para migração de implementações antigas do modelo de documento.
 * 
 * <b>USE COM MUITO CUIDADO!</b> 
 * 
 */
public final class ModeloEntidadeAntigaUtils {

    /**
     * Private constructor, because this class only holds static helpers and is never instantiated.
     */
    private ModeloEntidadeAntigaUtils() {
    }
    
    /**
     * Retorna a implementação da classe de transporte do Evento a ser usada pelo modelo selecionado.
     * @param modelo Informe o modelo que será usado
     * @return Retorna a Classe de transporte do evento apropriada para o modelo informado.
     */
    public static Class<? extends EEventoDFe> getClasseEventoFromModelo(MODELO_ME modelo) {
        // Checked explicitly because a switch on a null enum would throw NullPointerException
        // instead of this clearer message.
        if (modelo == null) {
            throw new IllegalArgumentException("Modelo não informado.");
        }
        switch (modelo) {
            // NFe, NFCe and MDFe all share the NFe event transport class, so only CTe has its own
            // class.
            case NFE: // fall through
            case NFCE: // fall through
            case MDFE:
                return EEventoNFe.class;
            case CTE:
                return EEventoCTe.class;
            // Any model added to MODELO_ME later lands here and fails fast until it is mapped.
            default:
                throw new IllegalArgumentException("Não existe implementação de evento para modelo: "+modelo);
            
        }
    }
}
