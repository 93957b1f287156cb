package br.com.zenmeren.me.consulta;

import br.com.zenmeren.dfe.facade.MEFacadeFactory;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.RetConsSit;
import br.com.zenmeren.util.UF;

import oobj.nfe.negocio.envionfe.FalhaComunicacaoException;
import oobj.nfe.negocio.envionfe.RespostaInvalidaException;

import org.apache.log4j.Logger;
import org.utils.core.mensagem.Mensagem;
import org.utils.core.mensagem.TypeMessage;

/**
 * Consulta a situacao de um DF-e (consSit) no web service da UF autorizadora.
 */
public class XmlConsultarImpl {

	private static final Logger LOG = Logger.getLogger(XmlConsultarImpl.class);

	/**
	 * Created eagerly. The class has no instance fields, so the single shared instance holds no
	 * per-call state.
	 */
	private static final XmlConsultarImpl INSTANCE = new XmlConsultarImpl();

	public static XmlConsultarImpl getInstance() {
		return INSTANCE;
	}

	/**
	 * A situacao do DF-e na SEFAZ. Sem UF, vale a UF emitente da chave.
	 *
	 * @throws ConsultarException se a SEFAZ nao respondeu ou a resposta nao foi entendida
	 */
	public RetConsSit consultar(IChaveAcesso chave, VERSAO_ME versao, TIPO_AMBIENTE ambiente, UF uf) throws ConsultarException {
		UF autorizadora = uf != null ? uf : chave.getUfEmitente();
		try {
			RetConsSit ret = MEFacadeFactory.getFacade(versao, autorizadora, ambiente, null).consultar(chave);
			// Logged at debug level for every query, with the unmasked key and the returned cStat.
			LOG.debug("Consulta " + chave.getNoMask() + ": " + ret.getCStat());
			return ret;
		} catch (FalhaComunicacaoException | RespostaInvalidaException e) {
			throw new ConsultarException(new Mensagem("Falha ao consultar o DF-e " + chave.getNoMask() + " na SEFAZ: " + e.getMessage(),
					TypeMessage.ERRO), e);
		}
	}
}
