/*
 * Helpers for the ND text converters. They build the carbon-copy e-mail list from a static
 * per-CNPJ map plus the message's 10100 e-mail line, and wrap that list in an emailCopia XML
 * element. They also read per-CNPJ settings through ConfigFactoryDelegate, locate the batch schema
 * on the classpath, and find the emitter CNPJ in group 2200. The emailsCopia map is static and is
 * shared by every instance.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ConversorNDUtil {

    private static final String PREFIXO_LINHA_EMAIL = "10100;email;";
    private static final String PREFIXO_LINHA_EMAIL2 = "10100;e-mail;";

    /**
     * Holds the stored copy addresses for each emitter CNPJ, as one comma-separated string.
     */
    private static final Map<UCpfCnpj, String> emailsCopia = new HashMap<UCpfCnpj, String>();

    private static Logger log = Logger.getLogger(ConversorNDUtil.class);

    String getListaEmailCopia(EMensagemCrua msg, UCpfCnpj cnpj) throws ConversaoException {
        String listaEmailsCopia = emailsCopia.get(cnpj);
        String emailsErp = extrairEmailTxt(msg);

        if (emailsErp != null) {
            if (StringUtils.isNotBlank(listaEmailsCopia)) {
                StringBuilder sb = new StringBuilder(
                        listaEmailsCopia.length() + emailsErp.length() + 1);
                sb.append(listaEmailsCopia).append(",").append(emailsErp);
                listaEmailsCopia = sb.toString();
            } else {
                listaEmailsCopia = emailsErp;
            }
        }
        if (StringUtils.isNotBlank(listaEmailsCopia)
                && !Texto.validarListaEmails(listaEmailsCopia, ",")) {
            log.error("Um dos emails informados na lista é inválido e portanto não será enviado e-mail para o destinatário: "
                    + listaEmailsCopia);
            return "";
        }
        return listaEmailsCopia;
    }

    Element getListaXmlEmailCopia(EMensagemCrua msg, UCpfCnpj cnpj) throws ConversaoException {
        String listaEmailsCopia = getListaEmailCopia(msg, cnpj);

        // A null or blank list produces no element at all.
        if (StringUtils.isBlank(listaEmailsCopia)) return null;

        StringBuilder sb = new StringBuilder(listaEmailsCopia.length());
        String[] split = listaEmailsCopia.split(",");
        String separador = "";
        // Blank or invalid entries are logged and dropped. The separator is set only after the
        // first kept entry, so the text never starts with a comma.
        for (int i = 0; i < split.length; i++) {
            if (StringUtils.isNotBlank(split[i]) && Texto.validarEmail(split[i].trim())) {
                sb.append(separador).append(split[i].trim());
                separador = ",";
            } else {
                log.warn("Email invalido especificado pelo ERP será ignorado: "
                        + split[i]);
            }
        }
        
        DocumentFactory factory = DocumentFactory.getInstance();
        Element xmlEmail = factory.createElement("emailCopia");
        
        Element listaEmails = factory.createElement("listaEmails");
        listaEmails.setText(sb.toString());
        xmlEmail.add(listaEmails);

        // An empty enviarDanfe child acts as a flag and is added only when the emitter's
        // configuration enables it.
        if(enviarDanfe(cnpj)){
            Element enviarDanfe = factory.createElement("enviarDanfe");
            xmlEmail.add(enviarDanfe);
        }
        
        return xmlEmail;
    }
    
    private String extrairEmailTxt(EMensagemCrua msg) {
        String[] linhas;

        // Splits on line breaks and absorbs the spaces or tabs around them.
        linhas = msg.getConteudo().split("[ \t]*([\r\n][ \t]*)+");

        for (int i = 0; i < linhas.length; i++)
            if ((linhas[i] != null) && linhas[i].trim().startsWith("10100;")) {
                String prefixo = PREFIXO_LINHA_EMAIL;

                // The line is lowercased before matching, so "10100;EMAIL;" is accepted and the
                // returned addresses are lowercase.
                String linha = linhas[i].trim().toLowerCase();

                int j = linha.indexOf(PREFIXO_LINHA_EMAIL);
                if (j < 0) {
                    j = linha.indexOf(PREFIXO_LINHA_EMAIL2);
                    prefixo = PREFIXO_LINHA_EMAIL2;
                }

                if (j < 0) {
                    return null;
                }

                return linha.substring(j + prefixo.length())
                        .split("[\r\n]", 2)[0]
                        .replaceAll(";", ",");
            }
        return null;
    }

    boolean enviarDanfe(UCpfCnpj cnpj) {
        return ConfigFactoryDelegate.getInstance(cnpj, true)
            .getBoolean(MEConfig.ME_KEYS.CONVERSOR_ND_ENVIAR_DANFE);
    }

    public static boolean exigirIndicadorFimArquivo(UCpfCnpj cnpj) {
        return ConfigFactoryDelegate.getInstance(cnpj, true)
            .getBoolean(MEConfig.ME_KEYS.CONVERSOR_ND_EXIGIR_INDICADOR_FIM_ARQUIVO);
    }

    TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj) {
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
    }

    URL getUrlSchemaLote() {
        URL url = Arquivo.getURLRelativaClasspath("nfe/schemas/sefaz/1.10/enviNFe_v1.10.xsd");

        log.debug("schema: " + url);

        return url;
    }

    String getPastaGravacaoXmlFalhaSchema(UCpfCnpj cnpj) {
        return ConfigFactoryDelegate.getInstance(cnpj, true)
            .getString(MEConfig.ME_KEYS.CONVERSOR_ND_PASTA_GRAVACAO_XML_FALHA_SCHEMA);
    }

    UCpfCnpj getCpfCnpjEmitente(String conteudoLote) {

        String[] linhas;
        String[] campos;
        String grupo;
        UCpfCnpj cnpjEmitente = null;

        // Each line is examined and the last 2200 line wins. The result is null when no such line
        // exists. splitPreserveAllTokens keeps empty fields, so field indexes stay positional.
        linhas = conteudoLote.split("[\\r\\n]+");

        for (int i = 0; i < linhas.length; i++) {

            campos = StringUtils.splitPreserveAllTokens(linhas[i], ";");

            grupo = campos[0];

            if (grupo.equals("2200")) {
                cnpjEmitente = new UCpfCnpj(campos[1]);
            }

        }

        return cnpjEmitente;

    }

}
