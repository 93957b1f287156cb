/*
 * Base for pre-converters of the ENVIO operation: it matches the message version by reference
 * against getVersaoME(), offers a regex helper that moves an NFref block to the end of ide, and
 * decides whether infRespTec data should be filled. That decision resolves the issuer's
 * hierarchical configuration, falling back to the base one when the lookup throws. It then reads
 * the model's enabled UF list and a yyyyMMdd start date from that configuration, and fills only
 * when the UF check and the date check both pass. Subclasses still supply the conversion itself
 * through preConverterParaString.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe abstrata base para pre conversores para o envio comum a todos modelos (SVC,normal,contingencia off)
 */
abstract public class AbstractPreConversorEnvioBase extends AbstractPreConversorBase
{
    private static final Logger LOG = Logger.getLogger(AbstractPreConversorEnvioBase.class);

    @Override
    public boolean isCompativel(VERSAO_ME versao)
    {
        // Reference comparison instead of the parent's null-guarded equals, so a null argument is
        // accepted when getVersaoME() also returns null.
        if (versao == getVersaoME())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public OPERACAO getOperacao()
    {
        return OPERACAO.ENVIO;
    }
    
    protected String moverNFref(String xmlOobj)
    {
        // Greedy and without DOTALL, so the match runs from the first <NFref> to the last </NFref>
        // on one line; several NFref elements on one line move together as one block, while a
        // block spanning line breaks is not found.
        Pattern pattern = Pattern.compile("<NFref>.*</NFref>");
        Matcher matcher = pattern.matcher(xmlOobj);
        
        String result = xmlOobj;
        if (matcher.find()) {
            // The matched text is removed first, then inserted before every </ide> (String.replace
            // replaces all occurrences); for example "<ide><NFref>x</NFref><a/></ide>" becomes
            // "<ide><a/><NFref>x</NFref></ide>".
            result = xmlOobj.replaceFirst(pattern.pattern(), "").replace("</ide>",
                    matcher.group()+"</ide>");
        }
        return result;
    }
    
    protected KeyedConfigAmbiente obtemConfiguracao(String cnpj)
    {
        return obtemConfiguracao(new UCpfCnpj(cnpj));
    }

    protected KeyedConfigAmbiente obtemConfiguracao(UCpfCnpj cnpj)
    {
        // config hierarquica
        KeyedConfigAmbiente config;
        try
        {
            // The second argument is the same flag getAmbiente passes; any exception is only
            // logged, and the base configuration is returned so a failed lookup does not abort the
            // caller.
            config = ConfigFactoryDelegate.getInstance(cnpj, true);
        }
        catch (Exception e)
        {
            LOG.warn("Erro ao obter configuracao hierarquica: " + e.getMessage());
            config = ConfigFactoryDelegate.getInstance(); // usa a base, como fallback
        }
        return config;
    }

    private String getListaDeUfsHabilitadasConformeModelo(KeyedConfigAmbiente config, VERSAO_ME versao)
    {
        // Tested in the order NFe, NFCe, CTe, MDFe, and the first match wins; each read falls back
        // to that key's own default value when the configuration has none.
        if (versao.getModelo().isNfe())
        {
            return config.getString(MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFE, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFE.getValorDefault());
        }
        if (versao.getModelo().isNfce())
        {
            return config.getString(MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE.getValorDefault());
        }
        if (versao.getModelo().isCte())
        {
            return config.getString(MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_CTE, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_CTE.getValorDefault());
        }
        if (versao.getModelo().isMdfe())
        {
            return config.getString(MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE, MOTOR_KEYS.EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE.getValorDefault());
        }

        LOG.warn("Modelo desconhecido: " + versao.getModelo());
        // An empty list makes devePreencherInformacoesResponsavelTecnico return false, so an
        // unknown model never gets infRespTec.
        return "";
    }

    private Date getDataInicialPreenchimentoResponsavelTecnico(KeyedConfigAmbiente config, VERSAO_ME versao)
    {
        final KeyedConfig.ConfigKey configKeyDataInicial = getConfigKeyDataInicialConformeModelo(versao.getModelo());
        final String dataInicial = config.getString(configKeyDataInicial, configKeyDataInicial.getValorDefault());
        return toDate(dataInicial);
    }

    private KeyedConfig.ConfigKey getConfigKeyDataInicialConformeModelo(MODELO_ME modelo)
    {
        // NFE, CTE and NFCE have their own keys; every other model, MDFE included, uses the MDFE
        // key, and a null modelo throws NullPointerException in the switch.
        switch (modelo)
        {
            case NFE:
                return MOTOR_KEYS.EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_NFE_AAAAMMDD;
            case CTE:
                return MOTOR_KEYS.EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_CTE_AAAAMMDD;
            case NFCE:
                return MOTOR_KEYS.EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE_AAAAMMDD;
        }
        return MOTOR_KEYS.EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE_AAAAMMDD;
    }

    private Date toDate(final String parametro)
    {
        // The configured value must be in the form "20200601"; the parsed date then goes through
        // Data.primeiraHora before it is compared with the emission date.
        return Data.primeiraHora(Data.toDate(parametro, "yyyyMMdd"));
    }

    /**
     * Verifica se o Responsavel Tecnico deve ser preenchido: a UF do emitente deve estar habilitada para o
     * modelo e a data de emissao nao pode ser anterior a data inicial configurada.
     */
    protected boolean devePreencherInformacoesResponsavelTecnico(UF ufEmitente, String emit, Date dataEmissao)
    {
        LOG.info("Verificando se é necessário preencher informação do Responsavel Tecnico (infRespTec)...");

        VERSAO_ME versaoME = getVersaoME();

        // obtem a configuracao do emitente
        KeyedConfigAmbiente keyedConfigAmbiente = obtemConfiguracao(emit);
        // The list is read from the issuer's configuration, so different CNPJs can enable
        // different UFs.
        String listaUfs = getListaDeUfsHabilitadasConformeModelo(keyedConfigAmbiente, versaoME);
        // contains is a plain substring test on the raw list, so "SP,RJ" enables SP without
        // splitting on any separator.
        if (StringUtils.isBlank(listaUfs) || !listaUfs.contains(ufEmitente.getSigla()))
        {
            LOG.warn(String
                .format(
                    "Nao irei preencher o Responsavel Tecnico: a UF do emitente (%s) nao esta habilitada. Lista de UFs habilitadas: %s",
                    ufEmitente.getSigla(), listaUfs));
            return false;
        }

        Date dataInicialPreenchimentoResponsavelTecnico = getDataInicialPreenchimentoResponsavelTecnico(
            keyedConfigAmbiente, versaoME);
        // before is strict, so an emission exactly at the configured start instant is still
        // filled.
        if (dataEmissao.before(dataInicialPreenchimentoResponsavelTecnico))
        {
            LOG.warn(String
                .format(
                    "Nao irei preencher o Responsavel Tecnico: data de emissao do documento (%s) anterior a data inicial do preenchimento (%s)",
                    Data.formatarDataWithTimezone(dataEmissao),
                    Data.formatarDataWithTimezone(dataInicialPreenchimentoResponsavelTecnico)));
            return false;
        }

        LOG.info("Deve ser preenchido informação do Responsavel Tecnico (infRespTec)");
        return true;
    }
}
