/*
 * Builds the attribute map attached to a print message from the fields of an electronic message
 * batch or a CFe, and returns null queue suffixes. Both attribute builders fill the same fixed
 * keys and add the envelope's printer when it is non-empty. They take idPeriferico from the
 * metadata origin before falling back to the document's own origin.
 */
package br.com.zenmeren.me.impressao.distribuicao;

import br.com.zenmeren.me.ICFOP;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.model.entidades.cfe.CFe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * classe para distribuir impressao com os metadados da mensagem eletronica
 *
 */
public class MetadadosMeDistribuidorImpressao extends AbstractDistribuidorImpressao {

	private static final long serialVersionUID = 8545358015967369138L;


	public MetadadosMeDistribuidorImpressao(Element xdistimp) {
		super(xdistimp);
	}

	@Override
	public Map<String, Object> determinarAtributosMensagem(EEnvelopeImpressao env,
			ELoteMensagemEletronicaPojo lme, EMetaMensagem meta) {
		Map<String, Object> map = new HashMap<String, Object>();
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

		map.put("cnpjEmit", eme.getCnpjEmit().getNoMask());
		// The recipient CPF is used when there is no CNPJ; the key is put even when both are null.
		map.put("cpfCnpjDest", eme.getCnpjDest() == null ? eme.getCpfDestString() : eme.getCnpjDestString());
		map.put("modelo", eme.getCodModelo());
		map.put("serie", eme.getSerie());
		map.put("numrMe", eme.getNumrDocumentoFiscal());
		map.put("tpEmis", eme.getTipoEmissao().getValue());
		map.put("tpAmb", eme.getAmbiente().getValue());
		map.put("ufRecep", eme.getUfReceptoraSigla());

		if (eme instanceof ICFOP) {
			map.put("cfop", ((ICFOP) eme).getCFOP());
		}

		// Each observation map contributes only its first entry, and an empty map makes next()
		// throw NoSuchElementException; these entries come after the fixed keys, so they overwrite
		// any of the same name, with later ones winning.
		List<Map<String, String>> obscont = eme.getObsContList();
		if (obscont != null) {
			for (Map<String, String> obsmap : obscont) {
				Map.Entry<String, String> entry = obsmap.entrySet().iterator().next();
				map.put(entry.getKey(), entry.getValue());
			}
		}
		// Put after the observation entries, so a non-empty envelope printer replaces an
		// observation entry of the same name; a null envelope is allowed.
		if(env != null){
			if (env.getImpressora() != null && !env.getImpressora().isEmpty()) {
				map.put("impressora", env.getImpressora());
			}
		}

		// Metadata origin wins: with the meta origin blank and the message origin set, the
		// message's origin is used; with both blank, the key is absent.
		if (StringUtils.isNotBlank(meta.getIdOrigem())) {
			map.put("idPeriferico", meta.getIdOrigem());
		} else if (StringUtils.isNotBlank(eme.getIdOrigem())) {
			map.put("idPeriferico", eme.getIdOrigem());
		}

		return map;
	}

	@Override
	public Map<String, ?> determinarAtributosMensagem(EEnvelopeImpressao env, CFe cfe, EMetaMensagem meta) {
		Map<String, Object> map = new HashMap<String, Object>();

		map.put("cnpjEmit", cfe.getDocumentoEmitenteType().getNoMask());
		// Unlike the batch version, cpfCnpjDest is left out entirely when the CFe has no recipient
		// document.
		if (cfe.getDocumentoDestinatarioType() != null) {
			map.put("cpfCnpjDest", cfe.getDocumentoDestinatarioType().getNoMask());
		}
		map.put("modelo", cfe.getModelo());
		// For a CFe, the serie key carries its cash register number.
		map.put("serie", cfe.getNumeroCaixa());
		map.put("numrMe", cfe.getNumero());
		map.put("tpEmis",cfe.getTipoEmissao());
		map.put("tpAmb", cfe.getTipoAmbiente());
		map.put("ufRecep", cfe.getUfEmitenteType().getSigla());

		if(env != null){
			if (env.getImpressora() != null && !env.getImpressora().isEmpty()) {
				map.put("impressora", env.getImpressora());
			}
		}

		if (StringUtils.isNotBlank(meta.getIdOrigem())) {
			map.put("idPeriferico", meta.getIdOrigem());
		} else if (StringUtils.isNotBlank(cfe.getOrigem().getIdentificacao())) {
			map.put("idPeriferico", cfe.getOrigem().getIdentificacao());
		}
		return map;
	}

	@Override
	public String determinarSufixoFila(ELoteMensagemEletronicaPojo lme) {
		return null;
	}

	@Override
	public String determinarSufixoFila(CFe cfe) {
		return null;
	}
}
