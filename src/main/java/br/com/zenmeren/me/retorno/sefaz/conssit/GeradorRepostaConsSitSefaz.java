/*
 * Builds the response for an NF-e status query whose file is recognised by name. For an
 * EEnvelopeConsSitNFe the incoming envelope itself is rewritten with its return XML. For any other
 * message, a copy of the input is made under the return name. Both paths name the output through
 * RetornoUtil.getNomeArquivoRetorno and return a one-element list.
 */
package br.com.zenmeren.me.retorno.sefaz.conssit;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsSitNFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe4_00.RetConsSitNFeDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRepostaConsSitSefaz implements GeradorRespostas {

    private static final Logger LOG = Logger
            .getLogger(GeradorRepostaConsSitSefaz.class);

    @Override
    public boolean reconhece(final EMensagemCrua msg) {
        final String filename = msg.getMetaMensagem().getNome();
        // Lowercasing first makes the match case-insensitive. The name may start with folders made
        // of letters, digits, spaces, hyphens or underscores, each ending in / or \, and any
        // number of "resp" prefixes. It then needs consSitNFe-, 1 to 15 digits and .xml, e.g.
        // "in/consSitNFe-42.xml".
        return filename
                .toLowerCase()
                .matches(
                        "([a-zA-Z0-9 \\-_]*[\\\\\\/])*(resp)*[cC]ons[sS]it[nN][fF]e-([0-9]{1,15})\\.xml");
    }

    @Override
    public List<EMensagemCrua> gerarResposta(final EMensagemCrua env) {

        GeradorRepostaConsSitSefaz.LOG.info("Gerando resposta para arquivo "
                + env.getMetaMensagem().getNome());
        final List<EMensagemCrua> retornoList = new ArrayList<EMensagemCrua>();

        if (env instanceof EEnvelopeConsSitNFe) {
            final EEnvelopeConsSitNFe envelope = (EEnvelopeConsSitNFe) env;
            final RetConsSitNFeDocument retConsSit = envelope.getRetConsSit();

            // The envelope is reused rather than copied: its content becomes the return XML, and
            // the return name is computed while the envelope still carries the incoming name.
            envelope.setConteudo(XmlBeanUtil.xmlText(retConsSit));
            envelope.getMetaMensagem().setNome(
                    RetornoUtil.getNomeArquivoRetorno(envelope));
            retornoList.add(envelope);

            return retornoList;
        } else
            return GeradorRepostaConsSitSefaz.getMensagensCruas(env,
                    retornoList);
    }

    /**
     * Fallback for other messages: a new message with the return name, the input's unit and the
     * input's unchanged content is appended to the caller's list.
     */
    private static List<EMensagemCrua> getMensagensCruas(
            final EMensagemCrua env, final List<EMensagemCrua> retornoList) {
        EMetaMensagem meta = new EMetaMensagem();
        EMensagemCrua resposta = new EMensagemCrua();

        meta.setNome(RetornoUtil.getNomeArquivoRetorno(env));
        meta.setUnidade(env.getMetaMensagem().getUnidade());
        resposta.setMetaMensagem(meta);
        resposta.setConteudo(env.getConteudo());
        retornoList.add(resposta);
        return retornoList;
    }

}
