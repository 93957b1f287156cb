package br.com.zenmeren.me.negocio;

import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.model.entidades.cfe.DocumentoCFe;
import br.com.zenmeren.model.entidades.cfe.DocumentoEventoCFe;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.util.exception.ValidacaoException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.utils.core.exceptions.PersistenciaException;

/**
 * Gravacao dos CF-e SAT (vendas e cancelamentos) no modelo novo de dados.
 */
public class NCFeSAT extends ObjetoNegocio<CFe> {

	private static final Logger LOG = Logger.getLogger(NCFeSAT.class);
	private static final long serialVersionUID = 2257190522837318134L;

	/**
	 * Grava a venda com o seu XML. Um CF-e ja gravado com a mesma chave e ambiente e atualizado, nao
	 * repetido.
	 */
	public CFe salvar(DocumentoCFe documento) throws ValidacaoException {
		CFe cfe = documento.getDFe();
		// The lookup is by key and environment, so the same key in the other environment is
		// inserted as a separate CF-e.
		CFe gravado = pesquisar(cfe.getChaveAcesso(), cfe.getTipoAmbiente());
		if (gravado == null) {
			incluir(cfe);
			return cfe;
		}
		// Copying the stored id makes alterar update that row instead of inserting a second one;
		// the incoming object's fields replace the stored ones.
		cfe.setId(gravado.getId());
		return alterar(cfe);
	}

	/**
	 * Grava o cancelamento (evento e XML); quando o SAT o aceitou, o CF-e passa a cancelado.
	 */
	public void salvar(DocumentoEventoCFe documento, boolean sucesso) throws ValidacaoException {
		// The event is recorded even when the SAT refused the cancellation. Only the status change
		// depends on sucesso.
		getDaoService().incluir(documento.getEventoDFe());
		// Short-circuit: with sucesso false the status is not touched and nothing is logged.
		if (sucesso && !atualizarStatus(documento.getChaveAcessoType(), STATUS_DFE.CANCELADA)) {
			LOG.warn("CF-e cancelado nao encontrado: " + documento.getChaveAcesso());
		}
	}

	/**
	 * O CF-e da chave (em qualquer ambiente); null quando nao ha.
	 */
	public CFe pesquisarChaveAcesso(ChaveAcesso chaveAcesso) {
		// With several matches across environments, the one with the highest id is returned.
		return pesquisar(chaveAcesso.getNoMask(), null);
	}

	/**
	 * O XML vigente do CF-e da chave no ambiente; null quando nao ha.
	 */
	public DocumentoCFe pesquisarDocumentoVigenteByChaveAcesso(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente)
			throws PersistenciaException {
		CFe cfe = pesquisar(chaveAcesso.getNoMask(), ambiente.getValue());
		return cfe != null ? (DocumentoCFe) cfe.getDocumentoVigente() : null;
	}

	/**
	 * @return false quando nenhum CF-e tem a chave
	 */
	public boolean atualizarStatus(ChaveAcesso chaveAcesso, STATUS_DFE status) {
		Map<String, Object> parametros = new HashMap<String, Object>();
		// The enum name, not its ordinal, is what gets stored in statusDFe.
		parametros.put("status", status.name());
		parametros.put("chaveAcesso", chaveAcesso.getNoMask());
		// There is no environment condition, so every CF-e with this key changes status in both
		// environments.
		return getDaoService().executarJpaqlDeleteOrUpdate(
				"update CFe bean set bean.statusDFe = :status where bean.chaveAcesso = :chaveAcesso", parametros) > 0;
	}

	/** tipoAmbiente null: qualquer ambiente. */
	private CFe pesquisar(String chaveAcesso, Integer tipoAmbiente) {
		Map<String, Object> parametros = new HashMap<String, Object>();
		parametros.put("chaveAcesso", chaveAcesso);
		StringBuilder jpql = new StringBuilder("select bean from CFe bean where bean.chaveAcesso = :chaveAcesso");
		if (tipoAmbiente != null) {
			jpql.append(" and bean.tipoAmbiente = :tipoAmbiente");
			parametros.put("tipoAmbiente", tipoAmbiente);
		}
		// Newest id first, so when duplicates exist the last inserted one is returned.
		List<?> cfes = getDaoService().executarJpaql(jpql.append(" order by bean.id desc").toString(), parametros).getList();
		return cfes.isEmpty() ? null : (CFe) cfes.get(0);
	}
}
