package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.me.recepcao.exception.VendaDuplicadaException;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.util.UCpfCnpj;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe base onde implementa o processo padrao de tratamento das mensagens e define metodos abstrato
 * para preTratamento do conteudo, e tambem para a conversao da mensagem.
 */
abstract public class AbstractPreConversorBase implements PreConversor
{
    private static final Logger LOG = Logger.getLogger(AbstractPreConversorBase.class);

    /**
     * Validation starts off; it can only be switched on through the setter, which refuses it when
     * the subclass does not support it.
     */
    private boolean fazerValidacao = false;

    @Override
    public boolean isFazerValidacaoAntes()
    {
        return fazerValidacao;
    }

    @Override
    public void setFazerValidacaoAntes(boolean fazerValidacao)
    {
        // Turning validation on in a pre-converter without support fails here, at configuration
        // time, rather than later during conversion. Turning it off is always accepted.
        if (fazerValidacao && !suportaValidacao())
        {
            throw new NotImplementedException("Validacao nao implementada no pre-conversor "
                + getClass().getSimpleName());
        }
        this.fazerValidacao = fazerValidacao;
    }

    protected abstract boolean suportaValidacao();

    /**
     * cotem a implementacao das opcionais operacoes mais especificas de tratamento da mensagem e até mesmo
     * validacoes iniciais. <BR>
     * implementa por default apenas um get do conteudo.
     * 
     * @param emsg mensagem a tratar antes de chamar a conversao
     * @param ecustom infos de customizacao
     * @return mensagem "tratada"
     * @throws ConversaoException erro na conversao. se falhar, este evento
     *         "nunca" tera sua mensagem recebida recepcao
     */
    protected EMensagemCrua preTratar(EMensagemCrua emsg, EConteudoCustomizado ecustom)
        throws ConversaoException
    {
        return emsg;
    }

    /**
     * Sizes are compared in whole kilobytes using character count, so a 1023-character content
     * counts as 0 KB and 2047 characters as 1 KB.
     */
    private void validarTamanhoArquivoPorVersao(MODELO_ME modeloMe, String conteudoConvertido)
        throws ConversaoException
    {
        // Default limit used when the model is null or unmapped; a mapped model replaces it with
        // the configured value, even if that value is empty.
        String tamanhoMaximoDfe = "500";
        int tamanhoArquivo = conteudoConvertido.length() / 1024;

        if (modeloMe != null)
        {
            LOG.debug("Verificando o tamanho do arquivo excede a configuração do modelo em KBps.");
            KeyedConfigAmbiente config = ConfigFactoryDelegate.getInstance();
            switch (modeloMe)
            {
                case NFE:
                    tamanhoMaximoDfe = config.getString(MOTOR_KEYS.TAMANHO_MAXIMO_XML_KBPS_NFE);
                    break;
                case CTE:
                    tamanhoMaximoDfe = config.getString(MOTOR_KEYS.TAMANHO_MAXIMO_XML_KBPS_CTE);
                    break;
                case NFCE:
                    tamanhoMaximoDfe = config.getString(MOTOR_KEYS.TAMANHO_MAXIMO_XML_KBPS_NFCE);
                    break;
                case MDFE:
                    tamanhoMaximoDfe = config.getString(MOTOR_KEYS.TAMANHO_MAXIMO_XML_KBPS_MDFE);
                    break;
                default:
                    LOG.info(String
                        .format("Modelo %s não mapeado para configurações de tamanho de xml. Irei usar o tamanho padrão ",
                            modeloMe.getDescricao()));
            }
        }

        // An empty or non-positive limit skips the check. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (StringUtils.isEmpty(tamanhoMaximoDfe) || Integer.valueOf(tamanhoMaximoDfe) <= 0)
        {
            LOG.error(String.format(
                "Tamanho maximo de : %s kbps definido na configuração é invalido. Irei ignorar a validação:",
                tamanhoMaximoDfe));
            return;
        }

        // The limit itself is allowed: with a limit of 500, a content of 500 KB passes and 501 KB
        // is rejected.
        if (tamanhoArquivo > Integer.valueOf(tamanhoMaximoDfe))
        {
            LOG.error(String.format(
                "Tamanho do arquivo %s kbps excedeu limite estabelecido na config por modelo de %s kbps",
                tamanhoArquivo, tamanhoMaximoDfe));
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoTamanhoMensagemExcedeuOobj());
        }
        else
        {
            LOG.debug("Arquivo dentro do tamanho esperado.");
        }
    }

    @Override
    public EMensagemCrua preConverter(EMensagemCrua emsg, EConteudoCustomizado ecustom)
        throws ConversaoException
    {
        // Pre-treatment runs before validation, so validation sees the treated content and not the
        // raw one.
        emsg = preTratar(emsg, ecustom);
        if (isFazerValidacaoAntes())
        {
            validarMensagemCrua(emsg.getConteudo());
        }

        try
        {
            String conteudoConvertido = preConverterParaString(emsg, ecustom);
            // The size check applies to the converted content, and it runs before the content is
            // replaced in the message.
            validarTamanhoArquivoPorVersao(emsg.getMetaMensagem().getModelo(), conteudoConvertido);
            emsg.setConteudo(conteudoConvertido);
            return emsg;
        }
        catch (VendaDuplicadaException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            if (isFazerValidacaoAntes())
            {
                LOG.error("Erro inesperado: falha na pre-conversao sendo q passou na pre-validacao", e);
            }
            else
            {
                LOG.warn(
                    "Houve falha na pre-conversao, tentarei forcar a validacao embora desabilitada para "
                        + "este pre conversor para dar melhor retorno: " + e.getMessage(),
                    e);
                // Validation is forced here so a ConversaoException from it can replace the
                // generic rejection below. If it passes, the unexpected exception is still thrown.
                validarMensagemCrua(emsg.getConteudo());
            }

            throw new UnexpectedConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
                e.getMessage(), e);
        }
    }

    /**
     * Default does not validate; subclasses that report support for validation are expected to
     * override it.
     */
    protected void validarMensagemCrua(String conteudo)
        throws ConversaoException
    {
        LOG.debug("pre-conversor " + getClass().getSimpleName() + " nao faz validacao");
    }

    protected TIPO_AMBIENTE getAmbiente(UCpfCnpj cnpj)
    {
        return ConfigFactoryDelegate.getInstance(cnpj, true).getAmbiente();
    }

    protected abstract String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
        throws ConversaoException;

    /**
     * A implementaca do comportamento usual eh dizer compativel quando a versao de mensagem eh a mesma do
     * gerado por aqui. Se depois houver uma exceçao, ou tipo de conversao tipo de "1 pra N", entao sera
     * necessario mudar
     * 
     * @param versao versao recebida no envelope
     * 
     * @return true quando a versao pode tratar. Implicitamente finaliza o processo de escolha do conversor
     *         correto, nao continuando para avaliar outros
     */
    @Override
    public boolean isCompativel(VERSAO_ME versao)
    {
        VERSAO_ME versaoME = getVersaoME();
        // A null version from getVersaoME is never compatible, and neither is a null received
        // version.
        if (versaoME != null && versaoME.equals(versao))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    protected ChaveAcesso tratarChaveAcesso(String chaveAcessoStr)
        throws ConversaoException
    {
        // An unparseable key is detected by a blank string form and turned into a rejection that
        // carries the original text.
        ChaveAcesso chave = new ChaveAcesso(chaveAcessoStr);
        if (StringUtils.isBlank(chave.toString()))
        {
            LOG.warn("Chave de acesso inválida. Lançando exceção de falha de conversao");
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoChaveAcessoInvalida(chaveAcessoStr));
        }
        return chave;
    }
}
