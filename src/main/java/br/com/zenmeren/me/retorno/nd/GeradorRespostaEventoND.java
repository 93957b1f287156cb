package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TCOrgaoIBGE;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;

public class GeradorRespostaEventoND implements GeradorRespostas {	

	private static final Logger LOG = Logger.getLogger(GeradorRespostaEventoND.class);

	/**
	 * Matches <1 to 15 digits>-ped-evt.txt, or a key-date-time name ending in -ped-evt, _evt or
	 * _canc, with an optional folder path in front.
	 */
	private static final ReconhecedorPadraoEntrada RECONHECEDOR = new ReconhecedorPadraoEntrada("([a-zA-Z0-9 \\-_]*[\\\\\\/])*(" +
			"[0-9]{1,15}-ped-evt|" +
			"([0-9]{9}_)?[0-9]{20}55[0-9]{22}_[0-9]{8}_[0-9]{6}(-ped-evt|_evt|_canc))\\.txt");

	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env != null && RECONHECEDOR.reconhece(env)) {
			return true;
		}
		return false;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		// Overload choice is static, so the cast is what sends parsed events to the proc-based
		// reply; everything else gets the error reply.
		if (msg instanceof EEnvelopeEventoDFe) {
			EEnvelopeEventoDFe env = (EEnvelopeEventoDFe) msg;
			return _gerarResposta(env);
		} else {
			return _gerarResposta(msg);
		}
	}
	
	/** Para os erros, gera a mensagem de resposta baseado na mensagem crua recebida.
	 */
	private List<EMensagemCrua> _gerarResposta(EMensagemCrua msg) {
		// The error reply reads group 2100 from the raw text; it expects a ValidacaoException to
		// be present, and a null one throws NullPointerException.
		LeitorTextoDelimitado leitorTextoDelimitado = new LeitorTextoDelimitado(msg.getConteudo(), ";");

		ValidacaoException ve = msg.getException();
		
		StringBuilder sb = new StringBuilder(255);
		
		LeitorTextoDelimitado.Grupo grupo2100 = leitorTextoDelimitado.getGrupo("2100");
		String cOrgao = grupo2100.getCampo(1);
		String tpAmb = grupo2100.getCampo(2);
		String cnpj = grupo2100.getCampo(3);
		String chNFe = grupo2100.getCampo(4);
		String tpEvento = grupo2100.getCampo(6);
		String nSeqEvento = grupo2100.getCampo(7);
		
		// The third field (verAplic) is left empty, and the key appears both in the ID and in the
		// seventh field.
		sb.append("ID").append(chNFe).append(";")
			.append(tpAmb).append(";")
			.append(";")
			/* O código do órgão deverá ser o da UF do webservice onde o evento foi processado */
			.append(cOrgao).append(";")
			.append(ve.getMensagem().getCStat().getCodigoString()).append(";")
			.append(ve.getMensagem().getDescricao()).append(";")
			/* Chave de acesso da NF-e: */
			.append(chNFe).append(";")
			.append(tpEvento).append(";")
			/* Descrição do Evento não é retornada */
			.append(";")
			.append(nSeqEvento).append(";")
			.append(cnpj).append(";")
			/* Campos não utilizados, deixados em branco */
			.append(";").append(";").append(";")
			;
		
		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>(1);
		lista.add(RespostaNDUtil.gerarMensagemCrua(msg.getMetaMensagem().getNome(), sb.toString(), 
				new Date()));

		return lista;
	}
	
	/** Para quando o evento foi processado e tem um proc para ser apurado.
	 */
	private List<EMensagemCrua> _gerarResposta(EEnvelopeEventoDFe env) {
		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>(1);
		
		EEventoDFe evento = env.getEvento();

		final ProcEventoNFeDocument procEvento;
		try {
			// Without a Sefaz proc the shorter reply from montaRespostaSemProc is used.
			if (evento.getXmlEvento() == null) {
				LOG.debug("Ocorreu algum erro no processamento do evento e " +
						"nao possui o xmlProc da Sefaz, preparando entrega com os dados " +
						"existentes e a rejeicao lancada.");

				return montaRespostaSemProc(env, lista, evento);
			}
			XmlOptions xmlOpts = new XmlOptions();
			xmlOpts.setDocumentType(ProcEventoNFeDocument.type);
			procEvento = ProcEventoNFeDocument.Factory.parse(evento.getXmlEvento(), xmlOpts);
		} catch (XmlException e) {
			LOG.error("Erro ao realizar parse do proc de evento", e);
			// A parse failure returns null rather than a list, so callers have to allow for null.
			return null;
		}
		TRetEvento retEvento = procEvento.getProcEventoNFe().getRetEvento();
		
		StringBuilder sb = new StringBuilder(255);
		UF uf;
		try {
			// Reading an out-of-range or missing cOrgao from the Sefaz reply throws
			// XmlValueOutOfRangeException; the cOrgao of the sent event is used instead.
			TCOrgaoIBGE.Enum cOrgao = retEvento.getInfEvento().getCOrgao();
			uf = UF.fromCodigo(cOrgao.toString());
		}catch (XmlValueOutOfRangeException e){
			/* Sem cOrgao no retorno da Sefaz, usa o cOrgao do evento enviado */
			LOG.warn("Estou pegando o cOrgao de envio, pois a Sefaz não retornou o cOrgao sendo que esse campo é obrigatório");

			TCOrgaoIBGE.Enum cOrgao = procEvento.getProcEventoNFe().getEvento().getInfEvento().getCOrgao();
			uf = UF.fromCodigo(cOrgao.toString());
		}
		
		sb.append("ID").append(retEvento.getInfEvento().getChNFe()).append(";")
			.append((retEvento.getInfEvento().getTpAmb() != null) ? retEvento.getInfEvento().getTpAmb().intValue() : "").append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getVerAplic())).append(";")
			/* O código do órgão deverá ser o da UF do webservice onde o evento foi processado */
			.append(uf.getCodIbgeString()).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getCStat())).append(";")
			.append(retEvento.getInfEvento().getXMotivo()).append(";")
			/* Chave de acesso da NF-e: */
			.append(retEvento.getInfEvento().getChNFe()).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getTpEvento())).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getXEvento())).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getNSeqEvento())).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getCNPJDest())).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getEmailDest())).append(";")
			.append(Data.formatarDataXmlRetorno(ObjectUtils.defaultIfNull(evento.getDhRegEvento(), new Date()), uf)).append(";")
			.append(StringUtils.trimToEmpty(retEvento.getInfEvento().getNProt()));
			
		lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), sb.toString(), 
				new Date()));

		return lista;
	}

	private List<EMensagemCrua> montaRespostaSemProc(EMensagemCrua env,
			List<EMensagemCrua> lista, EEventoDFe evento) {
		StringBuilder sb = new StringBuilder(255);
		// The UF comes from the event's integer cOrgao; this reply has only six fields (ID, cStat,
		// description, key, date, protocol), and the protocol is left empty when null.
		Integer codOrgaoInteiro = evento.getCodOrgaoInteiro();
		UF uf = UF.fromCodigo(codOrgaoInteiro);
		sb.append("ID").append(evento.getChaveAcesso()).append(";")
			.append(evento.getCStat().getCodigoString()).append(";")
			.append(evento.getCStat().getDescricao()).append(";")
			/* Chave de acesso da NF-e: */
			.append(evento.getChaveAcesso()).append(";")
			.append(Data.formatarDataXmlRetorno(ObjectUtils.defaultIfNull(evento.getDhRegEvento(), new Date()), uf)).append(";")
			.append(ObjectUtils.defaultIfNull(evento.getNProt(), ""));
		
			
		lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), sb.toString(), 
				new Date()));
		return lista;
	}
}
