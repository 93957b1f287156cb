/*
 * Converts NF-e "kill" text files into EEnvelopeKillDFe envelopes. The first content line holds
 * the emitter CNPJ, environment, year, series and number, separated by semicolons. The kill id and
 * the directory part come from the file name through NomeArquivoND. Recognition is delegated to a
 * ReconhecedorPadraoEntrada, built either from the configuration element or from the default name
 * pattern. One instance is shared through a synchronized getInstance.
 */
package br.com.zenmeren.me.recepcao.nd;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.ConversorKillDFe;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public final class ConversorKillNFeTxtNdd implements ConversorKillDFe {

    private final static Logger LOG = Logger.getLogger(ConversorKillNFeTxtNdd.class);


    /**
     * Field positions within the first line of a kill file, in the order
     * CNPJ;ambiente;ano;serie;numero.
     */
    private final static int INDICE_CNPJ_EMIT = 0;
    private final static int INDICE_TIPO_AMBIENTE = 1;
    private final static int INDICE_ANO = 2;
    private final static int INDICE_SERIE = 3;
    private final static int INDICE_NUMERO = 4;


    /**
     * Matches names such as "12345-ped-kill.txt", with 1 to 15 digits; these digits later become
     * the kill id.
     */
    private static final String SUB_PADRAO_MSG_KILL_NDD_ID =
            "[0-9]{1,15}-ped-kill\\.txt";

    private static final String PADRAO_MSG_KILL_NDD_TXT =
            "([a-zA-Z0-9 \\-_]*[\\\\\\/])*" + SUB_PADRAO_MSG_KILL_NDD_ID;

    private static ConversorKillNFeTxtNdd instance;

    private final ReconhecedorPadraoEntrada reconhecedor;

    private ConversorKillNFeTxtNdd(Element xConv) {
        // With no configuration element, recognition uses only the default file-name pattern.
        reconhecedor = xConv != null
                ? new ReconhecedorPadraoEntrada(this, xConv)
                : new ReconhecedorPadraoEntrada(getPadraoEntradaDefault());
    }

    /**
     * The element given on the first call fixes the recognizer for the life of the singleton.
     */
    public synchronized static ConversorKillNFeTxtNdd getInstance(Element xConv) {
        if (instance == null) instance = new ConversorKillNFeTxtNdd(xConv);
        return instance;
    }

    @Override
    public EMensagemProcessavel converter(EMensagemCrua msgCrua) throws ConversaoException {
        EEnvelopeKillDFe envelopeKill = new EEnvelopeKillDFe();
        EKillDFe killDFe = new EKillDFe();
        killDFe.setModelo(getModelo());
        try {

            String[] linhas;
            // Runs of CR/LF are split as one break, so blank lines disappear. Content that starts
            // with a line break still yields an empty first element, and the parsing below then
            // fails into the catch.
            linhas = msgCrua.getConteudo().split("[\\r\\n]+");

            String[] campos = linhas[0].split(";");
            killDFe.setCnpjEmit(new UCpfCnpj(campos[INDICE_CNPJ_EMIT]));
            killDFe.setTipoAmbiente(TIPO_AMBIENTE.fromValue(campos[INDICE_TIPO_AMBIENTE]));
            killDFe.setAno(Short.valueOf(campos[INDICE_ANO]));
            killDFe.setSerie(Integer.valueOf(campos[INDICE_SERIE]));
            // Only the number is trimmed, so trailing spaces after the last field are tolerated,
            // but spaces inside the other fields make their parsing fail.
            killDFe.setNumero(Integer.valueOf(campos[INDICE_NUMERO].trim()));

            envelopeKill.setKillDFe(killDFe);
            envelopeKill.setMetaMensagem(msgCrua.getMetaMensagem());
            envelopeKill.setConteudo(msgCrua.getConteudo().trim());

            String nomeEntrada = msgCrua.getMetaMensagem().getNome();
            NomeArquivoND nomeArquivoND = new NomeArquivoND(nomeEntrada);
            // The id is the digits before the first hyphen of the file name, e.g.
            // "12345-ped-kill.txt" gives 12345.
            killDFe.setId(nomeArquivoND.getIdKill());
            envelopeKill.setDiretorios(nomeArquivoND.getDiretorios());

            return envelopeKill;
        } catch (Exception e) {
            LOG.error("Falha gravissima ao tentar converter o conteudo do arquivo kill: ", e);
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj(), e);
        }
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return reconhecedor;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_KILL_NDD_TXT;
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        String conteudo = msg.getConteudo();
        // The whole content is split on ";", so the first field is the CNPJ from the first line,
        // as long as that field contains no line break.
        String[] campos = conteudo.split(";");
        return campos[0];
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return reconhecedor.reconhece(msg);
    }

}
