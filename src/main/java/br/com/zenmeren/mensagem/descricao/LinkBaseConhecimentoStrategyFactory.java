package br.com.zenmeren.mensagem.descricao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.mensagem.cstat.Cstat;

/**
 * Stand-in: link do artigo da base de conhecimento do fabricante sobre um cStat. A base de conhecimento e um
 * servico externo que nao se tem aqui, entao nenhum cStat tem link (a descricao e sempre null).
 */
public final class LinkBaseConhecimentoStrategyFactory {

	/** Estrategia que da o link de um cStat. */
	public interface LinkBaseConhecimentoStrategy {
		String getDescricao(Cstat cstat);
	}

	/**
	 * One shared strategy with no state; it returns null for every cStat, including a null one.
	 */
	private static final LinkBaseConhecimentoStrategy SEM_LINK = new LinkBaseConhecimentoStrategy() {
		@Override
		public String getDescricao(Cstat cstat) {
			return null;
		}
	};

	private static final LinkBaseConhecimentoStrategyFactory INSTANCIA = new LinkBaseConhecimentoStrategyFactory();

	private LinkBaseConhecimentoStrategyFactory() {
	}

	/**
	 * modelo and operacao are not read, so every call returns the same single instance whatever
	 * its arguments.
	 */
	public static LinkBaseConhecimentoStrategyFactory getFactory(MODELO_ME modelo, OPERACAO operacao) {
		return INSTANCIA;
	}

	public LinkBaseConhecimentoStrategy getStrategy() {
		return SEM_LINK;
	}
}
