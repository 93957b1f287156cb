/*
 * Folder-based response deliverer. Its output folder comes from the default MTPConfig rather than
 * from the configuration element, and its recognizers come from RetornoMainBureau.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.util.MTPConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class PastaMTPConfigEntregadorResposta extends PastaEntregadorResposta {

    public PastaMTPConfigEntregadorResposta(Element xent) throws IOException {
        super(xent);
    }

    public PastaMTPConfigEntregadorResposta(File pastaSaida, String codificacao, Map<String, String> padroesRenomeio) throws IOException {
        super(pastaSaida, codificacao, padroesRenomeio);
    }

    @Override
    protected File getPastaSaida(Element xent) {
        // xent is not read; the path is the PASTA_SAIDA value of the default MTPConfig instance.
        return new File(MTPConfig.getInstancePadrao().getString(MTPConfig.MTP_KEYS.PASTA_SAIDA));
    }

    @Override
    public Set<ReconhecedorMensagemCrua> getReconhecedores() {
        // Delegates to RetornoMainBureau.getReconhecedores rather than keeping its own set.
        return RetornoMainBureau.getReconhecedores();
    }
}
