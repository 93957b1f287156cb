/*
 * Names the lot reply file after the first ME's access key, keeping the folder prefix of the
 * incoming message name.
 */
package br.com.zenmeren.me.retorno.sefaz;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;

public class GeradorRespostaLoteNfeSefazChaveAcesso
    extends GeradorRespostaLoteNfeSefaz
{
    @Override
    protected String getNomeArqRetorno(EEnvelopeLote env)
    {
        String nome = env.getMetaMensagem().getNome();
        String prefix = "";
        // Either separator marks a folder and is normalized to "/", so "in\\a\\lote.txt" gives
        // prefix "in/a/" and the name "in/a/<key>.xml".
        if (nome.matches(".*[\\\\\\/].*"))
        {
            nome = nome.replace('\\', '/');
            int last = nome.lastIndexOf('/');
            prefix = nome.substring(0, last + 1);
        }
        return String.format(
                "%s%s.xml", prefix, env.getLote().getPrimeiraME().getChaveAcessoString());
    }
}
