/*
 * Saves the processed XML of a DFe event. It reuses the folder layout of SalvamentoProc but has
 * its own enabling flag, which defaults to off, and its own file name. The event supplies the name
 * parts (type, registration time and access key), and the author's CNPJ supplies the folder.
 */
package br.com.zenmeren.me.retorno.acoes;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Salvamento do PROC de Eventos DFe.
 */
public class SalvamentoProcEvento extends SalvamentoProc {

    private static final Logger LOG = LoggerFactory.getLogger(SalvamentoProcEvento.class);

    private final EEnvelopeEventoDFe envelopeEventoDFe;

    public SalvamentoProcEvento(final EEnvelopeEventoDFe envelopeEventoDFe) {
        super(null);
        this.envelopeEventoDFe = envelopeEventoDFe;
    }

    @Override
    public void salvar() {
        if(this.envelopeEventoDFe == null) {
            return;
        }

        if (isParametroHabilitado()) {
            EEventoDFe evento = envelopeEventoDFe.getEvento();
            File caminhoArquivo = getCaminhoArquivo(
                getNomeArquivoProcEvento(evento.getTipoEventoLong(), evento.getDhRegEvento(), evento.getChaveAcessoString()),
                    evento.getCnpjAutorString());

            if(caminhoArquivo == null) {
                LOG.error("Salvamento de PROC Evento em pasta habilitado porem a pasta nao foi definida");
                return;
            }

            try {
                String procEvento = evento.getXmlEvento();
                Arquivo.salvarArquivo(caminhoArquivo, procEvento);

                // The whole event XML is logged at debug level after the write.
                LOG.debug("Arquivo proc salvo em {} com o seguinte conteudo:\n{}", caminhoArquivo.getAbsolutePath(), procEvento);
            } catch (Exception e) {
                // Any exception is caught here, so a failed write never propagates out of salvar.
                LOG.error("Falha ao gravar proc do envelopeEventoDFe '{}' na pasta '{}': {}",
                    evento.getTipoEvento().getDescricao(), caminhoArquivo.getAbsolutePath(), e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isParametroHabilitado() {
        // Unlike the parent, this defaults to false, so event PROCs are saved only when the key is
        // explicitly true.
        return MEConfig.getInstance().getBoolean(MOTOR_KEYS.HABILITAR_GRAVAR_PROC_EVENTO,false);
    }

    public String getNomeArquivoProcEvento(final Long tipoEvento,  final Date dhRegEvento, final String chaveAcesso) {
        // The name is procEvento-type-timestamp-key.xml, with the registration time formatted as
        // yyyyMMddHHmmss, so events of different types or times for the same key get separate
        // files.
        return String.format("procEvento-%d-%s-%s.xml",
            tipoEvento,
            Data.formatar(dhRegEvento, "yyyyMMddHHmmss"),
            chaveAcesso);
    }
}
