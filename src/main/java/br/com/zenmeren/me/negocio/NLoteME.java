/*
 * Looks up electronic fiscal documents (MEs) and the batch links (lotes) they were sent in, counts
 * and lists them, and exports their XML procs together with their events. Most queries follow one
 * pattern: a StringBuilder collects JPQL fragments that each begin with " and ", a map collects
 * the matching named parameters, and both go to the DAO, together with an example entity of the
 * model's subclass or inside a full select. The static buildJpql(EFiltroMensagemEletronica, Map)
 * is the main filter builder, and getRecordScroller joins it after "where 1 = 1" for paged
 * scrolling. Further groups of methods decide whether a document may be printed, fill in QR codes
 * through a factory-provided generator, and read or update the newer DFe entities by access key
 * and environment.
 */
package br.com.zenmeren.me.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.exception.TokenNaoEncontradoException;
import br.com.zenmeren.me.entidade.EFiltroEvento;
import br.com.zenmeren.me.entidade.EFiltroME;
import br.com.zenmeren.me.entidade.EFiltroMensagemEletronica;
import br.com.zenmeren.me.entidade.ELoteMDFe;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo.STATUS_ME;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.ELotePojo.STATUS_LOTE;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.entidade.evento.EEventoNFe;
import br.com.zenmeren.me.reader.ModeloEntidadeUtils;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.dfe.IDFeEntregavel;
import br.com.zenmeren.model.entidades.cte.CTe;
import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.model.entidades.mdfe.MDFe;
import br.com.zenmeren.model.entidades.nfce.NFCe;
import br.com.zenmeren.model.entidades.nfe.NFe;
import br.com.zenmeren.model.support.ChaveUnicaUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.entidade.ECliente;
import br.com.zenmeren.nfe.entidade.EFilial;
import br.com.zenmeren.nfe.entidade.EUnidadeCliente;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.nfe.negocio.ObjetoNegocio;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.NfeProcDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TNfeProc;
import br.inf.portalfiscal.nfe.TProtNFe;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.utils.core.domain.base.TransferObject;
import org.utils.core.exceptions.NaoAutorizadoException;
import org.utils.core.exceptions.SystemException;
import org.utils.core.listagem.SortDirection;
import org.utils.core.listagem.ValueList;
import org.utils.core.listagem.ValueListInfo;
import org.utils.core.listagem.scroller.ValueListRecordScroller;
import org.utils.core.listagem.scroller.ValueListScroller;

/**
 * Business object whose queries run through the DAO service returned by getDaoService() from
 * ObjetoNegocio. Apart from the logger it keeps no state of its own, so each method builds its
 * query and parameters from scratch.
 */
public class NLoteME extends ObjetoNegocio<TransferObject<Long>> {

    private static final long serialVersionUID = 273505511399145626L;
    private static final Logger LOG = LoggerFactory.getLogger(NLoteME.class);

    /**
     * The constructor is private, so instances are only obtained through getInstance.
     */
    private NLoteME() {
    }

    /**
     * Returns the instance that FactoryUtil's factory manages for this class, which is how other
     * business classes, such as NEventoDFe here, are reached too.
     */
    static public NLoteME getInstance() {
        return FactoryUtil.getFactory().get(NLoteME.class);
    }
   
    /**
     * With one status the quoted value is compared with =, and with several each value is quoted inside
     * in(). The example entity carries environment and receiving UF as filters. Tipo de emissao is
     * cleared so it does not filter.
     */
    public EMensagemEletronicaPojo consultarQualquerME(TIPO_AMBIENTE tpAmb, UF uf, MODELO_ME mod, STATUS_ME[] status) throws NaoEncontradoException {
        StringBuilder jpql = new StringBuilder(512);

        // A null or empty status array adds no condition, so the query is limited only by the
        // fields set on the example entity.
        if (status != null && status.length > 0) {
            // The status filter is on the ME's current batch link (loteMeVigente), not on a column
            // of the ME itself.
            jpql.append(" and bean.loteMeVigente.statusString ");
            if (status.length == 1) {
                // Single status, compared as a quoted value.
                jpql.append(new StringBuilder("= '").append(status[0].getValue()).append("'").toString());
            }
            else {                    
                // With two statuses A and B the fragment reads "in ('A', 'B') ". The comma is
                // written only before elements that are not last, so no trailing separator
                // appears.
                jpql.append("in (");                    
                for (int i = 0; i < status.length; i++) {
                    jpql.append("'").append(status[i].getValue()).append("'");
                    if (i != status.length - 1) {
                        jpql.append(", ");
                    }
                }
                jpql.append(") ");
            }
        }

        // The concrete entity class is chosen by model, so the DAO queries the table of that model
        // only.
        EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(mod);
        eme.setTipoEmissao(null);
        eme.setAmbiente(tpAmb);
        eme.setUfReceptora(uf);
        
		// The parameter map is empty because every status value was written into the JPQL text
		// directly.
		eme = getDaoService().consultarObjeto(eme,
				jpql.toString(), new HashMap<String, Object>());

        // A null result from the DAO becomes NaoEncontradoException, so this method never returns
        // null.
        if (eme == null) {
            throw new NaoEncontradoException();
        }

        return eme;
    }

	/**
	 * Looks up a document by access key first, and when nothing matches it tries again with the
	 * emitter CNPJ, number, series, model and year taken from the same key.
	 */
	public EMensagemEletronicaPojo consultaDfePorChaveAcessoOuDadosNota(IChaveAcesso chAcesso, TIPO_AMBIENTE tpAmb)
			throws NaoEncontradoException {
		try {
			return consultarME(chAcesso, tpAmb);
		} catch (NaoEncontradoException e) {
			LOG.warn("Consulta por chave de acesso {} não encontrou DFe, vou tentar pelos dados da nota.", chAcesso);
			// The document number is turned into a String and back into an Integer, and the
			// four-digit year from the key limits the fallback search to emission dates inside
			// that calendar year. A NaoEncontradoException from this second lookup reaches the
			// caller.
			return consultarDFe(chAcesso.getCnpjEmitente(),
					Integer.parseInt(new StringBuilder().append(chAcesso.getNumrDocFiscal()).toString()),
					chAcesso.getSerie(), chAcesso.getModelo(), Integer.parseInt(chAcesso.getAno4Digitos()), tpAmb);
		}
	}

    /**
     * Returns null instead of throwing when the key is not found. A SystemException raised by
     * consultarME is not caught here and still reaches the caller.
     */
    public EMensagemEletronicaPojo consultarPorChaveAcesso(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente) {

        EMensagemEletronicaPojo me = null;
        try {
            me = consultarME(chaveAcesso, ambiente);
        } catch (NaoEncontradoException e) {
            // A missing document is logged only at debug level, because this variant treats
            // absence as a normal outcome.
            LOG.debug(new StringBuilder("Nao encontrado mensagem no banco com chave: ").append(chaveAcesso)
                .append(" .").append(e).toString());
        }
        return me;
    }

    /**
     * A partial key is matched as a prefix with like and a full key by equality, in both cases on
     * the unmasked digits. The example entity supplies the model's class and the environment.
     */
    public EMensagemEletronicaPojo consultarME(IChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) throws NaoEncontradoException {           
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        if (chaveAcesso.isParcial()) {
            jpql.append(" and bean.chaveAcessoString like :chaveAcesso ");
            // For a partial key such as the first 20 digits, the parameter becomes those digits
            // followed by "%", so every key beginning with them matches.
            params.put("chaveAcesso", new StringBuilder().append(chaveAcesso.getNoMask()).append("%").toString());
        }
        else {
            jpql.append(" and bean.chaveAcessoString = :chaveAcesso ");
            params.put("chaveAcesso", chaveAcesso.getNoMask());
        }
        
        EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(chaveAcesso.getModelo());
        eme.setAmbiente(tpAmb);
        // Emission type is cleared on the example so that documents of any emission type match.
        eme.setTipoEmissao(null);

        try {
			eme = getDaoService().consultarObjeto(eme, jpql.toString(), params);            
        }
        catch (SystemException e) {
			LOG.error(new StringBuilder("Sem conexao com o banco: ").append(e.getMessage()).toString(), e);
			throw new SystemException(chaveAcesso.getNoMask());
        }
        catch (Exception e) {
			LOG.error(new StringBuilder("Nao consegui abrir conexao: ").append(e.getMessage()).toString(), e);
            eme = null;
        }

        if (eme == null) {
            throw new NaoEncontradoException(chaveAcesso.getNoMask());
        }

        return eme;
    }

    /**
     * Finds one document from its printed data. The emitter CNPJ travels on the example entity,
     * while year, number, series and environment become JPQL conditions.
     */
    public EMensagemEletronicaPojo consultarDFe(UCpfCnpj cnpjEmitente, Integer numDocumento, Integer serie,
            MODELO_ME mod, Integer ano, TIPO_AMBIENTE tpAmb) throws NaoEncontradoException {

        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(mod);
        eme.setTipoEmissao(null);

        eme.setCnpjEmit(cnpjEmitente);

        // When ano is null no date condition is added and the search covers every year.
        obtemCondicaoAnoEmissao(ano, jpql, params);

        jpql.append(" and bean.numrDocumentoFiscal = :numDocumento ");
        params.put("numDocumento", numDocumento);

        jpql.append(" and bean.serie = :serie ");
        params.put("serie", serie);
       
        jpql.append(" and bean.codigoAmbiente = :tipoAmbiente ");
        // The environment is compared through its numeric code, so tpAmb must not be null here.
        params.put("tipoAmbiente", tpAmb.getValue());

        try {
			eme = getDaoService().consultarObjeto(eme, jpql.toString(), params);
        }
        catch (Exception e) {
			LOG.error("Nao consegui abrir conexao: {}", e.getMessage());
            eme = null;
        }

        if (eme == null) {
            // The message names the model description, number, series, emitter and environment
            // text, so the caller can see which lookup failed.
            throw new NaoEncontradoException(String.format("%s de numero %s, serie %s emitido por %s no ambiente de %s nao foi encontrado",
					mod.getDescricao(), numDocumento, serie, cnpjEmitente, tpAmb.getTexto()));
        }

        return eme;
    }

	/**
	 * Same filters as consultarDFe, but over an inclusive number range, returning every match as a
	 * list.
	 */
	public List<EMensagemEletronicaPojo> consultarDFesModeloAntigo(UCpfCnpj cnpjEmitente, Integer numIni,
			Integer numFim, Integer serie, MODELO_ME mod, Integer ano, TIPO_AMBIENTE tpAmb)
			throws NaoEncontradoException {

		StringBuilder jpql = new StringBuilder();
		Map<String, Object> params = new HashMap<String, Object>();
		EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(mod);
		eme.setTipoEmissao(null);

		eme.setCnpjEmit(cnpjEmitente);

		obtemCondicaoAnoEmissao(ano, jpql, params);

		// JPQL between includes both ends, so numIni 10 and numFim 12 match the numbers 10, 11 and
		// 12.
		jpql.append(" and bean.numrDocumentoFiscal between :numIni and :numFim ");
		params.put("numIni", numIni);
		params.put("numFim", numFim);

		jpql.append(" and bean.serie = :serie ");
		params.put("serie", serie);

		jpql.append(" and bean.codigoAmbiente = :tipoAmbiente ");
		params.put("tipoAmbiente", tpAmb.getValue());

		ValueList<EMensagemEletronicaPojo> dfes = null;
		try {
			dfes = getDaoService().listar(eme, null, jpql.toString(),
					params);
		} catch (Exception e) {
			LOG.error("Nao consegui abrir conexao: {}", e.getMessage());
		}

		// A null value list, a null inner list or a list with no elements all count as "nothing
		// found".
		if (dfes == null || dfes.getList() == null || !dfes.hasNext()) {
			throw new NaoEncontradoException(String.format("Nenhum(a) %s na faixa de numero %s-%s, serie %s emitido(a) por %s no ambiente de %s foi encontrado(a)",
					mod.getDescricao(), numIni, numFim, serie, cnpjEmitente, tpAmb.getTexto()));
		}

		return dfes.getList();
	}

    /**
     * The bounds run from the first hour of Jan 1 to the last hour of Dec 31 of the given year,
     * whatever the current time of day.
     */
    private void obtemCondicaoAnoEmissao(Integer ano, StringBuilder jpql, Map<String, Object> params) {
        // With ano null no condition or parameter is added, so callers may pass a null year to
        // search across all years.
        if (ano != null) {
            Calendar anoInicio = Calendar.getInstance();
            // Calendar months are zero-based, so 0 is January and 11 is December. The time of day
            // left by getInstance is normalised next by primeiraHora and ultimaHora.
            anoInicio.set(ano, 0, 1);

            Calendar anoFim = Calendar.getInstance();
            anoFim.set(ano, 11, 31);

            jpql.append(" and bean.dataEmissao between :anoInicio and :anoFim ");

            params.put("anoInicio", Data.primeiraHora(anoInicio.getTime()));
            params.put("anoFim", Data.ultimaHora(anoFim.getTime()));
        }
    }

    /**
     * Convenience overload that passes true as commitTransaction.
     */
    public EMensagemEletronicaPojo consultarMEPorUnicidade(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb) throws NaoEncontradoException {
        return consultarMEPorUnicidade(chaveAcesso, tpAmb, true);
    }

    /**
     * Looks the document up by its unique key instead of by access key alone. That key is derived
     * from access key and environment, and the model-specific example adds nothing else because
     * emission type is cleared.
     */
    public EMensagemEletronicaPojo consultarMEPorUnicidade(ChaveAcesso chaveAcesso, TIPO_AMBIENTE tpAmb, boolean commitTransaction)
            throws NaoEncontradoException {
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        // Monta clausulas
        EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(chaveAcesso.getModelo());
        eme.setTipoEmissao(null);

        jpql.append(" and bean.chaveUnica = :chaveUnica ");
        // ChaveUnicaUtil derives the unique value from access key and environment, with an empty
        // array as its third argument.
        params.put("chaveUnica", ChaveUnicaUtil.getChaveUnica(chaveAcesso, tpAmb, new String[] {}));

		LOG.debug("Verificando duplicidade - inicio");
		// Unlike consultarME, exceptions from the DAO are not caught here and reach the caller
		// unchanged.
		eme = getDaoService().consultarObjeto(eme, jpql.toString(), params);
		LOG.debug("Verificando duplicidade - fim");

        if (eme == null) {
            throw new NaoEncontradoException(chaveAcesso.getNoMask());
        }

        // The found entity is passed through ligarAoXml(false) before being handed back.
        eme.ligarAoXml(false);
        return eme;
    }
        
    /**
     * Lista todos os lotes ME relacionados a uma chave de acesso, independente de
     * status da ME e status do Lote.
     * 
     * @param chaveAcesso
     * @return
     * @throws NaoEncontradoException
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso)
        throws NaoEncontradoException
    {
        // The null arguments are cast so that the compiler picks the single-status overload and
        // not the array one.
        return listarLmes(chaveAcesso, (STATUS_ME)null, (STATUS_LOTE)null);
    }

    /**
     * Lista os lotes ME relacionados a uma chave de acesso, independente 
     * de status do Lote e filtrando pelo status do ME.
     * 
     * @param chaveAcesso Chave de acesso que sera usada como filtro na busca.
     * @param status Status do ME usado como filtro na busca.
     * @return
     * @throws NaoEncontradoException Excecao lancando se ME nao for encontrada.
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso, STATUS_ME status)
        throws NaoEncontradoException
    {
        return listarLmes(chaveAcesso, status, (STATUS_LOTE)null);
    }

    /**
     * Lista os lotes ME relacionados a uma chave de acesso, independente 
     * de status do ME e filtrando pelo status do Lote.
     * 
     * @param chaveAcesso Chave de acesso que sera usada como filtro na busca.
     * @param status Status do Lote usado como filtro na busca.
     * @return
     * @throws NaoEncontradoException Excecao lancando se ME nao for encontrada.
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso, STATUS_LOTE status)
        throws NaoEncontradoException
    {
        return listarLmes(chaveAcesso, (STATUS_ME)null, status);
    }

	/**
	 * Counts the batch links of an access key, restricted by the status of their batch.
	 */
	public Long contarLmes(ChaveAcesso chaveAcesso, MODELO_ME modelo, STATUS_LOTE statusLote) {
        return contarLmes(chaveAcesso, modelo, statusLote, null, null);
    }
    
    /**
     * Counts the batch links of an access key that carry a given return code.
     */
    public Long contarLmes(ChaveAcesso chaveAcesso, MODELO_ME modelo, Integer codigoCstat) {
        return contarLmes(chaveAcesso, modelo, null, codigoCstat, null);
    }
    
    /**
     * Counts the batch links of an access key with a given return code and link status.
     */
    public Long contarLmes(ChaveAcesso chaveAcesso, MODELO_ME modelo, Integer codigoCstat, STATUS_ME statusMe) {
        return contarLmes(chaveAcesso, modelo, null, codigoCstat, statusMe);
    }
    
    /**
     * Builds a full "select count(*)" over the batch link subclass for the model, not a fragment,
     * and adds one condition for each non-null filter. A null filter means no restriction on that
     * attribute.
     */
    private Long contarLmes(ChaveAcesso chaveAcesso, MODELO_ME modelo, STATUS_LOTE statusLote, Integer codigoCstat, STATUS_ME statusMe) {
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        jpql.append("select count(*) from ")
            .append(ELoteMensagemEletronicaPojo.getClass(modelo).getName())
            .append(" bean where bean.mensagemEletronica.chaveAcessoString = :chaveAcesso");
        params.put("chaveAcesso", chaveAcesso.getNoMask());
        if (statusLote != null) {
        	// Batch status is read through the associated lote (bean.lote.statusLoteString), while
        	// the ME status below is a column of the link itself.
        	jpql.append(" and bean.lote.statusLoteString = :statusLote");
        	params.put("statusLote", statusLote.getValue());
        }
        if (codigoCstat != null) {
        	jpql.append(" and bean.codigoRetornoProcessamentoSefaz = :cstat");
        	params.put("cstat", codigoCstat);
        }
        if (statusMe != null) {
			jpql.append(" and bean.statusString = :statusMe");
			params.put("statusMe", statusMe.getValue());
		}
        
		// A JPQL count(*) yields a Long, which is why the unique result is cast directly.
		return (Long) getDaoService().executarJpaqlUniqueResult(jpql.toString(), params);
	}

    /**
     * Lista todos os lotes ME relacionados a uma chave de acesso, independente de
     * status do Lote e filtrando pelo status da ME. Este metodo gerencia o
     * recebimento de listas nulas.
     * 
     * @param chaveAcesso
     * @return
     * @throws NaoEncontradoException
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso, STATUS_ME[] statusMe)
        throws NaoEncontradoException
    {
        return listarLmes(chaveAcesso, statusMe, (STATUS_LOTE[])null);
    }

    /**
     * Lista todos os lotes ME relacionados a uma chave de acesso, independente de
     * status da ME e filtrando pelo status do Lote. Este metodo gerencia o
     * recebimento de listas nulas.
     * 
     * @param chaveAcesso
     * @return
     * @throws NaoEncontradoException
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso, STATUS_LOTE[] statusLote)
        throws NaoEncontradoException
    {
        return listarLmes(chaveAcesso, (STATUS_ME[])null, statusLote);
    }

    /**
     * Lista todos os lotes ME relacionados a uma chave de acesso. Este metodo
     * tambem gerencia recebimento de listas de status nulas.
     * 
     * @param chaveAcesso Chave de acesso de referencia para buscar o ME/Lotes.
     * @param statusMe Lista de status do ME como filtro.
     * @param statusLote Lista de status do Lote como filtro.
     * @return
     * @throws NaoEncontradoException
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso, STATUS_ME[] statusMe,
            STATUS_LOTE[] statusLote) throws NaoEncontradoException
    {
        // Filters the batch links of an access key by any of several link statuses and any of
        // several batch statuses. Values are written into the JPQL text, so only the key is a
        // named parameter.
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        
        jpql.append(" and bean.mensagemEletronica.chaveAcessoString = :chaveAcesso");
        params.put("chaveAcesso", chaveAcesso.getNoMask());

        if (statusMe != null && statusMe.length > 0) {
            jpql.append(" and bean.statusString in (");
            // The comma goes before each element after the first, so statuses X and Y produce "in
            // ('X','Y') ".
            for (int i = 0; i < statusMe.length; i++) {
                if (i != 0) {
                    jpql.append(",");
                }
                jpql.append("'").append(statusMe[i].getValue()).append("'");
            }
            jpql.append(") ");
        }
        
        if (statusLote != null && statusLote.length > 0) {
            // In this overload the batch status list is compared with bean.statusLoteString on the
            // link entity.
            jpql.append(" and bean.statusLoteString in (");
            for (int i = 0; i < statusLote.length; i++) {
                if (i != 0) {
                    jpql.append(",");
                }
                jpql.append("'").append(statusLote[i].getValue()).append("'");
            }
            jpql.append(") ");
        }

        // The example entity only chooses the link subclass for the key's model, and every
        // condition comes from the fragment.
        ELoteMensagemEletronicaPojo lme = ELoteMensagemEletronicaPojo.newInstance(chaveAcesso.getModelo());
		ValueList<ELoteMensagemEletronicaPojo> valueList = getDaoService()
				.listar(lme, null, jpql.toString(), params);
        
        // An empty or null result throws with the unmasked key, so callers never get an empty
        // list.
        if (valueList != null && valueList.hasNext()) {
            return valueList.getList();
        }

        throw new NaoEncontradoException(chaveAcesso.getNoMask());
    }

    /**
     * Turns the status list into an array for the array overload. A null list becomes a null
     * array, which adds no status condition.
     */
    public List<EMensagemEletronicaPojo> listarMEsMes(MODELO_ME mod, TIPO_AMBIENTE amb, TIPO_EMISSAO[] tpEmis, 
            UCpfCnpj cnpjEmit, String anoMes, List<STATUS_ME> statusMe) throws NaoEncontradoException {
        STATUS_ME[] arr = null;
        if (statusMe != null) {
            arr = new STATUS_ME[ statusMe.size() ];
            arr = statusMe.toArray(arr);
        }
        return listarMEsMes(mod, amb, tpEmis, cnpjEmit, anoMes, arr);
    }

    /**
     * Lists one model's documents in an environment, optionally limited to current link statuses,
     * emission types, an emitter and one calendar month.
     */
    public List<EMensagemEletronicaPojo> listarMEsMes(MODELO_ME mod, TIPO_AMBIENTE amb, TIPO_EMISSAO[] tpEmis,
            UCpfCnpj cnpjEmit, String anoMes, STATUS_ME[] statusMe) throws NaoEncontradoException {
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        if (statusMe != null && statusMe.length > 0) {
            jpql.append(" and bean.loteMeVigente.statusString in (");
            for (int i = 0; i < statusMe.length; i++) {
                // Null entries in the status array are skipped.
                if (statusMe[i] != null) {
                    if (i != 0) {
                        jpql.append(",");
                    }
                    jpql.append("'").append(statusMe[i].getValue()).append("'");
                }
            }
            jpql.append(") ");
        }

        if (tpEmis != null && tpEmis.length > 0) {
            jpql.append(" and bean.tipoEmissao in (");
            for (int i = 0; i < tpEmis.length; i++) {
                if (tpEmis[i] != null) {
                    if (i != 0) {
                        jpql.append(",");
                    }
                    // Emission types are written unquoted, as their value strings, because
                    // bean.tipoEmissao is compared as a value and not as text.
                    jpql.append(tpEmis[i].getValueString());
                }
            }
            jpql.append(") ");
        }

        // anoMes no formato AAAAMM ou AAMM (completado com o seculo 20)
        if (StringUtils.isNotBlank(anoMes)) {
            jpql.append(" and bean.dataEmissao between :dataInicio and :dataFim ");
            anoMes = anoMes.trim();
            // A four-character value gets "20" in front, so "AAMM" becomes "20AAMM" and is then
            // read like the six-character form. Any other length after trimming throws
            // IllegalArgumentException.
            if (anoMes.length() == 4) {
                anoMes = new StringBuilder("20").append(anoMes).toString();
            }
            else if (anoMes.length() != 6) {
                throw new IllegalArgumentException(new StringBuilder("Parametro anoMes invalido: ").append(anoMes).toString());
            }

            int ano = Integer.parseInt(anoMes.substring(0, 4));
            // One is subtracted because Calendar months are zero-based, so a month "03" becomes
            // index 2.
            int mes = Integer.parseInt(anoMes.substring(4, 6)) - 1;

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, ano);
            cal.set(Calendar.MONTH, mes);
            // Year and month are set before day 1, so getActualMaximum in the next step measures
            // that month: 28 or 29 for February, 30 or 31 for the others.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            params.put("dataInicio", Data.primeiraHora(cal.getTime()));

            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            params.put("dataFim", Data.ultimaHora(cal.getTime()));
        }

        // The environment and emitter CNPJ go through the example entity and are not part of the
        // JPQL fragment.
        EMensagemEletronicaPojo eme = EMensagemEletronicaPojo.newMensagemEletronica(mod);
        eme.setAmbiente(amb);
        eme.setCnpjEmit(cnpjEmit);

		ValueList<EMensagemEletronicaPojo> valueList = getDaoService()
				.listar(eme, null, jpql.toString(), params);

        if (valueList != null && valueList.hasNext()) {
            return valueList.getList();
        }

        // This exception carries no message, unlike the access-key lookups.
        throw new NaoEncontradoException();
    }

    /**
     * Single-status form. The ME status is matched on the link (bean.statusString) and the batch
     * status through the linked lote. Either filter may be null, and a null filter is skipped.
     */
    public List<ELoteMensagemEletronicaPojo> listarLmes(ChaveAcesso chaveAcesso, STATUS_ME statusMe, STATUS_LOTE statusLote)
        throws NaoEncontradoException
    {
        StringBuilder jpql = new StringBuilder();

        Map<String, Object> params = new HashMap<String, Object>();

        jpql.append(" and bean.mensagemEletronica.chaveAcessoString = :chaveAcesso");
        params.put("chaveAcesso", chaveAcesso.getNoMask());

        if (statusMe != null) {
            jpql.append(" and bean.statusString = :statusMe");
            params.put("statusMe", statusMe.getValue());
        }

        if (statusLote != null) {
            jpql.append(" and bean.lote.statusLoteString = :statusLote");
            params.put("statusLote", statusLote.getValue());
        }

        ELoteMensagemEletronicaPojo lme = ELoteMensagemEletronicaPojo.newInstance(chaveAcesso.getModelo());
		ValueList<ELoteMensagemEletronicaPojo> valueList = getDaoService()
				.listar(lme, null, jpql.toString(), params);

        // Se a lista de valores tiver valores...
        if (valueList != null && valueList.hasNext()) {
            // Devolva a lista de valores encontradas...
            return valueList.getList();
        }

        throw new NaoEncontradoException(chaveAcesso.getNoMask());
    }

    /**
     * Recupera o LOTE que foi enviado mais antigamente a Sefaz para
     * autorizar o DFe associado a chave de acesso informada
     * @param chaveAcesso
     * @return 
     */
    public ELoteMensagemEletronicaPojo buscarLmeMaisAntiga(ChaveAcesso chaveAcesso) {
        
        // Returns the link whose batch was sent earliest for this key. The subquery finds the
        // minimum send time over all batches of the model that hold a link for the same key, and
        // the outer condition keeps links whose batch was sent at or before it.
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        jpql.append("and bean.mensagemEletronica.chaveAcessoString = :chaveAcesso and bean.lote.dataHoraEnvio <= (select MIN(bean2.dataHoraEnvio) from ")
                .append(getNomeElotePojoPorModelo(chaveAcesso.getModelo()))
                .append(" as bean2 left join bean2.listLoteMensagemEletronica as lme where lme.mensagemEletronica.chaveAcessoString = :chaveAcesso) ");
        params.put("chaveAcesso", chaveAcesso.getNoMask());

        ELoteMensagemEletronicaPojo lme = ELoteMensagemEletronicaPojo.newInstance(chaveAcesso.getModelo());
		// The DAO result is returned as it is, with no not-found exception, so callers must handle
		// a missing link themselves.
		lme = getDaoService().consultarObjeto(lme, jpql.toString(), params);

        return lme;
    }
    
    /**
     * Verifica se o lote associado a uma mensagem eletronica ja foi recebido
     * anteriormente pela Sefaz.
     * Para isso devera existir pelo menos um ELoteMensagemEletronicaPojo
     * vinculado ao DFe cujo lote esteja em um dos status de recebimento
     * 
     * @param chaveAcesso
     * @return 
     */
    public boolean isLoteRecebidoAnteriormente(ChaveAcesso chaveAcesso) {
        
        // Counts the links of the key whose batch is in any of the received statuses, which are
        // passed as a list parameter bound to IN.
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        MODELO_ME modelo = chaveAcesso.getModelo();
        
        jpql.append(" SELECT COUNT(*) FROM ")
            .append(ELoteMensagemEletronicaPojo.getClass(modelo).getName())
            .append(" bean WHERE bean.mensagemEletronica.chaveAcessoString = :chaveAcesso ")
            .append(" AND bean.lote.statusLoteString IN (:statusLoteRecebidos) ");
        
        params.put("chaveAcesso", chaveAcesso.getNoMask());
        // The list of received status values comes from STATUS_LOTE.getValuesStatusRecebidos, so
        // changing what counts as received is done there.
        params.put("statusLoteRecebidos", ELotePojo.STATUS_LOTE.getValuesStatusRecebidos());
        
		Long total = (Long) getDaoService().executarJpaqlUniqueResult(jpql.toString(), params);

        // A null or zero count means no received batch, and any positive count returns true.
        if (total != null && total != 0l) {
            return true;
        }
        
        return false;
    }
    
    /**
     * 
     * Verifica se ja existe um ELoteMensagemEletronicaPojo com mesmo codigo de retorno e
     * vinculado a mesma mensagem eletronica.
     * @param lme 
     * 
     * @return 
     */
    public boolean existeLmeCodigoRetorno(ELoteMensagemEletronicaPojo lme) {        
        
        // Checks for a link of the same concrete class, for the same ME, with the same return
        // code. Both the return code and the ME must be present, otherwise
        // IllegalArgumentException is thrown before any query runs.
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        if (lme.getCodigoRetornoProcessamentoSefaz() == null) {
            throw new IllegalArgumentException("CodigoRetornoProcessamentoSefaz nao informado para a pesquisa");
        }

        if (lme.getMensagemEletronica() == null) {
            throw new IllegalArgumentException("CensagemEletronica nao informada para a pesquisa");
        }

        jpql.append("from ")
            .append(lme.getClass().getName())
            .append(" bean where bean.mensagemEletronica.id = :idme ")
            .append(" and bean.codigoRetornoProcessamentoSefaz = :codigoRetorno");

        params.put("idme", lme.getMensagemEletronica().getId());
        // The compared code is read from the Mensagem object through
        // getRetornoProcessamentoSefaz().getCodigo().
        params.put("codigoRetorno", lme.getRetornoProcessamentoSefaz().getCodigo());

		// Only the existence of a first element is checked, so one or many matches both give true.
		return getDaoService().executarJpaql(jpql.toString(), params).hasMoreElements();
    }

	/**
	 * Pages through documents whose current link is authorized, printed, reprinted, failed
	 * printing or has printing requested, optionally limited by emission period, by the logged
	 * client's documents and by emitter.
	 */
	public ValueList<EMensagemEletronicaPojo> listar(EMensagemEletronicaPojo me, ValueListInfo valueListInfo,
			Date dataInicial, Date dataFinal, ECliente clienteLogado) {
        StringBuilder jpql = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();

        jpql.append(" and bean.loteMeVigente.statusString in (");
        jpql.append("'").append(ELoteMensagemEletronicaPojo.STATUS_ME.AUTORIZADA.getValue()).append("','");
        jpql.append(ELoteMensagemEletronicaPojo.STATUS_ME.IMPRESSA.getValue()).append("','");
        jpql.append(ELoteMensagemEletronicaPojo.STATUS_ME.REIMPRESSA.getValue()).append("','");
        jpql.append(ELoteMensagemEletronicaPojo.STATUS_ME.FALHA_IMPRESSAO.getValue()).append("','");
        jpql.append(ELoteMensagemEletronicaPojo.STATUS_ME.IMPRESSAO_SOLICITADA.getValue()).append("')");

        // The date range applies only when both ends are given, and one date alone adds no
        // condition.
        if (dataInicial != null && dataFinal != null) {
            jpql.append(" and bean.dataEmissao BETWEEN :dataInicial AND :dataFinal ");
            params.put("dataInicial", dataInicial);
            params.put("dataFinal", dataFinal);
        }

        if (clienteLogado != null) {
            // The client document decides the match: a CPF matches exactly, a CNPJ base (root
            // only) matches as a prefix with like, and a full CNPJ matches exactly.
            UCpfCnpj documento = new UCpfCnpj(clienteLogado.getCpfCnpjBase());
            if (documento.isCpf()) {
                // The parenthesis opened here stays open so that the client's units can be added
                // with or. It is closed after the loop, which keeps the whole group inside one
                // and.
                jpql.append(" and (bean.cpfDestString = :documentoCliente");
                params.put("documentoCliente", clienteLogado.getCpfCnpjBase());
            }
            else {
                if (documento.isCnpjBase()) {
                    jpql.append(" and (bean.cnpjDestString like :documentoCliente");
                    params.put("documentoCliente",
                            new StringBuilder(String.valueOf(clienteLogado.getCpfCnpjBase())).append("%").toString());
                }
                else {
                    jpql.append(" and (bean.cnpjDestString = :documentoCliente");
                    params.put("documentoCliente", clienteLogado.getCpfCnpjBase());
                }
            }

            if (clienteLogado.getUnidades() != null) {
                // Cada unidade recebe um parametro proprio
                int indiceUnidade = 0;
                for (EUnidadeCliente unidade : clienteLogado.getUnidades()) {
                    // Each unit gets its own indexed parameter, documentoUnidade0,
                    // documentoUnidade1 and so on, so any number of units bind without name
                    // clashes.
                    String parametroUnidade = "documentoUnidade" + indiceUnidade++;
                    if (unidade.getCnpj().isCpf()) {
                        jpql.append(" or bean.cpfDestString = :")
                            .append(parametroUnidade);
                        params.put(parametroUnidade, unidade.getCnpj().getNoMask());
                    }
                    else {
                        if (unidade.getCnpj().isCnpjBase()) {
                            jpql.append(" or bean.cnpjDestString like :")
                                .append(parametroUnidade);
                            params.put(parametroUnidade, new StringBuilder(String.valueOf(unidade.getCnpj().getNoMask()))
                                .append("%").toString());
                        }
                        else {
                            jpql.append(" or bean.cnpjDestString = :")
                                .append(parametroUnidade);
                            params.put(parametroUnidade, unidade.getCnpj().getNoMask());
                        }
                    }
                }
            }
            jpql.append(") ");
        }

        if (me.getCnpjEmit() != null) {
            // A CNPJ base matches every branch as a prefix: the base followed by "%" is compared
            // with like.
            if (me.getCnpjEmit().isCnpjBase()) {
                jpql.append(" and bean.cnpjEmitString like :cnpjEmitString");
				params.put("cnpjEmitString", new StringBuilder().append(me.getCnpjEmit().getNoMask()).append("%").toString());
            }
            else {
                jpql.append(" and bean.cnpjEmitString = :cnpjEmitString");
                params.put("cnpjEmitString", me.getCnpjEmit().getNoMask());
            }
            // The emitter CNPJ is cleared on the passed entity once it has become a JPQL
            // condition, so the example no longer carries it. The caller's object is changed by
            // this.
            me.setCnpjEmit(null);
        }

        return getDaoService().listar(me,
				valueListInfo, 1L, false,
				jpql.toString(), params, true, null);
    }
    
    /**
     * Reloads the batch currently linked to the first ME of the given batch, using only its id.
     * The result can therefore differ from elote when that ME has since been sent in another
     * batch.
     */
    public ELotePojo reconsultarLote(ELotePojo elote) {
        
        // Reconsulta o lote vigente da primeira ME
        ELotePojo elotefiltro = ELotePojo.newInstance(elote.getModelo());
        elotefiltro.setId(elote.getPrimeiraME().getLoteMeVigente().getLote().getId());
        
        return getDaoService().consultar(elotefiltro);
    }

    /**
     * Builds the proc for a document sent online, with the ME's own return message as xMotivo.
     */
    public static NfeProcDocument converterProc(ENFe nfe) throws XmlException {
        return converterNfeProc(nfe, false);
    }        

    /**
     * Builds the proc for a document sent offline, with the batch's return message as xMotivo.
     */
    public static NfeProcDocument converterProcOffline(final ENFe nfe) throws XmlException {
        return converterNfeProc(nfe, true);
    }

    /**
     * Este método converte o xml vigente da me para o xml da NFe e gera o protocolo de acordo.
     * 
     * @param nfe ENfe onde vem retirado o xml para ser gerado o xml proc.
     * @param offline Indica se a nota foi enviada offline ou nao.
     * @return O xml proc em instancia de {@link NfeProcDocument}.
     * @throws XmlException Excecao lancada no caso de algum erro no xml.
     */
	public static NfeProcDocument converterNfeProc(final ENFe nfe, boolean offline)
			throws XmlException {

        // I - Converte o xml num documento NFe...
        XmlOptions xmlOpts = new XmlOptions();
        xmlOpts.setDocumentType(NFeDocument.type);
        
        // Converta o objeto dentro do ME
		NFeDocument nfeDocument = NFeDocument.Factory.parse(nfe.getXmlVigente(), xmlOpts);
        // The options object is not reused after parsing.
        xmlOpts = null;
        
        // Recupere o objeto da nfeDocument...
        TNFe nfedoc = nfeDocument.getNFe();
        
        // II - Crie o objeto do tipo NFeProcDocument que vai conter o proc...
        NfeProcDocument procdoc = NfeProcDocument.Factory.newInstance();
        TNfeProc proc = procdoc.addNewNfeProc();
        
        // Coloque o objeto da NFe dentro de TnfeProc
        proc.setNFe(nfedoc);
        
        // The infNFe version is copied onto both the proc and the protocol, so all three carry the
        // same version.
        String versao = nfedoc.getInfNFe().getVersao();
        
        // Coloque a versão no proc...
        proc.setVersao(versao);

        // III - Crie o trecho referente ao protocolo de retorno da ME...
        TProtNFe prot = proc.addNewProtNFe();
        
        // Coloque a versão no protocolo...
        prot.setVersao(versao);
        
        TProtNFe.InfProt inf = prot.addNewInfProt();
		// The environment's value string is mapped to the schema's TAmb enumeration.
		inf.setTpAmb(TAmb.Enum.forString(nfe.getAmbiente().getValueString()));// Coloque o tipo de ambiente...

        // Recupere o lote vigente... (portanto, o lote ativo no contexto do banco)
		ENFeLoteNFePojo lme = nfe.getLoteMeVigente();

		// Application version, receipt time and protocol number come from the current link and its
		// batch, so a document without a current link fails here with NullPointerException.
		inf.setVerAplic(lme.getLote().getVersaoAplicativoSefaz());
        inf.setChNFe(nfe.getChaveAcesso().getNoMask()); // Informe a chave de acesso...
        inf.xsetDhRecbto(DFeUtil.getXmlDateTime(lme.getLote().getDataHoraProcessamento())); // Data e hora de processamento do lote...
        // The authorization protocol number must be set on the link, because toString is called on
        // it directly.
        inf.setNProt(lme.getNProtAutorizacao().toString()); // Nro. do protocolo de autorização...
        // Recupere a assinatura digital resumida normalmente do XML...
        inf.setDigVal(nfedoc.getSignature().getSignedInfo().getReference().getDigestValue());
        Mensagem cstat = lme.getRetornoProcessamentoSefaz();
        inf.setCStat(cstat.getCodigoString()); // Código do retorno do ME...
        
        // Em envio offline usa o motivo do retorno do lote; caso contrario, o da ME.
        if (offline) {
            inf.setXMotivo(lme.getLote().getRetornoProcLote().getDescricao());
        }
        else {
            inf.setXMotivo(cstat.getDescricao()); // Descrição do motivo do retorno do ME...
        }
        
        return procdoc;
    }
    
    /**
     * Exporta o xml proc da ME autorizada correspondente a chave de acesso.
     *
     * @param chaveAcesso A chave de acesso que vai ser usada para encontrar a nota da qual sera exportado o xml proc.
     * @param amb O ambiente utilizado para localizar a NFe; PRODUCAO se nao informado.
     *
     * @return O xml exportado do proc na forma de String.
     *
     * @throws NaoEncontradoException Excecao lancada se nenhuma nota for encontrada.
     */
    public String exportarProc(ChaveAcesso chaveAcesso, TIPO_AMBIENTE amb)
        throws NaoEncontradoException
    {
        // Valida o ambiente e usa como default PRODUCAO...
        if (amb == null) {
            amb = TIPO_AMBIENTE.PRODUCAO;
        }

        // I - Recupere primeiro a ME com base na chave de acesso...
        EMensagemEletronicaPojo eme = consultarME(chaveAcesso, amb);
        
        // Deve ser uma ME autorizada neste instante para poder ser localizada...
        if (!eme.getLoteMeVigente().getStatus().isStatusAutorizada()) {
            // Only a document whose current link is in an authorized status may be exported. The
            // check throws an unchecked IllegalStateException instead of returning null.
            throw new IllegalStateException(new StringBuilder("ME nao autorizada nao pode ter proc gerado: ").append(chaveAcesso.getNoMask()).toString());
        }

        // II - Monte o proc da ME...
        return eme.montarProcString();
    }

	/**
	 * Exports the authorization proc and events of each key and merges them into one map. The
	 * first key not found stops the whole call with NaoEncontradoException, and later entries with
	 * the same name replace earlier ones.
	 */
	public Map<String, String> exportarProcsAutCanc(String[] chaves, TIPO_AMBIENTE tpAmb)
			throws NaoEncontradoException {
		
		LOG.info(
				new StringBuilder("Iniciando consulta de XML de autorizacao e de eventos para ")
						.append(chaves.length).append(" chave(s) de acesso.")
						.append(" Dependendo da quantidade de chaves esse processo pode demorar...")
						.toString());

		Map<String, String> map = new HashMap<String, String>();

		for (String chaveAcesso : chaves) {
			// Each raw string is wrapped in ChaveAcesso, so a malformed key fails inside that
			// constructor.
			Map<String, String> procs = exportarProcAutCanc(new ChaveAcesso(chaveAcesso), tpAmb);
			map.putAll(procs);
		}

		return map;
	}

    /**
     * Baixa o PROC de Autorização e Cancelamento em um Map de String
     *
     * @param chaveAcesso
     * @param amb
     * @return O xml em string
     * @throws br.com.zenmeren.util.exception.NaoEncontradoException
     */
    public Map<String, String> exportarProcAutCancUnico(String chaveAcesso, TIPO_AMBIENTE amb)
			throws NaoEncontradoException {
		// Wraps the key string and delegates, so the result is keyed by file name like
		// exportarProcAutCanc.
		return exportarProcAutCanc(new ChaveAcesso(chaveAcesso), amb);
	}

	/**
	 * Baixa o PROC de Autorização e Cancelamento em um Map de String
	 *
	 * @param chaveAcesso
	 * @param ambiente
	 * @return O xml em string
	 * @throws NaoEncontradoException
	 */
	public Map<String, String> exportarProcAutCanc(ChaveAcesso chaveAcesso, TIPO_AMBIENTE ambiente)
			throws NaoEncontradoException {

		// Unlike exportarProc, this path looks the document up by unique key and checks no status
		// before building the proc.
		LOG.info(new StringBuilder("Exportando o PROC de autorizacao e seus eventos: ")
				.append(chaveAcesso.getNoMask()).toString());

		// I - Recupere primeiro a ME com base na chave de acesso...
		EMensagemEletronicaPojo me = this.consultarMEPorUnicidade(chaveAcesso, ambiente);

		Map<String, String> procs = new HashMap<String, String>();
		// II - Gera o PROC da NFE...
		String nomeArquivoProc = XmlBeanUtil.getNomeProc(chaveAcesso, true);

		procs.put(nomeArquivoProc, me.montarProcString());

		// III - Gera o PROC dos eventos ...
		Map<String, String> xmlEventos = NEventoDFe.getInstance().downloadXmlEventos(chaveAcesso, ambiente, true);

		procs.putAll(xmlEventos);

		return procs;
	}

    /**
     * Exporta o xml proc de cada ME autorizada ou cancelada da lista.
     *
     * @param emes A lista de mensagens eletronicas que serao convertidas.
     * @return Mapa da chave de acesso para o xml proc na forma de String.
     */
    public Map<String, String> exportarProcs(List<EMensagemEletronicaPojo> emes) {
        // Builds the proc of each authorized or cancelled ME, keyed by access key and not by file
        // name. The first ME in another status throws and the map built so far is discarded.
        Map<String, String> map = new HashMap<String, String>();       
        for (EMensagemEletronicaPojo eme : emes) {           
        	if (!eme.getLoteMeVigente().getStatus().isStatusAutorizada()
            		&& eme.getLoteMeVigente().getStatus() != STATUS_ME.CANCELADA) {
                throw new IllegalStateException(new StringBuilder("ME nao autorizada nao pode ter proc gerado: ")
                        .append(eme.getChaveAcessoString()).toString());
            }
            
            map.put(eme.getChaveAcessoString(), eme.montarProcString());
        }
        return map;
    }

    /**
     * Exporta os procs de autorizacao e os eventos das MEs autorizadas ou canceladas que atendem aos criterios.
     *
     * @param amb O ambiente utilizado para localizar a NFe.
     * @param anoMes O mes e ano no qual a NFe sera localizado. Deve ser informado no formato (AAAAMM).
     *
     * @return Mapa do nome do arquivo para o xml na forma de String.
     *
     * @throws NaoEncontradoException Excecao lancada se nenhuma nota for encontrada.
     */
    public Map<String, String> exportarProcsByCriteria(MODELO_ME mod, TIPO_AMBIENTE amb, TIPO_EMISSAO[] tpEmis, UCpfCnpj cnpjEmit, String anoMes)
        throws NaoEncontradoException
    {
        // Monte o filtro...
        EFiltroMensagemEletronica filtro = new EFiltroMensagemEletronica();
        // Exports every authorized or cancelled document of a model and environment, optionally
        // for one emitter and one month, as file name to XML for the proc plus its events.
        filtro.setModelo(mod);
        filtro.setAmbiente(amb);
        
        if (cnpjEmit != null) {          
            List<UCpfCnpj> listaTipoEmissao = new ArrayList<UCpfCnpj>();
            listaTipoEmissao.add(cnpjEmit);

            filtro.setListaCnpjEmit(listaTipoEmissao);
        }

        // Se o mes e o ano forem informados (a data do/para envio)...
        Date dataInicial = null;
        if (anoMes != null) {
            // "AAAAMM" followed by "01000000" is read as yyyyMMddHHmmss, which gives midnight on
            // the first day of that month. Only the six-digit form fits this pattern.
            dataInicial = Data.toDate(new StringBuilder(anoMes)
                .append("01000000").toString(), "yyyyMMddHHmmss");
            filtro.setDataInicial(dataInicial);

            Calendar cal = Calendar.getInstance();
            cal.setTime(dataInicial);
            // The day moves to the month's last day and the time to 23:59:59.999, so the filter
            // covers the whole month up to its final millisecond.
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);

            filtro.setDataFinal(cal.getTime());
        }

        // Indica que eh para excluir as notas que nao estao autorizadas nem canceladas...
        List<STATUS_ME> listStatus = STATUS_ME.getListStatusAutorizada();
        // CANCELADA is added to the list that getListStatusAutorizada returned, so that list must
        // accept additions.
        listStatus.add(STATUS_ME.CANCELADA);
        filtro.setListaStatus(listStatus);

        // Now faca uma consulta disto...
        ValueListRecordScroller<EMensagemEletronicaPojo> scroller = getRecordScroller(filtro, 1000, null, null);
        if (!scroller.hasMoreElements()) {
            throw new NaoEncontradoException();
        }

        // Loop para obter os dados...

        Map<String, String> map = new HashMap<String, String>();
        while (scroller.hasMoreElements()) {
            EMensagemEletronicaPojo eme = scroller.nextElement();
            // Each result is looked up again by unique key and has its events fetched, so every
            // document costs further queries.
            map.putAll(exportarProcAutCanc(eme.getChaveAcesso(), amb));
        }

        return map;
    }

    /**
     * Older entry point: converts the EFiltroME to the newer filter and uses the main builder.
     */
    @Deprecated
    public static String buildJpql(EFiltroME filtros, Map<String, Object> params) {
        EFiltroMensagemEletronica filtro = convertFiltroMEToFiltroMensagemEletronica(filtros);

        return buildJpql(filtro, params);
    }

    /**
     * Copies the fields of the older filter onto EFiltroMensagemEletronica. Blank strings leave
     * the matching criterion unset.
     */
    public static EFiltroMensagemEletronica convertFiltroMEToFiltroMensagemEletronica(EFiltroME filtros) {
        EFiltroMensagemEletronica filtro = new EFiltroMensagemEletronica();

        filtro.setModelo(filtros.getModelo());
        filtro.setAmbiente(filtros.getAmbiente());
        filtro.setSerie(filtros.getSerie());

        // A destination CPF takes precedence, so a destination CNPJ is used only when no CPF is
        // given.
        if (StringUtils.isNotBlank(filtros.getCpfDest())) {
            filtro.setCpfDest(new UCpfCnpj(filtros.getCpfDest()));
        }
        else if (StringUtils.isNotBlank(filtros.getCnpjDest())) {
            filtro.setCnpjDest(new UCpfCnpj(filtros.getCnpjDest()));
        }

        filtro.setRazaoSocialDest(filtros.getRazaoSocialDest());

        if (StringUtils.isNotBlank(filtros.getChaveAcesso())) {
            List<ChaveAcesso> listaChaveAcesso = new ArrayList<ChaveAcesso>();
            listaChaveAcesso.add(new ChaveAcesso(filtros.getChaveAcesso()));
            filtro.setListaChaveAcesso(listaChaveAcesso);
        }

        filtro.setDataInicial(filtros.getDataInicial());
        filtro.setDataFinal(filtros.getDataFinal());
        filtro.setUsuarioLogado(filtros.getUsuario());
        filtro.setNumDocFiscalInicial(filtros.getNumeroDocFiscal());
        filtro.setNumDocFiscalFinal(filtros.getNumeroDocFiscalFinal());
        filtro.setMotivoRejeicao(filtros.getMotivoRejeicao());
        
        List<UCpfCnpj> listaCnpjsEmit = new ArrayList<UCpfCnpj>();
        // The single branch CNPJ becomes a one-element emitter list, which buildJpql then checks
        // against the user's permissions.
        if (StringUtils.isNotBlank(filtros.getCnpjFilial())) {
            listaCnpjsEmit.add( new UCpfCnpj(filtros.getCnpjFilial()));
            filtro.setListaCnpjEmit(listaCnpjsEmit);
        }
        
        TIPO_EMISSAO[] tpsEmissao = filtros.getTpEmissao();
        if (tpsEmissao != null) {
            // Arrays.asList gives a fixed-size view backed by the array from getTpEmissao.
            filtro.setListaTipoEmissao(Arrays.asList(tpsEmissao));
        }
        
        List<String> listStatusMe = filtros.getStatusListSelecionados();
        if (CollectionUtils.isNotEmpty(listStatusMe)) {
            List<STATUS_ME> listaStatus = new ArrayList<STATUS_ME>();
            for (String statusString : listStatusMe) {
                // Each selected status string is turned back into STATUS_ME through fromValue.
                listaStatus.add(STATUS_ME.fromValue(statusString));
            }

            filtro.setListaStatus(listaStatus);
            
            return filtro;
        }
        
        return filtro;
    }
    
    /**
     * Expands each base status into its family of variants, so a filter on AUTORIZADA also matches
     * AUTORIZADA_FS, AUTORIZADA_SUBS, AUTORIZADA_EPC and AUTORIZADA_OFF. A variant given on its
     * own, such as AUTORIZADA_FS, is dropped, and a null or empty input gives an empty list.
     */
    public static List<STATUS_ME> normalizarStatusDFe(List<ELoteMensagemEletronicaPojo.STATUS_ME> listaStatus) {
		
		List<STATUS_ME> valuesTemps = new ArrayList<STATUS_ME>();
		
		if (CollectionUtils.isNotEmpty(listaStatus)) {
			
			// The output follows the order of these checks, not the order of the input, and each
			// family is added once however often its base status appears.
			if (listaStatus.contains(STATUS_ME.NAO_PROCESSADA)) {
				valuesTemps.add(STATUS_ME.NAO_PROCESSADA);
				valuesTemps.add(STATUS_ME.SUBSTITUIDA);
			}

			if (listaStatus.contains(STATUS_ME.REJEITADA)) {
				valuesTemps.add(STATUS_ME.REJEITADA);
				valuesTemps.add(STATUS_ME.REJEITADA_FS);
				valuesTemps.add(STATUS_ME.REJEITADA_EPC);
				valuesTemps.add(STATUS_ME.REJEITADA_OFF);
				valuesTemps.add(STATUS_ME.REJEITADA_LIMITE_SEGURANCA);
				valuesTemps.add(STATUS_ME.REJEITADA_LIMITE_MAXIMO);
			}

			if (listaStatus.contains(STATUS_ME.AUTORIZADA)) {
				valuesTemps.add(STATUS_ME.AUTORIZADA);
				valuesTemps.add(STATUS_ME.AUTORIZADA_FS);
				valuesTemps.add(STATUS_ME.AUTORIZADA_SUBS);
				valuesTemps.add(STATUS_ME.AUTORIZADA_EPC);
				valuesTemps.add(STATUS_ME.AUTORIZADA_OFF);
			}

			if (listaStatus.contains(STATUS_ME.IMPRESSA)) {
				valuesTemps.add(STATUS_ME.IMPRESSA);
				valuesTemps.add(STATUS_ME.IMPRESSA_FS);
				valuesTemps.add(STATUS_ME.IMPRESSA_EPC);
				valuesTemps.add(STATUS_ME.IMPRESSA_OFF);
				valuesTemps.add(STATUS_ME.REIMPRESSA);
			}

			if (listaStatus.contains(STATUS_ME.IMPRESSAO_SOLICITADA)) {
				valuesTemps.add(STATUS_ME.IMPRESSAO_SOLICITADA);
			}

			if (listaStatus.contains(STATUS_ME.FALHA_IMPRESSAO)) {
				valuesTemps.add(STATUS_ME.FALHA_IMPRESSAO);
			}

			if (listaStatus.contains(STATUS_ME.INUTILIZADA)) {
				valuesTemps.add(STATUS_ME.INUTILIZADA);
			}

			if (listaStatus.contains(STATUS_ME.CANCELADA)) {
				valuesTemps.add(STATUS_ME.CANCELADA);
			}

			if (listaStatus.contains(STATUS_ME.DENEGADA)) {
				valuesTemps.add(STATUS_ME.DENEGADA);
			}

			if (listaStatus.contains(STATUS_ME.ENCERRADA)) {
				valuesTemps.add(STATUS_ME.ENCERRADA);
			}
		}

        return valuesTemps;
    }

    /**
     * Older builder that writes the given strings as quoted status values of the current link. It
     * adds nothing when the list is null, empty or already holds every STATUS_ME value.
     */
    @Deprecated
    public static <T extends EMensagemEletronicaPojo> String buildJpql(EFiltroEvento filtroEvento, List<String> tipoEventos) {

        String jpqlAntigo = "";

        StringBuilder jpql = new StringBuilder(jpqlAntigo);

        if (tipoEventos != null && !tipoEventos.isEmpty() && !temTodosOsStatus(tipoEventos)) {


            jpql.append(" and bean.loteMeVigente.statusString in (");
            Iterator<String> iterator = tipoEventos.iterator();
            while (iterator.hasNext()) {
                String statusValue = iterator.next();
                jpql.append(new StringBuilder("'").append(statusValue).append("'").toString());
                // The comma is written only when another element follows, so the list never ends
                // with a separator.
                if (iterator.hasNext()) {
                    jpql.append(",");
                }
            }
            jpql.append(")");
        }
        return jpql.toString();
    }

    @Deprecated
    public static <T extends EMensagemEletronicaPojo> String buildJpql(T me, Date dataInicial, Date dataFinal,
			List<STATUS_ME> listaStatus, EUsuario usuarioLogado, String cnpjFilial, TIPO_AMBIENTE ambiente,
			TIPO_EMISSAO[] tpEmis, Map<String, Object> params, Integer numDocFiscalIni, Integer numDocFiscalFim,
            String motivoRejeicao)
    {
		EFiltroMensagemEletronica filtro = buildFiltroMensagemEletronica(me, dataInicial, dataFinal, listaStatus,
				usuarioLogado, ambiente, tpEmis, numDocFiscalIni, numDocFiscalFim, EFiltroEvento.TODOS, null,
				motivoRejeicao, StringUtils.isNotBlank(cnpjFilial) ? new String[]{cnpjFilial} : null);

        return buildJpql(filtro, params);
    }

    /**
     * Older entry point that accepts any number of branch CNPJs and an event filter, turned into a
     * filter object and passed to the main builder.
     */
    @Deprecated
	public static <T extends EMensagemEletronicaPojo> String buildJpql(T me, Date dataInicial, Date dataFinal,
			List<STATUS_ME> listaStatus, EUsuario usuarioLogado, TIPO_AMBIENTE ambiente,
			TIPO_EMISSAO[] tpEmis, Map<String, Object> params, Integer numDocFiscalIni, Integer numDocFiscalFim,
			EFiltroEvento filtroEvento, List<TIPO_EVENTO_DFE> tipoEventos, String motivoRejeicao,
			String... cnpjsFiliais) {

		EFiltroMensagemEletronica filtro = buildFiltroMensagemEletronica(me, dataInicial, dataFinal, listaStatus,
				usuarioLogado, ambiente, tpEmis, numDocFiscalIni, numDocFiscalFim, filtroEvento, tipoEventos,
				motivoRejeicao, cnpjsFiliais);

        return buildJpql(filtro, params);
    }

	/**
	 * Copies explicit arguments and selected fields of an example ME into a new filter. The
	 * example's receiving UF becomes the emitter UF filter.
	 */
	public static EFiltroMensagemEletronica buildFiltroMensagemEletronica(EMensagemEletronicaPojo me, Date dataInicial,
			Date dataFinal, List<STATUS_ME> listaStatus, EUsuario usuarioLogado, TIPO_AMBIENTE ambiente,
			TIPO_EMISSAO[] tpEmis, Integer numDocFiscalIni, Integer numDocFiscalFim,
			EFiltroEvento filtroEvento, List<TIPO_EVENTO_DFE> tipoEventos, String motivoRejeicao,
			String... cnpjsFiliais) {

        EFiltroMensagemEletronica eme = new EFiltroMensagemEletronica();

        //Datas
        eme.setDataInicial(dataInicial);
        eme.setDataFinal(dataFinal);

        //status
        eme.setListaStatus(listaStatus);
        
        //usuario logado (security)
        eme.setUsuarioLogado(usuarioLogado);
        
        eme.setAmbiente(ambiente);
        
        //num doc fiscal
        eme.setNumDocFiscalInicial(numDocFiscalIni);
        eme.setNumDocFiscalFinal(numDocFiscalFim);
        
        eme.setFiltroEvento(filtroEvento);
        eme.setMotivoRejeicao(motivoRejeicao);
        
        eme.setModelo(me.getModelo());
        eme.setRazaoSocialDest(me.getRazaoSocialDest());
        eme.setUfEmitente(me.getUfReceptora());
        eme.setUfDestinatario(me.getUfDestinatario());
        eme.setSerie(me.getSerie());
        
        if (tpEmis != null) {
            eme.setListaTipoEmissao(Arrays.asList(tpEmis));
        }
        
        if (CollectionUtils.isNotEmpty(tipoEventos)) {
            eme.setListaTipoEventos(tipoEventos);
        }
        
        // Each branch string is wrapped in UCpfCnpj, and null or empty varargs leave the emitter
        // list unset.
        if (cnpjsFiliais != null && cnpjsFiliais.length > 0) {
            List<UCpfCnpj> listaCnpjsEmit = new ArrayList<UCpfCnpj>();           
            for(String cnpj : cnpjsFiliais) {
                listaCnpjsEmit.add(new UCpfCnpj(cnpj));
            }
            eme.setListaCnpjEmit(listaCnpjsEmit);
        }
        
        // A destination CPF takes precedence over a destination CNPJ, so only one of them is set
        // on the filter.
        if (me.getCpfDest() != null) {
            eme.setCpfDest(me.getCpfDest());
        }
        else if (me.getCnpjDest() != null) {
            eme.setCnpjDest(me.getCnpjDest());
        }

        return eme;
    }

    /**
     * Main filter builder. It returns conditions that each begin with " and " and fills params
     * with their values as it goes, so callers must append the result after a where clause and run
     * it with the same map. Per-model conditions call filtro.getModelo(), so the model must be
     * set.
     */
    public static String buildJpql(EFiltroMensagemEletronica filtro, Map<String, Object> params) {
	    StringBuilder jpql = new StringBuilder();
		
	    /**
	     * Limita a pesquisa aos CNPJs das filiais permitidas ao usuario logado.
	     */
	    EUsuario usuarioLogado = filtro.getUsuarioLogado();

		// The emitter restriction is built only when a logged user is present, and without one the
		// emitter list in the filter is not applied at all.
		if (usuarioLogado != null) {

			List<String> cnpjsFiliais = null;
			if (CollectionUtils.isNotEmpty(filtro.getListaCnpjEmit())) {
				/**
				 * Deve ser verificado se o usuario logado tem permissao de monitor em
				 * ao menos uma das filiais informadas
				 */
				cnpjsFiliais = Lists.transform(filtro.getListaCnpjEmit(), new Function<UCpfCnpj, String>() {
					@Override
					public String apply(UCpfCnpj input) {
						return input.getNoMask();
					}
				});
			}

			// An administrator is limited only to the CNPJs asked for, and with none asked for, to
			// nothing.
			if (usuarioLogado.isAdmin()) {

				if (CollectionUtils.isNotEmpty(cnpjsFiliais)) {
					jpql.append(" and bean.cnpjEmitString in (:cnpjsEmit) ");
					params.put("cnpjsEmit", cnpjsFiliais);
				}

			} else {

				// A non-admin user with no branch holding the monitor role is refused outright,
				// before any other condition is built.
				List<EFilial> filiaisPapelMonitor = usuarioLogado.getFiliaisPapelMonitor();
				if (CollectionUtils.isEmpty(filiaisPapelMonitor)) {
                    throw new NaoAutorizadoException(
						new StringBuilder("Usuario nao tem permissao de monitor em nenhuma filial: ")
								.append(usuarioLogado.getLogin()).toString());
				}

				// Of the informed list only the CNPJs where the user is monitor are queried; with
				// none of them the filter is refused.
				if (!CollectionUtils.isEmpty(cnpjsFiliais)) {
					List<String> cnpjsMonitor = new ArrayList<String>();
					for (EFilial filialMonitor : filiaisPapelMonitor) {
						if (cnpjsFiliais.contains(filialMonitor.getCnpj().getNoMask())) {
							cnpjsMonitor.add(filialMonitor.getCnpj().getNoMask());
						}
					}

					if (cnpjsMonitor.isEmpty()) {
						throw new IllegalArgumentException(MessageFormat.format(
							"Usuario {0} nao tem permissao de monitor na filial selecionada: {1}",
							usuarioLogado.getLogin(), cnpjsFiliais));
					}

					jpql.append(" and bean.cnpjEmitString in (:cnpjsEmit) ");
					params.put("cnpjsEmit", cnpjsMonitor);
				} else {

					// With no CNPJs asked for, a non-admin user sees every branch where they hold
					// the monitor role. If they monitor A and B but ask for B and C, only B is
					// queried.
					cnpjsFiliais = Lists.transform(filiaisPapelMonitor, new Function<EFilial, String>() {

						@Override
						public String apply(EFilial input) {
							return input.getCnpj().getNoMask();
						}
					});

					jpql.append(" and bean.cnpjEmitString in (:cnpjsEmit) ");
					params.put("cnpjsEmit", cnpjsFiliais);

				}
			}

		}
		
		// Informa o periodo de datas...
		Date dataInicial = filtro.getDataInicial();
        Date dataFinal = filtro.getDataFinal();
		if (dataInicial != null && dataFinal != null) {
			// Entre as duas datas...
            jpql.append(" and bean.dataEmissao BETWEEN :dataInicial AND :dataFinal");

            // With both dates the range runs from the first hour of the initial day to the last
            // hour of the final day, so a single-day range covers that whole day.
            params.put("dataInicial", Data.getDataPrimeiraHora(dataInicial));
            params.put("dataFinal", Data.getDataUltimaHora(dataFinal));
		} else if (dataInicial != null) {
			// Utilize apenas a data inicial...
            jpql.append(" and bean.dataEmissao >= :dataInicial");

			params.put("dataInicial", Data.primeiraHora(dataInicial));
		} else if (dataFinal != null) {
			// Utilize apenas a data final...
            jpql.append(" and bean.dataEmissao <= :dataFinal");

			params.put("dataFinal", Data.ultimaHora(dataFinal));
        }

        Integer serie = filtro.getSerie();
        if (serie != null) {
            // Utilizar este serie...
            jpql.append(" and bean.serie = :serie");

            params.put("serie", serie);
        }

        // Numero(s) do documento fiscal...
        Integer numDocFiscalIni = filtro.getNumDocFiscalInicial();
        Integer numDocFiscalFim = filtro.getNumDocFiscalFinal();
		// A number range uses BETWEEN, and only one bound becomes an equality on that number. A
		// final number of 150 on its own matches number 150 only, not every number up to it.
		if (numDocFiscalIni != null && numDocFiscalFim != null) {
			// Entre dois numeros...
            jpql.append(" and bean.numrDocumentoFiscal BETWEEN :numDocIni AND :numDocFim");

			params.put("numDocIni", numDocFiscalIni);
			params.put("numDocFim", numDocFiscalFim);
		} else if (numDocFiscalIni != null && numDocFiscalFim == null) {
			jpql.append(" and bean.numrDocumentoFiscal = :numDoc");
			params.put("numDoc", numDocFiscalIni);
		} else if (numDocFiscalIni == null && numDocFiscalFim != null) {
			jpql.append(" and bean.numrDocumentoFiscal = :numDoc");
			params.put("numDoc", numDocFiscalFim);
		}

		// Informe um STATUS especifico...
        List<STATUS_ME> listaStatus = filtro.getListaStatus();
		if (CollectionUtils.isNotEmpty(listaStatus)) {
			List<String> listaStatusString = Lists.transform(listaStatus, new Function<STATUS_ME, String>() {

				@Override
				public String apply(STATUS_ME input) {
					return input.getValue();
				}
			});

			// When the list covers every status value the condition is left out, because it would
			// exclude nothing.
			if (!temTodosOsStatus(listaStatusString)) {
				jpql.append(" and bean.loteMeVigente.statusString in (:listaStatus)");
				params.put("listaStatus", listaStatusString);
			}
        }
        
        // Informe o ambiente...
        TIPO_AMBIENTE ambiente = filtro.getAmbiente();
        if (ambiente != null) {
            jpql.append(" and bean.codigoAmbiente = :ambiente");
            params.put("ambiente", ambiente.getValue());
        }

        // Informe todos os tipos de Emissao que ela devera usar...
        List<TIPO_EMISSAO> listaTpEmis = filtro.getListaTipoEmissao();
        if (CollectionUtils.isNotEmpty(listaTpEmis)) {
            // Emission types are compared through their integer codes against codigoTipoEmissao.
            List<Integer> listaTpEmisInt = Lists.transform(listaTpEmis, new Function<TIPO_EMISSAO, Integer>() {

                @Override
                public Integer apply(TIPO_EMISSAO input) {
                    return input.getValue();
                }
            } );

			jpql.append(" and bean.codigoTipoEmissao in (:listaTpEmis)");
			params.put("listaTpEmis", listaTpEmisInt);
        }

        // Identifique o CNPJ do destinatario...
        UCpfCnpj cnpjDest = filtro.getCnpjDest();
        if (cnpjDest != null) {
            // A CNPJ base matches every branch of the company by prefix, and a full CNPJ matches
            // exactly.
            if (cnpjDest.isCnpjBase()) {
                jpql.append(" and bean.cnpjDestString like :cnpjDestString");

				params.put("cnpjDestString", new StringBuilder(String.valueOf(cnpjDest.getNoMask())).append('%').toString());
            } else {
                jpql.append(" and bean.cnpjDestString = :cnpjDestString");

                params.put("cnpjDestString", cnpjDest.getNoMask());
            }
        }

        UCpfCnpj cpfDest = filtro.getCpfDest();
        if (cpfDest != null) {
            jpql.append(" and bean.cpfDestString = :cpfDestString");

            params.put("cpfDestString", cpfDest.getNoMask());
        }

        // Identifique a razao social do destinatario...
        if (StringUtils.isNotBlank(filtro.getRazaoSocialDest())) {
            // Both sides are lowercased and the value is wrapped in "%", so the name matches
            // case-insensitively anywhere in the text.
            jpql.append(" and lower(bean.razaoSocialDest) like lower(:razaoSocialDest)");

            params.put("razaoSocialDest", new StringBuilder("%").append(filtro.getRazaoSocialDest()).append("%").toString());
        }

        if (CollectionUtils.isNotEmpty(filtro.getListaChaveAcesso())) {
            List<String> listChaves = Lists.transform(filtro.getListaChaveAcesso(), new Function<ChaveAcesso, String>() {

                @Override
                public String apply(ChaveAcesso input) {
                    return input.getNoMask();
                }

            });
            jpql.append(" and bean.chaveAcessoString in (:listaChaveAcesso)");
            params.put("listaChaveAcesso", listChaves);
        }

        if (filtro.getUfEmitente() != null) {
            jpql.append(" and bean.ufReceptoraSigla = :UFReceptora");
            params.put("UFReceptora", filtro.getUfEmitente().getSigla());
        }

        if (filtro.getUfDestinatario() != null) {
            jpql.append(" and bean.ufDestinatarioSigla = :UFDestinatario");
            params.put("UFDestinatario", filtro.getUfDestinatario().getSigla());
        }

        // The model code becomes a condition only for NFe and NFCe. Other models rely on the
        // entity class chosen by the caller.
        if (filtro.getModelo() != null && filtro.getModelo().isNfeNfce()) {
            jpql.append(" and bean.codModelo = :codigoModeloInteger");
            params.put("codigoModeloInteger", filtro.getModelo().getValue());
        }

        EFiltroEvento filtroEvento = filtro.getFiltroEvento();
        if ((filtroEvento != null) && (!filtroEvento.equals(EFiltroEvento.TODOS))) {
            
            StringBuilder builder = new StringBuilder();
            // Correlated subquery that counts homologated events with the same access key and
            // environment as the outer row. The event entity depends on the model: NFe, NFCe and
            // MDFe use EEventoNFe, CTe uses EEventoCTe, and any other model uses EEventoDFe.
            builder.append("select count(evento) from ");
            if (filtro.getModelo().isNfeNfce() || filtro.getModelo().isMdfe()) {
                builder.append(EEventoNFe.class.getName());
            } else if (filtro.getModelo().isCte()) {
                builder.append(EEventoCTe.class.getName());
            } else {
                builder.append(EEventoDFe.class.getName());
            }
            builder.append(" evento where evento.chaveAcessoString = bean.chaveAcessoString and evento.tpAmbInt = bean.codigoAmbiente and "
                    + "evento.statusString = :statusEvt");
            
            params.put("statusEvt", STATUS_EVENTO.HOMOLOGADO.getValue());
            
            if (filtroEvento.equals(EFiltroEvento.POSSUI_EVENTOS)) {
                List<TIPO_EVENTO_DFE> tipoEventos = filtro.getListaTipoEventos();
                // Only POSSUI_EVENTOS can be narrowed by event type ids, and with no types any
                // homologated event is enough.
                if (CollectionUtils.isNotEmpty(tipoEventos)) {
                    List<Long> listaTpEventos = Lists.transform(tipoEventos, new Function<TIPO_EVENTO_DFE, Long>() {

                        @Override
                        public Long apply(TIPO_EVENTO_DFE input) {
                            return input.getTipoId();
                        }
                    } );
                    
                    builder.append(" and evento.tipoEventoLong in (:tipoEventos)");
                    
                    params.put("tipoEventos", listaTpEventos);
                }
                jpql.append(" and ((").append(builder.toString()).append(") >= 1)");
            }
            else if (filtroEvento.equals(EFiltroEvento.NAO_POSSUI_EVENTOS)) {
                // NAO_POSSUI_EVENTOS keeps documents with no homologated event of any type. The
                // type list is not applied here.
                jpql.append(" and ((").append(builder.toString()).append(") < 1)");
            }
        }

        String motivoRejeicao = filtro.getMotivoRejeicao();
        if (StringUtils.isNotBlank(motivoRejeicao)) {
            // Both the column and the parameter are lowercased, so the match ignores case.
            jpql.append(" and lower(bean.loteMeVigente.XMotivoRetornoSefaz) like lower(:motivoRejeicao)");
            params.put("motivoRejeicao", new StringBuilder("%").append(motivoRejeicao).append("%").toString());
        }

        Double valorInicial = filtro.getValorInicial();
        Double valorFinal = filtro.getValorFinal();
		// Non-positive or null bounds are ignored. With an initial value of 0 and a final value of
		// 500, only "valorTotal <= 500" is added.
		if (valorInicial != null && valorInicial > 0 && valorFinal != null && valorFinal > 0) {
			// Utilize o valor total como filtro entre estes dois valores...
            jpql.append(" and bean.valorTotal between :valorInicial and :valorFinal ");

			params.put("valorInicial", valorInicial);
			params.put("valorFinal", valorFinal);
		} else if (valorInicial != null && valorInicial > 0) {
			// Utilize apenas o valor total como filtro...
            jpql.append(" and bean.valorTotal >= :valorInicial ");

            params.put("valorInicial", valorInicial);
		} else if (valorFinal != null && valorFinal > 0) {
			// Utilize apenas o valor total como filtro...
            jpql.append(" and bean.valorTotal <= :valorFinal ");

            params.put("valorFinal", valorFinal);
        }

        // Informe todas as Fatura que ela devera usar...
        List<ChaveAcesso> chavesFatura = filtro.getListaChaveAcessoFatura();
        if (CollectionUtils.isNotEmpty(chavesFatura)) {
            List<String> chavesString = Lists.transform(chavesFatura, new Function<ChaveAcesso, String>() {

                @Override
                public String apply(ChaveAcesso input) {
                    return input.getNoMask();
                }

            });
            // This uses a different parameter name from the key list above, so when both are set a
            // document must appear in both lists.
            jpql.append(" and bean.chaveAcessoString in (:chavesAcesso)");
            params.put("chavesAcesso", chavesString);
        }

        // Observation and carga filters apply only to NFe and NFCe, and the party CNPJ and CPF
        // filters only to CTe.
        if (filtro.getModelo().isNfeNfce()) {
            String crossdocking = filtro.getObsContCrossDocking();
            if (StringUtils.isNotBlank(crossdocking)) {
                // Cross-docking is matched case-insensitively through UPPER, while the route
                // filter below compares case as it stands.
                jpql.append(" and UPPER(bean.obsContCrossDocking) like UPPER(:crossDocking)");
                params.put("crossDocking", new StringBuilder("%").append(crossdocking).append("%").toString());
            }
            
            String contRota = filtro.getObsContRota();
            if (StringUtils.isNotBlank(contRota)) {
                jpql.append(" and bean.obsContRota like :contRota ");
                params.put("contRota", new StringBuilder("%").append(contRota).append("%").toString());
            }
            
            String cargaInicial = filtro.getCargaInicial();
            String cargaFinal = filtro.getCargaFinal();
			// Both carga bounds give a between on strings, which compares text order and not
			// numbers. The initial value alone gives a contains match, and the final value alone
			// adds nothing.
			if (StringUtils.isNotBlank(cargaInicial)
					&& StringUtils.isNotBlank(cargaFinal)) {
				jpql.append(" and bean.obsContCarga between :contCargaInicial and :contCargaFinal ");
				params.put("contCargaInicial", cargaInicial);
				params.put("contCargaFinal", cargaFinal);
			} else if (StringUtils.isNotBlank(cargaInicial)) {
                jpql.append(" and bean.obsContCarga like :contCarga ");
				params.put("contCarga", new StringBuilder("%").append(cargaInicial).append("%").toString());
            }
        } else if (filtro.getModelo().isCte()) {

			if (filtro.getCnpjTomad() != null) {
				// Each CTe party CNPJ follows the same rule: a base CNPJ matches as a prefix with
				// like, and a full CNPJ matches exactly. Party CPFs are always exact.
				if (filtro.getCnpjTomad().isCnpjBase()) {
					jpql.append(" and bean.cnpjTomadorString like :cnpjTomador ");
					params.put("cnpjTomador",
							new StringBuilder(String.valueOf(filtro.getCnpjTomad().getNoMask())).append("%").toString());
				} else {
					jpql.append(" and bean.cnpjTomadorString = :cnpjTomador ");
					params.put("cnpjTomador", filtro.getCnpjTomad().getNoMask());
				}
            }

			if (filtro.getCnpjExped() != null) {
				if (filtro.getCnpjExped().isCnpjBase()) {
					jpql.append(" and bean.cnpjExpedString like :cnpjExped ");
					params.put("cnpjExped",
							new StringBuilder(String.valueOf(filtro.getCnpjExped().getNoMask())).append("%").toString());
				} else {
					jpql.append(" and bean.cnpjExpedString = :cnpjExped ");
					params.put("cnpjExped", filtro.getCnpjExped().getNoMask());
				}
            }

			if (filtro.getCnpjReceb() != null) {
				if (filtro.getCnpjReceb().isCnpjBase()) {
					jpql.append(" and bean.cnpjRecebString like :cnpjReceb ");
					params.put("cnpjReceb",
							new StringBuilder(String.valueOf(filtro.getCnpjReceb().getNoMask())).append("%").toString());
				} else {
					jpql.append(" and bean.cnpjRecebString = :cnpjReceb ");
					params.put("cnpjReceb", filtro.getCnpjReceb().getNoMask());
				}
            }

			if (filtro.getCnpjRemet() != null) {
				if (filtro.getCnpjRemet().isCnpjBase()) {
					jpql.append(" and bean.cnpjRemString like :cnpjRem ");
					params.put("cnpjRem",
							new StringBuilder(String.valueOf(filtro.getCnpjRemet().getNoMask())).append("%").toString());
				} else {
					jpql.append(" and bean.cnpjRemString = :cnpjRem ");
					params.put("cnpjRem", filtro.getCnpjRemet().getNoMask());
				}
            }
            
            if (filtro.getCpfExped() != null) {
                jpql.append(" and bean.cpfExpedString = :cpfExped ");
                params.put("cpfExped", filtro.getCpfExped().getNoMask());
            }

            if (filtro.getCpfReceb() != null) {
                jpql.append(" and bean.cpfRecebString = :cpfReceb ");
                params.put("cpfReceb", filtro.getCpfReceb().getNoMask());
            }

            if (filtro.getCpfRemet() != null) {
                jpql.append(" and bean.cpfRemString = :cpfRem ");
                params.put("cpfRem", filtro.getCpfRemet().getNoMask());
            }

            if (filtro.getCpfTomad() != null) {
                jpql.append(" and bean.cpfTomadorString = :cpfTomador ");
                params.put("cpfTomador", filtro.getCpfTomad().getNoMask());
		}

        }
        
        return jpql.toString();
    }

	/**
	 * True only when the list holds the value of every STATUS_ME constant. The size check is a
	 * shortcut: a list shorter than the enum cannot cover it, while duplicates or extra strings do
	 * not prevent a true result.
	 */
	private static boolean temTodosOsStatus(List<String> listaStatus) {
		STATUS_ME[] todosStatus = ELoteMensagemEletronicaPojo.STATUS_ME.values();
		if (listaStatus.size() >= todosStatus.length) {
			for (STATUS_ME statusME : todosStatus) {
				if (!listaStatus.contains(statusME.getValue())) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

    /**
     * Builds the full select on the entity class for the filter's model and appends the built
     * conditions after "where 1 = 1", so that each fragment's leading " and " stays valid.
     */
    public static ValueListRecordScroller<EMensagemEletronicaPojo> getRecordScroller(EFiltroMensagemEletronica filtros,
            ValueListInfo valueListInfo) {
		    HashMap<String, Object> params = new HashMap<String, Object>();
        
		    String jpql = new StringBuilder("select bean from ")
                .append(EMensagemEletronicaPojo.newMensagemEletronica(filtros.getModelo()).getClass().getName())
                .append(" bean where 1 = 1 ")
                .append(buildJpql(filtros, params))
                .toString();

		    return new ValueListRecordScroller<EMensagemEletronicaPojo>(new ValueListScroller(jpql, params, valueListInfo));	        
    }
    
    /**
     * Convenience form that sets page size and primary sort and leaves setAllPages false, so the
     * scroller fetches one page at a time.
     */
    public static ValueListRecordScroller<EMensagemEletronicaPojo> getRecordScroller(EFiltroMensagemEletronica filtros,
            int tamanhoPagina, String sortColumn, Integer sortDirection) {
        
        ValueListInfo valueListInfo = new ValueListInfo();
        valueListInfo.setPagingNumberPer(tamanhoPagina);
        valueListInfo.setPrimarySortColumn(sortColumn);
        valueListInfo.setPrimarySortDirection(sortDirection);
        valueListInfo.setAllPages(false);
        
        return getRecordScroller(filtros, valueListInfo);
    }
    
    /**
     * Writes the current XML of each ME into the given folder, one file per access key named like
     * a proc. It stops early when the folder cannot be created or when a file cannot be written.
     */
    public void exportAllXmlToFolder(File diretorioExportacao) {
        // Cria o diretório onde os arquivos exportados serão salvos se ele não existir.
        try {
			Arquivo.garantirExistencia(diretorioExportacao, true);
			LOG.info(String.format("Diretorio %s criado com sucesso:", diretorioExportacao.getAbsolutePath()));
        } catch (IOException ex) {
            LOG.error(new StringBuilder("Erro ao criar o diretorio: ").append(ex.getMessage()).toString(), ex);
            return;
        }

        // Configura o valuelist para a busca de todos os objetos de EMensagemEletronicaPojo que atendam aos parâmetros definidos
        ValueListInfo valueListInfo;
        valueListInfo = new ValueListInfo();
        valueListInfo.setAllPages(false);
        valueListInfo.setPagingPage(1);
        valueListInfo.setPrimarySortColumn("id"); // TODO: cunha para funcionar a busca
        valueListInfo.setSortingDirectionName(SortDirection.ASCENDING.getDirection());
        // No count query is run, and pages of 10000 records sorted by id in ascending order are
        // read one after another.
        valueListInfo.setRealizarCount(Boolean.FALSE);
        valueListInfo.setFocusedRowNumberInTable(1);
        valueListInfo.setPagingNumberPer(10000);
        valueListInfo.setAllPages(false);

        EMensagemEletronicaPojo emefiltro = null; // TODO: criar fluxo de filtragem por parâmetros
        
		ValueListRecordScroller<EMensagemEletronicaPojo> scroller = new ValueListRecordScroller<EMensagemEletronicaPojo>(
				new ValueListScroller((Serializable) emefiltro, "", new HashMap(), valueListInfo));

        while (scroller.hasMoreElements()) {            
			EMensagemEletronicaPojo me = scroller.nextElement();

            String xmlProc = me.getXmlVigente();
            // MEs with no current XML are skipped, so they create no empty file.
            if (xmlProc == null || xmlProc.isEmpty()) {
                continue;
            }

            ChaveAcesso chave = new ChaveAcesso(me.getChaveAcessoString());
			// The file name comes from the access key through XmlBeanUtil, so a second ME with the
			// same key overwrites the first file.
			String nomeProc = XmlBeanUtil.getNomeProc(chave, true);
            
			File file = new File(diretorioExportacao, nomeProc);
            try {
                Arquivo.salvarArquivo(file, xmlProc, "UTF-8");
                LOG.info(new StringBuilder("Arquivo salvo com sucesso em ").append(file.getAbsolutePath()).toString());
            }
            catch (IOException ex) {
                LOG.error(ex.getMessage(), ex);
                // The first failed write ends the whole export, and files written before it stay
                // in the folder.
                return;
            }
            me = null;
        }
    }
    
    /** 
     * Obtém o ID que será utilizado no Proc da NFe.
     * O ID deverá conter a o padrão 'ID' + número de autorização
     * 
     * @param eme A mensagem eletrônica
     * @param isCancelamento Informa se a autorização é de cancelamento
     * @return O ID para a informação da NFE
     */
    @SuppressWarnings("empty-statement")
    public static String getIdInformacao(EMensagemEletronicaPojo eme, boolean isCancelamento) {               
        // The result is "ID" followed by the cancellation or authorization protocol number of the
        // current link. An authorization protocol 123 gives "ID123". A null ME, a null current
        // link or a null protocol gives plain "ID".
        String id = "ID";
        if (isCancelamento) {
            if (    ((eme == null)) || 
                    ((eme != null) && (eme.getLoteMeVigente() == null)) ||
                    ((eme != null) && (eme.getLoteMeVigente() != null) && (eme.getLoteMeVigente().getNProtCancelamento() == null))) {
                ;
            }
            else {
                id += eme.getLoteMeVigente().getNProtCancelamento();
            }            
        }
        else {
            if (    ((eme == null)) || 
                    ((eme != null) && (eme.getLoteMeVigente() == null)) ||
                    ((eme != null) && (eme.getLoteMeVigente() != null) && (eme.getLoteMeVigente().getNProtAutorizacao() == null))) {
                ;
            }
            else {
                id += eme.getLoteMeVigente().getNProtAutorizacao();
            }              
        }
        return id;
    }
    
    /**
     * Logs the two checked exceptions instead of throwing them, but runtime exceptions from the
     * generator still reach the caller.
     */
    public static void setNewQRCodeQuietly(EMensagemEletronicaPojo eme) {
    	try {
			setNewQRCode(eme);
		} catch (ConversaoException e) {
			LOG.error("Falha ao gerar o QR Code: ", e);
		} catch (TokenNaoEncontradoException e) {
			LOG.error("Falha ao gerar o QR Code - Token CSC nao encontrado: ", e);
		}
    }
    
    /**
     * Defaults: no forced new QR code, no forced new digest value, synchronous generation.
     */
    public static void setNewQRCode(EMensagemEletronicaPojo eme) throws ConversaoException, TokenNaoEncontradoException {
        setNewQRCode(eme, Boolean.FALSE, Boolean.FALSE);
    }
    
    public static void setNewQRCode(EMensagemEletronicaPojo eme, boolean forcarNovoQRCode) throws ConversaoException, TokenNaoEncontradoException {
        setNewQRCode(eme, forcarNovoQRCode, Boolean.FALSE);
    }
    
    /**
     * The call runs synchronously because TRUE is passed as the fourth argument.
     */
    public static void setNewQRCode(EMensagemEletronicaPojo eme, boolean forcarNovoQRCode, boolean forcarNovoDigestValue) throws ConversaoException, TokenNaoEncontradoException {
		setNewQRCode(eme, forcarNovoQRCode, forcarNovoDigestValue, Boolean.TRUE);

    }
    
    public static void setNewQRCode(EMensagemEletronicaPojo eme, boolean forcarNovoQRCode, boolean forcarNovoDigestValue, boolean sincrono) throws ConversaoException, TokenNaoEncontradoException {
		// The QR code generator is chosen by the ME's model through a factory-managed
		// GeradorQRCodeFactory, so each model can build its code differently.
		GeradorQRCodeFactory geradorQRCodeFactory = FactoryUtil.getFactory().get(GeradorQRCodeFactory.class);
		IGeradorQRCode geradorQRCode = geradorQRCodeFactory.getGeradorQRCode(eme.getModelo());
		
		geradorQRCode.gerarQRCode(eme, forcarNovoQRCode, forcarNovoDigestValue, sincrono);
    }
    
    /**
     * Obtém o xml da me a partir de um envLote, pode ser usado quando se tem 
     * apenas um objeto para exportar ou reimprimir;
     * 
     * @param xmlLote no formato String
     * @return o xml da me;
     */
    public static String getXmlMeFromXmlLote(String xmlLote) {
        // Cuts from the first "<NFe" to the end of the first "/NFe>" found. The input must contain
        // such an element, otherwise indexOf returns -1 and substring throws.
        int inicio = xmlLote.indexOf("<NFe");

        int fim = xmlLote.indexOf("/NFe>") + 5; // Incrementa o tamanho de /NFe>

        String xmlMe = xmlLote.substring(inicio, fim);

        // The opening NFe tag is replaced, attributes included, with one that carries only the NFe
        // namespace, so the extracted element can be parsed on its own.
        return xmlMe.replaceFirst("\\<NFe[^\\>]*\\>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
    }
    
    /**
     * A reprint ignores the NAO_IMPRIMIR marker but every other rule of permiteImpressao still
     * applies.
     */
    public boolean permiteReimpressao(ELoteMensagemEletronicaPojo lme) {
		return permiteImpressao(lme, true);
    }
    
    public boolean permiteImpressao(ELoteMensagemEletronicaPojo lme) {
		return permiteImpressao(lme, false);
    }
    
    /**
     * Verifica se o DFe (DANFE/DACTE) associado ao Lote ME pode ser impresso ou
     * reimpresso. Para tal o mesmo nao deve conter eventos de cancelamento
     * homologados e:
     * i.) Não deve conter uma marcação do tipo MARCACAO.NAO_IMPRIMIR OU, 
     * conter MARCACAO.NAO_IMPRIMIR e estar no contexto de reimpressao e:
     * ii.) Ter um status que permita impressao ou 
     * possuir evento EPEC autorizado em modelo que permite EPEC
     * 
     * @param lme O lote da mensagem eletrônica atual
     * @param isReimpressao Indica se e uma reimpressao
     * @return <CODE>true</CODE> se o ME permite impressão
     */
    public boolean permiteImpressao(ELoteMensagemEletronicaPojo lme, boolean isReimpressao) {
        // A null link cannot be printed, so this returns false instead of throwing.
        if (lme == null) {
            return false;
        }
        
        EMensagemEletronicaPojo eme = lme.getMensagemEletronica();     
        LOG.debug(new StringBuilder("Checando possibilidade de impressao para DFe ").append(eme.getChaveAcessoString()).toString());

        // Não posso deixar imprimir se a Mensagem Eletrônica possui Eventos de Cancelamento homologados...
        boolean temCancelamentoHomologado = NEventoDFe.getInstance().getEventoCancelamento(eme) != null;

        if (temCancelamentoHomologado) {
            LOG.debug("DFe nao sera impresso pois possui evento de cancelamento homologado");
            return false;
        }

        // Não posso dêixar imprimir -- PRIMEIRO -- se o usuário sinalizou que NÃO DEVE SER IMPRESSO
        boolean naoImprimir = eme.hasMarcacao(EMensagemEletronicaPojo.MARCACAO.NAO_IMPRIMIR);
        if (naoImprimir && !isReimpressao) {
            LOG.debug("DFe nao sera impressao pois possui MARCACAO.NAO_IMPRIMIR");
            return false;
        }

        // The EPEC check runs first and may query events, and the status check runs only when EPEC
        // gives false.
        boolean permiteImpressao = permiteImpressaoEmEpec(eme) || permiteImpressaoDeAcordoComOStatus(lme);

        if (isReimpressao) {
            LOG.debug(new StringBuilder("Permite RE-impressao? ").append(permiteImpressao).toString());
        }
        else {
            LOG.debug(new StringBuilder("Permite impressao? ").append(permiteImpressao).toString());
        }        

        return permiteImpressao;
    }
    
    /**
     * True only when the model allows EPEC emission, an EPEC event type exists for it, and the
     * stored EPEC event for this key, environment, emitter and receiving UF has a registered
     * status.
     */
    private boolean permiteImpressaoEmEpec(final EMensagemEletronicaPojo eme) {
        // Verifica se eh permitida a impressao nessa emissao de acordo com o modelo do DFe...
        boolean epecAutorizado = false;
        
        MODELO_ME modelo = eme.getModelo();
        boolean modeloPermiteEmissaoEmEpec = TIPO_EMISSAO.EPC.isTipoEmissaoModelo(modelo);
        
        if (modeloPermiteEmissaoEmEpec) {
            
            // Recupero o tipo de evento de contingencia com base no modelo...
            TIPO_EVENTO_DFE tipoEventoContingencia = TIPO_EVENTO_DFE.getTipoEventoEpecConformeModelo(modelo);
            
            if (tipoEventoContingencia != null) {
                
                // Pegue o evento de EPEC para essa mensagem eletronica.
                EEventoDFe eventoEpec = NEventoDFe.getInstance().consultarEventoDFe(eme.getChaveAcesso(), eme.getAmbiente(),
                    eme.getCnpjEmit(), 1, tipoEventoContingencia, eme.getUfReceptora());

                if (eventoEpec != null) {
                    // A found event counts only when its cStat reports a registered event, so an
                    // event that was rejected does not allow printing.
                    epecAutorizado = eventoEpec.getCStat().isEventoRegistrado();
                }                
            }
        }

        LOG.debug(new StringBuilder("Modelo permite EPEC? ").append(modeloPermiteEmissaoEmEpec).append(". EPEC autorizado? ").append(epecAutorizado).toString());
        if (modeloPermiteEmissaoEmEpec && epecAutorizado) {
            return true;
        }
        
        return false;
    }
    
    /**
     * A null status gives false. Otherwise printing is allowed when the status frees the auxiliary
     * document (isStatusDameLiberado) or allows batch printing.
     */
    private boolean permiteImpressaoDeAcordoComOStatus(ELoteMensagemEletronicaPojo lme) {
        boolean statusPermiteImpressao = false;
        boolean isDameLiberado = false;
        boolean isStatusHabilitadoParaImpressao = false;
        
        ELoteMensagemEletronicaPojo.STATUS_ME status = lme.getStatus();
        if (status != null) {
            
            isDameLiberado = status.isStatusDameLiberado();
            isStatusHabilitadoParaImpressao = status.isStatusHabilitadoParaImpressaoLote();
            
            statusPermiteImpressao = isDameLiberado || isStatusHabilitadoParaImpressao;
        }
        
        LOG.debug(new StringBuilder("Dadfe liberado? ").append(isDameLiberado).append(". Status habilitado para impressao? ")
                .append(isStatusHabilitadoParaImpressao).toString());
        
        return statusPermiteImpressao;
    }
    
	/**
	 * Fetches the newer DFe entity with its documents joined in. The key is bound through
	 * toString(), not through getNoMask().
	 */
	public IDFeEntregavel consultarDFeParaReimpressao(IChaveAcesso chaveAcesso) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("chaveAcesso", chaveAcesso.toString());
        String query = new StringBuilder(" FROM ")
                .append(ModeloEntidadeUtils.getNomeEntidadeFromModelo(chaveAcesso.getModelo()))
                .append(" dfe ")
                .append(" JOIN FETCH dfe.documentos doc ")
                .append(" WHERE dfe.chaveAcesso = :chaveAcesso")
                .toString();
        
		ValueList valueList = getDaoService().executarJpaql(query, params, new ValueListInfo(), false);
        if (CollectionUtils.isNotEmpty(valueList.getList())) {
			// The query runs a second time and its first element is returned, and null is returned
			// when the first run found nothing.
			return (IDFeEntregavel) getDaoService().executarJpaql(query, params, new ValueListInfo(), false).next();
        }
        
        return null;
    }

	/**
	 * Reads one newer-model DFe by key and environment. A partial key matches as a prefix, and any
	 * error, including more than one match, becomes NaoEncontradoException carrying the key.
	 */
	public DFe consultarDFeNoModeloNovo(ChaveAcesso chaveAcesso,
			MODELO_ME modelo, TIPO_AMBIENTE tipoAmbiente) throws NaoEncontradoException {
		Map<String, Object> parametros = new HashMap<String, Object>();
		
		String tabela = getNomeTabela(modelo);
		
        StringBuilder jpql = new StringBuilder();
		
		jpql.append("select bean from ").append(tabela).append(" bean ");
		
		preencherClausulasWhere(chaveAcesso, tipoAmbiente, jpql, parametros);

		try {
			return (DFe) getDaoService().executarJpaqlUniqueResult(jpql.toString(),
					parametros);
		} catch (Exception e) {
			LOG.error(new StringBuilder("Falha ao consultar chave de acesso '").append(chaveAcesso.getNoMask())
					.toString(), e);
			throw new NaoEncontradoException(chaveAcesso.getNoMask(), e);
		}
	}

	/**
	 * Lists newer-model DFes of one emitter, environment and series within an inclusive number
	 * range. Any error is logged and gives an empty list, so callers cannot tell a failure from a
	 * range with no documents.
	 */
	public List<DFe> consultarDFesNoModeloNovo(String documentoEmitente,
			MODELO_ME modelo, Integer tipoAmbiente, Integer serie, Long numeroIni, Long numeroFim) {

		Map<String, Object> parametros = Maps.newHashMap();

		String tabela = getNomeTabela(modelo);

		StringBuilder jpql = new StringBuilder();

		jpql.append("select bean from ").append(tabela).append(" bean ");
		jpql.append(" where bean.documentoEmitente = :documentoEmitente ");
		jpql.append(" and bean.tipoAmbiente = :tipoAmbiente ");
		jpql.append(" and bean.serie = :serie ");
		jpql.append(" and bean.numero between :numeroIni and :numeroFim ");

		parametros.put("documentoEmitente", documentoEmitente);
		parametros.put("tipoAmbiente", tipoAmbiente);
		parametros.put("serie", serie);
		parametros.put("numeroIni", numeroIni);
		parametros.put("numeroFim", numeroFim);

		try {
			return getDaoService().executarJpaql(jpql.toString(), parametros).getList();
		} catch (Exception e) {
			LOG.error(
					"Falha ao consultar DFes a partir dos dados: documentoEmitente: {}, modelo: {}, tipoAmbiente: {}, serie: {}, numeroIni: {}, numeroFim: {}",
					documentoEmitente, modelo.getCodigoModelo(), tipoAmbiente, serie, numeroIni, numeroFim, e);
			return Collections.emptyList();
		}
	}

	/**
	 * The simple class name is used as the JPQL entity name. Models other than NFe, CTe, NFCe and
	 * MDFe throw NotImplementedException.
	 */
	private String getNomeTabela(MODELO_ME modelo) {
		switch (modelo) {
		case NFE:
			return NFe.class.getSimpleName();
		case CTE:
			return CTe.class.getSimpleName();
		case NFCE:
			return NFCe.class.getSimpleName();
		case MDFE:
			return MDFe.class.getSimpleName();
		default:
			throw new NotImplementedException("Modelo não disponível para consulta!");
		}
	}

	/**
	 * Bulk JPQL update of statusImpressao by key and environment. It returns true when at least
	 * one row changed, and false on no match or on error. A bulk update does not refresh entities
	 * already loaded in the persistence context.
	 */
	public boolean atualizaStatusImpressaoNoModeloNovoDeDados(DFe dfe) {

		Map<String, Object> parametros = new HashMap<String, Object>();

		StringBuilder jpql = new StringBuilder();
		jpql.append("update ").append(dfe.getClass().getSimpleName()).append(" bean set bean.statusImpressao = :status ");
		parametros.put("status", dfe.getStatusImpressao());

		preencherClausulasWhere(dfe.getChaveAcessoType(), dfe.getTipoAmbienteType(), jpql, parametros);

		try {
			Integer retorno = getDaoService().executarJpaqlDeleteOrUpdate(jpql.toString(), parametros);
			if (retorno > 0) {
				return true;
			}
		} catch (Exception e) {
			LOG.error(new StringBuilder("Falha ao atualizar DFe de chave de acesso '").append(dfe.getChaveAcesso())
					.toString(), e);
		}
		return false;
	}

	/**
	 * Atualiza o DFe com as informações específicas para operações de Kill.
	 *
	 * @param chaveAcesso Chave de acesso do DFe.
	 * @param tipoAmbiente Tipo do ambiente do documento.
	 * @param operacaoRealizada Realização da operação de kill.
	 * @param chaveAcessoReferenciada Informação adicional específica para
	 * quando houver outro DFe para Kill.
	 * @return {@code true} se a operação foi executada, {@code false} caso
	 * contrário.
	 */
	public boolean atualizaDfeInformacoesKill(
			IChaveAcesso chaveAcesso,
			TIPO_AMBIENTE tipoAmbiente,
			OPERACAO operacaoRealizada,
			IChaveAcesso chaveAcessoReferenciada) {

		// Only CANCELAMENTO and INUTILIZACAO are accepted, and a null operation is logged as "Não
		// informado" before returning false.
		if (operacaoRealizada == null
				|| !Arrays.asList(OPERACAO.CANCELAMENTO, OPERACAO.INUTILIZACAO)
				.contains(operacaoRealizada)) {
			String operacao = Optional.ofNullable(operacaoRealizada)
					.map(OPERACAO::name)
					.orElse("Não informado");
			LOG.error("Operação invalida para Kill: {}", operacao);
			return false;
		}

		boolean isNfce = MODELO_ME.NFCE.equals(chaveAcesso.getModelo());
		// A referenced key is accepted only for NFCe, and for any other model the call returns
		// false before reading the database.
		if (!isNfce && chaveAcessoReferenciada != null) {
			LOG.error("Chave de acesso referênciada é válida apenas para NFCe.");
			return false;
		}

		try {
			// The key is cast to ChaveAcesso, so a different IChaveAcesso implementation fails
			// here and ends in the false result below.
			DFe dfe = this.consultarDFeNoModeloNovo(
					(ChaveAcesso) chaveAcesso, chaveAcesso.getModelo(), tipoAmbiente);

			// Atualiza a operação do kill
			dfe.setOperacaoKill(operacaoRealizada.getValue());

			// Atualiza a informação da chave de acesso referenciada, quando informada, na NFCe.
			if (isNfce && chaveAcessoReferenciada != null) {
				NFCe nfCe = (NFCe) dfe;
				nfCe.setChaveAcessoDfeReferenciadaKill(chaveAcessoReferenciada.getNoMask());
			}

			// The loaded entity is saved through the DAO's alterar. Any failure, including a key
			// not found, is logged and returns false.
			this.getDaoService()
					.alterar(dfe);

			return true;
		} catch (Exception ex) {
			LOG.error("Falha ao atualizar DFe de chave de acesso {}", chaveAcesso, ex);
		}
		return false;
	}

	/**
	 * Writes the where clause itself, so the query passed in must not already have one. A partial
	 * key matches as a prefix with like, and tipoAmbiente must not be null.
	 */
	private void preencherClausulasWhere(IChaveAcesso chaveAcesso, TIPO_AMBIENTE tipoAmbiente,
			StringBuilder jpql, Map<String, Object> parametros) {

		if (chaveAcesso.isParcial()) {
			jpql.append(" where bean.chaveAcesso like :chaveAcesso ");
			parametros.put("chaveAcesso", new StringBuilder(String.valueOf(chaveAcesso.getNoMask())).append("%").toString());
		} else {
			jpql.append(" where bean.chaveAcesso = :chaveAcesso ");
			parametros.put("chaveAcesso", chaveAcesso.getNoMask());
		}

		jpql.append(" and bean.tipoAmbiente = :tipoAmbiente ");
		parametros.put("tipoAmbiente", tipoAmbiente.getValue());
	}

    /**
     * Fully qualified class names are returned for use inside JPQL, and NFe and NFCe share
     * ELoteNFe. Other models throw IllegalArgumentException.
     */
    private String getNomeElotePojoPorModelo(MODELO_ME modelo) {
        switch (modelo) {
            case NFE:
            case NFCE:
                return ELoteNFe.class.getName();
            case CTE:
                return ELoteCTe.class.getName();
            case MDFE:
                return ELoteMDFe.class.getName();
            default:
                throw new IllegalArgumentException(new StringBuilder("Modelo: ").append(modelo).append(" informado não compatível").toString());
        }
    }

}
