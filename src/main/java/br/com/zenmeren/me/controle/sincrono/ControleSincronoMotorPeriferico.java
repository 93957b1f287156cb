/*
 * Builds a raw message from a file name and its content for the unit given at construction, and
 * hands it to the peripheral controller for internalization. As a conversion listener, it records
 * the access key of the first document in each converted batch envelope, keyed by the message
 * name. Writes to that name-to-key map lock on this instance's controller.
 */
package br.com.zenmeren.me.controle.sincrono;

import br.com.zenmeren.me.controle.ControleMotorPeriferico;
import br.com.zenmeren.me.controle.ControleMotorPerifericoUtil;
import br.com.zenmeren.me.controle.ControlePerifericoListener;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class ControleSincronoMotorPeriferico
    implements ControlePerifericoListener
{
    /**
     * Static, so every instance shares it: maps a message name to the access key of the first
     * document in its batch.
     */
    private static final Map<String, String> mapNomeChave =
        new HashMap<String, String> ();

    private static final Map<String, Pair<String, String>> mapNomeRetorno =
        new HashMap<String, Pair<String, String>> ();

    private static final Map<String, Pair<String, String>> mapChaveRetorno =
        new HashMap<String, Pair<String, String>> ();

    private UCpfCnpj unidade;


    private ControleMotorPeriferico controle;

    /**
     * Package-private, so only classes in this package can create instances. The unit passed here
     * is attached to every raw message this instance builds.
     */
    ControleSincronoMotorPeriferico (
        ControleMotorPeriferico controleContainer,
        UCpfCnpj unidade)
    {
        super ();
        this.controle = controleContainer;
        this.unidade = unidade;
    }

    public Pair<String, String> processarSincrono (
        String nomeArquivo,
        String conteudoArquivo)
    {
        EMensagemCrua emsg = ControleMotorPerifericoUtil.makeMensagemCrua (
            nomeArquivo,
            conteudoArquivo,
            unidade);
        if (controle.internalizarMensagemCrua (emsg))
        {
        }
        return null;
    }

    @Override
    public void conversaoConcluidaListener (
        EMensagemProcessavel emsg)
    {
        // Only batch envelopes carry a lot to read the first document's key from. Any other
        // processable message leaves the map unchanged.
        if (emsg instanceof EEnvelopeLote)
        {
            EEnvelopeLote eenv = (EEnvelopeLote) emsg;

            synchronized (controle)
            {
                // A second conversion with the same message name replaces the key stored earlier
                // for that name.
                mapNomeChave.put (
                    emsg.getMetaMensagem ().getNome (),
                    eenv.getLote ().getPrimeiraME ().getChaveAcessoString ());
            }
        }
    }

    public void retornoRecebido ()
    {
    }
}
