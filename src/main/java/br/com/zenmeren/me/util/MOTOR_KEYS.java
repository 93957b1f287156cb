package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.KeyedConfig;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Editable config keys. Each constant carries its default as text and whether it is mapped.
 * Renaming a constant changes the key its stored value is looked up by.
 */
public enum MOTOR_KEYS implements KeyedConfig.ConfigEditavelKey {
	DURACAO_MAXIMA_DE_TEMPO_EM_CONTINGENCIA("180", false)
	, CAMINHO_PASTA_CERTIFICADOS("C:\\Oobj\\Integracao\\Certificados", false)
	, IMPRESSORA_NORMAL("", false)
	, IMPRESSORA_CONTINGENCIA("", false)
	
	, BANDEJA_NORMAL("", false)
	, BANDEJA_CONTINGENCIA("", false)
	
	
	, IMPRESSAO_AUTOMATICA("true", false)
	, IMPRESSAO_AUTOMATICA_CONTINGENCIA("true", false)
	, IMPRIMIR_PELO_MOTOR_IMPRESSAO("true", false)
	
	
	, INTERVALO_REPROCESSAMENTO_FALHA_SEGUNDOS("60", false)
	
	//possibilidade de desativar o envio para o socket de mensagem de svc
	, ENVIAR_MENSAGEM_SERVICO_INDISPONIVEL("false", false)
	
	//tempo em minutos que o servico ficara aguardando a resposta do servidor cujo socket esta ligado.
	, TIMEOUT_ENVIO_MENSAGEM_SERVICO_INDISPONIVEL_MIN("5", false)
	
	, PASTA_GRAVACAO_PROC_AUTORIZADAS(new File(Arquivo.getWritableRootDir(), "Oobj/Integracao/Proc-Autorizadas").getAbsolutePath(), false)
	
	, FORCAR_EMISSAO_CONTINGENCIA_ME_CONSUMADA("false", false)
	
	
	/** Regera xml de substituicao de uma me denegada que eh vinculada a uma me consumada.
	 */
	, REGERAR_RETORNO_SUBSTITUICAO_CONSUMADA("true", false)
	, IGNORAR_FALHA_DPEC_DEPRECATED("false", false)
	
	/** Habilita a pre-conversao dos xml vindos da moagem para evitar que dados invalidos vindos da moagem 
	 * impeçam o envio do XML da NFe
	 */
	, CONV_OOBJ_PRE_TRATAR("true", false)
	, CONV_OOBJ_REMOVER_ACENTUACAO("false", false)
	, CARACTERES_REMOVIDOS_NA_CONVERSAO("", false)
	
	, PERMITIR_CONTINGENCIA_FALHA_COMUN_ENVIO("false", false)
	
	//Desativa a geração do arquivo de retorno ao setar o status final tendo status pendente
	, RETORNA_ARQUIVO_RETORNO_STATUS_FINAL("true", false)

	
	//somente para MAPEADO
	, RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_CFE("true", true)
	//somente para MAPEADO
	, RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_NFCE("true", true)
	

	, COMPLETA_NFE2_DATA_INICIO_AAAAMMDD("20110401", false)

	
	/**
	 * Tipo de emissao ativo, por modelo de documento.
	 */
	, TIPO_EMISSAO_ATIVO(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString(), false)
	, TIPO_EMISSAO_ATIVO_CTE(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString(), false)
	, TIPO_EMISSAO_ATIVO_NFCE(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString(), false)
	, TIPO_EMISSAO_ATIVO_MDFE(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString(), false)
	
	, EMAIL_ANEXO_ENVIAR_BOLETO_POR_PADRAO("true", false)
	
	
	, EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFE("AL|AM|MS|PE|PR|SC|TO", false)
	, EMISSAO_LISTA_UF_PREENCHER_HASH_CSRT_RESPONSAVEL_TECNICO_PARA_MODELO_NFE("", false)
	, EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_NFE_AAAAMMDD("20190507", false)
	, EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE("AL|AM|MS|PE|PR|TO", false)
	, EMISSAO_LISTA_UF_PREENCHER_HASH_CSRT_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE("", false)
	, EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_NFCE_AAAAMMDD("20190507", false)
	, EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_CTE_AAAAMMDD("20180910", false)
	, EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_CTE("", false)
	, EMISSAO_LISTA_UF_PREENCHER_QRCODE_PARA_MODELO_CTE("AC|AL|AM|BA|CE|DF|ES|GO|MA|PA|PB|PI|RJ|RN|RO|RS|SC|SP|TO|MG|PR", false)
	, EMISSAO_DATA_INICIAL_PREENCHER_QRCODE_PARA_MODELO_CTE_AAAAMMDD("20180910", false)
	, EMISSAO_LISTA_UF_PREENCHER_QRCODE_PARA_MODELO_MDFE("", false)
	, EMISSAO_DATA_INICIAL_PREENCHER_QRCODE_PARA_MODELO_MDFE_AAAAMMDD("20180910", false)
	, EMISSAO_LISTA_UF_PREENCHER_HASH_CSRT_RESPONSAVEL_TECNICO_PARA_MODELO_CTE("", false)
	, EMISSAO_LISTA_UF_PREENCHER_DADOS_FIXOS_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE("", false)
	, EMISSAO_LISTA_UF_PREENCHER_HASH_CSRT_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE("", false)
	, EMISSAO_DATA_INICIAL_PREENCHIMENTO_RESPONSAVEL_TECNICO_PARA_MODELO_MDFE_AAAAMMDD("20190701", false)
	, HABILITAR_GRAVAR_PROC_EVENTO("false", false)
	, BLOQUEAR_INUTILIZACAO_DFE_COM_EPEC_HOMOLOGADO("true", false)

	, URL_ENTREGADOR_WALMART("https://portalnfe.entregador.example/Gnfe_Port_ws/cls_403_nfe_xml.asmx", false)
	, URL_ENTREGADOR_2_WALMART("https://portalnfe.entregador.example/Gnfe_Port_ws/cls_403_nfe_xml.asmx?wsdl", false)
	
	
	/** Configuração visível ao usuário (empresa) na tela de configuração de integração.
	 * 
	 * Se a UF configurada aqui retornar o código de resposta 999 (favor repetir o envio, ou fale com a sefaz),
	 * essa rejeição será tratada como permanente.
	 */
	, LISTA_UF_REJEICAO_999_PERMANENTE("", true)
	
	, LISTA_UF_CONSULTAR_SITUACAO_EPEC_ANTES_DO_ENVIO_DFE("PR", true)
	

	, INTERVALO_SEGUNDOS_CONSULTA_SITUACAO_EPEC("360", true)
	
	
	, QTDE_THREADS_INTEGRACAO_ECANHOTO_MOTOR("1", false)
	
	/**
	 * Controla se a integração com o eCanhoto está ativa no motor.
	 */
	, INTEGRACAO_ECANHOTO_ATIVA("false", false)
	
	/**
	 * ITOKEN da empresa no serviço eCanhoto.
	 */
	, INTEGRACAO_ECANHOTO_ITOKEN("da39a3ee5e6b4b0d3255bfef95601890afd80709", true)
	
	/**
	 * Controla qual será a URL para envio dos dados da integração com o eCanhoto, caso esteja vazio, será usada a URL padrão.
	 */
	, INTEGRACAO_ECANHOTO_URL_PERSONALIZADA("", true)
	
	, INTERVALO_REPROCESSAMENTO_CONTINGENCIA_FALHA_SEGUNDOS("5", true)
	
	
	, NAO_OBTER_RESULTADO_DE_OPERACAO_ANTERIOR_MC_DONALDS_SOCKET("false", false)
	
	/*
	 * Define se os documentos enviados por moagem e que ainda nao foram tentados na SEFAZ, 
	 * entrarao em processo de contingencia indicado pela SEFAZ para tais modelos de ME.
	 */
	, ATIVAR_CONTINGENCIA_INCREMENTAL("false", false)
	, TEMPO_ENVIO_AUTOMATICO_CTE_SVC_SEGUNDOS("-1", true)

	, ENVIO_AUTOMATICO_CTE_SVC_JUSTIFICATIVA("", true)
	, GERAR_MENSAGEM_ABORT("true", true)
	, ATIVAR_KILL_CTE_SVC("true", true)
	, JUSTIFICATIVA_CANCELAMENTO_KILL_CTE_SVC(
		"Cancelamento da CTe com chave de acesso [chaveAcessoSefaz] devido duplicidade com a CTe chave de acesso [chaveAcessoSvc] em ambiente SVC.",
		true)
	
	/** 
	 * Todos os modelos deste parametro serao enviados por moagem sincrona
	 */
	, MODELOS_ENVIO_SINCRONO("", true)
	
	, TAMANHO_MAXIMO_XML_KBPS_NFE("500", true)
	, TAMANHO_MAXIMO_XML_KBPS_NFCE("500", true)
	, TAMANHO_MAXIMO_XML_KBPS_CTE("512", true)
	, TAMANHO_MAXIMO_XML_KBPS_MDFE("2048", true)
	
	/** Armazena arquivo SOAP de comunicações habilitado o log de debug da classe de pre-envio
	 */
	, ARMAZENAR_HISTORICO_ENVIO_DFES("false", false)
	
	/*
	 * Define o numero maximo de tentativas que os documentos fiscais aguardarao para a abertura do sistema de
	 * contingencia de forma indevida. Este parametro altera o valor padrao definido no codigo fonte. Os valores
	 * devem estar separados por barra. Ex: 30|5|1
	 */
	, LIMITES_TENTATIVA_CONSUMO_INDEVIDO("",true)
	
	/*
	 * Permite alterar o intervalo de tempo de tentativas de consumo indevido de acordo com as tentativas atuais.
	 * O valor padrao definido no codigo fonte sera sobreposto caso este parametro esteja com algum valor. Os valores
	 * inseridos devem separados por barra e seguir em ordem crescente. Caso o parametrio esteja vazio, o motor ira  
	 * utilizar o fonte padrao. Ex: 300|600|900|1800|1800|1800
	 */
	, INTERVALO_PROGRESSIVO_CONSUMO_INDEVIDO("",true)
	
	/*
	 * Determina o tempo limite de monitoramento do servico para a 
	 * funcionalidade de inspecao de saude
	 */
	, TIMEOUT_MONITORAMENTO_SERVICO_SAUDE(10+"", false)
	
	;

	/**
	 * Defaults are strings even for numbers and booleans, and are parsed by the config reader.
	 */
	private final String valorDefault;
	
	/** Indica se a configuracao e mapeada.
	 */
	private final Boolean isMapeado;

	private MOTOR_KEYS(String valorDefault, boolean isMapeado) {
		this.valorDefault = valorDefault;
		this.isMapeado = isMapeado;
	}
	
	/**
	 * Reads the current configured value, not the default.
	 */
	public String getValor() {
		return MEConfig.getInstance().getString(this);
	}
	
	@Override
	public String getValorDefault() {
		return valorDefault;
	}
	
	public Boolean getIsMapeado() {
		return isMapeado;
	}
	
	/**
	 * The fixed order is primary first, then secondary.
	 */
	public static List<MOTOR_KEYS> getEntregadoresWalmart() {
		return Arrays.asList(
			MOTOR_KEYS.URL_ENTREGADOR_WALMART, MOTOR_KEYS.URL_ENTREGADOR_2_WALMART
		);
	}
	
	
	/**
	 * Model codes must match a '|' separated entry exactly. For example, "55|65" matches "65" but
	 * not " 65". An empty setting means no model is synchronous.
	 */
	public static boolean isSincronoByCodigoModelo(KeyedConfigAmbiente config, String codigoModelo){
		String modelosConfig = config.getString(MOTOR_KEYS.MODELOS_ENVIO_SINCRONO);
		if(StringUtils.isNotEmpty(modelosConfig) 
				&& Arrays.asList(modelosConfig.split("\\|")).contains(codigoModelo)){
			return true;
		}
		return false;
	}

}
