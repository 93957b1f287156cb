package br.com.zenmeren.mensagem;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.mensagem.cstat.Cstat;
import br.com.zenmeren.mensagem.internal.MensagemDefault;
import br.com.zenmeren.mensagem.resolver.MensagemResolverFactory;

/**
 * Cria as mensagens a partir do cStat, com a descricao do catalogo do modelo. O catalogo e carregado quando a
 * classe e inicializada.
 */
public enum MensagemFactory {

	/**
	 * Stateless; the enum form only provides a single instance.
	 */
	INSTANCIA;

	/** Mensagem do codigo com a descricao do catalogo (ou, sem ela, a de codigo nao catalogado). */
	public static Mensagem mensagem(Cstat cstat, MODELO_ME modelo) {
		return mensagem(cstat, null, modelo, null);
	}

	/**
	 * Mensagem do codigo com a descricao dada (xMotivo do retorno) ou, se ela for vazia, a do catalogo do
	 * modelo; sem codigo, null. A operacao nao muda a descricao: os codigos tem o mesmo sentido em todas as operacoes.
	 */
	public static Mensagem mensagem(Cstat cstat, String descricao, MODELO_ME modelo, OPERACAO operacao) {
		// A null cstat, as from a blank String code, gives null rather than an exception.
		if (cstat == null) {
			return null;
		}
		// A whitespace-only descricao counts as empty, so the catalog is used.
		String texto = StringUtils.isNotBlank(descricao) ? descricao
				: MensagemResolverFactory.resolver(modelo).getDescricao(cstat);
		// When the catalog has no text, e.g. code 777 gives "Código 777 não catalogado".
		if (texto == null) {
			texto = "Código " + cstat.getCodigoString() + " não catalogado";
		}
		return new MensagemDefault(cstat, texto, modelo);
	}
}
