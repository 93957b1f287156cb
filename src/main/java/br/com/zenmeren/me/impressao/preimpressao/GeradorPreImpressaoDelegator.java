package br.com.zenmeren.me.impressao.preimpressao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.TipoPreImpressao;
import br.com.zenmeren.me.impressao.ConfigImpressao;
import br.com.zenmeren.me.impressao.preimpressao.impl.GeradorPreImpressaoImpl;

/**
 * Delegator do Gerador de Pré Impressão.
 */
public class GeradorPreImpressaoDelegator {

	/**
	 * Mensagem de erro quando não é possível identificar o gerador de pre impressao
	 */
	public static final String MENSAGEM_TIPO_PRE_IMPRESSAO = "Não foi possível identificar um Gerador de Pré Impressão.";
	
	/**
	 * Cached delegator, filled on the first getInstance call and reused afterwards; getInstance
	 * never resets it.
	 */
	private static GeradorPreImpressaoDelegator geradorPreImpressaoDelegator;
	
	private GeradorPreImpressaoDelegator(){
	}

	/**
	 * Retorna uma instância do GeradorPreImpressaoDelegator implementado pela respectiva 
	 * factory da aplicação, uma vez que são objetos stateless, a mesma instancia sera utilizada durante a vida
	 * do gerenciador de impressao.
	 *
	 * @return a instância do GeradorPreImpressaoDelegator.
	 */
	public static GeradorPreImpressaoDelegator getInstance(){
		// Lazy initialisation without synchronisation, so two threads calling here at the same
		// moment can both ask the factory for an instance.
		if(geradorPreImpressaoDelegator == null){
			geradorPreImpressaoDelegator = FactoryUtil.getFactory().get(GeradorPreImpressaoDelegator.class);
		}
		return geradorPreImpressaoDelegator;
	}

	/**
	 * Obtém um Gerador de Pré Impressão com base em um tipo de impressão.
	 *
	 * @param config encapsula os dados para impressão.
	 * @param tipoPreImpressao o tipo de pré impressão a ser utilizado para obter o gerador.
	 *
	 * @return o gerador de pré impressão utilizado
	 *
	 * @throws {@link GeradorPreImpressaoException} erro na recuperação da pré impressão
	 *
	 */
	public GeradorPreImpressao delegate(ConfigImpressao config, String tipoPreImpressao) throws GeradorPreImpressaoException {
		// An unrecognised name is turned into the same exception as an unsupported type, so
		// callers see one message for both cases.
		final TipoPreImpressao tipo = TipoPreImpressao.fromString(tipoPreImpressao);
		if (tipo != null) {
			return delegate(config, tipo);
		} else {
			throw new GeradorPreImpressaoException(MENSAGEM_TIPO_PRE_IMPRESSAO);
		}
	}

	/**
	 * Obtém um Gerador de Pré Impressão com base em um tipo de impressão.
	 *
	 * @param config encapsula os dados para impressão.
	 * @param tipoPreImpressao o tipo de pré impressão a ser utilizado para obter o gerador.
	 *
	 * @return o gerador de pré impressão selecionado pelo delegator de acordo com o parametro informado
	 *
	 * @throws {@link GeradorPreImpressaoException} erro na recuperação da pré impressão
	 */
	public GeradorPreImpressao delegate(ConfigImpressao config, TipoPreImpressao tipoPreImpressao) throws GeradorPreImpressaoException {

		// ACOMPANHAMENTO_PANPHARMA is the only type that yields a generator; any other value, null
		// included, throws. A new generator is built on every call.
		if (TipoPreImpressao.ACOMPANHAMENTO_PANPHARMA.equals(tipoPreImpressao)) {
			return new GeradorPreImpressaoImpl(config);
		} else {
			throw new GeradorPreImpressaoException(MENSAGEM_TIPO_PRE_IMPRESSAO);
		}
	}

}
