/*
 * Saves the processed content of a single processable message as an XML file. It takes the access
 * key and the emitter from a props map instead of a batch envelope. The file name, the folder
 * layout and the enabling flag are all inherited from SalvamentoProc; only the source of the data
 * differs.
 */
package br.com.zenmeren.me.retorno.acoes;

import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcessoFactory;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salvamento de proc para engines.
 */
public class SalvamentoProcEngines extends SalvamentoProc {

    private static final Logger LOG = LoggerFactory.getLogger(SalvamentoProcEngines.class);

    private final EMensagemProcessavel eMensagemProcessavel;

    private final Map<String, ? extends Object> props;

    public SalvamentoProcEngines(final EMensagemProcessavel eMensagemProcessavel, final Map<String, ? extends Object> props) {
        // The parent gets a null envelope, so its salvar would do nothing; this class overrides
        // salvar instead.
        super(null);
        this.eMensagemProcessavel = eMensagemProcessavel;
        this.props = props;
    }

    @Override
    public void salvar() {
        if(this.eMensagemProcessavel == null) {
            return;
        }

        if (isParametroHabilitado()) {
            // Both "chave_acesso" and "emitente" must hold String values, or the cast fails. The
            // emitter becomes the CNPJ folder when separation by CNPJ is on.
            IChaveAcesso iChaveAcesso = IChaveAcessoFactory.createChaveAcessoValida((String) props.get("chave_acesso"));
            File caminhoArquivo = getCaminhoArquivo(getNomeArquivo(iChaveAcesso),
                (String) props.get("emitente"));

            if(caminhoArquivo == null) {
                LOG.error("Salvamento de PROC em pasta habilitado porem a pasta nao foi definida");
                return;
            }

            try {
                LOG.debug("Salvando proc - {}", caminhoArquivo.getAbsolutePath());
                // The message content is written exactly as received.
                Arquivo.salvarArquivo(caminhoArquivo, eMensagemProcessavel.getConteudo());
            } catch (IOException e) {
                LOG.error("Falha ao salvar proc : ", e);
            }
        }
    }
}
