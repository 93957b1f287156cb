package br.com.zenmeren.me.impressao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.StatusImpressao;
import br.com.zenmeren.me.negocio.NCFeSAT;
import br.com.zenmeren.model.entidades.cfe.CFe;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * <p>
 * 
 * Atualiza o status de um CF-e, repetindo a tentativa em caso de falha.<br>
 * 
 */
public class ServicoImpressaoUpdaterCFe implements Runnable {
    private static final Logger LOG = Logger.getLogger(ServicoImpressaoUpdaterCFe.class);

    /*  CONSTANTES ---------------------------------------------------------------------------*/

    /**
     * Número máxio de tentativas de verificar a mensagem eletrônica.
     */
    private static final int NUM_MAX_TENTATIVAS = 5;

    /**
     * Intervalo em milissegundos para cada nova tentativa em caso de falha.
     */
    private static final int SLEEP_MILISSEGUNDOS_DEFAULT = 1000;

    // Instancia via Factory a classe de negocio
    private final NCFeSAT negocio;

    //Objeto CFe que sera usado via injeção por construtor da classe no pool de threads
    private final CFe cfe;

    //Status de impressão informado na criação
    private final StatusImpressao statusImpressao;

    //Determina o sucesso da execução do update do status
    private boolean sucesso = false;

    //Representa o tempo de espera padrão em milissegundos antes das tentativas de atualizar o status
    private int sleepMilissegundos = SLEEP_MILISSEGUNDOS_DEFAULT;

    /**
     * Método requerido para passar objeto CFe para a Threadpool.
     * @param key
     * @param value
     */
    public ServicoImpressaoUpdaterCFe(CFe key, StatusImpressao value) {
        this(key, value, SLEEP_MILISSEGUNDOS_DEFAULT);
    }

    /**
     * Metodo requerdio para passar o objeto CFe e tempo de espera em milissegundos para a ThreadPool
     * Caso o valor de Sleep seja maior que zero.
     * @param key
     * @param statusImpressao
     * @param sleepMilissegundos
     */
    public ServicoImpressaoUpdaterCFe(CFe key, StatusImpressao statusImpressao, int sleepMilissegundos) {
        this.cfe = key;
        this.statusImpressao = statusImpressao;
        this.negocio = FactoryUtil.getFactory().get(NCFeSAT.class);
        // Zero or negative values keep the 1000 ms default.
        if(sleepMilissegundos > 0) {
            this.sleepMilissegundos = sleepMilissegundos;
        }
    }

    /**
     * Metodo responsável pela execução do update de status do CF-e.
     *
     * O método tem a funcionalidade basica de atualizar o status. Caso o status nao seja atualizado,
     * o mesmo sera repetido até que seja atualizado com sucesso, ou até que seja atingido o número maximo
     * de tentativas.
     */
    @Override
    public void run() {
        // Resetting the flag lets the same instance be run again.
        sucesso = false;
        int numTentativas = 0;

        do{
            try {
                // The in-memory CF-e is set to AUTORIZADA on every attempt, whatever
                // statusImpressao was given. That field is never read here.
                cfe.setStatusDFeType(STATUS_DFE.AUTORIZADA);

                LOG.debug(String.format("Iniciando atualizacao de status de documento CFE %s para %s ",
                        cfe.getChaveAcesso(), STATUS_DFE.AUTORIZADA.getDescricaoDetalhada()));

                // A false result means the document was not found. It is retried after
                // sleepMilissegundos.
                sucesso = negocio.atualizarStatus(cfe.getChaveAcessoType(), STATUS_DFE.AUTORIZADA);
                if(sucesso) {
                    return;
                }
                LOG.warn(String.format("Documento CFE %s nao encontrado para alteracao de status", cfe.getChaveAcesso()));

                TimeUnit.MILLISECONDS.sleep(sleepMilissegundos);

            } catch (InterruptedException e) {
                // The flag is restored here, and Thread.interrupted() in the loop condition reads
                // it and clears it again, ending the loop.
                Thread.currentThread().interrupt();
            } finally{
                // The count grows on every pass, including interrupted ones. The check runs only
                // after an attempt, so up to NUM_MAX_TENTATIVAS + 1 (6) attempts are made.
                numTentativas++;
            }

            if (numTentativas > NUM_MAX_TENTATIVAS) {
                LOG.warn(String.format("Atingido numero maximo de tentativas de atualizar %s sem sucesso. Verifique se o documento existe realmente", cfe.getChaveAcesso()));
                return;
            }
        }while(!Thread.interrupted());
    }

    /**
     * Determina se a execução do update do status foi concluída com sucesso.
     * <br>
     * @return true para sucesso na execução do update, false para falha.
     */
    public boolean isSucesso() {
        return sucesso;
    }

}
