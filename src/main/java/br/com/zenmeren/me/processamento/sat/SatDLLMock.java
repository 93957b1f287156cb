package br.com.zenmeren.me.processamento.sat;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dll.facade.SatFacade;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeDocumentXmlBind;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.UF;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

/**
 * Classe Mock para emular o comportamento do SAT
 *
 */
public class SatDLLMock implements SatFacade {

    private static final Logger LOG = Logger.getLogger(SatDLLMock.class);

    private static final int SIZE_CNPJ = 14;

    private static final int INIT_CNPJ_CHAVEACESSO = 9;

    private static final String VALOR_DEFAULT = "10.00";

    private static final String ALERTA = "ATENCAO: Esse ambiente esta funcionado com um Simulador de dispositivo SAT";

    private static final int MAX_RANDOM = 1000000;

    private static final String NUM_SERIE = "900002622";

    private static final int AAAAMMDD_SIZE = 8;

    private static final int HHMMSS_SIZE = 6;

    private static final String EXEMPLO_QRCODE = "hWKCHROAbnkcHlOvE4/aYBTh6U0qyeamQgPwFFEkapbzFm82U/0bWzBQBmJuze7"
            + "jdmSujfdmbfexfwR/2voRHuTZsH0/KIvgIn3UaLakPfhhcyRbOWMSddW1UbEV03WUzDwDOui386jfTR567hKB92uiQ7MkRG/"
            + "/UrDaCP/sCIhQtmaI1/2cm2Z3tJWdxuihbFUHez5ukKSAEnJBUXmDETgq/oeErhfbfxh6SH6Auc0STKNKwvspgPpSgf4LFzfN4MV"
            + "m4qWW0rZDOsDnhZ0hA//b7I3rF+x71s8/gNoKDZ+i7+cqjuXA7yWgMPhhTwR0t6La1OHBAnpVs6YcADTjwQ==";

    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final int NUM_DOC_SIZE = 6;

    private static final int NUM_DOC_INIT = 6;

    private static final int ANO_MES_SIZE = 4;

    private static final int ANO_MES_INIT = 2;

    private static final int MAX_CACHE_SIZE = 10000;

    private static final int CONCURRENCY_LEVEL = 4;

    private static final int CACHE_EXPIRATION_MIN = 30;

    public static final String COD_ATIVACAO = "12345678";

    /**
     * Integer keys are compared by value, so any session number matches its stored entry.
     * Entries expire 30 minutes after being written or once 10000 are held.
     */
    private Cache<Integer, String> cacheOperacoes = CacheBuilder.newBuilder().concurrencyLevel(CONCURRENCY_LEVEL)
            .maximumSize(MAX_CACHE_SIZE).expireAfterWrite(CACHE_EXPIRATION_MIN, TimeUnit.MINUTES).build();

    @Override
    public String enviarDadosVenda(int numeroSessao, String codigoAtivacao, byte[] bytesxml) {
        StringBuilder sb = new StringBuilder();

        try {
            String timestamp = this.getCurrentTimestamp(); // gera o eixo de tempo para chave, dhemi etc

            // faz a extratacao das informacoes necessarias para a criacao da chave composta a partit do arq
            String dEmi = StringUtils.mid(timestamp, 0, AAAAMMDD_SIZE); // Data de emissao AAAAMMDD
            String hEmi = StringUtils.mid(timestamp, AAAAMMDD_SIZE, HHMMSS_SIZE); // Data de emissao HHMMSS
            // Characters 2 to 5 of "yyyyMMddHHmmss" give yyMM; for "20240315143005" that is
            // "2403".
            String anomes = StringUtils.mid(timestamp, ANO_MES_INIT, ANO_MES_SIZE); // AAMM
            String serie = NUM_SERIE; // diferente da produtina
            // Characters 6 to 11 give ddHHmm, not HHmmss; for "20240315143005" that is "151430".
            // Two sales within the same minute get the same number.
            String numero = StringUtils.mid(timestamp, NUM_DOC_INIT, NUM_DOC_SIZE); // HHMMSS
            String random = String.format("%06d", this.getRandom());
            String cdv = "0"; // por padrao sempre zero
            String tpAmb = "2"; // homologacao
            // The key is built by concatenation: state code, then yyMM from the timestamp, a fixed
            // CNPJ, the model, the series, the six-digit HHmmss number, the zero-padded random,
            // and a trailing check digit of 0. At 2024-03-15 14:30:05 the date part is "2403" and
            // the number is "143005".
            String chave = String.format("CFe%s%s08723218000186%s%s%s%s0", UF.SAO_PAULO.getCodIbgeString(), //
                    anomes, MODELO_ME.SAT_CFE.getCodigoModelo(), serie, numero, random);

            String xml = new String(bytesxml, DEFAULT_ENCODING);
            // Every NUL character is removed from the decoded text before parsing, not only
            // trailing ones.
            xml = xml.replace("\0", ""); // workarround para o problema de ASCII nulo no fim do setring depois da
                                         // conversao sagueira de byte para string

            CFeDocument doc = CFeDocumentXmlBind.getInstance().asDocument(xml);
            CFeDocument.CFe.InfCFe.Ide ide = doc.getCFe().getInfCFe().getIde();
            CFeDocument.CFe.InfCFe.Total.ICMSTot icmsTot = doc.getCFe().getInfCFe().getTotal().getICMSTot();

            // Only ICMSTot is created when absent; getTotal() itself must already exist or a
            // NullPointerException escapes, since the catch does not cover it.
            if (icmsTot == null) { // se nao tiver o totlizador, cria vazio
                icmsTot = doc.getCFe().getInfCFe().getTotal().addNewICMSTot();
            }

            doc.getCFe().getInfCFe().setId(chave); // chave de acesso completa
            ide.setNserieSAT(serie); // numero de serie do sat
            ide.setNCFe(numero); // substitui pelo valor da chave gerado antes
            ide.setMod(MODELO_ME.SAT_CFE.getCodigoModelo());
            ide.setDEmi(dEmi);
            ide.setHEmi(hEmi);
            ide.setCNF(random); // substitui o nunhmero aleatorio gerado anteriormente
            ide.setCDV(cdv); // define o CVD como zero
            ide.setCUF(UF.SAO_PAULO.getCodIbgeString());
            ide.setTpAmb(tpAmb); // homologacao

            // reseta todos os valores para no maximo 10.00 para dados do CF-e
            doc.getCFe().getInfCFe().getTotal().setVCFe(VALOR_DEFAULT);
            icmsTot.setVICMS("0.00");
            icmsTot.setVProd(VALOR_DEFAULT);
            icmsTot.setVPIS("0.00");
            icmsTot.setVCOFINS("0.00");
            icmsTot.setVPISST("0.00");
            icmsTot.setVCOFINSST("0.00");
            icmsTot.setVOutro("0.00");
            icmsTot.setVDesc("0.00");

            String xmlBase64 = Base64.encodeString(doc.xmlText());

            // Simulacao de dados retornandos para emitir um cupom OK
            sb.append(numeroSessao); // 00
            sb.append("|");
            sb.append("06000"); // 01
            sb.append("|");
            sb.append("0000"); // 02
            sb.append("|");
            sb.append("Emitido com sucesso + conteudo notas."); // 03
            sb.append("|");
            sb.append("999"); // 04
            sb.append("|");
            sb.append(ALERTA); // 05
            sb.append("|");
            sb.append(xmlBase64); // 06
            sb.append("|");
            sb.append(timestamp); // 07
            sb.append("|");
            sb.append(chave); // 08
            sb.append("|");
            sb.append(VALOR_DEFAULT); // 09
            sb.append("|");
            sb.append("67268687150"); // 10 pode ser cnpj ou cpf conforme consumidor
            sb.append("|");
            sb.append(EXEMPLO_QRCODE); // 11
        }
        catch (NumberFormatException | XmlException | UnsupportedEncodingException e) {
            // Simulacao de dados retornandos para emitir um cupom com erro de validacao
            LOG.warn("Falha na simulacao de processamento de CFe, gerando mensagem de erro", e);
            // An error reply has only four fields and ends with a trailing "|".
            sb.append(numeroSessao); // 00
            sb.append("|");
            sb.append("06010"); // 01
            sb.append("|");
            sb.append("Erro de validacao do conteudo"); // 02
            sb.append("|");
            sb.append(""); // 03
            sb.append("|");
        }

        String result = sb.toString();
        // Both success and error replies are cached by session so consultarNumeroSessao can return
        // them later.
        cacheOperacoes.put(numeroSessao, result);
        return result;
    }
    
    @Override
    public String enviarDadosVenda(int numeroSessao, String codigoAtivacao, String xml) {
        throw new NotImplementedException("M\u00e9todo n\u00e3o implementado para Mock");
    }

    private String getCurrentTimestamp() {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return dateFormat.format(new Date()); // retorna a hora atual formatada
    }

    private int getRandom() { // garante que o random nao possa ser maior que 6 digitos
        // Seeding with the current millisecond means two calls in the same millisecond return the
        // same value. nextInt(1000000) is already in the range 0 to 999999, so the loop body runs
        // once and the result always fits "%06d".
        Random random = new Random(System.currentTimeMillis());
        int r = 0;
        do {
            r = Math.abs(random.nextInt(MAX_RANDOM));
        } while (r > MAX_RANDOM); // se for maior que o limite configurado deve gerar outro
        return r;
    }

    @Override
    public String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chaveAcesso, byte[] bytesxml) {
        StringBuilder sb = new StringBuilder();

        try {
            String xml = new String(bytesxml, DEFAULT_ENCODING);
            xml = xml.replace("\0", ""); // workarround para o problema de ASCII nulo no fim do setring depois da
                                         // conversao sagueira de byte para string

            CFeCancDocument doc = CFeCancDocumentXmlBind.getInstance().asDocument(xml);
            // The chCanc value from the XML is what is returned in field 08, not the newly
            // generated id.
            String chave = doc.getCFeCanc().getInfCFe().getChCanc(); // obtem a chave original do xml de canceamento
            String timestamp = this.getCurrentTimestamp(); // gera o eixo de tempo para chave,
                                                           // dhemi
                                                           // etc

            // faz a extratacao das informacoes necessarias para a criacao da chave composta a
            // partit do arq
            String dEmi = StringUtils.mid(timestamp, 0, AAAAMMDD_SIZE); // Data de emissao AAAAMMDD
            String hEmi = StringUtils.mid(timestamp, AAAAMMDD_SIZE, HHMMSS_SIZE); // Data de emissao
                                                                                  // HHMMSS
            String anomes = StringUtils.mid(timestamp, ANO_MES_INIT, ANO_MES_SIZE); // AAMM
            String numero = StringUtils.mid(timestamp, NUM_DOC_INIT, NUM_DOC_SIZE); // HHMMSS
            String random = String.format("%06d", this.getRandom());
            String id = String.format("CFe%s%s08723218000186%s%s%s%s0", UF.SAO_PAULO.getCodIbgeString(), //
                    anomes, MODELO_ME.SAT_CFE.getCodigoModelo(), NUM_SERIE, numero, random);

            // atualiza os dados do documento
            doc.getCFeCanc().getInfCFe().setId(id);
            doc.getCFeCanc().getInfCFe().setDEmi(dEmi);
            doc.getCFeCanc().getInfCFe().setHEmi(hEmi);
            doc.getCFeCanc().getInfCFe().getIde().setDEmi(dEmi);
            doc.getCFeCanc().getInfCFe().getIde().setHEmi(hEmi);
            doc.getCFeCanc().getInfCFe().getIde().setCUF(UF.SAO_PAULO.getCodIbgeString());
            // cNF receives only the first character of chCanc.
            doc.getCFeCanc().getInfCFe().getIde().setCNF(StringUtils.mid(chave, 0, 1));
            doc.getCFeCanc().getInfCFe().getIde().setNserieSAT(NUM_SERIE);
            // The CNPJ is taken from characters 9 to 22 of the chaveAcesso parameter, not from the
            // XML; a shorter key gives a shorter or empty value.
            doc.getCFeCanc().getInfCFe().getEmit().setCNPJ(StringUtils.mid(chaveAcesso, INIT_CNPJ_CHAVEACESSO, SIZE_CNPJ));

            String total = doc.getCFeCanc().getInfCFe().getTotal().getVCFe();
            String cpfcnpj = "";
            String xmlBase64 = Base64.encodeString(doc.xmlText());

            // When dest has neither CPF nor CNPJ, field 10 is left empty.
            if (doc.getCFeCanc().getInfCFe().getDest().isSetCPF()) {
                cpfcnpj = doc.getCFeCanc().getInfCFe().getDest().getCPF(); // pode ser cnpj ou cpf
            }
            else if (doc.getCFeCanc().getInfCFe().getDest().isSetCNPJ()) {
                cpfcnpj = doc.getCFeCanc().getInfCFe().getDest().getCNPJ(); // pode ser cnpj ou cpf
            }

            if (StringUtils.isBlank(total)) { // valor de total esta em branco
                total = VALOR_DEFAULT;
            }

            // Simulacao de dados retornandos para emitir um cupom OK
            sb.append(numeroSessao); // 00
            sb.append("|");
            sb.append("07000"); // 01
            sb.append("|");
            sb.append("0000"); // 02
            sb.append("|");
            sb.append("Cupom cancelado com sucesso + conteudo CF-eSAT cancelado"); // 03
            sb.append("|");
            sb.append("999"); // 04
            sb.append("|");
            sb.append(ALERTA); // 05
            sb.append("|");
            sb.append(xmlBase64); // 06
            sb.append("|");
            sb.append(timestamp); // 07
            sb.append("|");
            sb.append(chave); // 08
            sb.append("|");
            sb.append(total); // 09
            sb.append("|");
            sb.append(cpfcnpj); // 10 pode ser cnpj ou cpf conforme consumidor
            sb.append("|");
            sb.append(EXEMPLO_QRCODE); // 11
        }
        catch (UnsupportedEncodingException | XmlException e) {
            LOG.warn("Falha na simulacao de cancelamento de CFe, gerando mensagem de erro", e);
            sb.append(numeroSessao); // 00
            // Unlike the sale error, this reply has six fields and no trailing "|".
            sb.append("|07099|0000|Erro desconhecido|999|ATENCAO: Esse ambiente esta funcionado "
                    + "com um Simulador de dispositivo SAT");
        }

        String result = sb.toString();
        cacheOperacoes.put(numeroSessao, result);
        return result;
    }
    
    @Override
    public String cancelarUltimaVenda(int numeroSessao, String codigoAtivacao, String chaveAcesso, String xml) {
        throw new NotImplementedException("M\u00e9todo n\u00e3o implementado para Mock");
    }

    @Override
    public String consultarSAT(int numeroSessao) {
        // Nothing is cached here, so a later consultarNumeroSessao for this session reports it as
        // unknown.
        return String.format("%d|08000|SAT em operacao|999|%s", numeroSessao, ALERTA);
    }

    public String testeFimAFim(int numeroSessao, String codigoAtivacao, byte[] bytesxml) {
        StringBuilder sb = new StringBuilder();
        sb.append(numeroSessao); // 00
        sb.append("|09099|Erro desconhecido|999|").append(ALERTA);

        String result = sb.toString();
        cacheOperacoes.put(numeroSessao, result);
        return result;
    }

    @Override
    public String consultarNumeroSessao(int numeroSessao, String codigoAtivacao, int numeroSessaoConsultar) {
        // The lookup uses the session being queried, but a miss is cached under the caller's own
        // session.
        String result = cacheOperacoes.getIfPresent(numeroSessaoConsultar);

        if (result == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(numeroSessao);
            sb.append("|11003|Sessao nao existe|999|").append(ALERTA);
            result = sb.toString();
            // inclui isso no cache como se fosse uma operacao
            cacheOperacoes.put(numeroSessao, result);
        }

        return result;
    }

    public String desligarSAT() {
        throw new NotImplementedException("Nao implementado");
    }

    public String consultarStatusOperacional(int numeroSessao, String codigoAtivacao) {
        throw new NotImplementedException("Nao implementado");
    }

}
