/*
 * Routes every print operation to the distributor registered for the document's model code,
 * falling back to the one stored under the empty key when the model has none. Distributors are
 * registered once per model through addDistribuidor. The lookup helpers throw
 * IllegalArgumentException when neither a model-specific nor a fallback distributor exists.
 * Single-document calls are forwarded unchanged, while list calls group messages by the
 * distributor chosen for each and combine the per-group results.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.model.entidades.cfe.CFe;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * classe de distribuicao de impressao que delega a impressao ao distribuidor
 * configurado para o modelo do documento
 *
 */
public class DistribuidorImpressaoDelegate implements DistribuidorImpressao {

	/**
	 * Key for the fallback distributor; addDistribuidor stores a null or empty model under it, so
	 * the map never holds a null key.
	 */
	private static final String DEFAULT = "";

	private Map<String, DistribuidorImpressao> distribuidores;

	public DistribuidorImpressaoDelegate() {
		distribuidores = new HashMap<String, DistribuidorImpressao>();
	}

	/**
	 * Registers distribuidorDefault as the fallback, so documents of any unregistered model still
	 * find a distributor.
	 */
	public DistribuidorImpressaoDelegate(DistribuidorImpressao distribuidorDefault) {
		this();
		addDistribuidor(DEFAULT, distribuidorDefault);
	}

	public void addDistribuidor(String modelo, DistribuidorImpressao distImp) {
		if (StringUtils.isEmpty(modelo)) {
			modelo = DEFAULT;
		}
		// One distributor per model: a second registration, including a second fallback, is
		// rejected rather than replacing the first.
		if (distribuidores.containsKey(modelo)) {
			throw new IllegalArgumentException(String.format("Ja existe um distribuidor" +
					" configurado para o modelo [%s]", modelo));
		}
		distribuidores.put(modelo, distImp);
	}

	protected DistribuidorImpressao getDistribuidor(ELoteMensagemEletronicaPojo lme) {
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		String modelo = eme.getCodModelo();
		// A null model code misses every entry, since no null key is ever stored, and so drops to
		// the fallback.
		DistribuidorImpressao di = distribuidores.get(modelo);
		if (di == null) {
			di = distribuidores.get(DEFAULT);
		}
		if (di == null) {
			throw new IllegalArgumentException(String.format("Nenhum distribuidor" +
					" configurado para o modelo  %s, tão pouco um" +
					" distribuidor default", modelo));
		}
		return di;
	}

	protected DistribuidorImpressao getDistribuidor(CFe cfe) {
		// The CFe model comes from its model type's value; lookup and fallback then work as in the
		// batch version.
		String modelo = cfe.getModeloType().getValue();
		DistribuidorImpressao di = distribuidores.get(modelo);
		if (di == null) {
			di = distribuidores.get(DEFAULT);
		}
		if (di == null) {
			throw new IllegalArgumentException(String.format("Nenhum distribuidor" +
					" configurado para o modelo  %s, tão pouco um" +
					" distribuidor default", modelo));
		}
		return di;
	}

	@Override
	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme,
			boolean forcar) throws EnfileiramentoException, BindingException {
		return getDistribuidor(lme).distribuir(meta, lme, forcar);
	}

	@Override
	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme,
			boolean forcar, boolean reimpressao) throws EnfileiramentoException, BindingException {
		return getDistribuidor(lme).distribuir(meta, lme, forcar, reimpressao);
	}

	@Override
	public boolean distribuir(EMetaMensagem meta, ELoteMensagemEletronicaPojo lme,
							  boolean forcar, boolean reimpressao, String impressora,
							  boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException {
		return getDistribuidor(lme).distribuir(meta, lme, forcar, reimpressao, impressora, impressaoSolicitadaPainel);
	}

    @Override
    public boolean distribuir(EMetaMensagem meta, CFe cfe, boolean forcar, String impressora, boolean impressaoSolicitadaPainel) throws EnfileiramentoException, BindingException {
        return getDistribuidor(cfe).distribuir(meta, cfe, forcar, impressora, impressaoSolicitadaPainel);
    }

    @Override
	public boolean distribuir(List<EMensagemEletronicaPojo> meList, String impressora) throws EnfileiramentoException, BindingException {
		// A null props map is passed on to the three-argument overload.
		return distribuir(meList, impressora, null);
	}

	@Override
	public boolean distribuir(List<EMensagemEletronicaPojo> meList, String impressora, Map<String, String> props) throws EnfileiramentoException, BindingException {
		// Keyed by distributor instance, so models that share one distributor are sent together in
		// a single call.
		Map<DistribuidorImpressao, List<EMensagemEletronicaPojo>> mensagens = new HashMap<DistribuidorImpressao, List<EMensagemEletronicaPojo>>();
		
		for (EMensagemEletronicaPojo eMensagemEletronicaPojo : meList) {
			// Routing uses each message's current batch; e.g. messages of models A, B, A with only
			// A and the fallback registered yield two groups: both A messages go to A's
			// distributor and the B message goes to the fallback.
			DistribuidorImpressao distribuidor = getDistribuidor(eMensagemEletronicaPojo.getLoteMeVigente());
			List<EMensagemEletronicaPojo> list = mensagens.get(distribuidor);
			if(list == null){
				list = new ArrayList<EMensagemEletronicaPojo>();
				mensagens.put(distribuidor, list);				
			}
			list.add(eMensagemEletronicaPojo);
		}
		
		// Starts true, so an empty list returns true without calling any distributor.
		boolean resultado = true;
		// Groups run in HashMap order; &= does not short-circuit, so every group is still sent
		// after a false result, and the method returns false if any group did.
		for (DistribuidorImpressao key : mensagens.keySet()) {
			// props is forwarded to each distributor along with the printer.
			resultado &= key.distribuir(mensagens.get(key), impressora, props);
		}

		return resultado;
	}

	@Override
	public String determinarSufixoFila(ELoteMensagemEletronicaPojo lme) {
		return getDistribuidor(lme).determinarSufixoFila(lme);
	}

	@Override
	public String determinarSufixoFila(CFe cfe) {
		return getDistribuidor(cfe).determinarSufixoFila(cfe);
	}

	@Override
	public Map<String, ? extends Object> determinarAtributosMensagem(EEnvelopeImpressao env,
																	 ELoteMensagemEletronicaPojo lme, EMetaMensagem meta) {
		return getDistribuidor(lme).determinarAtributosMensagem(env, lme, meta);
	}

	@Override
	public Map<String, ?> determinarAtributosMensagem(EEnvelopeImpressao env, CFe cfe, EMetaMensagem meta) {
		return getDistribuidor(cfe).determinarAtributosMensagem(env, cfe, meta);
	}
}
