/*
 * Converts a semicolon-separated text message into an envelope of print jobs, each paired with a
 * pre-print document. converter splits the content into lines, reads the first field of each as a
 * group code and passes every line to all setters, each acting only on its own code. Header,
 * remittance, collection-order, sale and summary lines fill a PreImpressaoBean, access-key lines
 * fill an EImpressaoComPreImpressao, and a 25000 line closes the block. Closing serializes the
 * bean to JSON as the pre-print content, adds the job to the envelope and starts the next block
 * with fresh objects. The two list indices and the JSON flag are instance fields, so calls on one
 * instance share them.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dadfe.preimpressao.PreImpressaoBean;
import br.com.zenmeren.dadfe.preimpressao.RemessaBean;
import br.com.zenmeren.dadfe.preimpressao.ordemColeta.OrdemColetaBean;
import br.com.zenmeren.dadfe.preimpressao.ordemColeta.OrdemColetaProdutoBean;
import br.com.zenmeren.dadfe.preimpressao.resumo.ProtocoloBean;
import br.com.zenmeren.dadfe.preimpressao.resumo.ResumoColetaBean;
import br.com.zenmeren.dadfe.preimpressao.resumo.TransportadoraColetaBean;
import br.com.zenmeren.dadfe.preimpressao.venda.VendaBean;
import br.com.zenmeren.dadfe.preimpressao.venda.VendaProdutoBean;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EGrampeamentoImpressao;
import br.com.zenmeren.me.entidade.EImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.PreImpressao;
import br.com.zenmeren.me.entidade.TipoImpressoraGrampeamento;
import br.com.zenmeren.me.entidade.TipoPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComPreImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Texto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Implements Conversor for pre-print text files; one instance can be shared through getInstance,
 * and converter keeps its per-call progress in instance fields.
 */
public class ConversorImpressaoComPreImpressaoTxt implements Conversor {

    private static final Logger LOGGER = Logger.getLogger(ConversorImpressaoComPreImpressaoTxt.class);

    /**
     * Group codes compared with the trimmed first field of a line; 22000 to 22014 each fill header
     * fields of the bean, mostly from the second field.
     */
    private static final String GRUPO_EMPRESA = "22000";
    private static final String GRUPO_CLIENTE = "22001";
    private static final String GRUPO_ITINERARIO = "22002";
    private static final String GRUPO_RAZAO_SOCIAL_TRANSPORTADOR = "22003";
    private static final String GRUPO_DOCUMENTO_TRANSPORTADOR = "22004";
    private static final String GRUPO_MOTORISTA = "22005";
    private static final String GRUPO_VEICULO = "22006";
    private static final String GRUPO_NUMERO_TRANSPORTE = "22007";
    private static final String GRUPO_ENDERECO = "22008";
    private static final String GRUPO_TITULO = "22009";
    private static final String GRUPO_OBSERVACAO = "22010";
    private static final String GRUPO_CODIGO_BARRAS = "22011";
    private static final String GRUPO_CABECALHO = "22012";
    private static final String GRUPO_DATA_REIMPRESSAO = "22013";
    private static final String GRUPO_ROTEIRO = "22014";

    /**
     * A 23000 line adds one remittance to the bean; a 24000 line adds one access key to the
     * current job instead.
     */
    private static final String GRUPO_REMESSAS = "23000";
    private static final String GRUPO_CHAVES_ACESSO = "24000";
    
    /**
     * Collection-order codes: 33000 opens a new order, and the following 33001 to 33004 lines fill
     * the order opened last.
     */
    private static final String GRUPO_ORDEM_COLETA_EMPRESA = "33000";
    private static final String GRUPO_ORDEM_COLETA = "33001";
    private static final String GRUPO_ORDEM_COLETA_CLIENTE = "33002";
    private static final String GRUPO_ORDEM_COLETA_PRODUTOS = "33003";
    private static final String GRUPO_ORDEM_COLETA_TOTAL_PRODUTOS = "33004";
    
    /**
     * Sale codes: 44000 opens a sale and each 44001 line adds a product to the sale opened last.
     */
    private static final String GRUPO_VENDA_CLIENTE = "44000";
    private static final String GRUPO_VENDA_PRODUTOS = "44001";
    
    /**
     * Summary codes: 55000 replaces the bean's summary, and 55001 to 55003 fill whatever summary
     * the bean then holds.
     */
    private static final String GRUPO_RESUMO_COLETA_EMPRESA = "55000";
    private static final String GRUPO_RESUMO_COLETA_TRANSPORTADORA = "55001";
    private static final String GRUPO_RESUMO_COLETA_PROTOCOLOS = "55002";
    private static final String GRUPO_RESUMO_COLETA_TOTAL = "55003";
    
    /**
     * Closes the current block and emits its job.
     */
    private static final String GRUPO_GRAMPEAMENTO = "25000";

    /**
     * Unlike the numeric codes, these set envelope-wide values, so a later line of the same kind
     * overwrites an earlier one across all blocks.
     */
    private static final String IMPRESSORA = "IMPRESSORA";
    private static final String SELECTOR = "SELECTOR";
    
    /**
     * Created lazily by getInstance; only the xconv of the first call is used, later arguments are
     * ignored.
     */
    private static ConversorImpressaoComPreImpressaoTxt instance = null;

    /**
     * Default file-name pattern: any number of directory parts made of letters, digits, spaces,
     * hyphens or underscores, each ended by a slash or backslash, then pre-impressao-, one to one
     * hundred digits and .txt; dir_1/pre-impressao-42.txt matches, pre-impressao-.txt does not.
     */
    private static final String PADRAO_MSG_PRE_IMPRESSAO = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*pre-impressao-[0-9]{1,100}\\.txt";

    private final ReconhecedorPadraoEntrada reconhecedor;

    /**
     * Position, in the current bean's list, of the order that 33001 to 33004 lines write to; -1
     * means no 33000 line since the last reset. indiceVenda plays the same role for 44000 and
     * 44001.
     */
    private int indiceOrdemColeta = -1;
    private int indiceVenda = -1;

    /**
     * Raised by any 33000, 44000 or 55000 line so the block is serialized even without
     * remittances; cleared only when preenchimentoPreImpressao serializes, and converter never
     * resets it, so a value left raised by a call carries into the next one.
     */
    private boolean gerarJsonColeta = false;

    /**
     * Builds the recognizer from this converter and the configuration element; reconhece delegates
     * to it.
     */
    public ConversorImpressaoComPreImpressaoTxt(Element xconv) {
        this.reconhecedor = new ReconhecedorPadraoEntrada(this, xconv);
    }

    public static ConversorImpressaoComPreImpressaoTxt getInstance(Element xconv) {
        if (instance == null) {
            instance = new ConversorImpressaoComPreImpressaoTxt(xconv);
        }
        return instance;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return reconhecedor.reconhece(msg);
    }

    /**
     * Returns the envelope with one job per 25000 line whose bean produced JSON; lines after the
     * last 25000 line are read but never emitted. For example IMPRESSORA;p1,
     * 23000;R1;2;1;10;P;A;obs and 25000;S give one job whose content is the bean's JSON, and
     * printer p1 on the envelope.
     */
    @Override
    public EEnvelopeImpressaoComPreImpressao converter(EMensagemCrua emsg) throws ConversaoException {

        // Throws ConversaoException for a null, blank or unrecognized message, so the code below
        // can rely on content being present.
        validarEMensagemCrua(emsg);

        String conteudo = emsg.getConteudo();
        // Splitting on runs of CR and LF handles both line-ending styles and drops empty lines
        // between them; a leading break still gives an empty first element, which the blank check
        // below skips.
        String[] linhas = conteudo.split("[\\r\\n]+");

        EEnvelopeImpressaoComPreImpressao eImpressaoComPreImpressao = new EEnvelopeImpressaoComPreImpressao();

        // Receives access keys and, at a 25000 line, the stapling settings and the serialized
        // bean.
        EImpressaoComPreImpressao preImpressao = getEImpressaoComPreImpressao();
        
        PreImpressaoBean acompanhamento = new PreImpressaoBean();

        // Set by the previous line's 25000 check, so fresh objects are made just before the first
        // line of the next block rather than at the 25000 line itself.
        boolean limparDados = false;
        
        // These index fields live on the instance, so they carry over between calls. Both the
        // ordem de coleta and venda indices are reset here and again by each 25000 line.
        inicializarIndiceOrdemColeta();
        this.indiceVenda = -1;
        
        for (String linha : linhas) {

            if (StringUtils.isBlank(linha)) {
                continue;
            }
            
            // Replacing both objects keeps blocks apart: the job just added to the envelope must
            // not receive the next block's keys or data.
            if (limparDados) {
                preImpressao = getEImpressaoComPreImpressao();
                acompanhamento = new PreImpressaoBean();
            }
            
            // splitPreserveAllTokens keeps empty fields, so 22000;;x gives three fields and
            // positions stay fixed; setters index by position and throw
            // ArrayIndexOutOfBoundsException when a matching line has too few fields.
            String[] campos = StringUtils.splitPreserveAllTokens(linha.trim(), ";");
            String grupo = campos[0].trim();

            // Each setter checks the group itself and does nothing on other codes, so every line
            // passes through all of them and unknown codes are ignored.
            setImpressora(eImpressaoComPreImpressao, campos, grupo);
            setSelector(eImpressaoComPreImpressao, campos, grupo);
            setEmpresa(acompanhamento, campos, grupo);
            setCliente(acompanhamento, campos, grupo);
            setItinerario(acompanhamento, campos, grupo);
            setDadosTransportador(acompanhamento, campos, grupo);
            setMotorista(acompanhamento, campos, grupo);
            setVeiculo(acompanhamento, campos, grupo);
            setNumeroTransporte(acompanhamento, campos, grupo);
            setEndereco(acompanhamento, campos, grupo);
            setTitulo(acompanhamento, campos, grupo);
            setObservacao(acompanhamento, campos, grupo);
            setCodigoBarras(acompanhamento, campos, grupo);
            setCabecalho(acompanhamento, campos, grupo);
            setDataReImpressao(acompanhamento, campos, grupo);
            setRoteiro(acompanhamento, campos, grupo);

            setGrupoRemessas(acompanhamento, campos, grupo);

            // Keys go onto the job, not the bean, so they are not part of the serialized JSON.
            setChavesAcesso(preImpressao, campos, grupo);
            
            setGrupoOrdemColeta(acompanhamento, campos, grupo);
            
            setGrupoVenda(acompanhamento, campos, grupo);
            
            setGrupoResumoColeta(acompanhamento, campos, grupo);
            
            // Must run last: it serializes the bean and adds the job, and its true result tells
            // the next iteration to start new objects.
            limparDados = setGrupoGrampeamento(campos, eImpressaoComPreImpressao, preImpressao, acompanhamento, grupo);
        }

        return eImpressaoComPreImpressao;
    }

    private void inicializarIndiceOrdemColeta() {
        this.indiceOrdemColeta = -1;
    }

    /**
     * Acts on 22013 lines, storing the second field through setDataReImpressao; the 22014 line is
     * handled by the method below.
     */
    private void setRoteiro(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_DATA_REIMPRESSAO.equals(grupo)) {
            acompanhamento.setDataReImpressao(campos[1]);
        }
    }

    /**
     * Acts on 22014 lines and stores the second field as the bean's route.
     */
    private void setDataReImpressao(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_ROTEIRO.equals(grupo)) {
            acompanhamento.setRoteiro(campos[1]);
        }
    }

    /**
     * Needs a second field with the staple value; the PJL tray and printer type are read only when
     * the line has a third and fourth field. The job is added only if serialization gave it
     * content, but the indices are reset and true returned either way, so the next block always
     * starts from fresh objects.
     */
    private boolean setGrupoGrampeamento(String[] campos, EEnvelopeImpressaoComPreImpressao eImpressaoComPreImpressao,
            EImpressaoComPreImpressao impressaoComPreImpressao, PreImpressaoBean acompanhamento, String grupo) {
        
        if (GRUPO_GRAMPEAMENTO.equals(grupo)) {
            EGrampeamentoImpressao grampeamentoImpressao = new EGrampeamentoImpressao();
            grampeamentoImpressao.setGrampo(campos[1].trim());
            
            if (campos.length > 2) {
                grampeamentoImpressao.setBandejaPjl(campos[2].trim());
            }
            
            if (campos.length > 3) {
                // The type text is trimmed before TipoImpressoraGrampeamento.fromString maps it.
                grampeamentoImpressao.setTipoImpressora(TipoImpressoraGrampeamento.fromString(campos[3].trim()));
            }
            
            impressaoComPreImpressao.setGrampeamentoImpressao(grampeamentoImpressao);
            // Serialization has to come before the add, because addImpressaoComPreImpressao leaves
            // out jobs without pre-print content.
            preenchimentoPreImpressao(impressaoComPreImpressao, acompanhamento);
            addImpressaoComPreImpressao(eImpressaoComPreImpressao, impressaoComPreImpressao);
            
            indiceOrdemColeta = -1;
            indiceVenda = -1;
            return true;
        }

        return false;
    }

    /**
     * Needs at least eight fields; itens, volume and numeroNfe become null when not plain digits.
     * A line with a blank id is parsed but not added, so 23000;;1;1;1;;; adds nothing.
     */
    private void setGrupoRemessas(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_REMESSAS.equals(grupo)) {

            String idRemessa = campos[1].trim();
            Integer itens = getInteger(campos[2].trim());
            Integer volume = getInteger(campos[3].trim());
            Long numeroNfe = getLong(campos[4].trim());
            String pedido = campos[5].trim();
            String agrupamento = campos[6].trim();
            String observacao = campos[7].trim();

            if (StringUtils.isNotBlank(idRemessa)) {
                acompanhamento.getRemessas()
                        .add(new RemessaBean(idRemessa, itens, volume, numeroNfe, pedido, agrupamento, observacao));
            }
        }
    }

    private void setChavesAcesso(EImpressaoComPreImpressao impressaoComPreImpressao, String[] campos, String grupo) {
        if (GRUPO_CHAVES_ACESSO.equals(grupo)) {
            addChaveAcesso(impressaoComPreImpressao, campos);
        }
    }

    /**
     * These single-field setters store the second field untrimmed, unlike setImpressora and
     * setSelector, which trim.
     */
    private void setCabecalho(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_CABECALHO.equals(grupo)) {
            acompanhamento.setCabecalho(campos[1]);
        } 
    }

    private void setCodigoBarras(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_CODIGO_BARRAS.equals(grupo)) {
            acompanhamento.setCodigoBarras(campos[1]);
        } 
    }

    private void setObservacao(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_OBSERVACAO.equals(grupo)) {
            acompanhamento.setObservacao(campos[1]);
        } 
    }

    private void setTitulo(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_TITULO.equals(grupo)) {
            acompanhamento.setTitulo(campos[1]);
        } 
    }

    private void setEndereco(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_ENDERECO.equals(grupo)) {
            acompanhamento.setEndereco(campos[1]);
        } 
    }

    /**
     * Needs a third field; the sequence number stored here becomes the job's pre-print sequential
     * when the bean is serialized.
     */
    private void setNumeroTransporte(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_NUMERO_TRANSPORTE.equals(grupo)) {
            acompanhamento.setNumeroTransporte(campos[1]);
            acompanhamento.setNumeroSequencial(campos[2]);
        } 
    }

    private void setVeiculo(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_VEICULO.equals(grupo)) {
            acompanhamento.setVeiculo(campos[1]);
        } 
    }

    private void setMotorista(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_MOTORISTA.equals(grupo)) {
            acompanhamento.setMotorista(campos[1]);
        } 
    }

    /**
     * Handles two codes: 22003 sets the carrier's legal name and 22004 its document.
     */
    private void setDadosTransportador(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_RAZAO_SOCIAL_TRANSPORTADOR.equals(grupo)) {
            acompanhamento.setRazaoSocialTransportador(campos[1]);
        } 

        if (GRUPO_DOCUMENTO_TRANSPORTADOR.equals(grupo)) {
            acompanhamento.setDocumentoTransportador(campos[1]);
        } 
    }

    private void setItinerario(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_ITINERARIO.equals(grupo)) {
            acompanhamento.setItinerario(campos[1]);
        } 
    }

    private void setCliente(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_CLIENTE.equals(grupo)) {
            acompanhamento.setCliente(campos[1]);
        } 
    }

    private void setEmpresa(PreImpressaoBean acompanhamento, String[] campos, String grupo) {
        if (GRUPO_EMPRESA.equals(grupo)) {
            acompanhamento.setEmpresa(campos[1]);
        } 
    }

    private void setImpressora(EEnvelopeImpressaoComPreImpressao impressaoComPreImpressao, String[] campos,
            String grupo) {
        if (IMPRESSORA.equals(grupo)) {
            impressaoComPreImpressao.setImpressora(campos[1].trim());
        }
    }

    /**
     * Needs four fields; the series becomes null when the third field is not plain digits, so
     * SELECTOR;123;A1;R gives a null series.
     */
    private void setSelector(EEnvelopeImpressaoComPreImpressao impressaoComPreImpressao, String[] campos,
            String grupo) {
        if (SELECTOR.equals(grupo)) {
            impressaoComPreImpressao.setDocumentoEmitente(campos[1].trim());
            impressaoComPreImpressao.setSerie(getInteger(campos[2].trim()));
            impressaoComPreImpressao.setRota(campos[3].trim());
        }
    }

    private void validarEMensagemCrua(EMensagemCrua emsg) throws ConversaoException {

        if (emsg == null || StringUtils.isBlank(emsg.getConteudo()) || !reconhece(emsg)) {
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj());
        }
    }

    /**
     * Keys that are blank or fail ChaveAcesso.isValidChaveAcesso are dropped without error; the
     * field is not trimmed before validation.
     */
    private void addChaveAcesso(EImpressaoComPreImpressao impressaoComPreImpressao, String[] campos) {
        String chaveAcesso = campos[1];
        if (StringUtils.isNotBlank(chaveAcesso) && ChaveAcesso.isValidChaveAcesso(chaveAcesso)) {
            impressaoComPreImpressao.getChaves().add(new ChaveAcesso(campos[1]));
        }
    }

    /**
     * A job whose pre-print content is blank, because the block had no remittances and no raised
     * flag or serialization failed, is left out of the envelope.
     */
    private void addImpressaoComPreImpressao(EEnvelopeImpressaoComPreImpressao eimpressaoComPreImpressao,
            EImpressaoComPreImpressao impressaoComPreImpressao) {
        
        if (StringUtils.isNotBlank(impressaoComPreImpressao.getPreImpressao().getConteudoPreImpressao())) {
            eimpressaoComPreImpressao.addImpressaoComPreImpressao(impressaoComPreImpressao);
        }
    }

    /**
     * Serializes only when the block has remittances or the flag was raised; otherwise the
     * PreImpressao stays empty and the job is dropped, so a block holding only 24000 keys and a
     * 25000 line yields no job. The flag is cleared even when serialization fails.
     */
    private void preenchimentoPreImpressao(EImpressaoComPreImpressao impressaoComPreImpressao,
            PreImpressaoBean acompanhamento) {

        if (CollectionUtils.isNotEmpty(acompanhamento.getRemessas())
                || this.gerarJsonColeta  ) {
            
            String acompanhamentoJson = convertAcompanhamentoToJson(acompanhamento);
            
            if (StringUtils.isNotBlank(acompanhamentoJson)) {
                impressaoComPreImpressao.getPreImpressao().setConteudoPreImpressao(acompanhamentoJson);
                impressaoComPreImpressao.getPreImpressao()
                        .setTipoPreImpressao(TipoPreImpressao.ACOMPANHAMENTO_PANPHARMA);
                impressaoComPreImpressao.getPreImpressao().setSequencial(acompanhamento.getNumeroSequencial());
            }
            
            this.gerarJsonColeta = false;
        }
    }

    /**
     * Returns null for empty text, signs, decimals or spaces, which StringUtils.isNumeric rejects.
     * NumberUtils.createLong decodes with Long.decode, where a leading 0 marks octal, so 0042
     * passed straight in would read as 34; the digits go through Texto.removerZeroAEsquerda first.
     * A value beyond the long range throws NumberFormatException.
     */
    private Long getLong(String numero) {

        if (StringUtils.isNumeric(numero)) {
            return NumberUtils.createLong(Texto.removerZeroAEsquerda(numero, true));
        }

        return null;
    }

    /**
     * Same rules as getLong but bounded by the int range, so 3000000000 throws
     * NumberFormatException.
     */
    private Integer getInteger(String numero) {

        if (StringUtils.isNumeric(numero)) {
            return NumberUtils.createInteger(Texto.removerZeroAEsquerda(numero, true));
        }

        return null;
    }

    /**
     * Each job starts with an empty PreImpressao, so later code calls getPreImpressao without a
     * null check.
     */
    private EImpressaoComPreImpressao getEImpressaoComPreImpressao() {

        EImpressaoComPreImpressao eReimpressao = new EImpressaoComPreImpressao();
        eReimpressao.setPreImpressao(new PreImpressao());
        
        return eReimpressao;
    }

    /**
     * Uses a new ObjectMapper per call; on a serialization error the exception is logged and null
     * returned, which the caller treats like blank content.
     */
    private String convertAcompanhamentoToJson(PreImpressaoBean acompanhamento) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(acompanhamento);

        } catch (JsonProcessingException e) {
            LOGGER.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * Each 33xxx setter checks its own code, so calling all five for every line is harmless.
     */
    private void setGrupoOrdemColeta(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        
        setOrdemColetaEmpresa(preImpressao, campos, grupo);
        setOrdemColetaDadosColeta(preImpressao, campos, grupo);
        setOrdemColetaCliente(preImpressao, campos, grupo);
        setOrdemColetaProdutos(preImpressao, campos, grupo);
        setOrdemColetaTotalProdutos(preImpressao, campos, grupo);
        
    }

    /**
     * Needs ten fields. The index counts orders since the last reset, so the first 33000 of a
     * block adds at position 0 and the second at position 1.
     */
    private void setOrdemColetaEmpresa(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_ORDEM_COLETA_EMPRESA.equals(grupo)) {
            this.indiceOrdemColeta++;
            
            OrdemColetaBean ordemColeta = new OrdemColetaBean();
            ordemColeta.getCabecalho().setRazaoSocial(campos[1]);
            ordemColeta.getCabecalho().setCnpj(campos[2]);
            ordemColeta.getCabecalho().setInscricaoEstadual(campos[3]);
            ordemColeta.getCabecalho().getEndereco().setRua(campos[4]);
            ordemColeta.getCabecalho().getEndereco().setNumero(campos[5]);
            ordemColeta.getCabecalho().getEndereco().setCep(campos[6]);
            ordemColeta.getCabecalho().getEndereco().setBairro(campos[7]);
            ordemColeta.getCabecalho().getEndereco().setCidade(campos[8]);
            ordemColeta.getCabecalho().getEndereco().setEstado(campos[9]);
            
            preImpressao.getOrdensColeta().add(this.indiceOrdemColeta, ordemColeta);
            
            // Raising the flag makes the block serialize even with no remittances.
            this.gerarJsonColeta = true;
        }
    }

    /**
     * Writes to the order at the current index, so a 33001 line must follow a 33000 line in the
     * same block; before one, the index is -1. Needs six fields.
     */
    private void setOrdemColetaDadosColeta(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_ORDEM_COLETA.equals(grupo)) {
            
            OrdemColetaBean ordemColeta = preImpressao.getOrdensColeta().get(this.indiceOrdemColeta);
            ordemColeta.setProtocolo(campos[1]);
            ordemColeta.setDataProtocolo(campos[2]);
            ordemColeta.setNumeroNota(campos[3]);
            ordemColeta.setNnfd(campos[4]);
            ordemColeta.setDataNfd(campos[5]);
        }
    }

    /**
     * Needs eleven fields and, like 33001, an earlier 33000 line in the block.
     */
    private void setOrdemColetaCliente(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_ORDEM_COLETA_CLIENTE.equals(grupo)) {
            
            OrdemColetaBean ordemColeta = preImpressao.getOrdensColeta().get(this.indiceOrdemColeta);
            ordemColeta.getCliente().setNomeCliente(campos[1]);
            ordemColeta.getCliente().setCodigoCliente(campos[2]);
            ordemColeta.getCliente().setRota(campos[3]);
            ordemColeta.getCliente().setRoteiro(campos[4]);
            ordemColeta.getCliente().getEndereco().setRua(campos[5]);
            ordemColeta.getCliente().getEndereco().setNumero(campos[6]);
            ordemColeta.getCliente().getEndereco().setCep(campos[7]);
            ordemColeta.getCliente().getEndereco().setBairro(campos[8]);
            ordemColeta.getCliente().getEndereco().setCidade(campos[9]);
            ordemColeta.getCliente().getEndereco().setEstado(campos[10]);
        }
    }

    /**
     * Needs eight fields; quantity and total are trimmed, the others kept as given. Every product
     * goes to the order opened last.
     */
    private void setOrdemColetaProdutos(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_ORDEM_COLETA_PRODUTOS.equals(grupo)) {
            
            OrdemColetaProdutoBean produto = new OrdemColetaProdutoBean();
            produto.setCodigoProduto(campos[1]);
            produto.setDescricao(campos[2]);
            produto.setQuantidade(StringUtils.trim(campos[3]));
            produto.setValorTotal(StringUtils.trim(campos[4]));
            produto.setMotivo(campos[5]);
            produto.setTipoPagamento(campos[6]);
            produto.setTipoDevolucao(campos[7]);
            
            preImpressao.getOrdensColeta().get(this.indiceOrdemColeta).getProdutos().add(produto);
        }
    }

    /**
     * Needs four fields and writes the totals of the order opened last.
     */
    private void setOrdemColetaTotalProdutos(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_ORDEM_COLETA_TOTAL_PRODUTOS.equals(grupo)) {
            
            OrdemColetaBean ordemColeta = preImpressao.getOrdensColeta().get(this.indiceOrdemColeta);
            ordemColeta.setValorTotalProduto(campos[1]);
            ordemColeta.setValorTotal(campos[2]);
            ordemColeta.setDataLiberacaoColeta(campos[3]);
        }
    }

    private void setGrupoVenda(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        
        setVendaCliente(preImpressao, campos, grupo);
        setVendaProduto(preImpressao, campos, grupo);
    }

    /**
     * Needs four fields; opens a sale at the next index and raises the JSON flag, as 33000 does.
     */
    private void setVendaCliente(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        
        if (GRUPO_VENDA_CLIENTE.equals(grupo)) {
            
            this.indiceVenda++;
            
            VendaBean venda = new VendaBean();
            venda.setNumeroPedido(campos[1]);
            venda.setRazaoSocial(campos[2]);
            venda.setNumeroNota(campos[3]);
            
            preImpressao.getVendas().add(this.indiceVenda, venda);
            
            this.gerarJsonColeta = true;
        }
    }

    /**
     * Needs eight fields and adds to the sale opened last, so a 44000 line must come first in the
     * block.
     */
    private void setVendaProduto(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_VENDA_PRODUTOS.equals(grupo)) {
            
            VendaBean venda = preImpressao.getVendas().get(this.indiceVenda);
            
            VendaProdutoBean produto = new VendaProdutoBean();
            produto.setQuantidadeVolume(campos[1]);
            produto.setCodigoMaterial(campos[2]);
            produto.setCentroDistribuicao(campos[3]);
            produto.setDescricaoMaterial(campos[4]);
            produto.setQuantidadeRemessa(campos[5]);
            produto.setLote(campos[6]);
            produto.setDataValidade(campos[7]);
            
            venda.getProdutos().add(produto);
        }
    }

    private void setGrupoResumoColeta(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        
        setResumoColetaEmpresa(preImpressao, campos, grupo);
        setResumoColetaTransportadora(preImpressao, campos, grupo);
        setResumoColetaProtocolos(preImpressao, campos, grupo);
        setResumoColetaTotal(preImpressao, campos, grupo);

    }

    /**
     * Needs ten fields; a second 55000 line in a block replaces the earlier summary together with
     * its protocols and carrier data.
     */
    private void setResumoColetaEmpresa(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_RESUMO_COLETA_EMPRESA.equals(grupo)) {
            
            ResumoColetaBean resumo = new ResumoColetaBean();
            resumo.getCabecalho().setRazaoSocial(campos[1]);
            resumo.getCabecalho().setCnpj(campos[2]);
            resumo.getCabecalho().setInscricaoEstadual(campos[3]);
            resumo.getCabecalho().getEndereco().setRua(campos[4]);
            resumo.getCabecalho().getEndereco().setNumero(campos[5]);
            resumo.getCabecalho().getEndereco().setCep(campos[6]);
            resumo.getCabecalho().getEndereco().setBairro(campos[7]);
            resumo.getCabecalho().getEndereco().setCidade(campos[8]);
            resumo.getCabecalho().getEndereco().setEstado(campos[9]);
            
            preImpressao.setResumo(resumo);
            
            this.gerarJsonColeta = true;
        }
    }

    /**
     * Writes into the carrier object of the current summary, so a 55000 line is expected earlier
     * in the block; needs seven fields.
     */
    private void setResumoColetaTransportadora(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_RESUMO_COLETA_TRANSPORTADORA.equals(grupo)) {
            
            TransportadoraColetaBean transportadora = preImpressao.getResumo().getTransportadora();
            transportadora.setData(campos[1]);
            transportadora.setHora(campos[2]);
            transportadora.setNome(campos[3]);
            transportadora.setCnpj(campos[4]);
            transportadora.setRota(campos[5]);
            transportadora.setRoteiro(campos[6]);
        }
    }

    /**
     * Each 55002 line appends one protocol built from its second field.
     */
    private void setResumoColetaProtocolos(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_RESUMO_COLETA_PROTOCOLOS.equals(grupo)) {
            preImpressao.getResumo().getProtocolos().add(new ProtocoloBean(campos[1]));
        }
    }

    /**
     * The total is stored as the untrimmed second field.
     */
    private void setResumoColetaTotal(PreImpressaoBean preImpressao, String[] campos, String grupo) {
        if (GRUPO_RESUMO_COLETA_TOTAL.equals(grupo)) {
            preImpressao.getResumo().setTotal(campos[1]);
        }
    }

    @Override
    public ReconhecedorPadraoEntrada getReconhecedor() {
        return reconhecedor;
    }

    /**
     * Returns the file-name pattern described at PADRAO_MSG_PRE_IMPRESSAO.
     */
    @Override
    public String getPadraoEntradaDefault() {
        return ConversorImpressaoComPreImpressaoTxt.PADRAO_MSG_PRE_IMPRESSAO;
    }

    @Override
    public MODELO_ME getModelo() {
        return null;
    }
}
