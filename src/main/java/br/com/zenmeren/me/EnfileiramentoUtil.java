/*
 * Builds the property maps that go with a message when it is enqueued. One map comes from a lot
 * envelope and the other from an event envelope. The lot map is filled from the lot and its first
 * electronic message, can get a notBefore timestamp, and has obsCont pairs copied in last. The
 * event map is built on its own from the event's fields. mapearAtributosObsCont depends on the
 * idPeriferico key, so it has to run after that key is written.
 */
package br.com.zenmeren.me;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EnfileiramentoUtil {
	private static Logger log = Logger.getLogger(EnfileiramentoUtil.class);

	public static Map<String, Object> getPropsEnvelopeLote(EEnvelopeLote env, Integer delaySegundos) {
		Map<String, Object> props = new HashMap<>();
		ELotePojo lote = env.getLote();
		// Only the lot's first message supplies the emitter, recipient, model, series, number,
		// emission type and access key; any other messages in the lot add nothing here.
		EMensagemEletronicaPojo eme = lote.getPrimeiraME();
		props.put("ambiente", lote.getAmbiente().getValue());
		props.put("amb", lote.getAmbiente().getValueString());
		props.put("uf", lote.getUfReceptoraSigla());
		props.put("ufRecep", lote.getUfReceptoraSigla());
		props.put("versao", lote.getVersao());
		props.put("cnpjEmit", eme.getCnpjEmit().getNoMask());
		// A recipient CNPJ wins over a CPF when both are present. If neither is present, the
		// cpfCnpjDest key is left out.
		if (eme.getCnpjDest() != null) {
			props.put("cpfCnpjDest", eme.getCnpjDestString());
		} else if (eme.getCpfDest() != null) {
			props.put("cpfCnpjDest", eme.getCpfDestString());
		}
		props.put("modelo", eme.getModelo().getValue());
		props.put("serie", eme.getSerie());
		props.put("numrMe", eme.getNumrDocumentoFiscal());
		props.put("tpEmis", eme.getTipoEmissao().getValue());
		props.put("isAlterarDtEmissao", env.isAlterarDtEmissao());

		// idOrigem eh enviado no metaMensagem ou no XML
		if (StringUtils.isNotBlank(env.getMetaMensagem().getIdOrigem())) {
			props.put("idPeriferico", env.getMetaMensagem().getIdOrigem());
		} else if (StringUtils.isNotBlank(eme.getIdOrigem())) {
			props.put("idPeriferico", eme.getIdOrigem());
		}

		props.put("numTentativas", lote.getNumeroTentativa());
		props.put("chaveAcesso", eme.getChaveAcessoString());

		// notBefore is the current time plus the delay, in epoch milliseconds; for example, a
		// delay of 30 at 10:00:00 gives the millis of 10:00:30. A null, zero or negative delay
		// adds no key.
		if (delaySegundos != null && delaySegundos > 0) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, delaySegundos);
			props.put("notBefore", cal.getTimeInMillis());
			log.debug(String.format("Enfileirando %s para nao antes de %s", env.getIdentificacao(), cal.getTime().toString()));
		}

		// empurrando obscont no header
		mapearAtributosObsCont(props, eme);

		return props;
	}

	/**
	 * Copies obsCont pairs into props only when the message is XML-linked and props already has
	 * idPeriferico. Each map in the list gives only its first entry in iteration order, and an
	 * empty map makes next() throw NoSuchElementException. Copied keys overwrite any existing prop
	 * with the same name.
	 */
	public static void mapearAtributosObsCont(Map<String, Object> props, EMensagemEletronicaPojo eme) {
		/*
		 * Quando a mensagem eletronica gerada eh a partir do xml, existe a
		 * possibilidade de existir obsCont na origem do xml. Como suportamos
		 * obsCont no Envelope, faz sentido trocar esses valores e envia-los via
		 * header.
		 */
		if (eme.isXmlLinked() && props.containsKey("idPeriferico")) {
			List<Map<String, String>> obscont = eme.getObsContList();
			if (obscont != null) {
				for (Map<String, String> obsmap : obscont) {
					Map.Entry<String, String> entry = obsmap.entrySet().iterator().next();
					props.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * Returns an empty map when the envelope has no event. Otherwise every key is present: a null
	 * event type, organ code or idOrigem becomes "" rather than being left out.
	 */
	public static Map<String, Object> getPropsEnvelopeEvento(EEnvelopeEventoDFe env) {
		Map<String, Object> props = new HashMap<>();

		EEventoDFe evento = env.getEvento();
		if (evento != null) {

			String chaveAcesso = evento.getChaveAcessoString();
			String dhEvento = evento.getDhEventoString();
			String cnpjAutor = evento.getCnpjAutorString();
			String tpEvento = (evento.getTipoEvento() != null) ? evento.getTipoEvento().getDescricaoSemAcentuacao() : "";
			String codOrgao = (evento.getCodOrgao() != null) ? evento.getCodOrgao().getSigla() : "";
			int tpAmb = evento.getTpAmbInt();
			String idOrigem = (env.getMetaMensagem().getIdOrigem() != null) ? env.getMetaMensagem().getIdOrigem() : "";

			props.put("chaveAcesso", chaveAcesso);
			props.put("dhEvento", dhEvento);
			props.put("cnpjAutor", cnpjAutor);
			props.put("tpEvento", tpEvento);
			props.put("codOrgao", codOrgao);
			props.put("tpAmb", tpAmb);
			props.put("idPeriferico", idOrigem);
		}
		return props;
	}
}
